/*
 * Runs one HTTP GET or POST off the main thread and hands the response to a callback. The
 * constructor chosen fixes the callback type: a Requestable receives the body parsed as a
 * JSONObject, and a RequestableForString receives the raw text. The URL, headers, POST parameters
 * and method type must be set before execute(), since doInBackground reads those fields.
 * onPreExecute and onPostExecute run the start and result callbacks, each tagged with taskId so
 * one handler can tell several tasks apart.
 */
package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Show;

public class RequestTask extends AsyncTask<Void, Void, String> {
	private static final String		TAG				= RequestTask.class.getSimpleName();
	/**
	 * Values accepted by setMethodType; any other value makes doInBackground log an error and
	 * return an empty string.
	 */
	public static final int			TYPE_GET		= 0, TYPE_POST = 1;
	/**
	 * Never changed after initialisation, so the URL, header names and POST parameter names are
	 * always logged.
	 */
	private boolean					showDebugLogs	= true;
	String							url;
	List<NameValuePair>				headers;
	List<NameValuePair>				postParams;
	int								methodType		= TYPE_GET;
	protected Requestable			handler;
	protected RequestableForString	handlerString;
	/**
	 * Selects which of handler and handlerString is used; only the one matching the constructor is
	 * set.
	 */
	boolean							isJSONresult;
	protected int					taskId;
	
	public RequestTask(Requestable handler, int taskId) {
		super();
		this.handler = handler;
		this.taskId = taskId;
		this.isJSONresult = true;
	}
	
	public RequestTask(Requestable handler, int taskId, String url) {
		super();
		this.handler = handler;
		this.taskId = taskId;
		this.url = url;
		this.isJSONresult = true;
	}
	
	public RequestTask(RequestableForString handler, int taskId) {
		super();
		this.handlerString = handler;
		this.taskId = taskId;
		this.isJSONresult = false;
	}
	
	public RequestTask(RequestableForString handler, int taskId, String url) {
		super();
		this.handlerString = handler;
		this.taskId = taskId;
		this.url = url;
		this.isJSONresult = false;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public List<NameValuePair> getHeaders() {
		return headers;
	}
	
	/**
	 * The list of headers to add to the request (GET or POST).
	 * @param headers
	 */
	public void setHeaders(List<NameValuePair> headers) {
		this.headers = headers;
	}
	
	public List<NameValuePair> getPostParams() {
		return postParams;
	}
	
	/**
	 * Only used if "methodType" is TYPE_POST.
	 * The list of parameters to add to the POST
	 * @param postParams
	 */
	public void setPostParams(List<NameValuePair> postParams) {
		this.postParams = postParams;
	}
	
	public int getMethodType() {
		return methodType;
	}
	
	/**
	 * The type of HTTP request
	 * @param methodType TYPE_GET or TYPE_POST
	 */
	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the main thread before doInBackground, using whichever handler the constructor
		// set.
		if (isJSONresult) {
			handler.onDownloadStart(taskId);
		} else {
			handlerString.onDownloadStart(taskId);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// A malformed URL returns null, which onPostExecuteJSON reports as a download error.
		URL urlObj = buildURL(url);
		if (urlObj == null) {
			return null;
		}
		showURL();
		String responseText = "";
		switch (methodType) {
			case TYPE_GET:
				responseText = executeGet(urlObj);
				break;
			case TYPE_POST:
				responseText = executePost(urlObj);
				break;
			default:
				loge("doInBackground() - ERROR, switch didnt enter any of the cases.");
		}
		return responseText;
	}
	
	private URL buildURL(String url) {
		URL urlObj = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			loge("buildURL() - ERROR, MalformedURLException thrown");
			e.printStackTrace();
		}
		return urlObj;
	}
	
	private void showURL() {
		if (showDebugLogs) {
			log("showURL() - url: " + url);
		}
	}
	
