/*
 * Reads settings from the master_data.txt asset into Properties at construction, and
 * getMasterString looks them up by key. The asset stream stays open until close() is called. The
 * class also reports whether a network is connected and sets a public 0/1 flag by comparing the
 * current time with a fixed cutoff.
 */
package ch.talmelor.Churbus;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

public class MasterDataReader extends ContextWrapper {
	private InputStream stream;
	private Properties Property;
	/**
	 * Stays 0 until setIsAfterChangeDate is called.
	 */
	public int isAfterChangeDate;
	
	public MasterDataReader(Context base) {
		super(base);
		func_openFile("master_data.txt");
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	public Boolean isConnectNetwork() {
		ConnectivityManager cm =
	    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni!= null)
		{
		    if (ni != null && ni.isConnected()) 
		    { 
		    	if (cm.getActiveNetworkInfo().isConnected()) {
		    		return true;
		    	} else {
		    		return false;
		    	}
		    }
		    else
		    {
		    	return false;		    	
		    }
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Unlike LocalStringReader, this leaves the stream open after loading; close() closes the one
	 * from the latest call.
	 */
	public void func_openFile(String filename) {
		this.Property = new Properties();
		try {		 
		    stream = getAssets().open(filename);
		    Property.load(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getResourceId(String key, String typ) {
		return getResources().getIdentifier(key, typ, getPackageName()); //R.string.xx       
	}
	
	public String getLanguageStr() {
		Locale _lo = Locale.getDefault();
		return _lo.toString().substring(0, 2).toLowerCase();
	}
		
	public String getMasterString(String key) {
		return Property.getProperty(key);
	}
	
	/**
	 * cal1 starts from the current time, and set does not touch the millisecond field, so that
	 * carries over into the comparison. compareTo returns 0 or more when now is at or after the
	 * cutoff, which gives 1.
	 */
	public void setIsAfterChangeDate() {
		Calendar rightNow = Calendar.getInstance();
		
		Calendar cal1 = Calendar.getInstance();
		cal1.set(2016, 9, 1,0,0,0);
				
		int diff = (rightNow.compareTo(cal1));  
	   if (diff >= 0) //Check if rightNow is on or after 01/10/2016  
	   {  
		   this.isAfterChangeDate = 1;
	   } 
	   else
	   {
		   this.isAfterChangeDate = 0;
	   }
		
	}	
	
	public void close() throws IOException {
		stream.close();
	}
	
}
