/*
 * Lets the user delete all history rows or only the checked ones. onCreate counts the rows to size
 * two parallel arrays: arrayPk holds each row's PK in display order, and arrayIsChecked holds a
 * 0/1 flag per row. Each row's checkbox writes its flag by position, and func_deletechecked
 * gathers the flagged PKs into one IN(...) delete. Both delete handlers reopen the database, set
 * RESULT_OK so the caller reloads, and finish; funcReturn finishes without a result.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tab52EditActivity extends ListActivity  {

	private MyAdapter adapter;

	private List<bindData2> data;

	private SQLiteDatabase hdb;
	
	private HistoryDataBaseHelper mHDbHelper;

	private AlertDialog.Builder alertDialogBuilder;
	
	private LocalStringReader lsr;
	private ListView listView;

	/**
	 * Index i holds the PK of adapter item i; the header is not counted in adapter positions.
	 */
	private String[] arrayPk;
	/**
	 * 1 means checked; Java starts every element at 0, so no row begins checked.
	 */
	private int[] arrayIsChecked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        alertDialogBuilder = new AlertDialog.Builder(Tab52EditActivity.this); 
        
        lsr = new LocalStringReader(this);
        

        // Create adapter header
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header52e, null);
         
        ViewHolderHeader2 holder_h = new ViewHolderHeader2();
        
        holder_h.titelText = (TextView) v.findViewById(R.id.textView_h52e_title);
        holder_h.btnDeleteAll = (Button) v.findViewById(R.id.button_52e_1);
        holder_h.btnDeleteChecked = (Button) v.findViewById(R.id.button_52e_2);
        
        v.setTag(holder_h);

        holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_histoty"));
        holder_h.btnDeleteAll.setText(lsr.getLocalStringWithRm("btn_deleteall"));
        holder_h.btnDeleteChecked.setText(lsr.getLocalStringWithRm("btn_deletechecked"));
        
        listView = getListView();
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
        listView.setDivider(null);
        // Added before setListAdapter, which older ListView versions require.
        listView.addHeaderView(v);

        setContentView(listView);
        
		data = new ArrayList<bindData2>();

		//Open database
		setDatabase();

		//Get Array of Id
		String sql = "select Count(PK) from history;";
		Cursor cursor = hdb.rawQuery(sql, null);
		cursor.moveToFirst();

		// COUNT returns one row even for an empty table, so the arrays may have length 0.
		arrayPk = new String[Integer.parseInt(cursor.getString(0).toString())];
		arrayIsChecked = new int[Integer.parseInt(cursor.getString(0).toString())];
		
		//Values
		sql = "select PK, timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ from history order by PK Desc;";

		cursor.close();
		cursor = hdb.rawQuery(sql, null);
		cursor.moveToFirst();
		
		CharSequence list[] = new CharSequence[cursor.getCount()];

		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getString(2);
			
			// Keeps arrayPk aligned with data, so index i refers to the same row in both.
			arrayPk[i] = cursor.getString(0).toString();

			data.add(new bindData2(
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

		adapter = new MyAdapter(this, R.layout.layout52edit, data);
		setListAdapter(adapter);

		listView.setItemsCanFocus(false);
		// Checked rows are tracked in arrayIsChecked by the checkbox listeners; the list's own
		// checked positions are never read.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}
	
	
	@Override 
	public void onDestroy(){
	    super.onDestroy();
	    
	    if (hdb != null) {
	    	mHDbHelper.close();
	    	hdb = null;
	    }
	}
	
	
	private void setDatabase() {

        // The delete actions call this again: close the database opened in onCreate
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
	
	private String funcOnlyTime(String sDateTime) {

		// Takes "HH:mm" from a "yyyy-MM-dd HH:mm..." date-time string
		return sDateTime.substring(11, 16);
	}

	/**
	 * Deletes every row, then returns RESULT_OK so the history list rebuilds itself empty.
	 */
	public void func_deleteall(View v) {

		//Open database
		setDatabase();
		
		String sql = "delete from history";
		hdb.execSQL(sql);
		
    	Intent intent = new Intent(); 
    	setResult(RESULT_OK, intent);
		
		finish();
	}

	public void funcReturn(View v) {
		this.finish();
	}
	
	
	/**
	 * Collects the PKs of flagged rows: arrayPk {"9","7","4"} with flags {1,0,1} builds "9,4," and
	 * the trailing comma is cut, giving "9,4".
	 */
	public void func_deletechecked(View v) {

		//Open database
		setDatabase();

		//Ids zum loeschen
		
		StringBuilder sb = new StringBuilder();
		String checkedPks = "";

		sb.append("");
		for(int i = 0; i < data.size(); i++) {
			if (arrayIsChecked[i] == 1) {
				sb.append(arrayPk[i] + ",");
			}
		}

		// More than one character means at least one PK and its comma were appended.
		if (sb.length() > 1) {
			checkedPks = sb.toString().substring(0, sb.length() - 1);
		}
		
		
		// With nothing checked no statement runs, but RESULT_OK is still set and the screen
		// closes.
		if (checkedPks.length() > 0) {
			String sql = "delete from history where PK in(" + checkedPks + ")";
			hdb.execSQL(sql);
		}
		
    	Intent intent = new Intent(); 
    	setResult(RESULT_OK, intent);
		
		finish();
	}
	
	
	
		

    // Inner class for creating views
    class bindData2{
            String mainText;
            String subText;
            int imageResourceId;
            String id;
            boolean checked; 
            
            /**
             * Same row text and icon rules as the history list, with checked set to false.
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
            	checked = false;
            }
            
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


	// Class for holding views
	static class ViewHolder2{

		TextView mainText;
		TextView subText;
		TextView id;
		ImageView imageView;
		CheckBox check;
	}

 

	// Class for holding views
	static class ViewHolderHeader2{

	    TextView titelText;
		TextView fromTextView;
		TextView depTextView;
		Button btnDeleteAll;
		Button btnDeleteChecked;
	}

	
	//	Inner Class adapter
	public class MyAdapter extends ArrayAdapter<bindData2> {

	 
	    private LayoutInflater inflater;
	    private int layoutId;

	 
	    public MyAdapter(Context context, int layoutId,List<bindData2> objects) {
	        super(context, 0, objects);
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.layoutId = layoutId;
	    }
	 

	    /**
	     * The position is final so the checkbox listener below can capture it.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent){
	     
	        View view;
	        ViewHolder2 holder;
	     
	        if(convertView == null){
	         
	            // Displayed first time: inflate the layout, create a view holder and 
	            // store its references as tag in the view
	            view = inflater.inflate(layoutId, parent,false);
	         
	            holder = new ViewHolder2();
	             
	            holder.mainText = (TextView) view.findViewById(R.id.textView_52e_1);
	            holder.subText = (TextView) view.findViewById(R.id.textView_52e_2);
	            holder.imageView = (ImageView) view.findViewById(R.id.imageView_52e_1);
	            holder.id = (TextView) view.findViewById(R.id.textView_52e_id);
	            holder.check = (CheckBox) view.findViewById(R.id.checkBox_52e_1);
		         
	                     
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
	        // Restores the flag from the array, since a recycled row may still show another row's
	        // check state.
	        holder.check.setChecked(arrayIsChecked[position] == 1);

	        holder.id.setVisibility(View.GONE);
	        
	        
	        // A new listener replaces the old one on every bind, so a recycled checkbox writes to
	        // the current position, e.g. index 2, not the row it showed before.
	        holder.check.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                  CheckBox checkBox = (CheckBox) v;
	                  if (checkBox.isChecked())
	                  {
	                            arrayIsChecked[position] = 1;
	                  }
	                  else
	                  {
	                            arrayIsChecked[position] = 0;
	                  }
	            } 
	      });	        
	        
	        
	        return view;
	    }
	}

}
