/*
 * Passes a saved JPEG to Android's media scanner and, in the scanner's asynchronous callback,
 * records the resulting content URI against the panorama's guid in LocalDatastore. The call
 * returns before the scan finishes, so callers cannot read the stored location right away.
 */
package com.belvebex.panorama.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.storage.LocalDatastore;

import java.io.File;

/**
 * Singleton that hands saved flat JPEGs to the media scanner and remembers where the scanner put
 * each one, keyed by panorama guid.
 */
public class MediaScannerHandler {
	/**
	 * Lazily created; the class has no fields, so every call shares the same stateless instance.
	 */
	private static MediaScannerHandler instance;

	public static synchronized MediaScannerHandler getInstance() {
		if (instance == null) {
			instance = new MediaScannerHandler();
		}
		return instance;
	}

	/**
	 * Scans the JPEG; once scanned, its content URI is stored as the panorama's flat location.
	 */
	public void scanPanoramaFlatImage(final String guid, final File jpeg) {
		// The scan runs asynchronously with the application context, and the guid is captured
		// final so the callback can file the result under the right panorama.
		MediaScannerConnection.scanFile(PanoApp.getContext(), new String[] { jpeg.getAbsolutePath() },
				new String[] { "image/jpeg" }, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						PanoLog.i(MediaScannerHandler.this, "onScanCompleted", path + " -> " + uri);
						// A failed scan reports a null URI; in that case nothing is stored and any
						// location saved earlier for the guid stays as it was.
						if (uri != null) {
							LocalDatastore.getInstance().storeFlatLocation(guid, uri.toString());
						}
					}
				});
	}
}
