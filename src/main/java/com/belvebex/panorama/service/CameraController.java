package com.belvebex.panorama.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.belvebex.panorama.LaunchActions;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.IOException;
import java.util.List;

@SuppressLint({ "NewApi", "NewApi" })
public class CameraController implements Camera.PreviewCallback {

	// Indices into cameraDimensions: 0 frame width, 1 frame height, 2 frame pixel count, 3 buffer
	// width, 4 buffer height, 5 buffer byte size. That is six slots, matching the array length
	// below.
	private static final int BUFFER_HEIGHT = 4;
	private static final int BUFFER_WIDTH = 3;
	private static final int FRAME_HEIGHT = 1;
	private static final int FRAME_WIDTH = 0;
	private static final int FRAME_SIZE = 2;
	private static final int BUFFER_SIZE = 5;
	// Filled by setDimensionsForNative and passed to the native layer as is.
	private int[] cameraDimensions = new int[6];
	private byte[] cameraBuffer;

	private Camera camera;

	private boolean exposureLockSupported = false;
	// Placeholders that the constructor always overwrites.
	private int screenHeight = 800;
	private int screenWidth = 600;

	protected volatile boolean frameAvailable;

	protected Handler handler;

	private double frameTime = 0.0;

	private volatile boolean renderFrames = true;

	private volatile boolean renderingFrame = false;

	/**
	 * Constructor for the camera controller
	 */
	public CameraController(Context _context, int screenHeight, int screenWidth) {
		PanoLog.enter(this, "constructor");
		

		PanoLog.exit(this, "constructor");
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	}

	/**
	 * Initialize the camera controller
	 */
	public void getAccess() {
		PanoLog.enter(this, "start");
		// Opens the camera once. After stop() sets it to null, the next call reopens it.
		if (camera == null)
			initialize();
		PanoLog.exit(this, "start");
	}

	private void initialize() {
		PanoLog.enter(this, "initialize");

		// Returns the first back-facing camera, or null if the device has none.
		camera = Camera.open();
		if (camera == null) {
			PanoLog.e(this, "initialize", "Could not find back-facing camera");
		} else {
			PanoLog.d(this, "initialize", "Camera found");
		}

		//Set up camera parameters
		initCameraParameters(camera.getParameters());
		// Must follow initCameraParameters, which computes BUFFER_SIZE.
		cameraBuffer = new byte[cameraDimensions[BUFFER_SIZE]];
		// There is only one buffer. With setPreviewCallbackWithBuffer, frames are dropped while no
		// buffer is queued, so onPreviewFrame hands it back after each frame.
		camera.addCallbackBuffer(cameraBuffer);
		camera.setPreviewCallbackWithBuffer(this);

		//Give the camera to the native layer
		DeviceProperties deviceProperties = DeviceProperties.getInstance();
		// The native layer receives the same array the camera fills.
		NativeInterface.initializeCamera(camera, cameraDimensions, cameraBuffer, deviceProperties.getuFocalLength(),
				deviceProperties.getvFocalLength(), deviceProperties.getuCenter(), deviceProperties.getvCenter(),
				deviceProperties.getDistortionK1(), deviceProperties.getDistortionK2(), deviceProperties.getDistortionP1(),
				deviceProperties.getDistortionP2());
		
		//Retrieve the device parameters
		LaunchActions.retrieveDeviceParmeters();
	}

	/**
	 * Setup camera parameters and pass the information to the native layer
	 */
	private void initCameraParameters(Camera.Parameters cameraParameters) {
		PanoLog.enter(this, "getDimensions");

		// setCameraParameters runs first so the later steps read the preview size it chose. If
		// 640x480 is unsupported, they use the device default.
		setCameraParameters(cameraParameters);
		setDeviceProperties(cameraParameters);
		checkExposureLock(cameraParameters);
		setDimensionsForNative(cameraParameters);

	}
	
