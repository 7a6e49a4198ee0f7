/*
 * Collects motion and orientation sensor readings into fixed float and double arrays handed to
 * NativeInterface, and keeps the latest azimuth in degrees. start looks up the sensors on first
 * use, starts the native sensor loop and registers this listener. stop ends the loop, unregisters
 * the listener and drops the SensorManager, so the next start looks everything up again.
 * onSensorChanged writes each event into its own slots of those arrays. A stop asked for through
 * stopNext takes effect on the next sensor callback.
 */
package com.belvebex.panorama.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.belvebex.panorama.PanoLog;

import java.util.List;

public class SensorController implements SensorEventListener {
	private static final float NS2S = 1.0f / 1000000000.0f;
	
	/**
	 * These three are filled by initialize from PackageManager features and stay false until it
	 * runs.
	 */
	public boolean hasAccelerometer = false;
	public boolean hasGyroscope = false;
	public boolean hasCompass = false;
	public boolean isRunning = false;
	/**
	 * Asks for a deferred stop: the next onSensorChanged or onAccuracyChanged call while running
	 * stops the controller and clears this flag.
	 */
	public boolean stopNext = false;

	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer, gyroscope, compass, rotationVector;
	/**
	 * Slots by index: 0-2 accelerometer, 3-5 gyroscope, 6-8 orientation values, 9-17 the rotation
	 * matrix transposed. This array is passed to NativeInterface.initializeSensor and later
	 * written in place.
	 */
	private float[] sensorData;
	/**
	 * [0] is the last accelerometer time and [1] the last gyroscope time, both in seconds.
	 */
	private double[] sensorTimestamps;
	private double[] gyroMatrix;
	private boolean rotationVectorAvailable;
	private boolean isInitialized = false;

	private long gyroTimestamp = 0;

	private float azimuth;

	public SensorController(Context context){
		PanoLog.enter(this, "constructor");
		this.context = context;
		sensorData = new float[27];
		sensorTimestamps = new double[2];
		gyroMatrix = new double[9];
		PanoLog.exit(this, "constructor");
	}

	public void start() {
		PanoLog.enter(this, "start");
		// stop sets the manager to null, so every start after a stop detects the sensors again and
		// calls initializeSensor again.
		if (sensorManager == null) {
			initialize();
		}
		
		// start the native sensor loop
		NativeInterface.startSensorLoop();

		// register listeners from the sensor manager
		if (hasCompass && compass != null) {
			// Only the compass and rotation-vector sensors get a listener here.
			sensorManager.registerListener(this, compass,
					SensorManager.SENSOR_DELAY_GAME);
		}
		if (rotationVectorAvailable && rotationVector != null) {
			sensorManager.registerListener(this, rotationVector,
					SensorManager.SENSOR_DELAY_GAME);
		}
		isRunning = true;
		PanoLog.exit(this, "start");
	}

	public void stop() {
		PanoLog.enter(this, "stop");

		// stop the native sensor loop and unregister the listeners from the sensor manager
		NativeInterface.stopSensorLoop();

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			// Setting the manager to null is what tells start to run initialize again.
			sensorManager = null;
		}
		
