/*
 * An Application subclass that runs start-up work when the process is created. It stores the
 * application context in a static field and sets PanoLog's debug flag from the package's
 * debuggable bit. It also records NEON support in NativeInterface and prepares the saved-panorama
 * folder on external storage. Other classes reach the context and the folders through static
 * getters. The context is null until onCreate has run, and each directory File is built lazily if
 * its field is still null.
 */
package com.belvebex.panorama;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.utils.StorageUtils;

import java.io.File;

public class PanoApp extends Application {
	public static String LOG_TAG;
	/** The signature permission that a sender needs to reach the app's own broadcast receivers. */
	public static final String BROADCAST_PERMISSION = "com.belvebex.panorama.permission.BROADCAST";
	private static boolean debugMode;
	private static boolean testDevice = false;
	private static Context panoAppContext;
	private static File panoDataRootDirectory = null;
	private static File panoFlatDirectory = null;

	/**
	 * The order here matters. LOG_TAG must be set before logging, because PanoLog uses it as the
	 * logcat tag. The context must be stored before setDebugMode, which reads it, and before the
	 * Toast in createPanoramaDataRootDirectory. PanoLog starts disabled, so the enter line logged
	 * here is never printed.
	 */
	public void onCreate(){
		super.onCreate();
		
		LOG_TAG = getString(R.string.log_tag);
		PanoLog.enter("PanoApp", "onCreate");
		PanoApp.panoAppContext = getApplicationContext();
		setDebugMode();
		detectNeon();
		createPanoramaDataRootDirectory();
		
		PanoLog.exit("PanoApp", "onCreate");
	}

	private static void setDebugMode(){
		try {
			PackageInfo info = panoAppContext.getPackageManager().getPackageInfo(
					"com.belvebex.panorama", 0);
			// This tests the FLAG_DEBUGGABLE bit. If the package lookup throws, debugMode keeps
			// its default of false and PanoLog stays disabled.
			debugMode = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			PanoLog.setDebuggable(debugMode);
		} catch (PackageManager.NameNotFoundException e) {
			PanoLog.e("PanoApp", "setDebugMode", "In set debug mode: " + e.getMessage());
		}
	}

	private static void detectNeon(){
		boolean neon = NativeInterface.detectNeon();
		PanoLog.e("PanoApp", "detectNeon", "Neon detected: " + neon);
		NativeInterface.setNeon(neon);
	}

	/** Does all the work of getting the SDcard ready for a panoramic set. */
	private static void createPanoramaDataRootDirectory(){

			// The path is the external storage root, then 360Panorama, then saved. The field is
			// assigned even when the card is not ready, so the getter can return a path that does
			// not exist.
			panoDataRootDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator +"saved");
			if (!StorageUtils.isSDCardReady()){ //check if we can write to SDCard
				Toast.makeText(panoAppContext, "Cannot write to your SD Card at this time. " +
						"If using as external storage, please unmount and retry." , Toast.LENGTH_LONG).show();
				PanoLog.e("PanoApp", "createPanoramaDataRootDirectory", "Can't write to external storage");
			}
			else if (!panoDataRootDirectory.exists()){
				PanoLog.d("PanoApp", "createPanoramaDirectoryPath", "Created pano directory at: " + panoDataRootDirectory.getAbsolutePath());
				panoDataRootDirectory.mkdirs();
			}else{
				PanoLog.d("PanoApp", "createPanoramaDirectoryPath", "Found pano directory at: " + panoDataRootDirectory.getAbsolutePath());
			}
		}

	
	/**
	 * This is the "360 Panorama" folder inside 360Panorama, created with mkdirs when it is absent.
	 */
	private static void createPanoramaFlatDirectory(){
	panoFlatDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator +"360 Panorama");
	if (!panoFlatDirectory.exists()){
		PanoLog.d("PanoApp", "createPanoramaFlatDirectory", "Created pano flat directory at: " + panoFlatDirectory.getAbsolutePath());
		panoFlatDirectory.mkdirs();
	}else{
		PanoLog.d("PanoApp", "createPanoramaFlatDirectory", "Found pano flat directory at: " + panoFlatDirectory.getAbsolutePath());
	}
	}

	/**
	 * testDevice starts as false and is never assigned anywhere in this class.
	 */
	public boolean isTestDevice() {
		return testDevice;
	}

	public static Context getContext() {
		return panoAppContext;
	}

	public static File getPanoramaDataRootDirectory() {
		// This covers a call made before onCreate has set the field.
		if (panoDataRootDirectory == null){
			createPanoramaDataRootDirectory();
		}
		return panoDataRootDirectory;
	}

	public static File getPanoramaFlatDirectory() {
		// onCreate never sets this field, so the first call here builds and creates the folder.
		if (panoFlatDirectory == null){
			createPanoramaFlatDirectory();
			}
		return panoFlatDirectory;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

}
