/*
 * Holds static helpers for checking that external storage is writable and for removing a panorama
 * folder tree depth first.
 */
package com.belvebex.panorama.utils;

import android.os.Environment;

import java.io.File;

/**
 * Helpers for the external storage that holds the panorama folders.
 */
public class StorageUtils {

	/**
	 * True when the external storage is mounted and can be written.
	 */
	public static boolean isSDCardReady() {
		// Only the fully mounted state counts; read-only and unmounted states both return false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Deletes the folder and everything it holds.
	 * 
	 * @return whether the folder is gone afterwards
	 */
	public static boolean deleteDirectory(File directory) {
		// listFiles returns null when the path is not a directory or cannot be read; then only the
		// delete of the path itself is tried.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Children are removed before their parent, because File.delete fails on a
					// non-empty directory. Individual failures are ignored, and the final exists
					// check reports the outcome.
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		directory.delete();
		return !directory.exists();
	}
}
