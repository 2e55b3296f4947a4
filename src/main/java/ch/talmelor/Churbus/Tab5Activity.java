/*
 * Shows a settings list with three navigation rows and one header row that carries a toggle, whose
 * state is kept in the stammdaten table of the history database. onCreate opens that database,
 * loads the sIsRumantsch flag into mToggleBoolean, builds the rows and hands them to MyAdapter,
 * which uses the flag to choose between two header layouts, so the flag must be loaded before the
 * adapter is set. func_clickline and the two toggle handlers take the tapped view: the first reads
 * the row's hidden id to open the next screen, the others write the toggle state back to the
 * table.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Pagina 5
 * 
 * InfoText
 * HistoryDate
 * WebSite
 * Rumantsch 
 */
public class Tab5Activity extends ListActivity
{

	private AlertDialog.Builder alertDialogBuilder;
	
	private Boolean mToggleBoolean;
	
	// DataBase Romantsch
	private HistoryDataBaseHelper mHDbHelper;
	private SQLiteDatabase hdb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Strings to Local Language
		LocalStringReader lsr = new LocalStringReader(this);

		String sTemp;

		alertDialogBuilder = new AlertDialog.Builder(this);
		
		setDatabase();

		// Reads the stored flag from the first result row; Boolean.parseBoolean gives true only
		// for the text "true" in any letter case, and false for anything else.
		String sql = "select sValue from stammdaten where ukey= 'sIsRumantsch';"; // not injection 

		Cursor cursor = hdb.rawQuery(sql, null);

		cursor.moveToFirst();

		mToggleBoolean = Boolean.parseBoolean(cursor.getString(0).toString());

		cursor.close();


		// Ids "1" to "3" match the branches in func_clickline; the id "0" row is the header that
		// isEnabled reports as not clickable.
		List<bindData> data = new ArrayList<bindData>();

		sTemp = lsr.getLocalStringWithRm("txt_info");
		data.add(new bindData("1", sTemp));

		sTemp = lsr.getLocalStringWithRm("txt_histoty");
		data.add(new bindData("2", sTemp));

		sTemp = lsr.getLocalStringWithRm("txt_website");
		data.add(new bindData("3", sTemp));

		data.add(new bindData("0", "Rumantsch"));


		//  bound data to element 
		ListView listView = getListView();
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setDivider(null);


		// The list view itself becomes the whole content of the screen.
		setContentView(listView);

