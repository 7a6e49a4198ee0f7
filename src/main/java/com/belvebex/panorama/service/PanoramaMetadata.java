/*
 * Holds the description of one panorama capture: camera calibration and preview size copied from
 * the DeviceProperties singleton, start and stop times, angular extents, the user's position and
 * heading, and a set of fixed codes and flags. Construction copies the device values; setStartTime
 * and setStopTime must run before finalizeCapture, which turns their difference into a duration
 * and replaces the default extents with degrees converted from native radian values. Until
 * setLocation receives a non-null location, the position fields keep their defaults.
 */
package com.belvebex.panorama.service;

import android.location.Location;
import android.os.Build;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class PanoramaMetadata implements Serializable {
	private final static String kPanoTypeStereographic = "S";
	private final static String kPanoTypeEquirectangular = "E";
	private final static String kPanoSourceReloadedFromCameraRoll =	"R";
	private final static String kPanoSourceNewlyCaptured =	"N";
	private final static String kPanoSourceOpenedFromUrl =	"U";
	/**
	 * Fixed identifier for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -7704579466366846409L;
	
	/**
	 * Both times are epoch milliseconds as passed in by the caller; finalizeCapture uses their
	 * difference.
	 */
	private long startTimeInMilis;
	private long stopTimeInMilis;
	/**
	 * Set only by setLocation, from the location's own fix time, while date is set by
	 * setStartTime; getDate prefers date.
	 */
	private String timestamp;
	private String date;
	
	private int previewWidth;
	private int previewHeight;
	
	private float uFocalLength;
	private float vFocalLength;
	private float uCenter;
	private float vCenter;
	
	private float distortionK1;
	private float distortionK2;
	private float distortionP1;
	private float distortionP2;
	
	// Panorama extents in degrees: left, right, top, bottom
	private float L = 0;
	/**
	 * These defaults describe a full 360 degree span from 0 to 90 degrees vertically, and hold
	 * until finalizeCapture overwrites them.
	 */
	private float R = 360;
	private float T = 0;
	private float B = 90;	
	private float Duration = 0;
	
	/**
	 * Default position used when no location was ever saved; setLocation replaces all four values
	 * together.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private double altitude = 200;
	private float accuracy = 100;
	private float heading;
	
	/**
	 * A single character, while the source constants above are one-character strings.
	 */
	private char Source = 'N';
	private char Background;
	private int UploadFormat = 3;
	/**
	 * Read from Build.MODEL when the object is constructed.
	 */
	private String ModelOfDevice = Build.MODEL;
	private String CaptureMode = "S";
	private String ImageGUID = "#";
	private String Version = "Unknown";
	private float ExposureTime = 0;
	private boolean locationSaved = false;
	private boolean invalidLocation = false;
	
	private Location location;
	private boolean exposureLockOn = false;
	
	public PanoramaMetadata(){
		initialize();
	}
	
	/**
	 * Reads every value from the singleton again, so calling it after construction overwrites the
	 * calibration and preview size with the singleton's current values.
	 */
	public void initialize(){
		uFocalLength = DeviceProperties.getInstance().getuFocalLength();
		vFocalLength = DeviceProperties.getInstance().getvFocalLength();
		uCenter = DeviceProperties.getInstance().getuCenter();
		vCenter = DeviceProperties.getInstance().getvCenter();
		
		distortionK1 = DeviceProperties.getInstance().getDistortionK1();
		distortionK2 = DeviceProperties.getInstance().getDistortionK2();
		distortionP1 = DeviceProperties.getInstance().getDistortionP1();
		distortionP2 = DeviceProperties.getInstance().getDistortionP2();
		
		previewWidth = DeviceProperties.getInstance().getPreviewWidth();
		previewHeight = DeviceProperties.getInstance().getPreviewHeight();
	}
	
	/**
	 * Sets the duration and the native extents when a capture stops. It is not Object.finalize, so
	 * the garbage collector never calls it.
	 */
	public void finalizeCapture () {
		// The cast to float happens before dividing by 1000, so fractions survive: a start of 1000
		// and a stop of 4500 give 3.5 seconds.
		Duration = (float)(stopTimeInMilis-startTimeInMilis)/1000;
		
		// The array must hold at least four entries, or the reads below throw
		// ArrayIndexOutOfBoundsException.
		float[] extents = NativeInterface.getExtents();
		
		// Radians times 180 over pi gives degrees: an extent of pi becomes 180.
		L = (float)(extents[0]*180/Math.PI);
		R = (float)(extents[1]*180/Math.PI);
		T = (float)(extents[2]*180/Math.PI);
		B = (float)(extents[3]*180/Math.PI);

		// Calls the native getter a second time only for the log, which shows the raw radian
		// values.
		PanoLog.w(this, "finalizeCapture", "Got native extents: " + Arrays.toString(NativeInterface.getExtents()));
	}
	
	public void setStartTime (long currentTime) {
		this.startTimeInMilis = currentTime;
		
		// A new formatter is made per call; the pattern uses the default time zone and appends its
		// offset, and format accepts the long as epoch milliseconds.
		SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		
		date = mFormatter.format(currentTime);
	}
	
	public void setStopTime (long currentTime) {
		this.stopTimeInMilis = currentTime;
	}
	
	public float getuFocalLength(){
		return this.uFocalLength;
	}
	public float getvFocalLength(){
		return this.vFocalLength;
	}
	public float getuCenter(){
		return this.uCenter;
	}
	public float getvCenter(){
		return this.vCenter;
	}
	public float getDistortionK1(){
		return this.distortionK1;
	}
	public float getDistortionK2(){
		return this.distortionK2;
	}
	public float getDistortionP1(){
		return this.distortionP1;
	}
	public float getDistortionP2(){
		return this.distortionP2;
	}
	public int getPreviewWidth(){
		return this.previewWidth;
	}
	public int getPreviewHeight(){
		return this.previewHeight;
	}
	
	public float getL(){
		return this.L;
	}
	
	public float getR(){
		return this.R;
	}
	
	public float getT(){
		return this.T;
	}
	
	public float getB(){
		return this.B;
	}
	
	public float getDuration(){
		return this.Duration;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
	
	public double getAltitude(){
		return this.altitude;
	}
	
	public float getAccuracy(){
		return this.accuracy;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}
	
	public char getBackground(){
		return this.Background;
	}
	
	public char getSource(){
		return this.Source;
	}
	
	public int getUploadFormat(){
		return this.UploadFormat;
	}

	public String getModelOfDevice(){
		return this.ModelOfDevice;
	}
	
	public String getCaptureMode() {
		return this.CaptureMode;
	}
	
	public String getVersion() {
		return this.Version;
	}

	public String getImageGUID() {
		return this.ImageGUID;
	}
	
	public float getHeading(){
		return this.heading;
	}

	public float getExposureTime(){
		return this.ExposureTime;
	}
	
	public long getStartTimeInMilis() {
		return this.startTimeInMilis;
	}
	
	public long getStopTimeInMilis() {
		return this.stopTimeInMilis;
	}
	
	public Location getLocation(){
		return this.location;
	}
	
	public static String getKpanotypestereographic() {
		return kPanoTypeStereographic;
	}

	public static String getKpanotypeequirectangular() {
		return kPanoTypeEquirectangular;
	}

	public static String getKpanosourcereloadedfromcameraroll() {
		return kPanoSourceReloadedFromCameraRoll;
	}

	public static String getKpanosourcenewlycaptured() {
		return kPanoSourceNewlyCaptured;
	}

	public static String getKpanosourceopenedfromurl() {
		return kPanoSourceOpenedFromUrl;
	}
	
	/**
	 * A null argument only sets invalidLocation and leaves the earlier position, timestamp and
	 * locationSaved untouched, so both flags can be true after a good fix followed by a null.
	 */
	public void setLocation(Location userLocation) {		
		if (userLocation != null) {
			SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			timestamp = mFormatter.format(userLocation.getTime());
			
			latitude = userLocation.getLatitude();
			longitude = userLocation.getLongitude();
			altitude = userLocation.getAltitude();
			accuracy = userLocation.getAccuracy();
			locationSaved = true;
			
			invalidLocation = false;
		}
		else
			invalidLocation = true;
	}
	
	public void setHeading(float compassAzimuth) {
		heading = compassAzimuth;
	}
	
	public boolean isLocationSaved() {
		return locationSaved;
	}
	
	/**
	 * Returns null when neither setStartTime nor a non-null setLocation has run.
	 */
	public String getDate() {
		String returnDate;
		
		if (date == null) {
			PanoLog.e(this, "getDate", "Using timestamp date instead of captured date");
			returnDate = timestamp;
		}
		else {
			returnDate = date;
		}
		
		return returnDate;
	}
	
	public boolean isInvalidLocation() {
		return invalidLocation;
	}
	
	public void setExposureLock(boolean exposureLockOn) {
		this.exposureLockOn = exposureLockOn;
	}
	
	public boolean isExposureLockOn() {
		return exposureLockOn;
	}
}
