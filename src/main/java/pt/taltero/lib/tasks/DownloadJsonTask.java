/*
 * Fetches a URL in the background, parses the whole body as one JSON object and passes it with the
 * task id to an IDownloadJSONActivity on the UI thread. The id lets one handler tell several tasks
 * apart.
 */
package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import pt.taltero.lib.util.Log;

/**
 * Downloads the JSON object at the URL given to execute and hands it to the handler (null on failure).
 */
public class DownloadJsonTask extends AsyncTask<String, Void, JSONObject> {
	private static final String LOG_TAG = DownloadJsonTask.class.getSimpleName();
	protected IDownloadJSONActivity handler;
	protected int taskId;

	public DownloadJsonTask(IDownloadJSONActivity handler, int taskId) {
		super();
		this.handler = handler;
		this.taskId = taskId;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			try {
				// The \A delimiter makes next return the whole stream at once; an empty body makes
				// next throw, which like any other failure yields null.
				return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "[doInBackground] " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		handler.onJSONDownloaded(taskId, result);
	}
}
