/*
 * Static factories that configure RequestTaskJackson instances against the proxy resources base
 * URL without starting them. Every factory goes through build, which sets url, method and a fresh
 * header list, or buildPost, which adds form parameters on top; each request gets a fixed numeric
 * task id that comes back to its handler. Sign-in requests turn the authenticated flag off, while
 * pack requests also record the pack id on the task, and the questions request its page as well.
 */
package pt.pelbelix.exames.webservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.utils.Utils;

/**
 * Builds the back-end requests, not yet executed. Task ids are the ones the handlers switch on.
 * Authenticated requests carry the session token in a "Token" header, in a mutable list because
 * RequestTaskJackson swaps it after a token refresh.
 */
public class Requests {

	/**
	 * getResourceURL appends "/" and the id to this, and ExamResDnlTask uses that when a resource
	 * has no url of its own.
	 */
	private static String getBaseURL() {
		return PEApp.getServerUrl() + "ProxyService/resources";
	}

	public static String getResourceURL(String resourceId) {
		return getBaseURL() + "/" + resourceId;
	}

	/**
	 * Each call makes a new header list, so no two tasks share one; a null token leaves the list
	 * empty.
	 */
	private static RequestTaskJackson build(Context ctx, RequestTaskJackson.RequestableForString handler, int taskId,
											int methodType, String path, String token) {
		RequestTaskJackson task = new RequestTaskJackson(ctx, handler, taskId);
		task.setUrl(getBaseURL() + path);
		task.setMethodType(methodType);
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (token != null) {
			headers.add(new BasicNameValuePair("Token", token));
		}
		task.setHeaders(headers);
		return task;
	}

	private static RequestTaskJackson buildPost(Context ctx, RequestTaskJackson.RequestableForString handler, int taskId,
												String path, String token, List<NameValuePair> postParams) {
		// Post requests reuse build with TYPE_POST and then attach the form parameters.
		RequestTaskJackson task = build(ctx, handler, taskId, RequestTaskJackson.TYPE_POST, path, token);
		task.setPostParams(postParams);
		return task;
	}

	// ---- Sign-in (not authenticated: a 403 here goes straight back to the handler) ----

	public static RequestTaskJackson getLoginRequest(Context ctx, RequestTaskJackson.RequestableForString handler,
													 String username, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		// No token exists yet at sign-in, so the header list stays empty and the credentials
		// travel only as form fields.
		RequestTaskJackson task = buildPost(ctx, handler, 100, "/login", null, params);
		task.setAuthenticatedRequest(false);
		return task;
	}

	/** Exchanges the Keycloak access token for a session token. */
	public static RequestTaskJackson getAuthzRequest(Context ctx, RequestTaskJackson.RequestableForString handler,
													 String keyCloakToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", keyCloakToken));
		// The same access token goes both in the Token header and in the "token" form field.
		RequestTaskJackson task = buildPost(ctx, handler, 114, "/authz", keyCloakToken, params);
		task.setAuthenticatedRequest(false);
		return task;
	}

	/** Only its url, headers and post params are used, by RequestTaskJackson after a 403. */
	public static RequestTaskJackson getAuthzRefreshRequest(Context ctx, RequestTaskJackson.RequestableForString handler,
															String token) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		// The access token is read through Utils when this request is built, not when it is sent.
		params.add(new BasicNameValuePair("keycloak_token", Utils.getKeyCloakToken(ctx)));
		RequestTaskJackson task = buildPost(ctx, handler, 115, "/authz/refresh", token, params);
		task.setAuthenticatedRequest(false);
		return task;
	}

	public static RequestTaskJackson getAuthzTrialRequest(Context ctx, RequestTaskJackson.RequestableForString handler) {
		// An empty parameter list and no token: the post carries no form fields and no Token
		// header.
		RequestTaskJackson task = buildPost(ctx, handler, 116, "/authz/trial", null, new ArrayList<NameValuePair>());
		task.setAuthenticatedRequest(false);
		return task;
	}

	// ---- User ----

	public static RequestTaskJackson getUserDataRequest(Context ctx, RequestTaskJackson.RequestableForString handler,
														String token, String username, String password) {
		// Username and password are kept on the task alongside the token header.
		RequestTaskJackson task = build(ctx, handler, 101, RequestTaskJackson.TYPE_GET, "/user", token);
		task.setUsername(username);
		task.setUserPassword(password);
		return task;
	}

	public static RequestTaskJackson getDevice(Context ctx, RequestTaskJackson.RequestableForString handler, String token) {
		return build(ctx, handler, 108, RequestTaskJackson.TYPE_GET, "/device", token);
	}

	/** content: {"device": ..., "name": ...} sent as the body. */
	public static RequestTaskJackson setDevice(Context ctx, RequestTaskJackson.RequestableForString handler,
											   String token, String content) {
		// TYPE_PUT_STRING sends content as the body exactly as given, so the caller builds the
		// JSON text.
		RequestTaskJackson task = build(ctx, handler, 109, RequestTaskJackson.TYPE_PUT_STRING, "/device", token);
		task.setContent(content);
		return task;
	}

	public static RequestTaskJackson getState(Context ctx, RequestTaskJackson.RequestableForString handler, String token) {
		return build(ctx, handler, 110, RequestTaskJackson.TYPE_GET, "/state", token);
	}

	/** Uploads the user state file as the body. */
	public static RequestTaskJackson setState(Context ctx, RequestTaskJackson.RequestableForString handler,
											  String token, String filePath) {
		// Only the path is stored here; this factory does not read the file.
		RequestTaskJackson task = build(ctx, handler, 111, RequestTaskJackson.TYPE_PUT_TXT_FILE, "/state", token);
		task.setPutFilePath(filePath);
		return task;
	}

	// ---- Pack contents ----

	public static RequestTaskJackson getRandomQuestions(Context ctx, RequestTaskJackson.RequestableForString handler,
														String token, String packId, int page) {
		// The page goes both into the query string and onto the task: page 2 of pack p gives
		// "/packs/p/questions?page=2".
		RequestTaskJackson task = build(ctx, handler, 105, RequestTaskJackson.TYPE_GET,
				"/packs/" + packId + "/questions?page=" + page, token);
		task.setPackId(packId);
		task.setQuestionsPageToDownload(page);
		return task;
	}

	public static RequestTaskJackson getOfficialExams(Context ctx, RequestTaskJackson.RequestableForString handler,
													  String token, String packId) {
		RequestTaskJackson task = build(ctx, handler, 103, RequestTaskJackson.TYPE_GET,
				"/packs/" + packId + "/exams/official", token);
		// The pack id is kept on the task as well as in the path, as in each pack request.
		task.setPackId(packId);
		return task;
	}

	public static RequestTaskJackson getModelExams(Context ctx, RequestTaskJackson.RequestableForString handler,
												   String token, String packId) {
		RequestTaskJackson task = build(ctx, handler, 104, RequestTaskJackson.TYPE_GET,
				"/packs/" + packId + "/exams/model", token);
		task.setPackId(packId);
		return task;
	}

	public static RequestTaskJackson getSummaries(Context ctx, RequestTaskJackson.RequestableForString handler,
												  String token, String packId) {
		RequestTaskJackson task = build(ctx, handler, 106, RequestTaskJackson.TYPE_GET,
				"/packs/" + packId + "/summaries", token);
		task.setPackId(packId);
		return task;
	}
}
