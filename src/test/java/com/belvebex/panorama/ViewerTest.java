/*
 * Covers ViewPanoActivity and PanoPickerActivity on top of Host. Captures made by Host.capture are
 * opened with view, which also creates the viewer's surfaces. State is read back from button
 * drawables, private fields through Host.field, files under PanoApp's data root and external
 * storage, and LocalDatastore. save clicks save and polls the save dialog's title until it reads
 * Saved, so tests that need a saved panorama call it first. The gallery test starts from one saved
 * capture and adds two damaged folders to check listing, opening, flat export and deletion.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.panorama.activities.PanoPickerActivity;
import com.belvebex.panorama.activities.ViewPanoActivity;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.ui.view.PanoramaGalleryViewItem;
import com.belvebex.panorama.utils.ImageUtils;
import com.belvebex.panorama.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Viewing, saving, restarting from the viewer, and the gallery. */
public class ViewerTest extends HostTest {

	private static ViewPanoActivity view(Intent intent) {
		ViewPanoActivity viewer = Host.launch(ViewPanoActivity.class, intent).get();
		Host.createSurfaces(viewer);
		return viewer;
	}

	private static int drawableOf(ViewPanoActivity viewer, int id) {
		// getCreatedFromResId tells which drawable resource the button shows, which is how saved
		// and uploaded state is checked.
		return shadowOf(((ImageButton) viewer.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Saves the panorama from the viewer and waits until the save dialog shows it done. */
	private static void save(ViewPanoActivity viewer) throws Exception {
		viewer.findViewById(R.id.button_savepano).performClick();
		// The title view is read from the private mSaveDialog, which exists only after the click
		// above.
		TextView title = Host.field(Host.field(viewer, "mSaveDialog"), "mTitleView");
		Host.idleUntil(() -> "Saved".equals(title.getText().toString()));
	}

	@Test
	public void viewerRendersOnTheEngineAndShowsTheStoredState() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The sensor is added before launch so it is present when the viewer starts. The gyroscope
		// button is then expected to be visible.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		Intent intent = Host.capture(0, 30, 60);
		// Resetting the dialog record means the final null check sees only dialogs from this
		// viewer.
		ShadowAlertDialog.reset();
		ViewPanoActivity viewer = view(intent);
		Host.idleUntil(() -> Host.<Boolean>field(viewer, "initialized"));

		assertEquals(R.drawable.savepano_button, drawableOf(viewer, R.id.button_savepano));
		assertEquals(R.drawable.uploadpano_button, drawableOf(viewer, R.id.button_uploadpano));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.button_gyroscope).getVisibility());
		assertEquals("360 View", ((TextView) viewer.findViewById(R.id.button_format)).getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void uncalibratedDeviceNoticeShowsOnce() throws Exception {
		// With these camera values, the first viewer for the intent shows a notice. A second
		// viewer for the same intent shows none.
		Host.camera("20", "15");
		Intent intent = Host.capture(0, 30);
		ShadowAlertDialog.reset();
		view(intent);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.reset();
		view(intent);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void saveWritesTheDataAndADatedJpegWithLocation() throws Exception {
		UserManager user = Host.logIn(server, "ann@example.com");
		Intent intent = Host.capture(0, 30, 60);
		String guid = intent.getStringExtra("com.belvebex.panorama.extra_guid");
		ViewPanoActivity viewer = view(intent);
		Location fix = new Location("gps");
		fix.setLatitude(48.5);
		fix.setLongitude(-2.25);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered to the listener kept in Host before saving, so that it ends up in
		// the JPEG's EXIF data.
		Host.location.onLocationChanged(fix);
		save(viewer);

		File folder = new File(PanoApp.getPanoramaDataRootDirectory(), guid);
		// Every listed file must exist in the panorama folder, including a .user- marker named
		// after the logged-in user's id.
		for (String name : new String[] {"t", "f0", "f2", "vcams.pak", ".panoramaflat", "pano.data", ".user-" + user.getUserId()}) {
			assertTrue(name, new File(folder, name).exists());
		}
		assertTrue(LocalDatastore.getInstance().isPanoramaSaved(guid));
		assertEquals(R.drawable.savedpano_button, drawableOf(viewer, R.id.button_savepano));

		// Exactly one JPEG ends up in the public folder, named with an eight-digit date and a
		// six-digit time.
		File[] jpegs = new File(Environment.getExternalStorageDirectory(), "360Panorama/360 Panorama").listFiles();
		assertEquals(1, jpegs.length);
		assertTrue(jpegs[0].getName().matches("360Panorama_\\d{8}_\\d{6}\\.jpg"));
		ExifInterface exif = new ExifInterface(jpegs[0].getAbsolutePath());
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(48.5, latLong[0], 0.001);
		assertEquals(-2.25, latLong[1], 0.001);
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
		// The media scanner has it, and its content location is kept for the gallery
		assertEquals(jpegs[0].getAbsolutePath(), MediaHost.images.get(0));
		assertEquals("content://media/external/images/media/1", LocalDatastore.getInstance().getFlatLocation(guid));
	}

	@Test
	public void aSaveThatFailsIsNotMarkedSavedAndCanBeTriedAgain() throws Exception {
		Intent intent = Host.capture(0, 30);
		String guid = intent.getStringExtra("com.belvebex.panorama.extra_guid");
		ViewPanoActivity viewer = view(intent);
		// A folder where the metadata goes: it cannot be written
		File blocked = new File(PanoApp.getPanoramaDataRootDirectory(), guid + "/pano.data");
		// mkdirs turns pano.data into a directory, so writing the metadata file fails and the save
		// is reported as failed.
		blocked.mkdirs();
		viewer.findViewById(R.id.button_savepano).performClick();
		Host.idleUntil(() -> "Could not save the panorama. Please try again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LocalDatastore.getInstance().isPanoramaSaved(guid));
		assertEquals(R.drawable.savepano_button, drawableOf(viewer, R.id.button_savepano));

		// Once that directory is removed, the same viewer can save normally.
		blocked.delete();
		save(viewer);
		assertTrue(LocalDatastore.getInstance().isPanoramaSaved(guid));
	}

	@Test
	public void restartDeletesAnUnsavedPanoramaAfterAskingAndLeavesASavedOne() throws Exception {
		Intent intent = Host.capture(0, 30);
		File folder = new File(PanoApp.getPanoramaDataRootDirectory(), intent.getStringExtra("com.belvebex.panorama.extra_guid"));
		ViewPanoActivity viewer = view(intent);
		// For an unsaved panorama, restart asks first; confirming deletes its folder and finishes
		// the viewer.
		viewer.onRestartClick(null);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are You Sure?", shadowOf(sure).getTitle().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> viewer.isFinishing());
		assertFalse(folder.exists());

		Intent saved = Host.capture(0, 30);
		ViewPanoActivity second = view(saved);
		save(second);
		ShadowAlertDialog.reset();
		// A saved panorama restarts at once with no dialog, and its folder is kept.
		second.onRestartClick(null);
		assertTrue(second.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(PanoApp.getPanoramaDataRootDirectory(), saved.getStringExtra("com.belvebex.panorama.extra_guid")).exists());
	}

	@Test
	public void galleryListsOpensViewsFlatImagesAndDeletes() throws Exception {
		Intent intent = Host.capture(0, 90);
		String guid = intent.getStringExtra("com.belvebex.panorama.extra_guid");
		save(view(intent));
		File root = PanoApp.getPanoramaDataRootDirectory();
		// A folder whose flat image cannot be read, and one with neither flat nor thumbnail
		new File(root, "BROKEN").mkdirs();
		// An empty .panoramaflat file cannot be decoded as an image.
		new FileOutputStream(new File(root, "BROKEN/.panoramaflat")).close();
		new File(root, "EMPTY").mkdirs();

		PanoPickerActivity picker = Host.launch(PanoPickerActivity.class).get();
		ListView list = (ListView) picker.findViewById(R.id.grid);
		// Two rows are expected, the saved capture and BROKEN. EMPTY, which has neither file, is
		// not listed.
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		// Listing the gallery creates the .gallerythumb file for the saved capture.
		assertTrue(new File(root, guid + "/.gallerythumb").exists());
		// Row order is not fixed, so the saved capture's row is found by guid and BROKEN takes the
		// other one.
		int row = ((PanoramaGalleryViewItem) list.getAdapter().getItem(0)).getGuid().equals(guid) ? 0 : 1;
		shadowOf(list).populateItems();
		ImageView thumb = (ImageView) list.getChildAt(row).findViewById(R.id.panorama_gallery_panothumb);
		Host.idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
		TextView missing = (TextView) list.getChildAt(1 - row).findViewById(R.id.panorama_gallery_datetime);
		// The unreadable flat image shows a missing-thumbnail text with the folder name instead of
		// a date.
		assertEquals("Missing panorama thumbnail BROKEN", missing.getText().toString());

		shadowOf(list).performItemClick(row);
		Intent open = shadowOf(picker).getNextStartedActivity();
		// Opening from the gallery sets fromGallery, and the viewer reloads pano.data, giving the
		// same left extent of -30.
		assertTrue(open.getBooleanExtra("fromGallery", false));
		ViewPanoActivity fromGallery = view(open);
		PanoramaMetadata reloaded = Host.field(fromGallery, "mPanoData");
		assertEquals(-30, reloaded.getL(), 0.1);

		// Item 0 opens the flat image through the media store content URI recorded at save time.
		picker.onContextItemSelected(menuItem(0, row));
		Intent flat = shadowOf(picker).getNextStartedActivity();
		assertEquals("content://media/external/images/media/1", flat.getDataString());
		// Gone from the media store: the flat image is made again from pano.data
		picker.getContentResolver().delete(android.net.Uri.parse(flat.getDataString()), null, null);
		picker.onContextItemSelected(menuItem(0, row));
		Intent recreated = shadowOf(picker).getNextStartedActivity();
		// The recreated image comes back as a file path with type image/jpeg instead of a content
		// URI.
		assertEquals("image/jpeg", recreated.getType());
		assertTrue(new File(recreated.getData().getPath()).exists());

		// Its metadata lost, the panorama still opens, with the default extents
		new File(root, guid + "/pano.data").delete();
		PanoramaMetadata fallback = Host.field(view(open), "mPanoData");
		assertEquals(0, fallback.getL(), 0.1);

		// Item 1 deletes after a confirmation. The folder is removed and the list drops to BROKEN
		// alone.
		picker.onContextItemSelected(menuItem(1, row));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> true);
		assertFalse(new File(root, guid).exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	private static RoboMenuItem menuItem(int id, int position) {
		// RoboMenuItem has no menu info of its own, so the anonymous subclass supplies one whose
		// position and id are both the row.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void thumbnailsKeepTheAspectAndJpegsWithoutLocationHaveNoGps() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File flat = new File(dir, "flat.png");
		FileOutputStream out = new FileOutputStream(flat);
		Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A 400 by 100 image thumbnailed to height 40 keeps its 4:1 aspect: 400 * 40 / 100 = 160
		// wide.
		Bitmap thumb = ImageUtils.createThumbnailScreenWidth(flat, new File(dir, "thumb"), 40);
		assertEquals(160, thumb.getWidth());
		assertEquals(40, thumb.getHeight());

		PanoramaMetadata metadata = new PanoramaMetadata();
		metadata.setStartTime(System.currentTimeMillis());
		// With no location set, the JPEG gets a date and time but no GPS tags.
		metadata.setLocation(null);
		// The target nests two directories that do not exist yet. deleteDirectory then removes the
		// whole out tree and reports true.
		File jpeg = ImageUtils.getInstance().createFlatJpegWithExif(flat, new File(dir, "out/nested"), metadata);
		ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
		assertFalse(exif.getLatLong(new float[2]));
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));

		assertTrue(StorageUtils.deleteDirectory(new File(dir, "out")));
		assertFalse(new File(dir, "out").exists());
	}
}