		// MyAdapter passes 0 to its superclass as the resource because getView inflates layoutId
		// itself.
		MyAdapter adapter = new MyAdapter(this,  R.layout.layout5, data);
		setListAdapter(adapter);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if (hdb != null) {

			// close 
			mHDbHelper.close();
			hdb = null;
		}

	}


	// set database to system
	private void setDatabase() {

		// open history database
		mHDbHelper = new HistoryDataBaseHelper(this);
		// The database is prepared before it is opened for writing; an IOException is turned into
		// an Error, which ends the activity instead of running with hdb null.
		try {
			mHDbHelper.createEmptyDataBase();
			hdb = mHDbHelper.getWritableDatabase();

		} catch (IOException e) {

			throw new Error("Unable to create database");

		} catch (SQLException sqle) {

			throw sqle;
		}
	}



	public void func_clickline(View v) {

		Intent intent = null;

		// getView writes the row id into this hidden TextView, so a tap on "1" opens the info
		// screen, "2" the history screen and "3" the website, but only if a network connection is
		// reported; otherwise a short message is shown.
		TextView idText = (TextView) v.findViewById(R.id.layout51_id);
		String sId = idText.getText().toString();

		if (sId.equals("1")){

			intent = new Intent(getApplicationContext(), Tab51Activity.class);
			startActivity(intent);

		}else if (sId.equals("2")) {

			intent = new Intent(getApplicationContext(), Tab52Activity.class);
			startActivity(intent);

		}else if (sId.equals("3")) {

			// read from master data
			MasterDataReader mdr = new MasterDataReader(this);

			// read first time text 
			LocalStringReader lsr = new LocalStringReader(this);

			// is connect web site 
			if (!mdr.isConnectNetwork()) {

				Toast.makeText(this, lsr.getLocalStringWithRm("msg_dataproblem"), Toast.LENGTH_SHORT).show();

			}else {

				intent = new Intent(getApplicationContext(), Tab53Activity.class);
				startActivity(intent);
			}

		}
	}

	public void func_set_rumantsch(View v){

		LocalStringReader lsr = new LocalStringReader(this);


		// The shared builder is reconfigured and shown on each tap, so every toggle change pops up
		// a new notice dialog.
		alertDialogBuilder.setNeutralButton("OK",null);
		alertDialogBuilder.setMessage(lsr.getLocalStringWithRm("msg_changeromansch"));

		ToggleButton tb = (ToggleButton) v.findViewById(R.id.toggle52);

		Boolean bOK = tb.isChecked();

		mToggleBoolean = bOK;

		tb.setChecked(mToggleBoolean);

		alertDialogBuilder.show();

		String sqlstr;

		// Stores "true" or "false", the same text that onCreate parses back at the next start.
		sqlstr = "update stammdaten set sValue = '" + bOK.toString() + "'" + " where ukey= " + "'sIsRumantsch'";

		hdb.execSQL(sqlstr); 
	}

	public void func_set_rumantsch_2(View v){

		LocalStringReader lsr = new LocalStringReader(this);


		alertDialogBuilder.setNeutralButton("OK",null);
		alertDialogBuilder.setMessage(lsr.getLocalStringWithRm("msg_changeromansch"));

		// Same steps as func_set_rumantsch, for the toggle in the other header layout.
		ToggleButton tb = (ToggleButton) v.findViewById(R.id.toggle53);

		Boolean bOK = tb.isChecked();

		mToggleBoolean = bOK;

		tb.setChecked(mToggleBoolean);

		alertDialogBuilder.show();

		String sqlstr;

		sqlstr = "update stammdaten set sValue = '" + bOK.toString() + "'" + " where ukey= " + "'sIsRumantsch'";

		hdb.execSQL(sqlstr); 

	}	

	// no action
	public void func_go_info(View v) {}

	// no action
	public void func_go_history(View v) {}

	// no action
	public void func_go_website(View v) {}


	class bindData {

		String id5;
		String text5;

		public bindData(String id5, String text5){

			this.id5 = id5;

			this.text5 = text5;

		}
	}


	public class MyAdapter extends ArrayAdapter<bindData> {

		private LayoutInflater inflater;

		private int layoutId;


		public MyAdapter(Context context, int layoutId, List<bindData> objects) {

			super(context, 0, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		@Override
		public boolean isEnabled(int position) {

			// Only the row built with id "0" is disabled, which makes it the header.
			return getItem(position).id5 != "0";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Layouts are chosen only when a row view is first inflated: with the flag true,
			// linearLayout53 is the visible header and linearLayout52 the hidden one, and the
			// reverse when false, so a later flag change does not re-pick them for existing views.
			if (convertView == null) {

				convertView = inflater.inflate(layoutId, parent, false);

				holder = new ViewHolder();
				// find view (find by id)
				holder.layoutView51 = (LinearLayout) convertView.findViewById(R.id.linearLayout51);
				holder.text51 = (TextView) convertView.findViewById(R.id.layout51_text);
				holder.id51 = (TextView) convertView.findViewById(R.id.layout51_id);

				if (Tab5Activity.this.mToggleBoolean) { 

					holder.layoutView52 = (LinearLayout) convertView.findViewById(R.id.linearLayout53);

					holder.text52 = (TextView) convertView.findViewById(R.id.layout53_text);

					holder.layoutView52_out = (LinearLayout) convertView.findViewById(R.id.linearLayout52);

				}else {

					holder.layoutView52 = (LinearLayout) convertView.findViewById(R.id.linearLayout52);

					holder.text52 = (TextView) convertView.findViewById(R.id.layout52_text);

					holder.layoutView52_out = (LinearLayout) convertView.findViewById(R.id.linearLayout53);

				}

				convertView.setTag(holder);

			} else{

				holder= (ViewHolder)convertView.getTag();
			}

			bindData data = getItem(position);

			// separator
			if (!isEnabled(position))
			{

				// sHeader
				holder.layoutView52.setVisibility(View.VISIBLE);
				holder.layoutView52_out.setVisibility(View.GONE);

				holder.text52.setText(data.text5);	
				holder.text52.setVisibility(View.VISIBLE);

				// ListView
				holder.layoutView51.setVisibility(View.GONE);
				holder.text51.setVisibility(View.GONE);
				holder.id51.setVisibility(View.GONE); 

				if (Tab5Activity.this.mToggleBoolean) { 

					// The toggle is looked up in the whole activity, not in convertView.
					holder.tb52 = (ToggleButton) Tab5Activity.this.findViewById(R.id.toggle53);

				}else {

					holder.tb52 = (ToggleButton) Tab5Activity.this.findViewById(R.id.toggle52);

				}

			}else {

				// ListView
				holder.layoutView51.setVisibility(View.VISIBLE);
				holder.layoutView52_out.setVisibility(View.GONE);

				holder.text51.setVisibility(View.VISIBLE);
				holder.text51.setText(data.text5);

				holder.id51.setText(data.id5);
				holder.id51.setVisibility(View.GONE); 

				// sHeader
				holder.layoutView52.setVisibility(View.GONE);

			}

			return convertView;
		}
	}

	/**
	 * Holds the looked-up child views and is stored as the row view's tag, so recycled rows skip
	 * the findViewById calls.
	 */
	static class ViewHolder {

		// for list line
		LinearLayout layoutView51;
		TextView	 text51;
		TextView	 id51;

		// for header
		LinearLayout layoutView52_out;
		LinearLayout layoutView52;
		TextView	 text52;
		ToggleButton tb52;

	}	

}
