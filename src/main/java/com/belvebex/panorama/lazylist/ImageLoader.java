/*
 * DisplayImage serves cached bitmaps directly and otherwise queues a PhotoLoader on a two-thread
 * pool. The loader decodes off the main thread, caches the bitmap and posts it back only if the
 * view still wants that path. imageViews holds the latest path per view so late results for reused
 * views are dropped; its weak keys do not keep views alive. The cache has no size limit.
 * clearCache empties it, and after shutdown a DisplayImage that misses the cache throws
 * RejectedExecutionException.
 */
package com.belvebex.panorama.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image files into ImageViews on a background thread, scaled down, with a memory cache.
 * The stub image shows until a file is loaded, and for a path that is null or unreadable.
 */
public class ImageLoader {
	/** Decoded images are scaled down by powers of two until no side is above this. */
	private static final int REQUIRED_SIZE = 1024;

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The path each view is waiting for, so a recycled row does not get an older image. */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the image at path in imageView, from the cache or once it is loaded.
	 */
	public void DisplayImage(String path, ImageView imageView) {
		// A null path is recorded as the empty string, which no loader matches, so a load still
		// pending for this view will not replace the stub.
		imageViews.put(imageView, path == null ? "" : path);
		Bitmap bitmap = path == null ? null : memoryCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.stub);
		if (path != null) {
			executorService.submit(new PhotoLoader(path, imageView));
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}

	public void shutdown() {
		executorService.shutdownNow();
	}

	/**
	 * Decodes the file, scaled so that its longer side is at most REQUIRED_SIZE.
	 */
	private Bitmap decodeFile(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first pass reads only the dimensions and allocates no pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// Non-positive bounds mean the file is missing or could not be decoded.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			PanoLog.w(this, "decodeFile", "Unreadable image " + path);
			return null;
		}
		int scale = 1;
		// Example: a 4000 by 3000 file gives scale 4, because 4000/2 = 2000 is still above 1024
		// and 4000/4 = 1000 is not, so it decodes at 1000 by 750.
		while (bounds.outWidth / scale > REQUIRED_SIZE || bounds.outHeight / scale > REQUIRED_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	private class PhotoLoader implements Runnable {
		private final String path;
		private final ImageView imageView;

		PhotoLoader(String path, ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			final Bitmap bitmap = decodeFile(path);
			if (bitmap == null) {
				// A failed decode leaves the stub and caches nothing, so the next DisplayImage for
				// this path tries the file again.
				return;
			}
			// Cached even if the view has since moved on, so a later request for the path is
			// served directly.
			memoryCache.put(path, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread; skipped if the view has been given another path
					// meanwhile.
					if (path.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
