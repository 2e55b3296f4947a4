/*
 * Robolectric tests of the tariff tab, the More tab (Tab5Activity) and the screens it opens: info,
 * website, history and its edit screen. They also cover the Rumantsch switch and what happens
 * offline. Unit checks follow for DownloadFilesTask.getArray12,
 * LocalStringReader.getLineRowbyLanguage and Note. The row helper measures and lays out a list at
 * 480 by 2000 and returns the child view at a position, so tests see rows as they are drawn; in
 * the history list, position 0 is the header. History rows are written straight into the history
 * table by addHistory, so a test sets their order and type.
 */
package ch.talmelor.Churbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import android.widget.AdapterView.AdapterContextMenuInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MoreTabsTest {

	/**
	 * The web address that both the tariff tab and the website screen must load.
	 */
	private static final String URL = "http://www.busapp.example/churbus/tarif.html";
	/**
	 * Prefix of the Intent extra keys, dot included.
	 */
	private static final String PAC = "ch.talmelor.Churbus.";

	/** Keeps the initial scale that ShadowWebView drops. */
	@Implements(WebView.class)
	public static class ScaleShadow extends ShadowWebView {
		static int scale;

		@Implementation
		protected void setInitialScale(int s) {
			scale = s;
		}
	}

	@Test
	@Config(shadows = ScaleShadow.class)
	public void tariffTabLoadsWebUrlAtPictureScaleReloadsAndKeepsItsClientsAfterLeaving() throws Exception {
		BusAppActivity main = AppHost.start();
		Activity tab2 = AppHost.tab(main, "Tab2");
		WebView web = tab2.findViewById(R.id.WebView01);
		Point size = new Point();
		tab2.getWindowManager().getDefaultDisplay().getSize(size);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The initial scale is the display width times 100 / 480, by integer division. A 480-pixel
		// display gives 100, a 720-pixel one gives 150.
		assertEquals(size.x * 100 / 480, ScaleShadow.scale);
		// Loads another page first, so the reload button can be seen to load the tariff address
		// again.
		web.loadUrl("about:blank");
		tab2.findViewById(R.id.button_2_reload).performClick();
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// After leaving and returning, the chrome client must still hide the progress bar at 100,
		// and the view client must still be set.
		AppHost.tab(main, "Tab5"); // the user leaves the tab and comes back
		AppHost.tab(main, "Tab2");
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, tab2.findViewById(R.id.progress_bar).getVisibility());
		assertNotNull(shadowOf(web).getWebViewClient());
	}

	@Test
	public void moreTabShowsRowsAndTheToggleInTheStoredState() throws Exception {
		Tab5Activity more = more(AppHost.start());
		assertEquals("Info", AppHost.text(row(more, 0), R.id.layout51_text));
		assertEquals("History", AppHost.text(row(more, 1), R.id.layout51_text));
		assertEquals("Website", AppHost.text(row(more, 2), R.id.layout51_text));
		// Position 3 is the language row. In the stored state its second part, linearLayout53, is
		// hidden and its toggle is off.
		View header = row(more, 3);
		assertEquals("Rumantsch", AppHost.text(header, R.id.layout52_text));
		assertEquals(View.GONE, header.findViewById(R.id.linearLayout53).getVisibility());
		assertFalse(((ToggleButton) header.findViewById(R.id.toggle52)).isChecked());
	}

	@Test
	public void infoShowsBundledPageUnderTitleAndCloses() throws Exception {
		tap(more(AppHost.start()), 0);
		Tab51Activity info = AppHost.follow(Tab51Activity.class);
		assertEquals("Info", AppHost.text(info.getWindow().getDecorView(), R.id.textView_51_title));
		WebView web = info.findViewById(R.id.WebView51);
		// The info page comes from the app's assets, not from the network.
		assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());
		info.findViewById(R.id.button_51_revert).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void websiteLoadsWebUrlWithProgressReloadsKeepsItsClientsAfterLeavingAndReturns() throws Exception {
		tap(more(AppHost.start()), 2);
		Tab53Activity site = AppHost.follow(Tab53Activity.class);
		WebView web = site.findViewById(R.id.WebView53);
		View bar = site.findViewById(R.id.progress_bar);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The bar shows while loading (40) and is hidden when done (100).
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
		web.loadUrl("about:blank");
		site.findViewById(R.id.button_53_reload).performClick();
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// Pause and resume, as when the user leaves and returns. Progress must still reach the bar
		// afterwards.
		new Instrumentation().callActivityOnPause(site); // the user leaves and comes back
		new Instrumentation().callActivityOnResume(site);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertNotNull(shadowOf(web).getWebViewClient());
		site.findViewById(R.id.button_53_revert).performClick();
		assertTrue(site.isFinishing());
	}

	@Test
	public void historyListsNewestFirstRerunsDeletesByContextMenuAndItsHeaderOpensNothing() throws Exception {
		BusAppActivity main = AppHost.start();
		Tab1Activity tab1 = (Tab1Activity) AppHost.tab(main, "Tab1");
		// Sets the from and to stations in the master data, so the Search button starts a trip
		// between them.
		tab1.funcSetMasterdata("sFromVDV", "8576104");
		tab1.funcSetMasterdata("sFromStation", "Chur West");
		tab1.funcSetMasterdata("sToVDV", "8576299");
		tab1.funcSetMasterdata("sToStation", "Chur Masans");
		TimePicker picker = tab1.findViewById(R.id.timePicker1_1);
		// The search uses the picker's time in HH:MM, which the history row keeps and a rerun
		// sends again.
		String time = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
		AppHost.click(tab1.getWindow().getDecorView(), "Search");
		// Idles and takes the search's started Intent, so later checks see only what the history
		// list starts.
		next();
		// Written after the trip, so it is the newest row and lists first.
		addHistory(main, "8509000", "Chur Bahnhof", "S");
		Tab52Activity hist = openHistory(main);

		ListView list = hist.getListView();
		// Stop rows show the station name, trip rows show the time, newest first.
		assertEquals("Chur Bahnhof;" + time + ";", rows(hist));
		tapAndLongPressHeader(list);
		assertEquals("Chur West - Chur Masans", AppHost.text(row(list, 2), R.id.textView_52_2));
		list.performItemClick(row(list, 2), 2, 0);
		Tab12Activity conn = AppHost.follow(Tab12Activity.class);
		// Rerunning a trip repeats the query with the saved time, seconds set to 00 and five
		// trips.
		assertTrue(conn.getIntent().getStringExtra(PAC + "sWebAbfrage").contains("T" + time + ":00&trips=5"));
		assertTrue(conn.getListView().getCount() > 1);

		// A stop row opens the live departures for its VDV id and name.
		list.performItemClick(row(list, 1), 1, 0);
		Intent live = next();
		assertEquals(Tab32Activity.class.getName(), live.getComponent().getClassName());
		assertEquals("Chur Bahnhof", live.getStringExtra(PAC + "sWebAbfrageFromStation2"));
		assertTrue(live.getStringExtra(PAC + "sWebAbfrage2").contains("stationIdVDV=8509000&"));

		// The cancel item reports false and leaves the row. The delete item reports true and
		// removes it from the list.
		assertFalse(hist.onContextItemSelected(menuItem(list, 1, Tab52Activity.CONTEXTMENU_CANCELITEM)));
		assertEquals("Chur Bahnhof;" + time + ";", rows(hist));
		assertTrue(hist.onContextItemSelected(menuItem(list, 1, Tab52Activity.CONTEXTMENU_DELETEITEM)));
		assertEquals(time + ";", rows(hist));
		// Reloading from the database gives the same list, so the deletion reached the database.
		hist.onActivityResult(1, Activity.RESULT_OK, null); // the list as the database now holds it
		assertEquals(time + ";", rows(hist));
		tapAndLongPressHeader(list);
	}

	@Test
	public void historyEditDeletesCheckedThenAllAndTheListReloads() throws Exception {
		BusAppActivity main = AppHost.start();
		addHistory(main, "8509000", "Chur Bahnhof", "S");
		addHistory(main, "8576268", "Chur Postplatz", "M");
		addHistory(main, "8576267", "Chur Obertor", "S");
		Tab52Activity hist = openHistory(main);

		// left[round] is the list after each round. Round 0 deletes the checked rows with nothing
		// checked, so no row goes. Round 1 checks position 2, Chur Postplatz (second newest after
		// the header), and removes it. Round 2's other button removes every row.
		String[] left = { "Chur Obertor;Chur Postplatz;Chur Bahnhof;", "Chur Obertor;Chur Bahnhof;", "" };
		for (int round = 0; round < 3; round++) {
			AppHost.click(hist.getListView(), "Edit");
			Tab52EditActivity edit = AppHost.follow(Tab52EditActivity.class);
			if (round == 1) {
				row(edit.getListView(), 2).findViewById(R.id.checkBox_52e_1).performClick();
			}
			edit.findViewById(round == 2 ? R.id.button_52e_1 : R.id.button_52e_2).performClick();
			assertTrue(edit.isFinishing());
			// The edit screen's result is passed on by hand, as the system would do when the
			// screen finishes.
			hist.onActivityResult(1, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
			assertEquals(left[round], rows(hist));
		}
	}

	@Test
	public void romanshSwitchChangesScreensOpenedAfterItAndBack() throws Exception {
		BusAppActivity main = AppHost.start();
		// Turning the toggle on shows the change message and stores the Rumantsch setting.
		row(more(main), 3).findViewById(R.id.toggle52).performClick();
		assertEquals(main.getString(R.string.msg_changeromansch),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(new LocalStringReader(main).funcIsRm());

		// Only screens built after the switch use the new language. This one is built fresh, and
		// so are the history screen and the lines tab checked below.
		Tab5Activity rm = Robolectric.buildActivity(Tab5Activity.class).setup().get();
		assertEquals("Infurmaziuns", AppHost.text(row(rm, 0), R.id.layout51_text));
		assertEquals("Pagina d'internet", AppHost.text(row(rm, 2), R.id.layout51_text));
		// With the setting on, the language row shows its second part, which holds toggle53.
		assertEquals(View.VISIBLE, row(rm, 3).findViewById(R.id.linearLayout53).getVisibility());
		tap(rm, 1);
		assertEquals("Istorgia", AppHost.text(AppHost.follow(Tab52Activity.class).getListView(), R.id.textView_h52_title));
		ListView lines = ((Tab3Activity) AppHost.tab(main, "Tab3")).getListView();
		assertEquals("Lingia 1", AppHost.text(row(lines, 1), R.id.titletextview));

		// toggle53 switches back: the setting is cleared, and a history screen opened afterwards
		// is in English again.
		row(rm, 3).findViewById(R.id.toggle53).performClick();
		assertFalse(new LocalStringReader(main).funcIsRm());
		tap(rm, 1);
		assertEquals("History", AppHost.text(AppHost.follow(Tab52Activity.class).getListView(), R.id.textView_h52_title));
	}

	@Test
	public void withoutNetworkTariffWebsiteAndRerunOnlyToast() throws Exception {
		BusAppActivity main = AppHost.start();
		addHistory(main, "8509000", "Chur Bahnhof", "S");
		Tab52Activity hist = openHistory(main);
		Tab5Activity more = more(main);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String msg = main.getString(R.string.msg_dataproblem);

		// The tariff tab only warns and loads nothing.
		Activity tab2 = AppHost.tab(main, "Tab2");
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) tab2.findViewById(R.id.WebView01)).getLastLoadedUrl());
		ShadowToast.reset();
		tap(more, 2);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		ListView list = hist.getListView();
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		// The rerun of a history row warns and starts no screen.
		assertNull(next());
	}

	@Test
	public void downloadFilesTaskParsesConnectionsWithTheirLegs() throws Exception {
		String xml = "<ArrayOfDeparture><Departure><Change>1</Change><DetailArray><Detail/><Detail>"
				+ "<ArrivalStation_D>Chur Sand</ArrivalStation_D></Detail></DetailArray></Departure>"
				+ "<Departure><LineName>Linie 2</LineName></Departure></ArrayOfDeparture>";
		// A null context is enough here, as getArray12 only parses the given stream.
		ArrayList<Departure> list = new DownloadFilesTask(null, 12)
				.getArray12(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, list.size());
		// An empty Detail element still counts, so the DetailArray gives two legs. A Departure
		// with no DetailArray has null, not an empty list.
		assertEquals("1", list.get(0).getChange());
		assertEquals(2, list.get(0).getDetail().size());
		assertEquals("Chur Sand", list.get(0).getDetail().get(1).getArrivalStation_D());
		assertEquals("Linie 2", list.get(1).getLineName());
		assertNull(list.get(1).getDetail());
	}

	@Test
	public void rulesHistoryRowByTypLanguageCodeAndNoteFallback() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Starts from an empty history, so the three rows below are the only ones, newest first.
		new HistoryDataBaseHelper(app).createEmptyDataBase();
		addHistory(app, "8509000", "Chur Bahnhof", "S");
		addHistory(app, "8576268", "Chur Postplatz", "M");
		addHistory(app, "8576104", "Chur West", "T");
		ListView list = Robolectric.buildActivity(Tab52Activity.class).setup().get().getListView();
		// Trip rows show the time from the timestamp and "from - to". Map and stop rows show the
		// station name alone, with a globe or a bus-stop icon.
		String[][] want = { { "18:40", "Chur West - Chur Masans" }, { "Chur Postplatz", "" }, { "Chur Bahnhof", "" } };
		int[] icons = { R.drawable.clock, R.drawable.globe, R.drawable.busstop };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i + 1);
			assertEquals(want[i][0], AppHost.text(row, R.id.textView_52_1));
			assertEquals(want[i][1], AppHost.text(row, R.id.textView_52_2));
			ImageView icon = row.findViewById(R.id.imageView_52_1);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		LocalStringReader lsr = new LocalStringReader(app); // Robolectric resets the default locale
		// Locale.GERMANY gives 1 and another locale gives 2. The stored Rumantsch flag gives 6,
		// whatever the locale.
		Locale.setDefault(Locale.GERMANY);
		assertEquals(1, lsr.getLineRowbyLanguage());
		sql(app, "update stammdaten set sValue = ? where ukey = 'sIsRumantsch'", "true");
		assertEquals(6, lsr.getLineRowbyLanguage());
		sql(app, "update stammdaten set sValue = ? where ukey = 'sIsRumantsch'", "false");
		Locale.setDefault(Locale.CHINA);
		assertEquals(2, lsr.getLineRowbyLanguage());

		Note note = new Note();
		note.setEN("en");
		note.setRM("rm");
		// 6 picks the RM text. Both 0 and 7 fall back to EN.
		assertEquals("rm", note.getNoteString(6));
		assertEquals("en", note.getNoteString(0));
		assertEquals("en", note.getNoteString(7));
	}

	/**
	 * Idles first, so pending starts have happened. Then it takes the next started Intent, which
	 * is null when there is none.
	 */
	private static Intent next() {
		AppHost.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Tab5Activity more(BusAppActivity main) {
		return (Tab5Activity) AppHost.tab(main, "Tab5");
	}

	private static View row(Tab5Activity more, int i) {
		return row(more.getListView(), i);
	}

	/** The list's child at position i, laid out afresh. */
	private static View row(ListView list, int i) {
		// The ListView only creates its children in layout. The 2000-pixel height gives room for
		// every row, and with no scrolling the child index equals the position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(i);
	}

	/** The main texts of the history rows, top down. */
	private static String rows(Tab52Activity hist) {
		StringBuilder sb = new StringBuilder();
		// The adapter's count covers the history rows only, so children 1 to count are the rows
		// below the header.
		for (int i = 1; i <= hist.getListAdapter().getCount(); i++) {
			sb.append(AppHost.text(row(hist.getListView(), i), R.id.textView_52_1)).append(';');
		}
		return sb.toString();
	}

	private static void tap(Tab5Activity more, int i) {
		// The click goes to linearLayout51 inside the row, the view that takes the row's taps.
		row(more, i).findViewById(R.id.linearLayout51).performClick();
	}

	private static Tab52Activity openHistory(BusAppActivity main) {
		tap(more(main), 1);
		return AppHost.follow(Tab52Activity.class);
	}

	/** A tap and a long press on the header row (position 0) start nothing and show no menu. */
	private static void tapAndLongPressHeader(ListView list) {
		View header = row(list, 0);
		list.performItemClick(header, 0, 0);
		assertNull(next());
		// false means the long press on the header opened no context menu.
		assertFalse(list.showContextMenuForChild(header));
	}

	/** A context menu item of the row at position, as a long press gives it. */
	private static RoboMenuItem menuItem(ListView list, int position, int id) {
		// Answers the AdapterContextMenuInfo a long press would give, so onContextItemSelected can
		// find the row's position.
		ContextMenuInfo info = new AdapterContextMenuInfo(row(list, position), position, 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** A history row as the app writes it; only 'T' rows have a destination (Chur Masans). */
	private static void addHistory(Context c, String vdv, String name, String typ) {
		// Every row gets the same timestamp, whose time 18:40 shows on trip rows. Rows other than
		// 'T' have empty end fields.
		boolean trip = typ.equals("T");
		sql(c, "insert into history (timeStamp, EndStationIdVDV, EndStationName, StartStationIdVDV, StartStationName, Typ)"
				+ " values(?, ?, ?, ?, ?, ?)", "2024-01-01T18:40", trip ? "8576299" : "", trip ? "Chur Masans" : "", vdv, name, typ);
	}

	private static void sql(Context c, String sql, Object... args) {
		// The values are bound as arguments, not put into the SQL text, and the database is closed
		// after each statement.
		SQLiteDatabase db = new HistoryDataBaseHelper(c).getWritableDatabase();
		db.execSQL(sql, args);
		db.close();
	}
}
