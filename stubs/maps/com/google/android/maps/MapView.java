/*
 * Stand-in for MapView of Google's maps add-on (com.google.android.maps), which no package
 * registry serves; written for this app. Holds centre, zoom and overlays, and turns a tap into a
 * GeoPoint (plain Web-Mercator about the centre) for the overlays' onTap. It draws only a light
 * background: no tiles, no renderer.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 22;
	private static final double MAX_LAT = 85.05112878;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private boolean mBuiltInZoomControls;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(0xFFEEEEEE);
		setClickable(true);
	}

	/** The live overlay list; later overlays get taps first. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	void setMapCenter(GeoPoint point) {
		if (point != null) {
			mCenter = point;
			invalidate();
		}
	}

	void setZoomLevel(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keep the gesture, so the ACTION_UP comes here too.
			return true;
		case MotionEvent.ACTION_UP:
			GeoPoint p = fromPixels(Math.round(event.getX()), Math.round(event.getY()));
			// Copy first: an overlay may change the list while handling the tap.
			Overlay[] overlays = mOverlays.toArray(new Overlay[mOverlays.size()]);
			for (int i = overlays.length - 1; i >= 0; i--) {
				if (overlays[i] != null && overlays[i].onTap(p, this)) {
					break;
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	// Web-Mercator: the world is 256 * 2^zoom pixels wide and high.

	private double worldSize() {
		return 256.0 * Math.pow(2, mZoom);
	}

	private static double lonToX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	private static double latToY(double lat, double world) {
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	/** Pixel position in this view of a point, relative to the centre at the current zoom. */
	Point toPixels(GeoPoint point) {
		double world = worldSize();
		double x = lonToX(point.getLongitudeE6() / 1E6, world) - lonToX(mCenter.getLongitudeE6() / 1E6, world);
		double y = latToY(point.getLatitudeE6() / 1E6, world) - latToY(mCenter.getLatitudeE6() / 1E6, world);
		return new Point((int) Math.round(x + getWidth() / 2.0), (int) Math.round(y + getHeight() / 2.0));
	}

	/** The point at a pixel position in this view; the reverse of toPixels. */
	GeoPoint fromPixels(int x, int y) {
		double world = worldSize();
		double wx = lonToX(mCenter.getLongitudeE6() / 1E6, world) + x - getWidth() / 2.0;
		double wy = latToY(mCenter.getLatitudeE6() / 1E6, world) + y - getHeight() / 2.0;
		double lon = wx / world * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
