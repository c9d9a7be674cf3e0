/*
 * Abstract AppCompatActivity base that gives subclasses two soft keyboard helpers and a status bar
 * colour setter, each acting on this activity's own window and system services.
 */
package pt.taltero.mvlib.activity;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class MVActivity extends AppCompatActivity {

    /**
     * Hides the keyboard using the window token of the focused view, so it does nothing when no
     * view has focus.
     */
    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, so a call while it is already showing can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * colorResID is a colour resource ID that is resolved through getResources(), not a raw ARGB
     * value.
     */
    public void setStatusBarColor(int colorResID) {
        // Below Lollipop (API 21) the call does nothing, because Window.setStatusBarColor only
        // exists from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(colorResID));
        }
    }

}
