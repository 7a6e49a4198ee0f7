package com.belvebex.panorama.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.UserManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Licensing {
	
	//Key used for licensing
	private static final String	BASE64_PUBLIC_KEY	= "YOUR_BASE64_PUBLIC_KEY";

	//placeholder salt
	private static final byte[]	SALT	= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
												0, 0, 0, 0, 0 };
	
	/**
     * Check the license of the application.
     * @param licensingIndicator UI element to indicate licensing status
     */
    public static void checkLicense(Context context, TextView licensingIndicator) {
		
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Construct the LicenseCheckerCallback. The library calls this when finished
        // performing the policy checks.
        BelvebexLicenseCallback mLicenseCheckerCallback = new BelvebexLicenseCallback(context, licensingIndicator);
        
        // Construct the LicenseChecker with a policy.
        LicenseChecker mChecker = new LicenseChecker(context, new StrictPolicy(), BASE64_PUBLIC_KEY);
        // Runs asynchronously. The outcome arrives later through BelvebexLicenseCallback, not as
        // a return value.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
	
	
	/**
	 * Pass information about purchase verification to the server.  
	 */
	public static void passRawServerResponse(Context context, int responseCode, String signedData, String signature, final Handler handler) {
		PanoLog.i("Licensing", "passRawServerResponse", "Response code: " + responseCode + " Signed Data: " + signedData + " Signature: " + signature);
		HttpPost request = new HttpPost(ApiHelper.getAndroidPurchaseUrl());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", String.valueOf(UserManager.getInstance(context).getUserId())));
		params.add(new BasicNameValuePair("response_code", responseCode+""));
		params.add(new BasicNameValuePair("signed_data", signedData));
		params.add(new BasicNameValuePair("signature_base64", signature));
		try {
			request.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The reply is picked up by the receiver below, which listens for this same action string,
		// so both strings must stay identical.
		ApiTask.executeSignedRequest(request, context, "com.belvebex.panorama.ACTION_LICENSINGRESPONSE");
		
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// One answer per request: the receiver goes once its answer is in.
				context.unregisterReceiver(this);
				// Every path below sends exactly one message. arg1 is 1 only when the server's
				// verified_response_code is "0", and 0 otherwise.
				Message msg = handler.obtainMessage();
				/**
				 * onReceive is where app changes state based on validation of purchase
				 */
				String response = ApiHelper.getApiResponseString(intent.getExtras());
				// A missing response string counts as unverified.
				if (response == null) {
					msg.arg1 = 0;
					msg.sendToTarget();
				} else {
					try {
						JSONObject result = new JSONObject(response);
						PanoLog.i(this, "onReceive", result.toString(2));
						
						// The value is unused, but getString throws when "status" is absent. A
						// reply without it therefore ends in the catch with arg1 set to 0.
						result.getString("status");
						
						//verified_response code -> 0 is success
						String verifiedResponseCode = result.getString("verified_response_code");
						// Compared as text, so a code such as "00" counts as failure.
						if(verifiedResponseCode.equals("0")) {
							msg.arg1 = 1;
						} else {
							msg.arg1 = 0;
						}

						msg.sendToTarget();
					} catch (JSONException e) {
						// Malformed JSON or a missing key is treated as unverified.
						msg.arg1 = 0;
						msg.sendToTarget();
					}
				}
			}
		};
		
		context.registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_LICENSINGRESPONSE"));
	}

}
