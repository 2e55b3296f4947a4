/*
 * A map marker with a point, a title and a snippet, passed unchanged to OverlayItem.
 */
package ch.talmelor.Churbus;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomOverlayItem extends OverlayItem {
	
    public CustomOverlayItem(GeoPoint point, String title, String snippet) {
      super(point, title, snippet);
    }
}
