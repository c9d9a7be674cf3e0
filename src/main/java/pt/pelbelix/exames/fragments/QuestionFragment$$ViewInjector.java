/*
 * Wires the views of a QuestionFragment layout into its fields. inject looks up each of 13 ids in
 * source through the finder, casts the result to the field's type and stores it, and reset sets
 * the same 13 fields back to null. findRequiredView fails, citing the quoted field description,
 * when an id is absent, and a view of another type fails at the cast. Only the verify/continue
 * button also gets a click listener.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class QuestionFragment$$ViewInjector {
  /**
   * target is final so the click listener below can capture it and forward clicks to it.
   */
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.QuestionFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_top_part, "field 'llTopPart'");
    target.llTopPart = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tv_project, "field 'tvProject'");
    target.tvProject = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_category, "field 'tvCategory'");
    target.tvCategory = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ll_right_given_answers, "field 'llRightGivenAns'");
    target.llRightGivenAns = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tv_right_answers, "field 'tvRightAns'");
    target.tvRightAns = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_given_answers, "field 'tvGivenAns'");
    target.tvGivenAns = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (pt.pelbelix.exames.utils.views.ProperWebView) view;
    view = finder.findRequiredView(source, R.id.tv_verify_continue_btn, "field 'tvVerifyContinueBtn' and method 'verifyContinueBtnClicked'");
    target.tvVerifyContinueBtn = (android.widget.TextView) view;
    // The listener passes the clicked view to target.verifyContinueBtnClicked and holds a
    // reference to target for as long as the view keeps the listener.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View p0
        ) {
          target.verifyContinueBtnClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.view_action_bar_padding, "field 'view_action_bar_padding'");
    target.view_action_bar_padding = view;
    view = finder.findRequiredView(source, R.id.rl_verify_continue_btn, "field 'rl_verify_continue_btn'");
    target.rl_verify_continue_btn = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_loader, "field 'rlLoader'");
    target.rlLoader = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.iv_spinning_loader, "field 'ivLoader'");
    target.ivLoader = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_message, "field 'tvMessage'");
    target.tvMessage = (android.widget.TextView) view;
  }

  /**
   * Clears only the fields; the click listener set in inject stays on the button's view.
   */
  public static void reset(pt.pelbelix.exames.fragments.QuestionFragment target) {
    target.llTopPart = null;
    target.tvProject = null;
    target.tvCategory = null;
    target.llRightGivenAns = null;
    target.tvRightAns = null;
    target.tvGivenAns = null;
    target.webView = null;
    target.tvVerifyContinueBtn = null;
    target.view_action_bar_padding = null;
    target.rl_verify_continue_btn = null;
    target.rlLoader = null;
    target.ivLoader = null;
    target.tvMessage = null;
  }
}
