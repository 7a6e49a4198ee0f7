/*
 * Records, in two private preference files, which panoramas are saved on the device and which the
 * current user has uploaded. Saved entries are keyed by guid alone, and upload entries by guid
 * plus the UserManager user id, so upload state is per user. Only key presence is checked, and the
 * stored true is never read.
 */
package com.belvebex.panorama.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvebex.panorama.api.UserManager;

public class PanoramaLocalStore {
	
	private static final String SAVE_PREFS = "savedPanoramas";
	private static final String UPLOAD_PREFS = "uploadedPanoramas";
	
	private SharedPreferences mSavePrefs;
	private SharedPreferences mUploadPrefs;
	private UserManager mManager;
	
	public PanoramaLocalStore(Context context) {
		mSavePrefs = context.getSharedPreferences(SAVE_PREFS, Context.MODE_PRIVATE);
		mUploadPrefs = context.getSharedPreferences(UPLOAD_PREFS, Context.MODE_PRIVATE);
		mManager = UserManager.getInstance(context);
	}
	
	public boolean isPanoramaSaved(String guid) {
		return mSavePrefs.contains(guid);
	}
	
	/**
	 * For guid "abc" and user id 42 the key is "abc_42"; the %d format needs an integral id.
	 */
	public boolean isPanoramaUploaded(String guid) {
		String key = String.format("%s_%d", guid, mManager.getUserId());
		return mUploadPrefs.contains(key);
	}
	
	public void markPanoramaSaved(String guid) {
		mSavePrefs.edit().putBoolean(guid, true).commit();
	}
	
	public void markPanoramaUploaded(String guid) {
		String key = String.format("%s_%d", guid, mManager.getUserId());
		mUploadPrefs.edit().putBoolean(key, true).commit();
	}
	
	public void deletePanorama(String guid) {
		mSavePrefs.edit().remove(guid).commit();
		// Only the current user's upload entry is removed; entries under other user ids stay.
		String key = String.format("%s_%d", guid, mManager.getUserId());
		mUploadPrefs.edit().remove(key).commit();
	}

}
