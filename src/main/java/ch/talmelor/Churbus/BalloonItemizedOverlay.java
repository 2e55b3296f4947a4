package ch.talmelor.Churbus;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon for a tapped item. A tap on the balloon is handed to
 * onBalloonTap with the item's index.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private MapView mapView;
	private Drawable defaultMarker;
	private BalloonOverlayView<Item> balloonView;
	private int currentIndex = -1;
	private Item currentItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Bottom padding of the balloon in pixels: the marker's height, 0 without a marker.
	 */
	public int getBalloonBottomOffset() {
		if (defaultMarker == null) {
			return 0;
		}
		return Math.max(defaultMarker.getIntrinsicHeight(), 0);
	}

	/**
	 * Called when the balloon of the item at index is tapped. True when handled.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}

	/**
	 * Hides the balloon, if one is shown.
	 */
	protected void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	@Override
	protected final boolean onTap(int index) {
		currentIndex = index;
		currentItem = getItem(index);

		// The balloon view is made once and then reused for every item.
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			// The listener sits on the balloon's content (its only child), which the close image
			// hides: a closed balloon takes no taps, and they reach the map and its pins.
			balloonView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex, currentItem);
				}
			});
		}
		balloonView.setData(currentItem);
		balloonView.setVisibility(View.VISIBLE);

		// The MapView is a FrameLayout; the balloon is added to it only once.
		if (balloonView.getParent() == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mapView.addView(balloonView, params);
		}
		return true;
	}
}
