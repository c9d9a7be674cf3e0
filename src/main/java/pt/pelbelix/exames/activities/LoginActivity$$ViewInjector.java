/*
 * Attaches the login screen's views to fields of a LoginActivity and wires its click handlers.
 * inject looks up each view by resource id through the given Finder, casts it to the field's
 * declared type and assigns it. Three of the views also get listeners that forward the clicked
 * view to a method on the activity. reset nulls the same fields afterwards, so inject must run
 * against an inflated layout before the activity uses any of them.
 */
package pt.pelbelix.exames.activities;

import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.activities.LoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.slider_tutorial, "field 'sliderTutorial'");
    target.sliderTutorial = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.slider_tutorial_indicator, "field 'sliderTutIndicator'");
    target.sliderTutIndicator = (com.viewpagerindicator.CirclePageIndicator) view;
    view = finder.findRequiredView(source, R.id.tv_login_error_message, "field 'tvLoginErrorMessage'");
    target.tvLoginErrorMessage = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.actv_username, "field 'actvUsername'");
    target.actvUsername = (android.widget.AutoCompleteTextView) view;
    view = finder.findRequiredView(source, R.id.et_password, "field 'etPassword'");
    target.etPassword = (android.widget.EditText) view;
    // The enter button is both stored in btnEnter and given a listener, so each tap calls
    // enterButtonPressed with the tapped view.
    view = finder.findRequiredView(source, R.id.btn_enter, "field 'btnEnter' and method 'enterButtonPressed'");
    target.btnEnter = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.enterButtonPressed(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_recover_password, "field 'tvRecoverPassword' and method 'recoverPasswordBtnClicked'");
    target.tvRecoverPassword = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.recoverPasswordBtnClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    // The contact button gets only a click handler and no field, so reset has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.btn_contact, "method 'contactBtnClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.contactBtnClicked(p0);
        }
      });
  }

  /**
   * Clears the eight fields that inject set, dropping the activity's references to its views; the
   * click listeners stay attached to the views themselves.
   */
  public static void reset(pt.pelbelix.exames.activities.LoginActivity target) {
    target.sliderTutorial = null;
    target.sliderTutIndicator = null;
    target.tvLoginErrorMessage = null;
    target.actvUsername = null;
    target.etPassword = null;
    target.btnEnter = null;
    target.tvRecoverPassword = null;
    target.progressBar = null;
  }
}
