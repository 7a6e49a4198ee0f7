/*
 * Copies a fixed set of bundled shader and PNG resources into the app's cache directory under
 * fixed file names, then gives that directory to the native layer through
 * NativeInterface.initializeCache. All the work happens inside the constructor. loadOnNative sets
 * cachePath first, because cacheFile builds every output path from it, and passes the path to
 * native code only after every copy has been attempted. Each copy deletes and rewrites its target,
 * so every construction refreshes the cache. A failed copy is logged and skipped rather than
 * thrown, and native initialization still runs.
 */
package com.belvebex.panorama.service;

import android.annotation.SuppressLint;
import android.content.Context;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("ParserError")
public class CacheController {
	private static final String DEBUG_TAG = "BELVEBEX";

	private Context context;
	
	private String cachePath;

	/**
	 * Constructor for cache controller
	 */
	public CacheController(Context _context) {
		PanoLog.enter(this, "contstructor");
		context = _context;
		loadOnNative();
		PanoLog.exit(this, "constructor");
		
	}
	
	/**
	 * Give the cache information to the native layer
	 */
	private void loadOnNative() {
		PanoLog.enter(this, "initialize");
		
		// This must run before the first cacheFile call, which builds every target path from this
		// directory.
		cachePath = context.getCacheDir().getAbsolutePath();
		// Load all assets to the cache
		cacheFile(R.raw.blit_frame_f, "blit_frame_f.fsh");
		cacheFile(R.raw.capture_cameraframe_f, "capture_cameraframe_f.fsh");
		cacheFile(R.drawable.capture_bottom_bar, "capture_bottom_bar.png");
		cacheFile(R.drawable.capture_button_on, "capture_button_on.png");
		cacheFile(R.drawable.capture_button_on_highlighted, "capture_button_on_highlighted.png");
		cacheFile(R.drawable.capture_button_off, "capture_button_off.png");
		cacheFile(R.drawable.capture_button_off_highlighted, "capture_button_off_highlighted.png");
		cacheFile(R.drawable.capture_button_on_no_light, "capture_button_on_no_light.png");
		cacheFile(R.drawable.capture_button_open_library, "capture_button_open_library.png");
		cacheFile(R.drawable.capture_button_open_library_highlighted, "capture_button_open_library_highlighted.png");
		cacheFile(R.drawable.common_button_retake, "common_button_retake.png");
		cacheFile(R.drawable.common_button_retake_highlighted, "common_button_retake_highlighted.png");
		cacheFile(R.drawable.common_button_retake_disabled, "common_button_retake_disabled.png");
		cacheFile(R.drawable.common_button_login, "common_button_login.png");
		cacheFile(R.drawable.common_button_login_highlighted, "common_button_login_highlighted.png");
		cacheFile(R.drawable.common_button_account, "common_button_account.png");
		cacheFile(R.drawable.common_button_account_highlighted, "common_button_account_highlighted.png");
		cacheFile(R.drawable.default_overlay_start_panning, "default_overlay_start_panning.png");
		cacheFile(R.drawable.default_overlay_hold_steady, "default_overlay_hold_steady.png");
		cacheFile(R.drawable.default_overlay_light_bar_icon, "default_overlay_light_bar_icon.png");
		cacheFile(R.drawable.default_overlay_light_bar, "default_overlay_light_bar.png");
		cacheFile(R.drawable.default_overlay_light_bar_border, "default_overlay_light_bar_border.png");
		cacheFile(R.drawable.low_light_notification, "low_light_notification.png");
		cacheFile(R.drawable.default_overlay_motion_bar_icon, "default_overlay_motion_bar_icon.png");
		cacheFile(R.drawable.default_overlay_motion_bar, "default_overlay_motion_bar.png");
		cacheFile(R.drawable.default_overlay_motion_bar_border, "default_overlay_motion_bar_border.png");
		cacheFile(R.drawable.default_overlay_tickmark, "default_overlay_tickmark.png");
		cacheFile(R.drawable.default_overlay_tickmark_blur, "default_overlay_tickmark_blur.png");
		cacheFile(R.drawable.default_overlay_border_bloom, "default_overlay_border_bloom.png");
 
		
		// This runs after all copies so the files are in place when native code gets the path. It
		// is reached even if some copies failed.
		NativeInterface.initializeCache(cachePath);
		PanoLog.exit(this, "initialize");
	}
	
	/**
	 * Extracts asset from resources to the cache
	 */
	private void cacheFile(int _iResourceId, String _sAssetPath) {
		try {
			File outFile = new File(cachePath, _sAssetPath);
			PanoLog.v(this,"cacheFile", "Name = " + outFile.getAbsolutePath());
			// A copy left by an earlier run is removed so the resource is always written anew.
			if (outFile.exists()) {
				outFile.delete();
			}
			
			try {
				File path = outFile.getParentFile();
				// This creates the cache directory if it is missing. The asset names here have no
				// subfolders, so the parent is cachePath itself.
				path.mkdirs();
				outFile.createNewFile();
			} catch (IOException e) {
				PanoLog.e(this, "cacheFile", "Couldn't create cache file");
				return;
			}
			
			if (outFile.exists()) {
				// openRawResource yields the resource's bytes as packaged, so shaders and PNGs are
				// copied byte for byte rather than decoded.
				InputStream in = context.getResources().openRawResource(_iResourceId);
				OutputStream out = new FileOutputStream(outFile);
				byte[] buf = new byte[1024];
				int len;
				try {
					// read returns -1 at end of stream, ending the loop. Bytes go out in chunks of
					// up to 1024, so a 2500-byte resource is written as 1024, 1024 and 452.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.flush();
				} finally {
					out.close();
					in.close();
				}
			}
			else {
				PanoLog.e(this, "cacheFile", "Didn't create cache file");
				
			}
		} catch (IOException _exception) {
			PanoLog.e(this, "cacheFile", "Couldn't build cache file");
			_exception.printStackTrace();
		}
	}
}
