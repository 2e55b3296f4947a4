/*
 * Stand-in for MapActivity of Google's maps add-on (com.google.android.maps), which no package
 * registry serves; written for this app. A plain Activity that asks whether a route is shown.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
