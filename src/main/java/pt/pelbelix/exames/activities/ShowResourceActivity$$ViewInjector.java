/*
 * Wires the close button of a ShowResourceActivity's layout so that a click calls the activity's
 * closeBtnClicked; reset has no bindings to clear.
 */
package pt.pelbelix.exames.activities;

import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class ShowResourceActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShowResourceActivity target, Object source) {
    View view;
    // ButterKnife's findRequiredView fails if R.id.close_btn is not found in source, and the
    // quoted text names this binding in that failure.
    view = finder.findRequiredView(source, R.id.close_btn, "method 'closeBtnClicked'");
    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(
          android.view.View p0) {
        target.closeBtnClicked();
      }
    });
  }

  public static void reset(ShowResourceActivity target) {
  }
}
