/*
 * Starts the app through AppHost and checks its first screen. There must be exactly five tabs,
 * each titled with the string resource of the same position among tab1_titel to tab5_titel. The
 * activity kept under the tag Tab1 must be a Tab1Activity. All four route keys in the stammdaten
 * table of the history database must be stored as empty strings.
 */
package ch.talmelor.Churbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsFiveTabsWithTheTimetableScreenAndEmptyRoute() throws Exception {
		BusAppActivity main = AppHost.start();

		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] keys = { "tab1_titel", "tab2_titel", "tab3_titel", "tab4_titel", "tab5_titel" };
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < keys.length; i++) {
			TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			// The resource is looked up by name, so a key with no matching string gives id 0, and
			// getString then throws instead of passing.
			int id = main.getResources().getIdentifier(keys[i], "string", main.getPackageName());
			assertEquals(main.getString(id), title.getText().toString());
		}
		assertTrue(main.getLocalActivityManager().getActivity("Tab1") instanceof Tab1Activity);

		SQLiteDatabase hdb = new HistoryDataBaseHelper(main).getWritableDatabase();
		// The count covers all four keys in one query: 4 means each key is present with sValue ''.
		// A missing key or a non-empty value gives less.
		Cursor c = hdb.rawQuery("select count(*) from stammdaten where ukey in"
				+ " ('sFromVDV','sFromStation','sToVDV','sToStation') and sValue = ''", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		hdb.close();
	}
}
