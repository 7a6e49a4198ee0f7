/*
 * Tracks the lifecycle of two SurfaceViews through one shared callback, telling them apart by
 * comparing the incoming holder with each view's holder. When the capture surface is created, it
 * is handed to the native layer and cleared to black before it is marked available. Callers poll
 * isSurfacesAvailable and get the camera's holder from the dummy view.
 */
package com.belvebex.panorama.ui.callbacks;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.service.NativeInterface;

public class CaptureSurfacesCallback implements SurfaceHolder.Callback
{
    private SurfaceView dummySurface;
    private SurfaceView captureSurface;

    /**
     * Set only in surfaceCreated and cleared only in surfaceDestroyed, so each flag mirrors
     * whether its surface currently exists.
     */
    private boolean captureSurfaceAvailable = false;
    private boolean dummySurfaceAvailable = false;

    public CaptureSurfacesCallback(SurfaceView captureSurface, SurfaceView dummySurface)
    {
        this.dummySurface = dummySurface;
        this.captureSurface = captureSurface;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Holders are compared by reference, and a holder that matches neither view is ignored.
        if (holder == this.dummySurface.getHolder())
        {
            PanoLog.d(this, "surfaceCreated", "Dummy Surface Created");
            dummySurfaceAvailable = true;
        }
        else if (holder == this.captureSurface.getHolder())
        {
            PanoLog.d(this, "surfaceCreated", "Capture Surface Created");
            // The flag is set after native setup and the black frame, so availability is never
            // reported before initialization.
            NativeInterface.initializeSurface(holder.getSurface());
            NativeInterface.renderBlack();
            captureSurfaceAvailable = true;
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Size and format changes are only logged, and nothing is reinitialized.
        if (holder == this.dummySurface.getHolder())
        {
            PanoLog.d(this, "surfaceChanged", "Dummy Surface Changed");
        }
        else if (holder == this.captureSurface.getHolder())
        {
            PanoLog.d(this, "surfaceChanged", "Capture Surface Changed");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (holder == this.dummySurface.getHolder())
        {
            PanoLog.d(this, "surfaceDestroyed", "Dummy Surface Destroyed");
            dummySurfaceAvailable = false;
        }
        else if (holder == this.captureSurface.getHolder())
        {
            PanoLog.d(this, "surfaceDestroyed", "Capture Surface Destroyed");
            captureSurfaceAvailable = false;
        }
    }

    public boolean isSurfacesAvailable()
    {
        // Both surfaces must exist, so a created capture surface with a dummy surface not yet
        // created gives false.
        return captureSurfaceAvailable && dummySurfaceAvailable;
    }

    // The camera preview goes to the dummy surface; the capture surface is rendered natively.
    public SurfaceHolder getCameraSurfaceHolder()
    {
        return this.dummySurface.getHolder();
    }
}