	/**
	 * Set parameters calling the camera -- format, size, etc.
	 */
	private void setCameraParameters(Camera.Parameters cameraParameters) {
		PanoLog.v(this, "setCameraParameters", "Default preview size: " + cameraParameters.getPreviewSize().width
				+ "x" + cameraParameters.getPreviewSize().height);
		PanoLog.v(this, "setCameraParameters", previewSizesToString(cameraParameters.getSupportedPreviewSizes()));
		PanoLog.v(this, "setCameraParameters", "Focal length: " + cameraParameters.getFocalLength());
		PanoLog.v(this, "setCameraParameters", "Frame rates"+ frameRatesToString(cameraParameters.getSupportedPreviewFpsRange()));
		
		
		// Set camera parameters
		if (supports640480(cameraParameters.getSupportedPreviewSizes())) {
			cameraParameters.setPreviewSize(640, 480);
		}
		else {
			PanoLog.e(this, "setCameraParameters", "This device does not support a 640x480 preview");
		}
		cameraParameters.setPreviewFormat(ImageFormat.NV21);
		if (cameraParameters.getPreviewFormat() != ImageFormat.NV21) {
			PanoLog.e(this, "setCameraParameters", "Preview format isn't NV21");
		}
		camera.setParameters(cameraParameters);
		
	}

	/**
	 * Set properties that are unique to the device
	 */
	private void setDeviceProperties(Camera.Parameters cameraParams) {
		//Grab device properties object
		DeviceProperties deviceProperties = DeviceProperties.getInstance();
		
		//Estimate camera intrinsics if those parameters are not set in DeviceProperties
		if (!deviceProperties.isCameraIntrinsicsSet())
			deviceProperties.estimateCameraIntrinsics(cameraParams.getHorizontalViewAngle());
		
		//Set preview size and camera angles
		deviceProperties.setPreviewSize(cameraParams.getPreviewSize());
		deviceProperties.setViewAngles(cameraParams.getHorizontalViewAngle(), cameraParams.getVerticalViewAngle());
		deviceProperties.setSupportedPreviewSizes(previewSizesToString(cameraParams.getSupportedPreviewSizes()));
	}

