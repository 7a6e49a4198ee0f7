/*
 * Sends the app's launch-time requests to the server and handles what comes back. launchPing
 * builds a JSON body from device properties, the latest license-check data and, for a logged-in
 * user, the user id, then sends it signed or unsigned depending on login state.
 * retrieveDeviceParmeters asks for camera parameters only after the stored next-update time has
 * passed. Each sender then registers the one shared static receiver for its action string.
 * onReceive pulls the response text from the intent and dispatches on the action; an accepted
 * device-parameter reply is stored in LocalDatastore.
 */
package com.belvebex.panorama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.GetDeviceParametersRequest;
import com.belvebex.panorama.api.LaunchPingRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.security.BelvebexLicenseCallback;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General API calls in launch flow. Send Ping, request parameter updates, etc.
 */
public class LaunchActions {
	
	
	/**
	 * A single receiver instance serves both actions. It picks a handler by comparing the intent
	 * action with the same literal strings passed to ApiTask and registerResponseReceiver, so all
	 * three places must use identical spelling. Any other action is only logged.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String response = ApiHelper.getApiResponseString(intent.getExtras());
			String action = intent.getAction();
			if(action.equals("com.belvebex.panorama.ACTION_DEVICEPARAMETERS")) processDeviceParametersResponse(context, response);
			else if(action.equals("com.belvebex.panorama.ACTION_LAUNCHPING")) processLaunchPingsResponse(response);
			else PanoLog.e("LaunchActions", "BroadcastReciever", "Unknown Action recieved in Broadcast Reciever");

		}
	};

	/**
	 * The JSON keys here form the ping body the server reads. user_id is added only when a user is
	 * logged in, so anonymous pings carry no such key.
	 */
	public static void launchPing(Context context) {
		DeviceProperties deviceProps = DeviceProperties.getInstance();
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("app_version", deviceProps.getAppVersionCode());
			jsonObj.put("app_version_name", deviceProps.getAppVersionName());
			jsonObj.put("device_type", deviceProps.getModel());
			jsonObj.put("android_version", deviceProps.getOsVersion());
			jsonObj.put("language", deviceProps.getLanguage());
			jsonObj.put("country_code", deviceProps.getCountryCode());
			jsonObj.put("device_id", deviceProps.getAndroidId());
			jsonObj.put("license_status", deviceProps.getLicenseStatus());		
			// This bundle holds the result of the most recent license check. Its entries are
			// copied under new names, so "signature" is sent as "signature_base64".
			Bundle bundle = BelvebexLicenseCallback.getMostRecentSignatureData();
			if (UserManager.getInstance(context).isLoggedIn()) jsonObj.put("user_id", UserManager.getInstance(context).getUserId());
			jsonObj.put("response_code", bundle.get("response_code"));
			jsonObj.put("signed_data", bundle.get("signed_data"));
			jsonObj.put("signature_base64", bundle.get("signature"));
			LaunchPingRequest launchPingRequest = new LaunchPingRequest(jsonObj);
			// A logged-in user gets a signed request using the caller's context. Otherwise the
			// request is sent unsigned with the application context from PanoApp.
			if (UserManager.getInstance(context).isLoggedIn()){
				ApiTask.executeSignedRequest(launchPingRequest, context, "com.belvebex.panorama.ACTION_LAUNCHPING");
			}
				else
			{
				ApiTask.executeRequest(launchPingRequest, PanoApp.getContext(), "com.belvebex.panorama.ACTION_LAUNCHPING");
			}
			// Registration always uses PanoApp's application context, not the caller's.
			registerResponseReceiver("com.belvebex.panorama.ACTION_LAUNCHPING");
		} catch (JSONException e) {
			PanoLog.e("LaunchActions", "launchPing", "JSON Exception");
		}
	}
	
	/**
	 * A request goes out only when the current time is strictly later than the stored next-update
	 * time. For example, with a stored value of 5000, a call at 5000 does nothing and a call at
	 * 5001 sends the request.
	 */
	public static void retrieveDeviceParmeters() {
		LocalDatastore localDatastore = LocalDatastore.getInstance();
		long nextUpdate = localDatastore.getNextDeviceUpdateTime();
		PanoLog.d("LaunchActions","getDeviceParameters", "Current time: " + System.currentTimeMillis() + " Update time: " + nextUpdate);
		
		if(System.currentTimeMillis() > nextUpdate) {
			DeviceProperties deviceProps = DeviceProperties.getInstance();
			GetDeviceParametersRequest deviceParamRequest = new GetDeviceParametersRequest(deviceProps.getModel(), 
					deviceProps.getManufacturer(), deviceProps.getBrand(),
					deviceProps.getProduct(), deviceProps.getSupportedPreviewSizes(),
					deviceProps.getHorizontalViewAngle(), deviceProps.getVerticalViewAngle(), 
					deviceProps.getAndroidId(), deviceProps.getOsVersion());
			ApiTask.executeRequest(deviceParamRequest, PanoApp.getContext(), "com.belvebex.panorama.ACTION_DEVICEPARAMETERS");
			registerResponseReceiver("com.belvebex.panorama.ACTION_DEVICEPARAMETERS");
		}
	}

	/**
	 * Each call registers the shared receiver with a filter matching only the given action.
	 */
	private static void registerResponseReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions require the
		// sender to hold the app's signature permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PanoApp.getContext().registerReceiver(LaunchActions.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			PanoApp.getContext().registerReceiver(LaunchActions.receiver, filter, PanoApp.BROADCAST_PERMISSION, null);
		}
	}
	
	/**
	 * A null response is logged and dropped. A status other than "ok" (compared
	 * case-insensitively) or a device of "UNKNOWN" is logged, and nothing is stored. Otherwise the
	 * whole JSON object is handed to LocalDatastore. A missing "status" or "device" key makes
	 * getString throw, and the resulting JSONException is printed.
	 */
	private static void processDeviceParametersResponse(Context context, String response) {
		if(response == null) {
			PanoLog.e("LaunchActions","processDeviceParametersResponse", "Response: NULL");
			return;
		}
		
		PanoLog.i("LaunchActions","processDeviceParametersResponse", response);
		try {
			JSONObject jsonObj = new JSONObject(response);
			String status = jsonObj.getString("status");
			if(!status.equalsIgnoreCase("ok")) {
				PanoLog.w("LaunchActions","processDeviceParametersResponse", "Status: " + status);
			} else {
				String device = jsonObj.getString("device");
				// Unlike the status check, this comparison is case-sensitive, so only the exact
				// string "UNKNOWN" is rejected.
				if(device.equals("UNKNOWN")) {
					PanoLog.w("LaunchActions","processDeviceParametersResponse", "Recieved unknown device type");
				} else {
					PanoLog.i("LaunchActions","processDeviceParametersResponse", "Recieved parameters for " + device);
					LocalDatastore localDatastore = LocalDatastore.getInstance();
					if(!localDatastore.storeCameraIntrinsicsFromServer(jsonObj)){
						PanoLog.e("LaunchActions", "processDeviceParameters", "Unable to store device parameters from server");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static void processLaunchPingsResponse(String response){

	}
}
