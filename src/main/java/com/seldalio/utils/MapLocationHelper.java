/*
 * Listens for location fixes from the GPS, network and passive providers and forwards only
 * improving fixes to a LocationChangedListener. init must run first: it records which providers
 * are enabled, builds the shared listener and starts updates through resume. stop unregisters that
 * listener from every provider, and resume registers it again. Both registration and the
 * last-known lookup happen only when a fine or coarse location permission is granted.
 */
package com.seldalio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.seldalio.conf.SeldalioDefs;

public class MapLocationHelper {

	public interface LocationChangedListener {
		/**
		 * Receives coordinates, the accuracy radius truncated to whole metres, and a
		 * moving-vehicle flag that the listener here always sets to true.
		 */
		public void onLocationChanged(double latitude, double longitude, int accuracy, boolean isMovingVehicle);
	}
	
	LocationManager locationManager = null;
	MapLocationListener mapLocationListener = null;
	boolean passiveEnabled = false;
	boolean networkEnabled = false;
	boolean gpsEnabled = false;
	boolean running = false;
	Context context;
	LocationChangedListener locationChangedListener;
	
	
	public MapLocationHelper(Activity activity) {
		super();
		this.context = activity;
		// The activity must implement LocationChangedListener, or this cast throws
		// ClassCastException.
		this.locationChangedListener = (LocationChangedListener)activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public MapLocationHelper(Context context, LocationChangedListener locationChangedListener) {
		super();
		this.context = context;
		this.locationChangedListener = locationChangedListener;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastKnownLocation() {
		Location location = null;
		// only with a location permission granted
		if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
				|| ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Tries GPS, then network, then passive, returning the first stored fix; returns null
			// without permission or when no provider has one.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if ( location == null ) 
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if ( location == null ) 
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}
		return location;
	}
	public boolean init() {
		boolean status = false;
		if ( locationManager != null ) {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
			// Updates start only if at least one provider is enabled; otherwise no listener is
			// created and false is returned.
			status = gpsEnabled || networkEnabled || passiveEnabled;
		}
		if ( status ) {
			mapLocationListener = new MapLocationListener();
			resume();
		}
		return status;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void resume() {
		// Cleared first so that running ends true only when some provider was registered; without
		// permission it stays false.
		running = false;
		// only with a location permission granted
		if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
				|| ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if ( gpsEnabled )  {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);			
				running = true;
			}
			if ( networkEnabled ) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);
				running = true;
			}
			if ( passiveEnabled ) {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS, SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);
				running = true;
			}
		}
	}
	public void stop() {
		running = false;
		if ( mapLocationListener != null ) {
			// One listener serves all providers, so this single call stops every update; before
			// init there is nothing to remove.
			locationManager.removeUpdates(mapLocationListener);	
		}
	}
	private class MapLocationListener implements LocationListener
	{
		/**
		 * Holds the best fix so far. It survives stop and resume because the same listener object
		 * is reused, and only a new init starts again from null.
		 */
		Location _currentBestLocation = null;
		
		@Override
		public void onLocationChanged(Location location) {
			if ( isBetterLocation(location, _currentBestLocation) )
			{
				_currentBestLocation = location;
				locationChangedListener.onLocationChanged(location.getLatitude(), location.getLongitude(), (int)location.getAccuracy(), true);
			}
		}
		private boolean isBetterLocation(Location location, Location currentBestLocation) {
		    if (currentBestLocation == null) {
		        return true;
		    }
		    // Check if the new location is newer in time
		    boolean isNewer = (location.getTime() - currentBestLocation.getTime()) > 0;
		    // Accuracy is a radius, so smaller is better. The difference is truncated to int, so a
		    // fix 0.7 m worse counts as equally accurate.
		    boolean isLessAccurate = ((int)(location.getAccuracy() - currentBestLocation.getAccuracy())) > 0;
		    boolean isMoreAccurate = ((int)(location.getAccuracy() - currentBestLocation.getAccuracy())) < 0;
		    // If it's significantly less accurate than the current location then don't change
		    boolean isSignificantlyLessAccurate = ((int)(location.getAccuracy() - currentBestLocation.getAccuracy())) > SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
		    // Check if the old and new location are from the same provider
		    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		    // A more accurate fix wins even if it is older, e.g. 10 m at time 90 over 30 m at time
		    // 100. A newer fix wins if it is not less accurate, or, when it comes from the same
		    // provider, if it is worse by no more than GPS_SEARCH_ACCURACY_PRECISION_METERS.
		    if ( isMoreAccurate ) {
		    		return true;
		    } else if (isNewer && !isLessAccurate) {
		        return true;
		    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		        return true;
		    }
		    return false;
		}
		private boolean isSameProvider(String provider1, String provider2) {
		    // Two null providers count as the same.
		    if (provider1 == null) {
		      return provider2 == null;
		    }
		    return provider1.equals(provider2);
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
	};
}
