package com.belvebex.panorama.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * This is an abstract activity which binds to the panorama service.
 * If the activity needs the service to do anything immediately after it starts
 * the @link{onServiceAvailable} call can be used.
 */

public abstract class ServiceActivity extends Activity {
	
	protected PanoramaService mPanoramaService;
	
	/**
	 * mPanoramaService is null until onServiceConnected runs and again after
	 * onServiceDisconnected, so subclasses should use it from onServiceAvailable.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// This cast throws unless the service's binder is a PanoramaBinder.
			mPanoramaService = ((PanoramaService.PanoramaBinder) service).getService();
			onServiceAvailable();
		}

		public void onServiceDisconnected(ComponentName name) {
			mPanoramaService = null;
		}

		   
	};

	@Override
	protected void onStart() {
	    super.onStart();
	     
	    // bind to service
	    Intent serviceIntent = new Intent(this, PanoramaService.class);
	    // Bound in onStart and unbound in onStop to keep each bind matched with one unbind.
	    // BIND_AUTO_CREATE starts the service if needed.
	    bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }
	
	/**
	 * This function can be used by the extending class to specify that you need
	 * the service for some action and it is available to use.
	 */
	protected abstract void onServiceAvailable();

}
