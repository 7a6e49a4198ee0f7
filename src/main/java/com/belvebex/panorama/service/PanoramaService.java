/*
 * Chooses the save resolution for the current device and builds capture metadata by letting native
 * code fill a freshly constructed PanoramaMetadata; its binder hands out this instance.
 */
package com.belvebex.panorama.service;

import android.os.Binder;
import android.os.IBinder;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.utils.DeviceProperties;

public class PanoramaService {
	private static final String LOGTAG = "BELVEBEX";
	private final IBinder binder = new PanoramaBinder();
	
	private CameraController cameraController;
	private SensorController sensorController;
	private CacheController cacheController;
	
	/**
	 * Public and static, so the value is shared by every instance and any class can change it.
	 */
	public static boolean surfaceDestroyed = false;
	
	private static boolean useCamera = true;
	
	private PanoramaMetadata panoramaMetadata;
	
	public void finalizeSave(String imageGuid){
		PanoLog.d(this, "finalizeSave", "[PanoramaService::finalizeSave] "+imageGuid);
		// Only an exact match on the first model string, or a model containing the second string
		// together with a product containing the third, passes true to saveData for the
		// low-resolution save; every other device passes false.
		String model = DeviceProperties.getInstance().getModel();
		String product = DeviceProperties.getInstance().getProduct();
		// These devices save in low resolution
		if ("GT-I1903".equals(model) || (model.contains("HTC One X") && product.contains("endeavoru")))
			NativeInterface.saveData(imageGuid, true);
		else
			NativeInterface.saveData(imageGuid, false);
	}

	/**
	 * The constructor has already copied device calibration into the object before fillMetadata
	 * receives it.
	 */
	public PanoramaMetadata getCaptureMetadata() {
		PanoramaMetadata metadata = new PanoramaMetadata();
		NativeInterface.fillMetadata(metadata);
		return metadata;
	}

	public static void hasCamera(boolean camera) {
		useCamera = camera;
	}
	
	public void doneEnhancing() {
		PanoLog.d(this, "doneEnhancing", "[PanoramaService::doneEnhancing]");
	}
	

	public class PanoramaBinder extends Binder {
		PanoramaService getService() {
			return PanoramaService.this;
		}
	}
}
