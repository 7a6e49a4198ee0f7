/*
 * Robolectric tests that drive CaptureActivity through starting, feeding, stopping and restarting
 * a capture, and through its settings and gallery popups. Host supplies the camera, the surfaces,
 * and synthetic frames at a given heading and pitch. Results are read from the files written into
 * the panorama's guid folder, from the metadata handed to the viewer intent, and from
 * NativeInterface flags. Frames are processed asynchronously, so assertions wait on idleUntil, and
 * sounds are counted through a MediaPlayer creation listener.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.belvebex.panorama.activities.CaptureActivity;
import com.belvebex.panorama.activities.ViewPanoActivity;
import com.belvebex.panorama.activities.WebActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.service.NativeInterface;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Capturing a panorama, restarting, and the settings popup. */
public class CaptureTest extends HostTest {
	/**
	 * JUnit makes a new instance for each test, so the count starts at zero every time.
	 */
	private final AtomicInteger blips = new AtomicInteger();

	/** Counts the sounds the app plays. */
	@Before
	public void countBlips() {
		// Every MediaPlayer the app creates counts as one sound played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> blips.incrementAndGet());
	}

	private CaptureActivity open() {
		CaptureActivity capture = Host.launch(CaptureActivity.class).get();
		// The preview and frame feed need the surfaces, so every capture test opens the screen
		// through this.
		Host.createSurfaces(capture);
		return capture;
	}

	private static void frame(CaptureActivity capture, float heading, float pitch) throws Exception {
		Host.frame(capture, heading, pitch);
	}

	private static Camera camera(CaptureActivity capture) throws Exception {
		return Host.camera(capture);
	}

