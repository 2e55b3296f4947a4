/*
 * Lets the user pick a start stop, a destination stop and a departure time, then opens
 * Tab12Activity with a timetable query URL built from them. The chosen stops persist as key/value
 * rows in the stammdaten table of the history database, read and written through funcGetMasterdata
 * and funcSetMasterdata on hdb. For that reason onCreate and func_search call setDatabase before
 * touching stammdaten. The two station pickers report back through onActivityResult, and the swap
 * button exchanges the stored pair. At start, two XML feeds are fetched in the background, and
 * each note whose date window contains the current time raises an alert dialog.
 */
package ch.talmelor.Churbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@SuppressWarnings({ "deprecation", "unused" })
public class Tab1Activity extends Activity {
	   
    // Shared by every alert on this screen; each show() builds a new dialog from the button and
    // message set just before it.
    private AlertDialog.Builder alertDialogBuilder;
    private SharedPreferences mSP;
    // Parsed from the string preference sIsRumantsch: only the exact value "true" gives true, and
    // a missing preference gives false.
    private Boolean bRm;
    // History database handle; setDatabase closes and reopens it, and every stammdaten and history
    // access goes through it.
    private SQLiteDatabase hdb;
    // Opened and closed inside isSearchNotCorrect on each call.
    private SQLiteDatabase db;
    private HistoryDataBaseHelper mHDbHelper;
    private DataBaseHelper mDbHelper;
    // Shown by func_search while Tab12Activity starts, and dismissed in onStop.
    private ProgressDialog dlg = null;
    // Zurich zone, used for the picker default, the query date and the parsing of feed note times.
    private TimeZone tz;
    // Request codes that tell the two station pickers apart in onActivityResult.
    private static final int SUBACTIVITYFROM = 1;
    private static final int SUBACTIVITYTO = 2;
    // Assigned only in func_change_add_end and onActivityResult; onCreate works with locals of the
    // same names.
    TextView titelbusstopFrom;
    TextView titelbusstopTo;
    // Starts as the localized update question; the feed callbacks overwrite it with the text of
    // each note they show.
    private String updMsg;
    // Feed URL read by the next func_AppVersionMessage or func_SBCMessage call.
    private String strValue;
    private String txtOK;
    // Passed to Note.getNoteString to choose the note text for the current language.
    private int languageNo;
    

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A fixed zone keeps times in line with the timetable whatever zone the device uses.
		tz = TimeZone.getTimeZone("Europe/Zurich");
		
		// datenbank setzen
		setDatabase();
		// language Text
		LocalStringReader lsr = new LocalStringReader(this);
		languageNo = lsr.getLineRowbyLanguage();
		
		alertDialogBuilder = new AlertDialog.Builder(this);		
        mSP = PreferenceManager.getDefaultSharedPreferences(this);
		String sIsRumantsch = mSP.getString("sIsRumantsch", "false");	
		bRm = sIsRumantsch.equals("true")?true:false;

        
		setContentView(R.layout.layout1);
        TextView tTitle = (TextView) findViewById(R.id.textView_1_title);
		TextView titelView1_1 =(TextView)this.findViewById(R.id.titelView1_1);
		TimePicker timeP = (TimePicker) findViewById(R.id.timePicker1_1);
		
