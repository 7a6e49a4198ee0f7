/*
 * Keeps small per-panorama and per-device records in Android SharedPreferences. Separate private
 * preference files record which panoramas were saved, which ones the current user uploaded, and
 * where each panorama's flat image and gallery thumbnail are stored. The default preferences hold
 * camera intrinsics and the next time to ask the server for them. A single lazily created instance
 * is shared through getInstance; its constructor needs PanoApp's context and the UserManager
 * instance. Intrinsics come in through storeCameraIntrinsicsFromServer, which writes all values in
 * one commit. They go out through retrieveStoredCameraIntrinsics, and isCameraIntrinsicsStored
 * tells callers whether a server set was ever committed.
 */
package com.belvebex.panorama.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.dataobjects.CameraIntrinsics;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDatastore {
	private static final String SAVE_PREFS = "savedPanoramas";
	private static final String UPLOAD_PREFS = "uploadedPanoramas";
	private static final String FLAT_LOCATIONS = "flatImageLocations";
	private static final String GALLERY_THUMBNAIL_LOCATIONS = "galleryThumbnailLocations";

	private SharedPreferences appPrefsStore;

	private SharedPreferences saveStore;
	private SharedPreferences uploadStore;
	private SharedPreferences flatLocationStore;
	private SharedPreferences galleryThumbnailLocationStore;

	static private LocalDatastore localDatastore;

	/**
	 * Creates the instance on the first call and returns the same one afterwards. Creation opens
	 * all the preference files, so PanoApp's context must already be available.
	 */
	static public LocalDatastore getInstance() {
		if (localDatastore == null) {
			localDatastore = new LocalDatastore();
		}
		return localDatastore;
	}

	/**
	 * Supplies the user id that scopes upload keys, so one panorama can be recorded as uploaded
	 * for one user but not for another.
	 */
	private UserManager mManager;

	protected LocalDatastore() {
		appPrefsStore = PreferenceManager
				.getDefaultSharedPreferences(PanoApp.getContext());

		saveStore = PanoApp.getContext().getSharedPreferences(SAVE_PREFS,
				Context.MODE_PRIVATE);
		uploadStore = PanoApp.getContext().getSharedPreferences(UPLOAD_PREFS,
				Context.MODE_PRIVATE);
		flatLocationStore = PanoApp.getContext().getSharedPreferences(
				FLAT_LOCATIONS, Context.MODE_PRIVATE);
		galleryThumbnailLocationStore = PanoApp.getContext()
				.getSharedPreferences(GALLERY_THUMBNAIL_LOCATIONS,
						Context.MODE_PRIVATE);
		
		mManager = UserManager.getInstance(PanoApp.getContext());
	}

	public boolean isPanoramaSaved(String panoramaGuid) {
		return saveStore.contains(panoramaGuid);
	}

	public boolean isPanoramaUploaded(String panoramaGuid) {
		// Upload keys join the guid and the user id, so guid "abc" for user 42 is looked up as
		// "abc_42". markPanoramaUploaded and deletePanorama build the same key.
		String panoramaIdentifier = String.format("%s_%d", panoramaGuid, mManager.getUserId());
		
		return uploadStore.contains(panoramaIdentifier);
	}

	public String getFlatLocation(String panoramaGuid) {
		// Returns null when no location was ever stored for this guid.
		return flatLocationStore.getString(panoramaGuid, null);
	}

	public String getGalleryThumbnailLocation(String panoramaGuid) {
		return galleryThumbnailLocationStore.getString(panoramaGuid, null);
	}

	public long getNextDeviceUpdateTime() {
		// Milliseconds since the epoch, as written by storeCameraIntrinsicsFromServer. It is 0
		// when nothing has been stored yet, which is earlier than any current time.
		return appPrefsStore.getLong("nextRequestTime", 0);
	}

	public boolean isCameraIntrinsicsStored() {
		return appPrefsStore.getBoolean("storedFromServer", false);
	}

	public CameraIntrinsics retrieveStoredCameraIntrinsics() {
		PanoLog.i(this, "retriveStoredCameraIntrinsics",
				"Retrieving stored camera intrinsics from db");
		// Each missing key falls back to 0.0f, so before a successful server store every field is
		// zero. Callers can check isCameraIntrinsicsStored first.
		CameraIntrinsics camIntrinsics = new CameraIntrinsics();
		camIntrinsics.setuFocalLength(appPrefsStore.getFloat("u_focal_length",
				0.0f));
		camIntrinsics.setvFocalLength(appPrefsStore.getFloat("v_focal_length",
				0.0f));
		camIntrinsics.setuCenter(appPrefsStore.getFloat("u_center", 0.0f));
		camIntrinsics.setvCenter(appPrefsStore.getFloat("v_center", 0.0f));
		camIntrinsics.setDistortionK1(appPrefsStore
				.getFloat("distortion_k1", 0.0f));
		camIntrinsics.setDistortionK2(appPrefsStore
				.getFloat("distortion_k2", 0.0f));
		camIntrinsics.setDistortionP1(appPrefsStore
				.getFloat("distortion_p1", 0.0f));
		camIntrinsics.setDistortionP2(appPrefsStore
				.getFloat("distortion_p2", 0.0f));

		return camIntrinsics;
	}

	public void markPanoramaSaved(String panoramaGuid) {
		// Only the key's presence matters to isPanoramaSaved; commit writes synchronously before
		// returning.
		saveStore.edit().putBoolean(panoramaGuid, true).commit();
	}

	public void markPanoramaUploaded(String panoramaGuid) {
		String panoramaIdentifier = String.format("%s_%d", panoramaGuid, mManager.getUserId());
		
		uploadStore.edit().putBoolean(panoramaIdentifier, true).commit();
	}

	public void storeFlatLocation(String panoramaGuid, String flatImageLocation) {
		flatLocationStore.edit().putString(panoramaGuid, flatImageLocation)
				.commit();
	}

	public void storeGalleryThumbnailLocation(String panoramaGuid,
			String galleryThumbnailLocation) {
		galleryThumbnailLocationStore.edit()
				.putString(panoramaGuid, galleryThumbnailLocation).commit();
	}

	/**
	 * Removes the saved flag and the current user's uploaded flag. The flat image and thumbnail
	 * location entries stay in their stores.
	 */
	public void deletePanorama(String panoramaGuid) {
		saveStore.edit().remove(panoramaGuid).commit();
		String panoramaIdentifier = String.format("%s_%d", panoramaGuid, mManager.getUserId());
		uploadStore.edit().remove(panoramaIdentifier).commit();
	}

	public boolean storeCameraIntrinsicsFromServer(JSONObject responseJson) {
		PanoLog.i(this, "storeCameraIntrinsicsFromServer",
				"Storing server values for intrinsics");

		// All values go into one editor that is committed only at the end. A parse failure partway
		// through therefore leaves the previously stored set untouched.
		SharedPreferences.Editor updateEditor = appPrefsStore.edit();
		try {
			// The server gives a delay in seconds, which becomes an absolute time: 3600 seconds
			// added to the current time gives now plus 3,600,000 ms.
			int seconds = Integer.parseInt(responseJson
					.getString("seconds_until_next_request"));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, seconds);
			updateEditor.putLong("nextRequestTime", cal.getTimeInMillis());
			updateEditor.putFloat("u_focal_length",
					Float.parseFloat(responseJson.getString("u_focal_length")));
			updateEditor.putFloat("v_focal_length",
					Float.parseFloat(responseJson.getString("v_focal_length")));
			updateEditor.putFloat("u_center",
					Float.parseFloat(responseJson.getString("u_center")));
			updateEditor.putFloat("v_center",
					Float.parseFloat(responseJson.getString("v_center")));
			updateEditor.putFloat("distortion_k1",
					Float.parseFloat(responseJson.getString("distortion_k1")));
			updateEditor.putFloat("distortion_k2",
					Float.parseFloat(responseJson.getString("distortion_k2")));
			updateEditor.putFloat("distortion_p1",
					Float.parseFloat(responseJson.getString("distortion_p1")));
			updateEditor.putFloat("distortion_p2",
					Float.parseFloat(responseJson.getString("distortion_p2")));
			// Set last, so the flag is only committed together with a full set of values.
			updateEditor.putBoolean("storedFromServer", true);

			// Returns commit's own result. A non-numeric value or a missing key also ends in
			// false, through the catch blocks below.
			return updateEditor.commit();
		} catch (NumberFormatException nfExc) {
			PanoLog.e(this, "updateFromServer", nfExc.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
