/*
 * Supplies localised strings and a language index. A Boolean stored under the key sIsRumantsch in
 * the stammdaten table decides the source: when it is true, strings come from the rm_strings.txt
 * asset; otherwise they come from Android string resources looked up by name. Every funcIsRm call
 * reloads that asset, makes sure the database file exists through HistoryDataBaseHelper, opens it,
 * reads the flag and closes it again.
 */
package ch.talmelor.Churbus;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class LocalStringReader extends ContextWrapper {
	private InputStream stream;
	private Properties Property;	
	private SharedPreferences mSP;
	private HistoryDataBaseHelper oHDbHelper;
	private SQLiteDatabase odb;

	public LocalStringReader(Context base) {
		super(base);
	}
	
	/**
	 * Loads the properties before querying, so getLocalStringWithRm can read them right after this
	 * returns true. parseBoolean gives true only for "true" in any letter case; any other stored
	 * text gives false.
	 */
	public  boolean funcIsRm() {		
		
		func_openFile("rm_strings.txt");
		
		setDatabase();
		String sql = "select sValue from stammdaten where ukey= 'sIsRumantsch';";
		Cursor cursor = odb.rawQuery(sql, null);
		cursor.moveToFirst();		
		Boolean mToggleBoolean = Boolean.parseBoolean(cursor.getString(0).toString());
		cursor.close();
		odb.close();
		return mToggleBoolean;
	}

	/**
	 * The database asset is copied on first use, then opened read-write through the helper's
	 * overridden getWritableDatabase.
	 */
	private void setDatabase() {		
		oHDbHelper = new HistoryDataBaseHelper(this);

		try {
			oHDbHelper.createEmptyDataBase();				
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			odb = oHDbHelper.getWritableDatabase();
			
		}catch(SQLException sqle){
			throw sqle;
		}
	}
	
	
	/**
	 * Each call replaces Property with a new set. If the asset cannot be read, the set stays empty
	 * and every lookup returns null.
	 */
	public void func_openFile(String filename) {
		this.Property = new Properties();
		try {		 
		    stream = getAssets().open(filename);
		    Property.load(stream);
		    stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists.
	 */
	public int getResourceId(String key, String typ) {
		return getResources().getIdentifier(key, typ, getPackageName()); //R.string.xx       
	}
	
	/**
	 * The Romansh flag wins over the device locale. Otherwise the locale prefix decides: "de"
	 * gives 1, "fr" 3, "it" 4, "ja" 5, and anything else 2. Note.getNoteString uses the same
	 * numbering.
	 */
	public int getLineRowbyLanguage() {
		if (this.funcIsRm()) {
			return 6;
		} else {
			if (this.getLanguageStr().equals("de")) {
				return 1;
			} else {			
				if (this.getLanguageStr().equals("fr")) {
					return 3;
				} else {
					if (this.getLanguageStr().equals("it")) {
						return 4;
					} else {
						if (this.getLanguageStr().equals("ja")) {
							return 5;
						} else {
							return 2; // return en
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the first two characters of the locale string, for example "de_CH" gives "de".
	 */
	public String getLanguageStr() {
		Locale _lo = Locale.getDefault();
		return _lo.toString().substring(0, 2).toLowerCase();
	}
		
	
	
	/**
	 * Looks the key up as a string resource when the flag is false. Otherwise it reads the
	 * rm_strings.txt property that funcIsRm has just reloaded.
	 */
	public String getLocalStringWithRm(String key) {
		if (!this.funcIsRm()) {
			Resources res = getResources();
			int StringId = getResources().getIdentifier(key, "string", getPackageName()); //R.string.xx
			return res.getString(StringId);
		} else {
			return Property.getProperty(key);
		}
	}
	
	public void close() throws IOException {
		// func_openFile closes each stream once loaded and funcIsRm its database, so this only
		// closes the latest stream again.
		stream.close();
	}
	
}
