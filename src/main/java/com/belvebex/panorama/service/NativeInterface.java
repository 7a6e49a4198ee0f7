/*
 * Loads the native libraries and declares the static native calls through which Java hands camera,
 * sensor, capture, rendering, enhancement and saving work to native code. The static initializer
 * loads the detection library on first use of the class, before setNeon is asked to load one of
 * two main library builds.
 */
package com.belvebex.panorama.service;

import android.hardware.Camera;

import com.belvebex.panorama.PanoLog;

public class NativeInterface {

	/**
	 * Loads the NEON build when the flag is true and the default build otherwise, logging either
	 * choice at error level; System.loadLibrary throws UnsatisfiedLinkError if the named library
	 * cannot be found.
	 */
	public static void setNeon(boolean useNeon) {

		if (useNeon) {
			PanoLog.e("NativeInterface", "setNeon", "Loading NEON library");
			System.loadLibrary("360panorama-neon");
		} else {
			PanoLog.e("NativeInterface", "setNeon", "Loading default, non-neon, library");
			System.loadLibrary("360panorama");
		}
	}

	static {
		// Runs once, on first use of the class, before any static method here executes.
		System.loadLibrary("detectneon");
	}

	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public static void isDone() {

	}

	public static native boolean detectNeon();

	public static native void initializeCache(String cachePath);

	public static native void setBackground(float r, float g, float b);

	/**
	 * The eight float arguments after the buffer follow the same order as the calibration getters
	 * of PanoramaMetadata: two focal lengths, two centre coordinates, then the k1, k2, p1 and p2
	 * distortion terms.
	 */
	public static native void initializeCamera(Camera cam, int[] cameraDimensions, byte[] cbuffer, float uF, float vF, float uC, float vC, float k1, float k2, float p1, float p2);

	public static native void initializeSensor(float[] sensorData, double[] sensorTimestamps, double[] gyroMatrix, boolean hasAccelerometer, boolean hasGyroscope, boolean hasCompass);

	public static native void initializeCapture(int dX, int dY, boolean useKeyFrameTracking);

	public static native void setGyroNav(boolean bGyroNav);

	/**
	 * PanoramaMetadata.finalizeCapture reads four values in radians as left, right, top and bottom.
	 */
	public static native float[] getExtents();

	public static native int getSaveProgress(boolean reset);

	public static native void fillMetadata(Object metadata);

	public static native void initializeSurface(Object oSurface);

	public static native void restart();

	public static native void startCapture();

	public static native void setRotation(float dxMul, float dyMul);

	public static native void setFieldOfView(float degrees);

	public static native void renderCaptureView();

	public static native void renderBlack();

	public static native void onPauseCapture();

	public static native void stopCapture();

	public static native void cleanupCapture();

	public static native boolean isAlgoOperationsDone();

	public static native boolean hasCapturedFrame();

	public static native boolean isEnhanceDone();

	public static native boolean isFrameAdded();

	public static native void startEnhancing();

	public static native void setFrameTime(double frameTime);

	public static native void touch(float[] touches, int action);

	public static native void savePanoramaImage(String absolutePath);

	public static native void loadData(String absolutePath, float thetaLeft, float thetaRight, float thetaTop, float thetaBottom);
	
	public static native void exit();
	
	public static native void initializeSaveView(int previewWidth, int previewHeight);
	
	public static native void renderSaveView();
	
	public static native void setPanoramaPath(String absolutePath);
	
	public static native void releaseContext();
	
	public static native void releaseNativeWindow();
	
	public static native void saveData(String imageName, boolean saveLowRes);
	
	public static native void startSensorLoop();
	
	public static native void stopSensorLoop();
	
	public static native void destroy();
	
	public static native int[] getTelemetryArray(String panoramaPath);
    
}