	private static AlertDialog dialogTitled(String title) {
		// Searches all dialogs shown so far and returns null when none has the title, which lets
		// tests check that a popup never appeared.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void captureWritesFramesAndOpensTheViewer() throws Exception {
		CaptureActivity capture = open();
		ToggleButton button = Host.wired(capture, R.id.captureButton);
		assertEquals(View.VISIBLE, ((View) Host.wired(capture, R.id.exposurelocktogglebutton)).getVisibility());
		long before = System.currentTimeMillis();
		button.performClick();

		File[] folders = PanoApp.getPanoramaDataRootDirectory().listFiles();
		assertEquals(1, folders.length);
		File guid = folders[0];
		// Starting a capture makes exactly one guid folder, locks auto exposure and shows the
		// restart button.
		assertTrue(camera(capture).getParameters().getAutoExposureLock());
		assertEquals(View.VISIBLE, ((View) Host.wired(capture, R.id.restartButton)).getVisibility());
		frame(capture, 10, 0);
		frame(capture, 40, 5);
		frame(capture, 70, -5);
		Host.idleUntil(() -> blips.get() == 3);
		// The third frame file is 640 * 720 * 12 / 8 = 691200 bytes, which is 12 bits per pixel
		// over the frame.
		assertEquals(640 * 720 * 12 / 8, new File(guid, "f2").length());
		// The t file gains one line per captured frame.
		assertEquals(3, Files.readAllLines(new File(guid, "t").toPath()).size());

		button.performClick();
		assertEquals("Enhancing...", String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		Intent[] viewer = new Intent[1];
		// Writes into an array because the lambda can only capture effectively final locals.
		Host.idleUntil(() -> (viewer[0] = shadowOf(capture).getNextStartedActivity()) != null);
		assertEquals(ViewPanoActivity.class.getName(), viewer[0].getComponent().getClassName());
		assertEquals(guid.getName(), viewer[0].getStringExtra("com.belvebex.panorama.extra_guid"));
		PanoramaMetadata metadata = (PanoramaMetadata) viewer[0].getSerializableExtra("panoMetadata");
		// Headings 10 to 70 widened by half the 60 degree field of view on each side
		assertEquals(-20, metadata.getL(), 0.1);
		assertEquals(100, metadata.getR(), 0.1);
		// The top bound is the lowest pitch, -5, less 23.4, which gives -28.4.
		assertEquals(-5 - 23.4, metadata.getT(), 0.1);
		// Duration is in seconds and cannot exceed the wall time the test took.
		assertTrue(metadata.getDuration() >= 0 && metadata.getDuration() <= (System.currentTimeMillis() - before) / 1000f);
		assertTrue(metadata.getDate() != null);
		assertFalse(NativeInterface.hasCapturedFrame());
	}

	@Test
	public void stopIsRefusedUntilAFrameWasCaptured() throws Exception {
		CaptureActivity capture = open();
		ToggleButton button = Host.wired(capture, R.id.captureButton);
		button.performClick();
		button.performClick();
		assertTrue(button.isChecked());
		assertNull(shadowOf(capture).getNextStartedActivity());
		frame(capture, 0, 0);
		button.performClick();
		assertFalse(button.isChecked());
	}

	@Test
	public void restartButtonAndPausingResetTheCapture() throws Exception {
		ActivityController<CaptureActivity> controller = Host.launch(CaptureActivity.class);
		CaptureActivity capture = controller.get();
		Host.createSurfaces(capture);
		ToggleButton button = Host.wired(capture, R.id.captureButton);
		button.performClick();
		File guid = PanoApp.getPanoramaDataRootDirectory().listFiles()[0];
		// Headings 300, 330 and 0 cross the wrap at 360 before the restart.
		frame(capture, 300, 0);
		frame(capture, 330, 0);
		frame(capture, 0, 0);
		((View) Host.wired(capture, R.id.restartButton)).performClick();
		assertFalse(button.isChecked());
		assertFalse(NativeInterface.hasCapturedFrame());
		assertEquals(View.VISIBLE, ((View) Host.wired(capture, R.id.galleryButton)).getVisibility());
		assertFalse(camera(capture).getParameters().getAutoExposureLock());

		// The next capture starts clean in the same folder
		button.performClick();
		frame(capture, 90, 0);
		frame(capture, 120, 0);
		// Files from the first run are removed, so only the two new frames and their t file
		// remain.
		assertEquals(Arrays.asList("f0", "f1", "t"), sorted(guid.list()));
		assertEquals(2, Files.readAllLines(new File(guid, "t").toPath()).size());
		// Pausing resets an active capture just as the restart button does.
		controller.pause();
		assertFalse(button.isChecked());
		assertFalse(NativeInterface.hasCapturedFrame());

		controller.resume();
		button.performClick();
		frame(capture, 90, 0);
		// After resuming, a new capture again starts from f0 in the same folder.
		assertEquals(Arrays.asList("f0", "t"), sorted(guid.list()));
		assertEquals(1, Files.readAllLines(new File(guid, "t").toPath()).size());
	}

	private static List<String> sorted(String[] names) {
		// Sorts in place because File.list gives no guaranteed order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void backAsksBeforeExitAndMenuAndPopupsShowOneAtATime() throws Exception {
		CaptureActivity capture = open();
		capture.onBackPressed();
		AlertDialog exit = dialogTitled("Exit 360 Panorama");
		// The negative button dismisses the exit prompt and keeps the activity running.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(capture.isFinishing());

		// The layout's unwired copy under the surfaces shows no popup
		assertEquals(View.GONE, capture.findViewById(R.id.settingspopup).getVisibility());
		assertEquals(View.GONE, capture.findViewById(R.id.gallerypopup).getVisibility());
		View settings = Host.wired(capture, R.id.settingspopup);
		View gallery = Host.wired(capture, R.id.gallerypopup);
		// The menu key opens settings, and the gallery button then hides settings as it shows the
		// gallery popup, so only one is visible at a time.
		capture.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, settings.getVisibility());
		((View) Host.wired(capture, R.id.galleryButton)).performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(View.GONE, settings.getVisibility());
		((View) Host.wired(capture, R.id.launchgallery)).performClick();
		assertEquals("com.belvebex.panorama.activities.PanoPickerActivity",
				shadowOf(capture).getNextStartedActivity().getComponent().getClassName());

		capture.onBackPressed();
		// The positive button finishes the activity after one idle pass.
		dialogTitled("Exit 360 Panorama").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> true);
		assertTrue(capture.isFinishing());
	}

	@Test
	public void settingsAreStoredAndRestoredAndLinksOpen() throws Exception {
		CaptureActivity capture = open();
		// The survival guide prompt shows on the first launch; both toggles start checked, and
		// clicking turns them off.
		assertTrue(dialogTitled("Watch survival guide?").isShowing());
		((ToggleButton) Host.wired(capture, R.id.soundtogglebutton)).performClick();
		((ToggleButton) Host.wired(capture, R.id.exposurelocktogglebutton)).performClick();

		((View) Host.wired(capture, R.id.sendfeedback)).performClick();
		Intent feedback = shadowOf(capture).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(ApiHelper.getWebFeedbackUrl(capture), feedback.getDataString());

		((View) Host.wired(capture, R.id.sendlove)).performClick();
		AlertDialog love = (AlertDialog) ShadowDialog.getLatestDialog();
		love.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> true);
		assertEquals("market://details?id=com.belvebex.panorama", shadowOf(capture).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		CaptureActivity again = open();
		// A fresh launch restores both toggles as off and does not prompt for the guide again.
		assertFalse(((ToggleButton) Host.wired(again, R.id.soundtogglebutton)).isChecked());
		assertFalse(((ToggleButton) Host.wired(again, R.id.exposurelocktogglebutton)).isChecked());
		assertNull(dialogTitled("Watch survival guide?"));
		((View) Host.wired(again, R.id.survivalguide)).performClick();
		AlertDialog guide = dialogTitled("Watch survival guide?");
		// The guide's preview opens the video link in another app.
		guide.findViewById(R.id.survival_guide_popup_preview).performClick();
		assertEquals("http://www.youtube.com/watch?v=cFq54BDZA-Q", shadowOf(again).getNextStartedActivity().getDataString());

		// With sound off, captured frames play no blip
		ToggleButton button = Host.wired(again, R.id.captureButton);
		button.performClick();
		frame(again, 0, 0);
		// Waits until the frame has been taken, then gives any sound player a moment to be created
		// before counting.
		Host.idleUntil(() -> !NativeInterface.isFrameAdded());
		Thread.sleep(100);
		assertEquals(0, blips.get());
	}

	@Test
	public void previewFallsBackWhen640x480IsMissingAndBadViewAnglesGetADefaultFocalLength() throws Exception {
		// The parameters are changed before the activity opens the camera, so it sees only a
		// 320x240 preview and a 20 degree view angle.
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("preview-size-values", "320x240");
		params.set("preview-size", "320x240");
		params.set("horizontal-view-angle", "20");
		camera.setParameters(params);
		camera.release();
		open();
		DeviceProperties device = DeviceProperties.getInstance();
		assertEquals(320, device.getPreviewWidth());
		// A 20 degree angle is treated as invalid, and the focal length falls back to 675.8.
		assertTrue(device.isInvalidViewAngle());
		assertEquals(675.8f, device.getuFocalLength(), 0f);

		// Estimating from a 90 degree angle replaces the default with 320 and marks the intrinsics
		// as set.
		device.estimateCameraIntrinsics(90);
		assertEquals(320f, device.getuFocalLength(), 0.01f);
		assertTrue(device.isCameraIntrinsicsSet());
	}
}
