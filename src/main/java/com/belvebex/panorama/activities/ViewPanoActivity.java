/*
 * Shows a finished panorama in a natively rendered viewer and lets the user save it, upload it,
 * share it, or discard it and restart capture. onResume reads the panorama id and metadata from
 * the launching intent, or from pano.data when opened from the gallery. It then binds the location
 * service, registers for upload and sharing broadcasts, and waits on a background thread for the
 * surfaces before starting a timer-driven render loop; onPause undoes each of these steps. Saving
 * runs in an AsyncTask that drives the native save, writes the metadata and a gallery JPEG, and
 * marks the id saved in LocalDatastore. Those saved and uploaded flags gate the buttons, the share
 * options and the restart confirmation, while upload state arrives only through broadcasts.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.SharingEmailRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.service.PanoramaUploadService;
import com.belvebex.panorama.service.SensorController;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.ui.callbacks.ViewPanoSurfacesCallback;
import com.belvebex.panorama.ui.view.PanoSaveDialog;
import com.belvebex.panorama.ui.view.PanoShareDialog;
import com.belvebex.panorama.ui.view.PanoUploadDialog;
import com.belvebex.panorama.ui.view.TouchSurfaceView;
import com.belvebex.panorama.utils.DeviceProperties;
import com.belvebex.panorama.utils.ImageUtils;
import com.belvebex.panorama.utils.MediaScannerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPanoActivity extends Activity implements SensorEventListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code that ties the StartUploadActivity result back to onActivityResult, from both
	 * the upload button and the retry button.
	 */
	private static final int REQ_STARTUPLOAD = 100;

	/**
	 * Request code for the flat-image mail chooser; its result triggers deletion of the temporary
	 * copy.
	 */
	private static final int MAIL_SENT_REQUEST_CODE = 1;

	/**
	 * Extents, duration and location of the panorama being viewed; filled in onResume, and written
	 * to pano.data by SaveTask.
	 */
	private PanoramaMetadata mPanoData;

	private TouchSurfaceView panoViewer;

	/**
	 * Set on the render timer thread once the native surface and save view exist, and cleared
	 * there after the context is released; restartCapture polls it from the UI thread, hence
	 * volatile.
	 */
	private volatile boolean initialized = false;

	/**
	 * Written on the UI thread and read by the render timer on each tick; clearing it makes the
	 * next tick cancel the timer and release the native context.
	 */
	private volatile boolean runRenderLoop = false;

	private String viewingPanoramaGuid;

	private String guidDirectory;

	/**
	 * Upload state taken from the upload broadcasts; together with uploading it decides whether
	 * onUploadClick reopens the dialog or starts a new upload.
	 */
	private boolean uploadFailed = false;

	/**
	 * True when the panorama was opened from the gallery; its data must then be reloaded into the
	 * native side before it can be shown.
	 */
	private boolean fromGallery = false;

	/**
	 * Guards the one-time native loadData call inside the render loop.
	 */
	private boolean panoramaLoaded = false;

	private LocationService mLocationService;

	private ProgressDialog mProgress;

	private boolean uploading = false;

	/**
	 * Creation time of the activity, passed to LocationService.getUserLocation when a location is
	 * attached on upload or save.
	 */
	private long panoViewerTime;

	private LocalDatastore localDatastore;

	/**
	 * Copy of the flat image handed to the mail app; deleted when the mail activity returns.
	 */
	private File tempSendFlatPanoFile;

	/**
	 * Static, so each onCreate replaces the dialog held here with the one for the newest activity.
	 */
	public static PanoUploadDialog mUploadDialog;

	private ViewPanoSurfacesCallback viewPanoSurfacesCallback;
	private PanoSaveDialog mSaveDialog;
	private PanoShareDialog mShareDialog;

	private ImageButton saveButton;
	private View saveHighlight;
	private ImageButton uploadButton;
	private View uploadHighlight;
	private ImageButton shareButton;
	private TextView formatButton;

	private ToggleButton gyroButton;

	private SensorController sensorController;

	/**
	 * Latest accelerometer and magnetometer readings, each cloned from its event so later events
	 * don't overwrite them.
	 */
	private float[] mGravity;
	private float[] mMagnetic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		panoViewerTime = System.currentTimeMillis();
		attachUiElements();
		createDialogs();

		localDatastore = LocalDatastore.getInstance();

		sensorController = new SensorController(this);
	}

	private void attachUiElements() {
		panoViewer = (TouchSurfaceView) findViewById(R.id.pano_viewer);
		saveButton = (ImageButton) findViewById(R.id.button_savepano);
		saveHighlight = findViewById(R.id.save_highlight);
		uploadButton = (ImageButton) findViewById(R.id.button_uploadpano);
		uploadHighlight = findViewById(R.id.upload_highlight);
		shareButton = (ImageButton) findViewById(R.id.button_sharepano);
		formatButton = (TextView) findViewById(R.id.button_format);
		gyroButton = (ToggleButton) findViewById(R.id.button_gyroscope);

		// The activity itself handles the gyroscope toggle in onCheckedChanged.
		gyroButton.setOnCheckedChangeListener(this);
		
		viewPanoSurfacesCallback = new ViewPanoSurfacesCallback();
		// The holder callback tracks whether the surfaces exist; startViewerRenderWhenReady polls
		// it before native rendering may begin.
		panoViewer.getHolder().setKeepScreenOn(true);
		panoViewer.getHolder().setFormat(PixelFormat.RGBA_8888);
		panoViewer.getHolder().addCallback(viewPanoSurfacesCallback);
	}

	/**
	 * The share and upload popups dismiss themselves first on any click, then act on the id of the
	 * button pressed.
	 */
	private void createDialogs() {
	    mSaveDialog = new PanoSaveDialog(this);
	    mShareDialog = new PanoShareDialog(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShareDialog.dismiss();
				switch(v.getId()) {
					case R.id.button_share_email360:
						// 360 email and social sharing both need the panorama to be uploaded; flat
						// email needs it to be saved locally.
						if(!localDatastore.isPanoramaUploaded(viewingPanoramaGuid)) {
							Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireUploadMessage), Toast.LENGTH_SHORT).show();
						}
						else {
							shareEmail360();
						}
						break;
					case R.id.button_share_emailflat:
						if(!localDatastore.isPanoramaSaved(viewingPanoramaGuid)) {
							Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireSaveMessage), Toast.LENGTH_SHORT).show();
						}
						else {
							shareEmailFlat();
						}
						break;
					case R.id.button_share_social:
						if(!localDatastore.isPanoramaUploaded(viewingPanoramaGuid)) {
							Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireUploadMessage), Toast.LENGTH_SHORT).show();
						}
						else {
							// Social sharing also needs at least one linked sharing account; with
							// zero, only a toast is shown.
							if(UserManager.getInstance(ViewPanoActivity.this).getSharingAccounts().size() == 0)  {
								Toast.makeText(ViewPanoActivity.this, getString(R.string.shareAccountsRequiredMessage), Toast.LENGTH_SHORT).show();
							}
							else {
								shareSocial();
							}
						}
						break;
				}
			}
		});
	    mUploadDialog = new PanoUploadDialog(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUploadDialog.dismiss();
				switch(v.getId()) {
					case R.id.upload_cancelbutton:
						PanoramaUploadService.requestCancelUpload();
						break;
					// Opens the panorama's web page in whatever app handles ACTION_VIEW for that
					// URL.
					case R.id.upload_viewbutton:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(ApiHelper.getPanoramaUrlWithGuid(ViewPanoActivity.this, viewingPanoramaGuid)));
						startActivity(intent);
						break;
					// A retry goes through StartUploadActivity again, with the same extras that
					// onUploadClick sends.
					case R.id.upload_retrybutton:
						Intent retryIntent = new Intent(ViewPanoActivity.this, StartUploadActivity.class);
						if (viewingPanoramaGuid !=null) {
							retryIntent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
							retryIntent.putExtra("panoMetadata", mPanoData);
						}
						startActivityForResult(retryIntent, REQ_STARTUPLOAD);
						break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Gyro navigation always restarts off when the activity resumes.
		NativeInterface.setGyroNav(false);

	    // Guid and gallery status should be sent via intent
	    viewingPanoramaGuid = this.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
	    fromGallery = this.getIntent().getBooleanExtra("fromGallery", false);
	    // guidDirectory must be set before loadPanoMetadata, because the gallery path reads
	    // pano.data from this directory.
	    guidDirectory = (new File(PanoApp.getPanoramaDataRootDirectory(), viewingPanoramaGuid)).getAbsolutePath();
	    this.loadPanoMetadata(fromGallery);
	    PanoLog.i(this, "onResume", "Recieved intent with guid: " + viewingPanoramaGuid);

	    // Runs after the metadata is loaded, since updateUiState reads the duration from
	    // mPanoData.
	    updateUiState();

	    sensorController.start();
	    // The gyroscope toggle only becomes visible when a rotation-vector sensor is reported.
	    if(sensorController.isRotationVectorAvailable()) {
	    	gyroButton.setVisibility(View.VISIBLE);
	    }

	    // Show a warning notice if the device is unknown
	    DeviceProperties device = DeviceProperties.getInstance();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // For unknown devices the flag is written whether or not the warning was shown, so the
	    // view-angle check happens only on the first such resume.
	    if ( device.getDeviceType() == DeviceProperties.DeviceType.UNKNOWN && ! prefs.getBoolean("shownNotice", false) ) {
	      if ( device.isInvalidViewAngle() ) {
	        showWarningNotice();
	      }
	      SharedPreferences.Editor editor = prefs.edit();
	      editor.putBoolean("shownNotice", true);
	      editor.commit();
	    }
	    
	    Intent serviceIntent = new Intent(this, LocationService.class);
	    bindService(serviceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
	    
	    // One receiver is registered under four filters; the single unregisterReceiver call in
	    // onPause removes all of them.
	    this.registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADCOMPLETE"), PanoApp.BROADCAST_PERMISSION, null);
	    this.registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADPROGRESS"), PanoApp.BROADCAST_PERMISSION, null);
	    this.registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADFAILED"), PanoApp.BROADCAST_PERMISSION, null);
	    this.registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_SHARINGEMAIL"), PanoApp.BROADCAST_PERMISSION, null);

	    // Reopens the progress popup if an upload is still running from an earlier visit.
	    if ( PanoramaUploadService.isUploadInProgress() ) {
	      mUploadDialog.showAsDropDown(uploadButton);
	    }

	    startViewerRenderWhenReady();
	}

	/**
	 * The gallery path deserialises the metadata saved by SaveTask; otherwise the capture flow
	 * passes it as a serializable extra.
	 */
	private void loadPanoMetadata(boolean fromGallery) {
		if(fromGallery) {
			mPanoData = loadMetaDataFromFile();
		} else {
			mPanoData = (PanoramaMetadata) this.getIntent().getSerializableExtra("panoMetadata");			
		}
	}

	/**
	 * Any failure, including a missing file or a class mismatch, yields a default PanoramaMetadata
	 * instead of null.
	 */
	private PanoramaMetadata loadMetaDataFromFile() {
		PanoramaMetadata panoData = null;
		try {
	         FileInputStream fin = new FileInputStream(guidDirectory + File.separator + "pano.data");	         
	         ObjectInputStream ois = new ObjectInputStream(fin);
	         try {
	           panoData = (PanoramaMetadata) ois.readObject();
	         } finally {
	           ois.close();
	         }
	      } catch(Exception e) {
	         PanoLog.e(this, "loadMetaDataFromFile", "Problems loading panorama metadata");
	         // The panorama still opens, with the default extents
	         panoData = new PanoramaMetadata();
	      }
		return panoData;
	}

	/**
	 * A background thread polls every 25 ms until the surfaces exist, then posts to a Handler. The
	 * Handler is created here on the UI thread, so startViewerRender, which builds a
	 * ProgressDialog, runs on the UI thread.
	 */
	private void startViewerRenderWhenReady() {
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	PanoLog.i(ViewPanoActivity.this, "startCameraWhenReady", "Surfaces avaialble, camera running, starting preview");
		    	startViewerRender();
		    }
		};
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!viewPanoSurfacesCallback.isSurfacesAvailable()) {
				   try {
					   PanoLog.v(ViewPanoActivity.this, "startViewerRenderWhenReady", "Waiting for sufaces");
				       Thread.sleep(25);
				   } catch (InterruptedException e) {
					   e.printStackTrace();
			       }
				}
				handler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // A successful StartUploadActivity means the service will soon broadcast progress; the
		 // dialog is set to 0% in the meantime.
		 if ( requestCode == REQ_STARTUPLOAD && resultCode == Activity.RESULT_OK ) {
			    // Dummy progress dialog until service starts broadcasting
			    mUploadDialog.setUploadProgress(false, 0);
			  } else if (requestCode == MAIL_SENT_REQUEST_CODE && tempSendFlatPanoFile != null) {
			    // Whatever the mail app answers, the copy is no longer needed
			    PanoLog.i(this, "onActivityResult", "Returned from email");
			    boolean tempFileDeleted = tempSendFlatPanoFile.delete();
			    if(!tempFileDeleted) {
			    	PanoLog.e(this, "onActivityResult", "Unable to delete temporary panorama file");
			    }
			    else {
			    	PanoLog.i(this, "onActivityResult", "Deleted panorama temp flat image");
			    }
			  }
	}

	/**
	 * One-off alert for devices whose view angle is reported invalid; the OK button just closes
	 * it.
	 */
	private void showWarningNotice() {
	    String notCalibratedText = getResources().getString(R.string.notcalibrateddevicewarningtext);

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(notCalibratedText).setCancelable(false)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	          public void onClick(final DialogInterface dialog, final int id) {
	            dialog.cancel();
	          }
	        });
	    AlertDialog alert = builder.create();
	    alert.show();
	  }

	@Override
	protected void onPause() {
		super.onPause();
	    PanoLog.enter(this, "onPause");
	    
	    // Each step undoes its counterpart in onResume; stopping the renderer only clears the
	    // flag, and the timer thread does the native release on its next tick.
	    sensorController.stop();
	    
	    unbindService(locationServiceConnection);
	    unregisterReceiver(receiver);
	    stopViewerRenderer();
	    PanoLog.exit(this, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PanoLog.enter(this, "onPause");
	    PanoLog.exit(this, "onPause");
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the restart button: it asks for confirmation if the panorama would be
		// lost.
		checkStatusAndFinish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // Keeps the latest reading of each sensor type and ignores all others; orientation is only
        // computed once both an accelerometer and a magnetometer reading have arrived.
        switch(event.sensor.getType()) {
	        case Sensor.TYPE_ACCELEROMETER:
	            mGravity = event.values.clone();
	            break;
	        case Sensor.TYPE_MAGNETIC_FIELD:
	            mMagnetic = event.values.clone();
	            break;
	        default:
	        	return;
        }
        if(mGravity == null || mMagnetic == null) {
        	return;
        }
        updateDirection();
	}

	/**
	 * Builds a rotation matrix from gravity and magnetic field, remaps it so the device's Z axis
	 * takes the place of Y (a camera held upright), then derives azimuth, pitch and roll into a
	 * local array.
	 */
	private void updateDirection() {
	    float[] temp = new float[9];
	    float[] R = new float[9];
	    //Load rotation matrix into temp
	    SensorManager.getRotationMatrix(temp, null, mGravity, mMagnetic);
	    //Remap to camera's point-of-view
	    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Z, R);
	    //Return the orientation values
	    float[] values = new float[3];
	    SensorManager.getOrientation(R, values);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
			case R.id.button_gyroscope:				
				// Passes the toggle state straight to the native viewer.
				NativeInterface.setGyroNav(isChecked);				
				break;
		}		
	}

	public void onShareClick(View v) {
	    mShareDialog.showAsDropDown(shareButton);
	}

	/**
	 * An already saved panorama just shows the completed state; otherwise the dialog starts at 0%
	 * and a SaveTask is launched.
	 */
	public void onSaveClick(View v) {
	    if (localDatastore.isPanoramaSaved(viewingPanoramaGuid)) {
	      mSaveDialog.setSaveProgress(true, 0);
	    } else {
	      mSaveDialog.setSaveProgress(false, 0);
	      SaveTask task = new SaveTask();
	      task.execute();
	    }
	    mSaveDialog.showAsDropDown(saveButton);
	}

	/**
	 * Treats the panorama as saved when the native output files and the hidden flat image are all
	 * in its directory, and writes the saved flag to the datastore as a side effect.
	 */
	private boolean panoramaDataExists() {
	    File panoDirectory = new File(PanoApp.getPanoramaDataRootDirectory(), viewingPanoramaGuid);
	    boolean result;
	    if (new File(panoDirectory, "t").exists() && new File(panoDirectory, "f0").exists()
	        && new File(panoDirectory, "vcams.pak").exists() && new File(panoDirectory, ".panoramaflat").exists()) {
	      // Panorama data exists but key is not written
	      localDatastore.markPanoramaSaved(viewingPanoramaGuid);
	      result = true;
	    } else {
	      result = false;
	    }
	    return result;
	}

	public void onUploadClick(View v) {
	    
	    // A location stored at save time takes priority; otherwise the current fix is used, or
	    // null if the location service is not bound yet.
	    if(!mPanoData.isLocationSaved()) {
	    	PanoLog.i(this, "onUploadClick", "No previous location saved, using current");
	    	// Until the location service is connected, there is no fix to use
	    	mPanoData.setLocation(mLocationService != null ? mLocationService.getUserLocation(panoViewerTime) : null);
	    }
	    else {
	    	PanoLog.i(this, "onUploadClick", "Using location from time of save");
	    }
	    
	    // Order matters: a failed upload reopens the dialog in its failed state first; next an
	    // uploaded panorama shows completion, then a running upload shows progress, and only
	    // otherwise is a new upload started.
	    if (uploadFailed) {
	      mUploadDialog.showAsDropDown(uploadButton);
	    } else if (localDatastore.isPanoramaUploaded(viewingPanoramaGuid)) {
	      mUploadDialog.setUploadProgress(true, 0);
	      mUploadDialog.showAsDropDown(uploadButton);
	    } else if (uploading) {
	      mUploadDialog.showAsDropDown(uploadButton);
	    } else {
	      Intent intent = new Intent(this, StartUploadActivity.class);
	      if (viewingPanoramaGuid != null) {
	        intent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
	        intent.putExtra("panoMetadata", mPanoData);
	      }
	      startActivityForResult(intent, REQ_STARTUPLOAD);
	    }
	}

	public void onFormatClick(View v) {

	}

	public void onRestartClick(View v) {
	    checkStatusAndFinish();
	}

	public void onAccountClick(View v) {
	    Intent intent = new Intent(this, AccountActivity.class);
	    startActivity(intent);
	}

	private void updateUiState() {
	    // Because of short-circuiting, panoramaDataExists runs only when the flag is not yet set;
	    // if it finds the files it sets the flag, so the highlight check on the next line already
	    // sees the panorama as saved.
	    saveButton.setImageResource((localDatastore.isPanoramaSaved(viewingPanoramaGuid) || panoramaDataExists()) ? R.drawable.savedpano_button
	        : R.drawable.savepano_button);
	    saveHighlight.setVisibility(localDatastore.isPanoramaSaved(viewingPanoramaGuid) ? View.INVISIBLE : View.VISIBLE);
	    mSaveDialog.setDuration(mPanoData.getDuration());
	    if (localDatastore.isPanoramaSaved(viewingPanoramaGuid) == false) {
	      mSaveDialog.setSaveProgress(false, 0);
	    }

	    uploadButton.setImageResource(localDatastore.isPanoramaUploaded(viewingPanoramaGuid) ? R.drawable.uploadedpano_button
	        : R.drawable.uploadpano_button);
	    uploadHighlight.setVisibility(localDatastore.isPanoramaUploaded(viewingPanoramaGuid) ? View.INVISIBLE : View.VISIBLE);
	    formatButton.setText("360 View");
	}

	/**
	 * A saved or uploaded panorama survives a restart, so no confirmation is needed; otherwise the
	 * user must confirm before the files and the datastore entry are deleted.
	 */
	private void checkStatusAndFinish() {
	    if (localDatastore.isPanoramaSaved(viewingPanoramaGuid) || localDatastore.isPanoramaUploaded(viewingPanoramaGuid)) {
	      restartCapture();
	    } else {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Are You Sure?");
	      builder.setMessage("If you restart, you will lose this panorama.");
	      builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	          // Delete the unsaved panorama data
	          File path = new File(guidDirectory);
	          File[] files = path.listFiles();
	          for (File file : files) {
	            file.delete();
	          }
	          path.delete();
	          localDatastore.deletePanorama(viewingPanoramaGuid);
	          restartCapture();
	        }
	      });
	      builder.setNegativeButton(R.string.cancelButton, null);
	      builder.create().show();
	    }
	}

	/**
	 * Stops rendering, resets the native capture state, and blocks the UI thread in 100 ms steps
	 * until the render timer has released the native context and cleared initialized. If rendering
	 * never started, the wait ends at once.
	 */
	private void restartCapture() {
		stopViewerRenderer();
	    NativeInterface.restart();
	    panoramaLoaded = false;
	    while (initialized) {
	      // Wait until the render loop has released the surface
	      try {
	        Thread.sleep(100);
	      } catch (InterruptedException e) {
	        e.printStackTrace();
	      }
	    }
	    finish();
	}


	private void startViewerRender() {
	    PanoLog.enter(this, "startViewerRender");
	    // The spinner is shown only while gallery data is being reloaded, and the render timer
	    // cancels it once loadData returns.
	    final ProgressDialog dialog = new ProgressDialog(this);

	    // If "recording" from camera, then data does not need to be reloaded
	    if (fromGallery == false) {
	      panoramaLoaded = true;
	    }

	    if (fromGallery && panoramaLoaded == false) {
	      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      dialog.setMessage("Reloading panorama...");
	      dialog.setCancelable(false);
	      dialog.show();
	    }

	    // Render loop on a timer: every 20 ms after a 1 s delay
	    runRenderLoop = true;
	    final Timer t = new Timer();
	    // Native initialisation, loading, rendering and release all happen on this single timer
	    // thread, so the native context is always used from the thread that created it. Ticks
	    // start after 1000 ms and repeat every 20 ms, about 50 frames per second.
	    t.schedule(new TimerTask() {
	      @Override
	      public void run() {
	        if (!initialized && runRenderLoop) {
	          NativeInterface.initializeSurface(panoViewer.getHolder().getSurface());

	          DisplayMetrics displaymetrics = new DisplayMetrics();
	          getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	          int screenWidth = displaymetrics.widthPixels;
	          int screenHeight = displaymetrics.heightPixels;
	          NativeInterface.initializeSaveView(screenWidth, screenHeight);
	          initialized = true;
	        }

	        // Gallery panoramas are loaded once, on the first tick after initialisation;
	        // runRenderLoop is checked again so nothing is loaded after a stop request.
	        if (fromGallery && panoramaLoaded == false && runRenderLoop) {
	          // Rads: l,r,t,b
	          // Load extents from the panorama metadata
	          float lRads = (float) (mPanoData.getL() * (Math.PI / 180.0));
	          float rRads = (float) (mPanoData.getR() * (Math.PI / 180.0));
	          float tRads = (float) (mPanoData.getT() * (Math.PI / 180.0));
	          float bRads = (float) (mPanoData.getB() * (Math.PI / 180.0));

	          NativeInterface.loadData(guidDirectory, lRads, rRads, tRads, bRads);
	          PanoLog.w(this, "loadExtents", "L: " + lRads + " R: " + rRads + " B: " + bRads + " T: "
	              + tRads);
	          dialog.cancel();

	          panoramaLoaded = true;
	        }

	        // Once runRenderLoop is cleared, the next tick cancels the timer, releases the native
	        // context and clears initialized, which is the signal restartCapture waits for.
	        if (runRenderLoop) {
	          NativeInterface.renderSaveView();
	        } else {
	          t.cancel();
	          NativeInterface.releaseContext();
	          initialized = false;
	        }
	      }
	    }, 1000, 20);
	    PanoLog.exit(this, "startViewerRender");		
	}

	private void stopViewerRenderer() {
		runRenderLoop = false;
	}

	/**
	 * Copies the hidden flat image to a .jpg name in the same directory, 1 KB at a time, and
	 * attaches that copy to a mail intent. If the hidden image is missing, nothing happens.
	 */
	private void shareEmailFlat() {
	    String body = String.format("Captured with 360 Panorama in %.1f seconds.", mPanoData.getDuration());

	    File imageFile = new File(guidDirectory + File.separator + ".panoramaflat");
	    boolean exists = imageFile.exists();
	    InputStream in;
	    OutputStream out;
	    try {
	      if (exists) {
	        in = new FileInputStream(imageFile);
	        tempSendFlatPanoFile = new File(guidDirectory + File.separator + "360panorama.jpg");
	        out = new FileOutputStream(tempSendFlatPanoFile);

	        byte[] buffer = new byte[1024];
	        int read;
	        try {
	          // read returns -1 at end of file; each chunk writes only the bytes actually read.
	          while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	          }
	        } finally {
	          in.close();
	          // write the output file
	          out.flush();
	          out.close();
	        }
	        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        mailIntent.setType("message/rfc822");
	        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	        mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempSendFlatPanoFile));
	        // Started for a result so that onActivityResult can delete the temporary copy when the
	        // mail app returns.
	        startActivityForResult(mailIntent, MAIL_SENT_REQUEST_CODE);
	      }
	    } catch (FileNotFoundException e) {
	      PanoLog.e(this, "shareEmailFlat", e.getMessage());
	    } catch (IOException e) {
	      PanoLog.e(this, "shareEmailFlat", e.getMessage());
	    }

	}

	/**
	 * Handles four actions: the sharing email reply from the API and the upload service's
	 * complete, progress and failed broadcasts. The upload flags set here drive the branches in
	 * onUploadClick.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	      if ( intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGEMAIL")){  
	    	  // Dismiss progress dialog
		      if ( mProgress != null ) {
		        mProgress.dismiss();
		        mProgress = null;
		      }
		      
		      // Get the response from the request, parse to JSON object
		      String response = ApiHelper.getApiResponseString(intent.getExtras());  
		      JSONObject result;
		      try {
		        result = new JSONObject(response);
		        PanoLog.i(this, "onRecieve", result.toString(2));
		        // The reply is JSON; only status "ok" leads to a mail intent, with the HTML
		        // email_body converted to styled text. Any other status or a parse error shows the
		        // same toast.
		        if ( result.getString("status").equals("ok") ) {
		          // Sharing email body retrieved
		          Intent sendIntent = new Intent(Intent.ACTION_SEND);
		          sendIntent.setType("message/rfc822");
		          sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result.getString("email_body")));
		          startActivity(sendIntent);
		        } else {
		          Toast.makeText(ViewPanoActivity.this, "Error Occurred Obtaining Sharing Data", Toast.LENGTH_SHORT).show();
		        }
		      } catch (JSONException e) {
		        Toast.makeText(ViewPanoActivity.this, "Error Occurred Obtaining Sharing Data", Toast.LENGTH_SHORT).show();
		        PanoLog.e(this, "onRecieve", e.getMessage());
		      }
	      }
	      
	      if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADCOMPLETE")) {
	        mUploadDialog.setUploadProgress(true, 0);
	        updateUiState();
	        uploadFailed = false;
	        uploading = false;
	      }
	      if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADPROGRESS")) {
	        // Progress comes as an int extra, defaulting to 0 if absent.
	        mUploadDialog.setUploadProgress(false, intent.getIntExtra("com.belvebex.panorama.extra_progress", 0));
	        uploadFailed = false;
	        uploading = true;
	      }
	      if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADFAILED")) {
	        mUploadDialog.setUploadFailed();
	        uploadFailed = true;
	        uploading = false;
	        // updateUiState is called again so the button icons reflect the datastore after a
	        // failure.
	        updateUiState();
	      }
	    }
	};

	/**
	 * mLocationService is non-null only while bound; callers check for null and fall back to no
	 * location.
	 */
	protected ServiceConnection locationServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mLocationService = ((LocationService.LocationBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mLocationService = null;
		}
	};

	/**
	 * Sends the signed request in the background; the reply arrives as the ACTION_SHARINGEMAIL
	 * broadcast, which also dismisses this progress dialog.
	 */
	private void shareEmail360() {
	    ApiTask.executeSignedRequest(new SharingEmailRequest(this, viewingPanoramaGuid), this, "com.belvebex.panorama.ACTION_SHARINGEMAIL");
	    mProgress = ProgressDialog.show(this, "", "Preparing Email...", true, true);
	}

	private void shareSocial() {
	    Intent intent = new Intent(this, SharePanoramaActivity.class);
	    intent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
	    startActivity(intent);
	}

	/**
	 * Runs the save off the UI thread. A timer reports native progress up to 90%; the Java-side
	 * steps follow, and 100% plus the saved flag are published only if every step succeeds.
	 */
	private class SaveTask extends AsyncTask<Void, Integer, Void> {

	    boolean updateProgress = true;
	    /**
	     * The first poll passes true so the native progress counter starts again from zero rather
	     * than from an earlier save.
	     */
	    boolean resetProgress = true;

	    @Override
	    protected Void doInBackground(Void... params) {
	      PanoLog.d(this, "doInBackground", "Saving panorama");

	      // Polls the native save progress on a timer
	      final Timer t = new Timer();
	      t.schedule(new TimerTask() {
	        @Override
	        public void run() {
	          int progress = NativeInterface.getSaveProgress(resetProgress); // Resets progress when calling reset
	          PanoLog.w(ViewPanoActivity.this, "doInBackground", "Current progress: " + progress);
	          // Polling stops at 90 or more and that value is not published, because 100 is
	          // published only after the remaining file steps; for example a poll of 40 shows 40%,
	          // and a poll of 92 shows nothing more.
	          if (progress >= 90) {
	            t.cancel();
	            updateProgress = false;
	            progress = 0;
	          }
	          if (updateProgress) {
	            publishProgress(progress);
	          }
	          if (resetProgress) {
	            resetProgress = false;
	          }
	        }
	      }, 0, 250);
	      String model = DeviceProperties.getInstance().getModel();
	      String product = DeviceProperties.getInstance().getProduct();

	      boolean capFlip = false;
	      // For two specific model and product matches, the native save is told to flip the
	      // captured image.
	      if (model.contains("GT-I9103") || (model.contains("HTC One X") && product.contains("endeavoru"))) {
	          capFlip = true;
	        }
	      NativeInterface.saveData(guidDirectory, capFlip);
	      
	      // Save location
	      mPanoData.setLocation(mLocationService != null ? mLocationService.getUserLocation(panoViewerTime) : null);
	      
	      // Save panorama data (non-GPU)
	      try {
	         FileOutputStream fout = new FileOutputStream(guidDirectory + File.separator + "pano.data");
	         ObjectOutputStream oos = new ObjectOutputStream(fout);
	         try {
	           oos.writeObject(mPanoData);
	         } finally {
	           oos.close();
	         }
	      } catch(IOException e) {
	         PanoLog.e(this, "SaveTask", "Problems writing panorama metadata");
	         PanoLog.e(this, "SaveTask", e.getMessage());
	         // Each early return skips markPanoramaSaved, which onPostExecute uses to detect a
	         // failed save.
	         return null;
	      }

	      // Write user id so we know who owns this panorama
	      try {
	        // An empty marker file whose name carries the user id records who owns the panorama
	        // directory.
	        new File(guidDirectory + File.separator + ".user-" + UserManager.getInstance(ViewPanoActivity.this).getUserId()).createNewFile();

	        // Copy panorama to gallery save directory
	        File hiddenPanoramaFlat = new File(guidDirectory + File.separator + ".panoramaflat");
	        File destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator + "360 Panorama");
	        ImageUtils imageUtils = ImageUtils.getInstance();
	        // Writes the flat image as a JPEG with EXIF data from the metadata into the gallery
	        // folder on external storage, then has the media scanner index it under this
	        // panorama's id.
	        File jpegInGallery = imageUtils.createFlatJpegWithExif(hiddenPanoramaFlat, destinationDirectory, mPanoData);
	        MediaScannerHandler.getInstance().scanPanoramaFlatImage(viewingPanoramaGuid, jpegInGallery);
	      } catch (FileNotFoundException e) {
	        PanoLog.e(this, "SaveTask", e.getMessage());
	        return null;
	      } catch (IOException e) {
	        PanoLog.e(this, "SaveTask", e.getMessage());
	        return null;
	      } catch (ParseException e) {
	        PanoLog.e(this, "SaveTask", e.getMessage());
	        return null;
	      }

	      publishProgress(100);
	      localDatastore.markPanoramaSaved(viewingPanoramaGuid);
	      return null;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	      // Progress always shows as not yet complete; the completed state is set only in
	      // onPostExecute.
	      mSaveDialog.setSaveProgress(false, values[0]);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	      // A save that failed is not marked saved and can be tried again
	      if (!localDatastore.isPanoramaSaved(viewingPanoramaGuid)) {
	        mSaveDialog.dismiss();
	        Toast.makeText(ViewPanoActivity.this, "Could not save the panorama. Please try again", Toast.LENGTH_LONG).show();
	        return;
	      }
	      mSaveDialog.setSaveProgress(true, 0);
	      updateUiState();
	    }
	}

}
