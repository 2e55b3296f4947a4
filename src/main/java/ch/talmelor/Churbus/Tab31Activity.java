/*
 * Shows the bus stops picked out by a SQL fragment passed in the starting intent, lets the user
 * narrow them by name, and opens the departure screen for a tapped stop. onCreate and func_search1
 * both query the station table through db, map each row into bindData and hand the list to
 * MyAdapter. Each item click goes to goSearch, which records the choice in the history database
 * opened by setDatabase and starts Tab32Activity with a departures query URL. The wait dialog
 * opened in goSearch is dismissed in onStop, and onDestroy closes both databases.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Tab31Activity extends ListActivity {
	private AlertDialog.Builder alertDialogBuilder;
	private DataBaseHelper mDbHelper;
	private SQLiteDatabase db;
	// History
	private View v1;
	private SQLiteDatabase hdb;
	private HistoryDataBaseHelper mHDbHelper;
	// ProgressBar
	private ProgressDialog dlg = null;
	// Variable
	private ListView listView;
	/**
	 * SQL fragment appended directly after the station table name in every query; func_search1
	 * checks whether it starts with " WHERE" to choose between WHERE and AND for the name filter.
	 */
	private String strValue;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alertDialogBuilder = new AlertDialog.Builder(this);

		mDbHelper = new DataBaseHelper(this);
		db = mDbHelper.getWritableDatabase();

		LocalStringReader lsr = new LocalStringReader(this);

		// Header
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Get View
		View v = inflater.inflate(R.layout.headersearch, null);
		// Get ViewHolder
		ViewHolderHeader holder_h = new ViewHolderHeader();
		holder_h.titelText = (TextView) v.findViewById(R.id.textView_hs_title);

		// Setting View => ViewHolder
		v.setTag(holder_h);

		holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_busstopoverview"));
		// Add Header
		listView = getListView();
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		listView.setDivider(null);
		// The header holds the search field and is added before any adapter is set, which older
		// ListView versions require; it takes list position 0.
		listView.addHeaderView(v);

		setContentView(listView);

		// The search field is part of the header layout, so it can only be found after the header
		// has been added and the content view set.
		this.mEditText = (EditText) this.findViewById(R.id.editText_search);
		this.mEditText.addTextChangedListener(
			new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// Every edit re-runs the query with typ 0, which leaves the keyboard open;
					// focus and the cursor position at the end of the text are then set again.
					func_search1(v1,0);
					mEditText.requestFocus();
					mEditText.setSelection(s.length());
				}
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			}
		);

		Intent intent = getIntent();

		// MasterProvider ermitteln
		MasterDataReader mdr = new MasterDataReader(this);
		// Extra keys are prefixed with this name built from master data, and Tab32Activity builds
		// the same prefix to read the extras that goSearch passes.
		String sPac = "ch.talmelor." + mdr.getMasterString("app_name");

		strValue = intent.getStringExtra(sPac + ".sSql");
		// Update Cursor
		List<bindData> data = new ArrayList<bindData>();
		String sql = "select * from station" + strValue + " order by Name;";
		Cursor cursor = db.rawQuery(sql, null);

		// Start iterating from the first record
		cursor.moveToFirst();

		// The loop runs once per cursor row, so an empty result gives an empty list and an empty
		// adapter.
		CharSequence[] list = new CharSequence[cursor.getCount()];

		// Loop the Cursor
		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getString(2);
			// Column 15 becomes the hidden id, column 2 the shown name, and column 14 an image
			// file name turned into a drawable name, e.g. "Bus.png" becomes "s_bus".
			data.add(new bindData(cursor.getString(15).toString(), cursor
					.getString(2).toString(), lsr.getResourceId(
					("s_"+cursor.getString(14).toString().replace(".png", "").toLowerCase()),
					"drawable")));
			// Go to Next record
			cursor.moveToNext();
		}

		cursor.close();

		// Selektierte Daten anzeigen
		MyAdapter adapter = new MyAdapter(this, R.layout.layout31,data);
		setListAdapter(adapter);
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					goSearch(parent, v, position, id);
				}
			}
		);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses the wait dialog shown by goSearch once the next screen covers this one, and
		// drops the reference so a later stop does nothing.
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (db != null) {
			mDbHelper.close(db);
			db = null;
		}

		// SQL close
		if (hdb != null) {
			mHDbHelper.close();
			hdb = null;
		}
	}

	/**
	 * Reuses recycled rows through a ViewHolder stored in the row's tag, inflating the layout and
	 * looking up the three child views only for new rows.
	 */
	public class MyAdapter extends ArrayAdapter<bindData> {
		private LayoutInflater inflater;
		private int layoutId;

		public MyAdapter(Context context, int layoutId, List<bindData> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// convertViews are null point when screen appear
				// create convertView
				convertView = inflater.inflate(layoutId, parent,	false/* pass false */);

				// create ViewHolder and loading control into Viewholder
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView.findViewById(R.id.titletextview31);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageview31);
				holder.idTextView = (TextView) convertView.findViewById(R.id.idtextview31);
				// set ViewHolder into convertView
				convertView.setTag(holder);
			} else {
				// convertView is not null point
				// load ViewHolder from convertView
				holder = (ViewHolder) convertView.getTag();
			}

			// get data from getItem(position)
			bindData data = getItem(position);

			// update convertView value from data
			holder.titleTextView.setText(data.title);
			holder.imageView.setImageResource(data.imageResourceId);
			// The station id is written to a hidden view so goSearch can read it back from the
			// clicked row.
			holder.idTextView.setText(data.id);
			holder.idTextView.setVisibility(View.GONE);

			return convertView;
		}

	}

	static class ViewHolderHeader {
		TextView titelText;
		TextView fromTextView;
		TextView depTextView;
		TextView timeTextView;
		TextView toTextView;
	}

	static class ViewHolder {
		TextView titleTextView;
		TextView idTextView;
		ImageView imageView;
		TextView titelText;
	}

	class bindData {
		String title;
		String id;
		int imageResourceId;

		public bindData(String id, String title, int irid) {
			this.id = id;
			this.title = title;
			this.imageResourceId = irid;
		}
	}

	/**
	 * Ignores the header, shows a toast when there is no network, and otherwise records the tapped
	 * stop in history and opens Tab32Activity with a departures query for its id.
	 */
	public void goSearch(AdapterView<?> parent, View v, int position, long id) {
		// Position 0 is the header view
		if (position < 1) {
			return;
		}
		// Daten über Internet neu holen
		// Online-Verbindung überprüfen
		MasterDataReader mdr = new MasterDataReader(this);
		LocalStringReader lsr = new LocalStringReader(this);

		if (mdr.isConnectNetwork() == false) {
			// keine Netzverbindung
			Toast.makeText(Tab31Activity.this,
					lsr.getLocalStringWithRm("msg_dataproblem"),
					Toast.LENGTH_SHORT).show();
		} else {
			dlg = ProgressDialog.show(
					Tab31Activity.this,
					"",
					lsr.getLocalStringWithRm("msg_wait"),
					true);
			// Id and name are read from the clicked row's views, not from the adapter data.
			TextView IdText = (TextView) v.findViewById(R.id.idtextview31);
			TextView StationText = (TextView) v.findViewById(R.id.titletextview31);

			// SQL öffnen
			setDatabase();

			// Timezone muss gesetzt sein!!!
			Time time = new Time("Europe/Zurich");
			time.setToNow();

			// Time.month is zero-based, hence the +1; the result has the form yyyy-MM-ddTHH:mm,
			// e.g. month 2 and hour 7 give -03- and T07.
			String sTime = String.format("%04d", time.year) + "-"
			+ String.format("%02d", time.month+1) + "-"
			+ String.format("%02d", time.monthDay) + "T";

			sTime = sTime + String.format("%02d", time.hour) + ":"
			+ String.format("%02d", time.minute);

			// The tapped stop is stored as the start station with empty end fields and type 'S';
			// single quotes are doubled so a name such as a'b stays inside its SQL literal.
			String sqlstr = "insert into history (timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ)";
			sqlstr = sqlstr + " values('" + sTime + "', ";
			sqlstr = sqlstr + "'','', ";
			sqlstr = sqlstr + "'" + IdText.getText().toString().replace("'", "''")  + "',";
			sqlstr = sqlstr + "'" + StationText.getText().toString().replace("'", "''") + "'";
			sqlstr = sqlstr + ",'S');";

			// The insert is skipped when no history database could be opened.
			if (hdb != null)
			hdb.execSQL(sqlstr);

			String abfrage = ("http://departures.example/eTravisWS/eTravisService.asmx/GetDepartures_RefByStation?stationIdVDV=");
			// Appends the stop id and asks for ten trips; Tab32Activity downloads this URL in the
			// background.
			abfrage = abfrage + IdText.getText().toString() + "&trips=10";

			// MasterProvider ermitteln
			String sPac = "ch.talmelor." + mdr.getMasterString("app_name");

			// Next Activity
			Intent intent = new Intent(getApplicationContext(), Tab32Activity.class);
			intent.putExtra(sPac + ".sWebAbfrageFromStation2", StationText.getText().toString());
			intent.putExtra(sPac + ".sWebAbfrage2", abfrage);


			startActivity(intent);
		}
	}

	/**
	 * A new helper is built on each call and any earlier handle is closed first; an IOException
	 * while creating the database becomes an Error, and an SQLException is rethrown unchanged.
	 */
	private void setDatabase() {
		mHDbHelper = new HistoryDataBaseHelper(this);
		if (hdb != null) hdb.close();
		hdb = null;
		try {
			mHDbHelper.createEmptyDataBase();
			hdb = mHDbHelper.getWritableDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {
			throw sqle;
		}
	}

	// Return Button zurück
	public void funcReturn(View v) {
		finish();
	}

	// Search Button
	public void func_search(View v) {
		func_search1(v,1);
	}

	/**
	 * typ 1 comes from the search button and hides the soft keyboard first; typ 0 comes from
	 * typing. The query matches the one in onCreate, with the name filter added only for non-empty
	 * input, e.g. an empty fragment and input Post give select * from station WHERE Name
	 * like'%Post%' order by Name;.
	 */
	public void func_search1(View v, int typ) {
		if (typ == 1){
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}

		EditText editText = (EditText) findViewById(R.id.editText_search);

		String searchString = editText.getText().toString();
		// Ersetzte ' mit ''
		searchString = searchString.replace("'", "''");

		String sql = "select * from station" + strValue;
		if (searchString.length() > 0) {
			if (strValue.startsWith(" WHERE")) {
				sql = sql + " AND Name like'%" + searchString + "%'";
			} else {
				sql = sql + " WHERE Name like'%" + searchString + "%'";
			}
		}
		sql = sql + " order by Name";
		sql = sql + ";";

		List<bindData> data = new ArrayList<bindData>();
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		CharSequence[] list = new CharSequence[cursor.getCount()];
		LocalStringReader lsr = new LocalStringReader(this);

		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getString(2);
			data.add(new bindData(cursor.getString(15).toString(), cursor
					.getString(2).toString(), lsr.getResourceId(
					("s_"+cursor.getString(14).toString().replace(".png", "").toLowerCase()),
					"drawable")));
			cursor.moveToNext();
		}

		cursor.close();

		MyAdapter adapter = new MyAdapter(this, R.layout.layout31,data);
		setListAdapter(adapter);
		// A new adapter replaces the old one, and the click listener is set again so taps still
		// reach goSearch.
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					goSearch(parent, v, position, id);
				}
			}
		);
	}

}
