/*
 * Runs the app's five-tab main screen and sets up the two databases behind it. onCreate calls
 * forceNewDb(true) on DataBaseHelper and opens and closes its writable database, then opens the
 * history database through setDatabase, resets four route keys in the stammdaten table and builds
 * the tabs with titles from LocalStringReader. The history handle hdb is shared state:
 * funcSetMasterdata queries it directly, so setDatabase has to run before any call to it.
 * onDestroy closes both helpers, and a back-key press ends the activity at once.
 */
package ch.talmelor.Churbus;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.IOException;

/**
 * Hauptprogramm (Steuert das Tab Interface)
 */
public class BusAppActivity extends TabActivity implements View.OnClickListener,
		TabHost.OnTabChangeListener {

	private SQLiteDatabase db;
	private SQLiteDatabase hdb;
	private TabHost tabHost;
	private DataBaseHelper mDbHelper;
	private HistoryDataBaseHelper mHDbHelper;
	private ProgressDialog dlg = null;
	LocalStringReader lsr;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = new DataBaseHelper(this);
		mDbHelper.forceNewDb(true);
		// The writable database is opened and closed straight away, so whatever the helper does on
		// first open happens before any tab runs; the field still holds the closed handle.
		db = mDbHelper.getWritableDatabase();
		db.close();

		// This must come before the funcSetMasterdata calls below, because funcSetMasterdata calls
		// rawQuery on hdb before its null check.
		setDatabase();

		// Resource speichern
		funcSetMasterdata("sFromVDV", "");
		funcSetMasterdata("sFromStation", "");
		funcSetMasterdata("sToVDV", "");
		funcSetMasterdata("sToStation", "");
		// The reader has to exist before initTabs, which reads the tab titles from it and then
		// closes it.
		lsr = new LocalStringReader(this);
		setContentView(R.layout.main);

		tabHost = getTabHost(); // The activity TabHost

		initTabs();
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			mDbHelper.close(db);
			db = null;
		}

		if (hdb != null) {
			mHDbHelper.close();
			hdb = null;
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Ruecksprung zum System erzwingen
		boolean bConsumed = false;
		// Only the key-down of the back key finishes the activity; every other event, including
		// the matching key-up, goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			bConsumed = true;
		} else {
			bConsumed = super.dispatchKeyEvent(event);
		}
		return bConsumed;
	}

	/**
	 * Upsert on stammdaten keyed by ukey. A select counts the rows for sField, then an insert or
	 * an update is chosen. For example, "sFromVDV" with no row inserts ("sFromVDV", ""), and a
	 * second call updates that row. The update binds the value first and the key second, the
	 * reverse of the insert.
	 */
	public void funcSetMasterdata(String sField, String sValue) {

		String q = "select sValue from stammdaten where ukey= ?;";
		Cursor cur = hdb.rawQuery(q, new String[] { sField });
		Object[] args;
		if (cur.getCount() == 0) {
			q = "insert into stammdaten(ukey,sValue) values(?,?)";
			args = new Object[] { sField, sValue };
		} else {
			q = "update stammdaten set sValue= ?  where ukey= ?";
			args = new Object[] { sValue, sField };
		}
		cur.close();
		if (hdb != null) {
			hdb.execSQL(q, args);
		}
	}

	/**
	 * Adds Tab1 to Tab5 in order, so tab index 0 is the timetable tab. Each tab gets its activity
	 * intent, a title looked up by the key "tabN_titel" and an icon. The reader is closed after
	 * the fifth title, and an IOException from closing is only printed.
	 */
	protected void initTabs() {
		Resources res = getResources(); // Resource object to get Drawables

		// TAB1 Zeittafel Tab
		Intent intent = new Intent().setClass(this, Tab1Activity.class);

		String sTemp = lsr.getLocalStringWithRm("tab1_titel");
		TabHost.TabSpec spec = tabHost
				.newTabSpec("Tab1")
				.setIndicator(sTemp,
						res.getDrawable(R.drawable.ic_tab_clock))
				.setContent(intent);
		tabHost.addTab(spec);

		// TAB2 Tarif-Tab
		intent = new Intent().setClass(this, Tab2Activity.class);
		sTemp = lsr.getLocalStringWithRm("tab2_titel");
		spec = tabHost
				.newTabSpec("Tab2")
				.setIndicator(sTemp,
						res.getDrawable(R.drawable.ic_tab_squigle))
				.setContent(intent);
		tabHost.addTab(spec);

		// TAB3 Haltestellen-Tab
		intent = new Intent().setClass(this, Tab3Activity.class);
		sTemp = lsr.getLocalStringWithRm("tab3_titel");
		spec = tabHost
				.newTabSpec("Tab3")
				.setIndicator(sTemp,
						res.getDrawable(R.drawable.ic_tab_busstop))
				.setContent(intent);
		tabHost.addTab(spec);

		// TAB4 Police/Zoll-Tab
		intent = new Intent().setClass(this, Tab4Activity.class);
		sTemp = lsr.getLocalStringWithRm("tab4_titel");
		spec = tabHost.newTabSpec("Tab4")
				.setIndicator(sTemp, res.getDrawable(R.drawable.ic_tab_globe))
				.setContent(intent);
		tabHost.addTab(spec);

		// TAB5 Settings-Tab
		intent = new Intent().setClass(this, Tab5Activity.class);
		sTemp = lsr.getLocalStringWithRm("tab5_titel");
		spec = tabHost
				.newTabSpec("Tab5")
				.setIndicator(sTemp, res.getDrawable(R.drawable.ic_tab_more))
				.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
		try {
			lsr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTabChanged(String tabId) {

	}

	@Override
	public void onClick(View arg0) {
		Toast.makeText(this, "aaa", Toast.LENGTH_SHORT).show();
	}

	// Open the HistoryDatabase
	private void setDatabase() {
		// Opens the history database. An IOException from createEmptyDataBase becomes an Error,
		// and an SQLException is rethrown, so the activity never goes on with hdb left null.
		mHDbHelper = new HistoryDataBaseHelper(this);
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

}
