/*
 * Shows the resources linked to one question in a WebView. onCreate reads the question id from the
 * intent, opens QuestionSH, loads the question and its resources, and builds a single HTML page
 * from them. Text, image, audio and PDF resources go straight into the markup, with each PDF
 * passed to LoadPDF as Base64. STREAM resources add only a placeholder and fill videoIds. Once the
 * page has loaded, requestVideos starts a KalturaTask, whose HTML comes back through
 * onKalturaFinished and is added to the page by appendKalturaVideos; the helper opened during
 * setup is closed in onDestroy.
 */
package pt.pelbelix.exames.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import pt.pelbelix.exames.JSInterface;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.QuestionSH;
import pt.pelbelix.exames.fragments.QuestionFragment;
import pt.pelbelix.exames.models.Question;
import pt.pelbelix.exames.models.Resource;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.pelbelix.exames.utils.fullscreenvideos.FSVWebViewClient;
import pt.pelbelix.exames.utils.fullscreenvideos.FullScreenVideoWCC;
import pt.pelbelix.exames.webservice.KalturaTask;
import pt.taltero.lib.util.UtilNetwork;
import pt.taltero.lib.util.UtilScreenSizes;

/**
 * Implements KalturaRequester so that a KalturaTask started here can return its video HTML through
 * onKalturaFinished.
 */
@SuppressLint("SetJavaScriptEnabled") public class ShowResourceActivity extends Activity implements KalturaTask.KalturaRequester{

	private static final String TAG = ShowResourceActivity.class.getSimpleName();


	WebView webView;
	FrameLayout customViewContainer;
	ImageButton btn_close;
	
	CrashLog log = CrashLog.build(TAG);
	boolean isPhone;
	
	// database
	QuestionSH questionHelper;
	
	// extras
	private String questionId = "";
	private Question question = null;
	/**
	 * Stays null until setStuff fills it, and showResources, getResourcesHtml and
	 * addVideosIfExistant all read it afterwards.
	 */
	private ArrayList<Resource> questionResources = null;
	
	// kaltura
	private String[] videoIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle bundle = getIntent().getExtras();
		// The starting intent must carry extras with an "id" string; getExtras returns null when
		// there are none, and this line then throws.
		questionId = bundle.getString("id");
		
		// view stuff
		setContentView(R.layout.fragment_show_resource);
		
