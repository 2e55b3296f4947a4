/*
 * Stand-in for MyLocationOverlay of Google's maps add-on (com.google.android.maps), which no
 * package registry serves; written for this app. Listens to the GPS provider through Android's
 * LocationManager, keeps the last fix and runs the first-fix runnables; it draws nothing.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay {
	private final LocationManager mLocationManager;
	private final ArrayList<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint mMyLocation;

	private final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Registers for GPS updates on the main thread; false when that is not possible. */
	public boolean enableMyLocation() {
		if (mLocationManager == null) {
			return false;
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mListener, Looper.getMainLooper());
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// No GPS provider on this device.
			return false;
		}
	}

	public void disableMyLocation() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mListener);
		}
	}

	public void onProviderEnabled(String provider) {
	}

	/** Runs r now when there is a fix (true), else keeps it for the first fix (false). */
	public boolean runOnFirstFix(Runnable r) {
		if (mMyLocation != null) {
			r.run();
			return true;
		}
		synchronized (mFirstFixRunnables) {
			mFirstFixRunnables.add(r);
		}
		return false;
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	// Called on the main thread, as the listener is registered with the main looper.
	private void onFix(Location location) {
		if (location == null) {
			return;
		}
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		Runnable[] runnables;
		synchronized (mFirstFixRunnables) {
			runnables = mFirstFixRunnables.toArray(new Runnable[mFirstFixRunnables.size()]);
			mFirstFixRunnables.clear();
		}
		for (Runnable r : runnables) {
			r.run();
		}
	}
}
