/*
 * Stand-in for MapController of Google's maps add-on (com.google.android.maps), which no package
 * registry serves; written for this app. Sets zoom and centre on its MapView; nothing animates.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mMapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	/** Moves the centre at once. */
	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}
}
