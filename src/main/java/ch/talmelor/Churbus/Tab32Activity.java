/*
 * Shows upcoming departures for one stop, given a query URL and the stop name passed in the intent
 * by Tab31Activity. onCreate builds the header and calls funcShowData, which either starts a
 * background DownloadDataTask or, for the value NOVDV, shows the empty result directly. The task's
 * listener passes its list to funcShowData(ArrayList), which maps each Departure2 to a bindData2
 * row for MyAdapter. The refresh button repeats the same path and replaces the adapter each time.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Tab32Activity extends ListActivity {
	private AlertDialog.Builder alertDialogBuilder;
	private String FromStationString;
	private String ToStationString;
	private String AbfrageZeitString;
	private String strValue;
	private ListView listView;
	private String depinString;
	private String lblDepTime;
	private String lblArrTime;
	private String lblDestination;
	private String lblTimetableDeparture;
  	/**
  	 * Last downloaded result holding Departure2 items, or null when the download yielded nothing.
  	 */
  	private ArrayList list;
  	private LocalStringReader lsr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alertDialogBuilder = new AlertDialog.Builder(this);

		lsr = new LocalStringReader(this);

		// Header
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Get View
		View v = inflater.inflate(R.layout.header, null);
		// Get URL
		Intent intent = getIntent();

		// MasterProvider ermitteln
		MasterDataReader mdr = new MasterDataReader(this);
		String sPac = "ch.talmelor." + mdr.getMasterString("app_name");

		strValue = intent.getStringExtra(sPac + ".sWebAbfrage2");
		// The header shows the localized from label followed by the stop name.
		FromStationString = lsr.getLocalStringWithRm("txt_from")
				+ intent.getStringExtra(sPac + ".sWebAbfrageFromStation2");
		depinString = lsr.getLocalStringWithRm("txt_departurein");
		lblDestination = lsr.getLocalStringWithRm("txt_endbusstop");
		lblTimetableDeparture = lsr.getLocalStringWithRm("txt_timetabledata");

		// Get ViewHolder
		ViewHolderHeader2 holder_h = new ViewHolderHeader2();
		holder_h.fromTextView = (TextView) v.findViewById(R.id.textView_hr_1);
		holder_h.depTextView = (TextView) v.findViewById(R.id.textView_hr_4);
		
		// Setting View => ViewHolder
		v.setTag(holder_h);

		holder_h.fromTextView.setText(FromStationString);
		holder_h.depTextView.setText(depinString);

		// Add Header
		listView = getListView();
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		listView.setDivider(null);
		listView.addHeaderView(v);

		setContentView(listView);

		this.funcShowData();
	}

	// Aktualisieren Button
	public void funcRefresh(View v) {
		this.funcShowData();
	}

	public void funcShowData() {
		// URL holen
		if (strValue.equals("NOVDV")){
			funcShowData(null);
		}else{
			// The download runs in the background and hands its list to funcShowData(result).
			getAsyncURLStream(strValue);
		}
	}

	private void funcShowData(ArrayList result) {
		List<bindData2> data = new ArrayList<bindData2>();
		list = result;

		// A null result shows a long toast and still sets an empty adapter, so rows from an
		// earlier load are cleared.
		if (list == null){
			Toast.makeText(Tab32Activity.this, lsr.getLocalStringWithRm("msg_noresult"), Toast.LENGTH_LONG).show();
		}else{
			for (int i = 0; i < list.size(); i++) {
				Departure2 dep = (Departure2) this.list.get(i);
				// Actual departure, minutes remaining, terminal stop, line name and planned
				// departure are passed in that order; the line name is used only to pick an icon.
				data.add(new bindData2(dep.getDeparture_Process(),
				dep.getTimeDifferential(),
				dep.getTerminalStation(),
				dep.getLineName(),
				dep.getDeparture_Planned()));
			}
		}
		
		// Daten anzeigen
		MyAdapter adapter = new MyAdapter(this, R.layout.layout32, data);
		this.setListAdapter(adapter);
	}

	// Extracts HH:mm from an ISO date-time string
	private String funcOnlyTime(String sDateTime) {
		// Takes characters 11 to 15, the HH:mm after the T at index 10 of a yyyy-MM-ddTHH:mm
		// string; a shorter string throws StringIndexOutOfBoundsException.
		return sDateTime.substring(11, 16);
	}

	// Return Button zurück
	public void funcReturn(View v) {
		finish();
	}

	// Lade die Daten von URL
	private InputStream getURLStream(String sURL) {
		// Returns null when the URL is malformed or the connection or stream cannot be opened,
		// because every exception is caught.
		InputStream inStream = null;
		try {
			URL url = new URL(sURL);
			URLConnection connection = url.openConnection();
			inStream = connection.getInputStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception ex) {
		}

		return inStream;
	}

	private void getAsyncURLStream(String sURL) {
		try {
			// The task gets the value 32 and a listener that feeds its result into funcShowData.
			DownloadDataTask dt = new DownloadDataTask(this,32, new DownloadDataTask.Listener() {
				public void onResult(ArrayList result) {
					funcShowData(result);
				}
			});
			// A malformed URL is caught here, so no task runs and the list stays as it was.
			URL url = new URL(sURL);
			dt.execute(url);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} catch (Exception ex) {
		}
	}
	
	// Holder for Header
	static class ViewHolderHeader2 {
		TextView fromTextView;
		TextView depTextView;
		TextView titelText;
	}

	static class ViewHolder2 {
		TextView depTimeTextView;
		ImageView imageView;
		TextView depinTextView;
		TextView labelDestinationTextView;
		TextView labeltimetabledepartureTextView;
		TextView ttdepTimeTextView;
		TextView destinationStationTextView;
		TextView line;
	}

	class bindData2 {
		int imageResourceId;
		String departtime;
		String depin;
		String destination;
		String ttdeparttime;

		public bindData2(String departtime, String depin, String destination,
				String line, String ttdeparttime) {
			this.ttdeparttime = ttdeparttime;
			this.departtime = departtime;
			this.destination = destination;
			this.depin = depin;
			imageResourceId = funcGetIcon(line);
		}

		/**
		 * Maps a line name to a drawable name: Nachtbus gets line_N and dr Bus vu Chur gets
		 * line_E; other names lose their season or Ortsbus suffix and have Linie replaced by
		 * line_, e.g. Linie 3 (Sommer) becomes line_3.
		 */
		private int funcGetIcon(String sLine) {
			int Ret;

			if ("Nachtbus".equals(sLine)) {
				Ret = lsr.getResourceId("line_N", "drawable");
			} else if ("dr Bus vu Chur".equals(sLine)) {
				Ret = lsr.getResourceId("line_E", "drawable");
			} else {
				// Ersetzte (Sommer) durch "" und lege das Icon an mit line_
				sLine = sLine.replace(" (Ortsbus)", "")
				.replace(" (Sommer)", "")
				.replace(" (Ortsbus)", "")
				.replace(" (Winter)", "");

				sLine = sLine.replace("Linie ", "line_");
				Ret = lsr.getResourceId(sLine, "drawable");
			}
			return Ret;
		}
	}

	public class MyAdapter extends ArrayAdapter<bindData2> {
		private LayoutInflater inflater;
		private int layoutId;

		public MyAdapter(Context context, int layoutId, List<bindData2> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;// layout id
		}

		/**
		 * Recycled rows reuse the ViewHolder from their tag; both label texts come from strings
		 * loaded once in onCreate, and the remaining minutes get " Min" appended.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 mViewHolder;

			if (convertView == null) {
				// convertViews are null point when screen appear
				// create convertView
				convertView = inflater.inflate(layoutId, parent,
				false/* pass false */);

				// create ViewHolder and loading control into Viewholder
				mViewHolder = new ViewHolder2();

				mViewHolder.depTimeTextView = (TextView) convertView
						.findViewById(R.id.textView_32_2);
				mViewHolder.depinTextView = (TextView) convertView
						.findViewById(R.id.textView_32_5);
				mViewHolder.destinationStationTextView = (TextView) convertView
						.findViewById(R.id.textView_32_4);
				mViewHolder.labelDestinationTextView = (TextView) convertView
						.findViewById(R.id.textView_32_3);
				mViewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView_32_1);
				mViewHolder.labeltimetabledepartureTextView = (TextView) convertView
						.findViewById(R.id.textView_32_6);
				mViewHolder.ttdepTimeTextView = (TextView) convertView
						.findViewById(R.id.textView_32_7);
				
				// set ViewHolder into convertView
				convertView.setTag(mViewHolder);

			} else {
				// convertView is not null point
				// load ViewHolder from convertView
				mViewHolder = (ViewHolder2) convertView.getTag();
			}

			// get data from getItem(position)
			bindData2 data = getItem(position);

			// Departure time
			mViewHolder.depTimeTextView.setText(funcOnlyTime(data.departtime));

			// Departure in
			mViewHolder.depinTextView.setText(data.depin + " Min");

			// Label End Stop
			mViewHolder.labelDestinationTextView.setText(lblDestination);

			// End Stop
			mViewHolder.destinationStationTextView.setText(data.destination);

			// Icon
			mViewHolder.imageView.setImageResource(data.imageResourceId);

			// Time Table departure
			mViewHolder.labeltimetabledepartureTextView.setText(lblTimetableDeparture);

			// Time Table departure
			mViewHolder.ttdepTimeTextView.setText(funcOnlyTime(data.ttdeparttime));


			return convertView;
		}

	}
	
}
