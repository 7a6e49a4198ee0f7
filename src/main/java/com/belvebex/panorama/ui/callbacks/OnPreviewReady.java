/*
 * Callback interface invoked when the camera preview and its drawing surfaces are ready.
 */
package com.belvebex.panorama.ui.callbacks;

public interface OnPreviewReady {
	public void onPreviewReady();
}
