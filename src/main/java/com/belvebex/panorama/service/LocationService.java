package com.belvebex.panorama.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.belvebex.panorama.PanoLog;

public class LocationService extends Service implements LocationListener {
	private static final int ONE_MINUTE = 60 * 1000;
	/**
	 * 5 × 60,000 = 300,000 ms. getUserLocation rejects fixes older than this before capture end.
	 */
	private static final int staleDataThreshold = 5 * ONE_MINUTE;
	
	private static final String LOGTAG = "BELVEBEX";
	private final IBinder binder = new LocationBinder();
	private LocationManager manager;
	private Location latestLocation;
	
	@Override
	public void onCreate() {
		PanoLog.i(this, "onCreate", "Location Service Running...");
		
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		Location gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		//Get the last know location of the user, GPS and network return null if no location saved
		//Choose what appears to be the newest location
		if(gpsLocation == null && networkLocation != null)
			latestLocation = networkLocation;
		else if(networkLocation == null && gpsLocation != null)
			latestLocation = gpsLocation;
		else if(networkLocation != null && gpsLocation != null){
			// When both cached fixes exist, the network one is kept only if isBetterLocation
			// prefers it over GPS. On a tie, GPS wins.
			if(isBetterLocation(networkLocation, gpsLocation))
				latestLocation = networkLocation;
			else
				latestLocation = gpsLocation;
		}
		else
			latestLocation = null;
	}
	
	@Override
	public void onDestroy() {
		// This service is the listener, so updates are removed here to stop callbacks after it is
		// destroyed.
		manager.removeUpdates(this);
		PanoLog.i(this, "onDestroy", "Location Service Stopped...");
	}
	
	/*
	 * Listen to location coordinate updates, this helps to get the most accurate GPS reading 
	 */
	public void startLocationUpdates() {
		PanoLog.i(this, "startLocationUpdates", "Location requests started...");
		//Request updates from the network, returned updates usually less accurate
		if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
		
		//Request updates from the GPS unit, this could return a more accurate reading
		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
	}
	
	/*
	 * Called by Panorama before saving the data in order to get the most recent location
	 * Check if the data is NOT stale, using the stopping time 
	 * Return NULL if no previous location found, or the most recent location is stale
	 */
	public Location getUserLocation(long timeCaptureEnded) {
		// For example, timeCaptureEnded = 1,000,000 gives 700,000. A fix timed 700,000 is
		// returned, but 699,999 is not. Fixes later than capture end also pass.
		long staleDataTime = timeCaptureEnded - staleDataThreshold;
		if(latestLocation != null && latestLocation.getTime() >= staleDataTime)
			return latestLocation;
		else
			return null;
	}
	
/***************************************** Service *****************************************/
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocationBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

/******************************** LocationListener Methods ********************************/	
	@Override
	public void onLocationChanged(Location location) {
		//Determine whether the returned location is better or not then the current location
		//Replace latestLocation if it is better
		if(isBetterLocation(location, latestLocation)) {
		    latestLocation = location;
		    
		    PanoLog.v(this, "onLocationChanged", "Location "+location.getProvider()+" provider, accurracy: "+location.getAccuracy());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
/******************************* Best Location Evaluation *********************************/	
	//Good quick introduction to Android Location Services can be found here
	//-- http://developer.android.com/guide/topics/location/obtaining-user-location.html
	//-- http://developer.android.com/reference/android/location/Location.html

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return True if the new Location is better than the current Location fix, false otherwise
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    // Only currentBestLocation may be null. location is dereferenced below.
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }
	
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // A fix more than 60,000 ms newer wins whatever its accuracy. One more than 60,000 ms
	    // older always loses. Deltas within ±60,000 ms fall through to the accuracy checks.
	    boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
	    boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
	    boolean isNewer = timeDelta > 0;
	
	    // If it's been more than one minute since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return true;
	    // If the new location is more than one minute older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return false;
	    }
	
	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	
	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}
	
	/* Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Null-safe: two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
