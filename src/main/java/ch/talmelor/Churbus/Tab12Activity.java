/*
 * Shows the connections found by a web query and opens the detail screen for the chosen one.
 * onCreate reads the query URL, time and station names from the launching intent and fills a
 * header with them, and funcShowData starts a DownloadDataTask whose listener passes the
 * downloaded list to funcShowData(ArrayList). That overload keeps the list in the list field and
 * wraps each Departure in a bindData row for MyAdapter. The click handler maps a row back to that
 * list and sends its timetable details to Tab13Activity, and funcRefresh repeats the download and
 * replaces the rows.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Tab12Activity extends ListActivity{
    
    /**
     * Caches the views of one connection row so a recycled row does not repeat its findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView depTimeTextView;
        TextView arrTimeTextView;
        TextView labelArrTimeTextView;
        TextView depinTextView;
        TextView changeTextView;
        TextView idTextView;
        TextView lblTimeTableDeparture;
        TextView ttdepTimeTextView;
    }
    
    static class ViewHolderHeader{
    	TextView titelText;
    	TextView fromTextView;
        TextView toTextView;
        TextView timeTextView;
        TextView depTextView;
    }
    
    private String strValue;
    /**
     * The last downloaded result, holding Departure objects; the click handler indexes it with
     * position minus one, so it must match the adapter's rows.
     */
    private ArrayList list;
    private AlertDialog.Builder alertDialogBuilder;
    private ListView listView;
    private String AbfrageZeitString;
    /**
     * Already prefixed with the localized label in onCreate, and passed on to Tab13Activity in
     * that form.
     */
    private String FromStationString;
    private String ToStationString;
    private String ChangeString;
    private String depinString;
    private String lblArrTime;
    private String lblTimeTableDeparture;
    /**
     * Created first in onCreate because every label read below depends on it.
     */
    private LocalStringReader lsr;
    
    @Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        alertDialogBuilder = new AlertDialog.Builder(this);
        lsr = new LocalStringReader(this);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is attached later through addHeaderView.
        View v = inflater.inflate(R.layout.headerresult2, null);
        
        MasterDataReader mdr = new MasterDataReader(this);
        String sPac = "ch.talmelor."+ mdr.getMasterString("app_name");
        Intent intent = getIntent();
        // URL of the web query, read with the same app-name prefix that the caller uses for its
        // extras.
        strValue = intent.getStringExtra(sPac+".sWebAbfrage");
        AbfrageZeitString = intent.getStringExtra(sPac+".sWebAbfrageTime");
        // Label and station name are joined directly, so a label "From: " and a station "A" give
        // "From: A".
        FromStationString = lsr.getLocalStringWithRm("txt_from") + intent.getStringExtra(sPac+".sWebAbfrageFromStation");
        ToStationString = lsr.getLocalStringWithRm("txt_to") + intent.getStringExtra(sPac+".sWebAbfrageToStation");
        depinString = lsr.getLocalStringWithRm("txt_departurein");
        lblArrTime = lsr.getLocalStringWithRm("txt_arrivaltime");
        ChangeString = lsr.getLocalStringWithRm("txt_change");
        lblTimeTableDeparture = lsr.getLocalStringWithRm("txt_timetabledata");
        
        ViewHolderHeader holder_h = new ViewHolderHeader();
        holder_h.fromTextView = (TextView) v.findViewById(R.id.textView_hr2_1);
        holder_h.toTextView = (TextView) v.findViewById(R.id.textView_hr2_2);
        holder_h.timeTextView = (TextView) v.findViewById(R.id.textView_hr2_3);
        holder_h.depTextView = (TextView) v.findViewById(R.id.textView_hr2_4);
        holder_h.titelText = (TextView) v.findViewById(R.id.textView_hr2_title); 
        v.setTag(holder_h);
        
        holder_h.fromTextView.setText(FromStationString);
        holder_h.toTextView.setText(ToStationString);
        holder_h.timeTextView.setText(AbfrageZeitString);
        holder_h.depTextView.setText(depinString);
        holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_connections"));
        
        listView = getListView();
        // Add a scroller bar on the right side for list view
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        listView.setDivider(null); //Setzt Trenner aus :)
        // The header takes list position 0, so the data rows start at position 1.
        listView.addHeaderView(v);
        
        setContentView(listView);
        
        // Rows appear only after the background download returns; until then the list shows just
        // the header.
        funcShowData();
	}
    
    
    private void funcShowData(){
    	// The download runs in the background and hands its list to funcShowData(result).
    	getAsyncURLStream(strValue);
    }
    
    /**
     * Receives the downloaded list; a null list shows a toast and still sets an empty adapter,
     * which clears any earlier rows.
     */
    private void funcShowData(ArrayList result){
        
    	List<bindData> data = new ArrayList<bindData>();
    	list = result;
    	if (list == null){
    		 Toast.makeText(this, lsr.getLocalStringWithRm("msg_noresult"), Toast.LENGTH_LONG).show();
    	}
    	else{
    		for (int i = 0; i < list.size(); i++){
    			// Each element is cast to Departure, and the row id is its index as text, so the
    			// third item gets "2".
    			Departure dep = (Departure) list.get(i);
    			data.add(new bindData(String.valueOf(i), dep.getDeparture_Process(), dep.getArrivalTime(), dep.getTimeDifferential(), dep.getChange(), dep.Detail, dep.getDeparture_Planned()));
    		}
    	}
        
        MyAdapter adapter = new MyAdapter(this, R.layout.layout12, data);
        
        setListAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Position 0 is the header view
                if (position < 1) {
                    return;
                }
                // Subtracts one for the header: the first data row at position 1 reads list
                // element 0.
                Departure dep = (Departure) list.get(position-1);
                ArrayList<TimetableDetail> tdResult = dep.Detail;
                MasterDataReader mdr = new MasterDataReader(v.getContext());
                String sPac = "ch.talmelor."+ mdr.getMasterString("app_name");
                Intent intent2 = new Intent(getApplicationContext(), Tab13Activity.class);
                intent2.putExtra(sPac+".sDetailFromStation", FromStationString);
                intent2.putExtra(sPac+".sDetailToStation", ToStationString);
                intent2.putExtra(sPac+".sDetailTime", AbfrageZeitString);
                // The details go through the Serializable form of putExtra, so the list and its
                // TimetableDetail items must be serializable.
                intent2.putExtra(sPac+".oDetail", tdResult);
        		startActivity(intent2);
            }
        });
    }
    
    /**
     * Binds bindData rows to layoutId views; the labels come from the activity's fields set in
     * onCreate.
     */
    public class MyAdapter extends ArrayAdapter<bindData> {
        
        private LayoutInflater inflater;
        private int layoutId;
        
        public MyAdapter(Context context, int layoutId, List<bindData> objects){
            // Resource 0 is passed because getView inflates layoutId itself and does not use the
            // base class's own row creation.
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            
            if(convertView == null){
                view = inflater.inflate(layoutId, parent, false);
                
                holder = new ViewHolder();
                holder.depTimeTextView = (TextView) view.findViewById(R.id.textView_12_1);
                holder.arrTimeTextView = (TextView) view.findViewById(R.id.textView_12_4);
                holder.labelArrTimeTextView = (TextView) view.findViewById(R.id.textView_12_lblAnk);
                holder.depinTextView = (TextView) view.findViewById(R.id.textView_12_2);
                holder.changeTextView = (TextView) view.findViewById(R.id.textView_12_5);
                holder.idTextView = (TextView) view.findViewById(R.id.textView12_id);
                holder.lblTimeTableDeparture = (TextView) view.findViewById(R.id.textView_12_lblTT);
                holder.ttdepTimeTextView = (TextView) view.findViewById(R.id.textView_12_txtTT);
                
                view.setTag(holder);
            }
            else{
                view =convertView;
                holder = (ViewHolder) view.getTag();
            }
            
            bindData item = getItem(position);
            
            // The departure, arrival and planned timetable times are cut to their time part by
            // funcOnlyTime.
            holder.depTimeTextView.setText(funcOnlyTime(item.departtime));
            holder.arrTimeTextView.setText(funcOnlyTime(item.arrtime));
            holder.labelArrTimeTextView.setText(lblArrTime);
            // depin holds the time differential and gets a minutes suffix, so "5" is shown as "5
            // Min".
            holder.depinTextView.setText(item.depin + " Min");
            holder.changeTextView.setText(ChangeString + item.change);
            holder.idTextView.setText(item.id);
            // The index is kept only in the hidden view; the click handler works from the list
            // position instead.
            holder.idTextView.setVisibility(View.GONE);
            
            holder.lblTimeTableDeparture.setText(lblTimeTableDeparture);
            holder.ttdepTimeTextView.setText(funcOnlyTime(item.ttdeparttime));
            
            return view;
        }
    }
    
    /**
     * One connection row built from a Departure; td keeps the timetable details of that
     * connection.
     */
    class bindData{
        String id;
        String departtime;
        String arrtime;
        String depin;
        String change;
        ArrayList<TimetableDetail> td;
        String ttdeparttime;
        
        public bindData(String id, String departtime, String arrtime, String depin, String change, ArrayList<TimetableDetail> tdetail, String ttdeparttime){
            this.id = id;
            this.departtime = departtime;
            this.arrtime = arrtime;
            this.depin = depin;
            this.change = change;
            this.td = tdetail;
            this.ttdeparttime = ttdeparttime;
        }
    }
    
    /**
     * Starts a new download; its result replaces the adapter when it arrives.
     */
    public void funcRefresh(View v){
    	funcShowData();
    }
    
    public void funcReturn(View v){
    	finish();
    }
    
    private void getAsyncURLStream(String urlSt){
      	try {
        	// The listener forwards the task's list to funcShowData(ArrayList); the task is
        	// executed only after new URL succeeds, so a URL that cannot be parsed leaves the
        	// current rows unchanged.
        	DownloadDataTask task = new DownloadDataTask(this, 12, new DownloadDataTask.Listener() {
        		@Override
        		public void onResult(ArrayList result) {
        			funcShowData(result);
        		}
        	});
      		URL url = new URL(urlSt);
      		task.execute(url);
        } catch (MalformedURLException e) {
        
        } catch (IOException e) {
      
        } catch (Exception e) {
      
        }
    }
    
    /**
     * Keeps only the hour and minute of a date-time string: in a 19-character form such as
     * yyyy-MM-dd HH:mm:ss, characters 11 to 15 are HH:mm. A string shorter than 16 characters,
     * such as "12:05", is returned unchanged.
     */
    private String funcOnlyTime(String sDateTime){
    	if(sDateTime.length() >= 16) {
    		sDateTime = sDateTime.substring(11, 16);
   	 	}
    	return sDateTime;
    }
    
}
