/*
 * Downloads a batch of resource files in the background and reports start, progress and end to a
 * callbacks object. doInBackground asks the ResourceSH helper for two lists: summary images, which
 * carry their own URL, and bare resource ids, whose URL comes from Requests. It downloads the
 * images first and then the ids, writing each one to a file named by its resource id in storageDir
 * and marking it downloaded through the helper. The progress counters and errorCode are shared
 * between the worker thread and the UI-thread callbacks, and running out of free space stops
 * further downloads.
 */
package pt.pelbelix.exames.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pt.pelbelix.exames.datahelper.sqlitehelper.ResourceSH;
import pt.pelbelix.exames.models.SummaryImage;
import pt.pelbelix.exames.utils.CrashLog;

public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void> {
	
	private final static String TAG = ResourceDownloadTask.class.getSimpleName();
	
	/**
	 * Tagged logger; the private log(String) below sends its messages at info level.
	 */
	CrashLog log = CrashLog.build(TAG);
	
	/**
	 * Values taken by errorCode; only ERROR_NOT_ENOUGH_SPACE changes which callback onPostExecute
	 * calls.
	 */
	public static final int NO_ERROR                      = 0;
	public static final int ERROR_NOT_ENOUGH_SPACE        = 1;
	public static final int ERROR_CONNECTION_FAILED       = 2;
	
	protected ResourcesDownloadCallbacks handler;
	
	/**
	 * Written by downloadResource on the worker thread and read in onPostExecute. Nothing in this
	 * task sets it back to NO_ERROR, so one connection failure stays recorded even if later
	 * downloads succeed.
	 */
	private int errorCode = NO_ERROR;
	
	/**
	 * Counts each resource handled without a space stop, whether or not its download succeeded;
	 * together with totalResources it gives the percentage passed to publishProgress.
	 */
	int resourcesDownloaded = 0;
	int totalResources      = 0;
	
	private Activity activity;
	ResourceSH resourceHelper;
	
	private File storageDir; 
	
	public ResourceDownloadTask(ResourcesDownloadCallbacks handler, File storageDir, Activity act) {
		this.handler = handler;
		this.storageDir = storageDir;
		this.activity = act;
		// The helper is only built here; doInBackground opens and closes it.
		resourceHelper = new ResourceSH(this.activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		log("onPreExecute()");
		// onPreExecute runs on the UI thread before doInBackground, so the handler hears of the
		// start before any progress.
		handler.onResourcesDownloadStart();
	}

	@Override
	protected Void doInBackground(Void... params) {

		// open has to come before the two queries and close after both download loops, because
		// every finished download marks its row through this same helper.
		resourceHelper.open();
		
		ArrayList<SummaryImage> sImages = getSummaryImagesToDownload();
		ArrayList<String> resourceIds = getResourceIdsToDownload();

		// Fixed before any download starts, so every percentage is taken against both lists
		// together.
		totalResources = sImages.size() + resourceIds.size();
		log.i("doInBackground() - Will download " + totalResources + " resources.");
		
		// Images with their own URL are downloaded before the id-only resources.
		downloadResourcesWithURL(sImages);
		downloadResourcesWitoutURL(resourceIds);

		resourceHelper.close();
		
		return null;
	}
	
	private void downloadResourcesWithURL(ArrayList<SummaryImage> sImages) {
		log("downloadResourcesWithURL() - sImages size: " + sImages.size());
		if(sImages == null || sImages.size() == 0) {
			log("downloadResourcesWithURL() - resources array is empty or null.");
			return;
		}
		for(SummaryImage sImage : sImages) {
			downloadResource(sImage.getResourceId(), sImage.getUrl());
			// A lack of space ends this loop without counting or publishing that resource. A
			// connection failure only records its code, and the loop moves on to the next image.
			if(this.errorCode == ERROR_NOT_ENOUGH_SPACE) return;
			resourcesDownloaded++;
			// Integer percentage over both lists. With 3 resources in all, the first gives 100/3 =
			// 33 and the third gives 300/3 = 100. totalResources is at least 1 here because this
			// list is not empty.
			publishProgress(Math.round((resourcesDownloaded*100)/totalResources));
		}
	}
	
	private void downloadResourcesWitoutURL(ArrayList<String> resourceIds) {
		log("downloadResourcesWitoutURL() - resourceIds size: " + resourceIds.size());
		if(resourceIds == null || resourceIds.size() == 0) {
			log("downloadResourcesWitoutURL() - resources array is empty or null.");
			return;
		}
		for(String resourceId : resourceIds) {
			// Passing an empty URL makes downloadResource build the address from the id through
			// Requests.
			downloadResource(resourceId, "");
			// Same stop rule and progress count as the image loop.
			if(this.errorCode == ERROR_NOT_ENOUGH_SPACE) return;
			resourcesDownloaded++;
			publishProgress(Math.round((resourcesDownloaded*100)/totalResources));
		}
	}
	
	private ArrayList<String> getResourceIdsToDownload() {
		
		return resourceHelper.getResourceIdsToDownload();
		
	}
	
	private ArrayList<SummaryImage> getSummaryImagesToDownload() {
		
		return resourceHelper.getResourceSummaryImagesToDownload();
	}
	
	private String getResourceURL(String resourceId) {
		return Requests.getResourceURL(resourceId);
	}
	
	private void downloadResource(String resourceId, String resourceUrl) {
		
		log("downloadResource() - starting download -> resourceId: " + resourceId + " url: " + resourceUrl);
		
		String urlStr = "";
		
		try {
			
			// A null or empty URL means the address is looked up from the resource id; any other
			// URL is used as given.
			if(resourceUrl == null || resourceUrl.equals("")) urlStr = getResourceURL(resourceId);
			else urlStr = resourceUrl;
			
	        URL url = new URL(urlStr);
	        URLConnection conexion = url.openConnection();
	        conexion.connect();
	        // getContentLength returns -1 when the server sends no length, and hasSpaceForThis
	        // then passes for any non-negative free space.
	        long lenghtOfFile = conexion.getContentLength();
	        
	        log("downloadResource() - lenghtOfFile: " + lenghtOfFile);
	        
	        if(!hasSpaceForThis(lenghtOfFile)) {
	        	log("downloadResource() - device has NOT enough free space to download resource.");
	        	// No file is written and the resource stays unmarked; the calling loops check this
	        	// code and stop.
	        	this.errorCode = ERROR_NOT_ENOUGH_SPACE;
	        	return;
	        }
	        
	        // url.openStream() opens a new connection to the same URL; the connection above was
	        // used only to read the length.
	        InputStream input = new BufferedInputStream(url.openStream());
	        
	        // The file is named by the resource id inside storageDir, so downloading a resource
	        // again overwrites the earlier file.
	        File downloadedFile = new File(storageDir, resourceId);
	        OutputStream output = new FileOutputStream(downloadedFile);
	 
	        byte data[] = new byte[1024];
	        long total = 0;
	        int count;
	        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	        while ((count = input.read(data)) != -1) {
	            total += count;
	            output.write(data, 0, count);
	        }
	 
	        output.flush();
	        output.close();
	        input.close();   
	        
	        log("downloadResource() - Resource downloaded!");
	        
	        // Marked downloaded only after the file is fully written and closed; an exception
	        // anywhere before this leaves the resource unmarked.
	        setResourceAsDownloaded(resourceId);
	        
		} catch (Exception e) { 
			// Any failure above, from a malformed URL to an I/O error while writing, lands here
			// and is recorded as ERROR_CONNECTION_FAILED.
			e.printStackTrace();
			log.e("downloadResource() - ERROR, Exception caught when downloading -> resourceId: " + resourceId + " ERROR_CONNECTION_FAILED");
			this.errorCode = ERROR_CONNECTION_FAILED;
		}
	}
	
	private void setResourceAsDownloaded(String resourceId) {
		resourceHelper.setResourceAsDownloaded(resourceId);
	}
	
	// resource size in bytes, returns true if the device has enough free space
	// for the resource.
	private boolean hasSpaceForThis(long sizeBytes) {
		
		long freeSpaceBytes = storageDir.getFreeSpace();
		
		log("hasSpaceForThis() - freeSpaceBytes: "+freeSpaceBytes);
		log("hasSpaceForThis() - sizeBytes: "    +sizeBytes);
		
		// The comparison is strictly greater, so a 500-byte resource needs at least 501 free
		// bytes. getFreeSpace returns 0 when storageDir does not name a partition.
		return (freeSpaceBytes > sizeBytes);
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the single percentage passed to publishProgress.
        handler.onResourcesDownloadProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        log("onPostExecute() - Download finished!");
        // Only a lack of space reaches onResourcesDownloadError; with NO_ERROR or
        // ERROR_CONNECTION_FAILED the handler is told the download finished.
        if(errorCode == ERROR_NOT_ENOUGH_SPACE)
        	handler.onResourcesDownloadError(errorCode);
        else handler.onResourcesDownloadFinished();
    }
    
	private void log(String msg) {
		log.i(msg);
	}
	
	@SuppressWarnings("unused")
	private void loge(String msg) {
		log.e(msg);
	}
	
	/**
	 * All four methods are called on the UI thread, from onPreExecute, onProgressUpdate and
	 * onPostExecute; progress runs from 0 to 100.
	 */
	public interface ResourcesDownloadCallbacks {
		public void onResourcesDownloadStart();
		public void onResourcesDownloadProgress(int progress);
		public void onResourcesDownloadFinished();
		public void onResourcesDownloadError(int errorCode);
	}

}
