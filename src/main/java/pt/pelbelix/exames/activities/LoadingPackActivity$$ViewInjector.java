/*
 * Binds the ten view fields of a LoadingPackActivity to views found by id in a source, and unbinds
 * them again. inject looks up each view through the Finder, casts it to the field's type and
 * stores it on the target; it also wires the retry button's click to the activity's
 * tryAgainConnectionBtnClicked. reset sets the same fields back to null.
 */
package pt.pelbelix.exames.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.views.ProgressWheel;
import pt.taltero.lib.views.FontTextView;

public class LoadingPackActivity$$ViewInjector {
  /**
   * Each lookup is required, so a layout without one of these ids makes the Finder fail with the
   * quoted field description rather than leave a null field; a view of another type fails at the
   * cast instead.
   */
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.activities.LoadingPackActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fl_background, "field 'flBackground'");
    target.flBackground = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.layout_no_connection, "field 'llNoConnection'");
    target.llNoConnection = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btn_try_again_connection, "field 'btnTryAgainConnection' and method 'tryAgainConnectionBtnClicked'");
    target.btnTryAgainConnection = (TextView) view;
    // The listener holds the final target and ignores the clicked view, so every click on the
    // button reaches the activity's handler.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) 
        {
          target.tryAgainConnectionBtnClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.layout_checking_updates, "field 'llCheckingUpdates'");
    target.llCheckingUpdates = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.iv_spinning_loader, "field 'ivSpinningLoader'");
    target.ivSpinningLoader = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_msg_checking_updates, "field 'tvMsgCheckingUpdates'");
    target.tvMsgCheckingUpdates = (TextView) view;
    view = finder.findRequiredView(source, R.id.layout_downloading, "field 'rlDownloading'");
    target.rlDownloading = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_pack_name, "field 'tvPackName'");
    target.tvPackName = (FontTextView) view;
    view = finder.findRequiredView(source, R.id.pw_spinner, "field 'pwSpinner'");
    target.pwSpinner = (ProgressWheel) view;
    view = finder.findRequiredView(source, R.id.tv_message, "field 'tvMessage'");
    target.tvMessage = (TextView) view;
  }

  /**
   * Clears each reference inject stored, the same ten fields, so the target no longer holds its
   * views.
   */
  public static void reset(pt.pelbelix.exames.activities.LoadingPackActivity target) {
    target.flBackground = null;
    target.llNoConnection = null;
    target.btnTryAgainConnection = null;
    target.llCheckingUpdates = null;
    target.ivSpinningLoader = null;
    target.tvMsgCheckingUpdates = null;
    target.rlDownloading = null;
    target.tvPackName = null;
    target.pwSpinner = null;
    target.tvMessage = null;
  }
}
