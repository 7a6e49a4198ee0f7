package com.belvebex.panorama;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import belvebex.server.ApiServer;

import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for tests and the start: the API stand-in server, a mounted card, and
 * PanoApp created anew on it, as a phone would start the app.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Starts the API stand-in, points the app at it, mounts the card and creates PanoApp.
	 */
	public static ApiServer start() throws Exception {
		ApiServer server = ApiServer.start();
		System.setProperty("belvebex.api.root", server.getRoot());
		System.setProperty("belvebex.twitter.root", server.getTwitterRoot());
		// The app keeps process-wide singletons; a new test is a new process on a phone
		clear(UserManager.class, "instance");
		clear(LocalDatastore.class, "localDatastore");
		clear(DeviceProperties.class, "devicePropertiesInstance");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera("60", "45");
		PanoApp app = (PanoApp) RuntimeEnvironment.getApplication();
		app.onCreate();
		// Binding creates the location service, as the system does
		LocationService location = Robolectric.buildService(LocationService.class).create().get();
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
		camera.setParameters(params);
		camera.release();
	}

	/**
	 * Creates an email account on the stand-in server and logs the app in with it, as the
	 * account screen would.
	 */
	public static UserManager logIn(ApiServer server, String email) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server.getRoot() + "/api/user/create").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("service=belvebex&firstname=Ann&lastname=Lee&password=secret&email="
				+ URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		UserManager user = UserManager.getInstance(RuntimeEnvironment.getApplication());
		user.storeUser(new JSONObject(answer));
		return user;
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Runs the main looper until the condition holds, giving background work (requests, the
	 * engine) time to finish; fails after ten seconds.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
