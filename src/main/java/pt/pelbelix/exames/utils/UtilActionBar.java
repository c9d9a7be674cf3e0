/*
 * Static helpers that change the support action bar of an activity: its title, background, flag
 * button, back and toggle buttons, and a padding view. Each helper casts the activity to
 * ActionBarActivity. All of them except the padding helper then look up views by id inside the
 * action bar's custom view. So the activity must use the support action bar, with a custom view
 * that contains tv_title, btn_flag, iv_back_btn and iv_toggle.
 */
package pt.pelbelix.exames.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pt.pelbelix.exames.R;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;

public class UtilActionBar {

    private static final String TAG = "UtilActionBar - ";

    public static ActionBar getActionBar(Activity activity) {
        // Throws ClassCastException if the activity is not an ActionBarActivity.
        ActionBarActivity abActivity = (ActionBarActivity) activity;
        return abActivity.getSupportActionBar();
    }

    public static void setActionBarTitle(Activity activity, String title) {
        ActionBar actionBar = getActionBar(activity);
        // Requires that a custom view was already set; the title TextView is looked up inside it.
        View abView = actionBar.getCustomView();

        TextView tvTitle = (TextView) new ViewInitializer(abView).get(R.id.tv_title);
        tvTitle.setText(title);
    }

    public static void changeActionBarBackground(Activity activity, int drawableId) {
        pt.taltero.lib.util.Log.i(TAG + "changeActionBarBackground()");

        ActionBar actionBar = getActionBar(activity);
        actionBar.setBackgroundDrawable(activity.getResources().getDrawable(drawableId));
    }

    public static void enableActionBarPadding(Activity activity, boolean showActionBarPadding) {
        pt.taltero.lib.util.Log.i(TAG + "enableActionBarPadding()");

        // Unlike the other helpers, this searches the activity's own layout instead of the action
        // bar's custom view.
        View padding = (View) new ViewInitializer(activity).get(R.id.view_action_bar_padding);
        if(showActionBarPadding) {
            padding.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the padding view stops taking up layout space.
            padding.setVisibility(View.GONE);
        }
    }

    /**
     * The icon and listener are set before the button is made visible, so it appears with the
     * correct state and click handling already in place.
     */
    public static void initFlag(Activity activity, boolean isChecked, View.OnClickListener onClickListener) {
        pt.taltero.lib.util.Log.i(TAG + "initFlag()");

        ActionBar actionBar = getActionBar(activity);
        View abView = actionBar.getCustomView();
        ImageView btnFlag = (ImageView) new ViewInitializer(abView).get(R.id.btn_flag);

        setCorrectFlagDrawableInternal(activity, btnFlag, isChecked);

        btnFlag.setOnClickListener(onClickListener);

        btnFlag.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the icon and leaves the listener and visibility as initFlag set them; call it
     * after the flag state changes.
     */
    public static void setCorrectFlagDrawable(Activity activity, boolean isChecked) {
        pt.taltero.lib.util.Log.i(TAG + "setCorrectFlagDrawable()");

        ActionBar actionBar = getActionBar(activity);
        View abView = actionBar.getCustomView();
        ImageView btnFlag = (ImageView) new ViewInitializer(abView).get(R.id.btn_flag);

        setCorrectFlagDrawableInternal(activity, btnFlag, isChecked);
    }

    private static void setCorrectFlagDrawableInternal(Activity activity, ImageView btnFlag, boolean isChecked) {
        // Checked maps to icn_flag_on and unchecked to icn_flag_off.
        if(isChecked) {
            Drawable icon = activity.getResources().getDrawable(R.drawable.icn_flag_on);
            btnFlag.setImageDrawable(icon);
        } else {
            Drawable icon = activity.getResources().getDrawable(R.drawable.icn_flag_off);
            btnFlag.setImageDrawable(icon);
        }
    }

    /**
     * Back and toggle buttons work as a pair: this shows back and hides the toggle, and reset does
     * the opposite.
     */
    public static void showBackButton(FragmentActivity activity) {
        ActionBar actionBar = getActionBar(activity);
        View abView = actionBar.getCustomView();
        ViewInitializer vInit = new ViewInitializer(abView);
        ImageView ivBackBtn = (ImageView) vInit.get(R.id.iv_back_btn);
        ImageView ivToggleBtn = (ImageView) vInit.get(R.id.iv_toggle);
        ivBackBtn.setVisibility(View.VISIBLE);
        ivToggleBtn.setVisibility(View.GONE);
    }

    public static void reset(FragmentActivity fragActivity) {
        ActionBar actionBar = getActionBar(fragActivity);
        View abView = actionBar.getCustomView();
        ViewInitializer vInit = new ViewInitializer(abView);
        ImageView ivBackBtn = (ImageView) vInit.get(R.id.iv_back_btn);
        ImageView ivToggleBtn = (ImageView) vInit.get(R.id.iv_toggle);
        ivBackBtn.setVisibility(View.GONE);
        ivToggleBtn.setVisibility(View.VISIBLE);
    }
}
