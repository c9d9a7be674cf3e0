/*
 * Binds the result fragment's view fields to views found by id in a source (its inflated root
 * view) and wires two click listeners that forward to the fragment's handlers. The fragment calls
 * inject in onCreateView and reset in onDestroyView, so inject must run before any bound field is
 * read. reset clears the same fields so the fragment stops holding views after its view is gone.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class ExamResultFragment$$ViewInjector {
  /**
   * Each findRequiredView call passes a description naming the field or method, which ButterKnife
   * puts in the error it raises when the id is missing from the source.
   */
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.ExamResultFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rl_top_half, "field 'rlTopHalf'");
    target.rlTopHalf = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_exam_title, "field 'tvExamTitle'");
    target.tvExamTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_score, "field 'tvScore'");
    target.tvScore = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_total_score, "field 'tvTotalScore'");
    target.tvTotalScore = (TextView) view;
    view = finder.findRequiredView(source, R.id.rl_bottom_half, "field 'rlBottomHalf'");
    target.rlBottomHalf = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.layout_last_result, "field 'rlLastResult'");
    target.rlLastResult = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.layout_time_spent, "field 'rlTimeSpent'");
    target.rlTimeSpent = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.layout_time_limit, "field 'rlTimeLimit'");
    target.rlTimeLimit = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.lv_subjects_to_review, "field 'lvSubsToReview'");
    target.lvSubsToReview = (ListView) view;
    view = finder.findRequiredView(source, R.id.tv_no_new_subs, "field 'tvNoNewSubjects'");
    target.tvNoNewSubjects = (TextView) view;
    // This view is both kept in a field and given a listener, so its description names the field
    // and the handler method.
    view = finder.findRequiredView(source, R.id.tv_new_exam_btn, "field 'tvNewExamBtn' and method 'newExamButtonClicked'");
    target.tvNewExamBtn = (TextView) view;
    // The listener passes the clicked view straight through to the fragment method.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.newExamButtonClicked(p0);
        }
      });
    // The see-correction button gets only a listener and is never stored, which is why reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.tv_see_correction_btn, "method 'seeCorrectionBtnClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.seeCorrectionBtnClicked(p0);
        }
      });
  }
  /**
   * Nulls every field inject assigned; the click listeners stay attached to the views themselves.
   */
  public static void reset(pt.pelbelix.exames.fragments.ExamResultFragment target) {
    target.rlTopHalf = null;
    target.tvExamTitle = null;
    target.tvScore = null;
    target.tvTotalScore = null;
    target.rlBottomHalf = null;
    target.rlLastResult = null;
    target.rlTimeSpent = null;
    target.rlTimeLimit = null;
    target.lvSubsToReview = null;
    target.tvNoNewSubjects = null;
    target.tvNewExamBtn = null;
  }
}
