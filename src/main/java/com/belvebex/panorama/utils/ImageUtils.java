/*
 * Produces two outputs from a panorama's flat image: a scaled thumbnail, and a full-size JPEG
 * named by capture time and tagged with EXIF. createFlatImageFromGuid reads a saved panorama's
 * serialized metadata from its guid folder and hands it to createFlatJpegWithExif, which writes
 * the JPEG first and then adds EXIF tags in a second pass. Both write paths decode the whole flat
 * bitmap into memory and report decode failures as IOException. The class holds no state of its
 * own, so the singleton instance and the static thumbnail method behave the same.
 */
package com.belvebex.panorama.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.service.PanoramaMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Singleton that turns a panorama's flat image into gallery thumbnails and dated JPEGs.
 */
public class ImageUtils {
	/**
	 * Created lazily on the first getInstance call; the synchronized accessor keeps concurrent
	 * first calls from making two instances.
	 */
	private static ImageUtils instance;

	public static synchronized ImageUtils getInstance() {
		if (instance == null) {
			instance = new ImageUtils();
		}
		return instance;
	}

	/**
	 * Decodes the flat image, scales it to maxHeight keeping its aspect, writes the thumbnail file
	 * and returns the bitmap.
	 */
	public static Bitmap createThumbnailScreenWidth(File flat, File thumb, int maxHeight) throws IOException {
		// decodeFile gives null rather than throwing when the file is missing or unreadable, so
		// that case is turned into an IOException here.
		Bitmap flatBitmap = BitmapFactory.decodeFile(flat.getAbsolutePath());
		if (flatBitmap == null) {
			throw new IOException("Unable to decode flat image " + flat.getAbsolutePath());
		}
		// The width keeps the aspect ratio: a 4000x2000 flat with maxHeight 256 gives round(4000 *
		// 256 / 2000) = 512. Math.max keeps a very tall, narrow image from rounding to a width of
		// 0, which createScaledBitmap rejects.
		int width = Math.max(1, Math.round(flatBitmap.getWidth() * (float) maxHeight / flatBitmap.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(flatBitmap, width, maxHeight, true);
		FileOutputStream out = new FileOutputStream(thumb);
		try {
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Closed in finally so the file handle is released even when compress throws.
			out.close();
		}
		PanoLog.d("ImageUtils", "createThumbnailScreenWidth", "Wrote " + width + "x" + maxHeight + " thumbnail " + thumb);
		return thumbnail;
	}

	/**
	 * Writes the flat image as a dated JPEG into destDir, with EXIF from the metadata: the capture
	 * date, the device model and, when the location is valid, the GPS position.
	 */
	public File createFlatJpegWithExif(File flat, File destDir, PanoramaMetadata metadata) throws IOException, ParseException {
		// Parsing comes first, so a malformed date throws ParseException before any folder or file
		// is created. The pattern takes a zone offset, as in "2013-05-04 12:30:00 +0200".
		Date captured = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(metadata.getDate());
		if (!destDir.exists() && !destDir.mkdirs()) {
			throw new IOException("Unable to create " + destDir.getAbsolutePath());
		}
		Bitmap flatBitmap = BitmapFactory.decodeFile(flat.getAbsolutePath());
		if (flatBitmap == null) {
			throw new IOException("Unable to decode flat image " + flat.getAbsolutePath());
		}
		// The name has one-second resolution: a capture at 12:30:00 on that day becomes
		// 360Panorama_20130504_123000.jpg, and a second panorama stamped with the same second
		// writes over that file.
		File jpeg = new File(destDir, "360Panorama_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(captured) + ".jpg");
		FileOutputStream out = new FileOutputStream(jpeg);
		try {
			flatBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} finally {
			out.close();
		}

		// The EXIF pass opens the finished JPEG, so it has to come after the stream above is
		// closed; the tags only reach the file when saveAttributes runs.
		ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
		// EXIF dates use colons in the date part, so the capture time is formatted again here
		// rather than reusing the file-name pattern.
		exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(captured));
		exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
		exif.setAttribute(ExifInterface.TAG_MODEL, metadata.getModelOfDevice());
		// GPS tags are written only when a location was saved and is not flagged invalid. The
		// hemisphere refs carry the sign, because toExifDegrees writes the absolute value.
		if (metadata.isLocationSaved() && !metadata.isInvalidLocation()) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(metadata.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, metadata.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(metadata.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, metadata.getLongitude() < 0 ? "W" : "E");
		}
		exif.saveAttributes();
		PanoLog.i(this, "createFlatJpegWithExif", "Wrote " + jpeg.getAbsolutePath());
		return jpeg;
	}

	/**
	 * Recreates the dated JPEG of a saved panorama from its pano.data metadata and flat image.
	 */
	public File createFlatImageFromGuid(String guid) throws IOException, ParseException, ClassNotFoundException {
		// Each saved panorama lives in a folder named by its guid under the data root, holding
		// pano.data and the .panoramaflat image.
		File guidDirectory = new File(PanoApp.getPanoramaDataRootDirectory(), guid);
		// pano.data holds one Java-serialized PanoramaMetadata. A class that cannot be resolved
		// surfaces as ClassNotFoundException, and a missing file as an IOException from the stream
		// constructor.
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(guidDirectory, "pano.data")));
		PanoramaMetadata metadata;
		try {
			metadata = (PanoramaMetadata) ois.readObject();
		} finally {
			ois.close();
		}
		// The JPEG goes to a fixed folder on external storage, which createFlatJpegWithExif
		// creates when it is missing.
		File destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator + "360 Panorama");
		return createFlatJpegWithExif(new File(guidDirectory, ".panoramaflat"), destDir, metadata);
	}

	/**
	 * Degrees as EXIF's rational degrees, minutes and seconds, e.g. 48.5 gives "48/1,30/1,0/1000".
	 */
	private static String toExifDegrees(double value) {
		// Works on the absolute value; the caller supplies the sign through the ref tags.
		double abs = Math.abs(value);
		int degrees = (int) abs;
		int minutes = (int) ((abs - degrees) * 60);
		// Seconds keep three decimals as a /1000 rational: 12.3456 gives 12 degrees, 0.3456 * 60 =
		// 20.736 so 20 minutes, then 0.736 * 60 = 44.16 seconds, which becomes 44160/1000.
		int seconds = (int) Math.round(((abs - degrees) * 60 - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
}
