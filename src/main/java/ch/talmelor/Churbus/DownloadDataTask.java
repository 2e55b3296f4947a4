/*
 * Fetches a URL in the background and parses the response into a list whose element type depends
 * on activityType. doInBackground opens the connection, parses the body only on HTTP 200 and
 * always disconnects. Each parser walks pull-parser events and keeps the record being built in a
 * local variable: it creates the record on its start tag, fills fields from child tags through
 * nextText, and appends the record on its end tag. onPostExecute hands the list or null to the
 * listener.
 */
package ch.talmelor.Churbus;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches one URL off the UI thread and parses the XML by activityType: 12 gives Departure, 32
 * Departure2 and 99 Note. The result is null on a non-200 status, an IO error, a parse failure or
 * any other type; the listener, if any, takes it on the UI thread.
 */
public class DownloadDataTask extends AsyncTask<URL, Void, ArrayList>{
	private Activity mainActivity;
	/**
	 * Reset to null at the start of each run, so any path that skips the parsers returns null.
	 */
	private ArrayList list;
	/**
	 * Picks the parser in doInBackground; it is fixed when the task is built.
	 */
	private int activityType;
	private Listener listener;

	/**
	 * Receives the parsed list, or null when the download or the parse fails.
	 */
	public interface Listener {
		void onResult(ArrayList result);
	}
	   
	/**
	 * Without a listener, onPostExecute delivers nothing; the result can still be read through
	 * AsyncTask's get().
	 */
	public DownloadDataTask(Activity activity, int type){
		mainActivity = activity;
		activityType = type;
	}

