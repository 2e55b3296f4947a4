/*
 * Builds the list of bus lines shown in the third tab and opens the matching stop list when a line
 * is tapped. onCreate reads every row of the "line" table into bindData items. It frames them with
 * two header rows and a final overview entry, and MyAdapter renders them from one row layout.
 * Header rows show only their group title and can't be clicked. A click on an item reads that
 * row's hidden id and turns it into a SQL WHERE clause with funcWhereMaker. The clause goes to
 * Tab31Activity as an intent extra.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Tab3Activity extends ListActivity {
	private DataBaseHelper mDbHelper;
	private SQLiteDatabase db;
	private AlertDialog.Builder alertDialogBuilder;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AlertDialog.Builder
		alertDialogBuilder = new AlertDialog.Builder(this);
		//db
		mDbHelper = new DataBaseHelper(this);
		// The database stays open for the activity's lifetime and is closed only in onDestroy.
		db = mDbHelper.getWritableDatabase();
	
		//Activity (ListView)
		List<bindData> data = new ArrayList<bindData>();
		LocalStringReader lsr = new LocalStringReader(this);
		// Header rows use the id "-1" and a non-empty groupTitle, which isEnabled treats as not
		// clickable.
		data.add(new bindData("-1",lsr.getLocalStringWithRm("txt_line"),"","",0));
		//Linetable lesen
		int iLine = lsr.getLineRowbyLanguage();
		Cursor cursor = db.query("line", null,null, null, null, null, null);
		// For an empty table getCount is 0, so the loop never reads the cursor.
		cursor.moveToFirst();
		CharSequence[] list = new CharSequence[cursor.getCount()];
		for (int i = 0; i < list.length; i++) {
			list[i] = cursor.getString(2);
			// Column 0 becomes the id and column 7 the detail text. Column 9 holds an image file
			// name that is turned into a drawable name, for example "line-1.png" becomes "line1".
			data.add(new bindData(cursor.getString(0),"",cursor.getString(iLine),cursor.getString(7),lsr.getResourceId(cursor.getString(9).replace(".png", "").replace("-", "").toLowerCase(),"drawable")));	
			cursor.moveToNext();
		}	
		cursor.close();
		data.add(new bindData("-1","A-Z","","",0));
		// The id "1000" makes funcWhereMaker return the clause that selects every stop with an
		// icon.
		data.add(new bindData("1000","",lsr.getLocalStringWithRm("txt_busstopoverview"),"",lsr.getResourceId("line_az","drawable")));
		ListView listView = getListView();
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY); 
		listView.setDivider(null);
		setContentView(listView);
		
		MyAdapter adapter = new MyAdapter(this,R.layout.layout3, data);
		setListAdapter(adapter);
		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position,long id){
				// idtextview is hidden, but getView fills it with the row id, so the clicked row's
				// id can be read back here.
				TextView TopText = (TextView) view.findViewById(R.id.idtextview);
				MasterDataReader mdr = new MasterDataReader(view.getContext());
				// The extra key is built from the app_name master string; Tab31Activity must build
				// the same key to read the clause.
				String sPac = "ch.talmelor." + mdr.getMasterString("app_name") ;	
				
				Intent intent = new Intent(getApplicationContext(), Tab31Activity.class);
				intent.putExtra(sPac + ".sSql", funcWhereMaker(TopText.getText().toString()));
	    	    startActivity(intent);
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Database close
		if(db != null){
			mDbHelper.close(db);
			db = null;
		}
	}
	
	
	
	/**
	 * Maps a row id to the WHERE clause for the stop query: 1000 gives " WHERE Icon <> ''", 99
	 * gives " WHERE NB=1", and 98 or 97 give " WHERE BE=1". Any other id selects its own column,
	 * for example "3" gives " WHERE line3=1". An id that is not an integer throws
	 * NumberFormatException.
	 */
	public  String funcWhereMaker(String sId){
		
		int i = Integer.parseInt(sId);
		if (i == 1000){
			return " WHERE Icon <> ''";
		}		
		else if (i == 99){
			return " WHERE NB=1";
		}		
		else if ((i == 98) | (i == 97)){
			return " WHERE BE=1";
		}
		else {
			return " WHERE line" + sId + "=1";
		}
		
	}
	
	//Custom Adapter
	public class MyAdapter extends ArrayAdapter<bindData> {
	    private LayoutInflater inflater;
	    private int layoutId;
	    
	    public MyAdapter(Context context,int layoutId , List<bindData> objects) {
	        super(context, 0, objects);
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.layoutId = layoutId;
	    }
	    
	    /**
	     * Rows created with an empty groupTitle are clickable items; header rows are not
	     * clickable.
	     */
	    public boolean isEnabled(int position) {
	        bindData data = getItem(position);
	        return (data.groupTitle == "" ? true : false);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	        // Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only
	        // when a row is first inflated.
	        if (convertView == null) {
	            convertView = inflater.inflate(layoutId, parent, false);
	            holder = new ViewHolder();
	            holder.layoutView = (LinearLayout)convertView.findViewById(R.id.linearLayout1);
	            holder.groupTitle = (TextView)convertView.findViewById(R.id.groupTitle);
	            holder.titleTextView = (TextView)convertView.findViewById(R.id.titletextview);
	            holder.detailTextView = (TextView)convertView.findViewById(R.id.detailtextview);
	            holder.imageView = (ImageView)convertView.findViewById(R.id.imageview);
	            holder.idTextView = (TextView)convertView.findViewById(R.id.idtextview);
	            convertView.setTag(holder);	              
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }

	        bindData data = getItem(position);

	        // Both branches set the visibility of every view, because a recycled row may last have
	        // shown the other kind.
	        if (!isEnabled(position)) {
	            holder.groupTitle.setVisibility(View.VISIBLE);
	            holder.groupTitle.setText(data.groupTitle);
	            
	            holder.titleTextView.setVisibility(View.GONE);
	            holder.detailTextView.setVisibility(View.GONE);
	            holder.imageView.setVisibility(View.GONE);
	            holder.layoutView.setVisibility(View.GONE);
	        }
	        else {
	        	holder.groupTitle.setVisibility(View.GONE);
		        holder.titleTextView.setText(data.title);
		        holder.titleTextView.setVisibility(View.VISIBLE);
		        holder.detailTextView.setText(data.detail);
		        holder.detailTextView.setVisibility(View.VISIBLE);
		        holder.imageView.setImageResource(data.imageResourceId);
		        holder.imageView.setVisibility(View.VISIBLE);
		        holder.layoutView.setVisibility(View.VISIBLE);
		        
		        holder.idTextView.setText(data.id);
		        holder.idTextView.setVisibility(View.GONE);
	        }
	        return convertView;
	    }
	    
	}
	
	
	
	class bindData{
	    /**
	     * title must not be null because replace is called on it; the three suffixes are removed
	     * from every title.
	     */
	    public bindData(String id, String groupTitle,String title, String detail, int imageResourceId) {
	    	this.id = id;
	        this.groupTitle = groupTitle;
	        this.title = title.replace(" (Ortsbus)","").replace(" (Sommer)","").replace(" (Winter)","");
	        this.detail = detail;
	        this.imageResourceId = imageResourceId;
	    }
	    String id;
	    String groupTitle;
	    String title;
	    String detail;
	    int imageResourceId;
	}
	
	//ViewHolder
	static class ViewHolder {
		LinearLayout layoutView;
	    TextView groupTitle;
	    TextView titleTextView;
	    TextView detailTextView;
	    ImageView imageView;
	    TextView idTextView;
		
	}
	
}
