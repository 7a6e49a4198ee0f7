/*
 * Checks the cold start without HostTest. Robolectric has already created PanoApp with an
 * unmounted card before the test body runs, and Host.start() then creates it again with the card
 * mounted. The splash screen is driven on the paused main looper to show its two-second delay,
 * that nothing opens while it is paused, and that it opens the capture screen once after resuming.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belvebex.panorama.activities.CaptureActivity;
import com.belvebex.panorama.activities.SplashActivity;
import com.belvebex.panorama.service.NativeInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app starts, and the splash gives way to the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void appStartsAndSplashOpensCapture() throws Exception {
		// Robolectric's card starts unmounted: the app warns and makes no folder
		assertEquals("Cannot write to your SD Card at this time. If using as external storage, please unmount and retry.",
				ShadowToast.getTextOfLatestToast());

		// This runs onCreate() again with the card mounted, which makes the data folder; finish()
		// follows at once because only the app's start is needed.
		Host.start();
		Host.finish();
		assertEquals("360Panorama", PanoApp.LOG_TAG);
		assertTrue(PanoApp.getPanoramaDataRootDirectory().isDirectory());
		assertTrue(PanoApp.getPanoramaDataRootDirectory().getPath().endsWith("360Panorama/saved"));
		// The engine library that setNeon chose is loaded and answers
		assertFalse(NativeInterface.hasCapturedFrame());

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Nothing starts until the main looper's clock has moved on.
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		// Left before the two seconds are up, it opens nothing; back again, it opens the capture screen once
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup().pause();
		// Three seconds pass while the screen is paused, longer than the delay, and still nothing
		// opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
		left.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(CaptureActivity.class.getName(), shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity() removes what it returns, so this second null shows the capture
		// screen was started only once.
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
	}
}
