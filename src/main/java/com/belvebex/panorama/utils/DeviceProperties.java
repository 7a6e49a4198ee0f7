/*
 * Builds one shared profile of the running device. On first access it maps the model string to a
 * DeviceType and fills the camera intrinsics (focal lengths, principal point, distortion terms)
 * from the local datastore or a per-type table. It then reads build, locale, ID and app version
 * values. Later calls can replace the intrinsics with an estimate from a view angle or with values
 * from a server response. Setters record the preview size, view angles and license status, and the
 * flags record whether intrinsics were filled and whether the view-angle estimate fell back to a
 * default.
 */
package com.belvebex.panorama.utils;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.dataobjects.CameraIntrinsics;
import com.belvebex.panorama.storage.LocalDatastore;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton device property handler
 * 
 *
 */
public class DeviceProperties {
	
	/**
	 * Created lazily by getInstance and reused afterwards; null until the first call.
	 */
	private static DeviceProperties devicePropertiesInstance = null;
	
	// Licensing constants
	public static final String LICENSED = "LICENSED";
	public static final String NOT_LICENSED = "NOT_LICENSED";
	public static final String LICENSE_ERROR = "LICENSE_ERROR";
	
	// Canonical device type, matched against the device model
	public enum DeviceType {
		/**
		 * Constant names must equal Build.MODEL with spaces turned to underscores and upper-cased,
		 * because initDeviceProfile resolves them through valueOf; UNKNOWN is the fallback for
		 * every other model.
		 */
		NEXUS_ONE,
		PC36100,
		DROID,
		DROID3,
		GALAXY_NEXUS,
		NEXUS_S,
		DESIRE_HD,
		HTC_DESIRE_HD_A9191,
		HTC_DESIRE_HD,
		HTC_DESIRE_S,
		UNKNOWN
	}
	
	/**
	 * After construction it is never null: it holds either the valueOf match or UNKNOWN.
	 */
	private DeviceType deviceType; // Identifies the device
	/**
	 * Set only for the types that have a case in setGeneralProperties; every other type leaves it
	 * null.
	 */
	private String commonName; // Not necessarily same as model
	private float horizontalViewAngle;
	private float verticalViewAngle;
	private float uFocalLength;
	private float vFocalLength;
	private float uCenter;
	private float vCenter;
	private float distortionK1;
	private float distortionK2;
	private float distortionP1;
	private float distortionP2;
	/**
	 * Set by estimateCameraIntrinsics when the angle falls outside 30 to 90 degrees, and never
	 * cleared afterwards.
	 */
	private boolean invalidViewAngle = false;
	/**
	 * True once the datastore, the hardcoded table or a valid-angle estimate has supplied
	 * intrinsics; updateFromServer leaves it unchanged.
	 */
	private boolean cameraIntrinsicsSet = false;
	
	private int previewWidth;
	private int previewHeight;
	private String supportedPreviewSizes;
	
	// General properties
	private String licenseStatus;
	private String model;
	private String manufacturer;
	private String brand;
	private String product;
	private String osVersion;
	private int sdkVersion;
	private String androidId;
	private String appVersionName;
	private String appVersionCode;
	private String countryCode;
	private String language;
	
