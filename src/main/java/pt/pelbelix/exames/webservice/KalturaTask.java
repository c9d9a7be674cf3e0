package pt.pelbelix.exames.webservice;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Asks the video service for the players of the given video ids and hands the requester their
 * HTML. On any failure the result is "", which leaves the page's placeholder so the user can ask
 * again.
 */
public class KalturaTask extends AsyncTask<String, Void, String> {

	CrashLog log = CrashLog.build(KalturaTask.class.getSimpleName());

	private KalturaRequester requester;

	public KalturaTask(KalturaRequester requester) {
		this.requester = requester;
	}

	@Override
	protected String doInBackground(String... videoIds) {
		try {
			URL url = new URL(PEApp.getServerUrl() + "video/players?ids="
					+ URLEncoder.encode(TextUtils.join(",", videoIds), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any status other than 200 yields "", the same as an exception.
				if (connection.getResponseCode() != 200) {
					log.e("doInBackground() - ERROR, status " + connection.getResponseCode());
					return "";
				}
				// The body is read before finally runs, so disconnect does not cut it short.
				return RequestTaskJackson.getStringFromInputStream(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			log.e("doInBackground() - ERROR, exception: " + e.toString());
			return "";
		}
	}

	@Override
	protected void onPostExecute(String html) {
		requester.onKalturaFinished(html);
	}

	public interface KalturaRequester {
		void onKalturaFinished(String html);
	}
}
