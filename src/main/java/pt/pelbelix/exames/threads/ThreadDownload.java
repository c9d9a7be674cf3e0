/*
 * Downloads resource files into the resources folder, running on the thread that calls it. start
 * registers on the EventBus and opens ResourceSH. It downloads summary images, which carry their
 * own URL, then resources known only by id, whose URL comes from Requests, and afterwards
 * unregisters and closes. The onEvent handlers only record a request in pendingRequestType; the
 * loops read it after each file and then either stop or serve the requested list and restart the
 * whole pass. downloadResource reports failure through errorCode, which the callers check after
 * every file.
 */
package pt.pelbelix.exames.threads;

import android.content.Context;
import android.os.Process;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pt.pelbelix.exames.datahelper.sqlitehelper.ResourceSH;
import pt.pelbelix.exames.eventbus.DownloadResourcesEvent;
import pt.pelbelix.exames.eventbus.ProgressUpdateEvent;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.eventbus.StopDownloadThreadsEvent;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.models.SummaryImage;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.webservice.Requests;
import pt.taltero.lib.util.UtilNetwork;

public class ThreadDownload {

	/**
	 * Values of pendingRequestType. NO_REQUEST lets the loops continue.
	 */
	private static final int REQ_STOP 			= 0x01;
	private static final int REQ_DNL_RES 		= 0x02;
	private static final int NO_REQUEST  		= 0x00;

	/**
	 * Values of errorCode. Only downloadResource assigns it, and a successful download does not
	 * clear an earlier error.
	 */
	public static final int NO_ERROR  			= 0x00;
	public static final int ERROR_NOT_ENOUGH_SPACE 	= 0x01;
	public static final int ERROR_CONNECTION_FAILED = 0x02;
	public static final int ERROR_NO_INTERNET 		= 0x03;

	/**
	 * True only while start() runs. downloadResFromRequestDirectly does not touch it.
	 */
	public static boolean isMainDownloadThreadRunning = false;

	CrashLog log = CrashLog.build(ThreadDownload.class.getSimpleName());

	private int errorCode = NO_ERROR;

	/**
	 * Written by the onEvent handlers and read by the loops between files.
	 */
	int pendingRequestType							= NO_REQUEST;	
	DownloadResourcesEvent dnlResourcesEvent;

	/**
	 * Progress counters, reset to zero at the start of each pass or request.
	 */
	int resourcesDownloaded = 0;
	int totalResources = 0;

	Context appContext;
	ResourceSH resourceHelper;
	File storageDir;

	public ThreadDownload(Context appContext) {
		this.appContext = appContext;
		resourceHelper = new ResourceSH(appContext);
		storageDir = Utils.getResourcesFolder( appContext );
	}

	/**
	 * Blocks the caller until the pass ends, including any request-triggered restarts. Registering
	 * before downloading is what lets requests arrive mid-pass, and the helper stays open until
	 * every nested pass has returned.
	 */
	public void start() {

		log.i("start()");
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		log.i("start() - Registering for EventBus");
		EventBus.getDefault().register(this);
		isMainDownloadThreadRunning = true;

		resourceHelper.open();
		downloadAllResources();

		log.i("start() - Unregistering from EventBus");
		EventBus.getDefault().unregister(this);

		isMainDownloadThreadRunning = false;
		resourceHelper.close();		

	}

	private void downloadAllResources() {

		// Ensures the target folder exists; a false result when it already exists is ignored.
		storageDir.mkdirs();		
		resourcesDownloaded = 0;

		ArrayList<SummaryImage> sImages = resourceHelper.getResourceSummaryImagesToDownload();
		ArrayList<String> resourceIds   = resourceHelper.getResourceIdsToDownload();

		// For example, 4 images and 6 ids give 10. logProgress divides by this value.
		totalResources = sImages.size() + resourceIds.size();

		log.i("downloadAllResources() - Will download " + sImages.size() + " resources from summaries (inline) and " + resourceIds.size() + " regular resources, in a total of " + totalResources + " resources.");

		// A true result means a stop or a served request ended the first loop, and the served
		// request already ran a full restart. A false result, including after a space or
		// connectivity error, moves on to the id pass.
		boolean wasInterrupted = downloadResourcesWithURL( sImages );
		if (!wasInterrupted) {
			downloadResourcesWitoutURL( resourceIds );
		}		

	}

