/*
 * Uploads one captured panorama per queued intent as numbered chunk files, showing a progress
 * notification and sending broadcasts for progress, completion and failure. onHandleIntent builds
 * a map of chunks (0 is the metadata JSON written to a temp file, 1 is telemetry, 2 onward are
 * frames in telemetry order), then uploadChunk posts one chunk at a time with MD5 checksums and
 * signing fields, following the server's list of expected chunks until it reports the upload done.
 * Per-upload state (GUID, chunk count, chunk 0 checksum, notification) lives in instance fields
 * that onHandleIntent sets before the first uploadChunk call. The in-progress and cancel flags are
 * static so other code can read and set them through the static methods.
 */
package com.belvebex.panorama.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.ViewPanoActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaUploadService extends IntentService {
	/**
	 * Used by every notify and cancel call, so each update replaces the same progress notification
	 * instead of adding a new one.
	 */
	private static final int NOTE_ID = 80302;
	
	/**
	 * Index of the chunk to send next; set to 0 for each upload, then taken from the first entry
	 * of the server's "expected" list.
	 */
	private int chunkneeded;
	/**
	 * Hex MD5 of chunk 0, stored when chunk 0 is encoded and sent with every later chunk, so chunk
	 * 0 has to be encoded first in each upload; onHandleIntent does this by starting at index 0.
	 */
	private String chunk0checksum;
	private String currentGuid;
	/**
	 * Total number of chunks as a string, e.g. "5" for metadata, telemetry and three frames, sent
	 * as "count" with each chunk.
	 */
	private String chunkcount;
	private File panoDirectory;
	private NotificationManager nm;
	private Notification note;
	
	/**
	 * Set for the life of the service instance, which spans every queued intent until the queue
	 * drains, not just one upload.
	 */
	private static boolean mUploadInProgress = false;
	/**
	 * Checked only between chunk requests, so a chunk already being posted still completes.
	 */
	private static boolean mCancelUpload = false;

	/**
	 * One client is reused for every chunk request of this service instance.
	 */
	private HttpClient mClient;
	/**
	 * Keyed by chunk index: 0 metadata, 1 telemetry, 2 and up frames.
	 */
	private HashMap<Integer, File> chunks;
	
	static final String FORMAT_FLAT = "2";
	static final String FORMAT_FRAME = "3";
	static final String FORMAT_NORMAL = "1";
	static final String STYLE_360 = "360";
	static final String BACKGROUND_WHITE = "ffffff";
	@SuppressWarnings("unused")
	static final String BACKGROUND_BLACK = "000000";	
	
	private static final String LOGTAG = "BELVEBEX";
	
	/**
	 * Static copies of this intent's extras, read by getMetadataBlock when it builds chunk 0.
	 */
	private static boolean showLocation;
	private static boolean publicPanorama;
	
	static final String STYLE_STEREO = "stereographic";
	
	public PanoramaUploadService() {
		super("PanoramaUploadService");
		mClient = new DefaultHttpClient();
	}
	
	/**
	 * Tells the service to upload a panorama, passing in the pano's GUID. The service 
	 * will look in the pano's data directory to assemble the data for the upload process.
	 */
	static public void uploadPanorama(Context context, String guid, boolean showLocation, boolean publicPanorama, PanoramaMetadata panoMetadata) {		
		Intent intent = new Intent(context, PanoramaUploadService.class);
		// onHandleIntent drops any intent without this extra.
		intent.putExtra("com.belvebex.panorama.extra_guid", guid);
		intent.putExtra("panoMetadata", panoMetadata);
		// Carried by the intent, so each queued upload keeps its own choices.
		intent.putExtra("showLocation", showLocation);
		intent.putExtra("publicPanorama", publicPanorama);
		// IntentService queues these and handles them one at a time on its worker thread, so
		// uploads never overlap.
		context.startService(intent);
	}
	
	/**
	 * Returns true if a panorama is in the process of being uploaded
	 */
	public static boolean isUploadInProgress() {
		return mUploadInProgress;
	}
	
	/**
	 * Requests that a pending upload be cancelled. This does _not_ guarantee that the 
	 * upload will be cancelled.
	 */
	public static void requestCancelUpload() {
		mCancelUpload = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Raised when the service is created and lowered in onDestroy, after the whole queue has
		// been handled.
		mUploadInProgress = true;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mUploadInProgress = false;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)  {
		// Clears any cancel left from an earlier upload or asked for before this one began, so
		// every upload starts uncancelled.
		mCancelUpload = false;
		if (!intent.hasExtra("com.belvebex.panorama.extra_guid")) {
			Log.w(LOGTAG, "Unable to upload panorama: No GUID sent to service.");
			return;
		}

		PanoramaMetadata panoMetadata = (PanoramaMetadata) intent.getSerializableExtra("panoMetadata");
		// getMetadataBlock reads these for this intent's upload
		showLocation = intent.getBooleanExtra("showLocation", false);
		publicPanorama = intent.getBooleanExtra("publicPanorama", false);
		
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		note = new Notification(R.drawable.icon, "Uploading Panorama...", System.currentTimeMillis());

		
		RemoteViews uploadView = new RemoteViews(getPackageName(), R.layout.upload_progress);
		uploadView.setImageViewResource(R.id.image, R.drawable.icon);
		uploadView.setTextViewText(R.id.title, "Uploading Panorama...");
		uploadView.setProgressBar(R.id.progress, 100, 0, false);
		// Ongoing keeps the notification from being swiped away during the upload; auto-cancel
		// lets a tap dismiss it.
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Tapping the notification opens the viewer activity.
		PendingIntent viewerIntent = PendingIntent.getActivity(this, 0, new Intent(this, ViewPanoActivity.class), 0);
        note.contentView = uploadView;
        note.contentIntent = viewerIntent;
		nm.notify(NOTE_ID, note);
		
		currentGuid = intent.getStringExtra("com.belvebex.panorama.extra_guid");
		// The panorama's data folder is the data root plus the GUID; it has to hold the telemetry
		// file "t" and the frame files.
		panoDirectory = new File(PanoApp.getPanoramaDataRootDirectory() + File.separator + currentGuid);
		
		try {
			// A fresh map per upload, so chunks from an earlier intent are not sent again.
			chunks = new HashMap<Integer, File>();
			//Add chunk 0 first
			addMetadata(panoDirectory.getAbsolutePath(), panoMetadata, chunks);
			
			//Telemetry is chunk 1
			File telemetryChunk = new File(panoDirectory + File.separator + "t");
			// Throws when telemetry is absent; the catch below turns that into an error notice and
			// a failure broadcast.
			addTelemetry(telemetryChunk, chunks);
			
			//Now add the frames in order
			int[] telemetryArray = NativeInterface.getTelemetryArray(panoDirectory.getAbsolutePath());
			addFrameChunks(telemetryArray, panoDirectory.getAbsolutePath(), chunks);
			
			
			// Read only after every chunk is added, because encodeChunk sends this total with each
			// chunk.
			chunkcount = String.valueOf(chunks.size());
			chunkneeded = 0;
				
			if(!mCancelUpload) 
				uploadChunk(chunks, chunkneeded);
			else
				uploadCancelled();
		}
		catch (Exception e) {
			// The ongoing notification is reused to show the error and is not cancelled, so it
			// stays visible.
			note.contentView.setTextViewText(R.id.title, "Error Uploading Panorama.");
			nm.notify(NOTE_ID, note);

			PanoLog.e(this, "onHandleIntent", "Upload error: " + e.getMessage());
			PanoLog.w(this, LOGTAG, e.getMessage());			
			Intent progressIntent = new Intent("com.belvebex.panorama.ACTION_UPLOADFAILED");
			sendBroadcast(progressIntent);
		} 
	}
	
	/**
	 * Posts chunk x and acts on the reply. "incomplete" calls this method again for the first
	 * index in "expected". "ok" and "already_uploaded" both mark the panorama uploaded and clear
	 * the notification, but only "ok" broadcasts completion. Any other status ends the chain with
	 * the notification left as it is. Each chunk sent adds one level of recursion.
	 */
	private void uploadChunk(Map<Integer, File> chunks, int x) throws NoSuchAlgorithmException, IOException, JSONException {
		List<NameValuePair> signingParams = new ArrayList<NameValuePair>();
		MultipartEntity finalEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		//First, get the file and add it to the request
		finalEntity.addPart("chunk_" + x, new FileBody(chunks.get(x)));
		
		//Now write the encoding to the signing parameters
		encodeChunk(x, chunks.get(x), signingParams);
		
		//Add signing to get to final entity
		for(NameValuePair pair : signingParams) {
			// Each signing field also goes in the multipart body as a UTF-8 text part, beside the
			// file part.
			finalEntity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
		}
		
		HttpPost req = finalizeRequest(finalEntity, signingParams);
		HttpResponse response = mClient.execute(req);
		StatusLine status = response.getStatusLine();
		String responseContent = EntityUtils.toString(response.getEntity());
		
		// The body is read first so it can be logged. A status of 300 or above is thrown, which
		// ends the chain, and onHandleIntent reports the upload as failed.
		if (status.getStatusCode() >= 300) {
			Log.w(LOGTAG, responseContent);
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		
		JSONObject jsonobj = new JSONObject(responseContent);
		PanoLog.i(this, "uploadChunk", jsonobj.toString(2));
		
		String ret_status = jsonobj.getString("status");
		if (ret_status.equals("already_uploaded")) {
			LocalDatastore ds = LocalDatastore.getInstance();
			ds.markPanoramaUploaded(currentGuid);			
			nm.cancel(NOTE_ID);
		}
		else if (ret_status.equals("incomplete")) {
			JSONArray expected_array = jsonobj.getJSONArray("expected");
			sendUIProgressUpdate(chunks.size(), expected_array.length());
			// The server picks the order: for "expected" [3, 4], chunk 3 is sent next whatever
			// chunkneeded held before.
			chunkneeded = expected_array.getInt(0);
			PanoLog.e(this, "uploadChunk", "Requesting chunk " + chunkneeded);
			if (!mCancelUpload) 
				uploadChunk(chunks, chunkneeded);
			else
				uploadCancelled();
		}
		else if (ret_status.equals("ok")) {
			LocalDatastore ds = LocalDatastore.getInstance();
			ds.markPanoramaUploaded(currentGuid);
			
			Intent broadcast = new Intent("com.belvebex.panorama.ACTION_UPLOADCOMPLETE");
			sendBroadcast(broadcast);
			nm.cancel(NOTE_ID);
		}
	}

	/**
	 * Clears the progress notification and tells the viewer that the upload stopped, so that it
	 * can be tried again.
	 */
	private void uploadCancelled() {
		nm.cancel(NOTE_ID);
		sendBroadcast(new Intent("com.belvebex.panorama.ACTION_UPLOADFAILED"));
	}

	private void sendUIProgressUpdate(int size, int expected) {
		// Share of chunks the server no longer expects: 10 chunks with 4 still expected gives (10
		// - 4) * 100 / 10 = 60. Integer division rounds down.
		int percent = (size - expected) * 100 / size;
		note.contentView.setProgressBar(R.id.progress, 100, percent, false);
		nm.notify(NOTE_ID, note);
		Intent progressIntent = new Intent("com.belvebex.panorama.ACTION_UPLOADPROGRESS");
		progressIntent.putExtra("com.belvebex.panorama.extra_progress", percent);
		sendBroadcast(progressIntent);
	}

	private void addFrameChunks(int[] telemetryArray, String panoPath, Map<Integer, File> chunks) 
		 throws IOException 
	{
		// Frames missing on disk are uploaded as an "NA" placeholder
		for(int x = 0; x < telemetryArray.length; x++) {
			// The frame file is "f" plus the telemetry value, and its chunk index is its position
			// plus 2: for telemetryArray {7, 9}, f7 becomes chunk 2 and f9 becomes chunk 3.
			File f = new File(panoPath + File.separator + "f" + telemetryArray[x]);
			if(!f.exists()) {
				// The file is created so FileBody and encodeChunk have something to read.
				FileOutputStream fos = new FileOutputStream(f);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write("NA");
				osw.close();
			}
			PanoLog.e(this, "upload", "Added frame: " + f.getAbsolutePath());
			chunks.put(x+2, f);
		}
		
	}
	
	private void addMetadata(String panoPath, PanoramaMetadata panoMetadata, Map<Integer, File> chunks) 
			throws IOException 
	{
		byte[] metadata_bytes = getMetadataBlock(panoMetadata);
		// Metadata is written to a file so it can be sent as a file part like every other chunk;
		// each upload overwrites it.
		File panoMetaTemp = new File(panoPath + File.separator + "panometatemp");
		FileOutputStream fos = new FileOutputStream(panoMetaTemp);
		fos.write(metadata_bytes);
		fos.close();
		chunks.put(0, panoMetaTemp);
	}
	
	private void addTelemetry(File f, Map<Integer, File> chunks) {
		if (!f.exists()) {
			throw new IllegalStateException("Panorama Directory does not contain telemetry data");
		}
		chunks.put(1, f);
	}
	
	/**
	 * Hashes the chunk file with MD5 and appends the signing fields for it. For chunk 0 they are
	 * guid, count, format_type and checksum_chunk_0. Other chunks get checksum_chunk_0 first, then
	 * those three and their own checksum_chunk_N.
	 */
	private void encodeChunk(int chunkNum, File chunk, List<NameValuePair> signingParams) throws IOException, NoSuchAlgorithmException {
		String chunkkey = "checksum_chunk_" + chunkNum;
		InputStream fis = new FileInputStream(chunk);
		MessageDigest chunk_CK = MessageDigest.getInstance("MD5");
		
		byte[] buff = new byte[8192];
		int bytes;
		// The file is read in 8 KB blocks so a large frame is never held in memory at once.
		while((bytes = fis.read(buff)) != -1) {
			chunk_CK.update(buff, 0, bytes);
		}
				
		fis.close();
		
		//Finish computing checksum
		byte[] hash = chunk_CK.digest();
		StringBuilder hex_hash = new StringBuilder();
		for (byte b : hash) {
			// Two lowercase hex digits per byte, so MD5's 16 bytes give 32 characters.
			hex_hash.append(String.format("%02x", b));
		}
		
		if(chunkNum == 0) {
			chunk0checksum = hex_hash.toString();
		}
		else {
			// Uses the checksum stored by the earlier call for chunk 0.
			signingParams.add(new BasicNameValuePair("checksum_chunk_0", chunk0checksum));
		}
		signingParams.add(new BasicNameValuePair("guid", currentGuid));
		signingParams.add(new BasicNameValuePair("count", chunkcount));
		signingParams.add(new BasicNameValuePair("format_type", FORMAT_FRAME));
		signingParams.add(new BasicNameValuePair(chunkkey, hex_hash.toString()));
	}
	
	/**
	 * The request is signed while its body is the URL-encoded signing fields, and then the body is
	 * replaced with the multipart entity. The signature therefore covers those fields, and they
	 * reach the server again as text parts in the multipart body.
	 */
	private HttpPost finalizeRequest(MultipartEntity finalEntity, List<NameValuePair> signingParams) throws UnsupportedEncodingException {
		HttpPost req = new HttpPost(ApiHelper.getUploadUrl());
		UrlEncodedFormEntity signingEntity = new UrlEncodedFormEntity(signingParams, "UTF-8");
		req.setEntity(signingEntity);
		ApiHelper.signRequest(req, this);
		req.setEntity(finalEntity);
		return req;
	}
		
	/**
	 * Builds the metadata JSON from the capture metadata, the DeviceProperties singleton and the
	 * static visibility flags, and returns its bytes. Returns null if building the JSON throws.
	 */
	private byte[] getMetadataBlock(PanoramaMetadata panoramaMetadata) {
		try {
			
			JSONObject extents = new JSONObject();
			// Extents come from the L, T, R, B edges: L = 10 and R = 110 give width 100, and
			// height is B minus T in the same way.
			extents.put("width", panoramaMetadata.getR() - panoramaMetadata.getL());
			extents.put("top", panoramaMetadata.getT());
			extents.put("height", panoramaMetadata.getB() - panoramaMetadata.getT());
			extents.put("left", panoramaMetadata.getL());
			
			JSONObject properties = new JSONObject();
			properties.put("premium", false);
			// One flag sets both show_on_profile and add_to_360verse.
			properties.put("show_on_profile", publicPanorama);
			properties.put("add_to_360verse", publicPanorama);
			
			JSONObject location = new JSONObject();
			// For an invalid location the "location" object stays empty and show_location is
			// false, whatever the user chose.
			if (panoramaMetadata.isInvalidLocation()) {
				
				properties.put("show_location",false);
			}
			else {
				location.put("latitude", panoramaMetadata.getLatitude());
				location.put("longitude", panoramaMetadata.getLongitude());
				location.put("altitude", panoramaMetadata.getAltitude());
				location.put("horizontal_accuracy", panoramaMetadata.getAccuracy());
				location.put("vertical_accuracy", 0);
				location.put("timestamp", panoramaMetadata.getTimestamp());
				properties.put("show_location", PanoramaUploadService.showLocation);
			}
				
			DeviceProperties dprops = DeviceProperties.getInstance();

			JSONObject captureParameters = new JSONObject();
			captureParameters.put("u_focal_length", panoramaMetadata.getuFocalLength());
			captureParameters.put("v_focal_length", panoramaMetadata.getvFocalLength());
			captureParameters.put("u_center", panoramaMetadata.getuCenter());
			captureParameters.put("v_center", panoramaMetadata.getvCenter());
			captureParameters.put("distortion_k1", panoramaMetadata.getDistortionK1());
			captureParameters.put("distortion_k2", panoramaMetadata.getDistortionK2());
			captureParameters.put("distortion_p1", panoramaMetadata.getDistortionP1());
			captureParameters.put("distortion_p2", panoramaMetadata.getDistortionP2());
			
			JSONObject renderParameters = new JSONObject();
			renderParameters.put("u_focal_length", dprops.getuFocalLength());
			renderParameters.put("v_focal_length", dprops.getvFocalLength());
			renderParameters.put("u_center", dprops.getuCenter());
			renderParameters.put("v_center", dprops.getvCenter());
			renderParameters.put("distortion_k1", dprops.getDistortionK1());
			renderParameters.put("distortion_k2", dprops.getDistortionK2());
			renderParameters.put("distortion_p1", dprops.getDistortionP1());
			renderParameters.put("distortion_p2", dprops.getDistortionP2());
						
			JSONObject deviceParameters = new JSONObject();
			deviceParameters.put("model", dprops.getModel());
			deviceParameters.put("manufacturer", dprops.getManufacturer());
			deviceParameters.put("brand", dprops.getBrand());
			deviceParameters.put("product", dprops.getProduct());
			deviceParameters.put("horizontalViewAngle", dprops.getHorizontalViewAngle());
			deviceParameters.put("verticalViewAngle", dprops.getVerticalViewAngle());
			deviceParameters.put("appversion", dprops.getAppVersionCode());
			deviceParameters.put("appversionname", dprops.getAppVersionName());
			deviceParameters.put("osversion", dprops.getOsVersion());
			deviceParameters.put("sdkversion", dprops.getSdkVersion());
			
			JSONObject meta = new JSONObject();
						
			meta.put("capture_duration", panoramaMetadata.getDuration());
			// The capture mode is "SA" followed by the app version name.
			meta.put("capture_mode", "SA" + dprops.getAppVersionName());
			meta.put("client_render_parameters", renderParameters);
			meta.put("capture_parameters", captureParameters);
			meta.put("location", location);
			meta.put("date", panoramaMetadata.getDate());
			meta.put("extents", extents);
			meta.put("properties", properties);
			meta.put("style", STYLE_360);
			meta.put("model_of_device", dprops.getModel());
			meta.put("device_parameters", deviceParameters);
			meta.put("background", BACKGROUND_WHITE);
			meta.put("heading", panoramaMetadata.getHeading());
			meta.put("exposure_lock_on", panoramaMetadata.isExposureLockOn());
			meta.put("license_status", dprops.getLicenseStatus());
			return meta.toString().getBytes();
		}
		catch (JSONException jse) {
			PanoLog.e(this, "getMetadataBlock", "Unable to build the metadata: " + jse.getMessage());
		}
		return null;
		
	}

	public static void startEnhancing() {
		// Hands the request straight to the native side.
		NativeInterface.startEnhancing();
		
	}

	public static void retry() {
		
	}
	

}
