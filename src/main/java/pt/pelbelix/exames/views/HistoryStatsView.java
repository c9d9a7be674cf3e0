package pt.pelbelix.exames.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExamHistorySH;
import pt.pelbelix.exames.datahelper.sqlitehelper.ExerciseHistorySH;
import pt.pelbelix.exames.historystuff.ExamPerformanceHelper;
import pt.pelbelix.exames.historystuff.ExercisePerformancefHelper;
import pt.pelbelix.exames.models.ExamHistory;
import pt.pelbelix.exames.models.ExamSession;
import pt.pelbelix.exames.models.ExerciseHistory;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.views.ViewInitializer;

/**
 * View utilizada para desenhar os 3 custom stats layout de cada history
 *
 */
public class HistoryStatsView extends LinearLayout
{
    private static final String TAG = HistoryStatsView.class.getSimpleName();

    LinearLayout llGeneralPerf, llBestResult, llBestFromLast7Days;

    public HistoryStatsView(Context context)
    {
        super(context);
        init();
    }

    public HistoryStatsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HistoryStatsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors inflate the same layout, so the three stat blocks exist before any
     * draw() call.
     */
    private void init()
    {
        inflate(getContext(), R.layout.view_history_stats, this);

        llGeneralPerf = (LinearLayout) findViewById(R.id.ll_general_performance);
    	llBestResult = (LinearLayout) findViewById(R.id.ll_best_result);
    	llBestFromLast7Days = (LinearLayout) findViewById(R.id.ll_best_from_last_7_days);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    public void setGeneralPerfStats(String val1, String val2)
    {
        String title = "Performance geral: ";
        setGenericStats(llGeneralPerf, title, val1, val2);
    }

    public void setBestResultStats(String date, String val1, String val2)
    {
        String title = "Melhor resultado: " + date;
        setGenericStats(llBestResult, title, val1, val2);
    }

    public void setBestResultFromLast7DaysStats(String date, String val1, String val2)
    {
        String title = "Melhor da última semana: " + date;
        setGenericStats(llBestFromLast7Days, title, val1, val2);
    }

    /**
     * A null val2 leaves the slash as the layout defines it. Once a non-null val2 has shown the
     * slash, a later null does not hide it again.
     */
    private void setGenericStats(LinearLayout layout, String title, String val1, String val2)
    {
        ViewInitializer vInit = new ViewInitializer(layout);

        TextView tvTitle = (TextView) vInit.get(R.id.tv_title);
        TextView tvVal1 = (TextView) vInit.get(R.id.tv_value_1);

        tvTitle.setText(title);
        tvVal1.setText(val1);

        if (val2 != null)
        {
            TextView tvSlash = (TextView) vInit.get(R.id.tv_slash);
            TextView tvVal2 = (TextView) vInit.get(R.id.tv_value_2);

            tvSlash.setVisibility(View.VISIBLE);
            tvVal2.setText(val2);
        }
    }

    /********************************************************
     *
     * Public interface A
     *
     ********************************************************/

    /**
     * Método para preparar os dados do historial dos exames
     *
     * @param exPerfHelper
     * @param evalType
     */
    public void draw(ExamPerformanceHelper exPerfHelper, int evalType)
    {
        // Exam scores show a single value (val2 is null), so no "x / y" slash appears.
        String val1, val2, date;
        int scoreInt;

    	// Prepara os dados para setar na view de performance geral
        scoreInt = exPerfHelper.getAverageScore();
        // Any dot in the formatted score becomes a comma, the decimal separator shown to the user.
        val1 = getFormattedScore(scoreInt, evalType).replace(".", ",");
        val2 = null;
        setGeneralPerfStats(val1, val2);

        // Prepara os dados para setar na view de melhor resultado
        ExamSession bestSession = exPerfHelper.getBestSession();
        // getBestSession() is used without a null check, so the helper must return a session here.
        date = bestSession.getFormattedDate();
        scoreInt = bestSession.getScore();
        val1 = getFormattedScore(scoreInt, evalType).replace(".", ",");
        val2 = null;
        setBestResultStats(date, val1, val2);

        // Prepara os dados para setar na view do melhor da última semana
        ExamHistory examSession = getBestExamSessionFromLast7Days();
        // With no exam in the last 7 days, the block shows "--" with an empty date.
        if (examSession == null)
        {
            date = "";
            val1 = "--";
            val2 = null;
            setBestResultFromLast7DaysStats(date, val1, val2);
        }
        else
        {
            date = Utils.getHistoryFormattedDate(examSession.getCreatedOn());
            scoreInt = examSession.getScore();
            val1 = getFormattedScore(scoreInt, evalType).replace(".", ",");
            val2 = null;
            setBestResultFromLast7DaysStats(date, val1, val2);
        }
    }

    /**
     * Vai buscar o melhor resultado dos exames da última semana
     *
     * @return
     */
    private ExamHistory getBestExamSessionFromLast7Days()
    {
        // The database helper is opened and closed around one query, so no connection is left open
        // by this view.
        CurrentUserPack cup = Utils.getCurrentUserPack(getContext());
        ExamHistorySH helper = new ExamHistorySH(getContext());
        helper.open();
        ExamHistory examHist = helper.getBestFromLast7Days(cup.userId, cup.packId);
        helper.close();

        return examHist;
    }

    /**
     * Formata o score conforme o eval type, devolvendo-o como String
     *
     * @param score
     * @param evalType
     * @return
     */
    private String getFormattedScore(int score, int evalType)
    {
        // evalType 0 shows the raw score as a percentage, e.g. 75 gives "75%". Any other type
        // divides by 10 and rounds, e.g. 147 gives 14.7, which rounds to "15".
        String formattedScore = "";

        if (evalType == 0)
            formattedScore = score + "%";
        else
            formattedScore = "" + Math.round(score / 10.0f);

        return formattedScore;
    }

    /********************************************************
     *
     * Public interface B
     *
     ********************************************************/

    /**
     * Método para preparar os dados do historial dos exercícios
     *
     * @param excPerfHelper
     */
    public void draw(ExercisePerformancefHelper excPerfHelper)
    {
        // Exercise stats are shown as "correct / given", e.g. "8 / 10", so val2 is always set
        // except in the empty last-week case.
        String val1, val2, date;

        // Prepara os dados para setar na view de performance geral
        val1 = "" + excPerfHelper.getCorrectAnswers();
        val2 = "" + excPerfHelper.getGivenAnswers();
        setGeneralPerfStats(val1, val2);

        // Prepara os dados para setar na view de melhor resultado
        ExerciseHistory excHist = excPerfHelper.getBestSession();
        // getBestSession() is dereferenced directly, so it must not return null.
        date = excHist.getFormattedDate();
        val1 = "" + excHist.getCorrectAnswers();
        val2 = "" + excHist.getDoneAnswers();
        setBestResultStats(date, val1, val2);

        // Prepara os dados para setar na view do melhor da última semana
        excHist = getBestExercSessionFromLast7Days();
        if (excHist == null)
        {
            date = "";
            val1 = "--";
            val2 = null;
            setBestResultFromLast7DaysStats(date, val1, val2);
        }
        else
        {
            date = excHist.getFormattedDate();
            val1 = "" + excHist.getCorrectAnswers();
            val2 = "" + excHist.getDoneAnswers();
            setBestResultFromLast7DaysStats(date, val1, val2);
        }
    }

    /**
     * Vai buscar o melhor resultado dos exercícios da última semana
     *
     * @return
     */
    private ExerciseHistory getBestExercSessionFromLast7Days()
    {
        CurrentUserPack cup = Utils.getCurrentUserPack(getContext());
        ExerciseHistorySH helper = new ExerciseHistorySH(getContext());
        helper.open();
        ExerciseHistory session = helper.getBestFromLast7Days(cup.userId, cup.packId);
        helper.close();
        return session;
    }
}
