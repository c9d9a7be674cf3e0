/*
 * Binds the tab strip and the pager of a SummaryTabsFragment by id and casts them onto its fields.
 * findRequiredView raises an error naming the field when either id is absent. reset nulls both
 * fields so a destroyed view is not held.
 */
package pt.pelbelix.exames.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.views.SlidingTabLayout;

public class SummaryTabsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.SummaryTabsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stl, "field 'mTabLayout'");
    target.mTabLayout = (SlidingTabLayout) view;
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = (ViewPager) view;
  }

  public static void reset(pt.pelbelix.exames.fragments.SummaryTabsFragment target) {
    target.mTabLayout = null;
    target.mPager = null;
  }
}
