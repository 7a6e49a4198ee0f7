/*
 * Stand-in for the Facebook SDK's Facebook sign-in class (a sign-in service, not rebuilt): authorize
 * completes at once for the phone's one Facebook user with a new access token each time. The token
 * names that user ("fb.<user>.<session>"), so that the Belvebex API stand-in can tell whom it belongs
 * to, as a real server asks Facebook.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.UUID;

public class Facebook {
	/** The one Facebook user of this phone. */
	private static final String USER = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);

	private String accessToken;

	/**
	 * The SDK keeps appId; this stub ignores it.
	 */
	public Facebook(String appId) {
	}

	/**
	 * Signs the user in and reports the token to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// permissions and activityCode are ignored, and no dialog opens, unlike the SDK.
		accessToken = "fb." + USER + "." + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String logout(Context context) {
		// The SDK also asks the server to end the session here.
		accessToken = null;
		return "true";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
