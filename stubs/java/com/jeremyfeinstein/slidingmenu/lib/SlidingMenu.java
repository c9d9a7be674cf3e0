package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a plain side menu laid over the
 * left edge of the activity's content, shown and hidden by toggle(). It does not slide, fade or
 * follow swipes; those settings are only kept.
 */
public class SlidingMenu extends FrameLayout {

	private boolean fadeEnabled;
	private int touchModeAbove;
	private boolean viewAboveFadeEnabled;
	private float aboveViewFadeDegree;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		// Taps on the open menu must not reach the content underneath.
		setClickable(true);
		setVisibility(GONE);
	}

	/** Adds the (closed) menu on top of the activity's content view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this);
	}

	public void setBehindWidthRes(int resId) {
		getLayoutParams().width = (int) getResources().getDimension(resId);
		requestLayout();
	}

	public void setMenu(int layoutResId) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
	}

	public void toggle() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setViewAboveFadeEnabled(boolean enabled) {
		viewAboveFadeEnabled = enabled;
	}

	public void setAboveViewFadeDegree(float degree) {
		aboveViewFadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}
}