	public DownloadDataTask(Activity activity, int type, Listener listener){
		this(activity, type);
		this.listener = listener;
	}
	@Override
	protected ArrayList doInBackground(URL... urls) {
		list = null;
		// Only the first URL is used. Calling execute with no URL throws
		// ArrayIndexOutOfBoundsException here, which none of the catches below handle.
		URL url = urls[0];
	    HttpURLConnection con = null;
	    try {
			
		    con  = (HttpURLConnection) url.openConnection();
		    con.connect();
		    
		    // Any status other than 200 skips parsing, so the result stays null.
		    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // HTTP 200
		    	InputStream in = con.getInputStream();			    	
		    	
		    	// A type other than 12, 32 or 99 matches no case, which also yields null.
		    	switch (activityType){
		    		case 12:
		    		    list = getArray12(in);
		    			break;
		    		case 32:
		    			list = getArray32(in);
		    			break;
		    		case 99:
		    			list = getArrayNote(in);
		    			break;
		    	}
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		finally{
			// Runs after success and after each caught exception.
			if (con != null) con.disconnect();
		}
		return list;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(ArrayList result) {
		super.onPostExecute(result);	
		if (listener != null) listener.onResult(result);
	}
	/**
	 * Three pieces of state track the nesting: currentData for the open Departure, detaillist for
	 * its DetailArray and detailData for the open Detail. Field tags are read only while a
	 * Departure is open. The _D tags write into detailData, so one outside a Detail element throws
	 * NullPointerException, and the catch below turns that into a null result. Public, unlike the
	 * other two parsers.
	 */
	public ArrayList<Departure> getArray12(InputStream is){
		Departure currentData = null;
		TimetableDetail detailData = null;
		ArrayList<TimetableDetail> detaillist = null;
		// Stays empty until the first Departure start tag; see the LineDirectionArray check below.
		String sTest = "";
		ArrayList<Departure> list = null;
		list = new ArrayList<Departure>();
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
		    int eventType = parser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT){
				String name;
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
											
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						
						if (name.equals("Departure")) {
							currentData = new Departure();
							sTest = "ok";
						} 
						else if (name.equals("DetailArray")){
		  			        detaillist = new ArrayList<TimetableDetail>();
		  			    } 
						else if (name.equals("Detail")) {
							detailData = new TimetableDetail();
						} 
						else if(currentData != null){
							if (name.equals("LineName")){
								// nextText leaves the parser on the field's end tag, and the
								// next() at the bottom of the loop steps past it, so field end
								// tags never reach the END_TAG case.
								currentData.setLineName(parser.nextText());
							}
							else if (name.equals("TerminalStation")){
								currentData.setTerminalStation(parser.nextText());
							}
							else if (name.equals("Departure_Process")){
								currentData.setDeparture_Process(parser.nextText());
							}
							else if (name.equals("TimeDifferential")){
								currentData.setTimeDifferential(parser.nextText());
							}
							else if (name.equals("Direction")){
								currentData.setDirection(parser.nextText());
							}
							else if (name.equals("Departure_Planned")){
								currentData.setDeparture_Planned(parser.nextText());
							}
							else if (name.equals("ArrivalTime")){
								currentData.setArrivalTime(parser.nextText());
							}
							else if (name.equals("Change")){
								currentData.setChange(parser.nextText());
							}
							else if (name.equals("Departure_Process_D")){
								detailData.setDeparture_Process_D(parser.nextText());
							}
							else if (name.equals("Departure_Planned_D")){
								detailData.setDeparture_Planned_D(parser.nextText());
							}
							else if (name.equals("LineName_D")){
								detailData.setLineName_D(parser.nextText());
							}
							else if (name.equals("Departure_Station_D")){
								detailData.setDeparture_Station_D(parser.nextText());
							}
							else if (name.equals("Direction_D")){
								detailData.setDirection_D(parser.nextText());
							}
							else if (name.equals("TerminalStation_D")){
								detailData.setTerminalStation_D(parser.nextText());
							}
							else if (name.equals("ArrivalTime_D")){
								detailData.setArrivalTime_D(parser.nextText());
							}
							else if (name.equals("ArrivalStation_D")){
								detailData.setArrivalStation_D(parser.nextText());
							}
							else if (name.equals("TravelTime_D")){
								detailData.setTravelTime_D(parser.nextText());
							}
							else if (name.equals("TimeDifferential_D")){
								detailData.setTimeDifferential_D(parser.nextText());								
							}
						}
	
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equals("Departure")){
							// A Departure is added only when its end tag is reached; a truncated
							// record is never appended.
							list.add(currentData);
							currentData = null;
						} 
						else if (name.equals("DetailArray")){
							// A DetailArray has to sit inside a Departure. Otherwise currentData
							// is null here, and the resulting exception makes the whole result
							// null.
							currentData.setDetail(detaillist);
							detailData = null;
						}
						else if (name.equals("Detail") ){
							detaillist.add(detailData);
							detailData = null;

						} else if (name.equals("LineDirectionArray") && sTest == ""){
							return null; //testen ob da einer was anderes als Dep gibt
						}
						break;
					}	
		    	eventType = parser.next();
		    }
		}
		catch (XmlPullParserException e ) { 
			list = null;
		}
		catch (IOException e){
			list = null;
		}
		catch (Exception e){
			list = null;
		}
		return list;
	}
	/**
	 * Flat version of getArray12: only Departure records with six fields, and tags outside a
	 * Departure are ignored. Only XmlPullParserException and IOException become null; any other
	 * exception leaves doInBackground uncaught.
	 */
	private ArrayList<Departure2> getArray32(InputStream is){
		Departure2 currentData = null;
		ArrayList<Departure2> list = null;
		list = new ArrayList<Departure2>();
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
		    int eventType = parser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT){
				String name;
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
											
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						
						if (name.equals("Departure")) {
							currentData = new Departure2();
						} 
						else if(currentData != null){
							if (name.equals("LineName")){
								currentData.setLineName(parser.nextText());
							}
							else if (name.equals("TerminalStation")){
								currentData.setTerminalStation(parser.nextText());
							}
							else if (name.equals("Departure_Process")){
								currentData.setDeparture_Process(parser.nextText());
							}
							else if (name.equals("TimeDifferential")){
								currentData.setTimeDifferential(parser.nextText());
							}
							else if (name.equals("Direction")){
								currentData.setDirection(parser.nextText());
							}
							else if (name.equals("Departure_Planned")){
								currentData.setDeparture_Planned(parser.nextText());
							}
						}
	
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equals("Departure")){
							list.add(currentData);
							currentData = null;
						}
						break;
					}	
		    	eventType = parser.next();
		    }
		}
		catch (XmlPullParserException e ) { 
			list = null;
		}
		catch (IOException e){
			list = null;
		}
		return list;
	}
	
	/**
	 * Message and AppUpdate elements both become Note objects with the same fields. The dates, the
	 * Android version, the Churbus value and one text per language code are read with nextText.
	 * Each record is appended on its own end tag, and a parse or IO failure discards the whole
	 * list.
	 */
	private ArrayList<Note> getArrayNote(InputStream is){
		Note currentData = null;
		ArrayList<Note> list = null;
		list = new ArrayList<Note>();
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
		    int eventType = parser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT){
				String name;
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
											
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						
						if (name.equals("Message")) {
							currentData = new Note();
						}
						else if (name.equals("AppUpdate")) {
							currentData = new Note();
						}
						else if(currentData != null){
							if (name.equals("DateFrom")){
								currentData.setDateFrom(parser.nextText());
							}
							else if (name.equals("DateTo")){
								currentData.setDateTo(parser.nextText());
							}
							else if (name.equals("AndroidVersion")){
								currentData.setAndroidVersion(parser.nextText());
							}
							else if (name.equals("Churbus")){
								currentData.setChurbus(parser.nextText());
							}
							else if (name.equals("DE")){
								currentData.setDE(parser.nextText());
							}
							else if (name.equals("EN")){
								currentData.setEN(parser.nextText());
							}
							else if (name.equals("FR")){
								currentData.setFR(parser.nextText());
							}
							else if (name.equals("IT")){
								currentData.setIT(parser.nextText());
							}
							else if (name.equals("JP")){
								currentData.setJP(parser.nextText());
							}
							else if (name.equals("RM")){
								currentData.setRM(parser.nextText());
							}
							
							
						}
	
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equals("Message")){
							list.add(currentData);
							currentData = null;
						}
						else if (name.equals("AppUpdate")){
							list.add(currentData);
							currentData = null;
						}

						break;
					}	
		    	eventType = parser.next();
		    }
		}
		catch (XmlPullParserException e ) { 
			list = null;
		}
		catch (IOException e){
			list = null;
		}
		return list;
	}
}
