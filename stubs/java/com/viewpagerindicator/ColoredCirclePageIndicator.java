package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the app's own CirclePageIndicator variant, which is not in the published
 * ViewPagerIndicator: the code only uses its type, so it adds nothing.
 */
public class ColoredCirclePageIndicator extends CirclePageIndicator {

	public ColoredCirclePageIndicator(Context context) {
		super(context);
	}

	public ColoredCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColoredCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
