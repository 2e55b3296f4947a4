/*
 * Lets the user pick a bus stop and hands it back to the calling activity as a result. onCreate
 * reads a query suffix from the launching intent, loads every matching station row into bindData
 * items and shows them through MyAdapter below a search header. Each edit of the search box reruns
 * the query through func_search1 with a Name filter and swaps in a new adapter. Tapping a row
 * returns its name and id with RESULT_OK, while the back key and funcReturn return RESULT_OK with
 * two empty strings. The open database in db serves every query and is released in onDestroy.
 */
package ch.talmelor.Churbus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Tab11Activity extends ListActivity{
    
    /**
     * Caches the views of one station row so a recycled row does not repeat its findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView titleTextView;
        ImageView imageView;
        TextView idTextView;
        TextView titelText;
    }
    
    /**
     * Holds the header's views; in this activity only titelText is looked up and set.
     */
    static class ViewHolderHeader{
    	TextView titelText;
    	TextView fromTextView;
        TextView toTextView;
        TextView timeTextView;
        TextView depTextView;
    }
    
    /**
     * Text appended right after the table prefix "station" in every query; func_search1 treats a
     * value starting with " WHERE" as an existing condition and extends it with AND.
     */
    private String strValue;
    /**
     * Opened once in onCreate and reused by func_search1; closed and nulled in onDestroy.
     */
    private SQLiteDatabase db;
    private DataBaseHelper mDbHelper;
    private AlertDialog.Builder alertDialogBuilder;
    private ListView listView;
    private View headerView;
    private EditText mEditText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        alertDialogBuilder = new AlertDialog.Builder(this);
        mDbHelper = new DataBaseHelper(this);
        db = mDbHelper.getWritableDatabase();
        // Supplies the localized header title and the drawable ids for the station icons.
        LocalStringReader lsr = new LocalStringReader(this);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is attached later through addHeaderView.
        View v = inflater.inflate(R.layout.headersearch, null);
        headerView = v;
        ViewHolderHeader holder_h = new ViewHolderHeader();
        holder_h.titelText = (TextView) v.findViewById(R.id.textView_hs_title);
        
        v.setTag(holder_h);
        holder_h.titelText.setText(lsr.getLocalStringWithRm("txt_busstopoverview"));
                
        listView = getListView();
        // Add a scroller bar on the right side for list view
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        listView.setDivider(null); //Setzt Trenner aus :)
        // The header becomes list position 0, which is why the click handlers ignore positions
        // below 1.
        listView.addHeaderView(v);
        
        setContentView(listView);
        
        // The search box lives in the header, so this lookup only finds it after the header is
        // added and the list is set as content.
        mEditText = (EditText) findViewById(R.id.editText_search);
    	mEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Typ 0 filters without hiding the keyboard, so the keyboard stays open while
					// the user types.
					func_search1(headerView, 0);
					// The list is rebuilt on every change, so focus is handed back to the search
					// box and the cursor is put after the last character to let typing continue.
					mEditText.requestFocus();
					mEditText.setSelection(s.length());
				}
			});
    	
    	Intent intent = getIntent();
        MasterDataReader mdr = new MasterDataReader(this);
        // Extra keys are namespaced by "ch.talmelor." plus the app name from master data, so the
        // caller must build the same prefix.
        String sPac = "ch.talmelor."+ mdr.getMasterString("app_name");
        strValue = intent.getStringExtra(sPac+".sFromVDV");
        
        List<bindData> data = new ArrayList<bindData>();
    	
    	// Same statement func_search1 builds for empty search text, so the first list equals an
    	// unfiltered search.
    	String sql = "select * from station" + strValue + " order by Name;";
    	Cursor cursor = db.rawQuery(sql,null);
    	// On an empty result the count is zero, so the loop does not run and the list shows only
    	// the header.
    	cursor.moveToFirst();
    	CharSequence[] list = new CharSequence[cursor.getCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = cursor.getString(2);
            // Column 15 is the row id, column 2 the station name and column 14 an image file name;
            // for example "bus.png" becomes the drawable name "s_bus", which lsr turns into a
            // resource id.
            data.add(new bindData(cursor.getString(15).toString(),cursor.getString(2).toString(), lsr.getResourceId("s_"+cursor.getString(14).toString().replace(".png", "").toLowerCase(), "drawable")));
            cursor.moveToNext();
        }
        cursor.close();
        
        MyAdapter adapter = new MyAdapter(this, R.layout.layout11, data);
        
        setListAdapter(adapter);
        
        // Name and id are read back from the clicked row's text views rather than from the data
        // list; the id view is hidden but still holds its text.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Position 0 is the header view
                if (position < 1) {
                    return;
                }
                TextView IdText = (TextView)v.findViewById(R.id.idtextview11);
                TextView StationText = (TextView)v.findViewById(R.id.titletextview11);
                Intent intent = new Intent();
    			intent.putExtra("returnStation", StationText.getText());
    			intent.putExtra("returnID", IdText.getText());
    			setResult(RESULT_OK, intent);
    			finish();
            }
        });
    }
    
    /**
     * Binds bindData items to rows of layoutId and reuses recycled rows through ViewHolder.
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
            
            // A fresh row is inflated and its views are cached in the tag; a recycled row only has
            // its cached holder fetched.
            if(convertView == null){
                view = inflater.inflate(layoutId, parent, false);
                
                holder = new ViewHolder();
                holder.titleTextView = (TextView) view.findViewById(R.id.titletextview11);
                holder.imageView = (ImageView) view.findViewById(R.id.imageview11);
                holder.idTextView = (TextView) view.findViewById(R.id.idtextview11);
                
                view.setTag(holder);
            }
            else{
                view =convertView;
                holder = (ViewHolder) view.getTag();
            }
            
            bindData item = getItem(position);
            
            holder.titleTextView.setText(item.title);
            holder.imageView.setImageResource(item.imageResourceId);
            holder.idTextView.setText(item.id);
            // The id stays in the row but out of sight, so the click handler can read it from the
            // view.
            holder.idTextView.setVisibility(View.GONE);
            
            return view;
        }
    }
    
    /**
     * One station row: the id from column 15, the display name and a drawable resource id.
     */
    class bindData{
        String id;
        String title;
        int    imageResourceId;
        
    		public bindData(String id, String title, int imageResourceId){
            this.id = id;
            this.title = title;
            this.imageResourceId = imageResourceId;
        }
    }
    
    /**
     * Closes through the helper and sets db to null, so a second call skips the close.
     */
    public void onDestroy(){
        super.onDestroy();
        if (db != null) {
            mDbHelper.close(db);
            db=null;
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
      boolean result;
      // Only the key-down of Back is taken here; its key-up and all other keys go to the default
      // dispatch.
      if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction()==KeyEvent.ACTION_DOWN){
    	  
    	  Intent intent = new Intent();
    	  // Empty strings with RESULT_OK tell the caller that no station was chosen; funcReturn
    	  // sends the same result.
    	  intent.putExtra("returnStation", "");
          intent.putExtra("returnID", "");
          setResult(RESULT_OK, intent);
          finish();
          // Returning true marks the event as handled, so the default back handling does not also
          // run.
          result = true;
      }
      else{
            result = super.dispatchKeyEvent(e);
      }
      return result;
    }
    
    public void funcReturn(View v){
    	Intent intent = new Intent();
  	  	intent.putExtra("returnStation", "");
        intent.putExtra("returnID", "");
        setResult(RESULT_OK, intent);
    	finish();
    }
    
    /**
     * Explicit search: typ 1 also hides the soft keyboard before the query runs.
     */
    public void func_search(View v){
    	func_search1(v, 1);
    }
    
    /**
     * Rebuilds the list from the current search text; typ 1 hides the keyboard first and any other
     * value does not, and the view argument is not read.
     */
    public void func_search1(View v, int typ){
    	if (typ == 1) {
    		//Keyboard Weg!
        	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE );
        	mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	}
    	EditText editText = (EditText) findViewById(R.id.editText_search);
    	String text = editText.getText().toString();
        
        String sql = "select * from station" + strValue;
        if (text.length() > 0) {
        	//Fuer " in der Datenbank '" als Suchstring = 2!!!
        	text = text.replace("'","''");
        	// Example: strValue "" and text "ab" give select * from station WHERE Name like'%ab%'
        	// order by Name; while strValue " WHERE x=1" appends AND Name like'%ab%' after its
        	// condition.
        	if(strValue.startsWith(" WHERE")){
        		sql = sql + " AND Name like'%" + text + "%'";	
        	}else{
        		sql = sql + " WHERE Name like'%" + text + "%'";	
        	}
        }
        
        sql = sql + " order by Name";
        sql = sql + ";";
        
        List<bindData> data = new ArrayList<bindData>();
        Cursor cursor = db.rawQuery(sql,null);
        cursor.moveToFirst();
        CharSequence[] list = new CharSequence[cursor.getCount()];
        LocalStringReader lsr = new LocalStringReader(this);
        for (int i = 0; i < list.length; i++) {
            list[i] = cursor.getString(2);
            data.add(new bindData(cursor.getString(15).toString(),cursor.getString(2).toString(), lsr.getResourceId("s_"+cursor.getString(14).toString().replace(".png", "").toLowerCase(), "drawable")));
            cursor.moveToNext();
        }
        cursor.close();
              
        // Each search replaces the adapter with a new one rather than updating the old one.
        MyAdapter adapter = new MyAdapter(this, R.layout.layout11, data);
        
        setListAdapter(adapter);
        
        // The same row handler as in onCreate, set again after the adapter is replaced.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Position 0 is the header view
                if (position < 1) {
                    return;
                }
                TextView IdText = (TextView)v.findViewById(R.id.idtextview11);
                TextView StationText = (TextView)v.findViewById(R.id.titletextview11);
                Intent intent = new Intent();
    			intent.putExtra("returnStation", StationText.getText());
    			intent.putExtra("returnID", IdText.getText());
    			setResult(RESULT_OK, intent);
    			finish();
            }
        });

    }
    
}
