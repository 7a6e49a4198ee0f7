/*
 * Prepares each Robolectric test the way a phone prepares the app. start() launches the ApiServer,
 * points the app's API and Twitter roots at it through system properties, resets the app's
 * singletons, mounts the card, sets up camera and compass, runs PanoApp.onCreate(), installs
 * MediaHost and binds LocationService. Screens are built through launch(), which records each
 * controller so resume() and finish() can find it later; finish() also stops the server, so it
 * needs start() to have run first. The other helpers drive a launched screen by creating surfaces,
 * feeding compass readings and preview frames, and reading private fields, while idleUntil() spins
 * the main looper as background threads work.
 */
package com.belvebex.panorama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import belvebex.server.ApiServer;

import com.belvebex.panorama.activities.CaptureActivity;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the host's part for tests and the start: the API stand-in server, a mounted card, and
 * PanoApp created anew on it, as a phone would start the app.
 */
public final class Host {
	/**
	 * Every controller launch() has built since the last finish(); resume() searches it, and
	 * finish() pauses its screens and then empties it.
	 */
	private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();
	/**
	 * Set by start() and stopped by finish(), which calls stop() on it and so needs start() to
	 * have run.
	 */
	private static ApiServer server;
	/**
	 * The orientation sensor registered in start(); frame() sends every compass reading on this
	 * same object.
	 */
	private static Sensor compass;
	/** The location service the system created for the app. */
	public static LocationService location;

	private Host() {
	}

	/** Builds and shows a screen; finish() closes it again, as leaving the app does. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Recorded so that resume() and finish() can reach this screen later.
		launched.add(controller);
		// setup() runs create, start, post-create, resume and visible, so the screen returned is
		// already in front.
		return controller.setup();
	}

	public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
		return launch(type, null);
	}

	/** Brings a screen back to the front once the screen it started has closed. */
	public static void resume(Activity activity) {
		for (ActivityController<?> controller : launched) {
			// Matched by identity, and only a screen that is not resumed gets resumed, so calling
			// this on the front screen leaves it as it is.
			if (controller.get() == activity && !activity.isResumed()) {
				controller.resume();
			}
		}
	}

	/** Pauses every screen still showing, which ends their background threads, and stops the server. */
	public static void finish() {
		for (ActivityController<?> controller : launched) {
			// Screens that are finishing or already paused are skipped; only a resumed screen is
			// paused.
			if (!controller.get().isFinishing() && controller.get().isResumed()) {
				controller.pause();
			}
		}
		// The list is static, so it is emptied here and the next test starts with none.
		launched.clear();
		server.stop();
	}

	/**
	 * Starts the API stand-in, points the app at it, mounts the card and creates PanoApp.
	 */
	public static ApiServer start() throws Exception {
		server = ApiServer.start();
		// These properties carry the test server's roots to the app, so they are set before
		// onCreate() and before any request.
		System.setProperty("belvebex.api.root", server.getRoot());
		System.setProperty("belvebex.twitter.root", server.getTwitterRoot());
		// The app keeps process-wide singletons; a new test is a new process on a phone
		clear(UserManager.class, "instance");
		clear(LocalDatastore.class, "localDatastore");
		clear(DeviceProperties.class, "devicePropertiesInstance");
		NativeInterface.restart();
		// The card is mounted before onCreate(), because LaunchTest shows that with an unmounted
		// card the app only warns and makes no data folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric has already created and started this application; the onCreate() call below
		// runs it a second time with the host state in place.
		PanoApp app = (PanoApp) RuntimeEnvironment.getApplication();
		// Default view angles are 60 by 45 degrees, and LaunchActionsTest expects the 60 to reach
		// the server as horizontalViewAngle.
		camera("60", "45");
		// Both the feature flag and the orientation sensor are set, so the app finds a compass it
		// can listen to.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
		// The media framework plays any sound the app hands it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		app.onCreate();
		MediaHost.install();
		// Binding creates the location service, as the system does
		location = Robolectric.buildService(LocationService.class).create().get();
		// From here on, any bind to LocationService gets this instance's binder, so the app and
		// the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				location.onBind(null));
		return server;
	}

	/**
	 * The host's camera: its focal length, exposure lock, and these view angles in degrees.
	 */
	public static void camera(String horizontalViewAngle, String verticalViewAngle) {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("focal-length", "4.0");
		params.set("auto-exposure-lock-supported", "true");
		params.set("horizontal-view-angle", horizontalViewAngle);
		params.set("vertical-view-angle", verticalViewAngle);
		// The values are strings because Camera.Parameters keeps key-value strings; the camera is
		// released again so the app can open it.
		camera.setParameters(params);
		camera.release();
	}

