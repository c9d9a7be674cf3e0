/*
 * Signs the user in through a username and password dialog and keeps the resulting access token in
 * one static field shared by connect, isConnected, disconnect and TokenTask. connect either
 * returns the kept token at once or shows the dialog. The positive button starts a TokenTask,
 * which posts the form in the background, stores the token, and then reports to the same callback
 * on the UI thread. The token stays until disconnect clears it, so later connect calls skip the
 * network entirely.
 */
package pt.pelbelix.exames;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.jboss.aerogear.android.core.Callback;
import org.json.JSONObject;

import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.webservice.RequestTaskJackson;

/**
 * Sign-in with the Keycloak service. A small dialog stands in for the sign-in page: the username
 * and password are posted to the token endpoint (password grant) on the configured server and the
 * access token is handed to the callback. Failures: "dialog_dismissed" when the dialog is
 * dismissed, "not_allowed" when the sign-in is refused.
 */
public final class AuthManager {

	/**
	 * No leading slash, because the base URL from PEApp.getServerUrl already ends in "/" and the
	 * two are joined by plain concatenation.
	 */
	private static final String TOKEN_PATH = "auth/realms/exames/protocol/openid-connect/token";
	private static final String CLIENT_ID = "prepara-exames-app";

	private static CrashLog log = CrashLog.build(AuthManager.class.getSimpleName());

	/**
	 * Volatile because TokenTask writes it on a background thread while connect and isConnected
	 * read it on the UI thread; null means signed out.
	 */
	private static volatile String accessToken;

	private AuthManager() {
	}

	/** Hands the kept token straight back when connected; otherwise asks for the credentials. */
	public static void connect(final Activity activity, final Callback<String> callback) {
		// When a token is kept, the callback fires synchronously before connect returns and no
		// dialog is built.
		if (isConnected()) {
			callback.onSuccess(accessToken);
			return;
		}

		final EditText etUsername = new EditText(activity);
		etUsername.setHint("Email");
		etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText etPassword = new EditText(activity);
		etPassword.setHint("Password");
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16dp to pixels for the current screen, for example density 2.0 gives 32 pixels;
		// the bottom padding is left at 0.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, 0);
		layout.addView(etUsername);
		layout.addView(etPassword);

		new AlertDialog.Builder(activity)
				.setTitle("Iniciar sessão")
				.setView(layout)
				.setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Fields are read when the button is pressed and sent even if empty. The
						// button dismisses rather than cancels the dialog, so onCancel does not
						// fire and the result comes only from TokenTask.
						new TokenTask(etUsername.getText().toString(), etPassword.getText().toString(), callback).execute();
					}
				})
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel() rather than dismiss(), so the cancel listener below runs; back
						// presses reach the same listener.
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onFailure(new Exception("dialog_dismissed"));
					}
				})
				.show();
	}

	public static boolean isConnected() {
		return accessToken != null;
	}

	public static void disconnect() {
		accessToken = null;
	}

	/** Posts the credentials to the token endpoint; the result arrives on the UI thread. */
	private static class TokenTask extends AsyncTask<Void, Void, Exception> {
		private final String username;
		private final String password;
		private final Callback<String> callback;

		TokenTask(String username, String password, Callback<String> callback) {
			this.username = username;
			this.password = password;
			this.callback = callback;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// Each user value is URL-encoded, so an "&" or "=" inside the password cannot
				// split the form into extra fields.
				String body = "grant_type=password"
						+ "&client_id=" + URLEncoder.encode(CLIENT_ID, "UTF-8")
						+ "&username=" + URLEncoder.encode(username, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8");
				HttpURLConnection connection = (HttpURLConnection) new URL(PEApp.getServerUrl() + TOKEN_PATH).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();

				int status = connection.getResponseCode();
				// Any status other than exactly 200 counts as a refusal, including other 2xx
				// codes, and the response body is not read.
				if (status != 200) {
					log.e("TokenTask - sign-in refused, status: " + status);
					connection.disconnect();
					return new Exception("not_allowed");
				}
				InputStream is = connection.getInputStream();
				JSONObject json = new JSONObject(RequestTaskJackson.getStringFromInputStream(is));
				connection.disconnect();
				// getString throws if "access_token" is absent; the catch below then returns that
				// error and the kept token is left unchanged.
				accessToken = json.getString("access_token");
				return null;
			} catch (Exception e) {
				log.e("TokenTask - ERROR: " + e.toString());
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			// A null result is the success signal; accessToken was already set in doInBackground
			// before this runs.
			if (error == null) {
				callback.onSuccess(accessToken);
			} else {
				callback.onFailure(error);
			}
		}
	}
}
