/*
 * Binds the single required view of SummariesFragment, the review-count label, into
 * tvSubjsToReview on inject, and clears it on reset, which SummariesFragment calls from
 * onDestroyView.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class SummariesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.SummariesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_subjects_to_review, "field 'tvSubjsToReview'");
    target.tvSubjsToReview = (android.widget.TextView) view;
  }

  public static void reset(pt.pelbelix.exames.fragments.SummariesFragment target) {
    target.tvSubjsToReview = null;
  }
}
