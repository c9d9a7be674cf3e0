package pt.taltero.lib.tasks;

import org.json.JSONObject;

/**
 * Receives the result of a DownloadJsonTask.
 */
public interface IDownloadJSONActivity {

	/**
	 * @param json the downloaded object, or null if the download or the parsing failed.
	 */
	void onJSONDownloaded(int taskId, JSONObject json);
}
