/*
 * Builds a row of equal-width section views inside llSections, one per page, and colors each by an
 * integer state through the stateColors map. It also moves vArrow so it is centred under a chosen
 * section. Call addState for every state used and setDefaultState before create(), because each
 * new section is colored with the default state. setState and setActiveSection work only after
 * create() has filled sections. The first arrow placement waits for the first layout pass, because
 * section positions and widths are zero until then.
 */
package pt.pelbelix.exames.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.taltero.lib.util.UtilViews;

public class IndicatorHelper {

    CrashLog log = CrashLog.build(IndicatorHelper.class.getSimpleName());

    /**
     * Read only once, in the first layout callback, so it must be set before that layout happens.
     */
    int startingActiveSection = 0;

    Context appContext;
    View vArrow;
    LinearLayout llSections;
    ArrayList<View> sections;
    int pages;
    int defaultState;
    /**
     * Keys are state values and values are colors. A state with no entry returns null, and
     * unboxing that null to int throws.
     */
    SparseArrayCompat<Integer> stateColors;

    public IndicatorHelper(Context appContext, View vArrow, LinearLayout llSections, int pages) {
        this.appContext = appContext;
        this.vArrow = vArrow;
        this.llSections = llSections;
        this.pages = pages;

        this.stateColors = new SparseArrayCompat<>();

        log("IndicatorHelper() - pages: " + pages);
    }

    public void addState(int state, int color) {
        stateColors.put(state, color);
    }

    public void setDefaultState(int defaultState) {
        this.defaultState = defaultState;
    }

    public void setStartingActiveSection(int section) {
        this.startingActiveSection = section;
    }

    public void create() {
        createSections();
    }

    private void createSections() {
        this.sections = new ArrayList<>();

        // Sections are added in page order, so list index i matches child i of llSections, given
        // that the layout holds no other children.
        for (int i = 0; i < pages; i++) {
            View sectionView = createSectionView(i);
            sections.add(sectionView);
            llSections.addView(sectionView);
        }

        ViewTreeObserver vto = llSections.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so later layouts do not move the arrow back
                // to the starting section after setActiveSection has moved it.
                llSections.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                log("onGlobalLayout()");
                setActiveSection(startingActiveSection);
            }
        });
    }

    private View createSectionView(int position) {
        View v = new View(appContext);

        // Width 0 with weight 1 makes the sections split the width evenly. For example, 4 pages in
        // 400 px gives 100 px each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);

        v.setLayoutParams(params);

        // Throws if defaultState was never mapped with addState.
        int color = stateColors.get(defaultState);

        // -1 marks a middle section, which gets a plain color. With pages = 3, position 0 gets the
        // first-rounded drawable, position 1 a flat color and position 2 the last-rounded
        // drawable. A single page uses the fully rounded shape.
        int drawableResId = -1;
        if (pages == 1) {
            drawableResId = R.drawable.peindicator_round_sec;
        } else if (position == 0) {
            drawableResId = R.drawable.peindicator_first_round_sec;
        } else if (position == (pages - 1)) {
            drawableResId = R.drawable.peindicator_last_round_sec;
        }

        if (drawableResId == -1) {
            v.setBackgroundColor(color);
        } else {
            // The cast requires these drawable resources to load as GradientDrawable, that is as
            // shape drawables.
            GradientDrawable d = (GradientDrawable) getDrawable(drawableResId);
            d.setColor(color);
            v.setBackgroundDrawable(d);
        }

        return v;
    }

    private Drawable getDrawable(int drawableResId) {
        return appContext.getResources().getDrawable(drawableResId);
    }

    /**
     * Builds a full-height view 5 dp wide with the given shape in the default state's color.
     * Unlike createSectionView, it adds the view to llSections itself.
     */
    private View createRoundSection(int drawableResId) {
        View roundedSection = new View(appContext);

        int width = UtilViews.getPxFromDpValue(appContext, 5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.MATCH_PARENT);

        roundedSection.setLayoutParams(params);

        GradientDrawable d = (GradientDrawable) appContext.getResources().getDrawable(drawableResId);
        d.setColor(stateColors.get(defaultState));
        roundedSection.setBackgroundDrawable(d);

        llSections.addView(roundedSection);
        return roundedSection;
    }

    public void setState(int position, int state) {
        log("setState() - pos: " + position + " state: " + state);

        View section = sections.get(position);
        int color = stateColors.get(state);

        // Uses the same choice as createSectionView: end sections have a GradientDrawable
        // background that is recolored in place, and middle ones take a plain color. When pages ==
        // 1 the only position is 0, so the first test is already covered.
        if (pages == 1 || (position == 0 || position == (pages - 1))) {
            GradientDrawable drawable = (GradientDrawable) section.getBackground();
            drawable.setColor(color);
        } else {
            section.setBackgroundColor(color);
        }
    }

    private void setRoundedSectionColor(View roundedSection, int color) {
        GradientDrawable drawable = (GradientDrawable) roundedSection.getBackground();
        drawable.setColor(color);
    }

    public void setActiveSection(int position) {
        log("setActiveSection() - pos: " + position);

        View selSection = sections.get(position);

        // getLeft is relative to llSections. For left = 100 and width = 50, xMiddle is 125. With a
        // 20 px arrow, marginLeft is 115.
        float xMiddle = selSection.getLeft() + (selSection.getWidth() / 2.0F);

        log("left: " + selSection.getLeft());
        log("width: " + selSection.getWidth());
        log("xMiddle: " + xMiddle);
        log("arrow width: " + vArrow.getWidth());

        float marginLeft = xMiddle - (vArrow.getWidth() / 2.0F);

        log("marginLeft: " + marginLeft);

        int marginLeftRounded = Math.round(marginLeft);

        log("marginLeftRounded: " + marginLeftRounded);

        // The cast requires vArrow to sit in a LinearLayout. The arrow lines up only if that
        // parent starts at the same x as llSections.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vArrow.getLayoutParams();
        params.leftMargin = marginLeftRounded;
        vArrow.setLayoutParams(params);
    }

    private void log(String msg) {
        log.i(msg);
    }

    private void loge(String msg) {
        log.e(msg);
    }
}