		// The picker starts at the current Zurich time; for example, 14:05 in Zurich shows 14:05
		// even on a device set to another zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(tz);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		timeP.setIs24HourView(true);
		// setHour and setMinute exist from API 23; older devices use the deprecated setters with
		// the same meaning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timeP.setHour(hour);
			timeP.setMinute(minute);
		}else{
			timeP.setCurrentHour(hour);
			timeP.setCurrentMinute(minute);
		}

        
		TextView titelView1_2 =(TextView)this.findViewById(R.id.titelView1_2);

		
		TextView titelbusstopFrom =(TextView)this.findViewById(R.id.txtView1_busstopFrom);
		TextView titelbusstopTo =(TextView)this.findViewById(R.id.txtView1_busstopTo);
		       
		        
		tTitle.setText("");
		titelView1_1.setText(lsr.getLocalStringWithRm("txt_from"));
		// Restores the last saved stop; funcGetMasterdata gives an empty string when none was
		// saved, so the label is blank.
		titelbusstopFrom.setText(funcGetMasterdata("sFromStation"));		
		
		titelView1_2.setText(lsr.getLocalStringWithRm("txt_to"));
		titelbusstopTo.setText(funcGetMasterdata("sToStation"));

		updMsg = lsr.getLocalStringWithRm("txt_appupdatequestion");
		txtOK = lsr.getLocalStringWithRm("txt_ok");
		// The reader is closed only after the strings needed later have been copied into fields.
		try {
			lsr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		//Appversion
		strValue = "http://deploy.busapp.example/etravis/mobile/appversioncontroll.xml"; 
		// Both checks read the strValue field, so it must be set before each call. Each call
		// starts its download and returns; the check runs when the download ends.
		func_AppVersionMessage();
		
        //SBC-Meldung
		strValue = "http://deploy.busapp.example/etravis/mobile/sbcmessage.xml"; 
		func_SBCMessage();

    }
    
	@Override
	public void onStop() {
		super.onStop();
        // dlg is set only by func_search, so this is skipped otherwise; clearing it makes a second
        // onStop do nothing.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
	}

    
	// Returns true only when the stop pair matches the fixed PoisID rule chosen by Typ (1 or 2);
	// any other Typ, or an empty stop id, gives false. Each VDV id is looked up in station, and
	// the PoisID is read from column 1 of the first matching row.
	public Boolean isSearchNotCorrect(int Typ,String sTempFromVDV,String sTempToVDV) {

	    mDbHelper = new DataBaseHelper(this);
	    db = mDbHelper.getWritableDatabase();
			Boolean Check1 = false;
			Boolean Check2 = false;
			if ((!sTempFromVDV.equalsIgnoreCase("")) &&
					(!sTempToVDV.equalsIgnoreCase(""))) {
		        String strValue = " WHERE StationIdVDV=?";
		        String sql = "select * from station" + strValue + ";";
		        Cursor cursor = db.rawQuery(sql, new String[] { sTempFromVDV });
				cursor.moveToFirst();
				String sStartPoisID = cursor.getString(1);
				cursor.close();

		        cursor = db.rawQuery(sql, new String[] { sTempToVDV });
				cursor.moveToFirst();
				String sEndPoisID = cursor.getString(1);
				cursor.close();

				if (Typ == 1) {
	            // Typ 1 holds when the start is one of four fixed PoisIDs and the destination is a
	            // Line2 station outside the excluded list.
	            if ((sStartPoisID.equals("268")) || (sStartPoisID.equals("270")) || (sStartPoisID.equals("274")) || (sStartPoisID.equals("299"))) {
						Check1 = true;
	            }	            
			      strValue = " WHERE Line2=1 AND PoisID Not IN (276,268,299,275,274,270,271,264,273,290,265,266,267) AND PoisID =" + sEndPoisID;
	            sql = "select * from station" + strValue + ";";
	            cursor = db.rawQuery(sql, null);
	            int RecordCount = cursor.getCount();
	            cursor.close();
	            // Exactly one matching row is required; zero rows, or two or more, leave Check2
	            // false.
	            if (RecordCount == 1 ) {
						 Check2 = true;
	            }
	          }
				else if (Typ == 2) {
					// Typ 2 holds when the start is one of four fixed PoisIDs and the destination
					// is one of seven others.
					if ((sStartPoisID.equals("267")) || (sStartPoisID.equals("266")) || (sStartPoisID.equals("265")) || (sStartPoisID.equals("264"))) {
						Check1 = true;
					}	            
					if ((sEndPoisID.equals("268")) || (sEndPoisID.equals("270")) || (sEndPoisID.equals("274")) || (sEndPoisID.equals("299")) ||
							(sEndPoisID.equals("271")) || (sEndPoisID.equals("275")) || (sEndPoisID.equals("276"))) {
						Check2 = true;
					}
				}
			
			}
	        
		    // The database is closed before returning, so each call opens its own handle.
		    if (db != null) {
		    	mDbHelper.close(db);
		    	db = null;
		    }	


		    	
		    	
		       if (Check1  && Check2) {
		    	    return (true);
		       }
		       else {
		    	    return (false);
		       }
		    
	}
	
	

	// Search button handler. Checks run in a fixed order and the first failing one shows its toast
	// and ends the call: missing start, missing destination, the Typ 1 rule, the Typ 2 rule, then
	// the network. Only when all pass is the search saved to history and Tab12Activity started.
	public void func_search(View v) {
        String sTempFromStation = funcGetMasterdata("sFromStation");
        String sTempToStation = funcGetMasterdata("sToStation");
		String sTempFromVDV = funcGetMasterdata("sFromVDV");
		String sTempToVDV = funcGetMasterdata("sToVDV");
		
		MasterDataReader mdr = new MasterDataReader(this);
		mdr.setIsAfterChangeDate();
		int isAfterChangeDate = mdr.isAfterChangeDate;

		LocalStringReader lsr = new LocalStringReader(this);
		// Both rule checks run before the empty tests; with an empty id isSearchNotCorrect returns
		// false without querying.
		Boolean isCheck1 = isSearchNotCorrect(1,sTempFromVDV,sTempToVDV);
		Boolean isCheck2 = isSearchNotCorrect(2,sTempFromVDV,sTempToVDV);
		if (sTempFromVDV.equalsIgnoreCase("")) {
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_choosestart"), Toast.LENGTH_SHORT).show();
		}
		else if (sTempToVDV.equalsIgnoreCase("")) {
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_chooseend"), Toast.LENGTH_SHORT).show();
		}
		else if (isCheck1) {
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_SearchNotCorrect1"), Toast.LENGTH_LONG).show();
		}
		else if (isCheck2) {
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_SearchNotCorrect2"), Toast.LENGTH_LONG).show();
		}
		else {
	        if (!mdr.isConnectNetwork()) {
				Toast.makeText(this, lsr.getLocalStringWithRm("msg_dataproblem"), Toast.LENGTH_SHORT).show();
				return;
			}

        // Stays up until onStop, when Tab12Activity covers this screen.
        dlg = ProgressDialog.show(this, "", lsr.getLocalStringWithRm("msg_wait"), true);
	        

        // The date is today in Zurich; only the hour and minute come from the picker, so dateS
        // here is just the date followed by T.
        Calendar gc = new GregorianCalendar();
		gc.setTimeZone(tz);
        gc.getTime();
        
        String dateS = String
        .format("%04d", gc.get(GregorianCalendar.YEAR))
        + "-"
        + String
        .format("%02d", (gc.get(GregorianCalendar.MONTH) + 1))
        + "-"
        + String.format("%02d", gc.get(GregorianCalendar.DAY_OF_MONTH))
        + "T";

        TimePicker timeP = (TimePicker) findViewById(R.id.timePicker1_1);        
		int hour;
		int minute;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hour = timeP.getHour();
			minute = timeP.getMinute();
		}else{
			hour = timeP.getCurrentHour();
			minute = timeP.getCurrentMinute();
		}
	    

		// Setting only the hour and minute keeps today's date.
		gc.set(GregorianCalendar.HOUR_OF_DAY, hour);
		gc.set(GregorianCalendar.MINUTE, minute);

		// Reopens hdb just before the history insert.
		setDatabase();
        // save webabfrage and starttime
        String sTime = String
        .format("%04d", gc.get(GregorianCalendar.YEAR))
        + "-"
        + String
        .format("%02d", (gc.get(GregorianCalendar.MONTH) + 1))
        + "-"
        + String.format("%02d", gc.get(GregorianCalendar.DAY_OF_MONTH))
        + "T";

        // Appends HH:mm; for example, a picker time of 7:05 gives a value ending in T07:05.
        sTime = sTime + String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", gc.get(GregorianCalendar.MINUTE));


        // Stores the search with the fixed type 'T'; when hdb is null the insert is skipped and
        // the search still goes ahead.
        String sqlstr = "insert into history (timeStamp, EndStationIdVDV,EndStationName,StartStationIdVDV,StartStationName,Typ)";
        sqlstr = sqlstr + " values(?, ?, ?, ?, ?, 'T');";
        if (hdb != null)
        hdb.execSQL( sqlstr, new Object[] { sTime, sTempToVDV, sTempToStation, sTempFromVDV, sTempFromStation });

        // dateS now becomes the full query URL; the master-data text abfrage_text1 comes before
        // the parameters, departureTime gets the date, HH:mm and ":00", and trips is fixed at 5.
        dateS = "http://anzeigen.busapp.example/etravisWS/eTravisService.asmx/"+mdr.getMasterString("abfrage_text1")
		        + "fromStationIdVDV=" + sTempFromVDV
		        + "&"
		        + "toStationIdVDV=" + sTempToVDV
		        + "&"
		        + "departureTime=" + dateS + String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", gc.get(GregorianCalendar.MINUTE)) + ":00&trips=5";
        // Extra keys carry a prefix built from app_name; Tab12Activity must read them under the
        // same prefix.
        String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
        Intent intent = new Intent(getApplicationContext(),
                Tab12Activity.class);
        intent.putExtra(sPac + ".sWebAbfrageFromStation", sTempFromStation);
        intent.putExtra(sPac + ".sWebAbfrageToStation", sTempToStation);
        // Display form dd. MM. yyyy HH:mm, so 7:05 ends in "07:05".
        intent.putExtra(sPac + ".sWebAbfrageTime", String.format("%02d", gc.get(GregorianCalendar.DAY_OF_MONTH)) + ". " +
                String.format("%02d", (gc.get(GregorianCalendar.MONTH) + 1)) + ". " +
                String.format("%04d", gc.get(GregorianCalendar.YEAR)) + " " +
                String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) + ":" +
                String.format("%02d", gc.get(GregorianCalendar.MINUTE)));
        intent.putExtra(sPac + ".sWebAbfrage", dateS);
        startActivity(intent);
    }	         


    }

	// Returns the value stored for the key, or an empty string when no row exists; with duplicate
	// keys the first row wins. Needs hdb to be open.
	public String funcGetMasterdata(String sField)
	{
		String sqlstr = "select sValue from stammdaten where ukey= ?;";
		Cursor cursor = this.hdb.rawQuery(sqlstr, new String[] { sField });
		if (cursor.getCount() == 0)
		{
			sqlstr = "";				
		}
		else
		{
			cursor.moveToFirst();		
			sqlstr = cursor.getString(0);
		}
		cursor.close();			
		return sqlstr;			
	}

	// Upsert: inserts when no row has the key, otherwise updates every row that has it. The value
	// is bound, so any text, including an empty string, is stored as given.
	public void funcSetMasterdata(String sField,String sValue)
	{				
		String sqlstr = "select sValue from stammdaten where ukey= ?;";
		Cursor cursor = hdb.rawQuery(sqlstr, new String[] { sField });
		Object[] bindArgs;
		if (cursor.getCount() == 0)
		{
			sqlstr = "insert into stammdaten(ukey,sValue) values(?, ?)";
			bindArgs = new Object[] { sField, sValue };
		}		 
		else	
		{
			sqlstr = "update stammdaten set sValue= ?  where ukey= ?";
			bindArgs = new Object[] { sValue, sField };
		}
		if (hdb != null)
		{
			hdb.execSQL( sqlstr, bindArgs );
		}		
		cursor.close();		
	}


    // Recreates the helper and reopens hdb on each call, closing the previous handle first so only
    // one stays open. createEmptyDataBase runs before the open, and an IOException is rethrown as
    // an Error that is not caught in this class.
    private void setDatabase() {
        /* Check if the database exists!
         * if not create the empty database slots for the
         * favorites and for the History.
         */
		mHDbHelper = new HistoryDataBaseHelper(this);
        if (hdb != null) hdb.close();
        hdb = null;
        try {
        	mHDbHelper.createEmptyDataBase();
        	hdb = mHDbHelper.getWritableDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
    }
    /* 
     * Button to choose the start station
     */

    public void func_add_start(View v) {
    	MasterDataReader mdr = new MasterDataReader(this);
    	// The sFromVDV extra carries a WHERE clause that Tab11Activity uses to filter its list;
    	// here it is every station with a non-empty Icon.
    	String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
        Intent intent = new Intent(getApplicationContext(),
                Tab11Activity.class);
        intent.putExtra(sPac + ".sFromVDV", " WHERE Icon <> ''");
        try {
        	startActivityForResult(intent, SUBACTIVITYFROM);   
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
			alertDialogBuilder.setNeutralButton("OK", null);
			// The message shown is the application context's toString.
			alertDialogBuilder.setMessage(this.getApplicationContext().toString());
			alertDialogBuilder.show();
		}        
    }

    /* 
     * Button to choose the destination station
     */

    public void func_add_end(View v) {
		String sTempFromVDV = funcGetMasterdata("sFromVDV");
		// The destination can only be picked once a start exists.
		if (sTempFromVDV.equalsIgnoreCase(""))
		{
			LocalStringReader lsr = new LocalStringReader(this);
			Toast.makeText(this, lsr.getLocalStringWithRm("msg_choosestart"), Toast.LENGTH_SHORT).show();
			try {
				lsr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			MasterDataReader mdr = new MasterDataReader(this);
			String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
			Intent intent = new Intent(getApplicationContext(),
	                Tab11Activity.class);
	        // The filter also leaves out the chosen start; single quotes are doubled so the id
	        // stays one SQL literal, e.g. O'X becomes 'O''X'.
	        intent.putExtra(sPac + ".sFromVDV", " WHERE Icon <> '' And StationidVDV <>'" +sTempFromVDV.replace("'", "''")+  "'");
	        try {
	        	startActivityForResult(intent, SUBACTIVITYTO);   
	        }
	        catch (Exception ex) {
	            System.out.println(ex.toString());
				alertDialogBuilder.setNeutralButton("OK", null);
				alertDialogBuilder.setMessage("Error");
				alertDialogBuilder.show();
			}    
		}
    }

    /* 
     * Ausgangsort und Zielort tauschen
     */

    public void func_change_add_end(View v) {

        String sTempFromStation = funcGetMasterdata("sFromStation");
        String sTempToStation = funcGetMasterdata("sToStation");
		String sTempFromVDV = funcGetMasterdata("sFromVDV");
		String sTempToVDV = funcGetMasterdata("sToVDV");
		// Nothing happens until a destination has been set.
		if (!sTempToVDV.equalsIgnoreCase("")) {
			titelbusstopFrom =(TextView)this.findViewById(R.id.txtView1_busstopFrom);
			titelbusstopTo =(TextView)this.findViewById(R.id.txtView1_busstopTo);

			// All four values are read before any write, so the labels and stammdaten both receive
			// the exchanged pair without overwriting each other.
			titelbusstopFrom.setText(sTempToStation);
			titelbusstopTo.setText(sTempFromStation);

			funcSetMasterdata("sToStation", sTempFromStation);
			funcSetMasterdata("sToVDV", sTempFromVDV);
			funcSetMasterdata("sFromStation", sTempToStation);
			funcSetMasterdata("sFromVDV", sTempToVDV);

		}
    }
 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		titelbusstopFrom =(TextView)this.findViewById(R.id.txtView1_busstopFrom);
		titelbusstopTo =(TextView)this.findViewById(R.id.txtView1_busstopTo);		
		// A new start clears the destination, because the destination picker's filter was built
		// from the previous start.
		if (requestCode == SUBACTIVITYFROM) {
			if (resultCode == RESULT_OK)
			{
		    	CharSequence strID = data.getCharSequenceExtra("returnID");
		    	CharSequence strStation = data.getCharSequenceExtra("returnStation");

				titelbusstopFrom.setText(strStation.toString());

				String sTempFromStation = strStation.toString();	
				String sTempFromVDV = strID.toString();				
				titelbusstopTo.setText("");


				funcSetMasterdata("sFromStation", sTempFromStation);
				funcSetMasterdata("sFromVDV", sTempFromVDV);
				
				funcSetMasterdata("sToStation", "");
				funcSetMasterdata("sToVDV", "");
			}
				
		}
		else if (requestCode == SUBACTIVITYTO) {
			// no data when the selection was cancelled
			if (data != null)
			{
				// Only the presence of data is checked here, not resultCode.
				CharSequence strID = data.getCharSequenceExtra("returnID");
		    	CharSequence strStation = data.getCharSequenceExtra("returnStation");				
				// The start is read back from stammdaten to refresh its label.
				String sTempFromStation = funcGetMasterdata("sFromStation");				
				titelbusstopFrom.setText(sTempFromStation);
				
				titelbusstopTo.setText(strStation.toString());
				
				String sTempToStation = strStation.toString();
				String sTempToVDV = strID.toString();
				funcSetMasterdata("sToStation", sTempToStation);
				funcSetMasterdata("sToVDV", sTempToVDV);
			}
				
			}
	}

	/* 
     * SBC-Message
     */


	@SuppressWarnings("rawtypes")
	public void func_SBCMessage() {

		
		// Each note whose window contains the current time and whose churbus flag is "1" shows its
		// own dialog, so several matching notes give several dialogs.
		getAsyncURLStream(strValue, new DownloadDataTask.Listener() {
			public void onResult(ArrayList list) {
		
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						Note sbcNote = (Note) list.get(i);     	        	
						// A positive value means now is after the note's start; a negative value
						// means now is before its end.
						int compareFrom = compairTime(sbcNote.getDateFrom());

						int compareTo = compairTime(sbcNote.getDateTo());
						String churbus = sbcNote.getChurbus();
				
						if (compareFrom > 0 && compareTo < 0 && "1".equals(churbus)) {
				        	updMsg = sbcNote.getNoteString(languageNo);
							alertDialogBuilder.setNeutralButton(txtOK, null);
							alertDialogBuilder.setMessage(updMsg);
							alertDialogBuilder.show();	 
						}
					}         	
				}		
			}
		});
	}
	
	
	/* 
     * Appversion
     */


	@SuppressWarnings("rawtypes")
	public void func_AppVersionMessage() {
		
		// Installed version, compared with the version each note names.
		final String sVersion = "2.0.3";

		getAsyncURLStream(strValue, new DownloadDataTask.Listener() {
			public void onResult(ArrayList list) {
		
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						Note versionNote = (Note) list.get(i);     	        	
						int compareFrom = compairTime(versionNote.getDateFrom());

						int compareTo = compairTime(versionNote.getDateTo());
						Boolean bAppVersionOK = true;				
					    // A feed version newer than the installed one marks the app as outdated;
					    // for example, "2.0.10" against "2.0.3" compares 10 with 3 and gives a
					    // positive value, while "2.0.3" gives 0 and shows nothing.
					    if (compareVersion(versionNote.getAndroidVersion(), sVersion) > 0) {
					    	bAppVersionOK = false;
					    }
						if (compareFrom > 0 && compareTo < 0 && bAppVersionOK == false) {
				        	updMsg = versionNote.getNoteString(languageNo);
							alertDialogBuilder.setNeutralButton(txtOK, null);
							alertDialogBuilder.setMessage(updMsg);
							alertDialogBuilder.show();	 
						}
					}         	
				}		
			}
		});
	}

	// Compares dotted versions part by part, so "2.1" is newer than "2.0.3". Only the digits of a
	// part count; a missing part, or a missing version, counts as 0.
	static int compareVersion(String sA, String sB) {
		// The split is on a literal dot, because split takes a regex.
		String[] a = (sA == null ? "" : sA).split("\\."), b = sB.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Non-digits are dropped, so "3b" counts as 3 and "b" counts as 0.
			String sPartA = i < a.length ? a[i].replaceAll("\\D", "") : "";
			String sPartB = i < b.length ? b[i].replaceAll("\\D", "") : "";
			int iDiff = Integer.compare(sPartA.isEmpty() ? 0 : Integer.parseInt(sPartA), sPartB.isEmpty() ? 0 : Integer.parseInt(sPartB));
			if (iDiff != 0) {
				return iDiff;
			}
		}
		return 0;
	}

	// Returns a positive value when now is after the given time, a negative one when before, and 0
	// when equal; text not in yyyy-MM-dd'T'HH:mm:ss form returns -1.
	public int compairTime(String dateInString) {

		// Parsed in the Zurich zone of the timetable, whatever zone the device uses.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");		
		sdf.setTimeZone(tz);
		// Returning -1 on a parse failure makes the compareFrom > 0 test fail, so that note is not
		// shown.
		int result = -1;
		Date date;
		try {
			date = sdf.parse(dateInString);
		} catch (ParseException e) {
			return (result);
		}
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);

		// Calendar.compareTo compares instants, so the zones of the two calendars do not affect
		// the result.
		result = cal1.compareTo(cal2);
		return (result);
	}	


	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getAsyncURLStream(String urlSt, DownloadDataTask.Listener listener){

	    try {			
			DownloadDataTask t = new DownloadDataTask(this, 99, listener);
			URL url = new URL(urlSt);
			// execute() returns at once; the listener takes the list on the UI thread when the
			// download ends. Any failure gives null, and the callers then show nothing.
			t.execute(url);
		} catch (MalformedURLException e) {
			;
		} catch (IOException e) {
			;
		} catch (Exception e) {
			;
		}
	}	
	

    
}
