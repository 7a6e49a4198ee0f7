/*
 * Stand-in for the Facebook SDK's Facebook sign-in class (a sign-in service, not rebuilt): authorize
 * completes at once with a newly generated access token, which the Belvebex API stand-in accepts as
 * a Facebook identity.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs the user in and reports the token to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = "fb-" + appId.hashCode() + "-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String logout(Context context) {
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
