/*
 * Shows the legs of one connection as a scrolling list under a summary header. onCreate reads the
 * query time, the from and to stations and a serialized list of TimetableDetail from the launching
 * Intent. It fills the header and turns each TimetableDetail into a bindData row, resolving the
 * line icon through LocalStringReader. MyAdapter then fills a layout13 row per entry, reusing
 * views through ViewHolder. Localized labels are read once into fields that every row shares.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Tab13Activity extends ListActivity {
	
	/**
	 * Set in onCreate and also read by bindData.funcGetIcon, so rows can only be built after
	 * onCreate has created it.
	 */
	private LocalStringReader lsr;
	private ListView listView;
	/**
	 * These label fields are filled in onCreate before the adapter exists, and getView writes the
	 * same text into every row.
	 */
	private String lblDestination;
	private String lblArrTime;
	private String lblDepTime;
	private String lblTimeTableDeparture;
	private AlertDialog.Builder alertDialogBuilder;
    private ProgressDialog dlg = null;
    private String AbfrageZeitString;
	private String FromStationString;
	private String ToStationString;

/**
 * Not static, because funcGetIcon needs the enclosing activity's lsr.
 */
class bindData
 {
     String departtime;
     String arrtime;
     int imageResourceId;
     String destination;
     String departstation;
     String arrstation;
     String ttdeparttime;
     
     public bindData(String departtime, String arrtime, String depstation, String arrstation, String destination, String line, String ttdeparttime) {
         super();
         this.departtime = departtime;
         this.arrtime = arrtime;
         this.destination = destination;
         this.departstation = depstation;
         this.arrstation = arrstation;
         // The icon id is resolved once per row here rather than on every getView call.
         this.imageResourceId = funcGetIcon(line);
         this.ttdeparttime = ttdeparttime;
     }
     /**
      * Turns a line name into a drawable name and looks it up, e.g. "Linie 3 (Ortsbus)" becomes
      * "Linie 3" and then "line_3". A null name passes both equals checks and throws at the first
      * replace.
      */
     private int funcGetIcon(String sLine) {
    	int iIcon = 0;
    	String sTemp;
    	// Two line names have no number, so they map to the fixed drawables line_N and line_E.
    	if ("Nachtbus".equals(sLine)) {
    		iIcon = lsr.getResourceId("line_N","drawable");
    	}
    	else {
    		if ("dr Bus vu Chur".equals(sLine)) {
    			iIcon = lsr.getResourceId("line_E","drawable");
    		}
    		else {
    			sTemp = sLine.replace(" (Ortsbus)","");
    			sTemp = sTemp.replace(" (Sommer)","");
    			sTemp = sTemp.replace(" (Ortsbus)","");
    			sTemp = sTemp.replace(" (Winter)","");
    			sTemp = sTemp.replace("Linie ","line_");
    			iIcon = lsr.getResourceId(sTemp,"drawable");
    		}
    	}
    	
		return iIcon;
     }
 }


static class ViewHolderHeader
{
 TextView fromTextView;
 TextView toTextView;
 TextView timeTextView;
 TextView titelText;
}

static class ViewHolder
{
 TextView depTimeTextView;
 TextView arrTimeTextView;
 TextView depStationTextView;
 TextView arrStationTextView;
 TextView labelDestinationTextView;
 TextView destinationStationTextView;
 TextView labelArrTimeTextView;
 TextView labelDepTimeTextView;
 ImageView imageView;
 TextView line;
 TextView lblTimeTableDeparture;
 TextView ttdepTimeTextView;
}

public class MyAdapter extends ArrayAdapter<bindData>
{

 //Declare all holder view and data which will be assigned
 //by the adapter constructor.
 private LayoutInflater inflater;
 private int layoutId;

