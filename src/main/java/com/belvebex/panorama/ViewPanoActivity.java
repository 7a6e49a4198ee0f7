/*
 * Shows one captured panorama, renders it through native code, and lets the user save, upload or
 * share it. onResume reads the guid and gallery flag from the intent, registers the upload and
 * sharing-email receivers, binds the location service, then starts a thread that waits for the
 * viewer surfaces before starting a 20 ms render timer. The UI thread and that timer thread share
 * the initialized and runRenderLoop flags: clearing runRenderLoop makes the next tick cancel the
 * timer and release the native context, and restartCapture waits for that. Saving runs in
 * SaveTask, uploading through StartUploadActivity plus broadcasts, and the save and upload icons
 * are redrawn from PanoramaLocalStore.
 */
package com.belvebex.panorama;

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
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.SharePanoramaActivity;
import com.belvebex.panorama.activities.StartUploadActivity;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.SharingEmailRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.service.PanoramaLocalStore;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.service.PanoramaUploadService;
import com.belvebex.panorama.service.SensorController;
import com.belvebex.panorama.test.TouchSurfaceView;
import com.belvebex.panorama.ui.callbacks.ViewPanoSurfacesCallback;
import com.belvebex.panorama.ui.view.PanoSaveDialog;
import com.belvebex.panorama.ui.view.PanoShareDialog;
import com.belvebex.panorama.ui.view.PanoUploadDialog;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sensor and checked-change listeners so that the gyroscope toggle and the
 * accelerometer and magnetic events it enables are delivered straight to this activity.
 */
public class ViewPanoActivity extends Activity implements SensorEventListener, CompoundButton.OnCheckedChangeListener {

        private PanoApp panoApp;
        private ViewPanoSurfacesCallback viewPanoSurfacesCallback;
        private TouchSurfaceView panoViewer;
        private ImageButton saveButton;
        private View saveHighlight;
        private ImageButton uploadButton;
        private View uploadHighlight;
        private ToggleButton sensorButton;
        private ImageButton shareButton;
        private TextView formatButton;
        private SensorController sensorController;
        private PanoramaLocalStore mLocalStore;
        /**
         * Key into PanoramaLocalStore and name of the panorama's folder under the data root; it is
         * read from the intent in onResume, not in onCreate.
         */
        private String viewingPanoramaGuid;
        /**
         * Absolute path of the data root joined with the guid; the save, load, restart and email
         * code all build their file paths from it.
         */
        private String viewingPanoramaDirectory;
        
        /**
         * Comes from the intent extra, or is an empty instance; the gallery reload replaces it
         * with pano.data, and SaveTask writes it back to that file.
         */
        private PanoramaMetadata mPanoData;
        private PanoSaveDialog mSaveDialog;
        private PanoShareDialog mShareDialog;
        /**
         * Static, so each onCreate replaces the one instance that the receiver and click handlers
         * use.
         */
        public static PanoUploadDialog mUploadDialog;

        /**
         * Copy of the flat image attached to the flat email; onActivityResult deletes it when the
         * mail request returns.
         */
        private File tempSendFlatPanoFile;

        /**
         * Spinner shown while the sharing-email request runs; the receiver dismisses it and clears
         * the field.
         */
        private ProgressDialog mProgress;
        
        /**
         * The request codes must differ, because onActivityResult uses them to tell the upload
         * start result from the mail app returning.
         */
        private static final int REQ_STARTUPLOAD = 100; 
        
        private static final int MAIL_SENT_REQUEST_CODE = 1;
        
        // Location service
        private LocationService mLocationService;
        
        /**
         * Set by the render timer thread after the native surface is initialized, and cleared when
         * the loop stops; restartCapture polls it from the UI thread, hence volatile.
         */
        volatile boolean initialized=false;
        
  /**
   * Written on the UI thread and read by the timer thread on every tick; false makes the next tick
   * cancel the timer instead of rendering.
   */
  private volatile boolean runRenderLoop = false;
  
  /**
   * Set only by the failure broadcast; while true, onUploadClick reopens the dialog in its failed
   * state instead of starting a new upload.
   */
  private boolean uploadFailed = false;
  /**
   * False until the timer thread has loaded a gallery panorama from disk; a freshly captured
   * panorama is marked loaded when rendering starts.
   */
  private boolean panoramaLoaded = false;
  /**
   * When true, the render loop must read pano.data and the native data from disk before it
   * renders.
   */
  private boolean fromGallery;
        
