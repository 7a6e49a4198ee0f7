/*
 * Waits until three things hold at once: the camera's preview surface exists, the native render
 * surface exists, and the camera is open. It then notifies the OnPreviewReady endpoint. Surface
 * events arrive through the SurfaceHolder callbacks, and each holder is matched to one of the two
 * views by identity. The camera state is only checked at those moments, so checkPreviewStatus must
 * be called after the camera opens if it opens last. The notification can fire more than once,
 * each time an event or check finds all three conditions true.
 */
package com.belvebex.panorama.ui.callbacks;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.service.CameraController;
import com.belvebex.panorama.service.NativeInterface;

public class PreviewReadyManager implements SurfacesCallback {

    /* Callback endpoint for when preview is ready. */
    private OnPreviewReady captureActivity;

    /*
     * View used to show the preview from android camera.
     */
    private SurfaceView dummySurface;
    /**
     * Set and cleared by the create and destroy callbacks. Together with captureSurfaceAvailable
     * and the camera state, it decides readiness.
     */
    private boolean dummySurfaceAvailable = false;

    /* View the native renderer draws to. */
    private SurfaceView captureSurface;
    private boolean captureSurfaceAvailable = false;

    private CameraController cameraController;

    public PreviewReadyManager(OnPreviewReady activity,
            SurfaceView captureSurface, SurfaceView dummySurface,
            CameraController cameraController) {
        captureActivity = activity;
        this.dummySurface = dummySurface;
        this.captureSurface = captureSurface;
        this.cameraController = cameraController;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == dummySurface.getHolder()) {
            PanoLog.d(this, "surfaceCreated", "Dummy Surface Created");
            dummySurfaceAvailable = true;
        } else if (holder == captureSurface.getHolder()) {
            PanoLog.d(this, "surfaceCreated", "Capture Surface Created");
            // The native side receives the surface and clears it to black before the surface
            // counts as available.
            NativeInterface.initializeSurface(holder.getSurface());
            NativeInterface.renderBlack();
            captureSurfaceAvailable = true;
        }

        if (dummySurfaceAvailable && captureSurfaceAvailable
                && cameraController.isCameraOpen()) {
            allItemsReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        if (holder == dummySurface.getHolder()) {
            PanoLog.d(this, "surfaceChanged", "Dummy Surface Changed");
        } else if (holder == captureSurface.getHolder()) {
            PanoLog.d(this, "surfaceChanged", "Capture Surface Changed");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (holder == dummySurface.getHolder()) {
            PanoLog.d(this, "surfaceDestroyed", "Dummy Surface Destroyed");
            dummySurfaceAvailable = false;
        } else if (holder == captureSurface.getHolder()) {
            PanoLog.d(this, "surfaceDestroyed", "Capture Surface Destroyed");
            captureSurfaceAvailable = false;
        }
    }

    /**
     * The camera draws its preview into the dummy surface's holder.
     */
    public SurfaceHolder getCameraSurfaceHolder() {
        return dummySurface.getHolder();
    }

    @Override
    public void allItemsReady() {
        captureActivity.onPreviewReady();
    }

    /**
     * Same readiness test as in surfaceCreated, for when the camera opens after both surfaces
     * already exist.
     */
    public void checkPreviewStatus() {
        if (dummySurfaceAvailable && captureSurfaceAvailable
                && cameraController.isCameraOpen()) {
            allItemsReady();
        }
    }

}
