/*
 * Stand-in for Overlay of Google's maps add-on (com.google.android.maps), which no package
 * registry serves; written for this app. Base class of everything in MapView.getOverlays();
 * it draws nothing and ignores taps.
 */
package com.google.android.maps;

public class Overlay {

	/** Called by MapView for a tap at p; true consumes it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
