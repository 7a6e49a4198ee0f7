package com.belvebex.panorama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.security.Licensing;
import com.belvebex.panorama.service.CacheController;
import com.belvebex.panorama.service.CameraController;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.service.SensorController;
import com.belvebex.panorama.ui.callbacks.OnPreviewReady;
import com.belvebex.panorama.ui.callbacks.PreviewReadyManager;
import com.belvebex.panorama.ui.view.PopupManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * CaptureActivity
 * 
 * <pre>
 * Primary Class for capturing panoramas. Retrieves compass info and wraps
 * the camera integration.  Surface callbacks allow for the display of the
 * camera preview.
 * </pre>
 */
@SuppressLint("NewApi")
public class CaptureActivity extends Activity implements View.OnClickListener,
		OnPreviewReady {

	// Instance Variables

	// Display GUI Elements ~ View
	private RelativeLayout captureActivityView;
	private TextView licensingIndicator;
	private ToggleButton captureButton, exposureLockToggleButton;
	private ImageButton restartButton, galleryButton, gearButton;
	private PreviewReadyManager previewReadyManager;
	private ProgressDialog enhancingDialog;

	/**
	 * Read in onCreate but never written in this class.
	 */
	private static final String PAID_KEY = "paid_verified";

	// Panorama Service
	protected boolean opsDone = false;
	protected boolean enhanceDone = false;
	protected boolean enhanceStarted = false;
	protected boolean exposureLockOn = false;

	/**
	 * Starts true so the first onResume assigns a panorama path. It is reset to true after each
	 * finished panorama.
	 */
	private boolean needNewGuid = true;
	private volatile boolean stopSoundThread = false;
	private boolean soundOn = false;
	private boolean previewStarted = false;

	private String newPanoramaGuid;

	private PanoramaMetadata panoMetaData;

	// Device information and utils
	private int displayWidth, displayHeight;

	// Async enhancement task member vars
	private Handler mHandler = new Handler();

	// Fetch subsytem instances
	private CacheController cacheController;
	private CameraController cameraController;
	private SensorController sensorController;

	// UI Management
	private PopupManager popUpManager = new PopupManager(this);


	// Activity Lifecyle Methods

	/**
	 * onCreate()
	 * 
	 * <pre>
	 * Sets up the window, controllers, surfaces and UI elements.
	 * </pre>
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PanoLog.enter(this, "onCreate");
		super.onCreate(savedInstanceState);
		PanoLog.e(this, "onCreate", "Starting on thread: " + android.os.Process.myTid());
		
		// Initialize capture windows
		initWindowBehavior();

		// Init the camera controller
		cameraController = new CameraController(this, displayHeight,
				displayWidth);
		// Init the orientation sensor controller
		sensorController = new SensorController(this);

		// Init CacheController!
		cacheController = new CacheController(this);

		// Create the surfaces to hold the camera preview
		createSurfaces();

		// Display initial GUI elements
		attachUiElements();

		// Check if we have a valid license
		Licensing.checkLicense(this, licensingIndicator);

		// Small marker file that indicates to other apps that the paid app
		// exists on this device.
		File paidFile = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator + ".paidexists");
		try {
			// createNewFile returns false without error if the marker already exists. It throws
			// IOException if the parent directory is missing, which is only logged.
			paidFile.createNewFile();
		} catch (IOException e) {
			PanoLog.e(this, "onCreate", "Problem creating file");
		}

		// Check whether the free app exists on this device
		boolean freeCurrentlyInstalled = false;
		PackageManager packageManager = getPackageManager();
		try {
			// NameNotFoundException means the package is not installed, so freeCurrentlyInstalled
			// stays false.
			PackageInfo packageInfo = packageManager.getPackageInfo(
					"com.belvebex.panorama.free", 0);
			PanoLog.d(this, "onCreate",
					"com.belvebex.panorama.free exists, version: "
							+ packageInfo.versionCode);
			freeCurrentlyInstalled = true;
		} catch (PackageManager.NameNotFoundException e1) {
			PanoLog.d(this, "onCreate",
					"com.belvebex.panorama.free does not exist on this device");
			e1.printStackTrace();
		}

		// The stored verification flag is read but not used; the migration
		// dialog is shown whenever the free app is installed.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.getBoolean(PAID_KEY, false);
		boolean paidVerified = false;
		if (!paidVerified && freeCurrentlyInstalled) {
			// Gentle migration dialog, warn users that there is a new app for
			// capturing panoramas.
			MigrationDialogs.showGentleMigrationDialog(this);
		}
		PanoLog.exit(this, "onCreate");

	}

	/**
	 * initWindowBehavior()
	 * 
	 * <pre>
	 * initialize all necessary activity window behavior and parameters,
	 * including hiding the title bar, going full screen and keeping the
	 * screen on.
	 * </pre>
	 */
	private void initWindowBehavior() {
		
		// Remove title bar & make full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Ensure that we don't accidentally sleep
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// requestWindowFeature above must come before setContentView, or the platform throws.
		// Display metrics are read afterwards so the fields are set before onCreate builds the
		// CameraController.
		setContentView(R.layout.captureactivitylayout);

		// Determine screen height and width
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		d.getMetrics(displaymetrics);
		displayWidth = displaymetrics.widthPixels;
		displayHeight = displaymetrics.heightPixels;
	}

	/**
	 * createSurfaces()
	 * 
	 * <pre>
	 *  Creates the necessary surfaceViews to store camera preview data, updates and
	 *  monitors are taken care of in the PreviewReadyManager
	 * </pre>
	 */
	private void createSurfaces() {
		// Create a new surface view of correct size
		SurfaceView cameraSurface = new SurfaceView(this);
		cameraSurface.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popUpManager.hideAll();
			}
		});
		// Create a new dummy surface view
		SurfaceView dummySurface = new SurfaceView(this);

		previewReadyManager = new PreviewReadyManager(this, cameraSurface,
				dummySurface, cameraController);

		// Setup the camera surface to keep the screen on and use an RGBA
		// pixel format
		cameraSurface.getHolder().setKeepScreenOn(true);
		cameraSurface.getHolder().setFormat(PixelFormat.RGBA_8888);
		cameraSurface.getHolder().addCallback(previewReadyManager);
		cameraSurface.setZOrderMediaOverlay(true);

		// Setup the dummy surface to accept camera buffers
		dummySurface.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		dummySurface.getHolder().addCallback(previewReadyManager);

		// Add the camera preview and dummy surface to the content view
		addContentView(dummySurface, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// This needs to be after the first surface!
		addContentView(cameraSurface, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * setNewPanoramaPath()
	 * 
	 * <pre>
	 * Generates a new guid for the panorama and tells the native library
	 * the new storage location.
	 * </pre>
	 * 
	 */
	private void setNewPanoramaPath() {

		// Create a new guid for the panoramas to be stored
		newPanoramaGuid = UUID.randomUUID().toString().toUpperCase();

		// Determine where the new panorama should go
		File panoDirectoryRoot = PanoApp.getPanoramaDataRootDirectory();
		// The directory is named by the upper-case guid under the panorama data root. Only the
		// path is passed to the native library here; the directories are created when capture
		// starts.
		File newPanoramaPath = new File(panoDirectoryRoot, newPanoramaGuid);

		// Tell the native library our new panorama location
		NativeInterface.setPanoramaPath(newPanoramaPath.getAbsolutePath());

		// Finally set this now
		needNewGuid = false;

	}

	/**
	 * createPanoramaPathDirectories()
	 * 
	 * <pre>
	 * Creates the directories for the new panorama's storage location.
	 * </pre>
	 * 
	 * @return whether or not creating the path was successful.
	 */
	private boolean createPanoramaPathDirectories() {
		boolean success = false;
		PanoLog.v(this, PanoApp.LOG_TAG, "[MainActivity::setPanoramaPath]");

		File newPanoramaPath = new File(
				PanoApp.getPanoramaDataRootDirectory(), newPanoramaGuid);

		// Returns false both when the guid directory already exists and when mkdirs fails. It
		// returns true only when it creates the directory.
		if (newPanoramaPath.exists()) {
			PanoLog.w(this, PanoApp.LOG_TAG,
					"A panorama with this guid value already exists");
		} else if (!newPanoramaPath.mkdirs()) {
			PanoLog.w(this, PanoApp.LOG_TAG,
					"Couldn't create panorama location");
		} else {
			success = true;
		}
		return success;
	}

	/**
	 * attachUiElements()
	 * 
	 * <pre>
	 * Carries out the logic required to add all of the UI elements and their
	 * event handlers to the view.
	 * </pre>
	 */
	private void attachUiElements() {
		// Inflate the main view
		captureActivityView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.captureactivitylayout, null);

		// Move the layout out of the inflated view and add it on top of the
		// preview surfaces.
		RelativeLayout captureActivityLayout = (RelativeLayout) captureActivityView
				.findViewById(R.id.captureActivityLayout);
		// A view that already has a parent cannot be added to another, so the layout is detached
		// from the inflated root first.
		captureActivityView.removeView(captureActivityLayout);
		addContentView(captureActivityLayout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		captureButton = (ToggleButton) captureActivityView
				.findViewById(R.id.captureButton);
		captureButton.setOnClickListener(this);
		restartButton = (ImageButton) captureActivityView
				.findViewById(R.id.restartButton);
		restartButton.setOnClickListener(this);

		LinearLayout galleryPopup = (LinearLayout) captureActivityView
				.findViewById(R.id.gallerypopup);
		galleryButton = (ImageButton) captureActivityView
				.findViewById(R.id.galleryButton);

		popUpManager.addPopup(galleryButton, galleryPopup);
		galleryButton.setOnClickListener(popUpManager);

		LinearLayout settingsPopup = (LinearLayout) captureActivityView
				.findViewById(R.id.settingspopup);
		gearButton = (ImageButton) captureActivityView
				.findViewById(R.id.accountButton);

		popUpManager.addPopup(gearButton, settingsPopup);
		gearButton.setOnClickListener(popUpManager);

		// Popups
		// Launch gallery
		Button launchGallery = (Button) captureActivityView
				.findViewById(R.id.launchgallery);
		launchGallery.setOnClickListener(this);

		Button accountLogin = (Button) captureActivityView
				.findViewById(R.id.accountlogin);
		accountLogin.setOnClickListener(this);

		Button sendFeedback = (Button) captureActivityView
				.findViewById(R.id.sendfeedback);
		sendFeedback.setOnClickListener(this);

		Button sendLove = (Button) captureActivityView
				.findViewById(R.id.sendlove);
		sendLove.setOnClickListener(this);

		Button survivalGuide = (Button) captureActivityView
				.findViewById(R.id.survivalguide);
		survivalGuide.setOnClickListener(this);

		// Setup listener for sound checkbox
		ToggleButton soundToggleButton = (ToggleButton) captureActivityView
				.findViewById(R.id.soundtogglebutton);
		soundToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						soundOn = isChecked;
						PreferenceManager.getDefaultSharedPreferences(
								CaptureActivity.this).edit()
								.putBoolean("sound", soundOn).commit();

					}
				});
		// The listener is attached before setChecked. If the state changes, it fires and rewrites
		// the same stored value. soundOn is set again below for the case where the state does not
		// change and the listener never fires. The default is on when nothing is stored.
		soundToggleButton.setChecked(PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("sound", true));
		soundOn = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("sound", true);

		// Find the market validation text
		licensingIndicator = (TextView) captureActivityView
				.findViewById(R.id.marketValidation);

		// Make the market validation textview visible if in debug mode
		if (PanoApp.isDebugMode()) {
			licensingIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * onResume()
	 * 
	 * <pre>
	 * Runs upon starting or resuming this activity.
	 * Establishes the camera connection, starts the sensors, the frame
	 * monitor thread and the location service binding. The camera is held
	 * until onPause stops it.
	 * </pre>
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PanoLog.enter(this, "onResume");

		// Call getAccess to fire our exception handler
		try {
			// finish() does not leave this method. The steps below still run after a camera
			// failure.
			cameraController.getAccess();
		} catch (RuntimeException RE) {
			Toast.makeText(
					this,
					"There was a problem accessing the camera. Please retry. If problem persists, try restarting your device.",
					Toast.LENGTH_LONG).show();
			finish();
		}

		// Fetch a new panorama guid
		if (needNewGuid) {
			setNewPanoramaPath();
		}

		sensorController.start();
		
		// Spawn frame added observer thread
		stopSoundThread = false;
		createFrameMonitorThread();

		// Create and bind to the location service
		Intent serviceIntent = new Intent(this, LocationService.class);
		bindService(serviceIntent, locationServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Check the preview status now without waiting for the surface
		// callback
		previewReadyManager.checkPreviewStatus();

		// check whether to show survival guide
		showSurvivalGuidePopup();
		
		PanoLog.exit(this, "onResume");

	}

	private void handleCaptureButtonPress() {
		// Keep the button from entering the stop state until a frame has been
		// captured.
		boolean newCaptureState = captureButton.isChecked();
		// A ToggleButton flips its checked state before onClick runs, so isChecked() here is
		// already the requested state. Unchecking before any frame has been captured is undone and
		// capture keeps running; setCaptureEnabled is called only for accepted changes.
		if (!captureButton.isChecked() && !NativeInterface.hasCapturedFrame()) {
			// We were attempting to enter the stop state, but the button should be disabled
			// since no frame has been captured yet.
			captureButton.setChecked(!captureButton.isChecked());
		} else {
			captureButton.setChecked(newCaptureState);
			setCaptureEnabled(newCaptureState);
		}
		
	}

	private void setCaptureEnabled(boolean enable) {
		PanoLog.enter(this, "setCaptureEnabled");
		if (enable) {

			PanoLog.i(this, "setCaptureEnabled", "Starting capture");

			// Set the correct button states
			galleryButton.setVisibility(View.INVISIBLE);
			restartButton.setVisibility(View.VISIBLE);
			gearButton.setVisibility(View.INVISIBLE);
			popUpManager.hideAll();

			// Initialize the panorama metadata
			initializePanoramaMetadata();

			// Create the storage directories
			createPanoramaPathDirectories();

			// Check exposure lock
			if (exposureLockOn) {
				cameraController.lockExposure();
				panoMetaData.setExposureLock(true);
			} else {
				panoMetaData.setExposureLock(false);
			}

			NativeInterface.startCapture();

		} else {
			// Stop the capture process
			PanoLog.i(this, "setCaptureEnabled", "Stopping capture");

			// update the button states
			galleryButton.setVisibility(View.VISIBLE);
			restartButton.setVisibility(View.INVISIBLE);
			gearButton.setVisibility(View.VISIBLE);

			// finalize the capture, save any remaining data,
			// and stop any services we have running.
			NativeInterface.stopCapture();
			// panoMetaData is created at capture start, so stopping is only valid after an enabled
			// capture. The camera is stopped before the enhancing dialog and polling begin.
			stopPanoramaMetaData();
			cameraController.stop();

			completeCapture();
		}
		PanoLog.exit(this, "setCaptureEnabled");
	}

	/**
	 * initializePanoramaMetadata()
	 * 
	 * <pre>
	 * Sets up the panoramaMetaData member with the start time and the
	 * compass heading. This is called when capture is started.
	 * </pre>
	 */
	private void initializePanoramaMetadata() {

		// Grab all known metadata
		panoMetaData = new PanoramaMetadata();

		panoMetaData.setStartTime(System.currentTimeMillis());

		panoMetaData.setHeading(sensorController.getCompassAzimuth());
	}

	/**
	 * <pre>
	 * Stop any metadata services and stop capturing data
	 * </pre>
	 */
	private void stopPanoramaMetaData() {
		// Update the stop time and parse the data accordingly
		panoMetaData.setStopTime(System.currentTimeMillis());
		panoMetaData.finalizeCapture();
	}

	/**
	 * completeCapture()
	 * 
	 * <pre>
	 * Shows a progress dialog while the panorama is enhanced and starts
	 * polling for the enhancement to finish.
	 * </pre>
	 * 
	 */
	private void completeCapture() {

		// let user know we are enhancing, and wait until enhancing is done
		enhancingDialog = ProgressDialog.show(this, "", "Enhancing...", true);

		// The main thread releases its native context before polling. The enhancing thread
		// releases its own context after startEnhancing returns.
		NativeInterface.releaseContext();

		// Poll the native library until enhancing is done
		mHandler.postDelayed(checkEnhancedTask, 100);
	}

	/**
	 * Runs on the main thread every 100 ms after completeCapture. Enhancement starts once, on a
	 * worker thread, guarded by enhanceStarted. When it finishes, enhanceStarted is reset for the
	 * next capture, the viewer opens, and needNewGuid makes the next onResume pick a fresh
	 * directory.
	 */
	private Runnable checkEnhancedTask = new Runnable() {
		public void run() {

			opsDone = NativeInterface.isAlgoOperationsDone();
			PanoLog.v(CaptureActivity.this, "TimerTask", "Ops done: " + opsDone
					+ " Enhance done: " + enhanceDone);

			if (opsDone) {

				if (!enhanceStarted) {
					// startEnhancing blocks, so it runs on its own thread. Polling on the main
					// thread continues through isEnhanceDone().
					new Thread(new Runnable() {
						public void run() {

							NativeInterface.startEnhancing();
							NativeInterface.releaseContext();
						}
					}).start();

					enhanceStarted = true;
				}
				enhanceDone = NativeInterface.isEnhanceDone();

				if (enhanceDone) {
					enhanceStarted = false;
					PanoLog.d(CaptureActivity.this, "TimerTask",
							"Cancelling timer");
					panoMetaData.finalizeCapture();
					PanoLog.d(CaptureActivity.this, "TimerTask",
							"Showing preview screen");
					NativeInterface.cleanupCapture();
					enhancingDialog.cancel();
					// Launch the viewer for the finished panorama

					startViewPanoActivity(newPanoramaGuid);
					needNewGuid = true;
				}
			}

			// Keep polling until done
			if (!opsDone || !enhanceDone) {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	protected ServiceConnection locationServiceConnection = new ServiceConnection() {

		private LocationService mLocationService;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocationService, cast the IBinder and get
			// the LocationService instance
			LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
			mLocationService = binder.getService();
			// Location updates start only once the binding completes, which is asynchronous to
			// onResume.
			mLocationService.startLocationUpdates();

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mLocationService = null;
		}
	};

	private void showSurvivalGuidePopup() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean shown = prefs.getBoolean("shown_survival_guide", false);
		// The flag is stored as soon as the guide is shown, so it appears once per install,
		// whatever the user chooses.
		if (shown == false) {
			launchSurvivalGuide();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("shown_survival_guide", true);
			editor.commit();
		}

	}

	private void startViewPanoActivity(String uuid) {
		Intent intent = new Intent(this, ViewPanoActivity.class);

		// Pass the guid for the current panorama
		intent.putExtra("com.belvebex.panorama.extra_guid", uuid);
		// putExtra accepts this object only because PanoramaMetadata is Serializable or
		// Parcelable. The viewer receives a copy, not this instance.
		intent.putExtra("panoMetadata", panoMetaData);

		startActivity(intent);
	}

	/**
	 * onPause()
	 * 
	 * <pre>
	 * Called when this activity is sent to the background. Stops the camera
	 * and sensors, resets any running capture and releases the native
	 * library and service bindings.
	 * </pre>
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PanoLog.enter(this, "onPause");
		// Disconnect the camera
		cameraController.stop();

		// Stop collecting sensor data
		sensorController.stop();

		// Force a normal restart if we were paused during capture.
		if (captureButton.isChecked()) {
			restartPressed();
		}

		stopSoundThread = true;

		previewStarted = false;

		// Hide the popups
		popUpManager.hideAll();

		// Kill the location services binding
		unbindService(locationServiceConnection);

		// Release the native context and exit the native library
		NativeInterface.releaseContext();
		// The native context is released before the library exits.
		NativeInterface.exit();
		PanoLog.exit(this, "onPause");
	}

	/**
	 * onDestroy()
	 * 
	 * <pre>
	 * Called from the system to notify the activity that it is being terminated. 
	 * </pre>
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PanoLog.e(this, "onDestroy", "onDestroy called!!!");

	}

	/**
	 * callback - onPreviewReady()
	 * 
	 * <pre>
	 * Starts the camera preview once the surfaces are available and sets up
	 * the exposure lock toggle if supported.
	 * </pre>
	 */
	@Override
	public void onPreviewReady() {
		PanoLog.i(this, "onPreviewReady",
				"Surfaces avaialble, camera running, starting preview");

		// Check that we have not started the preview
		if (!previewStarted) {
			cameraController.startPreview(previewReadyManager
					.getCameraSurfaceHolder());
			previewStarted = true;

		}

		// Check whether exposure lock is supported
		if (cameraController.isExposureLockSupported()) {

			exposureLockToggleButton = (ToggleButton) captureActivityView
					.findViewById(R.id.exposurelocktogglebutton);

			// Setup listener for exposure lock checkbox
			exposureLockToggleButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							exposureLockOn = isChecked;
							PreferenceManager.getDefaultSharedPreferences(
									CaptureActivity.this).edit()
									.putBoolean("exposureLock", exposureLockOn)
									.commit();

						}
					});
			// Same ordering as the sound toggle: the listener is attached first, and the field is
			// set explicitly. Exposure lock defaults to on when nothing is stored. This runs on
			// every preview-ready callback, not only the first.
			exposureLockToggleButton.setChecked(PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"exposureLock", true));
			exposureLockOn = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("exposureLock", true);

			// Enabled after the preview is started
			exposureLockToggleButton.setVisibility(View.VISIBLE);
		}
	}

	// UI Callbacks

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.captureBottomBar:
			popUpManager.hideAll();
			break;
		case R.id.captureButton:
			handleCaptureButtonPress();
			break;
		case R.id.restartButton:
			restartPressed();
			break;
		case R.id.launchgallery:
			Intent intent = new Intent(this, PanoPickerActivity.class);
			startActivity(intent);
			break;
		case R.id.accountlogin:
			intent = new Intent(this, AccountActivity.class);
			startActivity(intent);
			break;
		case R.id.sendfeedback:
			intent = new Intent(this, WebActivity.class);
			intent.setData(Uri.parse(ApiHelper.getWebFeedbackUrl(this)));
			startActivity(intent);
			break;
		case R.id.sendlove:
			launchLove(this);
			break;
		case R.id.survivalguide:
			launchSurvivalGuide();
			break;
		}
	}

	@Override
	public void onBackPressed() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Title for AlertDialog
		alertDialogBuilder.setTitle("Exit 360 Panorama");
		// Message for AlertDialog
		alertDialogBuilder
				.setMessage("You are about to exit the application.  Are you sure you want to do this?");

		alertDialogBuilder.setPositiveButton("I'm sure",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// A null listener simply dismisses the dialog and the activity stays open.
		alertDialogBuilder.setNegativeButton("Nope", null);

		AlertDialog mDialog = alertDialogBuilder.create();
		mDialog.show();
	}

	/**
	 * restartPressed()
	 * 
	 * <pre>
	 * Resets the button displays (play/stop, gallery/restart), restarts the
	 * native capture and unlocks the exposure
	 * </pre>
	 */
	protected void restartPressed() {
		// ResetCaptureUI
		NativeInterface.restart();

		// These visibility changes mirror the stop branch of setCaptureEnabled, but no enhancement
		// or viewer launch follows.
		galleryButton.setVisibility(View.VISIBLE);
		restartButton.setVisibility(View.INVISIBLE);
		gearButton.setVisibility(View.VISIBLE);

		// Unlock the exposure
		cameraController.unlockExposure();

		// Make sure button is inactive
		captureButton.setChecked(false);
	}

	/**
	 * onKeyUp()
	 * 
	 * <pre>
	 * Detects key release events. Only the menu button is handled, which
	 * toggles the settings popup; all other keys go to the default handling.
	 * </pre>
	 * 
	 * @param keyCode
	 *            the physical button on the device that the user is pressing
	 * @param event
	 *            the action directly on the device that the user triggers, up
	 *            or down
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean actionFound = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			// Show the settings popup
			popUpManager.handleClick(gearButton);
			actionFound = true;
			break;

		default:
			actionFound = super.onKeyUp(keyCode, event);
			break;
		}

		return actionFound;
	}

	/**
	 * createFrameMonitorThread()
	 * 
	 * <pre>
	 * Spawn a thread to monitor frame added notifications from the native
	 * library, which will play a sound when a new frame is added.  The thread
	 * ends when stopSoundThread is set.
	 * </pre>
	 */
	private void createFrameMonitorThread() {
		Thread addFrameMonitorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PanoLog.d("CaptureActivity", "addFrameMonitorThread",
						"Start sound thread");
				// Sleeps 10 ms only when no blip was played, so frames that arrive back to back
				// are each checked without delay. Each blip gets its own MediaPlayer, released in
				// its completion listener. The loop ends once onPause sets stopSoundThread.
				while (!stopSoundThread) {
					if (NativeInterface.isFrameAdded() && soundOn) {
						final MediaPlayer mp = MediaPlayer.create(
								CaptureActivity.this, R.raw.blip);
						mp.start();
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				PanoLog.d("CaptureActivity", "addFrameMonitorThread",
						"Stop sound thread");
			}
		});
		addFrameMonitorThread.start();
	}

	public static void launchLove(final Activity activity) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Only the positive button opens the store page. The negative button shares this
				// listener and does nothing.
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.belvebex.panorama"));
					activity.startActivity(intent);
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(
				"Your love makes us work harder!  Please review the app.")
				.setPositiveButton("Review", dialogClickListener)
				.setNegativeButton("Not Now", dialogClickListener).show();

	}

	private void launchSurvivalGuide() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final AlertDialog ad;

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.survival_guide_popup,
				(ViewGroup) findViewById(R.id.survival_guide_popup_root));

		builder.setView(layout);

		builder.setTitle("Watch survival guide?");
		builder.setNegativeButton("Nah, I'll fend for myself",
				dialogClickListener);

		ad = builder.create();
		ad.show();

		layout.findViewById(R.id.survival_guide_popup_preview)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is cancelled before the video intent starts, so it is not
						// left open behind the new activity.
						ad.cancel();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.youtube.com/watch?v=cFq54BDZA-Q"));
						startActivity(intent);
					}
				});

	}
}
