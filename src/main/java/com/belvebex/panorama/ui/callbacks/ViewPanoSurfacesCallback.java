/*
 * Tracks whether the panorama viewing surface currently exists, setting a flag on creation and
 * clearing it on destruction, and logs size changes.
 */
package com.belvebex.panorama.ui.callbacks;

import android.view.SurfaceHolder;

import com.belvebex.panorama.PanoLog;

public class ViewPanoSurfacesCallback implements SurfaceHolder.Callback {

	/**
	 * Every holder this callback is registered on sets and clears this same flag, which
	 * isSurfacesAvailable reports.
	 */
	private boolean viewPanoSurfaceAvailable = false;

	public ViewPanoSurfacesCallback() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		PanoLog.d(this, "surfaceCreated", "ViewPanoSurface Created");
		viewPanoSurfaceAvailable = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int _iFormat, int _iWidth,
			int _iHeight) {
		PanoLog.d(this, "surfaceChanged", "ViewPanoSurface Changed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
		PanoLog.d(this, "surfaceDestroyed", "ViewPanoSurface Destroyed");
		viewPanoSurfaceAvailable = false;
	}

	public boolean isSurfacesAvailable() {
		return viewPanoSurfaceAvailable;
	}
}