	/**
	 * Find out if the camera can lock exposure. If true, set respective boolean
	 * accordingly
	 */
	@SuppressLint("NewApi")
	private void checkExposureLock(Camera.Parameters cameraParams) {
		// isAutoExposureLockSupported exists from API 14. Below that level, lockExposure and
		// unlockExposure do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // API level too low
			exposureLockSupported = false;
		} else { // API level sufficient
			exposureLockSupported = cameraParams.isAutoExposureLockSupported();
			if (exposureLockSupported) {
				PanoLog.i(this, "checkExposureLock", "Exposure lock supported");
			} else {
				PanoLog.w(
						this,
						"checkExposureLock",
						"Exposure lock not supported");
			}
		}
	}

	/**
	 * Set size parameters to be given to the native layer
	 */
	private void setDimensionsForNative(Camera.Parameters cameraParams) {
		Camera.Size cameraSize = cameraParams.getPreviewSize();
		cameraDimensions[FRAME_WIDTH] = cameraSize.width;
		cameraDimensions[FRAME_HEIGHT] = cameraSize.height;
		cameraDimensions[FRAME_SIZE] = cameraDimensions[FRAME_WIDTH]
				* cameraDimensions[FRAME_HEIGHT];
		cameraDimensions[BUFFER_WIDTH] = cameraSize.width;
		cameraDimensions[BUFFER_HEIGHT] = (int) (cameraSize.height * 1.5f);
		// Example at 640x480: the frame size is 307200 and the buffer height is 720. With NV21 at
		// 12 bits per pixel, the buffer size is 640 * 720 * 12 / 8 = 552960 bytes.
		cameraDimensions[BUFFER_SIZE] = (cameraDimensions[BUFFER_WIDTH]
				* cameraDimensions[BUFFER_HEIGHT]
				* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);

	}

	/**
	 * Initiates panning/stitching once the surfaceholder for the preview has
	 * been set
	 */
	public void startPreview(SurfaceHolder holder) {
		NativeInterface.renderBlack();
		camera.startPreview();
		
		renderFrames = true;
		DeviceProperties properties = DeviceProperties.getInstance();
		boolean useKeyFrameTracking = properties.isKeyFrameDevice();
		PanoLog.e(this, "startPreview", "Use tracking device: " + useKeyFrameTracking);
		NativeInterface.initializeCapture(screenHeight, screenWidth, useKeyFrameTracking);
		// Released before the render thread starts. The thread releases it again when its loop
		// ends.
		NativeInterface.releaseContext();

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.renderBlack();
				// Spins until stop() clears renderFrames. renderingFrame tells stop() that a frame
				// is still being drawn.
				while (renderFrames) {
					renderingFrame = true;
					if (frameAvailable) {
						// Cleared before rendering, so a frame that arrives during the render is
						// picked up on the next pass.
						frameAvailable = false;
						NativeInterface.renderCaptureView();
					}
					renderingFrame = false;
				}
				renderFrames = false;
				NativeInterface.releaseContext();
			}
		});
		thread.start();

		// Bind the camera to the surface holder for preview
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			PanoLog.e(this, "setPreviewDisplay",
					"Could not set PreviewDisplay with surface holder");
			PanoLog.e(this, "setPreviewDisplay", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Method to be called when camera has a new frame.
	 */
	@Override
	public void onPreviewFrame(byte[] _frame, Camera _camera) {
		if (camera == null) {
			PanoLog.i(this, "onPreviewFrame",
					"Camera no longer available.  Stopping preview");
		} else {

			// Logs the previous frame's time, because frameTime is updated below.
			PanoLog.v(this, "onPreviewFrame", "Recieved frame at "
					+ frameTime);
			// update the time, estimating the frame to be about 17ms old
			frameTime = (SystemClock.elapsedRealtime() - 17) / 1000.0;
			// pass this time to the native layer
			NativeInterface.setFrameTime(frameTime);

			// set frameAvailable so that the render thread can update the
			// surface with the camera frame
			frameAvailable = true;

			// notify camera that we are finished with the buffer
			camera.addCallbackBuffer(cameraBuffer);
		}
	}

	/**
	 * Stops camera from capturing frames
	 */
	public void stop() {
		PanoLog.enter(this, "stop");

		if (camera != null) {
			renderFrames = false;
			// Waits in 100 ms steps until the render loop is between frames, and only then
			// releases the camera.
			while (renderingFrame) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			camera.stopPreview();
			camera.release();
			// Nulling the field makes isCameraOpen return false and lets getAccess reopen the
			// camera.
			camera = null;
		}

		PanoLog.exit(this, "stop");
	}

	/**
	 * Returns whether the camera has been defined
	 */
	public boolean isCameraOpen() {
		if (camera == null)
			return false;
		else
			return true;
	}

	/**
	 * Locks exposure setting. The exposure setting will not be adjusted from
	 * the frame where lockExposure was called until unlockExposure is called.
	 */
	public void lockExposure() {
		if (exposureLockSupported) {
			PanoLog.d(this, "lockExposure", "Exposure lock set");
			Camera.Parameters parameters = camera.getParameters();
			parameters.setAutoExposureLock(true);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Unlocks exposure setting if camera supports locking exposure
	 */
	public void unlockExposure() {
		if (exposureLockSupported && camera != null) {
			PanoLog.d(this, "unlockExposure", "Exposure lock removed");
			Camera.Parameters parameters = camera.getParameters();
			parameters.setAutoExposureLock(false);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Accessor to check if camera can gain exposure lock
	 */
	public boolean isExposureLockSupported() {
		return exposureLockSupported;
	}

	private boolean supports640480(List<Camera.Size> supportedPreviewSizes) {
		boolean supports640480 = false;
		for (Camera.Size s : supportedPreviewSizes) {
			if (s.width == 640 && s.height == 480)
				supports640480 = true;
		}
		return supports640480;
	}

	private String frameRatesToString(List<int[]> supportedPreviewFpsRange) {
		StringBuffer sb = new StringBuffer();
		// A null list gives an empty string.
		if (supportedPreviewFpsRange != null) {
			for (int[] minmax: supportedPreviewFpsRange) {
				// Ranges are reported in frames per second times 1000, so {15000, 30000} prints
				// "15.0-30.0;".
				sb.append(minmax[0] / 1000f + "-" + minmax[1] / 1000f + ";");
			}
		}
		return sb.toString();
	}
	private String previewSizesToString(List<Camera.Size> supportedPreviewSizes) {
		StringBuffer sb = new StringBuffer();
		for (Camera.Size s : supportedPreviewSizes) {
			sb.append(s.width + "x" + s.height + ";");
		}
		return sb.toString();
	}
}
