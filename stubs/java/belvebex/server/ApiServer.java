/*
 * Stand-in for the Belvebex API server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server, bound to 127.0.0.1 on a free port. It serves every endpoint the app's
 * ApiHelper names and keeps users, sharing accounts, uploads and avatars in memory; every answer
 * is worked out from the request and that state. Signed requests are told apart by their OAuth
 * consumer key, which is the user's key. The Android purchase (licence) verification never
 * verifies. Under /twitter it also stands in for Twitter's three OAuth 1.0a endpoints.
 */
package belvebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	private static final int SERVICE_TWITTER = 3;
	private static final int SERVICE_FACEBOOK = 4;

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	/** Twitter request tokens → secret, verifier and the access token they turn into. */
	private final Map<String, String[]> twitterRequests = new HashMap<String, String[]>();
	/** Twitter access tokens → secret and screen name. */
	private final Map<String, String[]> twitterAccess = new HashMap<String, String[]>();
	/** The one Twitter user who signs in through the stand-in: access token, secret, name. */
	private String[] twitterUser;
	private final List<Request> launchPings = Collections.synchronizedList(new ArrayList<Request>());
	private final List<Request> purchaseChecks = Collections.synchronizedList(new ArrayList<Request>());
	private final List<Request> deviceRequests = Collections.synchronizedList(new ArrayList<Request>());
	private int nextUserId = 1;
	private int nextAccountId = 1;

	/** One user of the stand-in, with the fields the app's UserManager reads. */
	public static class User {
		public int id;
		public String email, password, firstname, lastname, key, secret, confirmCode;
		public boolean verified;
		public byte[] avatar;
		public String avatarUrl = "";
		public int panoramas;
		public final List<JSONObject> accounts = new ArrayList<JSONObject>();
	}

	/** An upload in progress or done: chunk number → the bytes received for it. */
	public static class Upload {
		public int userId;
		public int count;
		public boolean finished;
		public final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
	}

	/** A request as the stand-in read it: form and query fields, multipart files, the signer. */
	public static class Request {
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> oauth = new HashMap<String, String>();
		public User signer;
	}

	private ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static ApiServer start() throws IOException {
		return new ApiServer();
	}

	public void stop() {
		server.stop(0);
	}

	/** The root that belvebex.api.root is to be set to. */
	public String getRoot() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The root that belvebex.twitter.root is to be set to. */
	public String getTwitterRoot() {
		return getRoot() + "/twitter";
	}

	public List<Request> getLaunchPings() {
		return launchPings;
	}

	public List<Request> getPurchaseChecks() {
		return purchaseChecks;
	}

	public List<Request> getDeviceRequests() {
		return deviceRequests;
	}

	public synchronized User findUser(String email) {
		for (User u : users.values()) {
			if (email.equals(u.email)) {
				return u;
			}
		}
		return null;
	}

	public synchronized Upload getUpload(String guid) {
		return uploads.get(guid);
	}

	/** The link of the mail that confirms a user's email address. */
	public synchronized String getConfirmLink(String email) {
		User u = findUser(email);
		return getRoot() + "/api/user/confirm?userid=" + u.id + "&code=" + u.confirmCode;
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json";
		byte[] body;
		try {
			Request req = read(ex);
			String path = ex.getRequestURI().getPath();
			Object answer;
			synchronized (this) {
				answer = route(path, req, ex);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/jpeg";
			} else if (answer instanceof JSONObject) {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else if (answer == null) {
				code = 404;
				body = "{\"status\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
			} else {
				String text = (String) answer;
				if (text.startsWith("redirect:")) {
					ex.getResponseHeaders().add("Location", text.substring(9));
					ex.sendResponseHeaders(302, -1);
					ex.close();
					return;
				}
				type = "application/x-www-form-urlencoded";
				body = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refused e) {
			code = e.code;
			body = ("{\"status\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 500;
			body = ("{\"status\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** An answer with an HTTP error status. */
	private static class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refused(int code, String status) {
			super(status);
			this.code = code;
		}
	}

	private Object route(String path, Request req, HttpExchange ex) throws Exception {
		switch (path) {
		case "/api/user/create": return create(req);
		case "/api/user/login": return login(req);
		case "/api/user/check": return check(req.fields.get("email"));
		case "/api/user/verify": return status("ok").put("email_verified", own(req).verified);
		case "/api/user/confirm": return confirm(req);
		case "/api/user/email": return changeEmail(req);
		case "/api/user/name": return setName(req);
		case "/api/user/avatar": return setAvatar(req);
		case "/api/device/parameters": deviceRequests.add(req); return deviceParameters(req);
		case "/api/launch/ping": launchPings.add(req); return status("ok");
		case "/api/purchase/android": return purchase(req);
		case "/api/share/list": return status("ok").put("accounts", new JSONArray(own(req).accounts));
		case "/api/share/add": return addSharing(req);
		case "/api/share/delete": return deleteSharing(req);
		case "/api/share/social": return share(req);
		case "/api/share/email": return shareEmail(req);
		case "/api/panorama/upload": return upload(req);
		case "/twitter/oauth/request_token": return twitterRequestToken(req);
		case "/twitter/oauth/authorize": return twitterAuthorize(req);
		case "/twitter/oauth/access_token": return twitterAccessToken(req);
		default:
			if (path.startsWith("/avatars/")) {
				User u = users.get(Integer.parseInt(path.substring(9, path.indexOf('.'))));
				return u == null ? null : u.avatar;
			}
			return null;
		}
	}

	private static JSONObject status(String status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	/** The signing user; a request for another user's id is refused. */
	private User own(Request req) {
		if (req.signer == null) {
			throw new Refused(401, "unauthorized");
		}
		String userid = req.fields.get("userid");
		if (userid != null && Integer.parseInt(userid) != req.signer.id) {
			throw new Refused(403, "forbidden");
		}
		return req.signer;
	}

	private JSONObject userJson(User u) throws JSONException {
		return status("ok").put("userid", u.id).put("email", u.email == null ? "" : u.email)
				.put("belvebex_key", u.key).put("belvebex_secret", u.secret)
				.put("firstname", u.firstname).put("lastname", u.lastname)
				.put("email_verified", u.verified).put("default_avatar", u.avatar == null)
				.put("avatar_url", u.avatarUrl).put("panoramas", u.panoramas).put("storage_credits", 0)
				.put("android_paid_app_purchase_validated", false)
				.put("sharing_accounts", new JSONArray(u.accounts));
	}

	private static String serviceName(int service) {
		return service == SERVICE_TWITTER ? "twitter" : "facebook";
	}

	/** Whom a token stands for: a Facebook token names its user, a Twitter token is its user's own. */
	private static String holder(String token) {
		String[] parts = token.split("\\.");
		return parts.length == 3 && "fb".equals(parts[0]) ? parts[1] : token;
	}

	/** The user whose login account of this service belongs to the token's holder, or null. */
	private User findByToken(String service, String token) {
		for (User u : users.values()) {
			for (JSONObject a : u.accounts) {
				if (service.equals(a.optString("service")) && "auth".equals(a.optString("usage"))
						&& holder(token).equals(holder(a.optString("token")))) {
					return u;
				}
			}
		}
		return null;
	}

	private JSONObject account(String service, String token, String usage) throws JSONException {
		String[] twitter = twitterAccess.get(token);
		String username = twitter != null ? "@" + twitter[1] : service + " user " + holder(token).hashCode() % 1000;
		return new JSONObject().put("accountid", nextAccountId++).put("service", service)
				.put("username", username).put("usage", usage).put("token", token);
	}

	private Object create(Request req) throws JSONException {
		String service = req.fields.get("service");
		String first = req.fields.getOrDefault("firstname", ""), last = req.fields.getOrDefault("lastname", "");
		User u = new User();
		if ("belvebex".equals(service)) {
			String email = req.fields.getOrDefault("email", "");
			if (!EMAIL.matcher(email).matches() || req.fields.getOrDefault("password", "").isEmpty()) {
				return status("invalid");
			}
			if (findUser(email) != null) {
				return status("exists");
			}
			u.email = email;
			u.password = req.fields.get("password");
		} else if ("twitter".equals(service) || "facebook".equals(service)) {
			String token = req.fields.getOrDefault("access_token", "");
			if (token.isEmpty()) {
				return status("invalid");
			}
			if (findByToken(service, token) != null) {
				return status("exists");
			}
			u.verified = true;
			u.accounts.add(account(service, token, "auth"));
		} else {
			return status("invalid");
		}
		if (first.trim().isEmpty() || last.trim().isEmpty()) {
			return status("invalid");
		}
		u.id = nextUserId++;
		u.firstname = first;
		u.lastname = last;
		u.key = token();
		u.secret = token();
		u.confirmCode = token();
		users.put(u.id, u);
		return userJson(u);
	}

	private Object login(Request req) throws JSONException {
		String service = req.fields.get("service");
		User u;
		if ("belvebex".equals(service)) {
			u = findUser(req.fields.getOrDefault("email", ""));
			if (u != null && !u.password.equals(req.fields.get("password"))) {
				return status("invalid_password");
			}
		} else {
			u = findByToken(String.valueOf(service), req.fields.getOrDefault("access_token", ""));
		}
		return u == null ? status("not_found") : userJson(u);
	}

	private Object check(String email) throws JSONException {
		if (email == null || !EMAIL.matcher(email).matches()) {
			return status("invalid");
		}
		return status(findUser(email) == null ? "ok" : "exists");
	}

	private Object confirm(Request req) throws JSONException {
		User u = users.get(Integer.parseInt(req.fields.getOrDefault("userid", "0")));
		if (u == null || !u.confirmCode.equals(req.fields.get("code"))) {
			return status("invalid");
		}
		u.verified = true;
		return status("ok");
	}

	private Object changeEmail(Request req) throws JSONException {
		User u = own(req);
		String email = req.fields.getOrDefault("email", "");
		if (!EMAIL.matcher(email).matches()) {
			return status("invalid");
		}
		User other = findUser(email);
		if (other != null && other != u) {
			return status("exists");
		}
		u.email = email;
		u.verified = false;
		return status("ok").put("email", email);
	}

	private Object setName(Request req) throws JSONException {
		User u = own(req);
		u.firstname = req.fields.getOrDefault("firstname", u.firstname);
		u.lastname = req.fields.getOrDefault("lastname", u.lastname);
		return userJson(u);
	}

	private Object setAvatar(Request req) throws JSONException {
		User u = own(req);
		byte[] jpeg = req.files.get("avatar");
		String service = req.fields.get("service");
		if (jpeg == null && service != null) {
			for (JSONObject a : u.accounts) {
				if (service.equals(a.optString("service"))) {
					// The linked account's picture: a copy of the account's name as the image data
					jpeg = a.optString("username").getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		if (jpeg == null) {
			return status("invalid");
		}
		u.avatar = jpeg;
		u.avatarUrl = getRoot() + "/avatars/" + u.id + ".jpg";
		return status("ok").put("avatar_url", u.avatarUrl);
	}

	/**
	 * Camera intrinsics of a pinhole camera with the posted horizontal view angle, for the
	 * largest posted preview width up to 640; an impossible angle gives the UNKNOWN device.
	 */
	private Object deviceParameters(Request req) throws JSONException {
		double angle;
		try {
			angle = Double.parseDouble(req.fields.getOrDefault("horizontalViewAngle", ""));
		} catch (NumberFormatException e) {
			angle = -1;
		}
		if (!(angle > 0 && angle < 180)) {
			return status("ok").put("device", "UNKNOWN");
		}
		int width = 640, height = 480;
		for (String size : req.fields.getOrDefault("supportedResolutions", "").split(";")) {
			String[] wh = size.split("x");
			if (wh.length == 2 && wh[0].matches("\\d+") && wh[1].matches("\\d+")) {
				int w = Integer.parseInt(wh[0]);
				if (w <= 640 && w >= width || width == 640 && w == 640) {
					width = w;
					height = Integer.parseInt(wh[1]);
				}
			}
		}
		double focal = width / 2.0 / Math.tan(Math.toRadians(angle) / 2);
		return status("ok").put("device", req.fields.getOrDefault("model", "UNKNOWN"))
				.put("seconds_until_next_request", "86400")
				.put("u_focal_length", String.valueOf((float) focal)).put("v_focal_length", String.valueOf((float) focal))
				.put("u_center", String.valueOf(width / 2f)).put("v_center", String.valueOf(height / 2f))
				.put("distortion_k1", "0.0").put("distortion_k2", "0.0")
				.put("distortion_p1", "0.0").put("distortion_p2", "0.0");
	}

	/**
	 * The purchase verification: the licence response can never be verified here, since the
	 * licence stand-in signs nothing, so the answer is the response code the client sent, or -1.
	 */
	private Object purchase(Request req) throws JSONException {
		own(req);
		purchaseChecks.add(req);
		String code = req.fields.getOrDefault("response_code", "");
		boolean signed = !req.fields.getOrDefault("signature_base64", "").isEmpty();
		return status("ok").put("verified_response_code", signed && !"0".equals(code) ? code : "-1");
	}

	private Object addSharing(Request req) throws JSONException {
		User u = own(req);
		int service = Integer.parseInt(req.fields.getOrDefault("service", "0"));
		String token = req.fields.getOrDefault("access_token", "");
		if ((service != SERVICE_TWITTER && service != SERVICE_FACEBOOK) || token.isEmpty()) {
			return status("invalid");
		}
		u.accounts.add(account(serviceName(service), token, "share"));
		return status("ok");
	}

	private Object deleteSharing(Request req) throws JSONException {
		User u = own(req);
		int accountid = Integer.parseInt(req.fields.getOrDefault("accountid", "0"));
		for (JSONObject a : u.accounts) {
			if (a.optInt("accountid") == accountid) {
				u.accounts.remove(a);
				return status("ok");
			}
		}
		return status("not_found");
	}

	private Upload ownUpload(User u, String guid) {
		Upload up = uploads.get(guid);
		return up != null && up.finished && up.userId == u.id ? up : null;
	}

	private Object share(Request req) throws JSONException {
		User u = own(req);
		if (ownUpload(u, req.fields.getOrDefault("guid", "")) == null) {
			return status("not_found");
		}
		JSONArray success = new JSONArray(), failed = new JSONArray();
		for (String id : req.fields.getOrDefault("accounts", "").split(",")) {
			boolean owned = false;
			for (JSONObject a : u.accounts) {
				owned |= String.valueOf(a.optInt("accountid")).equals(id.trim());
			}
			(owned ? success : failed).put(new JSONObject().put("accountid", id.trim()));
		}
		return status("ok").put("success", success).put("failed", failed);
	}

	private Object shareEmail(Request req) throws JSONException {
		User u = own(req);
		String guid = req.fields.getOrDefault("guid", "");
		if (ownUpload(u, guid) == null) {
			return status("not_found");
		}
		String link = getRoot() + "/panorama/" + guid;
		return status("ok").put("email_body", u.firstname + " " + u.lastname
				+ " shared a 360 panorama with you: <a href=\"" + link + "\">" + link + "</a>");
	}

	/**
	 * Takes one chunk of an upload after checking its MD5; answers incomplete with the chunk
	 * numbers still expected, ok once all count chunks are in, already_uploaded after that.
	 */
	private Object upload(Request req) throws Exception {
		User u = own(req);
		String guid = req.fields.getOrDefault("guid", "");
		Upload up = uploads.get(guid);
		if (up != null && up.finished) {
			return status("already_uploaded");
		}
		int count = Integer.parseInt(req.fields.getOrDefault("count", "0"));
		if (up == null || up.count != count) {
			up = new Upload();
			up.userId = u.id;
			up.count = count;
			uploads.put(guid, up);
		}
		for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
			String number = file.getKey().substring("chunk_".length());
			if (md5(file.getValue()).equals(req.fields.get("checksum_chunk_" + number))) {
				up.chunks.put(Integer.valueOf(number), file.getValue());
			}
		}
		TreeSet<Integer> expected = new TreeSet<Integer>();
		for (int i = 0; i < count; i++) {
			if (!up.chunks.containsKey(i)) {
				expected.add(i);
			}
		}
		if (count > 0 && expected.isEmpty()) {
			up.finished = true;
			u.panoramas++;
			return status("ok").put("url", getRoot() + "/panorama/" + guid);
		}
		return status("incomplete").put("expected", new JSONArray(expected));
	}

	/**
	 * Twitter checks the request's OAuth signature against the app's consumer secret and refuses
	 * unknown consumer keys. Here any consumer key passes as long as one and a callback are sent,
	 * and the signature is never looked at.
	 */
	private Object twitterRequestToken(Request req) {
		String callback = req.oauth.get("oauth_callback");
		if (req.oauth.get("oauth_consumer_key") == null || callback == null) {
			throw new Refused(401, "unauthorized");
		}
		String token = token();
		twitterRequests.put(token, new String[] { token(), callback, token(), null });
		return "oauth_token=" + token + "&oauth_token_secret=" + twitterRequests.get(token)[0]
				+ "&oauth_callback_confirmed=true";
	}

	/** The page the user authorizes on; here it grants at once and sends the browser back. */
	private Object twitterAuthorize(Request req) {
		String token = req.fields.getOrDefault("oauth_token", "");
		String[] pending = twitterRequests.get(token);
		if (pending == null) {
			throw new Refused(401, "unauthorized");
		}
		// A callback of oob makes Twitter show the user a PIN instead of redirecting. Here it
		// still becomes a redirect to oob followed by the query.
		return "redirect:" + pending[1] + "?oauth_token=" + token + "&oauth_verifier=" + pending[2];
	}

	/**
	 * Only the request token and its verifier are checked here. Twitter would also check the OAuth
	 * signature of this request.
	 */
	private Object twitterAccessToken(Request req) {
		String token = req.oauth.getOrDefault("oauth_token", "");
		String[] pending = twitterRequests.remove(token);
		if (pending == null || !pending[2].equals(req.oauth.get("oauth_verifier"))) {
			throw new Refused(401, "unauthorized");
		}
		// Twitter gives the same user the same token for an app each time
		if (twitterUser == null) {
			// Unlike Twitter, every sign-in becomes this one fixed user, tweeter1, whoever
			// authorized. The user_id sent is the hash code of the access token, not an account's
			// own id.
			twitterUser = new String[] { token(), token(), "tweeter1" };
			twitterAccess.put(twitterUser[0], new String[] { twitterUser[1], twitterUser[2] });
		}
		return "oauth_token=" + twitterUser[0] + "&oauth_token_secret=" + twitterUser[1] + "&user_id="
				+ twitterUser[0].hashCode() + "&screen_name=" + twitterUser[2];
	}

	private String token() {
		return new java.math.BigInteger(96, random).toString(36);
	}

	private static String md5(byte[] data) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Reads query, form or multipart fields, and the OAuth header with the user it names. */
	private Request read(HttpExchange ex) throws IOException {
		Request req = new Request();
		parseForm(ex.getRequestURI().getRawQuery(), "UTF-8", req.fields);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			java.util.regex.Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(type);
			if (boundary.find()) {
				parseMultipart(body, boundary.group(1), req);
			}
		} else if (body.length > 0) {
			// A form is decoded in the charset its request names, else in HTTP's default ISO-8859-1
			java.util.regex.Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(String.valueOf(type));
			parseForm(new String(body, StandardCharsets.ISO_8859_1), charset.find() ? charset.group(1) : "ISO-8859-1", req.fields);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2) {
					req.oauth.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
				}
			}
			String key = req.oauth.get("oauth_consumer_key");
			synchronized (this) {
				for (User u : users.values()) {
					if (u.key.equals(key)) {
						req.signer = u;
					}
				}
			}
		}
		return req;
	}

	private static void parseForm(String text, String charset, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			java.util.regex.Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			if (headers.contains("filename=")) {
				req.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				req.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
