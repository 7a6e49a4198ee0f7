/*
 * Lazily created singleton that caches camera intrinsics from a server JSON reply in the default
 * shared preferences and reads them back. setContext must run before any other method, since prefs
 * stays null until then. A stored flag and a next-request time let callers tell whether the cache
 * is filled and when to ask the server again.
 */
package com.belvebex.panorama.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.dataobjects.CameraIntrinsics;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a utility class for handling data and preferences.
 *
 */
public class PanoPreferences {
	
	private static PanoPreferences dataUtilsInstance = null;
	private SharedPreferences prefs;
	
	public static PanoPreferences getInstance() {
		if (dataUtilsInstance == null)
			dataUtilsInstance = new PanoPreferences();
		
		return dataUtilsInstance;
	}
	
	protected PanoPreferences() {}
	
	public void setContext(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean storeCameraIntrinsicsFromServer(JSONObject result) {
		PanoLog.i(this, "storeCameraIntrinsicsFromServer", "Storing server values for intrinsics");
		SharedPreferences.Editor edit = prefs.edit();
		
		try {
			// Every field arrives as a JSON string and is parsed here; a missing key throws
			// JSONException and a non-numeric value NumberFormatException.
			int secondsUntilNextRequest = Integer.parseInt(result.getString("seconds_until_next_request"));
			Calendar calendar = Calendar.getInstance();
			// For seconds_until_next_request 3600 the stored time is now plus 3,600,000 ms, in
			// epoch milliseconds.
			calendar.add(Calendar.SECOND, secondsUntilNextRequest);
			edit.putLong("nextRequestTime", calendar.getTimeInMillis());
			
			edit.putFloat("u_focal_length", Float.parseFloat(result.getString("u_focal_length")));
			
			edit.putFloat("v_focal_length", Float.parseFloat(result.getString("v_focal_length")));
			
			edit.putFloat("u_center", Float.parseFloat(result.getString("u_center")));
			
			edit.putFloat("v_center", Float.parseFloat(result.getString("v_center")));
			
			edit.putFloat("distortion_k1", Float.parseFloat(result.getString("distortion_k1")));
			
			edit.putFloat("distortion_k2", Float.parseFloat(result.getString("distortion_k2")));
			
			edit.putFloat("distortion_p1", Float.parseFloat(result.getString("distortion_p1")));
			
			edit.putFloat("distortion_p2", Float.parseFloat(result.getString("distortion_p2")));
			
			// The flag is staged last, and on any exception nothing staged, the flag included, is
			// committed and the method returns false.
			edit.putBoolean("storedFromServer", true);
			// Returns whether the write to storage succeeded.
			return edit.commit();
		} catch (NumberFormatException e) {
			PanoLog.e(this, "updateFromServer", e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public CameraIntrinsics retrieveStoredCameraIntrinsics() {
		PanoLog.i(this, "retriveStoredCameraIntrinsics", "Retrieving stored camera intrinsics from db");
		CameraIntrinsics cameraIntrinsics = new CameraIntrinsics();
		// Keys never stored read as 0, so isCameraIntrinsicsStored tells a filled cache from
		// defaults.
		cameraIntrinsics.setuFocalLength(prefs.getFloat("u_focal_length", 0));
		cameraIntrinsics.setvFocalLength(prefs.getFloat("v_focal_length", 0));
		cameraIntrinsics.setuCenter(prefs.getFloat("u_center", 0));
		cameraIntrinsics.setvCenter(prefs.getFloat("v_center", 0));
		cameraIntrinsics.setDistortionK1(prefs.getFloat("distortion_k1", 0));
		cameraIntrinsics.setDistortionK2(prefs.getFloat("distortion_k2", 0));
		cameraIntrinsics.setDistortionP1(prefs.getFloat("distortion_p1", 0));
		cameraIntrinsics.setDistortionP2(prefs.getFloat("distortion_p2", 0));
		return cameraIntrinsics;
	}
	
	public boolean isCameraIntrinsicsStored() {
		return prefs.getBoolean("storedFromServer", false);
	}
	
	public long getNextDeviceUpdateTime() {
		// Defaults to 0, the epoch, when nothing is stored, so any current time is past it.
		return prefs.getLong("nextRequestTime", 0);
	}

}
