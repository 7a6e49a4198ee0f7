/*
 * Test activity that shows a bare SurfaceView and hands its Surface to native code whenever the
 * surface changes; creation and destruction are only logged.
 */
package com.belvebex.panorama.test;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvebex.panorama.service.NativeInterface;

public class PanoViewTest extends Activity {
	

	protected static final String LOGTAG = "BELVEBEX";
	
	private SurfaceView surface;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surface = new SurfaceView(PanoViewTest.this);
		setContentView(surface);
		
		surface.getHolder().setKeepScreenOn(true);
		// Setting the format before the surface exists lets it be created as 32-bit RGBA, and the
		// screen stays on while it shows.
		surface.getHolder().setFormat(PixelFormat.RGBA_8888);
		surface.getHolder().addCallback(surfaceCallback);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder _holder) {
			Log.v(LOGTAG, "[SurfaceHolder.Callback::surfaceCreated]");
		}

		public void surfaceChanged(SurfaceHolder _holder, int _iFormat, int _iWidth, int _iHeight) {
			Log.v(LOGTAG, "[SurfaceHolder.Callback::surfaceChanged]");
			// surfaceChanged fires at least once after creation and again on each size or format
			// change, so native code may get the same Surface more than once.
			NativeInterface.initializeSurface(_holder.getSurface());
		}

		public void surfaceDestroyed(SurfaceHolder _holder) {
			Log.v(LOGTAG, "[SurfaceHolder.Callback::surfaceDestroyed]");
		}
	};


}
