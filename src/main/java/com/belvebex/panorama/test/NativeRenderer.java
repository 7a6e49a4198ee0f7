package com.belvebex.panorama.test;

import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.belvebex.panorama.service.NativeInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that passes the new surface size to native code on each surface change, while the frame
 * and creation callbacks only log; the constructor keeps the given Surface.
 */
public class NativeRenderer implements GLSurfaceView.Renderer {
	
	private Surface surface;
	private static final String LOG_TAG = "BELVEBEX";
	
	public NativeRenderer(Surface surface) {
		this.surface = surface;
	}
	
	public void onDrawFrame(GL10 gl) {
		Log.d(LOG_TAG, "Drawing...");
		// Logs the calling thread id, showing which thread runs the render callback.
		Log.d(LOG_TAG, "Thread id for camera render: " + Process.myTid());
		
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		NativeInterface.initializeSaveView(width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(LOG_TAG, "GLSurface created");
	}


}
