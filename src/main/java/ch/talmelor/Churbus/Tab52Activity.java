/*
 * Shows the saved search history from a local SQLite table in a list under a title header, with
 * the highest PK first. Tapping a row reads that row back by PK and starts a screen. For Typ "T"
 * rows it builds a timetable query and starts Tab12Activity. For other rows it builds a departures
 * query and starts Tab32Activity. A long press offers a menu whose delete item removes the row
 * from the table and from the adapter. funcEdit opens Tab52EditActivity for a result, and on
 * RESULT_OK the list is rebuilt from the database; every load reopens the database through
 * setDatabase.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tab52Activity extends ListActivity  {

	/**
	 * Backed by data1, so removing an item through the adapter also removes it from data1.
	 */
	private MyAdapter adapter;
	
	private List<bindData2> data1;
	private SQLiteDatabase hdb;
	
	private HistoryDataBaseHelper mHDbHelper;

	private AlertDialog.Builder alertDialogBuilder;
	
	private LocalStringReader lsr;
	private ListView listView;

	/**
	 * Progress dialog shown by goNext while the next screen starts; onStop dismisses it.
	 */
	private ProgressDialog dlg = null;
	
    /**
     * Menu item ids added in the context-menu listener and matched in onContextItemSelected.
     */
    protected static final int CONTEXTMENU_DELETEITEM = 0;
    protected static final int CONTEXTMENU_CANCELITEM = 1;

    /**
     * Request code for Tab52EditActivity, checked in onActivityResult.
     */
    private static final int SUBACTIVITYEDIT = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        alertDialogBuilder = new AlertDialog.Builder(Tab52Activity.this); 
        
        lsr = new LocalStringReader(this);
        
        // Create adapter header
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header52, null);
         
        ViewHolderHeader2 holder_h = new ViewHolderHeader2();
        
        holder_h.titelText = (TextView) v.findViewById(R.id.textView_h52_title);
        v.setTag(holder_h);

        holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_histoty"));
        
        listView = getListView();
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
        listView.setDivider(null);
        // The header takes list position 0, so every entry sits one position below its adapter
        // index; it is added before setListAdapter, which older ListView versions require.
        listView.addHeaderView(v);
        setContentView(listView);
        
		data1 = new ArrayList<bindData2>();

		//Open database
		setDatabase();
		
		// Column order here fixes the getString indexes below: 0 PK, 1 timeStamp, 2/3 end station
		// id and name, 4/5 start station id and name, 6 Typ.
		String sql = "select PK, timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ from history order by PK Desc;";
		Cursor cursor = hdb.rawQuery(sql, null);
		cursor.moveToFirst();
		
		// On an empty table the count is 0, the loop does not run and the list shows only the
		// header.
		CharSequence list[] = new CharSequence[cursor.getCount()];

		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getString(2);
			
			// Arguments follow the bindData2 constructor order, which matches the query's column
			// order.
			data1.add(new bindData2(
					cursor.getString(0).toString(),
					cursor.getString(1).toString(),			
					cursor.getString(2).toString(),	
					cursor.getString(3).toString(),
					cursor.getString(4).toString(),
					cursor.getString(5).toString(),
					cursor.getString(6).toString()));
			
			cursor.moveToNext();
		}
		
		cursor.close();

		adapter = new MyAdapter(this, R.layout.layout52, data1);
		setListAdapter(adapter);
		
		
        // Klick- und ContextListener anhaengen
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {

			    // The header at position 0 has no id view and no entry.
			    if (position == 0) {
			    	return;
			    }
			    // The PK is read from the row's hidden id view, which getView fills from
			    // bindData2.id.
			    TextView IdText = (TextView) v.findViewById(R.id.textView_52_id);
				goNext(IdText.getText().toString());			
            }
        });  
        
        
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            	// For a ListView, the menu info is an AdapterContextMenuInfo whose position counts
            	// the header.
            	AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // The header at position 0 has no entry, so it gets no menu.
                if (adapterInfo.position == 0) {
                	return;
                }
                // Position minus one maps the list position to the adapter index, e.g. list
                // position 1 is item 0.
                String sTemp = adapter.getItem(adapterInfo.position  - 1).mainText;
                menu.setHeaderTitle(sTemp);
                
                menu.add(0, CONTEXTMENU_DELETEITEM, 0, lsr.getLocalStringWithRm("txt_delete"));
                menu.add(0, CONTEXTMENU_CANCELITEM, 0, lsr.getLocalStringWithRm("txt_cancel"));
            }
        });        
   		
	}

	/**
	 * Leaving this screen after goNext removes the wait dialog; nulling it keeps a later onStop
	 * from dismissing it again.
	 */
	@Override
	public void onStop() { 
		super.onStop();
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
	}

	
	
    /**
     * Only the delete item is handled; for cancel it returns false, and the menu simply closes.
     */
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
            boolean bEventHandled = false; 
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            
            switch (item.getItemId()) { 
                    case CONTEXTMENU_DELETEITEM: 

            			// List positions include the header view
            			int position = menuInfo.position;

                    	// A long press on list position 3 deletes adapter item 2, and its PK goes
                    	// into the statement.
                    	String removePk = adapter.getItem(position  - 1).id;
                    	String sqlstr = "delete FROM history where PK=" + removePk;
                    	hdb.execSQL(sqlstr);

                    	// Removes the same object from data1, which is the adapter's list, so the
                    	// adapter refreshes the rows.
                    	adapter.remove(data1.get(position - 1)); 
                            bEventHandled = true; 
                            break; 
            } 
            return bEventHandled; 
    } 
	

	
	/**
	 * Closing the helper releases the database it opened; nulling hdb keeps setDatabase from
	 * closing it again.
	 */
	@Override 
	public void onDestroy(){
	    super.onDestroy();
	    
	    if (hdb != null) {
	    	mHDbHelper.close();
	    	hdb = null;
	    }
	}
	
	
	/**
	 * Builds a fresh helper each call and opens a writable database after createEmptyDataBase; an
	 * IOException becomes an Error, and an SQLException is rethrown unchanged.
	 */
	private void setDatabase() {

        // goNext and onActivityResult call this again: close the database opened before
        if (hdb != null) {
        	hdb.close();
        }
        mHDbHelper = new HistoryDataBaseHelper(this);
         
        try {
        	mHDbHelper.createEmptyDataBase();
        	hdb = mHDbHelper.getWritableDatabase();
        } catch (IOException mIOException) {
               throw new Error("Unable to create database");
        } catch(SQLException sqle){
               throw sqle;
        }
	}
	
	/**
	 * A string shorter than 16 characters makes substring throw StringIndexOutOfBoundsException.
	 */
	private String funcOnlyTime(String sDateTime) {

		// Takes "HH:mm" from a "yyyy-MM-dd HH:mm..." date-time string
		return sDateTime.substring(11, 16);
	}
	
	/**
	 * The View parameter gives it the signature that an android:onClick handler needs.
	 */
	public void funcReturn(View v) {
		this.finish();
	}
	

	public void funcEdit(View v) {
		Intent intent = new Intent(getApplicationContext(), Tab52EditActivity.class);
		// The result comes back through onActivityResult with request code SUBACTIVITYEDIT.
		startActivityForResult(intent, SUBACTIVITYEDIT);
	}

	/**
	 * Takes a row's PK as a string, reads that row again, and chooses the target screen from its
	 * Typ.
	 */
	private void goNext(String id) {


		MasterDataReader mdr = new MasterDataReader(this);
		LocalStringReader lsr = new LocalStringReader(this);
		
        // Without a network it only shows a toast; no dialog is shown and no screen is started.
        if (mdr.isConnectNetwork() == false){
        	Toast.makeText(this, lsr.getLocalStringWithRm("msg_dataproblem"), Toast.LENGTH_SHORT).show();
	        return;
	    }
        
		dlg= ProgressDialog.show(this, "", lsr.getLocalStringWithRm("msg_wait"), true);

		//Open database
		setDatabase();
		
		String sql = "select PK, timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ from history Where PK =" + id + " order by PK Desc;";
		Cursor cursor = hdb.rawQuery(sql, null);
		cursor.moveToFirst();
		
		String typ = cursor.getString(6).toString();

		// The stored start station is the journey origin and the end station its destination.
		String fromIdVdv = cursor.getString(4).toString();
		String fromStation = cursor.getString(5).toString();
		
		String toIdVdv = cursor.getString(2).toString();
		String toStation = cursor.getString(3).toString();		
		
		String timestamp = cursor.getString(1).toString();		
		cursor.close();
		
		
		// Typ "T" rows are timetable searches; any other Typ asks for live departures.
		if (typ.equalsIgnoreCase("T")) {			
			// Nicht Realtime
			
			Time time = new Time("Europe/Zurich");
			time.setToNow();
			
			// Builds today's date prefix; Time.month counts from 0, hence the +1, e.g. month 0 and
			// monthDay 5 give "-01-05T".
			String dateS = String.format("%04d", time.year) + "-" + 
					String.format("%02d", time.month + 1) + "-" +
					String.format("%02d", time.monthDay) + "T";

			
			// The departure time pairs today's date with the stored time of day plus ":00"
			// seconds, and asks for 5 trips.
			String abfrage = "http://timetable.example/etravisWS/eTravisService.asmx/" +
					mdr.getMasterString("abfrage_text1") +
					"fromStationIdVDV=" + fromIdVdv + "&" +
					"toStationIdVDV=" + toIdVdv + "&" +
					"departureTime=" + dateS + funcOnlyTime(timestamp) + ":00&trips=5";
			
	    	// Extra keys are prefixed with "ch.talmelor." plus the app_name master string, and the
	    	// receiving activity must read them with the same prefix.
	    	String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
					
	    	Intent intent = new Intent(getApplicationContext(), Tab12Activity.class); 
	    	intent.putExtra(sPac + ".sWebAbfrageFromStation", fromStation); 
	    	intent.putExtra(sPac + ".sWebAbfrageToStation", toStation); 
	    	// Unlike the query, the time extra carries no seconds.
	    	intent.putExtra(sPac + ".sWebAbfrageTime", dateS + funcOnlyTime(timestamp)); 
	    	intent.putExtra(sPac + ".sWebAbfrage", abfrage);
	    	
	    	startActivity(intent);		
			
		}
		else {
			// Realtime			

	    	String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
	    	// Departures are queried for the start station only, for 10 trips, under extra keys
	    	// ending in "2".
	    	String abfrage = "http://timetable.example/eTravisWS/eTravisService.asmx/GetDepartures_RefByStation?stationIdVDV=";
	    	
	    	abfrage = abfrage + fromIdVdv + "&trips=10";
	    	
	    	Intent intent = new Intent(this, Tab32Activity.class);
			intent.putExtra(sPac + ".sWebAbfrageFromStation2",fromStation);
			intent.putExtra(sPac + ".sWebAbfrage2", abfrage);			
			startActivity(intent);
		}
	}
	
    // Inner class for creating views
    class bindData2{
            /**
             * mainText is the row's large text and also the context menu's title.
             */
            String mainText;
            String subText;
            int imageResourceId;
            /**
             * The row's PK as a string, used for clicks and deletes.
             */
            String id;
            
            /**
             * For Typ "T" the row shows the stored time as HH:mm over "start - end"; otherwise it
             * shows the start station and an empty subtext.
             */
            public bindData2(String id, String timestamp, String endIdVdv,String endStation, String startIdVdv,String StartStation, String typ) {

            	if (typ.equalsIgnoreCase("T")) {
            		mainText = funcOnlyTime(timestamp);
            		subText = StartStation + " - " + endStation;
            	}
            	else {
            		mainText = StartStation;
            		subText = "";
            	}
            			
            	imageResourceId = funcGetIcon(typ);
            	this.id = id;
            }
            
            /**
             * Looks the drawable up by name: "M" gives globe, "T" gives clock, any other Typ gives
             * busstop, ignoring case.
             */
            private int funcGetIcon(String sTyp) {

        		int res;
        		
        		if (sTyp.equalsIgnoreCase("M")) {
        			res = lsr.getResourceId("globe", "drawable");
        		}
        		else if (sTyp.equalsIgnoreCase("T")) {
        			res = lsr.getResourceId("clock", "drawable");
        		}
        		else {
        			res = lsr.getResourceId("busstop", "drawable");
        		}            	
            	
            	return res;
            }

    }
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		// Only a RESULT_OK from the edit screen reloads; finishing it without setting a result
		// returns RESULT_CANCELED.
		if (requestCode == SUBACTIVITYEDIT && resultCode == RESULT_OK) {
		
			// Clears the old data1 through the adapter before a new list and adapter replace both.
			adapter.clear();
		
			data1 = new ArrayList<bindData2>();
			
			//Open database
			setDatabase();
				
			String sql = "select PK, timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ from history order by PK Desc;";
			Cursor cursor = hdb.rawQuery(sql, null);
			cursor.moveToFirst();
			
			CharSequence list[] = new CharSequence[cursor.getCount()];
	
			for (int i = 0; i < list.length; i++) {
				list[i] = cursor.getString(2);
				
				data1.add(new bindData2(
						cursor.getString(0).toString(),
						cursor.getString(1).toString(),			
						cursor.getString(2).toString(),	
						cursor.getString(3).toString(),
						cursor.getString(4).toString(),
						cursor.getString(5).toString(),
						cursor.getString(6).toString()));
				
				cursor.moveToNext();
			}
			
			cursor.close();
	
			adapter = new MyAdapter(this, R.layout.layout52, data1);
			setListAdapter(adapter);
			
			
	        // Klick- und ContextListener anhaengen
			registerForContextMenu(listView);
	
			// The listeners are set again; they read the adapter field and so use the new adapter.
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id)  {
	
				    if (position == 0) {
				    	return;
				    }
				    TextView IdText = (TextView) v.findViewById(R.id.textView_52_id);
					goNext(IdText.getText().toString());			
	            }
	        });  
	        
	        
	        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	
	            	AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
	                if (adapterInfo.position == 0) {
	                	return;
	                }
	                String sTemp = adapter.getItem(adapterInfo.position  - 1).mainText;
	                menu.setHeaderTitle(sTemp);
	                
	                menu.add(0, CONTEXTMENU_DELETEITEM, 0, "Delete");
	                menu.add(0, CONTEXTMENU_CANCELITEM, 0, "Cancel");
	            }
	        });        
		}
	}
	

	// Class for holding views
	static class ViewHolder2{

		/**
		 * References to a row's child views, stored as the row's tag so lookups run once per
		 * inflated row.
		 */
		TextView mainText;
		TextView subText;
		TextView id;
		ImageView imageView;
	}

 

	// Class for holding views
	static class ViewHolderHeader2{

	    TextView titelText;
		TextView fromTextView;
		TextView depTextView;
	}

	
	//	Inner Class adapter
	public class MyAdapter extends ArrayAdapter<bindData2> {

	 
	    private LayoutInflater inflater;
	    private int layoutId;

	 
	    /**
	     * Passes 0 as the resource because getView inflates layoutId itself.
	     */
	    public MyAdapter(Context context, int layoutId,List<bindData2> objects) {
	        super(context, 0, objects);
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.layoutId = layoutId;
	    }
	 

	    /**
	     * Recycles convertView when given and rebinds every field, since a recycled row still
	     * shows its previous item.
	     */
	    public View getView(int position, View convertView, ViewGroup parent){
	     
	        View view;
	        ViewHolder2 holder;
	     
	        if(convertView == null){
	         
	            // Displayed first time: inflate the layout, create a view holder and 
	            // store its references as tag in the view
	            view = inflater.inflate(layoutId, parent,false);
	         
	            holder = new ViewHolder2();
	             
	            holder.mainText = (TextView) view.findViewById(R.id.textView_52_1);
	            holder.subText = (TextView) view.findViewById(R.id.textView_52_2);
	            holder.imageView = (ImageView) view.findViewById(R.id.imageView_52_1);
		        holder.id = (TextView) view.findViewById(R.id.textView_52_id);

	            view.setTag(holder);
	        }
	        else{
	         
	            // View already exists: retrieve and re-use the stored references
	            view = convertView;
	            holder = (ViewHolder2) view.getTag();
	        }
	         
	        // Fill the view whether it has been inflated or recycled
	        bindData2 data = getItem(position);
	        holder.mainText.setText(data.mainText);
	        holder.subText.setText(data.subText);
	        holder.imageView.setImageResource(data.imageResourceId); 
	        holder.id.setText(data.id);
	        
	        // The id view stays hidden; it only carries the PK for the click listener.
	        holder.id.setVisibility(View.GONE);
	        
	         
	        return view;
	    }
	}

}
