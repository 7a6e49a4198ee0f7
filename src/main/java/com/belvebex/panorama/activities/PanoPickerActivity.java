/*
 * Lists the saved panoramas and lets the user open one, view its flat image, or delete it.
 * onCreate attaches a PanoramaGalleryViewAdapter to the list and starts a LoadTask, which feeds
 * items back one at a time through updateAdapter. Tapping a row opens ViewPanoActivity for that
 * item's guid. A long press opens a context menu whose item ids are positions in contextMenuItems.
 * The adapter's imageLoader has its cache cleared before the viewer opens and is shut down in
 * onDestroy.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.ui.view.ActionBar;
import com.belvebex.panorama.ui.view.PanoramaGalleryViewAdapter;
import com.belvebex.panorama.ui.view.PanoramaGalleryViewItem;
import com.belvebex.panorama.utils.ImageUtils;
import com.belvebex.panorama.utils.MediaScannerHandler;
import com.belvebex.panorama.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Activity for managing saved panoramas. Display a list of captured panoramas to the user, allows them to delete saved panoramas.
 */
public class PanoPickerActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String DELETE = "Delete";
	private static final String VIEW_FLAT_IMAGE = "View Flat Image";
	private PanoramaGalleryViewAdapter adapter;
	private ListView panoramaList;
	private LocalDatastore localDatastore;
	/**
	 * Menu item ids are indexes into this list. onCreateContextMenu assigns them and
	 * onContextItemSelected matches them back with indexOf, so both always agree as long as both
	 * read this list.
	 */
	private final List<String> contextMenuItems = Arrays.asList(VIEW_FLAT_IMAGE, DELETE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		PanoLog.enter(this, "onCreate");

		localDatastore = LocalDatastore.getInstance();

		setContentView(R.layout.picker_list);
		((ActionBar) findViewById(R.id.actionbar)).setTitle(R.string.actionTitlePick);

		/* Create the adapter if it doesn't exist yet */
		if (adapter == null) {
			adapter = new PanoramaGalleryViewAdapter(this);
		}

		panoramaList = (ListView) findViewById(R.id.grid);
		panoramaList.setOnItemClickListener(this);
		// The empty view is shown whenever the adapter holds no items, which includes the time
		// while LoadTask is still scanning.
		panoramaList.setEmptyView(findViewById(R.id.empty));
		panoramaList.setAdapter(adapter);
		registerForContextMenu(panoramaList);

		// A new scan is started on every onCreate, so a recreated activity lists the data root
		// from scratch.
		LoadTask loadTask = new LoadTask(this);
		loadTask.execute((Void) null);
		PanoLog.exit(this, "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		PanoLog.enter(this, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts down the adapter's image loader when the activity is destroyed.
		adapter.imageLoader.shutdown();
	}

	/**
	 * Creates the menu for deleting and viewing the flat image for panoramas.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.grid) {
			menu.setHeaderTitle("Panorama Options");
			for (int i = 0; i < contextMenuItems.size(); i++) {
				menu.add(Menu.NONE, i, i, contextMenuItems.get(i));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		adapter.imageLoader.clearCache();
		Intent intent = new Intent(this, ViewPanoActivity.class);
		PanoramaGalleryViewItem panoramaItem = (PanoramaGalleryViewItem) adapter.getItem(position);
		PanoLog.d(this, "onItemClick", "Clicked uuid: " + panoramaItem.getGuid());

		intent.putExtra("fromGallery", true);
		// The viewer receives the item's guid under the package-qualified extra key, together with
		// fromGallery set to true.
		intent.putExtra("com.belvebex.panorama.extra_guid", panoramaItem.getGuid());

		startActivity(intent);
	}

	/**
	 * Intercept long click events on the panorama list to display the context menu options for a single panorama.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Get the selected panoramas index and guid
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The item id equals the label's index in contextMenuItems, which is how the branches
		// below tell View Flat Image from Delete.
		int menuItemIndex = item.getItemId();
		final PanoramaGalleryViewItem panoramaGalleryViewItem = (PanoramaGalleryViewItem) adapter.getItem(contextMenuInfo.position);
		final String panoramaGuid = panoramaGalleryViewItem.getGuid();

		/* What is the user doing with this panorama? */
		if (menuItemIndex == contextMenuItems.indexOf(VIEW_FLAT_IMAGE)) {
			viewFlatImage(panoramaGuid);
		}
		//delete the panorama
		else if (menuItemIndex == contextMenuItems.indexOf(DELETE)) {

			// Dialogs for confirming delete operations
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked, delete directory
						File directoryToDelete = new File(PanoApp.getPanoramaDataRootDirectory() + File.separator + panoramaGuid);
						if (StorageUtils.deleteDirectory(directoryToDelete)) {
							Toast.makeText(PanoPickerActivity.this, "Panorama deleted", Toast.LENGTH_LONG).show();
							// The row is removed only after the directory delete succeeds, so a
							// failed delete leaves the list unchanged.
							adapter.deletePanoramaItem(panoramaGalleryViewItem);
						} else {
							Toast.makeText(PanoPickerActivity.this, "Panorama could not be deleted", Toast.LENGTH_LONG).show();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			//confirm delete
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete this panorama?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
					.show();
		}
		// Returns true for every menu item, which marks the selection as handled.
		return true;
	}

	/**
	 * Given a Guid, recreate the flat image if it isn't found in the Android Media Scanner.
	 * 
	 * @param guid
	 */
	private void viewFlatImage(String guid) {
		PanoLog.d(this, "viewFlatImage", "Viewing flat image: " + guid);

		// The stored flat location is treated as a content URI. If a query on it returns at least
		// one row, the image still counts as known to the media store.
		String flatLocation = localDatastore.getFlatLocation(guid);
		Uri flatUri = null;
		boolean flatExists = false;

		/* does the flat image still exist and is found by the media scanner ? */
		if (flatLocation != null) {
			flatUri = Uri.parse(flatLocation);
			// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
			Cursor cursor = managedQuery(flatUri, null, null, null, null);
			/* found it */
			if (cursor.getCount() > 0) {
				flatExists = true;
			} else {
				flatExists = false;
			}
		}
		if (flatExists) {
			Intent intent = new Intent(Intent.ACTION_VIEW, flatUri);
			startActivity(intent);
		} else {
			PanoLog.w(this, "viewFlatImage", "Flat image did not exist, recreating");
			ImageUtils imageUtils = ImageUtils.getInstance();
			try {
				// The JPEG is rebuilt and passed to MediaScannerHandler, then opened by file URI
				// with an explicit image/jpeg type, because no content URI exists for it yet.
				File flatJpeg = imageUtils.createFlatImageFromGuid(guid);
				MediaScannerHandler.getInstance().scanPanoramaFlatImage(guid, flatJpeg);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(flatJpeg), "image/jpeg");
				startActivity(intent);
			} catch (IOException e) {
				// All three failures are handled the same way: a log entry naming the exception
				// type and a toast.
				PanoLog.e(this, "viewFlatImage", "IOException " + e.getMessage());
				Toast.makeText(this, "Flat image could not be opened", Toast.LENGTH_LONG).show();
			} catch (ParseException e) {
				PanoLog.e(this, "viewFlatImage", "ParseException " + e.getMessage());
				Toast.makeText(this, "Flat image could not be opened", Toast.LENGTH_LONG).show();
			} catch (ClassNotFoundException e) {
				PanoLog.e(this, "viewFlatImage", "ClassNotFoundException " + e.getMessage());
				Toast.makeText(this, "Flat image could not be opened", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * LoadTask.onProgressUpdate calls this on the UI thread, once for each folder it publishes.
	 */
	protected void updateAdapter(PanoramaGalleryViewItem panoramaGalleryViewItem) {
		adapter.update(panoramaGalleryViewItem);
	}

}
