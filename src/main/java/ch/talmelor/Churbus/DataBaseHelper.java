package ch.talmelor.Churbus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the master data (tables station, line and map) from a prebuilt SQLite file in assets,
 * copied into the app's files directory as HistoryDataBaseHelper does for the history. After
 * forceNewDb(true) the next open replaces the copy with the asset.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ChurBusMaster.db";
	private static final int DATABASE_VERSION = 1;
	private boolean bForceNewDb = false;
	private final Context mContext;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	/**
	 * true: the next getWritableDatabase copies the asset over the existing file.
	 */
	public void forceNewDb(boolean bForce) {
		bForceNewDb = bForce;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		File fileObj = mContext.getFileStreamPath(DATABASE_NAME);
		try {
			if (bForceNewDb || !fileObj.exists()) {
				copyDataBaseFromAsset();
				bForceNewDb = false;
			}
			return SQLiteDatabase.openDatabase(fileObj.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (IOException e) {
			throw new Error("Error copying database");
		} catch (SQLiteException sqle) {
			throw new Error("Error opening database");
		}
	}

	private void copyDataBaseFromAsset() throws IOException {
		InputStream mInput = mContext.getAssets().open(DATABASE_NAME);
		OutputStream mOutput = mContext.openFileOutput(DATABASE_NAME, Context.MODE_PRIVATE);
		byte[] buffer = new byte[1024];
		int size;
		while ((size = mInput.read(buffer)) > 0) {
			mOutput.write(buffer, 0, size);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	public void close(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
