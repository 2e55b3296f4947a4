package ch.talmelor.Churbus;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * Map balloon that shows an item's title as the station and its snippet as the PoisId. The content
 * sits in an inner layout, so it can be hidden without removing this view.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private TextView station;
	private TextView poisid;
	private LinearLayout layout;
	
	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		
		super(context);
		
		// The bottom padding lifts the balloon above the marker by balloonBottomOffset pixels.
		// Both sides get a fixed 10 px.
		setPadding(10, 0, 10, balloonBottomOffset);
		
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		setupView(context, layout);
		
		FrameLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		
		addView(layout, params);
	}
	
	/**
	 * Sets up the layout of the BalloonOverlayView from
	 * R.layout.custom_balloon_overlay.
	 *
	 * @param context 
	 * @param parent ViewGroup 
	 */
	protected void setupView(Context context, final ViewGroup parent) {
		
		// Inflating with parent as root attaches the layout to it, so v is the parent and the
		// lookups search its children.
		View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_balloon_overlay, parent);

		station = (TextView) v.findViewById(R.id.balloon_item_station);
		poisid = (TextView) v.findViewById(R.id.balloon_item_poisid);
		
		// Close the balloon view upon tapping of the close button.
		ImageView close = (ImageView) v.findViewById(R.id.balloon_close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the inner layout is hidden. setData makes it visible again for the next
				// item.
				parent.setVisibility(GONE);
			}
		});
	}
	
	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item - The overlay item containing the relevant view data 
	 * (title and snippet). 
	 */
	public void setData(Item item) {
		
		layout.setVisibility(VISIBLE);
		
		setBalloonData(item, layout);
	}
	
	/**
	 * Shows the item's title as station and its snippet as PoisId.
	 * 
	 * @param item
	 * @param parent
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
		
		// A null field is made INVISIBLE rather than GONE, so it keeps its space and the other
		// line does not shift.
		if (item.getTitle() != null) {
			station.setVisibility(View.VISIBLE);
			station.setText(item.getTitle());
		}
		else {
			station.setText("");
			station.setVisibility(View.INVISIBLE);
		}
				
		if (item.getSnippet() != null) {
			poisid.setVisibility(View.VISIBLE);
			poisid.setText(item.getSnippet());
		}

		else {
			poisid.setText("");
			poisid.setVisibility(View.INVISIBLE);
		}
		
	}
	
}
