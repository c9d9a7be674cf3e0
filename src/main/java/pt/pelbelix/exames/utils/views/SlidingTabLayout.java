/*
 * Shows one clickable tab per ViewPager page inside a horizontal scroller and moves a colored bar
 * under the current page. setViewPager stores the pager, registers a PageListener and builds the
 * tabs from the adapter; setDistributeEvenly and setCustomTabView are only read while building,
 * while indicator colors apply at any time. PageListener feeds swipe position and offset to
 * TabStrip, which redraws the bar between two tabs, and on selection marks the tab selected and
 * scrolls the row to it.
 */
package pt.pelbelix.exames.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager: one tab per page titled with the adapter's getPageTitle, a click
 * selects the page and a bar is drawn under the selected tab. Set the options before setViewPager,
 * which builds the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport stretches the strip to the scroller's width when the tabs are narrower,
		// which lets evenly weighted tabs share the whole row.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Colors cycle by tab index in TabStrip.onDraw; invalidate redraws the bar at once, so this
	 * works before or after setViewPager.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.colors = colors;
		tabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/** Each tab is inflated from layoutResId and its title set on the TextView textViewId. */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// Keeps bar and selection in step with swipes and with page changes made elsewhere,
		// including tab clicks that go through setCurrentItem.
		viewPager.addOnPageChangeListener(new PageListener());
		populateTabStrip();
		// Places the bar on the pager's current page with no offset, since no swipe is under way
		// yet.
		tabStrip.setPosition(viewPager.getCurrentItem(), 0f);
	}

	private void populateTabStrip() {
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// Reads the pager's adapter, so it must be set before setViewPager; the count read here
		// fixes the number of tabs.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView;
			TextView tabTitle;
			// A zero layout id means no custom view was set, so a centered plain TextView serves
			// as both the tab and its title.
			if (tabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				tabTitle = (TextView) tabView.findViewById(tabViewTextViewId);
			} else {
				tabTitle = new TextView(getContext());
				tabTitle.setGravity(Gravity.CENTER);
				tabView = tabTitle;
			}
			tabTitle.setText(adapter.getPageTitle(i));

			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabView.setSelected(i == viewPager.getCurrentItem());

			// Even distribution gives every tab zero width and weight 1 so they split the row
			// equally; otherwise each tab wraps its title.
			LinearLayout.LayoutParams lp = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tabStrip.addView(tabView, lp);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			tabStrip.setPosition(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			// Only the new page's tab keeps the selected state; all others are cleared.
			for (int i = 0; i < tabStrip.getChildCount(); i++)
				tabStrip.getChildAt(i).setSelected(i == position);
			tabStrip.setPosition(position, 0f);
			// getChildAt gives null for a position past the built tabs, so scrolling is skipped
			// then; otherwise the row scrolls to the tab's left edge.
			View tab = tabStrip.getChildAt(position);
			if (tab != null)
				smoothScrollTo(tab.getLeft(), 0);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/** The tabs, with the selection bar drawn along their bottom edge. */
	private static class TabStrip extends LinearLayout {

		int[] colors = { 0xFF33B5E5 };
		private final Paint paint = new Paint();
		private final int indicatorHeight;
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; clearing the flag lets the bar be drawn.
			setWillNotDraw(false);
			// Three density-independent pixels: at density 2.0 the bar is 6 pixels tall.
			indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		}

		void setPosition(int position, float offset) {
			selectedPosition = position;
			selectionOffset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(selectedPosition);
			if (tab == null)
				return;

			int left = tab.getLeft();
			int right = tab.getRight();
			View next = getChildAt(selectedPosition + 1);
			// While swiping the bar slides towards the next tab.
			if (selectionOffset > 0f && next != null) {
				// Linear blend by the swipe offset: with offset 0.25, current left 0 and next left
				// 200, the bar's left is 0.25*200 + 0.75*0 = 50.
				left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
			}
			// Color picked by position modulo the count: with two colors, tab 3 uses colors[1].
			paint.setColor(colors[selectedPosition % colors.length]);
			canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
		}
	}
}
