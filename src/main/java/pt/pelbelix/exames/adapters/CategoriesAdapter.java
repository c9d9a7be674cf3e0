package pt.pelbelix.exames.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.fragments.ExerciseBuildFragment;
import pt.pelbelix.exames.models.ExerciseBuildRow;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * Camada com os métodos que interagem com as sub categorias do tipo ExerciseBuildRow
 * - Podendo ser adicionadas a uma dada lista
 * - Dar Check/Uncheck ao toggle de uma dada subcategoria
 * - Dar Check/Uncheck a todas as subcategorias atraves da acção de das checkUncheckAllTopicsAndSubTopics
 *
 */
public class CategoriesAdapter extends ArrayAdapter< ExerciseBuildRow > {

    private static final String TAG        = "CategoriesAdapter - ";
    /**
     * Returned by getViewTypeCount; item types 0 and 1 must stay below this count, so a new row
     * type needs this raised.
     */
    private static final int TOPIC_COUNT            = 3;
    private static final int TOPIC_CHECKED          = 0;
    private static final int TOPIC_UNCHECKED        = 1;
    private static final int TOPIC_CHECKED_PARTIALLY= 2;

    LayoutInflater mInflater;
    CrashLog log        = CrashLog.build( CategoriesAdapter.class.getSimpleName() );
    /**
     * Shared across calls: getView sets it before setItem and the init helpers read it, so those
     * helpers are only valid inside a getView call.
     */
    ViewHolder holder;

    /* Context da Activity, usado pelo inner onClickListener para mostrar o diálogo de score,
       já que o contexto passado ao construtor do ArrayAdapter é do tipo Application */
    Context actContext;

    /**
     * Field initializer runs after the super constructor, so getContext() already returns the
     * application context here.
     */
    boolean isPhone     = ! UtilScreenSizes.isTablet( getContext() );

    //*************************************************************************
    //+++++++++++++++++++ Constructor +++++++++++++++++++++++++++++++++++++++++
    //*************************************************************************