	/**
	 * Runs the full profile collection, so LocalDatastore and the PanoApp context must be
	 * reachable when the first instance is made.
	 */
	protected DeviceProperties() {
		initDeviceProfile();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DeviceProperties getInstance(){
		if( devicePropertiesInstance == null ){
			devicePropertiesInstance = new DeviceProperties();
		}
		return devicePropertiesInstance;
	}
	
	
	/**
	 * Collects all properties of this device. <br>
	 * 1. Automatically: model, manufacturer, brand, properties <br>
	 * 2. Manually: device type and all camera intrinsics<br>
	 */
	private void initDeviceProfile() {
		// A model such as "Ab cd" becomes "AB_CD"; using Locale.US keeps the upper-casing
		// independent of the device language.
		String deviceString = Build.MODEL.replace(" ", "_").toUpperCase(Locale.US);
		try {
			// valueOf throws IllegalArgumentException when no constant matches, which sends
			// control to the UNKNOWN fallback.
			deviceType = DeviceType.valueOf(deviceString);
		} catch (IllegalArgumentException e) {
			PanoLog.w(this, "initDeviceProfile", "No matches for device string "+deviceString);
			PanoLog.w(this, "initDeviceProfile", "Setting device profile to unknown");
			setDeviceProfileUnknown();
		}
		// Must run after deviceType is settled, because both calls below switch on it.
		setCameraIntrinsics(deviceType);
		setGeneralProperties();
		PanoLog.i(this, "getDeviceProfile", "Identified device type as: "+deviceType+
				" Common name: "+commonName);
	}
	
	private void setDeviceProfileUnknown(){
		deviceType = DeviceType.UNKNOWN;
	}
	
	private void setGeneralProperties() {
		// Get all general properties that can be acquired from the system
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		brand = Build.BRAND;
		product = Build.PRODUCT;
		osVersion = Build.VERSION.RELEASE;
		sdkVersion = Build.VERSION.SDK_INT;
		language = Locale.getDefault().getLanguage();
		countryCode = Locale.getDefault().getCountry();
		// Reads the platform's per-device ID string through the app context's content resolver.
		androidId = Settings.Secure.getString(PanoApp.getContext().getContentResolver(), 
				Settings.Secure.ANDROID_ID); 
		
		// Both lookups ask the package manager about this app's own package; if the first throws,
		// both version fields keep their earlier values, which are null on first construction.
		try {
			appVersionName = PanoApp.getContext().getPackageManager()
					.getPackageInfo(PanoApp.getContext().getPackageName(), 0)
					.versionName;
			appVersionCode = ""+PanoApp.getContext().getPackageManager()
					.getPackageInfo(PanoApp.getContext().getPackageName(), 0)
					.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			PanoLog.w(this, "initialize", "Name not found");
		}
		
		// Only five types get a common name here; for the rest commonName stays unchanged.
		switch(deviceType){
		case NEXUS_ONE:
			commonName = "Nexus One";
			break;
		case PC36100:
			commonName = "HTC Evo";
			break;
		case DROID:
			commonName = "Droid";
			break;
		case DROID3:
			commonName = "Droid 3";
			break;
		case UNKNOWN:
			commonName = "UNKNOWN";
			break;
		}
	}

	/**
	 * Sets the camera intrinsics from the database if stored, otherwise the hardcoded
	 * values for the device. 
	 * @param deviceType
	 */
	private void setCameraIntrinsics(DeviceType deviceType) {
		// The stored copy takes priority over the table, so values saved earlier override the
		// built-in ones.
		LocalDatastore prefs = LocalDatastore.getInstance();
		if(prefs.isCameraIntrinsicsStored()){
			PanoLog.i(this, "setCameraIntrinsics", "Camera intrinsics exist in db");
			loadFromDatabase();
		}else{
			PanoLog.i(this, "setCameraIntrinsics", "Camera intrinsics do not exist in db, setting hardcoded values");
			setHardcodedCalibrations();
		}
		
	}

	private void loadFromDatabase() {
		LocalDatastore prefs = LocalDatastore.getInstance();
		// Copies all eight values from the stored record and then marks the intrinsics as set.
		CameraIntrinsics cameraIntrinsics = prefs.retrieveStoredCameraIntrinsics();
		uFocalLength = cameraIntrinsics.getuFocalLength();
		vFocalLength = cameraIntrinsics.getvFocalLength();
		uCenter = cameraIntrinsics.getuCenter();
		vCenter = cameraIntrinsics.getvCenter();
		distortionK1 = cameraIntrinsics.getDistortionK1();
		distortionK2 = cameraIntrinsics.getDistortionK2();
		distortionP1 = cameraIntrinsics.getDistortionP1();
		distortionP2 = cameraIntrinsics.getDistortionP2();
		PanoLog.v(this, "loadFromDatabase", "\nuFocalLength: "+uFocalLength+
				"\nvFocalLength: "+vFocalLength+
				"\nuCenter: "+uCenter+
				"\nvCenter: "+vCenter+
				"\ndistortionK1: "+distortionK1+
				"\ndistortionK2: "+distortionK2+
				"\ndistortionP1: "+distortionP1+
				"\ndistortionP2: "+distortionP2);
		
		cameraIntrinsicsSet = true;
		
	}

	private void setHardcodedCalibrations(){
		// Switches on the deviceType field, not on the parameter of setCameraIntrinsics; UNKNOWN
		// has no case, so all intrinsics stay 0 and cameraIntrinsicsSet stays false.
		switch(deviceType){
			case NEXUS_ONE:
				uFocalLength = 614.4f;
				vFocalLength = 613.1f;
				uCenter = 315.9f;
				vCenter = 240.5f;
				distortionK1 = 0.186f;
				distortionK2 = -0.505f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
			case PC36100:
				uFocalLength = 711.5f;
				vFocalLength = 711.3f;
				uCenter = 320;
				vCenter = 240;
				distortionK1 = 0.188f;
				distortionK2 = -1.263f;
				distortionP1 = 0f;
				distortionP2 = 0f;
				cameraIntrinsicsSet = true;
				break;
			case DROID:
				uFocalLength = 621.8f; 
				vFocalLength = 622.1f;
				uCenter = 324.3f; 
				vCenter = 229.9f;
				distortionK1 = 0.116f; 
				distortionK2 = -0.061f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
			case DROID3:
				uFocalLength = 755.3f;
				vFocalLength = 756.7f;
				uCenter = 304.6f; 
				vCenter = 235.6f; 
				distortionK1 = 0.213f; 
				distortionK2 = -0.683f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
			case GALAXY_NEXUS:
				uFocalLength = 658.2f; 
				vFocalLength = 662.1f;
				uCenter = 327.6f;
				vCenter = 235.7f;
				distortionK1 = 0.127f;
				distortionK2 = -0.341f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;	
				cameraIntrinsicsSet = true;
				break;
			case NEXUS_S:
				uFocalLength = 609.3f; 
				vFocalLength = 610.8f;
				uCenter = 321.1f;
				vCenter = 236.5f;
				distortionK1 = 0.007f;
				distortionK2 = -0.152f;	
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
			// These three model strings share one calibration through fall-through.
			case DESIRE_HD:
			case HTC_DESIRE_HD_A9191:
			case HTC_DESIRE_HD:
				uFocalLength = 698.82f;
				vFocalLength = 701.4f;
				uCenter = 335.3f;
				vCenter = 245.8f;
				distortionK1 = 0.06f;
				distortionK2 = -0.256f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
			case HTC_DESIRE_S:
				uFocalLength = 629.6f;
				vFocalLength = 632.2f;
				uCenter = 351.6f;
				vCenter = 272.3f;
				distortionK1 = 0.065f;
				distortionK2 = -0.192f;
				distortionP1 = 0.0f;
				distortionP2 = 0.0f;
				cameraIntrinsicsSet = true;
				break;
		}
	}
	
	/**
	 * Estimates the focal length for a device given a horizontal view angle.
	 * @param angle
	 */
	public void estimateCameraIntrinsics(float angle){
		// Center and distortion get fixed defaults whatever the angle; only the focal lengths
		// depend on it.
		uCenter = 320;
		vCenter = 240;
		distortionK1 = .08f;
		distortionK2 = -.05f;
		distortionP1 = 0f;
		distortionP2 = 0f;
		// Accepts angles from 30 to 90 inclusive; outside that range both focal lengths become
		// 675.8 and cameraIntrinsicsSet keeps its previous value.
		if(30>angle || 90<angle){
			PanoLog.w(this, "estimateCameraIntrinsics", "Device reporting invalid view angle of "+angle+"\n" +
					"Setting focal length to default value");
			invalidViewAngle = true;
			uFocalLength = 675.8f;
			vFocalLength = 675.8f;
		}else{
			// Pinhole relation f = 320 / tan(angle/2), with the angle converted to radians. For 60
			// degrees, tan(30°) ≈ 0.577, so f ≈ 554.3; for 90 degrees, f = 320. Both axes get the
			// same value.
			float focalLength = (float)(320.0 / (Math.tan(angle*Math.PI/180.0/2.0)));
			PanoLog.d(this, "estimateCameraIntrinsics", "Calculated a focal length of "+focalLength);
			uFocalLength = focalLength;
			vFocalLength = focalLength;
			cameraIntrinsicsSet = true;
		}
	}
	
	/**
	 * Updates the device profile with data from the server response to a sync call. Note that this
	 * is only camera intrinsics since that is all posted. Also does not validate data. 
	 * 
	 * @param result
	 */
	public void updateFromServer(JSONObject result) {
		try {
			//set camera intrinsics 
			uFocalLength = Float.parseFloat(result.getString("u_focal_length"));
			vFocalLength = Float.parseFloat(result.getString("v_focal_length"));
			uCenter = Float.parseFloat(result.getString("u_center"));
			vCenter = Float.parseFloat(result.getString("v_center"));
			distortionK1 = Float.parseFloat(result.getString("distortion_k1"));
			distortionK2 = Float.parseFloat(result.getString("distortion_k2"));
			distortionP1 = Float.parseFloat(result.getString("distortion_p1"));
			distortionP2 = Float.parseFloat(result.getString("distortion_p2"));
		} catch (NumberFormatException e) {
			// Both kinds of failure are only logged; nothing is thrown to the caller.
			PanoLog.e(this, "updateFromServer", e.getMessage());
		} catch (JSONException e) {
			PanoLog.e(this, "updateFromServer", e.getMessage());
		}
		
	}
	
	/**
	 * Decides whether this is a key frame capturing device or not
	 * @return true if this is a key frame capturing device
	 */
	public boolean isKeyFrameDevice(){
		// Exact, case-sensitive match of Build.PRODUCT against nine fixed strings.
		return (product.equals("GT-I9100") ||
				product.equals("m0") ||
				product.equals("GT-N7000") ||
				product.equals("cdma_spyder") ||
				product.equals("ace")||
				product.equals("pyramid")||
				product.equals("maguro") ||
				product.equals("endeavoru") ||
				product.equals("takju") );
	}

	public boolean isCameraIntrinsicsSet() {
		return cameraIntrinsicsSet;
	}
	
	/**
	 * Only the width and height are kept, not the Size object itself.
	 */
	public void setPreviewSize(Camera.Size previewSize) {
		previewWidth = previewSize.width;
		previewHeight = previewSize.height;
	}
	
	/**
	 * Set horizontal and vertical view angles in degrees
	 * @param horizontalViewAngle
	 * @param verticalViewAngle
	 */
	public void setViewAngles(float horizontalViewAngle, float verticalViewAngle) {
		// Stored only; estimateCameraIntrinsics takes its angle as an argument and does not read
		// these fields.
		this.horizontalViewAngle = horizontalViewAngle;
		this.verticalViewAngle = verticalViewAngle;
	}

	/**
	 * Overwrites the value read from system settings during construction.
	 */
	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	/**
	 * Sets the internal app version code
	 * @param versionCode
	 */
	public void setAppVersion(int versionCode) {
		// Stored as a decimal string, the same form setGeneralProperties uses, replacing the value
		// from the package manager.
		this.appVersionCode = ""+versionCode;
	}

	public void setSupportedPreviewSizes(String supportedPreviewSizes) {
		this.supportedPreviewSizes = supportedPreviewSizes;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the horizontal focal length, the same value as getuFocalLength.
	 */
	public float getFocalLength() {
		return uFocalLength;
	}

	public String getModel() {
		return model;
	}

	public String getCommonName() {
		return commonName;
	}
	
	public float getuFocalLength() {
		return uFocalLength;
	}

	public float getvFocalLength() {
		return vFocalLength;
	}

	public float getuCenter() {
		return uCenter;
	}

	public float getvCenter() {
		return vCenter;
	}

	public float getDistortionK1() {
		return distortionK1;
	}

	public float getDistortionK2() {
		return distortionK2;
	}

	public float getDistortionP1() {
		return distortionP1;
	}

	public float getDistortionP2() {
		return distortionP2;
	}
	
	public boolean isInvalidViewAngle(){
		return invalidViewAngle;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getBrand() {
		return brand;
	}

	public String getProduct() {
		return product;
	}

	public float getHorizontalViewAngle() {
		return horizontalViewAngle;
	}

	public float getVerticalViewAngle() {
		return verticalViewAngle;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public String getAppVersionCode() {
		return appVersionCode;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getLanguage() {
		return language;
	}

	public String getSupportedPreviewSizes() {
		return supportedPreviewSizes;
	}

	/**
	 * Accepts any string; nothing here checks it against the three license constants.
	 */
	public void setLicensed(String licensed) {
		this.licenseStatus = licensed;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}
	
}