 public MyAdapter(Context context, int layoutId, List<bindData> objects) {
   // The resource id 0 is passed because getView inflates layoutId itself and never relies on the
   // base class to create rows.
   super(context, 0, objects);
   inflater = (LayoutInflater) context.getSystemService(
     Context.LAYOUT_INFLATER_SERVICE);

   //Since every row has the same layout, we just have to remember
   //the layout id.
   this.layoutId = layoutId;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
   View view;
   ViewHolder holder;
   // A null convertView means a new row: it is inflated and its child views are looked up once and
   // cached in the tag. A recycled row is assumed to come from this adapter, so its tag is cast
   // back to ViewHolder.
   if (convertView == null) {
     // Passing parent with attachToRoot false applies the row layout's parameters while leaving
     // the ListView to attach the row itself.
     view = this.inflater.inflate(this.layoutId, parent, false);

     //Since findViewById is an expensive operation, we use the
     //ViewHolder pattern, and save it in the view's tag.
     holder = new ViewHolder();
     holder.depTimeTextView = (TextView) view.findViewById(R.id.textView_13_4);
     holder.arrTimeTextView = (TextView) view.findViewById(R.id.textView_13_7);
     holder.depStationTextView = (TextView) view.findViewById(R.id.textView_13_5);
     holder.arrStationTextView = (TextView) view.findViewById(R.id.textView_13_8);
     holder.destinationStationTextView = (TextView) view.findViewById(R.id.textView_13_2);
     holder.labelDestinationTextView = (TextView) view.findViewById(R.id.textView_13_1); 
     holder.labelArrTimeTextView = (TextView) view.findViewById(R.id.textView_13_6); 
     holder.labelDepTimeTextView = (TextView) view.findViewById(R.id.textView_13_3); 
     holder.imageView = (ImageView) view.findViewById(R.id.imageView_13_1);
     holder.lblTimeTableDeparture = (TextView) view.findViewById(R.id.textView_13_lblTT);
     holder.ttdepTimeTextView = (TextView) view.findViewById(R.id.textView_13_txtTT);
     
     view.setTag(holder);
   } else {
     view = convertView;
     holder = (ViewHolder) view.getTag();
   }

   bindData data = getItem(position);

   // All three times go through funcOnlyTime, so each must be a full date-time string.
   holder.depTimeTextView.setText(funcOnlyTime(data.departtime));
   holder.arrTimeTextView.setText(funcOnlyTime(data.arrtime));
   holder.depStationTextView.setText(data.departstation);
   holder.arrStationTextView.setText(data.arrstation);
   holder.destinationStationTextView.setText(data.destination);
   holder.labelDestinationTextView .setText(lblDestination);
   holder.labelArrTimeTextView.setText(lblArrTime);
   holder.labelDepTimeTextView.setText(lblDepTime);
   holder.imageView.setImageResource(data.imageResourceId);
   holder.lblTimeTableDeparture.setText(lblTimeTableDeparture);
   holder.ttdepTimeTextView.setText(funcOnlyTime(data.ttdeparttime));

   return view;
 }
}

// Extracts the HH:mm part of a date-time string
private String funcOnlyTime(String sDateTime) {
	// Takes the characters at indices 11 to 15, which in a "yyyy-MM-dd HH:mm..." layout are the
	// HH:mm part. A string shorter than 16 characters throws StringIndexOutOfBoundsException.
	return sDateTime.substring(11,16);
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
 super.onCreate(savedInstanceState);
 alertDialogBuilder = new AlertDialog.Builder(this);
 lsr = new LocalStringReader(this);
 
 LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
 View v = inflater.inflate(R.layout.headerresult3, null);

 
 Intent intent=getIntent();
 MasterDataReader mdr = new MasterDataReader(this);
 // The sending activity must have built its extra keys with this same prefix, or every extra read
 // below is null.
 String sPac = "ch.talmelor." + mdr.getMasterString("app_name");
 
 AbfrageZeitString = intent.getStringExtra(sPac + ".sDetailTime");
 FromStationString = intent.getStringExtra(sPac + ".sDetailFromStation");
 ToStationString = intent.getStringExtra(sPac + ".sDetailToStation");
 
 // If this extra is missing, td is null and the loop that builds the rows throws.
 @SuppressWarnings("unchecked")
 ArrayList<TimetableDetail> td = (ArrayList<TimetableDetail>)intent.getSerializableExtra(sPac + ".oDetail");

 lblArrTime = lsr.getLocalStringWithRm("txt_arrival");
 lblDepTime = lsr.getLocalStringWithRm("txt_departure");
 lblDestination = lsr.getLocalStringWithRm("txt_endbusstop");
 lblTimeTableDeparture = lsr.getLocalStringWithRm("txt_timetabledata");
 
 
 ViewHolderHeader holder_h = new ViewHolderHeader();
 holder_h.fromTextView  = (TextView) v.findViewById(R.id.textView_hr3_1);
 holder_h.toTextView = (TextView) v.findViewById(R.id.textView_hr3_2);
 holder_h.timeTextView  = (TextView) v.findViewById(R.id.textView_hr3_3);
 holder_h.titelText  = (TextView) v.findViewById(R.id.textView_hr3_title);
 
 v.setTag(holder_h);
 holder_h.fromTextView.setText(FromStationString);
 holder_h.toTextView.setText(ToStationString); 
 holder_h.timeTextView.setText(AbfrageZeitString);
 holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_details"));
 
 listView = getListView();
 listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
 listView.setDivider(null);
 // The header is added before setListAdapter. The ListView then wraps the adapter, so getItem
 // positions in MyAdapter still start at the first leg rather than the header.
 listView.addHeaderView(v);
 setContentView(listView);

 
 List<bindData> data = new ArrayList<bindData>();
 for(int i= 0; i < td.size(); i++) {
	 TimetableDetail dep = td.get(i);
	 // The argument order maps the actual departure to departtime and the planned departure to
	 // ttdeparttime, which is shown beside the timetable label.
	 data.add(new bindData(
			 	dep.getDeparture_Process_D(), 
			 	dep.getArrivalTime_D(), 
			 	dep.getDeparture_Station_D(),
		 		dep.getArrivalStation_D(), 
		 		dep.getTerminalStation_D(), 
		 		dep.getLineName_D(), 
		 		dep.getDeparture_Planned_D()));
 }
 MyAdapter adapter = new MyAdapter(this, R.layout.layout13, data);
 setListAdapter(adapter);

}
/**
 * Takes a View so it can act as a click handler, and closes this screen to return to the previous
 * one.
 */
public void funcReturn(View v) {
	finish();
}



}
