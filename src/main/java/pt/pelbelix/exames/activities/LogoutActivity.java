package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.os.Bundle;

import pt.pelbelix.exames.AuthManager;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.CrashLog;
import pt.taltero.mvlib.util.ActivityUtil;

/**
 * Ends the sign-in session and returns to the login screen. LoginActivity is started without
 * FROM_LOGOUT, otherwise it would send the user back here.
 */
public class LogoutActivity extends Activity {

	CrashLog log = CrashLog.build(LogoutActivity.class.getSimpleName());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		log.i("onCreate()");

		// The token is cleared first, so the login screen finds the user not connected.
		AuthManager.disconnect();
		ActivityUtil.startActivityAndClearBackStack(this, LoginActivity.class);
		// Finished so this empty screen is not left behind.
		finish();
	}
}