		// The order matters: setStuff uses the views found here and the helper opened here.
		initializeStuff();
		setStuff();
	}
	
	private void initializeStuff() {
		webView = (WebView) findViewById(R.id.webView);
		customViewContainer = (FrameLayout) findViewById(R.id.fl_full_screen_video_customViewContainer);
        btn_close = (ImageButton) findViewById(R.id.close_btn);
        
		questionHelper = new QuestionSH(this);
		// Opened before the queries in setStuff and closed again in onDestroy.
		openHelpers();
	}

	/**
	 * Kept as a field so that onStop can call stop on the same interface object that was given to
	 * the WebView.
	 */
	private JSInterface myJSInterface;
	private void setStuff() {
		isPhone = !UtilScreenSizes.isTablet(getApplicationContext());
		
		// The result is dereferenced on the next line, so the id read in onCreate has to match a
		// stored question.
		question = questionHelper.getQuestion(questionId);
		questionResources = questionHelper.getResources(question.getId());
		
		// Like the @OnClick binding, this listener leads to closeBtnClicked and so to finish().
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				closeBtnClicked();
			}
		});
		
		showResources();
	}
	
	private void showResources() {
		
		// build js interface
		myJSInterface = JSInterface.buildForShowResAct(this);
		// The name "JSInterface" has to match what the page scripts call, such as
		// JSInterface.downloadVideoAgain() in the inline script below.
		webView.addJavascriptInterface(myJSInterface, "JSInterface");
		
		// script
		String html = QuestionFragment.getInterfaceScript();
		
		// styles
		html += "<style>video{display: block; margin: 0 auto; max-width:100%;}</style>";
		
		// javascript files
		html += "<script src='file:///android_asset/www/jquery.js' type='application/javascript'></script>";
		// These scripts load in order, so jquery.js is ready before the app scripts run; LoadPDF,
		// used by the PDF widgets, is expected to come from these files.
		html += "<script src='file:///android_asset/www/preparaexames.js'></script>";
		html += "<script src='file:///android_asset/other/pdf.js'></script>";

		// Lets page markup call downloadVideoAgain() and have it forwarded to the Java bridge.
		html += "<script type='text/javascript'>function downloadVideoAgain() {JSInterface.downloadVideoAgain();}</script>";
		
		// other resources
		log.i("showResources() - resources size: " + questionResources.size());
		// The next step, addVideosIfExistant, sets videoIds. It has to run before the page loads,
		// because requestVideos reads videoIds.length once progress reaches 100.
		html += getResourcesHtml();
		
		// kaltura videos
		html += addVideosIfExistant();

		// fullscreen video handler
		FullScreenVideoWCC wccClient;
		FSVWebViewClient wvClient = new FSVWebViewClient();
		webView.setWebViewClient(wvClient);
		
		// Progress 100 means the page has finished loading, so appendKalturaVideos and the
		// placeholder div are in place before the video request starts.
		wccClient = new FullScreenVideoWCC(this, webView, customViewContainer) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// run kaltura request
				if(newProgress == 100) {
					requestVideos();
				}
				
			}
		};
		
		// finish fullscreen video stuff
		webView.setWebChromeClient(wccClient);
		
		// webView
		WebSettings ws = webView.getSettings();
		// JavaScript is needed for the script tags, the LoadPDF calls and the JSInterface bridge.
		ws.setJavaScriptEnabled(true);
		ws.setAppCacheEnabled(true);
		ws.setSaveFormData(true);
		ws.setBuiltInZoomControls(true);
		
		// show html with all its resources
		Utils.showLongString(log, "showResources() - html: " + html);
		String mimeType = "text/html";
		String encoding = "UTF-8";
		webView.loadDataWithBaseURL("file:///android_asset/www/", html, mimeType, encoding, "");
	}
	
	private void requestVideos() {
		// An empty array means there are no STREAM resources, so no task is started;
		// downloadVideoAgain can also lead here again.
		if(videoIds.length > 0) {
			KalturaTask task = new KalturaTask(this);
			task.execute(videoIds);
		}
	}

	private String getResourcesHtml() {
		StringBuilder html = new StringBuilder();
		
		// Only resources whose location is "associated" are used. Their type must not be null, and
		// types other than the four below (STREAM, for example) add nothing here. Each match is
		// followed by two line breaks.
		for(Resource res : questionResources) {
			String location = res.getLocation();
			if(location != null && location.equals("associated")){
				String type = res.getType();
				// text
				if(type.equals("TEXT")) {
					html.append(res.getContent());
					html.append("<br><br>");
				}
				// image
				if(type.equals("IMAGE")) {
					String imageHtml = QuestionFragment.getImageHtml(getApplicationContext(), res.getId());
					html.append(imageHtml);
					html.append("<br><br>");
				}
				// audio
				if(type.equals("AUDIO")) {
					String audioHtml = QuestionFragment.getAudioHtml(getApplicationContext(), res.getId(), isPhone);
					html.append(audioHtml);
					html.append("<br><br>");
				}
				// pdf
				if(type.equals("PDF")) {
					String pdfHtml = getPDFWidget(res.getId());
					html.append(pdfHtml);
					html.append("<br><br>");
				}
			}
		}
		
		return html.toString();
	}

	private String getPDFWidget(String resId) {
		// For a resource id of 12 this gives canvas12, and the same id is passed to LoadPDF so it
		// can find its canvas.
		String canvasId = "canvas"+resId;
		String html = "";
		html += "<canvas id='"+canvasId+"' class='pdf-resource'></canvas>";
		
		// script
		String path = Utils.getResourcesFolder(getApplicationContext()) + "/" + resId;
		String base64;
		try {
			base64 = encodeFileToBase64Binary(path);
		} catch (IOException e) {
			e.printStackTrace();
			
			String msg = "getPDFWidget() - ERROR, exception when encoding pdf to base64: " + e.toString();
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			// If reading fails, the whole widget, canvas included, is left out of the page.
			return "";
		}
		
		File file = new File(path);
		log.i("getPDFWidget() - exists: " + file.exists() + " length: " + file.length());
		log.i("getPDFWidget() - base64 size: " + base64.length());
		// Base64 output uses only letters, digits, '+', '/' and '=', so it fits inside the
		// single-quoted JavaScript literal without escaping.
		html += "<script>LoadPDF('"+canvasId+"', '"+base64+"');</script>";
		
		return html;
	}

	private String encodeFileToBase64Binary(String fileName) throws IOException {
		File file = new File(fileName);
		byte[] bytes = loadFile(file);
		// Commons Codec's encodeBase64(byte[]) adds no line breaks, and each 3 bytes become 4
		// characters, so a 300 KB PDF becomes a string of about 400 KB.
		byte[] encoded = Base64.encodeBase64(bytes);
		return new String(encoded);
	}
	
	private static byte[] loadFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();
		// The buffer is sized from the file length taken before reading starts.
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// read can return fewer bytes than asked, so the loop continues until the buffer is full
		// or read returns -1 at end of file. For example, a 10-byte file read as 6 and then 4
		// leaves offset at 10.
		while (offset < bytes.length 
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// If end of file comes before the buffer is full, the file held less data than its length
		// reported, and this is treated as an error.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}
		is.close();
		return bytes;
	}

	private String addVideosIfExistant() {
		// add kaltura videos
		ArrayList<String> videoList = new ArrayList<String>();
		
		// Collects getVideo() for each associated STREAM resource, keeping the order of the list.
		for(int i = 0; i < questionResources.size(); i++) {
			final Resource res = questionResources.get(i);
			if(res.getLocation() != null && res.getLocation().equals("associated") 
					&& res.getType().equals("STREAM")) {
				videoList.add(questionResources.get(i).getVideo());
			}
		}
		videoIds = new String[videoList.size()];
		videoIds = videoList.toArray(videoIds);
		// The placeholder div is added only when there is at least one video id.
		return (videoIds.length > 0) ? "<div class=\"video-kaltura\">" + "A carregar vídeos..." + "</div>" : "";
	}

	/**
	 * Reached through the ButterKnife binding and through the listener set in setStuff; finish()
	 * then leads to onDestroy.
	 */
	@OnClick(R.id.close_btn) public void closeBtnClicked() {
		finish();
	}

	@Override
	public void onDestroy() {
		// The helper is closed before the superclass finishes tearing down.
		closeHelpers();
		super.onDestroy();
	}
	
	private void openHelpers() {
		questionHelper.open();
	}
	private void closeHelpers() {
		questionHelper.close();
	}

	@Override
	public void onKalturaFinished(String html) {
		
		log.i("onKalturaFinished() - html: "+html);
		
		// An empty result means there is nothing to append.
		if(!html.equals("")) {
			// insert html into webview
			String quotedHtml = JSONObject.quote(html);
			 webView.loadUrl("javascript:appendKalturaVideos("+quotedHtml+");");
		}
	}
	
	@Override public void onStop() {
		super.onStop();
		log.i("onStop()");
		if(myJSInterface!=null) {
			myJSInterface.stop();
		}
	}
	
	@Override protected void onPause() {
		super.onPause();
		log.i("onPause()");
		if(webView!=null) {
			// Pauses the WebView's extra processing, such as media and timers, while the activity
			// is not in the foreground; onResume starts it again.
			webView.onPause();
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		log.i("onResume()");
		if(webView!=null) {
			webView.onResume();
		}
	}
	
	public void downloadVideoAgain() {
		log.i("downloadVideoAgain()");
		
		// A new video request is made only when a network connection is available; otherwise the
		// call does nothing.
		if(UtilNetwork.isConnected(getApplicationContext())) {
			requestVideos();
		}
	}
}
