/*
 * Plain holder for one gallery entry's date, bitmap, guid and flat image path, set once in the
 * constructor and read through getters.
 */
package com.belvebex.panorama.ui.view;

import android.graphics.Bitmap;

public class PanoramaGalleryViewItem {
	
	Bitmap bitmap;
	String date;
	String guid;
	String flatPath;
	
	public PanoramaGalleryViewItem(String date,Bitmap bitmap,String guid,String path) {				
		this.bitmap = bitmap;
		this.date = date;
		this.guid = guid;
		this.flatPath = path;
	}

	public String getDate() {
		return this.date;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public String getGuid() {
		return this.guid;
	}
	
	public String getPath(){
		return this.flatPath;
	}
}
