/*
 * Collects the Belvebex endpoint and page URLs, each made of the root from getRoot plus a fixed
 * path. It also holds three helpers the requests and fragments share: the environment JSON sent
 * with account requests, unwrapping the body that ApiTask broadcasts, and OAuth-signing a POST
 * with the stored user's key. Several getters return format strings that callers fill with
 * String.format, in the argument order their comments give. The page URLs that include a user id
 * read it from UserManager at call time.
 */
package com.belvebex.panorama.api;

import android.content.Context;
import android.os.Bundle;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.utils.DeviceProperties;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL builders for the Belvebex API and its web pages, and helpers shared by the requests. Every
 * URL hangs under one root, read from the system property "belvebex.api.root".
 */
public class ApiHelper {
	private static final String DEFAULT_ROOT = "https://www.belvebex.com";

	/**
	 * The API root, read on every call so that a run can point it at another server.
	 */
	private static String getRoot() {
		return System.getProperty("belvebex.api.root", DEFAULT_ROOT);
	}

	public static String getCreateUrl() {
		return getRoot() + "/api/user/create";
	}

	public static String getLoginUrl() {
		return getRoot() + "/api/user/login";
	}

	/** Format with one %s: the email to check. */
	public static String getCheckUrl() {
		// This method inserts nothing; whatever the caller formats into %s lands in the query
		// string as given.
		return getRoot() + "/api/user/check?email=%s";
	}

	public static String getVerifyUrl() {
		return getRoot() + "/api/user/verify";
	}

	public static String getEmailUrl() {
		return getRoot() + "/api/user/email";
	}

	/** Format with %d user id, %s first name, %s last name. */
	public static String getSetNameUrl() {
		// The %d slot needs an integer argument; a String would make String.format throw
		// IllegalFormatConversionException.
		return getRoot() + "/api/user/name?userid=%d&firstname=%s&lastname=%s";
	}

	/** Format with %d user id, %s guid. */
	public static String getEmailPrepUrl() {
		return getRoot() + "/api/share/email?userid=%d&guid=%s";
	}

	/** Format with %d user id, %s guid, %s account ids, %s message, %s caption flag. */
	public static String getShareUrl() {
		// Five arguments in this order; a missing one makes String.format throw
		// MissingFormatArgumentException.
		return getRoot() + "/api/share/social?userid=%d&guid=%s&accounts=%s&message=%s&caption=%s";
	}

	public static String getListShareUrl() {
		return getRoot() + "/api/share/list";
	}

	public static String getAddShareUrl() {
		return getRoot() + "/api/share/add";
	}

	public static String getDeleteShareUrl() {
		return getRoot() + "/api/share/delete";
	}

	public static String getSetAvatarUrl() {
		return getRoot() + "/api/user/avatar";
	}

	public static String getDeviceParametersUrl() {
		return getRoot() + "/api/device/parameters";
	}

	public static String getLaunchPingUrl() {
		return getRoot() + "/api/launch/ping";
	}

	public static String getAndroidPurchaseUrl() {
		return getRoot() + "/api/purchase/android";
	}

	public static String getUploadUrl() {
		return getRoot() + "/api/panorama/upload";
	}

	public static String getWebFeedbackUrl(Context c) {
		return getRoot() + "/feedback";
	}

	public static String getPanoramaUrlWithGuid(Context c, String guid) {
		return getRoot() + "/panorama/" + guid;
	}

	public static String getWebViewPanoramasUrl(Context c) {
		// Example: for user id 42 this is the root followed by /user/42/panoramas.
		return getRoot() + "/user/" + UserManager.getInstance(c).getUserId() + "/panoramas";
	}

	public static String getWebViewAccountUrl(Context c) {
		return getRoot() + "/user/" + UserManager.getInstance(c).getUserId();
	}

	/**
	 * The device and app environment sent with account requests, as a JSON string.
	 */
	public static String getEnvironmentInfo(Context c) {
		DeviceProperties props = DeviceProperties.getInstance();
		JSONObject env = new JSONObject();
		// On a JSONException the fields added so far are still serialized, so the result may lack
		// later fields but is never null.
		try {
			env.put("app_version", props.getAppVersionCode());
			env.put("app_version_name", props.getAppVersionName());
			env.put("device_type", props.getModel());
			env.put("manufacturer", props.getManufacturer());
			env.put("android_version", props.getOsVersion());
			env.put("sdk_version", props.getSdkVersion());
			env.put("language", props.getLanguage());
			env.put("country_code", props.getCountryCode());
			env.put("device_id", props.getAndroidId());
		} catch (JSONException e) {
			PanoLog.e("ApiHelper", "getEnvironmentInfo", e.getMessage());
		}
		return env.toString();
	}

	/**
	 * The response body that ApiTask put in its broadcast, or null when the bundle holds an
	 * exception or nothing.
	 */
	public static String getApiResponseString(Bundle extras) {
		if (extras == null) {
			return null;
		}
		Object response = extras.get("apiResponse");
		// ApiTask stores a String under apiResponse, or something under apiException; any
		// non-String value, a missing key included, falls through to the warning and null.
		if (response instanceof String) {
			return (String) response;
		}
		PanoLog.w("ApiHelper", "getApiResponseString", "No response: " + (response != null ? response : extras.get("apiException")));
		return null;
	}

	/**
	 * OAuth-signs the request with the logged-in user's key and secret, as
	 * ApiTask.executeSignedRequest does.
	 */
	public static void signRequest(HttpPost request, Context c) {
		UserManager um = UserManager.getInstance(c);
		// Throws instead of letting an unsigned request go out when no user is stored.
		if (!um.isLoggedIn()) {
			throw new IllegalStateException("Signed API Requests Require an authorized user");
		}
		// The user's auth key and secret act as the consumer key and secret; no token is set on
		// this consumer.
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(um.getAuthKey(), um.getAuthSecret());
		try {
			// Adds the OAuth header to the given request in place.
			consumer.sign(request);
		} catch (Exception e) {
			// Signpost's checked exceptions are wrapped so callers need no throws clause.
			throw new RuntimeException("Error signing request with OAuth data", e);
		}
	}
}
