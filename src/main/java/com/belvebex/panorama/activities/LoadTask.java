/*
 * Scans the panorama data root on a background thread and hands one gallery item per panorama
 * folder to PanoPickerActivity as each folder is handled. onPreExecute shows a spinner that the
 * user cannot dismiss, and onPostExecute cancels it. Between those two calls, doInBackground calls
 * publishProgress for every usable folder, and onProgressUpdate passes each item on the UI thread
 * to updateAdapter. A folder that already has a stored thumb is listed directly. A folder with
 * only a flat image has its thumb built first. A folder with neither is logged and skipped.
 */
package com.belvebex.panorama.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.ui.view.PanoramaGalleryViewItem;
import com.belvebex.panorama.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LoadTask extends AsyncTask<Void, PanoramaGalleryViewItem, List<PanoramaGalleryViewItem>> {

	private LocalDatastore localDatastore;
	private int max_height;
	private float screenWidth;
	private PanoPickerActivity panoPickerActivity;
	private ProgressDialog progressDialog;

	/**
	 * The display width is read once here, so max_height reflects the screen size at the moment
	 * the task is constructed.
	 */
	public LoadTask(PanoPickerActivity panoPickerActivity) {
		this.panoPickerActivity = panoPickerActivity;
		localDatastore = LocalDatastore.getInstance();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		panoPickerActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		// This works out to about a quarter of the screen width. For a 720 px screen, 4096 / 720 ≈
		// 5.69 and 1024 / 5.69 ≈ 180, so thumbnails are capped at 180 px high; the cast truncates
		// any fraction.
		max_height = (int) (1024.0 / (4096.0 / screenWidth));
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(panoPickerActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading saved panoramas...");
		// Because the dialog is not cancelable, it stays up until onPostExecute cancels it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected List<PanoramaGalleryViewItem> doInBackground(Void... voids) {
		return getPanoramaGalleryList();
	}

	private List<PanoramaGalleryViewItem> getPanoramaGalleryList() {

		// Items are delivered one at a time through publishProgress rather than through this list,
		// and onPostExecute does not read the result.
		List<PanoramaGalleryViewItem> listOfPanoramas = new ArrayList<PanoramaGalleryViewItem>();

		File panoramaDataRoot = PanoApp.getPanoramaDataRootDirectory();
		File[] panoramaDirectoryFiles = panoramaDataRoot.listFiles();

		// listFiles returns null when the root is not a directory or cannot be read; that case is
		// only logged as having no saved panoramas.
		if (panoramaDirectoryFiles != null) {

			/*
			 * For each directory in the panorama data root, publish a gallery item. If the gallery thumb ".gallerythumb" does not exist yet but the flat image
			 * ".panoramaflat" does, the thumb is created from the flat image first.
			 */
			for (File panoramaFile : panoramaDirectoryFiles) {
				if (panoramaFile.isDirectory()) {
					File panoramaFlat = new File(panoramaFile, ".panoramaflat");
					File galleryThumb = new File(panoramaFile, ".gallerythumb");
					if (galleryThumb.exists()) {
						Bitmap b = null; //don't need to load the thumbnail into a bitmap
						String date = null;
						// No date or decoded bitmap is passed, so the item carries only the folder
						// name and the absolute path of the thumb.
						publishProgress(new PanoramaGalleryViewItem(date, b, panoramaFile.getName(), galleryThumb.getAbsolutePath()));
					} else if (panoramaFlat.exists()) {
						try {
							ImageUtils.createThumbnailScreenWidth(panoramaFlat, galleryThumb, max_height);
							publishProgress(new PanoramaGalleryViewItem(null, null, panoramaFile.getName(), galleryThumb.getAbsolutePath()));
						} catch (IOException e) {
							// If building the thumb fails, the folder is still listed with a null
							// thumb path, so the panorama stays reachable from the gallery.
							publishProgress(new PanoramaGalleryViewItem(null, null, panoramaFile.getName(), null));
							PanoLog.e(this, "getPanoramaGalleryList", e.getMessage());
							PanoLog.e(this, "getPanoramaGalleryList", Log.getStackTraceString(e));
						}
					} else {
						// No item is published for this folder, so it does not appear in the list.
						PanoLog.e(this, "getPanoramaGalleryList", "No flat or gallery thumb exists for " + panoramaFile.getAbsolutePath());
					}
				}
			}
		} else {
			PanoLog.w(this, "updateItems", "No saved panos found");
		}

		return listOfPanoramas;
	}

	/**
	 * Get the thumbnail image for the given panorama folder, creating it from the flat image if no stored thumbnail exists.
	 */
	public Bitmap getThumbnailImage(File guidFolder) {

		Bitmap thumbnailBitmap = null;
		String guid = guidFolder.getName();
		// The stored location is used only if its file still exists; a null location and a missing
		// file both fall through to rebuilding the thumb from the flat image.
		String thumbnailLocation = localDatastore.getGalleryThumbnailLocation(guid);
		boolean thumbnailExists = false;

		if (thumbnailLocation != null) {
			File thumbnailImage = new File(thumbnailLocation);
			thumbnailExists = thumbnailImage.exists();
		}

		if (thumbnailExists) {
			thumbnailBitmap = BitmapFactory.decodeFile(thumbnailLocation);
		} else {
			File flatImage = new File(guidFolder, ".panoramaflat");
			File galleryThumbnail = new File(guidFolder, ".gallerythumb");
			try {
				thumbnailBitmap = ImageUtils.createThumbnailScreenWidth(flatImage, galleryThumbnail, max_height);
				// The new path is recorded only after the thumb is created, so on an IOException
				// nothing is stored and the method returns null.
				localDatastore.storeGalleryThumbnailLocation(guid, galleryThumbnail.getAbsolutePath());
			} catch (IOException e) {
				PanoLog.e(this, "getThumbnailImage", e.getMessage());
			}
		}

		return thumbnailBitmap;
	}

	@Override
	protected void onProgressUpdate(PanoramaGalleryViewItem... addedPanorama) {
		// Each publishProgress call passes exactly one item, so only index 0 is read.
		panoPickerActivity.updateAdapter(addedPanorama[0]);
	}

	@Override
	protected void onPostExecute(List<PanoramaGalleryViewItem> result) {
		progressDialog.cancel();
	}

}