	/**
	 * Creates an email account on the stand-in server and logs the app in with it, as the
	 * account screen would.
	 */
	public static UserManager logIn(ApiServer server, String email) throws Exception {
		UserManager user = UserManager.getInstance(RuntimeEnvironment.getApplication());
		user.storeUser(createAccount(server, email));
		return user;
	}

	/** Creates an email account, password "secret", on the stand-in server as another phone would. */
	public static JSONObject createAccount(ApiServer server, String email) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server.getRoot() + "/api/user/create").openConnection();
		post.setDoOutput(true);
		// The email is URL-encoded so that characters such as '@' and '+' survive the form body;
		// every other field is fixed.
		post.getOutputStream().write(("service=belvebex&firstname=Ann&lastname=Lee&password=secret&email="
				+ URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		// Reading the input stream sends the POST and waits for the reply, and the body must be
		// JSON; an HTTP error status throws here instead.
		return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Creates every surface of the screen, as the window system does. */
	public static void createSurfaces(Activity activity) {
		createSurfaces(activity.getWindow().getDecorView());
	}

	private static void createSurfaces(View view) {
		// Each callback on the SurfaceView's fake holder is told the surface was created, which is
		// the call a window would make.
		if (view instanceof SurfaceView) {
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(((SurfaceView) view).getHolder());
			}
		} else if (view instanceof ViewGroup) {
			// Other groups are walked depth-first; leaf views that are not SurfaceViews are
			// ignored.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The compass reads heading and pitch, then the camera delivers a frame. */
	public static void frame(Activity capture, float heading, float pitch) throws Exception {
		SensorManager sensors = (SensorManager) capture.getSystemService(Context.SENSOR_SERVICE);
		// The values are heading, pitch and a third value fixed at 0, with the current time as
		// timestamp.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(compass).setValues(new float[] {heading, pitch, 0}).setTimestamp(System.nanoTime()).build());
		// The zero-filled buffer is 640 × 480 × 3 / 2 = 460800 bytes, the NV21 size of a 640 by
		// 480 frame, and it goes through the camera's preview callback.
		shadowOf(camera(capture)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
	}

	public static Camera camera(Activity capture) throws Exception {
		// Reaches the Camera in two private steps: the screen's cameraController field, then that
		// object's camera field.
		return field(field(capture, "cameraController"), "camera");
	}

	/**
	 * Captures a panorama on the capture screen, one frame per heading, and returns the intent
	 * that opens the viewer on it.
	 */
	public static Intent capture(float... headings) throws Exception {
		CaptureActivity capture = launch(CaptureActivity.class).get();
		// Surfaces are created first, as the window does before the user can press anything.
		createSurfaces(capture);
		ToggleButton button = wired(capture, R.id.captureButton);
		// The first press starts the capture and the second press, after the frames, ends it,
		// after which the screen starts the viewer.
		button.performClick();
		for (float heading : headings) {
			frame(capture, heading, 0);
		}
		button.performClick();
		// A one-element array lets the lambda hand back the intent it read;
		// getNextStartedActivity() removes what it returns, so each intent is seen once.
		Intent[] viewer = new Intent[1];
		idleUntil(() -> (viewer[0] = shadowOf(capture).getNextStartedActivity()) != null);
		return viewer[0];
	}

	/** The capture screen's own copy of a view (its layout is on screen twice). */
	@SuppressWarnings("unchecked")
	public static <T> T wired(Activity capture, int id) {
		ViewGroup content = (ViewGroup) capture.findViewById(android.R.id.content);
		// The last child of the content frame is the copy added last, so the lookup runs there
		// rather than in the first copy, which a search of the whole window would find.
		return (T) content.getChildAt(content.getChildCount() - 1).findViewById(id);
	}

	/** A private field of the app's object, for what the host holds on a phone (the camera). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		// The owner is null because the field is static.
		f.set(null, null);
	}

	/**
	 * Runs the main looper, its clock moving with real time, until the condition holds, giving
	 * background work (requests, the engine) time to finish; fails after ten seconds.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 10000 ms of real time and is checked only between polls.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			// Each pass moves the looper clock 20 ms and runs what falls due, then sleeps 20 ms of
			// real time, so that posted delays and background threads move forward together.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// A last idle runs whatever was posted as the condition turned true; with idleUntil(() ->
		// true) this single idle is all the call does.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