	// Summary images have an URL attached, so they are downloaded directly.
	// Stops after any resource download if a special request is pending (pendingRequestType) and returns true;
	// on a download request, the requested resources are downloaded first and then the whole download restarts.
	private boolean downloadResourcesWithURL(ArrayList<SummaryImage> sImages) {

		log.i("downloadResourcesWithURL() - sImages size: " + sImages.size());
		String msg;

		if (sImages == null || sImages.size() == 0) {
			msg = "downloadResourcesWithURL() - resources array is empty or null.";
			log.i(msg);
			return false;
		}		

		for (SummaryImage sImage : sImages) {

			downloadResource( sImage.getResourceId(), sImage.getUrl() );

			// A connection failure other than these two falls through, so the file still counts
			// toward progress.
			if (errorCode == ERROR_NOT_ENOUGH_SPACE || errorCode == ERROR_NO_INTERNET) return false;				

			resourcesDownloaded++;
			logProgress();

			// Requests are seen only between files, so a stop waits for the current download to
			// finish.
			if (pendingRequestType != NO_REQUEST) {

				if (pendingRequestType == REQ_STOP) return true;
				else if (pendingRequestType == REQ_DNL_RES) {
					// Returning true keeps this loop from resuming once the restarted pass is
					// done.
					downloadResFromRequestAndRestart();					
					return true;
				} else {
					msg = "downloadResourcesWithURL() - ERROR, pendingRequestType not recognized: " + pendingRequestType;
					Crashlytics.logException(new Exception( log.buildCrashlyticsMsg(msg) ));
					return true;
				}

			}
		}

		return false;

	}

	/**
	 * The restart is a nested call made from inside the loop, so each request served adds one
	 * level to the stack. The new pass queries both lists from resourceHelper again.
	 */
	private void downloadResFromRequestAndRestart() {
		log.i( "downloadResourcesFromSpecialRequest()");
		downloadResFromRequest();
		downloadAllResources();
	}

	/**
	 * dnlResourcesEvent must be set first, as downloadResources does before calling this.
	 */
	public void downloadResFromRequestDirectly() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		log.i("downloadResFromRequestDirectly() - Registering for EventBus");
		EventBus.getDefault().register(this);

		resourceHelper.open();
		downloadResFromRequest();

		log.i("downloadResFromRequestDirectly() - Unregistering from EventBus");
		EventBus.getDefault().unregister(this);

