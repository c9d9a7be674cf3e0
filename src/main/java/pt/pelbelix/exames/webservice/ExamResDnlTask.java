/*
 * Background task that fetches a pack's missing exam resources one at a time into the resources
 * folder and reports to ResourcesDownloadCallbacks on the UI thread: start before work, a
 * completed fraction after each file, then finished or an error code. The pack query runs first
 * with its own helper, then one ResourceSH stays open across the whole loop to mark each saved
 * file, and the loop ends at the first failed resource.
 */
package pt.pelbelix.exames.webservice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.ResourceSH;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;

/**
 * Downloads the image, audio and PDF resources of the pack's exams that are not on the device yet
 * into the resources folder, marking each one downloaded. Stops at the first failure.
 */
public class ExamResDnlTask extends AsyncTask<Void, Float, Integer> {

	/**
	 * Result codes returned by doInBackground; any value other than NO_ERROR is passed to
	 * onResourcesDownloadError.
	 */
	public static final int NO_ERROR                = 0;
	public static final int ERROR_NOT_ENOUGH_SPACE  = 1;
	public static final int ERROR_CONNECTION_FAILED = 2;

	CrashLog log = CrashLog.build(ExamResDnlTask.class.getSimpleName());

	private Context appContext;
	private ResourcesDownloadCallbacks callbacks;
	private String packId;

	public ExamResDnlTask(Context appContext, ResourcesDownloadCallbacks callbacks, String packId) {
		this.appContext = appContext;
		this.callbacks = callbacks;
		this.packId = packId;
	}

	@Override
	protected void onPreExecute() {
		callbacks.onResourcesDownloadStart();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		PackSQLiteHelper packHelper = new PackSQLiteHelper(appContext);
		packHelper.open();
		// Only image, audio and PDF files: the query leaves out inline text and videos.
		ArrayList<Resource> toDownload = packHelper.getMissingExamResources(packId);
		// The pack helper is closed before any network work; an empty list skips the loop,
		// publishes no progress and still ends in onResourcesDownloadFinished.
		packHelper.close();
		log.i("doInBackground() - resources to download: " + toDownload.size());

		File storageDir = Utils.getResourcesFolder(appContext);
		storageDir.mkdirs();

		ResourceSH resourceHelper = new ResourceSH(appContext);
		resourceHelper.open();
		int errorCode = NO_ERROR;
		for (int i = 0; i < toDownload.size() && errorCode == NO_ERROR; i++) {
			errorCode = downloadResource(toDownload.get(i), storageDir, resourceHelper);
			// Fraction of resources saved so far: with 4 to fetch, the second success publishes
			// 0.5.
			if (errorCode == NO_ERROR) publishProgress((float) (i + 1) / toDownload.size());
		}
		resourceHelper.close();
		return errorCode;
	}

	private int downloadResource(Resource res, File storageDir, ResourceSH resourceHelper) {
		// A null or empty url falls back to the back end's resource path built from the id through
		// Requests.getResourceURL.
		String urlStr = (res.getUrl() != null && !res.getUrl().equals("")) ? res.getUrl() : Requests.getResourceURL(res.getId());
		try {
			URLConnection connection = new URL(urlStr).openConnection();
			// -1 when the server does not say the length
			long length = connection.getContentLength();
			// With an unknown length of -1 this test does not stop the download, since free space
			// is never below zero.
			if (storageDir.getFreeSpace() <= length) {
				log.e("downloadResource() - not enough space for resource " + res.getId());
				return ERROR_NOT_ENOUGH_SPACE;
			}
			InputStream input = connection.getInputStream();
			// Saved in the storage folder under the resource id as its file name.
			OutputStream output = new FileOutputStream(new File(storageDir, res.getId()));
			byte[] data = new byte[4096];
			int count;
			try {
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			} finally {
				output.close();
				input.close();
			}
			// Marked downloaded only after the whole body is written, so a copy that fails midway
			// leaves the resource unmarked.
			resourceHelper.setResourceAsDownloaded(res.getId());
			return NO_ERROR;
		} catch (Exception e) {
			log.e("downloadResource() - ERROR, resource " + res.getId() + " url " + urlStr + ": " + e.toString());
			return ERROR_CONNECTION_FAILED;
		}
	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		callbacks.onResourcesDownloadProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Integer errorCode) {
		if (errorCode == NO_ERROR) {
			callbacks.onResourcesDownloadFinished();
		} else {
			callbacks.onResourcesDownloadError(errorCode);
		}
	}

	public interface ResourcesDownloadCallbacks {
		void onResourcesDownloadStart();
		void onResourcesDownloadProgress(float progress);
		void onResourcesDownloadFinished();
		void onResourcesDownloadError(int errorCode);
	}
}
