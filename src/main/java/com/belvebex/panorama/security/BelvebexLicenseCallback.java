/*
 * Receives the licensing library's verdict, records it on the shared DeviceProperties and colours
 * a status TextView. It then pings and, for a logged-in user whose purchase is not yet verified,
 * forwards the last raw server response to Licensing.passRawServerResponse. allow, dontAllow and
 * applicationError only post a message, and all UI and follow-up work runs in the handler on the
 * thread whose Looper the callback was built on. saveRawServerResponse keeps the raw response in
 * static fields, so the latest values are shared by every instance and read back through
 * getMostRecentSignatureData.
 */
package com.belvebex.panorama.security;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.belvebex.panorama.LaunchActions;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.utils.DeviceProperties;

public class BelvebexLicenseCallback implements LicenseCheckerCallback {

	private Context			context;
	private TextView		licensingIndicator;
	
	/**
	 * These are static, so whatever any instance saved last is what getMostRecentSignatureData
	 * returns. Until a response is saved they hold 0 and null.
	 */
	private static int		responseCode;
	private static String	signedData;
	private static String	signature;
	
	private static final int ALLOW = 0;
	private static final int DONT_ALLOW = 1;
	private static final int ERROR = 2;
	
	/**
	 * Callback from license checking.  
	 * handler deals with UI updating.
	 */
	private Handler			handler	= new Handler() {
										// The no-argument Handler binds to the Looper of the
										// thread that constructs this callback, so the TextView is
										// touched on that thread even when the library reports
										// from elsewhere.
										@Override
										public void handleMessage(Message msg) {
											DeviceProperties props = DeviceProperties.getInstance();
											// A what outside the three codes changes neither
											// colour nor DeviceProperties, but still reaches the
											// ping and purchase check below.
											switch(msg.what) {
												case ALLOW:
													licensingIndicator.setTextColor(Color.GREEN);
													props.setLicensed("LICENSED");
													break;
												case DONT_ALLOW:
													licensingIndicator.setTextColor(Color.RED);
													props.setLicensed("NOT_LICENSED");
													break;
												case ERROR:
													licensingIndicator.setTextColor(Color.YELLOW);
													props.setLicensed("LICENSE_ERROR");
													break;												
											}
											LaunchActions.launchPing(context);
											
											// Purchase data is sent only for a logged-in user who
											// is not yet verified. Otherwise the result just
											// updates the indicator and DeviceProperties.
											if(UserManager.getInstance(context).isLoggedIn() && ! UserManager.getInstance(context).isPurchaseVerified()) {
												Bundle signatureData = getMostRecentSignatureData();
												// These locals shadow the static fields and are read
												// back through the Bundle keys written in
												// getMostRecentSignatureData.
												int responseCode = signatureData.getInt("response_code");
												String signature = signatureData.getString("signature");
												String signedData = signatureData.getString("signed_data");
												Licensing.passRawServerResponse(context, responseCode, signedData, signature, new Handler());
											}
										}
									};

	/**
	 * Constructor for licensing callback.
	 */
	public BelvebexLicenseCallback(Context _context, TextView _licensingIndicator) {
		context = _context;
		licensingIndicator  = _licensingIndicator;
	}
	
	@Override
	public void allow(int reason) {
		PanoLog.e(this, "OCCIPITALLICENSE", "Allow");
		handler.sendMessage(handler.obtainMessage(ALLOW));
	}

	@Override
	public void dontAllow(int reason) {
		PanoLog.e(this, "OCCIPITALLICENSE", "Don't allow");
		handler.sendMessage(handler.obtainMessage(DONT_ALLOW));
	}

	@Override
	public void applicationError(int errorCode) {
		PanoLog.e(this, "OCCIPITALLICENSE", "Application error: " + errorCode);
		handler.sendMessage(handler.obtainMessage(ERROR));	
	}
	
	@Override
	public void saveRawServerResponse(int responseCode, String signedData, String signature) {
		BelvebexLicenseCallback.responseCode = responseCode;
		BelvebexLicenseCallback.signedData = signedData;
		BelvebexLicenseCallback.signature = signature;
	}
	
	public static Bundle getMostRecentSignatureData() {
		Bundle signatureData = new Bundle();
		signatureData.putInt("response_code", responseCode);
		signatureData.putString("signed_data", signedData);
		signatureData.putString("signature", signature);
		return signatureData;
	}

}
