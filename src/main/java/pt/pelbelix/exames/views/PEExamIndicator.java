/*
 * Draws one marker per exam question, either as a centered row of colored bullets or as a
 * full-width row of equal bars with a parallel pointer row, and highlights the current question.
 * mStatus holds one status code per question. createViews builds one view per entry into barViews,
 * and in bar mode also a pointer view into indicatorViews at the same index. setStatus and
 * setCurrent index into these lists, so they work only after setSize has built the views. setMode
 * must be called before setSize, because createViews reads the mode when it builds.
 */
package pt.pelbelix.exames.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.pelbelix.exames.R;

/**
 * Indicador das perguntas do exame que está a ser resolvido. Pode ser usado num modo por bullets ou modo de barra
 */
public class PEExamIndicator extends LinearLayout
{
    private static final String TAG = PEExamIndicator.class.getSimpleName();
    private boolean viewsCreated = false;

    private Mode mMode;
    private LinearLayout llContents;
    private LinearLayout llIndicator;
    /**
     * current is the highlighted question index and starts at 0.
     */
    private int current, width;
    private ArrayList<View> indicatorViews = new ArrayList<View>();
    private ArrayList<View> barViews = new ArrayList<View>();
    /**
     * Raw list of Integer status codes, one per question, read back with an Integer cast in
     * createViews.
     */
    private ArrayList mStatus;

    public PEExamIndicator(Context context)
    {
        super(context);
        init();
    }

    public PEExamIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PEExamIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mStatus = new ArrayList();
        mMode = Mode.BULLETS;

        inflate(getContext(), R.layout.view_exam_indicator, this);