		resourceHelper.close();

	}

	/**
	 * Requires dnlResourcesEvent to be set. On lack of space or internet it stops early, but still
	 * clears the request and sends the finished event.
	 */
	private void downloadResFromRequest() {

		// Counters cover only this request; with 3 resources the progress reads "(1/3)" after the
		// first one.
		storageDir.mkdirs();		
		resourcesDownloaded = 0;

		totalResources = dnlResourcesEvent.getResources().size();

		log.i("downloadResFromRequest() - totalResources: " + totalResources);

		for (Resource res : dnlResourcesEvent.getResources()) {

			downloadResource(res.getId(), res.getUrl());

			// Uses break rather than return, so the request is still cleared and the finished
			// event still posted.
			if (errorCode == ERROR_NOT_ENOUGH_SPACE || errorCode == ERROR_NO_INTERNET) break;

			resourcesDownloaded++;
			postProgressEvent();
			logProgress();

		}

		// Clearing the request keeps the calling loop from serving it again after the restart.
		pendingRequestType = NO_REQUEST;
		log.i("downloadResourcesFromSpecialRequest() - Sending ResourcesDnlFinishedEvent...");
		ResourcesDnlFinishedEvent event = new ResourcesDnlFinishedEvent();
		EventBus.getDefault().post(event);

	}

	private void postProgressEvent() {

		String progress = "(" + resourcesDownloaded + "/" + totalResources + ")";

		ProgressUpdateEvent event = new ProgressUpdateEvent(progress);
		EventBus.getDefault().post( event );

	}

	private void downloadResourcesWitoutURL(ArrayList<String> resourceIds) {

		log.i("downloadResourcesWitoutURL() - resourceIds size: " + resourceIds.size());
		String msg;

		if (resourceIds == null || resourceIds.size() == 0) {
			msg = "downloadResourcesWitoutURL() - resources array is empty or null.";
			log.i(msg);
			return;
		}		

		for (String resourceId : resourceIds) {

			// A null url makes downloadResource fetch the address from Requests.
			downloadResource(resourceId, null);

			if (errorCode == ERROR_NOT_ENOUGH_SPACE || errorCode == ERROR_NO_INTERNET) return;				
			
			resourcesDownloaded++;
			logProgress();

			if (pendingRequestType != NO_REQUEST) {

				if (pendingRequestType == REQ_STOP) return;
				else if (pendingRequestType == REQ_DNL_RES) {
					downloadResFromRequestAndRestart();
					return;
				} else {
					msg = "downloadResourcesWitoutURL() - ERROR, pendingRequestType not recognized: " + pendingRequestType;
					Crashlytics.logException(new Exception( log.buildCrashlyticsMsg(msg) ));
					return;
				}

			}
		}

	}

	private void logProgress() {
		// Integer division happens before rounding; 2 of 3 gives 200/3 = 66. This is only called
		// after a file from a non-empty list, so totalResources is at least 1.
		int perc = Math.round((resourcesDownloaded * 100) / totalResources);
		log.i("logProgress() - Progress: " + resourcesDownloaded + "/" + totalResources + " resources downloaded.");
	}

	private void downloadResource(String resourceId, String url) {

		try {						

			String dnlUrl = url;
			// A non-empty url is used as given; null or "" switches to the URL built from the
			// resource id.
			if (url != null && !url.equals("")) {
				// has url
			} else {
				dnlUrl = Requests.getResourceURL(resourceId);
			}

			URL urlObj = new URL( dnlUrl );
			URLConnection conexion = urlObj.openConnection();
			// Connecting first gives the content length, so space is checked before any bytes are
			// written.
			conexion.connect();

			// might be -1: server did not report the length
			long lenghtOfFile = conexion.getContentLength();

			// check if there is enough space on device
			boolean hasSpace = hasSpaceForThis(lenghtOfFile); 
			// An unknown length of -1 always passes, because free space is never below zero.
			if (!hasSpace) {

				// there is not enough space on device to download the resource
				log.i("downloadResource() - device has NOT enough free space to download resource.");
				errorCode = ERROR_NOT_ENOUGH_SPACE;
				return;

			}			

			// openStream opens its own connection, separate from conexion. The file is named by
			// the resource id, and FileOutputStream overwrites an existing file of that name.
			InputStream input = new BufferedInputStream(urlObj.openStream());
			File downloadedFile = new File(storageDir, resourceId);
			OutputStream output = new FileOutputStream( downloadedFile );

			byte data[] = new byte[1024];

			// Copies in 1 KB chunks until read returns -1, adding the bytes written to total.
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;			
				output.write(data, 0, count);			                
			}

			output.flush();
			output.close();
			input.close();			

			// The resource is marked only after the copy finishes and the streams close, so any
			// exception leaves it unmarked.
			resourceHelper.setResourceAsDownloaded(resourceId);

			return;			

		} catch (Exception e) {

			// A failure is first recorded as a connection failure, then changed to no internet
			// when the device reports no connection.
			e.printStackTrace();

			log.i("downloadResource() - Exception caught when downloading -> resourceId: " + resourceId + " url: " + url + " Exception: " + e.toString());
			errorCode = ERROR_CONNECTION_FAILED;

			boolean isConnected = UtilNetwork.isConnected(appContext);
			if (!isConnected) {
				errorCode = ERROR_NO_INTERNET;
			}
			return;

		}		

	}	

	private boolean hasSpaceForThis(long sizeBytes) {

		long freeSpaceBytes = storageDir.getFreeSpace();

		// The comparison is strict: with 500 bytes free, a 500-byte file is refused.
		if (freeSpaceBytes > sizeBytes) return true;
		else {
			log.i("hasSpaceForThis() - There is not enough space!");
			return false;
		}

	}

	// Special request
	public void onEvent(StopDownloadThreadsEvent event) {
		// Only records the request; the running loop acts on it after the current file.
		log.i("onEvent() - received StopDownloadThreadsEvent");		
		pendingRequestType = REQ_STOP;
	}

	// Special request
	public void onEvent(DownloadResourcesEvent event) {
		// A second event received before this one is served replaces the stored resource list.
		log.i("onEvent() - received DownloadResourcesEvent, with " + event.getResources().size() + " resources to download will set hasPendingResRequest to true");
		dnlResourcesEvent = event;
		pendingRequestType = REQ_DNL_RES;
	}

	// STATIC METHODS

	// Downloads these resources on a new thread
	// * Can't be interrupted
	public static void downloadResources(final Context appContext, ArrayList<Resource> missingResources) {

		// Each call uses a new ThreadDownload, so it shares no state with a running main pass. Its
		// loop never checks pendingRequestType, so events it receives cannot interrupt it.
		final DownloadResourcesEvent event = new DownloadResourcesEvent(missingResources);
		Thread thread = new Thread() {

			@Override
			public void run() {
				ThreadDownload td = new ThreadDownload(appContext);
				td.setDownloadResourcesEvent(event);
				td.downloadResFromRequestDirectly();
			}
		};
		
		thread.start();
		 
	}

	// AUXILIARY METHODS

	public void setDownloadResourcesEvent(DownloadResourcesEvent event) {
		this.dnlResourcesEvent = event;
	}

}
