/*
 * main runs the nested Launch test through JUnitCore, prints each failure's trace, and exits with
 * 0 on success and 1 otherwise. launch starts the server through Host and lets the splash screen's
 * delay pass on the main looper. It then builds whatever activity the splash started from that
 * intent, and waits until the server has recorded a launch ping. Only after that does it dump the
 * visible view tree and render the decor view to a PNG.
 */
package com.belvebex.panorama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import belvebex.server.ApiServer;

import com.belvebex.panorama.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the manifest's launcher activity in the host (Robolectric) with the API
 * stand-in server, lets the splash pass, prints the screen that shows with its views' ids and
 * texts, and writes a picture of it to target/start-screen.png.
 */
public class Start {

	public static void main(String[] args) {
		// Running Launch through JUnitCore gives it the Robolectric runner, which supplies the
		// Android classes that a plain main could not use.
		Result result = JUnitCore.runClasses(Launch.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			ApiServer server = Host.start();
			System.out.println("API stand-in server at " + server.getRoot());
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			System.out.println("Showing " + splash.getClass().getName());
			// Two seconds of looper time let the splash's delayed start fire. If nothing has been
			// started by then, next is null and the following line throws.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(splash).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Waiting for a launch ping ensures the dump and picture show the screen after its
			// startup request to the server.
			Host.idleUntil(() -> !server.getLaunchPings().isEmpty());
			System.out.println("Showing " + screen.getClass().getName());
			View decor = screen.getWindow().getDecorView();
			print(decor, "  ");

			// The bitmap takes the decor view's laid-out size, so it matches the tree that was
			// just printed.
			Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Wrote " + png.getAbsolutePath());
			server.stop();
		}

		private static void print(View view, String indent) {
			// Views that are not VISIBLE are skipped along with their whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			// Only ids whose top byte is 0x7f, the application's own resource package, are looked
			// up by name. Framework and generated ids would not resolve to this app's entries.
			String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
					? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
			// Children are printed depth-first, with each level indented by two more spaces.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