    public CategoriesAdapter( Activity activity ){
        // The list items get the application context; the activity is kept separately in
        // actContext because the score dialog needs an activity context.
        super( activity.getApplicationContext(), 0 );
        actContext  = activity;
        mInflater   = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Override que irá ir de encontro à informação que o getViewTypeCount() disse que
     * existia. Este método recebe a posição corrente e através do tipo da row dessa mesma
     * posição dá inflate através do layout correspondente.
     *
     * Posteriormente lidará com a construção da respectiva View.
     *
     * @param position - Posição corrente
     * @param convertView - View a ser realizado o inflate mediante o tipo de row
     * @param parent - Root view - neste caso ListView
     *
     * @return  A própria view, tanto no caso de ela já ter sido inicializada como no caso
     *          de ela não o ter sido.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view keeps the layout of its original type; getItemViewType makes the
        // ListView hand back only views of the same type, so the tag's holder matches.
        if (convertView == null) {
            holder      = new ViewHolder();
            // For an unknown row type initializeViews returns the null convertView and setTag
            // would throw.
            convertView = initializeViews( position, convertView, parent );
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setItem( position );

        return convertView;
    }

    /**
     * Método que realiza a inicialização de cada row do ListView desde que a mesma não se encontre
     * ainda inicializada
     */
    private View initializeViews( int position, View convertView, ViewGroup parent ){

        ExerciseBuildRow row = getItem( position );

        switch( row.getType() ){

            case 0: // tópico
                convertView         = mInflater.inflate( R.layout.row_exbuild_topic, parent, false );
                initializeTopicView( convertView, holder );
                break;

            case 1: // subtópico
                convertView         = mInflater.inflate( R.layout.row_exbuild_subtopic_tablet, parent, false );
                initializeAllThemesAndSubTopicView( convertView, holder );
                break;

            /**
             * Case ser ERROR/Excepção
             */
            default: Log.e(TAG + "initializeViews() - Error, switch didnt enter any of the cases");
                        break;
        }

        return convertView;
    }

    /**
     * Método que inicializa e mantém a referência para os elementos da UI que compoem um view holder
     * relativo a um tópico cujo layout usado é o row_exbuild_topic.xml
     */
    private void initializeTopicView( View convertView, ViewHolder holder ){
        holder.ivCheckbox       = (ImageView) convertView.findViewById( R.id.iv_checkbox );
        holder.tvText           = (TextView) convertView.findViewById( R.id.tv_text );
    }

    /**
     * Método que inicializa e mantém a referência para os elementos da UI que pertencem a um View Holder
     * das rows cujo layout é o row_exbuild_subtopic_tablet.xml
     */
    private void initializeAllThemesAndSubTopicView( View convertView, ViewHolder holder ){

        ViewInitializer vInit   = new ViewInitializer( convertView );
        holder.ivCheckbox       = (ImageView) vInit.get( R.id.iv_checkbox );
        holder.tvText           = (TextView) vInit.get( R.id.tv_text );
        holder.icPerformace     = (ImageView) vInit.get( R.id.ic_performance );

        // On phones the progress text view is never looked up, so tvAnswersProgress stays null and
        // must not be touched there.
        if( !isPhone ) {
            holder.tvAnswersProgress = (TextView) vInit.get(R.id.tv_answers_progress);
        }
    }

    /**
     * Chamado à obtenção do item desta posição e verifica qual o seu tipo para assim
     * colocar corretamente a informação que lhe pertence.
     * Método chamado dentro do proprio getView() para assim quando reusar o holders saber
     * que este deve agir de forma diferente para as suas varias UIs internas.
     *
     * @param position - Posição corrente
     */
    private void setItem( int position ){

        final ExerciseBuildRow row = getItem( position );
        String nameToShow           = row.getName();
        holder.tvText.setText( nameToShow );

        switch( row.getType() ){

            case 0: // tópico
                showAppearanceCategory( row );
                break;

            case 1: // subtópico
                setCheckbox( row );
                if( !isPhone ) {
                    setAnswersProgress(row, holder.tvAnswersProgress);
                }
                setSmiley( row, holder.icPerformace );
                break;

            default: loge( "setItem() - ERROR, row type: " + row.getType() + " didnt enter in any of the cases of the switch." );
        }
    }

    /**
     * Método responsável por mostrar o emoticon consoante o score do utilizador naquela sub topico
     */
    private void setSmiley( final ExerciseBuildRow row, ImageView icPerformace ){

        icPerformace.setVisibility( View.VISIBLE );
        // Thresholds split seen questions into thirds: with 9 seen, fewer than 3 correct is low,
        // fewer than 6 is mid, otherwise high.
        float div   = row.getSeenQuestions() / 3.0f;
        float ncorrect= row.getCorrectQuestions();

        // Zero seen hides the face; the comparisons above would otherwise pick low for 0 < 0 false
        // and show a face with no data.
        if( row.getSeenQuestions() == 0 ){
            icPerformace.setVisibility( View.INVISIBLE );
        } else if( ncorrect < div ){
            icPerformace.setImageResource( (R.drawable.icn_resultface_low) );

        } else if( ncorrect < (2 * div) ){
            icPerformace.setImageResource( (R.drawable.icn_resultface_mid) );

        } else {
            icPerformace.setImageResource( (R.drawable.icn_resultface_hi) );
        }

        // A listener is only attached on phones; on tablets a recycled view may still carry one
        // from nowhere else, since none is ever set there.
        if( isPhone ) {
            icPerformace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log.i("onClick(icPerformance)");

                    ExerciseBuildFragment.showScoreDialog(actContext, mInflater, row.getName(),
                                                            row.getCorrectQuestions(),
                                                            row.getSeenQuestions());
                }
            });
        }
    }

    /**
     * Método que define o conteúdo da textView quer dizer o número de respostas correctas e
     * vistas respeitantes ao sub tópico
     */
    private void setAnswersProgress(ExerciseBuildRow row, TextView tvAnswersProgress){

        int correctQuestions    = row.getCorrectQuestions();
        int seenQuestions       = row.getSeenQuestions();

        String correctQuestionsStr      = "" + correctQuestions;
        String separator                = " / ";
        String seenQuestionsStr         = "" + seenQuestions;
        String fullText                 = correctQuestionsStr + separator + seenQuestionsStr;

        SpannableString spanString      = new SpannableString( fullText );
        // initial tracks the running offset so each span covers exactly its piece, e.g. "7 / 12"
        // gives 0-1, 1-4 and 4-6.
        int initial = 0;
        setColorTo( spanString, initial, correctQuestionsStr, R.color.test_build_row_subtopic_correct_questions );

        initial += correctQuestionsStr.length();
        setColorTo( spanString, initial, separator, R.color.test_build_row_subtopic_separator);
        // The separator is drawn at three quarters of the text size so the two numbers stand out.
        setSizeTo( spanString, initial, separator, .75f);

        initial += separator.length();
        setColorTo( spanString, initial, seenQuestionsStr, R.color.test_build_row_subtopic_seen_questions );

        tvAnswersProgress.setText( spanString, TextView.BufferType.SPANNABLE);
    }

    private void setColorTo( SpannableString spanString, int initial, String textToColorize, int colorResource ){
        int lastIndex               = textToColorize.length();

        int color                   = getContext().getResources().getColor( colorResource );
        spanString.setSpan( new ForegroundColorSpan( color ), initial, initial + lastIndex, 0);
    }

    private void setSizeTo( SpannableString spanString, int initial, String textToResize, float value ){
        spanString.setSpan(new RelativeSizeSpan( value ), initial, initial + textToResize.length(), 0);
    }


    //*************************************************************************
    //++++++++++++++++++ Ações à UI ++++++++++++++++++++++
    //*************************************************************************

    /**
     * Método responsável por adicionar todas as rows à lista que irá ser mostrada
     * @param rows - Todas as rows que serão mostradas aquando do inflate da lista
     */
    public void addAllRows( ArrayList<ExerciseBuildRow> rows ){
        for( int i=0; i<rows.size(); ++i ){
            add( rows.get( i ) );
        }
    }

    /**
     * Método invocado aquando da escolha de uma dada subcategoria o seu estado passa
     * para Check caso não o tivesse ou Uncheck caso anteriormente estivesse toggled
     * @param position do item selecionado
     */
    public boolean itemSelected( View view, int position ){

        //1-Toggle ao item
        ExerciseBuildRow row        = getItem( position );
        // Toggle must happen before applyRules, which reads the new checked state to propagate it.
        toggleItem( row );

        //2- Aplicar Regras
        boolean wasUIupdated        = applyRules( row );

        //3- Verificar no final se todos os tópicos e subtópicos se encontram unchecked
        boolean areAllTopicsAndSubtopicsUnchecked  = areAllTopicsAndSubtopicsUnchecked();
        log.i( "itemSelected() - areAllTopicsAndSubtopicsUnchecked: " + areAllTopicsAndSubtopicsUnchecked );

        //4-Garantir caso a UI ainda não tenha sido updated via notifyDataSetChanged()
        if( !wasUIupdated ){
            // Rebinds just the tapped row through the view the caller passed; the null parent is
            // fine because a non-null view skips inflation.
            getView( position, view, null );
        }

        return areAllTopicsAndSubtopicsUnchecked;
    }
    //*************************************************************************
    //++++++++++++++++++ Model rows +++++++++++++++++
    //*************************************************************************

    /**
     * Método responsável por fazer o toggle a uma sub categoria, passando de Check para Uncheck ou
     * vice-versa; no caso de um tópico remove também o estado Partially Checked
     */
    public void toggleItem( ExerciseBuildRow row ){
        row.setChecked( !row.isChecked() );
        if( row.getType() == 0 ){
            row.setPartiallyChecked( false );
        }
    }

    /**
     * Verifica se tudo se encontra unchecked.
     * Caso haja um tópico ou subtópico que se encontre a checked poder-se-á já sair do loop
     * @return - true se todos tópicos e subtópicos se encontram unchecked
     */
    private boolean areAllTopicsAndSubtopicsUnchecked(){

        Log.i( TAG + "areAllTopicsAndSubtopicsUnchecked()" );
        boolean are = true;

        for (int i=0; i<getCount(); ++i) {

            //1-Irá verificar se todos os tópicos e subtópicos estão desmarcados
            ExerciseBuildRow row    = getItem( i );

            if( row.isChecked() ){
                are = false;
                break;
            }
        }//for

        return are;
    }

    /**
     * Verifica se tudo se encontra checked
     * @return - true se todos tópicos e subtópicos se encontram checked
     */
    public boolean areAllTopicsAndSubtopicsChecked(){

        Log.i( TAG + "areAllTopicsAndSubtopicsChecked()" );
        boolean are = true;

        for (int i=0; i<getCount(); ++i) {

            //1-Irá verificar se todos os tópicos e subtópicos estão marcados
            ExerciseBuildRow row    = getItem( i );

            if( row.isChecked() == false ){
                are = false;
                break;
            }
        }//for

        return are;
    }

    private boolean applyRules( ExerciseBuildRow row ){
        Log.i( TAG + "applyRules()" );

        /* Caso o estado de um tópico seja alterado aí se irá verificar se todos os subtópicos
           passam a estar ou não toggled; Caso o estado de um subtópico seja alterado aí se irá
           verificar se todos os outras e se passam a estar ou nao toggled */

        boolean wasUIupdated    = applyRule1_2( row );
        /**
         * Caso seja um subtópico, atualiza o estado do tópico a que pertence
         */
        if( row.getType() == 1 ){
            // Overwrites the result of applyRule1_2, which is always false for a subtopic, so
            // nothing is lost.
            wasUIupdated = monitorTopicState( row.getParentCatId() );
        }//if - Verificar o estado do tópico alterado

        Log.i( TAG + "applyRules() - (before returning) wasUIupdated: " + wasUIupdated );
        return wasUIupdated;
    }

    /**
     * Caso um tópico seja Checked/Unchecked então todos os seus subtópicos assumem o mesmo estado
     * @return true se a UI foi atualizada
     */
    private boolean applyRule1_2( ExerciseBuildRow row ){

        boolean wasUIupdated    = false;
        if( row.getType() == 0 ){
            // Subtopics copy the topic's new checked state; a partial topic toggles to checked
            // since toggleItem clears partial first.
            checkUncheckAllSubTopics( row );
            wasUIupdated    = true;
        }

        return wasUIupdated;
    }

    /**
     * Método chamado aquando da alteração do estado de um tópico para que todos os subtópicos a ele
     * relacionados sejam marcados ou não tal com o proprio topic
     */
    private void checkUncheckAllSubTopics( ExerciseBuildRow topicRow ){

        Log.i(TAG + "checkUncheckAllSubTopics() - topicId: " + topicRow.getId());

        //1- Caso um tópico seja Checked/Unchecked então todos os seus subtópicos assumem o mesmo estado
        for (int i=0; i<getCount(); ++i) {
            ExerciseBuildRow subTopicRow    = getItem( i );

            if(    subTopicRow.getType() == 1
                && (subTopicRow.getParentCatId().equals( topicRow.getId() ))){

                // Matching uses equals on parent id, so a subtopic with a null parent id throws
                // here.
                checkUncheckSubTopicRow( subTopicRow, topicRow.isChecked() );
            }
        }//for

        notifyDataSetChanged();
    }

    /**
     * Método que aplica ao subtópico o novo estado do seu tópico
     */
    private void checkUncheckSubTopicRow( ExerciseBuildRow subTopicRow, boolean check ){

        if( check ) {
            Log.i(TAG + "checkUncheckSubTopicRow() - checking sub-topic: " + subTopicRow.getId());
            subTopicRow.setChecked(true);

        } else {
            Log.i(TAG + "checkUncheckSubTopicRow() - unchecking sub-topic: " + subTopicRow.getId());
            subTopicRow.setChecked(false);
        }
    }

    /**
     * Caso todos os subtóricos toggles, então o seu tópico corresponde também deverá estar toggled.
     * Caso não haja nenhum então o tópico deverá igualmente passar para o unchecked.
     * Caso existam alguns marcados e outros não, então o tópico passa para Partially Checked
     * @param topicId - do Tópico cujo estado deverá ser verificado
     */
    private boolean monitorTopicState( String topicId ){

        Log.i(TAG + "monitorTopicState() - topicId: " + topicId);

        int subTopicCount           = 0;
        int subTopicCheckedCount    = 0;

        /***
         * 1-Conta os subtópicos do tópico e quantos deles estão checked
         */
        for (int i=0; i<getCount(); ++i) {

            //1-Verificar os subtopicos-------------------->
            ExerciseBuildRow row    = getItem( i );

            if( row.getType() == 1
                    && row.getParentCatId().equals( topicId ) ){

                ++subTopicCount;

                if( row.isChecked() ){
                    ++subTopicCheckedCount;

                }// if - Verificar se o subtópico está checked
            }// if - Verificar se é um subtópico do relativo topicId
        }//for

        Log.i(TAG + "monitorTopicState() - subTopicCount: " + subTopicCount + ", subTopicCheckedCount: " + subTopicCheckedCount );

        // A topic with no subtopics has 0 == 0 and is marked checked.
        if( subTopicCount == subTopicCheckedCount ){
            changeTopicState( topicId, TOPIC_CHECKED );
            notifyDataSetChanged();
        }
        else if(  subTopicCount != 0 && subTopicCheckedCount == 0 ){
            changeTopicState( topicId, TOPIC_UNCHECKED );
            notifyDataSetChanged();

        } else { /* 3- Subtopicos divididos entre checked e unchecked -- Meter Partially Checked */
            changeTopicState( topicId, TOPIC_CHECKED_PARTIALLY );
            notifyDataSetChanged();
        }

        //Devolve sempre true porque neste caso sempre se mudou a UI do topico
        return true;
    }

    /**
     * Chamado quando o estado de um tópico deve ser alterado, podendo ser checked,
     * unchecked ou checked partially
     * @param state : relativo ao state a ser mudado do tópico
     */
    private void changeTopicState( String topicId, int state ){

        Log.i(TAG + "changeTopicState() - state to change to: " + state );

        // Every topic row with this id is updated, not only the first one.
        for (int i=0; i<getCount(); ++i) {
            ExerciseBuildRow row    = getItem( i );

            if( row.getType() == 0
                    && row.getId().equals( topicId ) ){

                changeTopicObjectState( row, state );

            }//if - ver se estamos a lidar com o tópico correspondente
        }//for
    }

    /**
     * Seta o state ao objeto topic consoante o requerido do change topic
     * @param row - Objeto a ser alterado o seu estado para aquele desejado
     */
    private void changeTopicObjectState( ExerciseBuildRow row, int state ){

        switch( state ){

            case TOPIC_CHECKED:
                row.setChecked( true );
                row.setPartiallyChecked( false );
                break;
            case TOPIC_UNCHECKED:
                row.setChecked( false );
                row.setPartiallyChecked( false );
                break;
            case TOPIC_CHECKED_PARTIALLY:
                row.setChecked( false );
                row.setPartiallyChecked( true );
                break;

            default: Log.e(TAG + "changeTopicObjectState() - Error, switch didnt enter any of the states.");
        }
    }

    //*************************************************************************
    //++++++++++++++++ Apresentar a info ++++++++++++++++++++++++++++++++++++
    //*************************************************************************

    /**
     * Método que reconhece ou não se deve apresentar a subcategoria checked ou unchecked
     * @param row - Row do tipo subcategoria à qual irá consultar o seu estado para apresentar
     *              a sua info consoante isso.
     */
    private void setCheckbox( final ExerciseBuildRow row ){

        Drawable   checkboxImg;

        if( row.isChecked() ){
            checkboxImg     = getDrawable( R.drawable.icn_check_med_on );

        } else {
            checkboxImg     = getDrawable( R.drawable.icn_check_med_off );
        }

        holder.ivCheckbox.setImageDrawable( checkboxImg );

    }

    /**
     * Verifica se um dado tópico está Checked/Unchecked ou Checked-Partially
     * e apresenta a sua respetiva imagem
     */
    private void showAppearanceCategory( ExerciseBuildRow row ){

        Drawable   checkboxImg;

        // Partial is tested first so a partial topic shows the off image even if its checked flag
        // were set.
        if( row.isPartiallyChecked() ){
            checkboxImg     = getDrawable( R.drawable.icn_check_lrg_off );

        } else if( row.isChecked() ){
            checkboxImg     = getDrawable( R.drawable.icn_check_lrg_on );

        } else {
            checkboxImg     = getDrawable( R.drawable.icn_check_lrg_off );
        }

        holder.ivCheckbox.setImageDrawable( checkboxImg );

    }

    /**
     * Inner method que devolve a Drawable que corresponde ao recurso passado como param!
     * @param res - Recurso ao qual se pretende recolher o Drawable
     * @return Drawable correspondente ao recurso passado
     */
    private Drawable getDrawable( int res ){
        return getContext().getResources().getDrawable( res );
    }

    /**
     * Log a cada uma das subcategorias
     */
    public void showItems(){
        for( int i=0; i<getCount(); ++i ){
            ExerciseBuildRow row    = getItem( i );
            row.show();
        }
    }

    //*************************************************************************
    //+++++++++++++++++++++++ Getters Setters +++++++++++++++++++++++++++
    //*************************************************************************

    /**
     * Método que analisa e devolve as ids das subcateggorias que se encontrem checked para levarem
     * a fazer um test build específico
     * @return ids das subcategorias a mandar para o test builds
     */
    public ArrayList<String> getSelectedSubCatIds(){

        Log.i( TAG + "getSelectedSubCatIds()" );
        ArrayList<String> selectedIds    = new ArrayList<String>();

        //1-Procurar as subcategorias ao longo de toda a lista--------->
        for( int i=0; i<getCount(); ++i ){
            ExerciseBuildRow subTopicRow   = getItem( i );

            /* Guardar o id dos subtópicos que estejam checked */
            if( subTopicRow.getType() == 1
                    && subTopicRow.isChecked() ){

                selectedIds.add( subTopicRow.getId() );

            }//if - Ver se estamos perante um subtópico
        }//for

        //2-Caso não tenha encontrado nada então, substituir por null para ser mais legível
        if( selectedIds.size() < 1){
            selectedIds    = null;
        }

        return selectedIds;
    }

    /**
     * O método deve ir de encontro à informação relativa ao tipo, onde aqui decido-a através
     * da constante exigida através do items.get(index)
     * @return - número de tipos de view
     */
    @Override
    public int getViewTypeCount() {
        return TOPIC_COUNT;
    }

    /**
     * Vai de encontro ao tipo de layout corresponde a uma certa posição. Podendo então consoante a
     * sua constante tipo realizar o devido step do if statment
     *
     * @param position - Posição actual para aferir o seu layout
     * @return A constante tipo layout
     */
    @Override
    public int getItemViewType( int position ){
        ExerciseBuildRow item   = getItem( position );

        return item.getType();
    }

    /**
     * Sets every row, topics included, to the same state and clears partial, so topic and subtopic
     * states stay consistent.
     */
    public void checkUncheckAllTopicsAndSubTopics(boolean to_check) {

        Log.i(TAG + "uncheckAllTopicsAndSubTopics()");

        //1-Procurar as subcategorias ao longo de toda a lista--------->
        for( int i=0; i<getCount(); ++i ){
            ExerciseBuildRow row   = getItem( i );
            /* 2-Mudar o estado para o pedido em to_check */
            row.setChecked( to_check );
            row.setPartiallyChecked( false );
        }

        notifyDataSetChanged();
    }

    //*************************************************************************
    //+++++++++++++++++++ Holder rows ++++++++++++++++++++++++
    //*************************************************************************

    private static class ViewHolder {

        /* Checkbox de toggle que está presente nas subcategorias e assim saberá se a
           mesma se encontra selecionada ou nao */
        private ImageView ivCheckbox;
        private TextView  tvText;
        private ImageView icPerformace;
        private TextView  tvAnswersProgress;
    }

    //*************************************************************************
    //+++++++++++++++++++ Logs e Toasts ++++++++++++++++++++++++
    //*************************************************************************

    private void log( final String msg ){
        Show.i( TAG, msg );
    }

    private void loge( final String msg ){
        Show.e( TAG, msg );
    }

}