	private String executeGet(URL urlObj) {
		HttpGet request = new HttpGet(urlObj.toString());
		setHeadersIfExistant(request);
		return executeAndGetReponseString(request);
	}
	
	private void setHeadersIfExistant(HttpRequestBase request) {
		if (headers != null) {
			showHeaders();
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}
		}
	}
	
	private void showHeaders() {
		if (showDebugLogs) {
			for (NameValuePair h : headers) {
				// values may hold credentials, so only names are logged
				log("showHeaders() - name: " + h.getName()
						+ " value: ***");
			}
		}
	}
	
	/**
	 * Executes the request and returns the response text if succeeded, or null if failed
	 * @param request
	 * @return null in case an exception was thrown.
	 */
	private String executeAndGetReponseString(HttpRequestBase request) {
		// Declared outside the try so that finally can shut down its connection manager whether
		// the request succeeded or threw.
		DefaultHttpClient httpClient = null;
		InputStream is = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			
			HttpEntity entity = httpResponse.getEntity();
			is = entity.getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips each line ending and a newline is appended, so lines a and b
				// come back as a, newline, b, newline, whatever endings the server sent.
				sb.append(line + "\n");
			}
			
			// The stream is closed here on success; shutting the client down below also releases it
			// on error.
			is.close();
			return sb.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Reached only after an IllegalStateException or IOException; other exceptions propagate
		// out of doInBackground.
		return null;
	}
	
	private String executePost(URL urlObj) {
		HttpPost httpPost = new HttpPost(urlObj.toString());
		setHeadersIfExistant(httpPost);
		// Headers are added first, then the form body is set as the entity before the request is
		// sent.
		setPostParams(httpPost);
		return executeAndGetReponseString(httpPost);
	}
	
	private void setPostParams(HttpPost httpPost) {
		try {
			// The fields come from the list given to the public setPostParams, URL-encoded as
			// UTF-8; this private overload shares the name but takes the request.
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			showPostParams();
		} catch (UnsupportedEncodingException e) {
			loge("setPostParams() - ERROR, UnsupportedEncodingException thrown");
			e.printStackTrace();
		}
	}
	
	private void showPostParams() {
		if (showDebugLogs) {
			for (NameValuePair h : postParams) {
				// values may hold credentials, so only names are logged
				log("showPostParams() - name: " + h.getName()
						+ " value: ***");
			}
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The null or text result from doInBackground is routed by isJSONresult, fixed by the
		// constructor.
		if (isJSONresult) {
			onPostExecuteJSON(result);
		} else {
			onPostExecuteString(result);
		}
	}
	
	private void onPostExecuteJSON(String result) {
		// A null result and a body that is not valid JSON both reach onDownloadError.
		if (result == null) {
			handler.onDownloadError(taskId, new Exception("Can't get json result from server"));
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			handler.onDownloadedData(taskId, json);
		} catch (JSONException e) {
			loge("onPostExecuteJSON() - ERROR, JSONException");
			e.printStackTrace();
			handler.onDownloadError(taskId, e);
		}
	}
	
	private void onPostExecuteString(String result) {
		if (result == null) {
			handlerString.onDownloadError(taskId, new Exception("Can't get json result from server"));
		}
		handlerString.onDownloadedData(taskId, result);
	}
	
	private void log(String msg) {
		Show.i(TAG, msg);
	}
	
	private void loge(String msg) {
		Show.e(TAG, msg);
	}
	
	/**
	 * Callbacks for JSON results; the what argument carries the task's taskId.
	 */
	public interface Requestable {
		void onDownloadStart(int what);
		
		void onDownloadedData(int what, JSONObject json);
		
		void onDownloadError(int what, Throwable throwable);
	}
	
	/**
	 * Same callbacks as Requestable, but the response arrives as unparsed text.
	 */
	public interface RequestableForString {
		void onDownloadStart(int what);
		
		void onDownloadedData(int what, String response);
		
		void onDownloadError(int what, Throwable throwable);
	}
}