		isRunning = false;
		PanoLog.exit(this, "stop");
	}

	private void initialize() {
		PanoLog.enter(this, "initialize");
		PackageManager packageManager = context.getPackageManager();

		// get the status of the needed sensors on the phone
		hasAccelerometer = packageManager
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		hasGyroscope = packageManager
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		hasCompass = packageManager
				.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

		PanoLog.v(this, "initialize", "ACCELEROMETER = " + hasAccelerometer);
		PanoLog.v(this, "initialize", "GYROSCOPE = " + hasGyroscope);
		PanoLog.v(this, "initialize", "COMPASS = " + hasCompass);

		// get the sensormanager
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> deviceSensors = sensorManager
				.getSensorList(Sensor.TYPE_ALL);

		for (int i = 0; i < deviceSensors.size(); i++) {
			PanoLog.v(this, "initialize", "Sensor " + i + " = "
					+ deviceSensors.get(i).getName() + ", a "
					+ deviceSensors.get(i).getType());
			// Whether a rotation vector exists comes from the full sensor list, not from a
			// PackageManager feature.
			if(deviceSensors.get(i).getType() == Sensor.TYPE_ROTATION_VECTOR){
				rotationVectorAvailable = true;
			}
		}

		// get each sensor if available
		if (hasAccelerometer) {
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (hasGyroscope) {
			gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
		if (hasCompass) {
			// TYPE_ORIENTATION serves as the compass source.
			compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		if(rotationVectorAvailable){
			rotationVector = sensorManager
					.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}
		// onSensorChanged writes into these same array objects later; this class never replaces
		// them.
		NativeInterface.initializeSensor(sensorData, sensorTimestamps,
				gyroMatrix, hasAccelerometer, hasGyroscope, hasCompass);

		isInitialized = true;
		PanoLog.exit(this, "initialize");

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (isRunning) {
			// Covers callbacks that arrive before initialize has run.
			if (!isInitialized) {
				initialize();
			}

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorData[0] = event.values[0];
				sensorData[1] = event.values[1];
				sensorData[2] = event.values[2];

				PanoLog.e(this, "onSensorChanged", "aaaaaaa acceleromete2 X = "
						+ sensorData[0] + "y = "
						+ sensorData[1] + " z= "
						+ sensorData[2]);

				sensorTimestamps[0] = nanosecondsToDoubleSeconds(event.timestamp);
			}

			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

				sensorData[3] = event.values[0];
				sensorData[4] = event.values[1];
				sensorData[5] = event.values[2];

				PanoLog.v(
						"BELVEBEX",
						"onSensorChanged",
						"Gyroscope acceleration: " + sensorData[3]
								+ " " + sensorData[4] + " "
								+ sensorData[5]);
				sensorTimestamps[1] = nanosecondsToDoubleSeconds(event.timestamp);
			}
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				sensorData[6] = event.values[0];
				sensorData[7] = event.values[1];
				sensorData[8] = event.values[2];
			}
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
				float[] values = new float[9];
		        // Fills values with the 3x3 rotation matrix in row-major order.
		        SensorManager.getRotationMatrixFromVector(values, event.values);
		        float orientation[] = new float[3];
		        float[] outR = new float[9]; 
		        // Remapping X and Z gives angles for a device held upright. outR is used only for
		        // the azimuth, while the slots below store the matrix before remapping.
		        SensorManager.remapCoordinateSystem(values,
		                SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
				SensorManager.getOrientation(outR, orientation);
				// getOrientation gives azimuth, pitch and roll in radians, so all three are turned
				// into degrees.
				orientation[0] = (float) Math.toDegrees(orientation[0]);
				orientation[1] = (float) Math.toDegrees(orientation[1]);
				orientation[2] = (float) Math.toDegrees(orientation[2]);
				// wrap the azimuth into [0, 360)
				if(orientation[0]<0){
					// For example, -90 becomes 270.
					orientation[0] += 360.0f;
				}
				this.azimuth = orientation[0];
				// store the rotation matrix transposed
				sensorData[9] = values[0];
				sensorData[10] = values[3];
				sensorData[11] = values[6];
				sensorData[12] = values[1];
				sensorData[13] = values[4];
				sensorData[14] = values[7];
				sensorData[15] = values[2];
				sensorData[16] = values[5];
				sensorData[17] = values[8];
				PanoLog.v(this, "onSensorChanged", "Azimuth:" + azimuth);
			}
				
			// Checked after the event is stored, so the reading that triggers the stop is still
			// kept.
			if(isRunning && stopNext) {
				stop();
				stopNext = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if(isRunning && stopNext) {
			stop();
			stopNext = false;
		}
	}

	public boolean isRotationVectorAvailable(){
		return rotationVectorAvailable;
	}
	
	public float getCompassAzimuth(){
		return azimuth;
	}

	private double nanosecondsToDoubleSeconds(long nanosecondTimestamp) {
		// For example, 1,500,000,000 ns becomes 1.5 s.
		return (double) (nanosecondTimestamp) / 1000000000.0;
	}
}
