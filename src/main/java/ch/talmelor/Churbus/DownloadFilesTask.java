/*
 * Downloads one XML document over HTTP on a background thread and turns it into a list of
 * departures. doInBackground opens the first URL and, only on a 200 response, hands the body to
 * one of two pull-parser methods chosen by the activityType given to the constructor. getArray12
 * builds Departure objects that carry nested TimetableDetail lists, while getArray32 builds flat
 * Departure2 objects. Network, protocol and parse errors end in a null result rather than a thrown
 * exception. The pre- and post-execute hooks only defer to AsyncTask.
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
 * The result type is a raw ArrayList, so it holds Departure items when activityType is 12 and
 * Departure2 items when it is 32, and whoever reads it must cast to match.
 */
public class DownloadFilesTask extends AsyncTask<URL, Void, ArrayList> {
	private Activity mainActivity;
  	/**
  	 * Selects the parser in doInBackground: 12 picks getArray12 and 32 picks getArray32. Any other
  	 * value skips parsing, so the task returns null even on a successful download.
  	 */
  	private int activityType;

	public DownloadFilesTask(Activity activity, int activityType) {
		this.mainActivity = activity;
		this.activityType = activityType;
	}
  
	/**
	 * Holds the last run's result and is also what doInBackground returns.
	 */
	private ArrayList list = null;
	@Override
  	protected ArrayList doInBackground(URL... urls) {
    	// Reset first so that a failed or non-200 run returns null instead of a list left over
    	// from an earlier run.
    	list = null;
    	InputStream in = null;
    	HttpURLConnection con = null;    	

	    // Only the first URL is fetched; any further URLs passed to execute are ignored.
	    URL url = urls[0];
	    try {
	      con = (HttpURLConnection) url.openConnection();
	      con.connect();
	      // getResponseCode reads the status line. Any code other than 200, for example 404 or
	      // 500, falls through and leaves list null.
	      int statusCode = con.getResponseCode();
	      
	      if (statusCode == HttpURLConnection.HTTP_OK) {	      
	        	in = con.getInputStream();  
	        	// Neither parser closes the stream; the connection is released by disconnect in
	        	// the finally block.
	        	switch (this.activityType) {
		 			case 12: list = getArray12(in);  
		 					break;	            
		 			case 32: list = getArray32(in); 
		 			 		break;	 			 			
	        	}  				
	      }      
	    } catch (MalformedURLException e) {
	      // URL, protocol and I/O failures are only logged, so the caller sees them as a null
	      // result.
	      e.printStackTrace();
	    } catch (ProtocolException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	      // Runs on success and on failure alike; con is still null only if openConnection itself
	      // threw.
	      if (con != null) {
	        con.disconnect();
	      }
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
  	}
  	
  	
  	
    /**
     * Walks the pull-parser events as a small state machine. currentData is the Departure being
     * filled, detaillist the current DetailArray, and detailData the current Detail. Start tags
     * create these holders or copy an element's text into them. End tags attach each finished
     * object to its parent. For example, Departure > LineName "1" > DetailArray > Detail >
     * LineName_D "2" yields one Departure with line name "1" and one detail whose line name is
     * "2". Any exception turns the whole result into null.
     */
    public ArrayList<Departure> getArray12(InputStream is) {
  	  // Marker that switches from the initial empty value to "ok" once a Departure start tag has
  	  // been seen. The LineDirectionArray check reads it.
  	  String sTest = "";
      ArrayList<Departure> list = new ArrayList<Departure>();
      ArrayList<TimetableDetail> detaillist = null;
      XmlPullParser parser = Xml.newPullParser();
      Departure currentData = null;
      TimetableDetail detailData = null;      
      try {
          // A null encoding lets the parser detect the encoding from the XML declaration or byte
          // order.
          parser.setInput(is, null);
          int eventType = parser.getEventType();
          while (eventType != XmlPullParser.END_DOCUMENT) {
              String tag = null;
              switch (eventType) {
              case XmlPullParser.START_DOCUMENT:                
                  break;
              case XmlPullParser.START_TAG:
                  tag = parser.getName();
                  if (tag.equals("Departure")) {
                      currentData = new Departure();  sTest = "ok";
                  } else {
                      if (tag.equals("DetailArray")) {
                          detaillist = new ArrayList<TimetableDetail>();
                      } else {
                          if (tag.equals("Detail")) {
                              detailData = new TimetableDetail();
                          } else {  
                              // Field tags are only read while a Departure is open; outside one
                              // they are skipped. Tags ending in _D write into detailData, so they
                              // must sit inside a Detail element.
                              if (currentData!=null) {
                                  if (tag.equals("LineName")) {
                                      // nextText returns the element's text and leaves the parser
                                      // on that element's end tag. The following parser.next()
                                      // moves past it, so the END_TAG branch never sees field
                                      // names.
                                      currentData.setLineName(parser.nextText());
                                  } else {
                                      if (tag.equals("TerminalStation")) {
                                          currentData.setTerminalStation(parser.nextText());
                                      } else {
                                          if (tag.equals("Departure_Process")) {
                                              currentData.setDeparture_Process(parser.nextText());
                                          } else {
                                              if (tag.equals("TimeDifferential")) {
                                                  currentData.setTimeDifferential(parser.nextText());
                                              } else {
                                                  if (tag.equals("Direction")) {
                                                      currentData.setDirection(parser.nextText());
                                                  } else {
                                                      if (tag.equals("Departure_Planned")) {
                                                          currentData.setDeparture_Planned(parser.nextText());
                                                      } else {
                                                          if (tag.equals("ArrivalTime")) {
                                                              currentData.setArrivalTime(parser.nextText());
                                                          } else {
                                                              if (tag.equals("Change")) {
                                                                  currentData.setChange(parser.nextText());
                                                              } else {
                                                                  if (tag.equals("Departure_Process_D")) {
                                                                      detailData.setDeparture_Process_D(parser.nextText());
                                                                  } else {
                                                                      if (tag.equals("Departure_Planned_D")) {
                                                                          detailData.setDeparture_Planned_D(parser.nextText());
                                                                      } else {
                                                                          if (tag.equals("LineName_D")) {
                                                                              detailData.setLineName_D(parser.nextText());
                                                                          } else {
                                                                              if (tag.equals("Departure_Station_D")) {
                                                                                  detailData.setDeparture_Station_D(parser.nextText());
                                                                              } else {
                                                                                  if (tag.equals("Direction_D")) {
                                                                                      detailData.setDirection_D(parser.nextText());
                                                                                  } else {
                                                                                      if (tag.equals("TerminalStation_D")) {
                                                                                          detailData.setTerminalStation_D(parser.nextText());
                                                                                      } else {
                                                                                          if (tag.equals("ArrivalTime_D")) {
                                                                                              detailData.setArrivalTime_D(parser.nextText());
                                                                                          } else {
                                                                                              if (tag.equals("ArrivalStation_D")) {
                                                                                                  detailData.setArrivalStation_D(parser.nextText());
                                                                                              } else {
                                                                                                  if (tag.equals("TravelTime_D")) {
                                                                                                      detailData.setTravelTime_D(parser.nextText());
                                                                                                  } else {
                                                                                                      if (tag.equals("TimeDifferential_D")) {
                                                                                                          detailData.setTimeDifferential_D(parser.nextText());
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              }
                                                                          }
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }          
                  break;
              case XmlPullParser.END_TAG:
                  tag = parser.getName();
                  if (tag.equals("Departure")) {
                      // A Departure is added whether or not it had a DetailArray; without one its
                      // detail list is simply never set.
                      list.add(currentData);
                      currentData = null;
                  } else {	                  
	                      if (tag.equals("DetailArray")) { 
			                      // Hands the whole detail list to the enclosing Departure. A new
			                      // DetailArray start tag creates a fresh list, so departures do
			                      // not share one.
			                      currentData.setDetail(detaillist);
			                      detailData = null;
	                      } else { 
		                      if (tag.equals("Detail")) {
		                    	  // Each closed Detail is appended to the current DetailArray list
		                    	  // in document order.
		                    	  detaillist.add(detailData);
		                    	  detailData = null;
		                      } else {
		                          // If a LineDirectionArray closes before any Departure has
		                          // started, the method returns null at once instead of an empty
		                          // list. For example, a response holding only an empty
		                          // LineDirectionArray gives null.
		                          if (tag.equals("LineDirectionArray")) {
		                           	if (sTest=="") { return null; }
		                           }
		                   	  }
	                      }		                  
	                  }
              }
              eventType = parser.next();
          }
      } catch (XmlPullParserException e) {
          list = null;
      } catch (IOException e) {
          list = null;
      }
  	  catch (Exception e) {
          list = null;
      }
      return list;
  	}
    
    
    
  /**
   * Flat variant of getArray12 for Departure2: it reads six fields per Departure and has no detail
   * level. Only parser and I/O errors are caught here, and either one makes the result null.
   */
  private ArrayList<Departure2> getArray32(InputStream is) {
	      ArrayList<Departure2> list = new ArrayList<Departure2>();
	      XmlPullParser parser = Xml.newPullParser();
	      Departure2 currentData = null;
	      try {
	          parser.setInput(is, null);
	          int eventType = parser.getEventType();
	          while (eventType != XmlPullParser.END_DOCUMENT) {
	              String tag = null;
	              switch (eventType) {
	              case XmlPullParser.START_DOCUMENT:
	                  break;
	              case XmlPullParser.START_TAG:
	                  tag = parser.getName();
	                  if (tag.equals("Departure")) {
	                      currentData = new Departure2();
	                  } else {
	                      // Tags met outside a Departure element are ignored, and so are unknown
	                      // tags inside one.
	                      if (currentData!=null) {
	                          if (tag.equals("LineName")) {
	                              currentData.setLineName(parser.nextText());
	                          } else {
	                              if (tag.equals("TerminalStation")) {
	                                  currentData.setTerminalStation(parser.nextText());
	                              } else {
	                                  if (tag.equals("Departure_Process")) {
	                                      currentData.setDeparture_Process(parser.nextText());
	                                  } else {
	                                      if (tag.equals("TimeDifferential")) {
	                                          currentData.setTimeDifferential(parser.nextText());
	                                      } else {
	                                          if (tag.equals("Direction")) {
	                                              currentData.setDirection(parser.nextText());
	                                          } else {
	                                              if (tag.equals("Departure_Planned")) {
	                                                  currentData.setDeparture_Planned(parser.nextText());
	                                              }
	                                          }
	                                      }
	                                  }
	                              }
	                          }
	                      }
	                  }
	                  break;
	              case XmlPullParser.END_TAG:
	                  tag = parser.getName();
	                  // A Departure joins the list only when its end tag is reached, so a document
	                  // cut off mid-element loses that last entry or fails with a parse error.
	                  if (tag.equals("Departure")) {
	                      list.add(currentData);
	                      currentData = null;
	                  }
	                  break;
	              }
	              eventType = parser.next();
	          }
	      } catch (XmlPullParserException e) {            
	          list = null;
	      } catch (IOException e) {
	          list = null;
	      }
	      return list;
  	} 
    
}
