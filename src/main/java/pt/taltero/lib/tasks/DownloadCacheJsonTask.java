/*
 * Puts a file cache in front of the JSON download done by DownloadJsonTask. A file named after
 * cacheKey in a json folder of the app's cache directory is used when it is younger than the
 * configured minutes and parses as JSON. Otherwise the parent's download runs, and any non-null
 * result is written back, replacing the file.
 */
package pt.taltero.lib.tasks;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Log;

public class DownloadCacheJsonTask extends DownloadJsonTask {
	private static final String LOG_TAG = DownloadCacheJsonTask.class.getSimpleName();
	int timeDuration;
	String cacheKey;
	Context context;
	
	public DownloadCacheJsonTask(Context context, IDownloadJSONActivity handler, String cacheKey, int timeDuration,
			int taskId) {
		super(handler, taskId);
		this.context = context;
		this.cacheKey = cacheKey;
		// Minutes become milliseconds: 5 becomes 5 * 60 * 1000 = 300000.
		this.timeDuration = timeDuration * 60 * 1000;
		Log.i(LOG_TAG, "Cache duration: " + this.timeDuration);
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject result = null;
		// Stays true unless a fresh cache file parsed to JSON, so stale, empty or unreadable files
		// are overwritten by the downloaded result.
		boolean saveFile = true;
		File httpCacheDir = new File(context.getCacheDir(), "json");
		if (!httpCacheDir.exists())
			httpCacheDir.mkdir();
		
		//Read From cache
		File cacheFile = new File(httpCacheDir, cacheKey + ".json");
		if (cacheFile.exists()) {
			long lastModifiedTime = cacheFile.lastModified();
			long currentTime = System.currentTimeMillis();
			// Age is taken from the modification time: a file written 4 minutes ago with a
			// 5-minute duration is 240000 < 300000 ms old and is read, while at exactly 300000 ms
			// it counts as stale.
			if (currentTime - lastModifiedTime < timeDuration) {
				StringBuilder fileContent = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(cacheFile));
					String line;
					while ((line = br.readLine()) != null)
						fileContent.append(line);
					br.close();
					// An empty file leaves result null, so the download below still runs.
					if (fileContent.toString().length() > 0) {
						result = new JSONObject(fileContent.toString());
						Log.w(LOG_TAG, "Read from cache: " + cacheFile.toString() + " :: "
								+ fileContent.toString().length());
						saveFile = false;
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "[doInBackground/readCache] IOException: " + e.getMessage());
				} catch (JSONException e) {
					Log.e(LOG_TAG, "[doInBackground/readCache] JSONException: " + e.getMessage());
				} catch (Exception e) {
					Log.e(LOG_TAG, "[doInBackground/readCache] Exception:" + e.getMessage());
				}
			}
		}
		
		if (result == null) {
			result = super.doInBackground(params);
		}
		
		// Save to cache
		if (saveFile && result != null) {
			try {
				FileOutputStream outputStream = new FileOutputStream(cacheFile);
				outputStream.write(result.toString().getBytes());
				outputStream.close();
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "[doInBackground/saveFile] FileNotFoundException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(LOG_TAG, "[doInBackground/saveFile] IOException: " + e.getMessage());
			} catch (Exception e) {
				Log.e(LOG_TAG, "[doInBackground/saveFile] Exception: " + e.getMessage());
			}
		}
		return result;
	}
	
}
