package com.belvebex.panorama;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import belvebex.server.ApiServer;

import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.LocationService;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
		PanoApp app = (PanoApp) RuntimeEnvironment.getApplication();
		app.onCreate();
		// Binding creates the location service, as the system does
		LocationService location = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				location.onBind(null));
		return server;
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
