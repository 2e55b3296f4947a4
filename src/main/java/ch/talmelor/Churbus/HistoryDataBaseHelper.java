package ch.talmelor.Churbus;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt SQLite file from assets, copied into the app's files directory rather than the
 * helper's usual database directory. The get*Database overrides open that path directly, so
 * DATABASE_VERSION and the empty onCreate/onUpgrade have no effect on it.
 */
public class HistoryDataBaseHelper  extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "ONAXBus.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase mDataBase; 
    private final Context mContext;


    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public HistoryDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Copies the database from the assets if it does not exist yet.
     * */
    public void createEmptyDataBase() throws IOException{
        boolean dbExist = checkDataBaseExists();
        // An existing copy is never overwritten, so a changed asset does not replace a file
        // already on the device.
        if(!dbExist){
            try {
                this.copyDataBaseFromAsset();
            } catch (IOException e) {
                    // The checked IOException is rethrown as an Error, so callers' IOException
                    // handlers never see it.
                    throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBaseExists(){
        SQLiteDatabase checkDb = null;
        try{
        	File fileObj = mContext.getFileStreamPath(DATABASE_NAME);
        	// Existence means the file opens read-only. A file that fails to open counts as
        	// missing and is then replaced by the copy.
        	checkDb = SQLiteDatabase.openDatabase(fileObj.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
        	//database does't exist yet.
        }

        if(checkDb != null){
            checkDb.close();
        }

        return checkDb != null ? true : false;
    }


    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBaseFromAsset() throws IOException{
        InputStream mInput = mContext.getAssets().open(DATABASE_NAME);      
        // MODE_PRIVATE truncates any existing file before the asset bytes are written.
        OutputStream mOutput = mContext.openFileOutput(DATABASE_NAME, Context.MODE_PRIVATE);        
        byte[] buffer = new byte[1024];
        int size;
        while ((size = mInput.read(buffer)) > 0)
        {
        	mOutput.write(buffer, 0, size);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    @Override
    public SQLiteDatabase getWritableDatabase(){
    	SQLiteDatabase checkDb = null;
    	try {
    		File fileObj = mContext.getFileStreamPath(DATABASE_NAME);
          	// Each call opens a new connection that the caller must close. close() only closes the
          	// one from openDataBase.
          	checkDb = SQLiteDatabase.openDatabase(fileObj.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);  
	    }catch(SQLiteException sqle){
	    	throw new Error("Error opening database");
	    } catch (Exception e) {
	    	throw new Error("Error opening database 1");
	    }    	
	    return checkDb;
    }

    @Override
    public SQLiteDatabase getReadableDatabase(){
    	SQLiteDatabase checkDb = null;
    	try 
	    {
    		File fileObj = mContext.getFileStreamPath(DATABASE_NAME);
          	checkDb = SQLiteDatabase.openDatabase(fileObj.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);     		
	    }catch(SQLiteException sqle){
	    	throw new Error("Error opening database");
	    }
	    return checkDb;   
    }

    public SQLiteDatabase openDataBase() throws SQLException{
    	File fileObj = mContext.getFileStreamPath(DATABASE_NAME);
    	mDataBase = SQLiteDatabase.openDatabase(fileObj.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        return mDataBase;
    }

    @Override
    public synchronized void close() {
            if (mDataBase != null)
                    mDataBase.close();
            super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
   
}
