/*
 * Stand-in for ItemizedOverlay of Google's maps add-on (com.google.android.maps), which no
 * package registry serves; written for this app. Keeps the items a subclass hands out through
 * createItem and finds the item whose marker was tapped; it draws nothing.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable is centred on its point. */
	protected static Drawable boundCenter(Drawable balloon) {
		int w = Math.max(balloon.getIntrinsicWidth(), 0);
		int h = Math.max(balloon.getIntrinsicHeight(), 0);
		balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return balloon;
	}

	/** Reads size() and fetches every item through createItem. */
	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int i) {
		return mItems.get(i);
	}

	/** Called with the index of a tapped item; true consumes the tap. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Finds the tapped marker (the last item wins on overlap) and hands its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (p == null || mDefaultMarker == null) {
			return false;
		}
		Rect bounds = mDefaultMarker.getBounds();
		Point tap = mapView.toPixels(p);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			GeoPoint point = mItems.get(i).getPoint();
			if (point == null) {
				continue;
			}
			Point pos = mapView.toPixels(point);
			if (bounds.contains(tap.x - pos.x, tap.y - pos.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
