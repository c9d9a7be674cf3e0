/*
 * Runs one HTTP request off the UI thread and stores what the server sends back. doInBackground
 * checks the url and sends it through executeRequest as GET, form POST, string PUT or file PUT,
 * picked by methodType. A 403 on an authenticated request triggers a token refresh and a replay.
 * The taskId then picks a handler: some parse the response stream into SQLite inside a
 * transaction, and others save the returned token under the "current_token" setting. The refresh
 * flow, updateTokenInHeaders and receivedLoginResponse all read or write that setting.
 * onPreExecute and onPostExecute report start, data or error to the callback interface that
 * isJSONresult selects.
 */
package pt.pelbelix.exames.webservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelbelix.exames.datahelper.sqlitehelper.DatabaseHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.PackSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.eventbus.PartParseStartedEvent;
import pt.pelbelix.exames.fragments.QuestionFragment;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.webservice.parser.Parser;
import pt.pelbelix.exames.webservice.parser.UserStateParser;
import pt.taltero.lib.util.UtilJParser;

/**
 * Manages a http request using Jackson.
 *
 */
public class RequestTaskJackson extends AsyncTask<Void, String, JacksonResult> {

	private static final String TAG = RequestTaskJackson.class.getSimpleName();

    /**
     * A single static logger that backs log() and loge() and the direct log.i/log.e calls, so
     * every instance tags its output with the class name.
     */
    private static CrashLog log = new CrashLog(TAG);

	/**
	 * Values for methodType, routed in executeRequest. Any other value makes executeRequest report
	 * to Crashlytics and return null, which ends as onDownloadError.
	 */
	public static final int  TYPE_GET 			= 0;
	public static final int  TYPE_POST 			= 1;
	public static final int  TYPE_PUT_STRING    = 2;
    public static final int  TYPE_PUT_TXT_FILE  = 3;

    /**
     * The loop in authenticateAndTry runs while i <= MAX_LOGIN_ATTEMPTS + 1, so with 5 it makes up
     * to 7 refresh-and-replay attempts (i = 0..6).
     */
    private static final int MAX_LOGIN_ATTEMPTS = 5;

	/**
	 * Called only when isJSONresult is true. handlerString is used otherwise.
	 */
	protected Requestable handler;
    protected RequestableForString handlerString;
	List<NameValuePair> headers;
	List<NameValuePair> postParams;
	String url;
	/**
	 * Request body for TYPE_PUT_STRING only. It is wrapped in a StringEntity just before sending.
	 */
	private String content;
	/**
	 * Picks which callback interface onPreExecute and onPostExecute call.
	 */
	boolean isJSONresult;
	protected int taskId;
	int methodType = TYPE_GET;
	String username;
	String userPassword;
    /**
     * Defaults to "" and is passed to the questions, exams and summaries parsers and to the stored
     * question page.
     */
    private String packId = "";
    private String userId = "";
    /**
     * Read only by TYPE_PUT_TXT_FILE requests. The file is opened when the request is sent, not
     * when the path is set.
     */
    private String putFilePath;
    /**
     * When false, a 403 is handed back as is instead of starting the token refresh loop.
     */
    private boolean isAuthenticatedRequest = true;
    Context appContext;
    /**
     * Saved into the pack's current question page only after a questions response has been parsed.
     */
    int questionsPageToDownload;

	/**
	 * Leaves isJSONresult false, so onPreExecute, onProgressUpdate and onPostExecute go to
	 * handlerString. Those calls are skipped when it is null.
	 */
	public RequestTaskJackson(Context ctx, RequestableForString pHandler, int pTaskId) {
		handlerString = pHandler;
		taskId = pTaskId;
		appContext = ctx;
		isJSONresult = false;
	}

    public void setPackId(String pPackId){
        packId = pPackId;
    }