        llContents = (LinearLayout) findViewById(R.id.ll_contents);
        llIndicator = (LinearLayout) findViewById(R.id.ll_indicator);
    }

    public Mode getMode()
    {
        return mMode;
    }

    public void setMode(Mode mMode)
    {
        this.mMode = mMode;
    }

    public int getCurrent()
    {
        return current;
    }

    public void setCurrent(int current)
    {
        // Out-of-range values are ignored. In range, the old index is cleared before the new one
        // is marked: with current 0, setCurrent(3) removes the marker from 0 and draws it on 3.
        if (current > -1 && current < mStatus.size())
        {
            // Tira a bolinha/marcador
            if (mMode == Mode.BAR)
                indicatorViews.get(this.current).setBackgroundDrawable(null);
            else
                barViews.get(this.current).setBackgroundDrawable(null);

            this.current = current;

            // Coloca a bolinha/marcador
            if (mMode == Mode.BAR)
                indicatorViews.get(this.current).setBackgroundDrawable(getResources().getDrawable(R.drawable.pointer));
            else
                barViews.get(this.current).setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bullet_current));
        }
    }

    public void setSize(int size)
    {
        // Appends size zero (gray) statuses after any added earlier with addStatus, so one view is
        // built per entry in the whole list.
        for (int i = 0 ; i < size; i++)
            addStatus(0);

        createViews();
        // Needed for bar mode, where createViews draws no pointer; in bullet mode it sets the same
        // highlight again.
        setCurrent(current);
    }

    public void addStatus(int status)
    {
        mStatus.add(status);
    }

    public void setStatus(int index, int status)
    {
        // The index must already exist, since set does not grow the list.
        mStatus.set(index, status);
        
        // In bar mode the segment's own mutated background carries the color; in bullet mode the
        // color sits on the inner bullet, the wrapper's only child.
        if (mMode == Mode.BAR)
        {
            GradientDrawable gd = (GradientDrawable) barViews.get(index).getBackground();
            gd.setColor(getColorForStatus(status));
        }
        else
        {
            LinearLayout llWrapper = (LinearLayout) barViews.get(index);
            GradientDrawable gd = (GradientDrawable) llWrapper.getChildAt(0).getBackground();

            gd.setColor(getColorForStatus(status));
        }
    }

    /**
     * Retorna uma determinada cor conforme o "status_id" recebido
     * 0 - cinzenta
     * 1 - azul
     * 2 - amarela
     * 3 - verde
     * 4 - vermelha
     *
     * @param status_id
     * @return
     */
    private int getColorForStatus(int status_id)
    {
        // Gray is the starting value, so any code outside 0 to 4, such as 7, also shows gray.
        int color = getResources().getColor(R.color.peindicator_gray);

    	switch (status_id)
    	{
            case 0:
                color = getResources().getColor(R.color.peindicator_gray);
                break;
            case 1:
                color = getResources().getColor(R.color.peindicator_blue);
                break;
            case 2:
                color = getResources().getColor(R.color.peindicator_yellow);
                break;
            case 3:
                color = getResources().getColor(R.color.peindicator_green);
                break;
            case 4:
                color = getResources().getColor(R.color.peindicator_red);
                break;

        }
        return color;
    }

    private void createViews()
    {
        // getDimension returns pixels as a float; the casts drop any fraction.
        int barHeight = (int) getResources().getDimension(R.dimen.peindicator_size);
        int bullet = (int) getResources().getDimension(R.dimen.peindicator_bullet);
        int offset = (int) getResources().getDimension(R.dimen.peindicator_offset);
        
        // Bullets keep their natural width and are centered; bars need the full width so their
        // weights can share it.
        if (mMode == Mode.BULLETS)
        {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            llContents.setLayoutParams(params);
        }
        else
        {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llContents.setLayoutParams(params);
        }
        
        for (int i = 0; i < mStatus.size(); i++)
        {
            int value = (Integer) mStatus.get(i);
            int color = getColorForStatus(value);
            
            if (mMode == Mode.BULLETS)
            {
                LinearLayout llWrapper = new LinearLayout(getContext());
                
                // Only the current question's wrapper gets the highlight drawable, which shows as
                // a frame around its bullet.
                if (i == current)
                    llWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bullet_current));
                
                LayoutParams params = new LayoutParams(bullet, bullet);
                params.setMargins(0, 0, 2, 0);
                llWrapper.setLayoutParams(params);
                
                View bulletView = new View(getContext());
                bulletView.setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bullet));
                
                // Mutated, so the color is this bullet's own. This relies on the drawable being a
                // GradientDrawable, or the cast fails.
                GradientDrawable gd = (GradientDrawable) bulletView.getBackground().mutate();
                gd.setColor(color);

                // The inner bullet is 4 px smaller than its wrapper, with 2 px margins on each
                // side, so 2 + (bullet - 4) + 2 equals the wrapper size and leaves a 2 px frame.
                LayoutParams bulletViewParams = new LayoutParams(bullet - 4, bullet - 4);
                bulletViewParams.setMargins(2, 2, 2, 2);
                bulletView.setLayoutParams(bulletViewParams);
                
                llWrapper.addView(bulletView);

                // In bullet mode barViews holds the wrappers, which setStatus and setCurrent later
                // reach by index.
                barViews.add(llWrapper);
                llContents.addView(llWrapper);
            }
            else
            {
                LinearLayout llWrapper = new LinearLayout(getContext());
                
                // The first and last segments get their own drawables; with a single question,
                // index 0 takes the start drawable because that check comes first.
                if (i == 0)
                    llWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bar_start));
                else if (i == mStatus.size() - 1)
                    llWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bar_end));
                else
                    llWrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.peindicator_bar));
                
                // mutate gives this segment its own drawable state, so coloring it leaves other
                // users of the same drawable unchanged; the cast requires a GradientDrawable.
                GradientDrawable gd = (GradientDrawable) llWrapper.getBackground().mutate();
                gd.setColor(color);

                // Width 0 with weight 1 gives every segment an equal share of the row, so 10
                // questions each take a tenth.
                LayoutParams params = new LayoutParams(0, barHeight);
                params.weight = 1.0f;
                llWrapper.setLayoutParams(params);

                barViews.add(llWrapper);
                llContents.addView(llWrapper);

                // "indicatorView" - marcador para assinalar a pergunta actual
                LinearLayout indicatorView = new LinearLayout(getContext());

                // Pointer views use the same weight, so pointer i lines up with segment i; they
                // start empty until setCurrent gives one the pointer drawable.
                LayoutParams indParams = new LayoutParams(0, barHeight);
                indParams.weight = 1.0f;
                indicatorView.setLayoutParams(indParams);

                indicatorViews.add(indicatorView);
                llIndicator.addView(indicatorView);
            }
        }
    }

    /**
     * init sets BULLETS as the default.
     */
    public enum Mode
    {
    	BULLETS,
    	BAR
    }
}
