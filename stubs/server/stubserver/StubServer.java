/*
 * Stand-in for the app's back-end, for tests and local runs. One HTTP server on 127.0.0.1 plays:
 * the Keycloak sign-in service (password grant -> access token), the ProxyService API (authz,
 * user data, questions, exams, summaries, device, state, resource files), the in-app purchase
 * product search, the video service KalturaTask asks (video ids -> HTML players) and the
 * MVTracking service. Content comes from the JSON files in stubs/server/data ("{base}" in them
 * becomes this server's address); tokens, devices, states and tracking users live in memory.
 * Run: java stubserver.StubServer [port]   (default 8089)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	static final String API = "/ProxyService/resources/";
	static final String KEYCLOAK_TOKEN = "/auth/realms/exames/protocol/openid-connect/token";
	static final String SEARCH_PRODUCTS = "/InAppPurchase-Services/InAppPurchaseWS/searchProducts";
	static final Path DATA = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));

	/** Lifetime of access and session tokens issued from now on. */
	private static volatile long tokenLifetimeMs = 60 * 60 * 1000;

	private static class Session {
		final JSONObject account;
		volatile long expires = System.currentTimeMillis() + tokenLifetimeMs;
		Session(JSONObject account) { this.account = account; }
	}

	private final HttpServer http;
	private final String base;
	private final JSONArray accounts;
	private final JSONArray products;
	private final Map<String, JSONObject> packs = new HashMap<>();
	private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> devices = new ConcurrentHashMap<>();
	private final Map<String, byte[]> states = new ConcurrentHashMap<>();
	private final Map<Integer, JSONObject> appUsers = new ConcurrentHashMap<>();
	private final AtomicInteger nextAppUserId = new AtomicInteger(1);
	private final Map<String, String> answers = new ConcurrentHashMap<>();

	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	private StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		accounts = new JSONArray(read("accounts.json"));
		products = new JSONArray(read("products.json"));
		for (String f : DATA.resolve("packs").toFile().list()) {
			JSONObject pack = new JSONObject(read("packs/" + f));
			packs.put(pack.getString("id"), pack);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void setTokenLifetime(long ms) {
		tokenLifetimeMs = ms;
	}

	/** Expires every session token issued so far: the next call with one gets 403 and refreshes. */
	public void expireTokens() {
		for (Session s : sessions.values())
			s.expires = 0;
	}

	/** From now on GET or POST path is answered 200 with body, or with "" closed unanswered (a network error). */
	public void answer(String path, String body) {
		answers.put(path, body);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("StubServer on " + s.base);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(DATA.resolve(name)), UTF_8).replace("{base}", base);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
		} catch (JSONException | NumberFormatException e) {
			status = error(ex, 400, e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			status = error(ex, 500, e.toString());
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	private int route(HttpExchange ex, String method, String path) throws Exception {
		boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String answer = answers.get(path);
		if (answer != null)
			return answer.isEmpty() ? -1 : send(ex, 200, "application/json;charset=UTF-8", answer.getBytes(UTF_8));
		if (path.equals(KEYCLOAK_TOKEN) && post)
			return keycloakToken(ex);
		if (path.equals(SEARCH_PRODUCTS) && post)
			return searchProducts(ex);
		if (path.equals("/video/players") && get)
			return videoPlayers(ex, query.get("ids"));
		if (path.startsWith("/video/files/") && get)
			return file(ex, path.substring("/video/files/".length()));
		if (path.equals("/mvtracking/trackRegisterUser") && get)
			return registerUser(ex, query);
		if (path.startsWith("/mvtracking/track/app_user_id/") && post)
			return tracks(ex, Integer.parseInt(path.substring("/mvtracking/track/app_user_id/".length())));
		if (!path.startsWith(API))
			return error(ex, 404, "no such path");

		String[] p = path.substring(API.length()).split("/");
		if (p[0].equals("authz") && post) {
			Map<String, String> f = form(text(ex));
			if (p.length == 1)
				return authz(ex, f);
			if (p[1].equals("trial"))
				return newSession(ex, demoAccount());
			if (p[1].equals("refresh"))
				return refresh(ex, f);
		}
		if (p.length == 1 && get && !Set.of("user", "device", "state").contains(p[0]))
			return file(ex, p[0]);

		JSONObject account = sessionAccount(ex);
		if (account == null)
			return error(ex, 403, "missing, unknown or expired token");
		String userId = account.getString("id");
		if (p[0].equals("user") && get)
			return json(ex, 200, userData(account));
		if (p[0].equals("device") && get)
			return devices.containsKey(userId) ? send(ex, 200, "application/json;charset=UTF-8", devices.get(userId).getBytes(UTF_8))
					: error(ex, 404, "no device set");
		if (p[0].equals("device") && (put || post)) {
			JSONObject d = new JSONObject(text(ex));
			devices.put(userId, new JSONObject().put("device", d.getString("device")).put("name", d.optString("name")).toString());
			return json(ex, 200, new JSONObject());
		}
		if (p[0].equals("state") && get)
			return states.containsKey(userId) ? send(ex, 200, "application/json;charset=UTF-8", states.get(userId)) : send(ex, 204, null, null);
		if (p[0].equals("state") && put) {
			states.put(userId, ex.getRequestBody().readAllBytes());
			return json(ex, 200, new JSONObject());
		}
		if (p[0].equals("packs") && p.length >= 3 && get) {
			JSONObject pack = owns(account, p[1]) ? packs.get(p[1]) : null;
			if (pack == null)
				return error(ex, 404, "no such pack for this user");
			if (p[2].equals("questions"))
				return questions(ex, pack, Integer.parseInt(query.get("page")));
			if (p[2].equals("exams") && p.length == 4 && p[3].matches("official|model"))
				return exams(ex, pack, p[3].equals("official") ? "EXAM_OFFICIAL" : "EXAM_NON_OFFICIAL");
			if (p[2].equals("summaries"))
				return json(ex, 200, pack.getJSONArray("summaries"));
		}
		return error(ex, 404, "no such path");
	}

	// Keycloak's token endpoint, password grant only.
	private int keycloakToken(HttpExchange ex) throws Exception {
		Map<String, String> f = form(text(ex));
		JSONObject account = null;
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString("username").equals(f.get("username")))
				account = accounts.getJSONObject(i);
		// A grant_type other than password gets 401 invalid_grant here, where Keycloak answers 400
		// unsupported_grant_type. client_id is never read, although Keycloak requires it.
		if (!"password".equals(f.get("grant_type")) || account == null || !account.getString("password").equals(f.get("password")))
			return json(ex, 401, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid user credentials"));
		// The token is a random UUID held in memory, where Keycloak issues a signed JWT. The reply
		// also lacks the refresh_token that Keycloak's password grant returns.
		String token = UUID.randomUUID().toString();
		accessTokens.put(token, new Session(account));
		return json(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer")
				.put("expires_in", tokenLifetimeMs / 1000));
	}

	// Access token (form "token", header "Token" or "Authorization: Bearer") -> session token.
	private int authz(HttpExchange ex, Map<String, String> f) throws Exception {
		String bearer = ex.getRequestHeaders().getFirst("Authorization");
		Session s = find(accessTokens, true, f.get("token"), ex.getRequestHeaders().getFirst("Token"),
				bearer == null ? null : bearer.replaceFirst("^Bearer ", ""));
		return s == null ? error(ex, 403, "invalid access token") : newSession(ex, s.account);
	}

	// A known session token (expired or not) or a valid access token ("keycloak_token") -> a new session token.
	private int refresh(HttpExchange ex, Map<String, String> f) throws Exception {
		Session s = find(sessions, false, f.get("token"), ex.getRequestHeaders().getFirst("Token"));
		if (s == null)
			s = find(accessTokens, true, f.get("keycloak_token"));
		return s == null ? error(ex, 403, "unknown token") : newSession(ex, s.account);
	}

	private Session find(Map<String, Session> tokens, boolean unexpired, String... candidates) {
		for (String t : candidates) {
			Session s = t == null ? null : tokens.get(t);
			if (s != null && (!unexpired || s.expires > System.currentTimeMillis()))
				return s;
		}
		return null;
	}

	private int newSession(HttpExchange ex, JSONObject account) throws Exception {
		String token = UUID.randomUUID().toString();
		sessions.put(token, new Session(account));
		return json(ex, 200, new JSONObject().put("token", token));
	}

	private JSONObject sessionAccount(HttpExchange ex) {
		Session s = find(sessions, true, ex.getRequestHeaders().getFirst("Token"));
		return s == null ? null : s.account;
	}

	private static boolean owns(JSONObject account, String packId) throws JSONException {
		JSONArray ids = account.getJSONArray("packs");
		for (int i = 0; i < ids.length(); i++)
			if (ids.getString(i).equals(packId))
				return true;
		return false;
	}

	private JSONObject demoAccount() throws JSONException {
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).optBoolean("demo"))
				return accounts.getJSONObject(i);
		return null;
	}

	// Keys in the order Parser.parseUserData needs: "id" before "projectLst".
	private JSONObject userData(JSONObject account) throws JSONException {
		JSONObject user = new JSONObject();
		for (String k : new String[] {"id", "username", "name", "firstName", "surname", "otherNames"})
			user.put(k, account.get(k));
		JSONArray list = new JSONArray();
		JSONArray ids = account.getJSONArray("packs");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject pack = packs.get(ids.getString(i)), entry = new JSONObject();
			for (String k : new String[] {"id", "description", "projects", "version"})
				entry.put(k, pack.get(k));
			list.put(entry);
		}
		return user.put("projectLst", list);
	}

	// Page n (1-based) of page_size questions; 204 past the last one (the parser fails on an empty array).
	private int questions(HttpExchange ex, JSONObject pack, int page) throws Exception {
		JSONArray all = pack.getJSONArray("questions"), out = new JSONArray();
		int size = pack.getInt("page_size");
		if (page < 1)
			return error(ex, 400, "page starts at 1");
		for (int i = (page - 1) * size; i < Math.min(page * size, all.length()); i++)
			out.put(all.get(i));
		return out.length() == 0 ? send(ex, 204, null, null) : json(ex, 200, out);
	}

	// The pack's exams of one type; [{"id":""}] (saved as nothing) when it has none.
	private int exams(HttpExchange ex, JSONObject pack, String type) throws Exception {
		JSONArray all = pack.getJSONArray("exams"), out = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("type").equals(type))
				out.put(all.get(i));
		return json(ex, 200, out.length() > 0 ? out : new JSONArray().put(new JSONObject().put("id", "")));
	}

	// The products of the packs the user does not have yet.
	private int searchProducts(HttpExchange ex) throws Exception {
		JSONObject account = sessionAccount(ex);
		if (account == null)
			return error(ex, 403, "missing, unknown or expired token");
		JSONArray out = new JSONArray();
		for (int i = 0; i < products.length(); i++)
			if (!owns(account, products.getJSONObject(i).getString("pack")))
				out.put(products.get(i));
		return json(ex, 200, out);
	}

	// One <video> player per id that has a file; unknown ids give nothing.
	private int videoPlayers(HttpExchange ex, String ids) throws IOException {
		StringBuilder html = new StringBuilder();
		for (String id : (ids == null ? "" : ids).split(","))
			if (!id.isEmpty() && dataFile(id) != null)
				html.append("<video controls src=\"").append(base).append("/video/files/").append(id).append("\"></video>");
		return send(ex, 200, "text/html;charset=UTF-8", html.toString().getBytes(UTF_8));
	}

	// registered=0 gives a new app_user_id; 1 and 2 confirm a known one (2 also updates app_version).
	private int registerUser(HttpExchange ex, Map<String, String> q) throws Exception {
		int id;
		if ("0".equals(q.get("registered"))) {
			id = nextAppUserId.getAndIncrement();
			appUsers.put(id, new JSONObject(q).put("tracks", new JSONArray()));
		} else {
			id = Integer.parseInt(q.get("app_user_id"));
			if (!appUsers.containsKey(id))
				return json(ex, 200, new JSONObject().put("error_code", 1).put("message", "unknown app_user_id"));
			if (q.containsKey("app_version"))
				appUsers.get(id).put("app_version", q.get("app_version"));
		}
		return json(ex, 200, new JSONObject().put("error_code", 0).put("data", new JSONObject().put("app_user_id", id)));
	}

	// Form field "actions": a JSON array of track records, kept with the app user.
	private int tracks(HttpExchange ex, int appUserId) throws Exception {
		JSONArray actions = new JSONArray(form(text(ex)).get("actions"));
		JSONObject user = appUsers.get(appUserId);
		if (user == null)
			return json(ex, 200, new JSONObject().put("error_code", 1).put("message", "unknown app_user_id"));
		for (int i = 0; i < actions.length(); i++)
			user.getJSONArray("tracks").put(actions.get(i));
		return json(ex, 200, new JSONObject().put("error_code", 0));
	}

	// data/files/<id>.<ext>
	private File dataFile(String id) {
		File[] found = DATA.resolve("files").toFile().listFiles((dir, name) -> name.startsWith(id + "."));
		return found == null || found.length == 0 ? null : found[0];
	}

	private int file(HttpExchange ex, String id) throws IOException {
		File f = dataFile(id);
		if (f == null)
			return error(ex, 404, "no such resource");
		String type = URLConnection.guessContentTypeFromName(f.getName());
		return send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	// Request body as text, in the charset its Content-Type names (set-device comes as ISO-8859-1).
	private static String text(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type == null ? "" : type);
		return new String(ex.getRequestBody().readAllBytes(), m.find() ? Charset.forName(m.group(1)) : UTF_8);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		return m;
	}

	private static int json(HttpExchange ex, int status, Object body) throws IOException {
		return send(ex, status, "application/json;charset=UTF-8", body.toString().getBytes(UTF_8));
	}

	private static int error(HttpExchange ex, int status, String msg) throws IOException {
		return json(ex, status, "{\"error\":" + JSONObject.quote(msg) + "}");
	}

	private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		return status;
	}
}