    public void setUserId(String pUserId){
        userId = pUserId;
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

    public void setHeaders(List<NameValuePair> headers) {
        this.headers = headers;
    }

    public List<NameValuePair> getPostParams() {
        return postParams;
    }

    public void setPostParams(List<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    public int getMethodType() {
        return methodType;
    }

    public void setMethodType(int methodType) {
        this.methodType = methodType;
    }

    public void setUserPassword(String pPassword){
		userPassword = pPassword;
	}
	
	/**
	 * Set the content
	 * @param pContent
	 */
	public void setContent(String pContent){
		content = pContent;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground. Only the else branch checks its handler for
		// null.
		if (isJSONresult)
			handler.onDownloadStart(taskId);
		else if (handlerString != null)
			handlerString.onDownloadStart(taskId);
	}

	@Override
	protected JacksonResult doInBackground(Void... params) {
		// Returns null when the url is malformed, the request fails with an exception, or a task
		// handler rejects the response. Otherwise it returns the JacksonResult, which may hold a
		// non-200 status and a null stream.
		log("doInBackground starting...");
		JacksonResult result = null;
		// The URL object only proves the string parses. The request methods build their requests
		// from the url field again.
		URL strUrl = buildURL(url);
		if (strUrl == null) {
			result = null;
		} else {

			log("showURL() - url: " + url);

			result = executeRequest(); // gets the response data
			if (result == null) {
				log("doInBackground() - result came null");
				result = null;
			} else {

				// A 403 on an authenticated request is replaced by the outcome of the
				// refresh-and-replay loop. From there the replayed response goes through the same
				// taskId dispatch as a first-try response.
				if(result.getStatusCode() == 403){
					if(!isAuthenticatedRequest){
						return result;
					}
					result = authenticateAndTry();
					if(result == null){
						return null;
					}
				}


				// Task ids not listed here return the response unchanged. Cases 100 and 114-116
				// read and close the stream to save the token, then return the same result object.
				switch (taskId) {
					case 100: // login
						receivedLoginResponse(result.getIs());
						break;
					case 101: // user data
						result = receivedUserData(result);
						break;
					case 103: // exams
						result = receivedExams(result, false);
						break;
					case 104: // model exams
						result = receivedExams(result, true);
						break;
					case 105: // questions
						result = receivedQuestions(result);
						break;
					case 106: // summaries
						result = receivedSummaries(result);
						break;
					case 110: // user state
						result = receivedUserState(result);
						break;
                    case 114:
					case 115:
					case 116: // authz responses
						receivedAuthzResponse(result.getIs());
						break;
				}
			}

		}

		return result;
	}

    /**
     * The 204 check must come first. executeAndGetReponseString gives a null stream for every
     * status but 200, so a 204 would otherwise land in the null-stream error branch. For example,
     * a 204 reply yields JacksonResult(204, null), and this method returns it as a success.
     */
    private JacksonResult receivedUserState(JacksonResult result) {
        log.i("receivedUserState()");
        JacksonResult returnVal = null;
        if(result.getStatusCode() == 204){
            log.i("receivedUserState() - received a 204 status code, meaning the state is empty");
            returnVal = result;
        }
		else if(result.getIs() == null){
            String msg = "receivedUserState() - ERROR, input stream came null, will return.";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            returnVal = null;
        }else {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext);
            SQLiteDatabase mDatabase = dbHelper.openDatabase();

            // The parser's writes are committed only if it finishes. An exception leaves the
            // transaction unmarked, endTransaction in finally rolls it back, and null is returned.
            mDatabase.beginTransaction();
            try {
                UserStateParser p = new UserStateParser(appContext);
                p.parse(result.getIs());
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "receivedUserState() - ERROR, exception thrown in transactions.  Exception: " + e.toString();
                log.e(msg);
                return null;
            } finally {
                mDatabase.endTransaction();
            }
            dbHelper.closeDatabase();
            returnVal =  result;
        }




        return returnVal;
    }

    /**
     * Reads methodType, url, headers, postParams, content and putFilePath from this task.
     * authenticateAndTryOnce calls it a second time after the Token header is swapped, so the
     * replay is the same request with a new token.
     */
    private JacksonResult executeRequest() {
		JacksonResult result = null;
		switch(methodType){
		case TYPE_GET:
			result = executeGet();
			break;
		case TYPE_POST:
			result = executePost(url, headers, postParams);
			break;
		case TYPE_PUT_STRING:
			result = executePutString();
			break;
        case TYPE_PUT_TXT_FILE:
            result = executePutTxtFile();
            break;
		default:
			String msg = "doInBackground() - ERROR, switch didnt enter any of the cases.";
			Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
			break;
		}
		return result;
	}

	private static void log(String pString) {
        RequestTaskJackson.log.i(pString);
	}

    private static void loge(String pMsg){
        RequestTaskJackson.log.e(pMsg);
    }

    /**
     * Received the user device
     * @param is
     */
    private void receivedUserDevice(InputStream is) {
        // Reads the whole stream, pulls the "device" field out of the JSON and only logs it.
        // Nothing is stored or returned.
        log.i("receivedUserDevice()");
        if(is == null){
            String msg = "receivedUserDevice() - ERROR, InputStream came null";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }else {
            String deviceJson = getStringFromInputStream(is);
            String device = getDevice(deviceJson);
            log.i("receivedUserDevice() - device: " + device);
        }
    }

	/**
	 * Gets the device
	 * @param deviceJsonString
	 * @return
	 */
	private String getDevice(String deviceJsonString) {
		String device = null;
		// A body that is not a JSON object is reported to Crashlytics and makes the method return
		// null.
		try {
			JSONObject deviceObj = new JSONObject(deviceJsonString);
			device = UtilJParser.parseString(deviceObj, "device");
		} catch (JSONException e) {
			e.printStackTrace();
            String msg = "getDevice() - ERROR, exception thrown. Exception:" + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}
		return device;
	}

    /**
     * Authenticates the request and tries again
     */
    private JacksonResult authenticateAndTry() {
        JacksonResult result = null;
        // Each pass refreshes the token and replays the request. A null result (network or refresh
        // failure) stops at once, and the first non-403 status is returned. If every pass still
        // gets 403, the last 403 result is returned after a Crashlytics report.
        for(int i = 0; i <= MAX_LOGIN_ATTEMPTS + 1; i++){
            log.i("authenticateAndTry() - tries: " + i);
            result = authenticateAndTryOnce();
            if(result == null){
                Log.i(TAG, "authenticateAndTry:result is null???, will return!");
                return null;
            }
            if(result.getStatusCode() != 403){
                log.i("authenticateAndTry() - status code is not forbidden, will return!");
                return result;
            }
        }
        String msg = "tryAgain() - ERROR, Max login attempts(" + MAX_LOGIN_ATTEMPTS +") reached. Will return";
        Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        return result;
    }

    private JacksonResult authenticateAndTryOnce() {
        JacksonResult result = null;
        log.i("authenticateAndTryOnce()");
        // The current token is what the refresh request sends to get a new one.
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(appContext);
        settingsHelper.open();
        String token = settingsHelper.getSettingValue("current_token");
        settingsHelper.close();

        RequestTaskJackson loginRequest = Requests.getAuthzRefreshRequest(appContext, null, token);

        // The task from Requests only supplies url, headers and params and is never executed. The
        // POST runs here, on this background thread, through the static executePost.
        JacksonResult loginResult = executePost(loginRequest.getUrl(), loginRequest.getHeaders(), loginRequest.getPostParams());

        // executePost returns null on an IOException. Only a 200 leads to storing the new token
        // and replaying; a network error or any other status returns null, which makes
        // authenticateAndTry give up.
        if(loginResult == null){
            return null;
        }
        if(loginResult.getStatusCode() != 200){
            log.e("authenticateAndTryOnce() - ERROR, Login status code wasnt OK. Will return null. statusCode: " + loginResult.getStatusCode());
        }else{
            // stores the new token and repeats the request with it
            receivedLoginResponse(loginResult.getIs());
            // The header must be updated before executeRequest, or the replay would send the stale
            // token and get 403 again.
            updateTokenInHeaders();
            result = executeRequest();
        }
        return result;
    }

    /**
     * Makes the login request
     * @return
     */
    private JacksonResult makeLoginRequest() {
        JacksonResult result = null;
        // Resolves the "logged_user" setting to a stored User and posts that user's credentials.
        // It returns null if either lookup is null, and returns the raw login response without
        // saving any token.
        log.i("makeLoginRequest()");
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(appContext);
        settingsHelper.open();
        String userId = settingsHelper.getSettingValue("logged_user");
        settingsHelper.close();

        if(userId == null){
            String msg = "makeLoginRequest() - userId came null. Will return";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            return null;
        }

        UserSH userHelper = new UserSH(appContext);
        userHelper.open();
        User loggedUser = userHelper.getUser(userId);
        userHelper.close();

        if(loggedUser == null){
            String msg = "makeLoginRequest() - ERROR, loggedUser came null. Will return";
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            return null;
        }

        String username = loggedUser.getUsername();
        log.i("makeLoginRequest() - username: " + username);
        String password = loggedUser.getPassword();

        RequestTaskJackson task = Requests.getLoginRequest(null, null, username, password);

        result = executePost(task.getUrl(), task.getHeaders(), task.getPostParams());
        return result;
    }

    /**
     * Update the Token in the header
     */
    private void updateTokenInHeaders() {
        // removes the token header
        int i = 0;
        // Removes only the first "Token" header, by index, and stops iterating at once. Going on
        // after the removal would make the standard list iterators throw
        // ConcurrentModificationException. headers must be non-null and allow remove and add.
        for (NameValuePair header : headers) {
            if(header.getName().equals("Token")){
                headers.remove(i);
                break;
            }
            i++;
        }

        // Gets the current token
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(appContext);
        settingsHelper.open();
        String token = settingsHelper.getSettingValue("current_token");
        settingsHelper.close();

        // The header holds whatever is stored. After a response without a token,
        // receivedLoginResponse has stored "", so the header value is empty.
        BasicNameValuePair pair = new BasicNameValuePair("Token", token);
        headers.add(pair);
    }

    private URL buildURL(String pUrl) {
		URL strUrl = null;
		try {
			// A malformed string is only logged. The null return makes doInBackground return null,
			// which surfaces as onDownloadError.
			strUrl = new URL(pUrl);
		} catch (MalformedURLException e) {
			loge("buildURL() - ERROR, MalformedURLException thrown");
			e.printStackTrace();
		}
		return strUrl;
	}
	
	/**
	 * Execute the GET, send the data via GET
	 * @return
	 */
	private JacksonResult executeGet(){
		// Sends only the url and headers. postParams and content are not used for GET.
		HttpGet request = new HttpGet(url);
		
		// Set the headers
		setHeadersIfExistant(request, headers); 
		
		return executeAndGetReponseString(request);
	}
	
	/**
	 * Sets the headers to the request
	 * @param request
	 * @param headers
	 */
	private static void  setHeadersIfExistant(HttpRequestBase request,List<NameValuePair> headers){
		// With null headers the request goes out with only the client's default headers.
		if(headers != null){
			
			showHeaders(headers);
			
			// Set the headers
			for (NameValuePair h : headers){
				request.addHeader(h.getName(), h.getValue());
			}
			
		}
	}
	
	/**
	 * Shows the headers
	 * @param headers
	 */
	private static void showHeaders(List<NameValuePair> headers){
		// Logs header names only, not their values.
		for (NameValuePair h : headers){
			log("showHeaders() - name: " + h.getName());
		}
	}
	
	public static String convertStreamToString(InputStream is) {
		// Appends "\n" after every line, so "a\nb" comes back as "a\nb\n". The reset in finally
		// works only on streams that support mark; otherwise its IOException is printed and the
		// text read so far is still returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Executes the request given
	 * @param request
	 * @return
	 */
	private static JacksonResult executeAndGetReponseString( HttpRequestBase request){
		JacksonResult result = null;
		// A new DefaultHttpClient is created per call. Only a 200 keeps the response stream, left
		// open for the caller to read. Any other status, such as 204, 403 or 500, gives
		// JacksonResult(status, null), and IOException or IllegalStateException gives null.
		try {
            Log.i(TAG, "executeAndGetReponseString: " + request.getURI().toURL().toString());

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			
            // Receives the data
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			// For example, a 403 returns JacksonResult(403, null), and doInBackground recognises
			// it by status alone because there is no body.
			if(statusCode != 200){
				log("executeAndGetReponseString() - Status code wasnt OK! Status code: " +statusCode);
				return new JacksonResult(statusCode, null);
			}
			
			HttpEntity httpEntity = httpResponse.getEntity();
			
			InputStream is = httpEntity.getContent();
			result = new JacksonResult(statusCode, is);
			
	        return result;
	        
		} catch (IllegalStateException e) {
            Log.e(TAG, "executeAndGetReponseString: ", e);
		} catch (IOException e) {
            Log.e(TAG, "executeAndGetReponseString: ", e);
		}
		return null;
	}
	
	/**
	 * executes the given post request
	 * @param url 
	 * @param headers
	 * @param postParams
	 * @return
	 */
	private static JacksonResult executePost(String url, List<NameValuePair> headers, List<NameValuePair> postParams){
		// Static and parameter-driven, so the refresh and login flows can post another request's
		// url, headers and params without touching this task's fields.
		HttpPost httpPost = new HttpPost(url);
        Log.i(TAG, "executePost: " + url);
		
		   // Set the headers
		setHeadersIfExistant(httpPost, headers); 
		
		// Send the data via post
		setPostParams(httpPost, postParams);
		
		
		// Execute
		return executeAndGetReponseString(httpPost);
	}
	
	/**
	 * Set the post params
	 * @param httpPost
	 * @param postParams
	 */
	private static void setPostParams(HttpPost httpPost,List<NameValuePair> postParams){
		try {
			// Encodes the params as a UTF-8 form body. If the encoding is unsupported the POST is
			// still sent, without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			showPostParams(postParams);
		} catch (UnsupportedEncodingException e) {
			loge("setPostParams() - ERROR, UnsupportedEncodingException thrown");
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the post params
	 * @param postParams
	 */
	private static void showPostParams(List<NameValuePair> postParams){
		// Logs parameter names only, so credential values do not reach the log.
		for (NameValuePair h : postParams){
			log("showPostParams() - name: " + h.getName());
		}
	}

    /**
     * If the entity cannot be built, the method reports to Crashlytics and returns null before any
     * network call.
     */
    private JacksonResult executePutString(){
        HttpPut httpPut = new HttpPut(url);
        // Set the headers
        setHeadersIfExistant(httpPut, headers);

        try {
            StringEntity se = new StringEntity(content);
            httpPut.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            String msg = "executePut() - ERROR, exception caught with url: " + url + " Exception: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
            return null;
        }

        return executeAndGetReponseString(httpPut);

    }

    /**
     * Executes a request of type put
     * @return
     */
    private JacksonResult executePutTxtFile() {
        HttpPut httpPut = new HttpPut(url);

        // Set the headers
        setHeadersIfExistant(httpPut, headers);

        // Sends the file at putFilePath as the body, labelled "application/json;charset=UTF-8".
        FileEntity fileEntity = new FileEntity(new File(putFilePath), "application/json;charset=UTF-8");
        httpPut.setEntity(fileEntity);

        // Execute
        return executeAndGetReponseString(httpPut);
    }

	@Override
	protected void onPostExecute(JacksonResult result) {
		super.onPostExecute(result);
		// Runs on the UI thread with doInBackground's result. An IOException from a callback is
		// only logged.
		if (isJSONresult)
			try {
				onPostExecuteJSON(result);
			} catch (IOException e) {
				log("fatal fail at onPostExecute() with isJSONresult true");
			}
		else
			try {
				onPostExecuteString(result);
			} catch (IOException e) {
				log("fatal fail at onPostExecute() with isJSONresult false");
			}
	}

	/**
	 * Called on postExecute if {@link #isJSONresult} is true
	 * @param result
	 * @throws IOException 
	 */
	private void onPostExecuteJSON(JacksonResult result) throws IOException {
		// Only a null result counts as an error. Any non-null result, including one with a non-200
		// status and null stream, goes to onDownloadedData, so the handler has to check the status
		// itself.
		if (result == null)
			handler.onDownloadError(taskId, new Exception("Can't get json result from server"));
		else
			handler.onDownloadedData(taskId, result);
	}

	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

    /**
     * Received the response with the authz token from the cloud
     * @param tokenIS
     */
    private void receivedAuthzResponse(InputStream tokenIS) {
        log.i("receivedAuthzResponse()");

        if(tokenIS == null){
            String msg = "receivedAuthzResponse() - ERROR, tokenIS came null, will return.";
            loge(msg);
            return;
        }

        String tokenJson = RequestTaskJackson.getStringFromInputStream(tokenIS);
        String tokenStr = getTokenString(tokenJson);
        log("*** token received ***");

        if(tokenStr == null || tokenStr.equals("")){
            log.e("receivedLoginResponse() - ERROR, tokenStr is null or empty. Will make it empty in the settings.");
            tokenStr = "";
        }
        Log.d(TAG, "receivedAuthzResponse: New token received");
        SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(appContext);
        settingsHelper.open();
        settingsHelper.setSetting("current_token", tokenStr);
        settingsHelper.close();

    }

	/**
	 * Received a response from a login request
	 * @param tokenIS
	 */
	private void receivedLoginResponse(InputStream tokenIS) {
		// Also called from authenticateAndTryOnce with the refresh response, so both the first
		// login and every refresh write the "current_token" setting.
		log.i("receivedLoginResponse()");

		if(tokenIS == null){
            String msg = "receivedLoginResponse() - ERROR, tokenIS came null, will return.";
            loge(msg);
			return;
		}

		String tokenJson = RequestTaskJackson.getStringFromInputStream(tokenIS);
		String tokenStr = getTokenString(tokenJson);
		log("*** token received ***");

		if(tokenStr == null || tokenStr.equals("")){
            log.e("receivedLoginResponse() - ERROR, tokenStr is null or empty. Will make it empty in the settings.");
			tokenStr = "";
		}

		SettingSQLiteHelper settingsHelper = new SettingSQLiteHelper(appContext);
		settingsHelper.open();
		settingsHelper.setSetting("current_token", tokenStr);
		settingsHelper.close();

	}

	/**
	 * Gets the token from the InputStream
	 * @param tokenJsonString
	 * @return
	 */
	private String getTokenString(String tokenJsonString) {
		// Returns null when the body is not a JSON object. The callers then store "".
		String token = null;
		try {
			JSONObject tokenObj = new JSONObject(tokenJsonString);
			token = UtilJParser.parseString(tokenObj, "token");
		} catch (JSONException e) {
            log.e("getTokenString() - ERROR, exception thrown.");
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Formats a token
	 * @param token
	 * @return
	 */
	private String formatToken(String token) {
		// Turns line breaks into spaces, so "ab\ncd" becomes "ab cd".
		return token.replace("\n", " ");
	}

	private void getUserData(String tokenFormatted) {

	}

    /**
     * Received the user data and inserts it in the data base
     * @param result
     */
    private JacksonResult receivedUserData(JacksonResult result) {
        // The token comes from the first "Token" header, or "" if there is none, so headers must
        // be non-null here. It is handed to the parser with the username and password set on this
        // task. Any parser exception makes the result null.
        log.i("receiveUserData()");
        JacksonResult returnVal = null;
        if(result != null){

            // Gets the token header
            String token = "";
            for(int i = 0; i < headers.size(); i++){
                if(headers.get(i).getName().equals("Token")){
                    token = headers.get(i).getValue();
                    break;
                }
            }

            try {
                Parser p = new Parser(appContext);
                p.parseUserData(result.getIs(), token, username, userPassword);
                returnVal = result;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "receivedUserData() - Exception thrown: " + e.toString();
                log.e(msg);
                returnVal = null;
            }
        } else {
            String msg = "receiveUserData() - ERROR, result came null, will return.";
            loge(msg);
            returnVal = null;
        }
        return returnVal;

    }


    /**
     * Received questions
     */
    private JacksonResult receivedQuestions(JacksonResult result) {
		log.i("receivedQuestions()");

        JacksonResult returnVal = null;

        // A null stream, which means any non-200 response, leaves returnVal null and so ends in
        // onDownloadError.
        if(isISNull(result.getIs())){

        }
        else
        {
            // Posta event of the start of the parsing
            EventBus.getDefault().post(new PartParseStartedEvent());
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext);
            SQLiteDatabase mDatabase = dbHelper.openDatabase();

            mDatabase.beginTransaction();
            try {

                Parser p = new Parser(appContext);
                p.parseRandomQuestions(result.getIs(), packId);
                mDatabase.setTransactionSuccessful();

                // Updates the page
                PackSQLiteHelper helper = new PackSQLiteHelper(appContext);
                helper.open();
                helper.setQuestionsCurrentPage(packId, questionsPageToDownload);
                helper.close();

            } catch (Exception e) {
                String msg = "receivedQuestions() - ERROR, exception thrown in transactions.  packId: " + packId + " Exception: " + e.toString();
                log.e(msg);
                return null;
            } finally {
                // End Transaction
                mDatabase.endTransaction();
            }

            // Close db
            dbHelper.closeDatabase();
            returnVal = result;
        }


        return returnVal;
    }

	/**
	 * Received exam
	 * @param pareModelExams - true if is using the model exams ws
	 */
	@SuppressWarnings("unchecked")
	private JacksonResult receivedExams(JacksonResult result, boolean pareModelExams) {
        // false for task 103 and true for task 104. On an exception returnVal stays null, the
        // transaction rolls back and the database is still closed.
        log.i("receivedExams() - areModelExams: " + pareModelExams);

        JacksonResult returnVal = null;

        if(isISNull(result.getIs())){

        }else{
            // Posta event of the start of the parsing
            EventBus.getDefault().post(new PartParseStartedEvent());
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext);
            SQLiteDatabase mDatabase = dbHelper.openDatabase();

            mDatabase.beginTransaction();
            try {
                Parser p = new Parser(appContext);
                p.parseExams(result.getIs(), packId, pareModelExams);
                mDatabase.setTransactionSuccessful();
                returnVal = result;
            } catch (Exception e) {
                String msg = "receivedExams() - ERROR, exception thrown in transactions.  packId: " + packId + " Exception: " + e.toString();
                log.e(msg);
                returnVal = null;
            } finally {
                // End Transaction
                mDatabase.endTransaction();
            }
            dbHelper.closeDatabase();
        }
        return returnVal;
	}
	
	/**
	 * Received summaries
	 */
	@SuppressWarnings("unchecked")
	private JacksonResult receivedSummaries(JacksonResult result) {
		// Follows the same pattern as receivedQuestions without the page update: event,
		// transaction, parse, then result or null.
		log.i("receivedSummaries()");

        JacksonResult returnVal = null;
        if(isISNull(result.getIs())){

        }else{

            // Posta event of the start of the parsing
            EventBus.getDefault().post(new PartParseStartedEvent());
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext);
            SQLiteDatabase mDatabase = dbHelper.openDatabase();

            mDatabase.beginTransaction();
            try {

                Parser p = new Parser(appContext);
                p.parseSummaries(result.getIs(), packId);
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                String msg = "receivedSummaries() - ERROR, exception thrown in transactions.  packId: " + packId + " Exception: " + e.toString();
                log.e(msg);
                return null;
            } finally {
                // End Transaction
                mDatabase.endTransaction();
            }

            // Close db
            dbHelper.closeDatabase();
            returnVal = result;
        }

        return returnVal;

		
	}
	
	/**
	 * Verifys if the input stream is null
	 * @param is
	 * @return
	 */
	private boolean isISNull(InputStream is){
		// True means the stream is missing. The callers then leave their result null.
		if(is == null){
			String msg = "isResultNull() - ERROR, input stream came null, will return false.";
            loge(msg);
			return true;
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(String... progress) {

		// Forwards only the first progress value, and only to handlerString.
		if (handlerString != null)
			handlerString.onProgressUpdate(taskId, progress[0]);
	}

	private void onPostExecuteString(JacksonResult result) throws IOException {
		// The static download flag is cleared for task 105 whether the download succeeded or
		// failed, before any callback runs.
		if(taskId == 105){ // questions download finished
			QuestionFragment.isDownloadingQuestions = false;
		}
		
		if (handlerString != null)
			if (result == null)
				handlerString.onDownloadError(taskId, new Exception("Can't get json result from server"));
			else
				handlerString.onDownloadedData(taskId, result);
	}


    /**
     * The callback set used when isJSONresult is true. It has no progress method.
     */
    public interface Requestable {
        void onDownloadStart(int taskId);

        void onDownloadedData(int taskId, JacksonResult result);

        void onDownloadError(int taskId, Throwable cause);
    }

    /**
     * The callback set used by default. It also receives progress values from onProgressUpdate.
     */
    public interface RequestableForString {
        void onDownloadStart(int taskId);

        void onDownloadedData(int taskId, JacksonResult result);

        void onProgressUpdate(int taskId, String result);

        void onDownloadError(int taskId, Throwable cause);
    }

    /**
     * Read in doInBackground only when a response has status 403.
     */
    public boolean isAuthenticatedRequest() {
        return isAuthenticatedRequest;
    }

    public void setAuthenticatedRequest(boolean isAuthenticatedRequest) {
        this.isAuthenticatedRequest = isAuthenticatedRequest;
    }

    public void setUsername(String pUsername){
        username = pUsername;
    }

    public int getQuestionsPageToDownload() {
        return questionsPageToDownload;
    }

    /**
     * Must be set before execute. It is stored for the pack only after a successful questions
     * parse.
     */
    public void setQuestionsPageToDownload(int questionsPageToDownload) {
        this.questionsPageToDownload = questionsPageToDownload;
    }

    public String getPutFilePath() {
        return putFilePath;
    }

    /**
     * Must be set before execute when methodType is TYPE_PUT_TXT_FILE.
     */
    public void setPutFilePath(String putFilePath) {
        this.putFilePath = putFilePath;
    }
}
