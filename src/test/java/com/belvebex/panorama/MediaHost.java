/*
 * Acts as the media store and media scanner for tests. install() empties the shared image list and
 * registers this provider under the media authority, and insert(), call() and the Scanner shadow
 * all append a path to that list. A row's id is its list position plus one, so ids start at 1 and
 * are never reused. delete() nulls the entry instead of removing it, which keeps later ids
 * pointing at their paths, and path() and query() read the list back by id.
 */
package com.belvebex.panorama;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's media store for tests: a provider under the "media" authority that keeps the
 * images it is told about, and a media scanner that adds a scanned file to it and reports its
 * content URI back to the app.
 */
public class MediaHost extends ContentProvider {
	/** Paths of the images the store holds, by row id less one. */
	public static final List<String> images = new ArrayList<String>();

	public static void install() {
		// The list is static and outlives provider instances, so it is emptied for each test.
		images.clear();
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		images.add(values.getAsString(MediaStore.MediaColumns.DATA));
		// The id is the list size after the add, so the first image gets .../1, which maps to
		// index 0.
		return Uri.withAppendedPath(uri, String.valueOf(images.size()));
	}

	/** The store's scan call for the file at arg: adds it and answers with its content URI. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	/** The file a content URI of the store stands for. */
	public static String path(Uri uri) {
		return images.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
		int id = Integer.parseInt(uri.getLastPathSegment());
		// An id past the end, or a deleted row, gives an empty cursor.
		if (id <= images.size() && images.get(id - 1) != null) {
			cursor.addRow(new Object[] {id, images.get(id - 1)});
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// The entry is nulled rather than removed so other rows keep their ids; the method always
		// reports one row deleted.
		images.set(Integer.parseInt(uri.getLastPathSegment()) - 1, null);
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	/** The media scanner: adds each file to the store and calls back with its content URI. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				// The insert goes through the content resolver, so it reaches this provider once
				// install() has registered it; a null callback still adds the file.
				Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (callback != null) {
					callback.onScanCompleted(path, uri);
				}
			}
		}
	}
}
