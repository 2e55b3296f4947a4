/*
 * Station markers on a map, each with a balloon that opens when its marker is selected. Tapping a
 * balloon hides it and checks the network. If the network is up, it looks up the item's snippet as
 * a PoisId in the Station table to find its VDV id, writes a history row, builds the departures
 * query URL and starts Tab32Activity with the station title and that URL as extras. With no
 * network, only a toast with a localized message is shown and nothing is stored or started.
 */
package ch.talmelor.Churbus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;

public class CustomItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<CustomOverlayItem> {

    /**
     * Backs createItem and size; addOverlay calls populate after each add so the base overlay
     * reads the items again.
     */
    private ArrayList<CustomOverlayItem> m_overlays = new ArrayList<CustomOverlayItem>();
    private Context c;
	private SQLiteDatabase db;

	private SQLiteDatabase hdb;
	private DataBaseHelper mDbHelper;
	private HistoryDataBaseHelper mHDbHelper;

    public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
      // boundCenter anchors each marker at the center of the drawable rather than at its bottom.
      super(boundCenter(defaultMarker), mapView);
      c = mapView.getContext();
    }

    public void addOverlay(CustomOverlayItem overlay) {
        m_overlays.add(overlay);
        populate();
    }

    @Override
    protected CustomOverlayItem createItem(int i) {
      return m_overlays.get(i);
    }

    @Override
    public int size() {
      return m_overlays.size();
    }

    @Override
    protected boolean onBalloonTap(int index, CustomOverlayItem item) {
    	hideBalloon();
    	
    	
		MasterDataReader mdr = new MasterDataReader(getMapView().getContext());
		LocalStringReader lsr =  new LocalStringReader(getMapView().getContext());
    	
		if (!mdr.isConnectNetwork()){
			Toast.makeText(getMapView().getContext(), lsr.getLocalStringWithRm("msg_dataproblem"), Toast.LENGTH_SHORT).show();	
    	}
    	else{
    		
    		
    		// This stays "NOVDV" when no Station row matches the snippet, and the receiving
    		// activity gets that value instead of a URL.
    		String abfrage = "";
    		mDbHelper = new DataBaseHelper(getMapView().getContext());
    		db = mDbHelper.getWritableDatabase(); 
    		String sql = "Select StationidVDV from Station Where PoisId =?;";
			Cursor cur = db.rawQuery(sql, new String[] { item.getSnippet().toString() });
			
			// Only the first matching row is used if several stations share a PoisId.
			if (cur.getCount() > 0){
				cur.moveToFirst();
				
				//Die Touched Station soll geladen werden
    			setDatabase(); // Historydaten in die Historytabelle 
    			
    			// Builds the timestamp as year-month-dayThour:minute in Zurich time. Time.month
    			// counts from 0, hence the +1; for example, hour 9 and minute 5 give "T09:05".
    			Time now = new Time("Europe/Zurich");
				now.setToNow();
				String sTime = String.format("%04d", now.year) + "-" + String.format("%02d", now.month + 1) + "-" + String.format("%02d", now.monthDay) + "T";
				sTime = sTime + String.format("%02d", now.hour) + ":" + String.format("%02d", now.minute);
				
				// A map tap is logged as a history row with an empty end station, the tapped
				// station as start and type 'M'.
				sql = "insert into history (timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ)";
				sql = sql + " values(?, '','', ?,?,'M');";
				hdb.execSQL(sql, new Object[] { sTime, cur.getString(0).toString(), item.getTitle().toString() });
				// The history database is closed after each insert; setDatabase opens a fresh
				// helper on the next tap.
				hdb.close();
					
				// The query asks for 10 departures from the station's VDV id.
				abfrage = "http://departures.example/eTravisWS/eTravisService.asmx/GetDepartures_RefByStation?stationIdVDV=";
    		    abfrage = abfrage + cur.getString(0).toString() + "&trips=10";
			}
			else{
				abfrage = "NOVDV";
			}
			cur.close();
			mDbHelper.close(db);
			
			Intent i = new Intent (getMapView().getContext(), Tab32Activity.class);

			// Extra keys are prefixed with "ch.talmelor." plus the app name from master data. The
			// receiver must build the same prefix.
			String sPac = "ch.talmelor."+ mdr.getMasterString("app_name");						
			i.putExtra(sPac+".sWebAbfrageFromStation2", item.getTitle().toString());
			i.putExtra(sPac+".sWebAbfrage2", abfrage);
			
			getMapView().getContext().startActivity(i);

    	}	
    	
    	return true;
    }
    
    /**
     * Same opening steps as the activity's history setup: an IOException becomes an Error, and an
     * SQLException is rethrown.
     */
    private void setDatabase() {
    	mHDbHelper = new HistoryDataBaseHelper(getMapView().getContext());
    	try {
			mHDbHelper.createEmptyDataBase();
			hdb = mHDbHelper.getWritableDatabase();
			
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}catch (SQLException sqle) {
			throw sqle;
		}
	}
    
    @Override
    protected BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {
      // Each balloon uses the bottom offset from the base overlay, which becomes the view's bottom
      // padding.
      return new BalloonOverlayView<CustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
    }
  }
