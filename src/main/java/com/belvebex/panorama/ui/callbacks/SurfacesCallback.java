/*
 * Surface holder callback extended with a hook for when every required item is ready.
 */
package com.belvebex.panorama.ui.callbacks;

import android.view.SurfaceHolder;

public interface SurfacesCallback extends SurfaceHolder.Callback {
	
	public void allItemsReady();
}
