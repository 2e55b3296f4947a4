/*
 * Robolectric tests of the lines tab (Tab3Activity), the stop list it opens (Tab31Activity) and
 * the live departures screen (Tab32Activity). Each test starts the app through AppHost, which
 * holds back every download until AppHost.idle runs, so a test can look at a screen before and
 * after its data comes in. The private helpers click rows the way a user does, read rows as the
 * adapter builds them, and read the history table directly. A screen the app opens is picked up
 * with AppHost.follow or create, which take the Intent started last. startService copies the
 * timetable files only while no server runs, so a test that rewrites one must put it back.
 */
package ch.talmelor.Churbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusStopsTabTest {
	/**
	 * Prefix of the Intent extra keys; departures adds the dot itself, as in PAC +
	 * ".sWebAbfrage2".
	 */
	private static final String PAC = "ch.talmelor.Churbus";

	@Test
	public void tabListsLinesInDeviceLanguageThenAToZHeaderAndOverview() throws Exception {
		Tab3Activity tab = (Tab3Activity) AppHost.tab(AppHost.start(), "Tab3");
		ListAdapter a = tab.getListAdapter();
		// rows[i] describes adapter position i + 1: its title, its detail text and the name of its
		// icon drawable. The null entry marks the disabled A-Z group header at position 4, which
		// is checked for its title only.
		String[][] rows = { { "Line 1", "Chur West - Bahnhof - Masans", "line1" },
				{ "Line 2", "Fürstenwald - Bahnhof - Rheinfels", "line2" },
				{ "Night bus", "Bahnhof - Masans, Fr/Sa", "linen" }, null, { "All bus stops", "", "line_az" } };
		// Six positions: the disabled 'Lines' header at 0, then the five entries of rows.
		assertEquals(6, a.getCount());
		assertFalse(a.isEnabled(0));
		assertEquals("Lines", AppHost.text(a.getView(0, null, tab.getListView()), R.id.groupTitle));
		for (int i = 0; i < rows.length; i++) {
			View row = a.getView(i + 1, null, tab.getListView());
			if (rows[i] == null) {
				assertFalse(a.isEnabled(i + 1));
				assertEquals("A-Z", AppHost.text(row, R.id.groupTitle));
				continue;
			}
			assertTrue(a.isEnabled(i + 1));
			assertEquals(rows[i][0], AppHost.text(row, R.id.titletextview));
			assertEquals(rows[i][1], AppHost.text(row, R.id.detailtextview));
			assertEquals(drawable(rows[i][2]), AppHost.icon(row, R.id.imageview));
		}
		// The overview row carries 1000 as its id, which funcWhereMaker turns into the Icon filter
		// (see funcWhereMakerMapsEachKindOfRow).
		assertEquals("1000", AppHost.text(a.getView(5, null, tab.getListView()), R.id.idtextview));
	}

	@Test
	public void tapOnLineOpensItsStopsAndSearchFilters() throws Exception {
		Tab31Activity stops = openLine(1);
		assertEquals(Arrays.asList("Chur Bahnhof", "Chur Kantonsspital", "Chur Kornplatz", "Chur Masans",
				"Chur Obertor", "Chur Postplatz", "Chur West"), names(stops));
		// Row 0 is the search header, so row 1 is the first stop in alphabetical order, Chur
		// Bahnhof, which shows its own icon.
		assertEquals(drawable("s_bahnhof"), AppHost.icon(AppHost.row(stops.getListView(), 1), R.id.imageview31));

		EditText search = (EditText) stops.findViewById(R.id.editText_search);
		// Robolectric's activity answers getCurrentFocus() only from its shadow: the user's tap on the field.
		shadowOf(stops).setCurrentFocus(search);
		// The filter ignores case: "post" keeps only Chur Postplatz.
		search.setText("post");
		assertEquals(Arrays.asList("Chur Postplatz"), names(stops));
		// Clearing the text brings back all seven stops.
		search.setText("");
		assertEquals(7, names(stops).size());
		search.setText("platz");
		// The keyboard is shown first, so the header's search button can be checked for hiding it.
		InputMethodManager imm = (InputMethodManager) stops.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The header row has two buttons. After the first one the list holds the two stops
		// containing "platz" and the keyboard is gone. The second one closes the screen.
		List<Button> b = buttons(AppHost.row(stops.getListView(), 0));
		b.get(0).performClick();
		assertEquals(Arrays.asList("Chur Kornplatz", "Chur Postplatz"), names(stops));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		b.get(1).performClick();
		assertTrue(stops.isFinishing());
	}

	@Test
	public void tapOnStopRecordsHistoryAndShowsLiveDepartures() throws Exception {
		Tab31Activity stops = openLine(1);
		int before = historyCount();
		click(stops.getListView(), 0); // the header opens nothing
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(stops.getListView(), 1);
		assertEquals(before + 1, historyCount());
		// lastHistoryRow joins five columns with '|'. A stop row has no end station, so the two
		// empty end fields give "||", followed by the type S.
		assertEquals("8509000|Chur Bahnhof|||S", lastHistoryRow());

		// create, not follow, so the adapter can be checked before the departures download is let
		// through.
		Tab32Activity deps = AppHost.create(Tab32Activity.class);
		assertNull(deps.getListAdapter()); // the departures come in the background: the screen waits for none
		// Lets the held download run and hands its result to the screen on the main looper.
		AppHost.idle();
		ListView lv = deps.getListView();
		View header = AppHost.row(lv, 0);
		assertEquals("From: Chur Bahnhof", AppHost.text(header, R.id.textView_hr_1));
		ListAdapter a = deps.getListAdapter();
		assertEquals(10, a.getCount());
		List<String> l1 = Arrays.asList("Chur West", "Chur Masans");
		List<String> l2 = Arrays.asList("Chur Fürstenwald", "Chur Rheinfels");
		for (int i = 0; i < a.getCount(); i++) {
			View r = a.getView(i, null, lv);
			assertTrue(AppHost.text(r, R.id.textView_32_2).matches("\\d\\d:\\d\\d"));
			assertTrue(AppHost.text(r, R.id.textView_32_5).matches("\\d+ Min"));
			assertTrue(AppHost.text(r, R.id.textView_32_7).matches("\\d\\d:\\d\\d"));
			String end = AppHost.text(r, R.id.textView_32_4);
			int ic = AppHost.icon(r, R.id.imageView_32_1);
			assertTrue(end + " " + ic, l1.contains(end) && ic == drawable("line_1")
					|| l2.contains(end) && ic == drawable("line_2")
					|| end.equals("Chur Masans") && ic == drawable("line_N"));
		}
		// The header's second button downloads again: after idle the screen holds a new adapter,
		// again with ten rows.
		buttons(header).get(1).performClick();
		AppHost.idle();
		assertNotSame(a, deps.getListAdapter());
		assertEquals(10, deps.getListAdapter().getCount());
		// The header's first button closes the screen.
		buttons(header).get(0).performClick();
		assertTrue(deps.isFinishing());
	}

	@Test
	public void tapOnStopWithoutNetworkToastsAndRecordsNothing() throws Exception {
		Tab31Activity stops = openLine(2);
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, the app's connectivity check fails before anything is recorded
		// or started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int before = historyCount();
		click(stops.getListView(), 1);
		assertEquals(app.getString(R.string.msg_dataproblem), ShadowToast.getTextOfLatestToast());
		assertEquals(before, historyCount());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void stopWithoutVdvIdShowsNoResult() throws Exception {
		AppHost.start();
		// "NOVDV" as the query: a stop without a VDV id. The screen answers with the no-result
		// toast and an empty list, not with an error.
		Tab32Activity deps = departures("NOVDV", "Chur Brambrüesch Talstation");
		assertEquals(deps.getString(R.string.msg_noresult), ShadowToast.getTextOfLatestToast());
		assertEquals(0, deps.getListAdapter().getCount());
	}

	@Test
	public void funcWhereMakerMapsEachKindOfRow() throws Exception {
		Tab3Activity tab = (Tab3Activity) AppHost.tab(AppHost.start(), "Tab3");
		// A line number picks its own column: "2" gives line2. The fixed ids map as follows: 99 to
		// NB, both 98 and 97 to BE, and 1000 to stops that have an icon.
		assertEquals(" WHERE line2=1", tab.funcWhereMaker("2"));
		assertEquals(" WHERE NB=1", tab.funcWhereMaker("99"));
		assertEquals(" WHERE BE=1", tab.funcWhereMaker("98"));
		assertEquals(" WHERE BE=1", tab.funcWhereMaker("97"));
		assertEquals(" WHERE Icon <> ''", tab.funcWhereMaker("1000"));
		// A group header's title such as "A-Z" is no number and throws, so only line rows may be
		// handed to funcWhereMaker.
		assertThrows(NumberFormatException.class, () -> tab.funcWhereMaker("A-Z"));
	}

	@Test
	public void failedOrMalformedDeparturesAnswerShowsNoResult() throws Exception {
		AppHost.start();
		Path notes = AppHost.serviceDir.resolve("sbcmessage.xml");
		byte[] saved = Files.readAllBytes(notes);
		// Cuts the notes file off inside an element, so parsing it fails part way.
		Files.write(notes, "<ArrayOfDeparture><Departure><LineName>Linie 1".getBytes(StandardCharsets.UTF_8));
		try {
			// Two bad answers in turn: a service path named Nothing and the cut-off notes file.
			// Each must end with the no-result toast and an empty list.
			for (String query : new String[] { "http://departures.example/eTravisWS/eTravisService.asmx/Nothing",
					"http://departures.example/etravis/mobile/sbcmessage.xml" }) {
				// Without this, the toast from the first round would also satisfy the second
				// round's check.
				ShadowToast.reset();
				Tab32Activity deps = departures(query, "Chur Bahnhof");
				assertEquals(query, deps.getString(R.string.msg_noresult), ShadowToast.getTextOfLatestToast());
				assertEquals(0, deps.getListAdapter().getCount());
			}
		} finally {
			// The copied service directory is shared by later tests through AppHost, so the notes
			// file gets its bytes back even when an assertion fails.
			Files.write(notes, saved);
		}
	}

	/**
	 * position counts the 'Lines' header at 0, so 1 is the first line and 2 the second.
	 */
	private static Tab31Activity openLine(int position) throws Exception {
		Tab3Activity tab = (Tab3Activity) AppHost.tab(AppHost.start(), "Tab3");
		click(tab.getListView(), position);
		return AppHost.follow(Tab31Activity.class);
	}

	/**
	 * Builds the Intent with the two extras the app sends to Tab32Activity, so a query can be
	 * tried without going through a stop list. The idle lets the download finish before the screen
	 * is returned.
	 */
	private static Tab32Activity departures(String query, String station) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Tab32Activity.class)
				.putExtra(PAC + ".sWebAbfrage2", query).putExtra(PAC + ".sWebAbfrageFromStation2", station);
		Tab32Activity a = Robolectric.buildActivity(Tab32Activity.class, i).setup().get();
		AppHost.idle();
		return a;
	}

	private static void click(ListView lv, int position) {
		// The clicked view is a fresh row from the adapter, and the id is the adapter's own. The
		// idle afterwards runs any download or screen start that the click set off.
		lv.performItemClick(AppHost.row(lv, position), position, lv.getAdapter().getItemId(position));
		AppHost.idle();
	}

	private static List<String> names(ListActivity a) {
		List<String> out = new ArrayList<String>();
		// Starts at 1 to skip the search header at position 0.
		for (int i = 1; i < a.getListView().getAdapter().getCount(); i++) {
			out.add(AppHost.text(AppHost.row(a.getListView(), i), R.id.titletextview31));
		}
		return out;
	}

	/**
	 * Depth-first and in child order, so index 0 is the first button in layout order. A button's
	 * own children are not searched.
	 */
	private static List<Button> buttons(View v) {
		List<Button> out = new ArrayList<Button>();
		if (v instanceof Button) {
			out.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static int drawable(String name) {
		Context c = RuntimeEnvironment.getApplication();
		// getIdentifier gives the resource id for a drawable's name, so the expected icons can be
		// written by name.
		return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	private static int historyCount() {
		// Counts only type 'S' rows, the kind a tap in a stop list writes.
		return Integer.parseInt(history("select count(*) from history where Typ = 'S'"));
	}

	private static String lastHistoryRow() {
		// The newest row is the one with the highest PK. Its start and end columns are joined with
		// '|' so one string can be compared.
		return history("select StartStationIdVDV || '|' || StartStationName || '|' || EndStationIdVDV || '|'"
				+ " || EndStationName || '|' || Typ from history order by PK desc limit 1");
	}

	/**
	 * Returns column 0 of the first row. The database is closed in finally, even when the query
	 * fails.
	 */
	private static String history(String sql) {
		SQLiteDatabase hdb = new HistoryDataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		try (Cursor c = hdb.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			hdb.close();
		}
	}
}
