/*
 * Drives the timetable tab under Robolectric through AppHost and checks both the screen and the
 * database. It picks stops, swaps the route, runs a search, opens a connection's legs, shows notes
 * read from files in serviceDir, shows toasts for wrong input, checks the route rules and checks
 * how downloads fail. Stops are picked by chaining helpers: pick opens the stop list by a button
 * label, choose taps a row by name, and giveBack passes the list's result to Tab1. Each test
 * starts the app anew through tab1(). Only the note test changes the shared service files, and it
 * restores them.
 */
package ch.talmelor.Churbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.talmelor.Churbus.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimetableTabTest {

	/**
	 * These are the request codes handed to onActivityResult: FROM fills the start fields and TO
	 * fills the destination fields, as assertRoute shows after each pick.
	 */
	private static final int FROM = 1, TO = 2;
	/**
	 * File names in AppHost.serviceDir that serve overwrites by index: 0 holds the AppUpdate note
	 * and 1 holds the Message note.
	 */
	private static final String[] NOTES = { "appversioncontroll.xml", "sbcmessage.xml" };

	/**
	 * Each call runs a full app start and returns the activity registered under Tab1.
	 */
	private static Tab1Activity tab1() throws Exception {
		return (Tab1Activity) AppHost.tab(AppHost.start(), "Tab1");
	}

	/**
	 * The loop starts at 1 because row 0 is the header with the search field. So a stop's index in
	 * the returned list plus one is its position in the ListView.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < list.getCount(); i++) out.add(AppHost.text(AppHost.row(list, i), titletextview11));
		return out;
	}

	/**
	 * Clicks the labelled button on Tab1 and returns the Tab11Activity built from the intent that
	 * click started.
	 */
	private static Tab11Activity open(Tab1Activity tab1, String label) {
		AppHost.click(tab1.getWindow().getDecorView(), label);
		return AppHost.follow(Tab11Activity.class);
	}

	// Hands the stop list's result to Tab1, as its parent would.
	private static void giveBack(Tab1Activity tab1, int code, Activity t11) {
		// A pick counts only once the list has finished itself, so this fails if a tap left the
		// list open.
		assertTrue(t11.isFinishing());
		tab1.onActivityResult(code, shadowOf(t11).getResultCode(), shadowOf(t11).getResultIntent());
	}

	/**
	 * Finds the row by title and adds one for the header. For example, index 0 becomes position 1,
	 * and a missing stop (-1) gives 0, which fails with the stop's name as the message.
	 */
	private static void choose(Tab1Activity tab1, int code, Tab11Activity t11, String stop) {
		ListView list = t11.getListView();
		int pos = names(list).indexOf(stop) + 1;
		assertTrue(stop, pos > 0);
		list.performItemClick(AppHost.row(list, pos), pos, list.getItemIdAtPosition(pos));
		giveBack(tab1, code, t11);
	}

	private static void pick(Tab1Activity tab1, String label, int code, String stop) {
		choose(tab1, code, open(tab1, label), stop);
	}

	/**
	 * Checks the two text views and the four stammdaten values together. Ordered by ukey, the keys
	 * come back as sFromStation, sFromVDV, sToStation, sToVDV, each value followed by '|'. An
	 * empty destination therefore reads "Chur West|8576104|||".
	 */
	private static void assertRoute(Tab1Activity tab1, String from, String fromVdv, String to, String toVdv) {
		View v = tab1.getWindow().getDecorView();
		assertEquals(from + ">" + to, AppHost.text(v, txtView1_busstopFrom) + ">" + AppHost.text(v, txtView1_busstopTo));
		assertEquals(from + "|" + fromVdv + "|" + to + "|" + toVdv + "|", AppHost.db("select sValue from stammdaten where ukey in"
				+ " ('sFromStation','sFromVDV','sToStation','sToVDV') order by ukey"));
	}

	private static String str(Context c, String name) {
		return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
	}

	/**
	 * Creates Tab12Activity itself, checks that it has no adapter yet, then runs AppHost.idle so
	 * the returned screen already lists the connections.
	 */
	private static Tab12Activity searchWestToQuader(Tab1Activity tab1) {
		pick(tab1, "From", FROM, "Chur West");
		pick(tab1, "To", TO, "Chur Quader");
		AppHost.click(tab1.getWindow().getDecorView(), "Search");
		Tab12Activity t12 = AppHost.create(Tab12Activity.class);
		assertNull(t12.getListAdapter()); // the connections come in the background: the screen waits for none
		AppHost.idle();
		return t12;
	}

	@Test
	public void pickedStopsAreStoredAndShownAndBackGivesAnEmptyPick() throws Exception {
		var tab1 = tab1();
		var t11 = open(tab1, "From");
		ListView list = t11.getListView();
		List<String> all = names(list);
		assertEquals(15, all.size()); // all stops but the one without an icon
		assertEquals(R.drawable.s_bahnhof, AppHost.icon(AppHost.row(list, all.indexOf("Chur Bahnhof") + 1), imageview11));
		assertEquals(R.drawable.s_bus, AppHost.icon(AppHost.row(list, all.indexOf("Chur Quader") + 1), imageview11));

		EditText search = t11.findViewById(editText_search);
		// The lower-case "ober" matching "Chur Obertor" shows that the filter ignores case.
		search.setText("ober");
		assertEquals(List.of("Chur Obertor"), names(list));
		search.setText("Wes");
		// Robolectric's getCurrentFocus answers only what is set; on a device the field typed in has it.
		shadowOf(t11).setCurrentFocus(search);
		// The Search button sits in the header row, so it is looked up in row 0.
		AppHost.click(AppHost.row(list, 0), "Search");
		assertEquals(List.of("Chur West"), names(list));
		list.performItemClick(AppHost.row(list, 0), 0, list.getItemIdAtPosition(0)); // the header picks nothing
		assertFalse(t11.isFinishing());
		choose(tab1, FROM, t11, "Chur West");
		assertRoute(tab1, "Chur West", "8576104", "", "");

		t11 = open(tab1, "To");
		// The destination list leaves out the stop already chosen as start, so 15 becomes 14.
		assertEquals(14, names(t11.getListView()).size());
		assertFalse(names(t11.getListView()).contains("Chur West"));
		choose(tab1, TO, t11, "Chur Quader");
		assertRoute(tab1, "Chur West", "8576104", "Chur Quader", "8576270");

		t11 = open(tab1, "To");
		// The Back button returns an empty pick for the destination only, and the start stays as
		// it was.
		AppHost.click(AppHost.row(t11.getListView(), 0), "Back");
		giveBack(tab1, TO, t11);
		assertRoute(tab1, "Chur West", "8576104", "", "");
		t11 = open(tab1, "From");
		// The hardware back key gives the same empty pick, which here clears the start as well.
		t11.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		giveBack(tab1, FROM, t11);
		assertRoute(tab1, "", "", "", "");
	}

	@Test
	public void swapExchangesStartAndDestination() throws Exception {
		var tab1 = tab1();
		pick(tab1, "From", FROM, "Chur West");
		pick(tab1, "To", TO, "Chur Quader");
		AppHost.click(tab1.getWindow().getDecorView(), "Swap");
		assertRoute(tab1, "Chur Quader", "8576270", "Chur West", "8576104");
	}

	@Test
	public void searchWritesHistoryAndListsConnectionsWithRefreshAndReturn() throws Exception {
		Tab12Activity t12 = searchWestToQuader(tab1());
		// The newest history row of type 'T' holds the searched pair as id, name, id, name.
		assertEquals("8576104|Chur West|8576270|Chur Quader|", AppHost.db("select StartStationIdVDV, StartStationName,"
				+ " EndStationIdVDV, EndStationName from history where Typ = 'T' order by PK desc limit 1"));

		ListView list = t12.getListView();
		assertEquals(str(t12, "txt_from") + "Chur West", AppHost.text(AppHost.row(list, 0), textView_hr2_1));
		// One header row plus five connections.
		assertEquals(6, list.getCount());
		for (int i = 1; i < list.getCount(); i++) {
			View r = AppHost.row(list, i);
			String dep = AppHost.text(r, textView_12_1), arr = AppHost.text(r, textView_12_4);
			// Line 1 leaves Chur West at :10/:25/:40/:55; line 2 reaches Chur Quader at :02/:22/:42.
			assertTrue(dep, dep.matches("\\d\\d:\\d\\d") && Integer.parseInt(dep.substring(3)) % 15 == 10);
			assertTrue(arr, arr.matches("\\d\\d:\\d\\d") && Integer.parseInt(arr.substring(3)) % 20 == 2);
			// The wait in minutes may be negative.
			assertTrue(AppHost.text(r, textView_12_2).matches("-?\\d+ Min"));
			// Every West–Quader connection shows exactly one change.
			assertEquals(str(t12, "txt_change") + "1", AppHost.text(r, textView_12_5));
			assertEquals(dep, AppHost.text(r, textView_12_txtTT));
		}
		Object before = list.getAdapter();
		AppHost.click(AppHost.row(list, 0), "Refresh");
		// Refresh builds a new adapter instead of reusing the old one, and the count stays at six.
		assertNotSame(before, list.getAdapter());
		assertEquals(6, list.getCount());
		AppHost.click(AppHost.row(list, 0), "Back");
		assertTrue(t12.isFinishing());
	}

	@Test
	public void tapOnConnectionShowsItsLegs() throws Exception {
		ListView list = searchWestToQuader(tab1()).getListView();
		View conn = AppHost.row(list, 1);
		// Position 1 is the first connection, because row 0 is the header.
		list.performItemClick(conn, 1, list.getItemIdAtPosition(1));
		ListView legs = AppHost.follow(Tab13Activity.class).getListView();
		assertEquals(3, legs.getCount());
		View a = AppHost.row(legs, 1), b = AppHost.row(legs, 2);
		assertEquals(R.drawable.line_1 + " Chur West>Chur Bahnhof>Chur Masans", leg(a));
		assertEquals(R.drawable.line_2 + " Chur Bahnhof>Chur Quader>Chur Rheinfels", leg(b));
		// The connection's departure must be the first leg's departure, and its arrival the second
		// leg's arrival.
		assertEquals(AppHost.text(conn, textView_12_1) + "-" + AppHost.text(conn, textView_12_4),
				AppHost.text(a, textView_13_4) + "-" + AppHost.text(b, textView_13_7));
	}

	// Line icon and departure>arrival>terminal stop of a leg row.
	private static String leg(View r) {
		return AppHost.icon(r, imageView_13_1) + " " + AppHost.text(r, textView_13_5) + ">" + AppHost.text(r, textView_13_8) + ">"
				+ AppHost.text(r, textView_13_2);
	}

	/**
	 * Overwrites note file i with one element named root that holds its date window, version and
	 * flag. The EN text is root + " en", which is the message dialogs() later reports.
	 */
	private static void serve(int i, String root, String from, String to, String version, String flag) throws Exception {
		Files.write(AppHost.serviceDir.resolve(NOTES[i]), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root
				+ "><DateFrom>" + from + "</DateFrom><DateTo>" + to + "</DateTo><AndroidVersion>" + version
				+ "</AndroidVersion><Churbus>" + flag + "</Churbus><EN>" + root + " en</EN></" + root + ">").getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> dialogs() {
		List<String> out = new ArrayList<String>();
		// Collects the message of each dialog shown so far, in the order shown. Any dialog that is
		// not an AlertDialog would fail the cast.
		for (Dialog d : ShadowDialog.getShownDialogs()) out.add(shadowOf((AlertDialog) d).getMessage().toString());
		return out;
	}

	@Test
	public void notesShowWhenDueAndOnlyInsideTheirDateWindow() throws Exception {
		var tab1 = tab1(); // as served: version 2.0.3, message not flagged
		assertEquals(List.of(), dialogs());
		// compairTime is positive for a past time and negative for a future one. A string without
		// the T and seconds returns -1.
		assertTrue(tab1.compairTime("2000-01-01T00:00:00") > 0);
		assertTrue(tab1.compairTime("2999-01-01T00:00:00") < 0);
		assertEquals(-1, tab1.compairTime("2000-01-01 00:00"));
		byte[][] saved = { Files.readAllBytes(AppHost.serviceDir.resolve(NOTES[0])),
				Files.readAllBytes(AppHost.serviceDir.resolve(NOTES[1])) };
		try { // the stand-in is shared by the JVM: its notes are put back
			// An update window lying wholly in the future and a message window lying wholly in the
			// past must both stay silent.
			serve(0, "AppUpdate", "2998-01-01T00:00:00", "2999-12-31T23:59:59", "2.0.4", "1");
			serve(1, "Message", "2000-01-01T00:00:00", "2001-12-31T23:59:59", "2.0.3", "1");
			tab1();
			assertEquals(List.of(), dialogs());
			serve(0, "AppUpdate", "2000-01-01T00:00:00", "2999-12-31T23:59:59", "", "1");
			tab1();
			assertEquals(List.of(), dialogs()); // no version given: none newer
			// With both windows open, "2.1-rc1" counts as newer than 2.0.3 even though its Churbus
			// flag is "0", while the message needs its flag of "1".
			serve(0, "AppUpdate", "2000-01-01T00:00:00", "2999-12-31T23:59:59", "2.1-rc1", "0");
			serve(1, "Message", "2000-01-01T00:00:00", "2999-12-31T23:59:59", "2.0.3", "1");
			AppHost.start();
			assertEquals(List.of(), dialogs()); // the notes come in the background: the start waits for none
			AppHost.idle();
			// The update note is shown before the message.
			assertEquals(List.of("AppUpdate en", "Message en"), dialogs());
		} finally {
			for (int i = 0; i < 2; i++) Files.write(AppHost.serviceDir.resolve(NOTES[i]), saved[i]);
		}
	}

	@Test
	public void mistakesShowToastsAndStartNothing() throws Exception {
		var tab1 = tab1();
		View screen = tab1.getWindow().getDecorView();
		// Picking a destination before any start is refused with msg_choosestart.
		AppHost.click(screen, "To");
		assertEquals(str(tab1, "msg_choosestart"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		String[][] cases = { { "Chur West", null, "msg_chooseend" },
				{ "Chur Postplatz", "Chur Gürtelstrasse", "msg_SearchNotCorrect1" },
				{ "Chur Obertor", "Chur Postplatz", "msg_SearchNotCorrect2" },
				{ "Chur West", "Chur Quader", "msg_dataproblem" } };
		// With no active network, the last case passes the route checks and fails only on
		// fetching, which gives msg_dataproblem.
		shadowOf((ConnectivityManager) tab1.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (String[] k : cases) {
			pick(tab1, "From", FROM, k[0]);
			if (k[1] != null) pick(tab1, "To", TO, k[1]);
			AppHost.click(screen, "Search");
			// k[2] names the failing case in the assertion message.
			assertEquals(k[2], str(tab1, k[2]), ShadowToast.getTextOfLatestToast());
			assertNull(k[2], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}

	@Test
	public void routeRulesRefuseOnlyTheirPairs() throws Exception {
		var tab1 = tab1();
		assertTrue(tab1.isSearchNotCorrect(1, "8576268", "8576103"));
		assertFalse(tab1.isSearchNotCorrect(1, "8576267", "8576103")); // start outside the rule
		assertFalse(tab1.isSearchNotCorrect(1, "8576268", "8576102")); // end not on line 2
		assertFalse(tab1.isSearchNotCorrect(1, "8576268", "8576270")); // end among the excluded ids
		assertTrue(tab1.isSearchNotCorrect(2, "8576267", "8576268"));
		assertFalse(tab1.isSearchNotCorrect(2, "8576268", "8576267")); // start outside the rule
		assertFalse(tab1.isSearchNotCorrect(2, "8576267", "8576103")); // end outside the rule
		// Both rules let the West–Quader pair through, and neither refuses an empty end id.
		for (int rule = 1; rule <= 2; rule++) {
			assertFalse(tab1.isSearchNotCorrect(rule, "8576104", "8576270"));
			assertFalse(tab1.isSearchNotCorrect(rule, "8576268", ""));
		}
	}

	@Test
	public void downloadGivesNullForNoDeparturesErrorStatusAndBadXml() throws Exception {
		// The local service is started first so that doInBackground below gets an answer to parse.
		AppHost.startService();
		DownloadDataTask task = new DownloadDataTask(null, 12);
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		// A reply with no departures gives null.
		assertNull(task.getArray12(new ByteArrayInputStream((head + "<LineDirectionArray/>").getBytes("UTF-8"))));
		// The unclosed LineName makes the XML malformed, which also gives null.
		assertNull(task.getArray12(new ByteArrayInputStream(
				(head + "<ArrayOfDeparture><Departure><LineName>Linie 1</Departure>").getBytes("UTF-8"))));
		// A method the service does not know returns an error status, and the task gives null
		// instead of throwing.
		assertNull(task.doInBackground(new URL("http://anzeigen.busapp.example/etravisWS/eTravisService.asmx/Nothing")));
	}
}