  /**
   * mLocationService is null until the binding connects and again after a disconnect, so every
   * caller checks it for null.
   */
  protected ServiceConnection locationServiceConnection = new ServiceConnection() {
                 public void onServiceConnected(ComponentName className, IBinder service) {
                         mLocationService = ((LocationService.LocationBinder)service).getService();
                 }
                 
                 public void onServiceDisconnected(ComponentName className) {
                         mLocationService = null;
                 }
         };
         
         /**
          * One receiver is registered for four actions and dispatches on the action string; each
          * branch runs on the main thread and can touch views.
          */
         private BroadcastReceiver receiver = new BroadcastReceiver(){

                 @Override
                 public void onReceive(Context context, Intent intent) {
                         if (intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGEMAIL")){
                                 // Cleared after dismissal so that a repeated broadcast does not
                                 // dismiss the same dialog twice.
                                 if(mProgress !=null) {
                                         mProgress.dismiss();
                                         mProgress = null;
                                 }
                                 final String response = ApiHelper.getApiResponseString(intent.getExtras());
                                 try {
                                         JSONObject result = new JSONObject(response);
                                         PanoLog.i(this, "onRecieve", result.toString(2));
                                         // Any status other than "ok" only shows a toast; a
                                         // missing status or email_body key throws JSONException
                                         // and reaches the same toast through the catch.
                                         if(!result.getString("status").equals("ok")) {
                                                 Toast.makeText(ViewPanoActivity.this, "Error Occurred Obtaining Sharing Data", Toast.LENGTH_SHORT).show();
                                                 return;
                                         }
                                         
                                         // The server-built HTML body becomes styled text, and the
                                         // message/rfc822 type makes the chooser offer mail apps.
                                         Intent send = new Intent(android.content.Intent.ACTION_SEND);
                                         send.setType("message/rfc822");
                                         send.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(result.getString("email_body")));
                                         
                                         ViewPanoActivity.this.startActivity(send);                                              
                                 } catch (JSONException e) {
                                         Toast.makeText(ViewPanoActivity.this, "Error Occurred Obtaining Sharing Data", Toast.LENGTH_SHORT).show();
                                         PanoLog.e(this, "onRecieve", e.getMessage());
                                 }
                         }

                         
                         if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADCOMPLETE")) {
                                 // Switches the dialog to its finished state; updateUiState then
                                 // redraws the icons from what the local store records.
                                 mUploadDialog.setUploadProgress(true, 0);
                                 updateUiState();
                                 uploadFailed = false;
                                 uploading = false;
                         }
                         if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADPROGRESS")) {
                                 // The progress extra defaults to 0 when the sender leaves it out.
                                 mUploadDialog.setUploadProgress(false, intent.getIntExtra("com.belvebex.panorama.extra_progress", 0));
                                 uploadFailed = false;
                                 uploading = true;
                         }
                         if (intent.getAction().equals("com.belvebex.panorama.ACTION_UPLOADFAILED")) {
                                 // Clearing uploading and setting uploadFailed makes the next
                                 // upload click reopen this failed dialog.
                                 mUploadDialog.setUploadFailed();
                                 uploadFailed = true;
                                 uploading = false;
                                 updateUiState();
                         }
                 }
         };

        /**
         * True while progress broadcasts arrive; onUploadClick uses it to show progress instead of
         * starting a second upload.
         */
        private boolean uploading;

        private SensorManager mSensorManager;
        private Sensor mAccelerometer;
        private Sensor mField;
        /**
         * Latest copies of each sensor's readings; a direction is computed only once both have
         * arrived at least once.
         */
        private float[] mGravity;
        private float[] mMagnetic;
       
        @Override
        protected void onCreate(Bundle savedInstanceState) {                
                super.onCreate(savedInstanceState);
                
                panoApp = (PanoApp) getApplication();
                
                setContentView(R.layout.viewer);
                panoViewer = (TouchSurfaceView) findViewById(R.id.pano_viewer);
                saveButton = (ImageButton) findViewById(R.id.button_savepano);
                saveHighlight = findViewById(R.id.save_highlight);
                uploadButton = (ImageButton) findViewById(R.id.button_uploadpano);
                uploadHighlight = findViewById(R.id.upload_highlight);
                shareButton = (ImageButton) findViewById(R.id.button_sharepano);
                formatButton = (TextView) findViewById(R.id.button_format);
                sensorButton = (ToggleButton) findViewById(R.id.button_gyroscope);
                // The listener is set here, but sensors are registered only when onResume calls
                // onCheckedChanged with the toggle's current state.
                sensorButton.setOnCheckedChangeListener(this);
                
          mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
          mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
          mField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                
                mLocalStore = new PanoramaLocalStore(this);
                
                // A missing extra falls back to an empty instance, so createDialogs can read a
                // duration either way.
                mPanoData = (PanoramaMetadata) getIntent().getSerializableExtra("panoMetadata");
                if (mPanoData == null) mPanoData = new PanoramaMetadata();
                
                sensorController = new SensorController(this);
                
                // Must follow the metadata read, because the save dialog takes its duration from
                // mPanoData.
                createDialogs();
                
                // The callback records whether the surfaces exist; startViewerRenderWhenReady
                // polls it instead of rendering straight away.
                viewPanoSurfacesCallback = new ViewPanoSurfacesCallback();
                panoViewer.getHolder().setKeepScreenOn(true);
                panoViewer.getHolder().setFormat(PixelFormat.RGBA_8888);
                panoViewer.getHolder().addCallback(viewPanoSurfacesCallback);
        }
        
        @Override
        protected void onResume() {
                super.onResume();
                // The intent must carry this extra; the File constructor throws
                // NullPointerException on a null child name.
                viewingPanoramaGuid = getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
                viewingPanoramaDirectory = new File(PanoApp.getPanoramaDataRootDirectory(), viewingPanoramaGuid).getAbsolutePath();
                fromGallery = getIntent().getBooleanExtra("fromGallery", false);
                PanoLog.i(this, "onResume", "Recieved intent with guid: " + viewingPanoramaGuid);
                // Needs the guid and directory set just above, since it queries the store and
                // lists the folder.
                updateUiState();
                
                sensorController.start();
                // The sensor toggle's listeners, which onPause removed
                onCheckedChanged(sensorButton, sensorButton.isChecked());
                
                DeviceProperties device = DeviceProperties.getInstance();
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The notice is shown at most once: the flag is stored even when the view angle is
                // valid, so the check does not run again on later resumes of an unknown device.
                if (device.getDeviceType() == DeviceProperties.DeviceType.UNKNOWN && !prefs.getBoolean("shownNotice", false)) {
                        if (device.isInvalidViewAngle()) showWarningNotice();
                        
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("shownNotice", true);
                        editor.commit();
                }
                
                // The binding and the four receiver registrations are undone in onPause, so each
                // resume and pause pair up exactly.
                Intent serviceIntent = new Intent(this,LocationService.class);
                bindService(serviceIntent, locationServiceConnection, Context.BIND_AUTO_CREATE);
                // Only senders that hold PanoApp.BROADCAST_PERMISSION can deliver these actions to
                // the receiver.
                registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADCOMPLETE"), PanoApp.BROADCAST_PERMISSION, null);
                registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADPROGRESS"), PanoApp.BROADCAST_PERMISSION, null);
                registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_UPLOADFAILED"), PanoApp.BROADCAST_PERMISSION, null);
                registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_SHARINGEMAIL"), PanoApp.BROADCAST_PERMISSION, null);
                // Reopens the progress dialog when an upload started earlier is still running.
                if (PanoramaUploadService.isUploadInProgress()) {
                        mUploadDialog.showAsDropDown(uploadButton);
                }
                
                startViewerRenderWhenReady();
        }
        
  /**
   * A worker thread polls the surface callback every 25 ms, then sends an empty message to a
   * Handler built here on the UI thread, so startViewerRender, which creates a dialog, runs on the
   * UI thread.
   */
  private void startViewerRenderWhenReady() {
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        PanoLog.e(ViewPanoActivity.this, "startCameraWhenReady", "Surfaces avaialble, camera running, starting preview");
        startViewerRender();
      }
     
    };
    new Thread(new Runnable() {
      public void run() {
        // There is no timeout; an interrupt is only printed and the polling goes on.
        while (!viewPanoSurfacesCallback.isSurfacesAvailable()) {
          try {
            PanoLog.e(ViewPanoActivity.this, "startViewerRenderWhenReady", "Waiting for sufaces");
            Thread.sleep(25);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        
        handler.sendEmptyMessage(0);
      }
    }).start();
  }

     private void createDialogs() {
          mSaveDialog = new PanoSaveDialog(this);
          mSaveDialog.setDuration(mPanoData.getDuration());
        
          // Each option dismisses the dialog first, then checks its precondition; when that fails
          // it shows a toast and does nothing else.
          mShareDialog = new PanoShareDialog(this, new View.OnClickListener() {
                public void onClick(View v) {
                        mShareDialog.dismiss();
                        
                        switch (v.getId()) {
                        // Social sharing needs both an uploaded panorama and at least one sharing
                        // account in UserManager.
                        case R.id.button_share_social:
                                if (!mLocalStore.isPanoramaUploaded(viewingPanoramaGuid)) {
                                        Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireUploadMessage), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                if (UserManager.getInstance(ViewPanoActivity.this).getSharingAccounts().size() == 0) {
                                        Toast.makeText(ViewPanoActivity.this, getString(R.string.shareAccountsRequiredMessage), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                shareSocial();
                                break;
                        // The 360 email is built by the server, so the panorama must already be
                        // uploaded.
                        case R.id.button_share_email360:
                                if (!mLocalStore.isPanoramaUploaded(viewingPanoramaGuid)) {
                                        Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireUploadMessage), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                shareEmail360();
                                break;
                        // The flat email attaches a copy of the local .panoramaflat file, so the
                        // panorama must be saved first.
                        case R.id.button_share_emailflat:
                                if (!mLocalStore.isPanoramaSaved(viewingPanoramaGuid)) {
                                        Toast.makeText(ViewPanoActivity.this, getString(R.string.shareRequireSaveMessage), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                shareEmailFlat();
                                break;
                        }
                }
        });
          
          mUploadDialog = new PanoUploadDialog(this, new View.OnClickListener() {
                public void onClick(View v) {
                        mUploadDialog.dismiss();
                        
                        switch (v.getId()) {
                        case R.id.upload_cancelbutton:
                                PanoramaUploadService.requestCancelUpload();
                                break;
                        case R.id.upload_viewbutton:
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(ApiHelper.getWebViewPanoramasUrl(ViewPanoActivity.this)));
                                startActivity(intent);
                                break;
                        // Retry takes the same path as a first upload click, passing the guid when
                        // it is known.
                        case R.id.upload_retrybutton:
                                Intent upintent = new Intent(ViewPanoActivity.this, StartUploadActivity.class);
                                if (viewingPanoramaGuid != null) upintent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
                                startActivityForResult(upintent, REQ_STARTUPLOAD);
                                break;
                        }
                }
        });   
     }
     
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         
         // A confirmed upload start sets the dialog to 0 % before the first progress broadcast
         // arrives.
         if (requestCode == REQ_STARTUPLOAD  && resultCode == RESULT_OK) {
                 mUploadDialog.setUploadProgress(false, 0);
         } else if (requestCode == MAIL_SENT_REQUEST_CODE && tempSendFlatPanoFile != null) {
                 // Whatever the mail app answers, the copy is no longer needed
                 Log.i("BELVEBEX", "Returned from email");
                 // A failed delete is only logged; the copy stays in the panorama folder.
                 if (!tempSendFlatPanoFile.delete()) {
                         Log.e("BELVEBEX", "Unable to delete temporary panorama file");
                 } else {
                         Log.i("BELVEBEX", "Deleted panorama temp flat image");
                 }
         }
   }

        
        /**
         * Not cancelable, so only the OK button dismisses the warning.
         */
        private void showWarningNotice() {
                String notCalibratedText = getResources().getString(R.string.notcalibrateddevicewarningtext);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(notCalibratedText)
                     .setCancelable(false)
                     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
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
                
                // Pause sensors
                sensorController.stop();
                // Removes both sensors; onResume registers them again if the toggle is still on.
                mSensorManager.unregisterListener(this);
                
                // Each resume binds and registers again, so both must be released here or the next
                // resume would register twice.
                unbindService(locationServiceConnection);
                unregisterReceiver(receiver);
                  // Only clears the flag; the timer thread cancels itself and releases the native
                  // context on its next tick.
                  stopViewerRenderer();
                
                PanoLog.exit(this, "onPause");
        }
        
        @Override
    protected void onDestroy() {
      super.onDestroy();
      PanoLog.enter(this, "onPause");
      PanoLog.exit(this, "onPause");
    }
        
        /**
         * Back does the same as the restart button, including the confirmation for unsaved
         * panoramas.
         */
        @Override
        public void onBackPressed() {
                checkStatusAndFinish();
        }

     @Override
     public void onAccuracyChanged(Sensor sensor, int accuracy) {}

     /**
      * Each reading is cloned so the stored copy keeps its values; any other sensor type returns
      * before the direction step.
      */
     @Override
     public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                    mGravity = event.values.clone();
                    break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                    mMagnetic = event.values.clone();
                    break;
            default:
                    return;
            }

            if (mGravity != null && mMagnetic != null) {
                    updateDirection();
            }
     }

     /**
      * Builds a rotation matrix from gravity and magnetic field, remaps its axes with X and Z as
      * the new axes, then reads azimuth, pitch and roll in radians. The local array named R hides
      * the resource class inside this method.
      */
     private void updateDirection() {
            float[] temp = new float[9];
            float[] R = new float[9];
            // Load rotation matrix into temp
            SensorManager.getRotationMatrix(temp, null,
                            mGravity, mMagnetic);

            // Remap to camera's point-of-view
            SensorManager.remapCoordinateSystem(temp, 
                            SensorManager.AXIS_X, SensorManager.AXIS_Z,
                            R);

            // Return the orientation values
            float[] values = new float[3];
            SensorManager.getOrientation(R, values);
     }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // unregisterListener(this) removes every sensor for this listener, so turning the
                // toggle off stops both the accelerometer and the field sensor.
                if (buttonView.getId() == sensorButton.getId()) {
                        if (isChecked) {
                                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
                                mSensorManager.registerListener(this, mField, SensorManager.SENSOR_DELAY_UI);
                        } else {
                                mSensorManager.unregisterListener(this);
                        }
                }
        }
        
        public void onShareClick(View v) {
                mShareDialog.showAsDropDown(shareButton);
        }
        
        /**
         * A saved panorama only reopens the dialog in its finished state; otherwise the dialog is
         * reset to 0 and a new SaveTask starts.
         */
        public void onSaveClick(View v) {
                if (mLocalStore.isPanoramaSaved(viewingPanoramaGuid)) {
                        mSaveDialog.setSaveProgress(true, 0);
                } else {
                        mSaveDialog.setSaveProgress(false, 0);
                        SaveTask task = new SaveTask();
                        task.execute();
                }
                mSaveDialog.showAsDropDown(saveButton);
        }
        
        /**
         * True only when the folder holds files named t, f0, vcams.pak and .panoramaflat; as a
         * side effect it then marks the panorama saved in the store. The folder must exist, since
         * listFiles returns null otherwise and the loop would throw. For example, a folder with t,
         * f0 and vcams.pak but no .panoramaflat returns false and leaves the store unchanged.
         */
        private boolean panoramaDataExists() {
                File panoDirectory = new File(PanoApp.getPanoramaDataRootDirectory(), viewingPanoramaGuid);
                File[] panoDirectoryFiles = panoDirectory.listFiles();
                
                boolean telemetry = false;
                boolean frames = false;
                boolean flat = false;
                boolean vcam = false;
                String panoramaFilename;
                for (int filenum = 0; filenum < panoDirectoryFiles.length; filenum++){
                        panoramaFilename = panoDirectoryFiles[filenum].getName();
                        if(panoramaFilename.equals("t")){
                                telemetry = true;
                        }
                        if(panoramaFilename.equals("f0")){
                                frames = true;
                        }
                        if(panoramaFilename.equals("vcams.pak")){
                                vcam = true;
                        }
                        if(panoramaFilename.equals(".panoramaflat")){
                                flat = true;
                        }
                }
                if(telemetry&&frames&&flat&&vcam){
                        mLocalStore.markPanoramaSaved(viewingPanoramaGuid);
                        return true;
                }
                return false;
        }
        
        /**
         * The checks run in a fixed order: failure first, then finished, then in progress, and
         * only otherwise a new upload through StartUploadActivity.
         */
        public void onUploadClick(View v) {
                // Until the location service is connected, there is no fix to use
                mPanoData.setLocation(mLocationService != null ? mLocationService.getUserLocation(System.currentTimeMillis()) : null);
            if (uploadFailed){
              mUploadDialog.showAsDropDown(uploadButton);
            } else if (mLocalStore.isPanoramaUploaded(viewingPanoramaGuid)) {
                        mUploadDialog.setUploadProgress(true, 0);
                        mUploadDialog.showAsDropDown(uploadButton);
                } else if (uploading) {
                mUploadDialog.showAsDropDown(uploadButton);  
            } else {      
                        Intent intent = new Intent(this, StartUploadActivity.class);
                        if (viewingPanoramaGuid != null) intent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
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
        
        /**
         * The || short-circuits, so panoramaDataExists runs only when the store says unsaved; if
         * the files are all there it marks the store saved, and the later isPanoramaSaved calls on
         * this pass already return true.
         */
        private void updateUiState() {
                saveButton.setImageResource((mLocalStore.isPanoramaSaved(viewingPanoramaGuid)|| panoramaDataExists()) ? R.drawable.savedpano_button : R.drawable.savepano_button);
                saveHighlight.setVisibility(mLocalStore.isPanoramaSaved(viewingPanoramaGuid) ? View.INVISIBLE : View.VISIBLE);
                
                // An unsaved panorama always leaves the save dialog at 0, ready for a new save.
                if (!mLocalStore.isPanoramaSaved(viewingPanoramaGuid)) mSaveDialog.setSaveProgress(false, 0);
                
                uploadButton.setImageResource(mLocalStore.isPanoramaUploaded(viewingPanoramaGuid) ? R.drawable.uploadedpano_button : R.drawable.uploadpano_button);
                uploadHighlight.setVisibility(mLocalStore.isPanoramaUploaded(viewingPanoramaGuid) ? View.INVISIBLE : View.VISIBLE);
                formatButton.setText("360 View");
        }
        
        /**
         * A panorama kept by saving or uploading restarts at once; otherwise the user must
         * confirm, and confirming deletes the files in the panorama folder, the folder itself and
         * the store entry before restarting.
         */
        private void checkStatusAndFinish() {
                if (mLocalStore.isPanoramaSaved(viewingPanoramaGuid) || mLocalStore.isPanoramaUploaded(viewingPanoramaGuid)) {
                        restartCapture();
                } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Are You Sure?");
                        builder.setMessage("If you restart, you will lose this panorama.");
                        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        File path = new File(viewingPanoramaDirectory);
                                        File[] files = path.listFiles();
                                        for (File file : files) {
                                                file.delete();
                                        }
                                        path.delete();
                                        mLocalStore.deletePanorama(viewingPanoramaGuid);
                                        restartCapture();
                                }
                        });
                        builder.setNegativeButton(R.string.cancelButton, null);
                        builder.create().show();
                }
        }
        
        /**
         * Stops the render loop, restarts native capture, then blocks on the UI thread in 100 ms
         * steps until the timer thread clears initialized after releasing the native context. If
         * rendering never started, initialized is already false and finish runs at once.
         */
        private void restartCapture() {
                stopViewerRenderer();
                NativeInterface.restart();
                
                this.panoramaLoaded = false;
                
                while(this.initialized){
                        try {
                                Thread.sleep(100);
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                }
                finish();
        }
        
        /**
         * Runs on the UI thread. The timer first fires after 1000 ms and then every 20 ms, about
         * 50 ticks a second; each tick initializes the native surface once, loads a gallery
         * panorama once, then renders or shuts down.
         */
        private void startViewerRender() {
                PanoLog.enter(this, "startViewerRender");
                
                final ProgressDialog dialog = new ProgressDialog(this);
                // Only a gallery panorama needs loading, so only it shows the non-cancelable
                // spinner.
                if(!fromGallery){
                        this.panoramaLoaded = true;
                }
                if(fromGallery && !this.panoramaLoaded){

                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setMessage("Reloading panorama...");
                        dialog.setCancelable(false);
                        dialog.show();
                }
                this.runRenderLoop = true;
                final Timer t = new Timer();
                   t.schedule(new TimerTask() {
                     @Override
                     public void run() {
                             if(!initialized && runRenderLoop){
                                      // The native surface is initialized on the timer thread with
                                      // the viewer's size at that first tick, and only while the
                                      // loop is still wanted.
                                      NativeInterface.initializeSurface(panoViewer.getHolder().getSurface());
                                  NativeInterface.initializeSaveView(panoViewer.getWidth(), panoViewer.getHeight());
                                      initialized = true;
                             }
                             if (fromGallery) {
                                     if(!panoramaLoaded&&runRenderLoop){
                                             try {
                                                     // If pano.data is missing or unreadable, the
                                                     // exception is printed and the extents below come
                                                     // from whatever mPanoData held before.
                                                     FileInputStream fin = new FileInputStream(viewingPanoramaDirectory+ File.separator + "pano.data");
                                                     ObjectInputStream ois = new ObjectInputStream(fin);
                                                     try {
                                                             mPanoData = (PanoramaMetadata)ois.readObject();
                                                     } finally {
                                                             ois.close();
                                                     }
                                                     PanoLog.i(this, "fromGallery", "Reloaded metadata: "+ mPanoData.toString());
                                             } catch (Exception e) {
                                                     e.printStackTrace();
                                             }
                                             // Degrees times pi over 180; for example 90 becomes
                                             // about 1.5708.
                                             float lRads = (float) (mPanoData.getL()*(Math.PI / 180.0));
                                             float rRads = (float) (mPanoData.getR()*(Math.PI / 180.0));
                                             float tRads = (float) (mPanoData.getT()*(Math.PI / 180.0));
                                             float bRads = (float) (mPanoData.getB()*(Math.PI / 180.0));
                                             
                                             NativeInterface.loadData(viewingPanoramaDirectory, lRads, rRads,tRads, bRads);
                                             PanoLog.w(this, "loadExtents", "L: " + lRads + " R: " + rRads + " B: " + bRads + " T: " +tRads);
                                             // Cancelling the spinner and setting the flag make
                                             // this load run only once per render start.
                                             dialog.cancel();
                                             ViewPanoActivity.this.panoramaLoaded = true;                                            
                                     }
                             }
                             if(runRenderLoop){
                               NativeInterface.renderSaveView();
                             } else {
                              // The stop path cancels the timer, releases the native context and
                              // clears initialized, which is the signal restartCapture waits for.
                              t.cancel();
                         NativeInterface.releaseContext();
                         initialized = false;
                             }
              
                     }
                   }, 1000, 20);

                PanoLog.exit(this, "startViewerRender");
        }
        
        private void stopViewerRenderer(){
          runRenderLoop = false;
        }
        
        private void shareEmailFlat() {
                // %.1f uses the default locale; a duration of 12.345 becomes "12.3".
                final String body = String.format("Captured with 360 Panorama in %.1f seconds.", mPanoData.getDuration());

                // Without the flat image the method does nothing and shows no message.
                File imageFile = new File(viewingPanoramaDirectory + File.separator + ".panoramaflat");
                boolean exists = imageFile.exists();
                
                try {
                        if (exists) {
                                
                                InputStream in = new FileInputStream(imageFile);
                                // The copy gets a .jpg name in the panorama folder; mail apps
                                // receive it as a file Uri.
                                tempSendFlatPanoFile = new File(viewingPanoramaDirectory + File.separator + "360panorama.jpg");
                             OutputStream out = new FileOutputStream(tempSendFlatPanoFile);

                             byte[] buffer = new byte[1024];
                             int read;
                             try {
                                  while ((read = in.read(buffer)) != -1) {
                                       out.write(buffer, 0, read);
                                  }
                             } finally {
                                  in.close();

                                  out.flush();
                                  out.close();
                             }
                             
                             Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                             emailIntent.setType("message/rfc822");
                             emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,body);
                             emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tempSendFlatPanoFile));
                             // Started for a result so that onActivityResult can delete the copy
                             // when the mail app returns.
                             startActivityForResult(emailIntent, MAIL_SENT_REQUEST_CODE);
                        }
                } catch (Exception e) {
                        Toast.makeText(ViewPanoActivity.this, "Could not send flat image in email. Please try again", Toast.LENGTH_LONG).show();
                }
        }

          private void shareEmail360() {
                  // The signed request answers with an ACTION_SHARINGEMAIL broadcast, which the
                  // receiver turns into a mail intent; the spinner is indeterminate and the user
                  // can cancel it.
                  ApiTask.executeSignedRequest(new SharingEmailRequest(ViewPanoActivity.this, viewingPanoramaGuid), ViewPanoActivity.this, "com.belvebex.panorama.ACTION_SHARINGEMAIL");
                  mProgress = ProgressDialog.show(ViewPanoActivity.this, "", "Preparing Email...", true, true);
          }
        
          private void shareSocial() {
                Intent intent = new Intent(this, SharePanoramaActivity.class);
                intent.putExtra("com.belvebex.panorama.extra_guid", viewingPanoramaGuid);
                startActivity(intent);
        }
        
        /**
         * Runs the blocking native save off the UI thread. A timer polls native progress every 250
         * ms and stops polling at 90; after saveData returns it writes pano.data, a per-user
         * marker file and a timestamped copy of the flat image, and marks the panorama saved only
         * if all of these succeed.
         */
        private class SaveTask extends AsyncTask<Void, Integer, Void> {
                @Override
                protected Void doInBackground(Void... params) {
                        PanoLog.d(this, "doInBackground", "Saving panorama");
                        
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                                public void run() {
                                    int progress = NativeInterface.getSaveProgress(false);
                                    PanoLog.w(ViewPanoActivity.this, "doInBackground", "Current progress: "+progress);
                                        // Reaching 90 publishes that value and stops the timer;
                                        // the final 100 comes after the files are written.
                                        if (NativeInterface.getSaveProgress(false) >= 90) {
                                                publishProgress(progress);
                                                 t.cancel();
                                        } else {
                                                publishProgress(progress);
                                        }
                                }
                        }, 0, 250);
                        
                        // Blocks until the native code has written the panorama data into the
                        // folder.
                        NativeInterface.saveData(viewingPanoramaDirectory, false);
                        
                        // Records the location at save time, or null when the location service is
                        // not yet connected.
                        mPanoData.setLocation(mLocationService != null ? mLocationService.getUserLocation(System.currentTimeMillis()) : null);
                        
                        try {
                                FileOutputStream fout = new FileOutputStream(viewingPanoramaDirectory + File.separator + "pano.data");
                                ObjectOutputStream oos = new ObjectOutputStream(fout);   
                                oos.writeObject(mPanoData);   
                                oos.close();
                                
                                PanoLog.w(this, "loadExtents", "L: " + mPanoData.getL() + " R: " + mPanoData.getR() + " B: " + mPanoData.getB() + " T: " +mPanoData.getT());
                        
                                // Creates an empty file whose name is ".user-" followed by the
                                // current user id.
                                new File(viewingPanoramaDirectory + File.separator + ".user-" + UserManager.getInstance(ViewPanoActivity.this).getUserId()).createNewFile();
                                
                                File hiddenPanoramaFlat = new File(viewingPanoramaDirectory+File.separator+".panoramaflat");
                                // hh is the 12-hour hour and there is no AM/PM field; two saves
                                // that format to the same name write the same file, and the later
                                // copy overwrites the first.
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("MM_dd_yy_hh_mm_ss");
                                Date date = new Date();
                                String formattedDate = dateFormatter.format(date);
                                // Built from the external storage root; mkdirs creates both folder
                                // levels if they are missing.
                                File destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" +File.separator+ "360 Panorama");
                      
                              destinationDirectory.mkdirs();
                              File jpegInGallery = new File(destinationDirectory,formattedDate+".jpg");
                              InputStream in = new FileInputStream(hiddenPanoramaFlat);
                              PanoLog.e(this, "copy", "Copying from: "+hiddenPanoramaFlat.getAbsolutePath());
                              PanoLog.e(this, "copy", "Copying to: "+jpegInGallery.getAbsolutePath());
                              
                      //For Overwrite the file.
                      OutputStream out = new FileOutputStream(jpegInGallery);

                            byte[] buf = new byte[1024];
                                int len;
                              try {
                                  while ((len = in.read(buf)) > 0){
                                      out.write(buf, 0, len);
                                  }
                              } finally {
                                  in.close();
                                  out.close();
                              }
                              // Reached only when every step above succeeded; any exception skips
                              // it, leaving the panorama unsaved.
                              mLocalStore.markPanoramaSaved(viewingPanoramaGuid);
                        } catch (Exception e) {
                                e.printStackTrace();
                                PanoLog.e(this, "saveTask", e.getMessage());
                        }
                        
                        // Published even after a failure; onPostExecute decides success from the
                        // store, not from this value.
                        publishProgress(100);
                        
                        return null;
                }
                
                @Override
                protected void onProgressUpdate(Integer... values) {
                        // Runs on the UI thread and only ever shows in-progress percentages; the
                        // finished state is set in onPostExecute.
                        mSaveDialog.setSaveProgress(false, values[0]);
                }
                
                @Override
                protected void onPostExecute(Void result) {
                        // A save that failed is not marked saved and can be tried again
                        if (!mLocalStore.isPanoramaSaved(viewingPanoramaGuid)) {
                                mSaveDialog.dismiss();
                                Toast.makeText(ViewPanoActivity.this, "Could not save the panorama. Please try again", Toast.LENGTH_LONG).show();
                                return;
                        }
                        // Success shows the dialog's finished state and redraws the save icon and
                        // highlight.
                        mSaveDialog.setSaveProgress(true, 0);
                        updateUiState();
                }
        }      
}
