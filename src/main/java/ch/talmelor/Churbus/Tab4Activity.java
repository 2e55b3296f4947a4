/*
 * Shows the points in the map table as red pins on a Google map centred on a configured point.
 * onCreate picks one of two layouts by comparing the app's signing certificate fingerprint with
 * two configured values. It then wires the centre and my-location buttons, centres the map at zoom
 * 14, and adds one pin per matching row. The location overlay is created only by the location
 * button; onResume and onPause switch its updates on and off. The database stays open until
 * onDestroy.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Tab4Activity extends MapActivity {
	private DataBaseHelper mDbHelper;
	private SQLiteDatabase db;
	private MyLocationOverlay mloverlay;
	private AlertDialog.Builder alertDialogBuilder;
	MapController controller;
	MapView mapView;
	Drawable drawable;
	List<Overlay> mapOverlays;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	private ProgressDialog dlg = null;
	private LocalStringReader lsr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   lsr = new LocalStringReader(this);
	   
	   alertDialogBuilder = new AlertDialog.Builder(this);
	   // The layout depends on which configured certificate fingerprint the app is signed with; a
	   // certificate that matches neither gives the debug layout.
	   if(Boolean.TRUE.equals(funcIsRelease(this))) {
		   setContentView(R.layout.map);
	   }
	   else
	   {
		   setContentView(R.layout.map_debug);		   
	   }
	   mapView = (MapView)findViewById(R.id.mapview);
	   TextView tTitle = (TextView)findViewById(R.id.textView_hm_title);
	   Button btn1 = (Button)findViewById(R.id.button_map_center);
	   btn1.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				funcSetCenter(v);
			}
	   });
	   Button btn2 = (Button)findViewById(R.id.button_map_location);
	   btn2.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				funcMylocation(v);
			}
	   });

	   tTitle.setText("");
	   mapView.setBuiltInZoomControls(true);
	   mapOverlays = mapView.getOverlays();
	   controller = mapView.getController(); 
	   controller.setZoom(14); 
	   drawable = this.getResources().getDrawable(R.drawable.pinred);
	   itemizedOverlay = new CustomItemizedOverlay<CustomOverlayItem>(drawable, mapView);
	   MasterDataReader mdr = new MasterDataReader(this);
	   // Degrees from the master strings become integer microdegrees, for example "46.85" gives
	   // 46850000; the cast cuts off any further digits.
	   GeoPoint centerPoint = new GeoPoint((int) (Double.parseDouble(mdr.getMasterString("center_latitude").toString()) * 1E6), (int) (Double.parseDouble(mdr.getMasterString("center_longitude").toString()) * 1E6) );
	   controller.setCenter(centerPoint); 
	   
	   mDbHelper = new DataBaseHelper(this);
		db = mDbHelper.getWritableDatabase();
		// The master string is pasted into the SQL unquoted, so it must be a number, for example
		// "500" gives "select * from map Where poisId < 500;".
		String sql = "select * from map Where poisId < " + mdr.getMasterString("map_sql_where") + ";";
		Cursor cursor  = db.rawQuery(sql, null);
		cursor.moveToFirst();
		CharSequence[] list = new CharSequence[cursor.getCount()];
		for (int i = 0; i < list.length; i++) {
			// Row columns: 0 is the pin name, 1 the poisId passed as text, 2 the latitude and 3
			// the longitude.
			addPin(cursor.getDouble(2), cursor.getDouble(3), cursor.getString(0).toString(),String.valueOf(cursor.getInt(1)));	
			cursor.moveToNext();
		}
		cursor.close();
		
		// The overlay joins the map only after every pin has been added to it.
		mapOverlays.add(itemizedOverlay);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        dlg = ProgressDialog.show(this, "", lsr.getLocalStringWithRm("msg_wait"), true);
        dlg.dismiss();
        dlg = null;
        // mloverlay stays null until the location button is first pressed, so nothing is resumed
        // before that.
        if (mloverlay != null) {
        	mloverlay.enableMyLocation();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates stop while the map is not shown; onResume starts them again.
		if (mloverlay != null) {
			mloverlay.disableMyLocation();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//Database close
		if(db != null){
			mDbHelper.close(db);
			db = null;
		}
	}
	
	//zwingend nötig Maps
	@Override
	protected boolean isRouteDisplayed() {
	  return false;
	}
   
	/**
	 * Restores the same zoom and centre that onCreate sets.
	 */
	private void funcSetCenter(View v){
		controller = mapView.getController(); 
		controller.setZoom(14); 
		MasterDataReader mdr = new MasterDataReader(this);
		GeoPoint centerPoint = new GeoPoint((int) (Double.parseDouble(mdr.getMasterString("center_latitude").toString()) * 1E6), (int) (Double.parseDouble(mdr.getMasterString("center_longitude").toString()) * 1E6) );
		controller.setCenter(centerPoint); 
	}

	private void funcMylocation(View v){
		// The button stays disabled until the first location fix re-enables it.
		v.setClickable(false);
		// A new press replaces the overlay of the previous one.
		if (mloverlay != null) {
			mloverlay.disableMyLocation();
			mapView.getOverlays().remove(mloverlay);
		}
		mloverlay = new MyLocationOverlay( getApplicationContext(), mapView); 
		mloverlay.onProviderEnabled("gps");
		mloverlay.enableMyLocation(); 
		mloverlay.runOnFirstFix(new Runnable(){
			public void run(){
				// The first fix may come on another thread; the map and the button change on the
				// UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						controller.animateTo(mloverlay.getMyLocation());
						findViewById(R.id.button_map_location).setClickable(true);
					}
				});
			}
		});
		mapView.getOverlays().add(mloverlay);
		mapView.invalidate();
	}
	

	/**
	 * Converts degrees to microdegrees the same way as the map centre, for example 9.53 becomes
	 * 9530000.
	 */
	private void addPin(double iLatitude, double iLongitude, String Name, String PoisID ){
		GeoPoint point = new GeoPoint((int) (iLatitude * 1E6), (int) (iLongitude * 1E6) );	
		CustomOverlayItem overlayItem = new CustomOverlayItem(point, Name,PoisID);
		itemizedOverlay.addOverlay(overlayItem);

	}
	
	/**
	 * Returns the MD5 digest of the certificate as colon-separated hex, or null when MD5 is not
	 * available.
	 */
	static String getSignatureFingerPrint(Signature sig) {
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(sig.toByteArray());

	        return hex(md.digest());
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }

	    return null;
	}

	static String hex(byte[] bin) {
	    // Two hex digits per byte plus a colon between bytes gives exactly length*3-1 characters,
	    // for example 47 for a 16-byte MD5 digest.
	    StringBuilder sb = new StringBuilder(bin.length * 3 - 1);
	    for (int i = 0; i < bin.length; ++i) {
	        // Uppercase and zero-padded, so bytes 0x0A and 0xFF give "0A:FF".
	        sb.append(String.format("%02X", bin[i]));
	        if ((i + 1) < bin.length) {
	            sb.append(':');
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Checks the package's signatures in order, and the first one matching a configured
	 * fingerprint decides the result. It returns null if none match or the package can't be found.
	 */
	Boolean funcIsRelease(Context context) {
	    PackageManager pm = this.getPackageManager();
	    PackageInfo pi;

	    try {
	        pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature[] signatures = pi.signatures;

	        for (Signature sig : signatures) {
	            String key = getMapApiKey(sig,context);

	            if (key != null) {
	            	if(key.equalsIgnoreCase("d")) {
	            		return false;
	            	}
	            	else if (key.equalsIgnoreCase("r")) {
	            		return true;
	            	}
	            }
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    return null;
	}
	
	/**
	 * Returns "d" when the fingerprint equals the master string map_md5_debug, "r" when it equals
	 * map_md5_release, and null otherwise.
	 */
	static String getMapApiKey(Signature sig, Context context) {

		String sigStr = getSignatureFingerPrint(sig);
		MasterDataReader mdr = new MasterDataReader(context);
		
		if (sigStr.equals(mdr.getMasterString("map_md5_debug"))) {
			return "d";
		} else if (sigStr.equals(mdr.getMasterString("map_md5_release"))) {
			return "r";
		}

		return null;
	}
	
	
}
