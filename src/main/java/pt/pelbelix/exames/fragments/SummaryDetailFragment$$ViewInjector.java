/*
 * Copies six views from an inflated summary-detail layout into the matching fields of a
 * SummaryDetailFragment, and clears them again. inject looks up each view by id with
 * findRequiredView, whose last argument names the field in the error raised when the id is absent.
 * It casts each view to its field's type, except the padding view, which it stores as a plain
 * View.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class SummaryDetailFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.SummaryDetailFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_action_bar_padding, "field 'vActionBarPadding'");
    target.vActionBarPadding = view;
    view = finder.findRequiredView(source, R.id.rl_rounded_corners, "field 'rlRoundedCorners'");
    target.rlRoundedCorners = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wv_summary_content, "field 'wvSummaryContent'");
    target.wvSummaryContent = (WebView) view;
    view = finder.findRequiredView(source, R.id.rl_loader, "field 'rlLoader'");
    target.rlLoader = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.iv_spinning_loader, "field 'ivLoader'");
    target.ivLoader = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_message, "field 'tvMessage'");
    target.tvMessage = (TextView) view;
  }

  /**
   * Nulls every field that inject set, so the fragment holds no views once its view is destroyed.
   */
  public static void reset(pt.pelbelix.exames.fragments.SummaryDetailFragment target) {
    target.vActionBarPadding = null;
    target.rlRoundedCorners = null;
    target.wvSummaryContent = null;
    target.rlLoader = null;
    target.ivLoader = null;
    target.tvMessage = null;
  }
}
