/*
 * Binds the tab strip and the view pager of a HistoryTabsFragment by view id, and findRequiredView
 * fails when either id is missing; reset nulls both fields so the fragment drops its view
 * references.
 */
package pt.pelbelix.exames.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.views.SlidingTabLayout;

public class HistoryTabsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HistoryTabsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stl_tabs, "field 'mTabLayout'");
    target.mTabLayout = (SlidingTabLayout) view;
    view = finder.findRequiredView(source, R.id.vp_fragments, "field 'vpFragments'");
    target.vpFragments = (ViewPager) view;
  }

  public static void reset(HistoryTabsFragment target) {
    target.mTabLayout = null;
    target.vpFragments = null;
  }
}
