/*
 * Robolectric tests of the map tab (Tab4Activity) and its balloon overlay. They open the map
 * through AppHost and work on the activity's mapView, controller and itemizedOverlay fields.
 * tapPin drives a pin through real touch events: it centres the map on the pin, then sends a down
 * and an up at the view's centre, so BalloonItemizedOverlay.onTap runs as it does for a finger.
 * balloon() finds the BalloonOverlayView that onTap added to the MapView and returns its first
 * child, the view whose click calls onBalloonTap. History rows written from the map have type 'M',
 * and historyRows counts only those.
 */
package ch.talmelor.Churbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

	/**
	 * The map's starting centre in GeoPoint's millionths of a degree: 46.851 N, 9.533 E.
	 */
	private static final GeoPoint CENTRE = new GeoPoint(46851000, 9533000);

	private static Tab4Activity openMap() throws Exception {
		BusAppActivity main = AppHost.start();
		return (Tab4Activity) AppHost.tab(main, "Tab4");
	}

	/** Taps the pin with this PoisId through the map's touch path: centres the map on it, touches the centre. */
	private static void tapPin(Tab4Activity map, String poisId) {
		// Matches the pin's PoisId, kept as its snippet. When no pin matches, the map stays where
		// it is and the tap lands on whatever lies at the centre.
		for (int i = 0; i < map.itemizedOverlay.size(); i++) {
			if (poisId.equals(map.itemizedOverlay.getItem(i).getSnippet())) {
				map.controller.setCenter(map.itemizedOverlay.getItem(i).getPoint());
			}
		}
		float x = map.mapView.getWidth() / 2f, y = map.mapView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point, 50 ms apart, the way a short tap arrives.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle();
	}

	/** The balloon's content, which takes the balloon's taps. */
	private static View balloon(MapView mapView) {
		// Only direct children are searched, because onTap adds the balloon straight to the
		// MapView.
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof BalloonOverlayView) {
				return ((ViewGroup) mapView.getChildAt(i)).getChildAt(0);
			}
		}
		// Reached when no pin has been tapped yet, since the balloon view is only made on the
		// first tap.
		throw new AssertionError("no balloon");
	}

	private static int historyRows(Context c, String where) {
		SQLiteDatabase hdb = new HistoryDataBaseHelper(c).getWritableDatabase();
		// where is appended after the type filter, so it must be empty or start with " and".
		Cursor cur = hdb.rawQuery("select count(*) from history where Typ = 'M'" + where, null);
		cur.moveToFirst();
		int n = cur.getInt(0);
		cur.close();
		hdb.close();
		return n;
	}

	@Test
	public void mapOpensOnMasterCentreWithAPinPerMapRowBelowTheLimit() throws Exception {
		Tab4Activity map = openMap();

		assertEquals(CENTRE, map.mapView.getMapCenter());
		assertEquals(14, map.mapView.getZoomLevel());
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < map.itemizedOverlay.size(); i++) {
			ids.add(map.itemizedOverlay.getItem(i).getSnippet());
		}
		// One pin per PoisId shown in the set. The size check then rules out duplicates, which the
		// set would merge.
		assertEquals(Set.of("101", "268", "267", "102", "299", "900"), ids);
		assertEquals(6, map.itemizedOverlay.size());
		assertTrue(map.mapView.getOverlays().contains(map.itemizedOverlay));
	}

	@Test
	public void centreButtonReturnsToMasterCentreAndZoom() throws Exception {
		Tab4Activity map = openMap();
		map.controller.setCenter(new GeoPoint(46864000, 9545000));
		// Moves and zooms away first, so the button has something to undo.
		map.controller.setZoom(10);

		map.findViewById(R.id.button_map_center).performClick();

		assertEquals(CENTRE, map.mapView.getMapCenter());
		assertEquals(14, map.mapView.getZoomLevel());
	}

	@Test
	public void locationButtonWaitsForTheFirstFixThenMovesThere() throws Exception {
		BusAppActivity main = AppHost.start();
		Tab4Activity map = (Tab4Activity) AppHost.tab(main, "Tab4");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		View button = map.findViewById(R.id.button_map_location);

		// Pressed before any location is known, the button turns unclickable and the map stays on
		// CENTRE.
		button.performClick();
		AppHost.idle();
		assertFalse(button.isClickable());
		assertEquals(CENTRE, map.mapView.getMapCenter());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 46.8640 and 9.5450 become 46864000 and 9545000 in E6 units. The checks below allow a
		// difference of 1 for rounding from double.
		fix.setLatitude(46.8640);
		fix.setLongitude(9.5450);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(fix);
		AppHost.idle();

		// The first location makes the button clickable again and moves the map there.
		assertTrue(button.isClickable());
		assertEquals(46864000, map.mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(9545000, map.mapView.getMapCenter().getLongitudeE6(), 1);

		// A second press must replace, not add: the number of overlays stays the same and one
		// location listener remains.
		int overlays = map.mapView.getOverlays().size();
		button.performClick(); // the new press replaces the location overlay and its updates
		assertEquals(overlays, map.mapView.getOverlays().size());
		assertEquals(1, gps.getLocationUpdateListeners().size());
		// Leaving the tab stops the location updates, and coming back registers them again.
		AppHost.tab(main, "Tab5");
		assertEquals(0, gps.getLocationUpdateListeners().size());
		AppHost.tab(main, "Tab4");
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void pinTapShowsBalloonWithStopAndCloseHidesIt() throws Exception {
		Tab4Activity map = openMap();

		tapPin(map, "102");

		// The balloon's views are looked up through the MapView, since the balloon is one of its
		// children.
		TextView station = (TextView) map.mapView.findViewById(R.id.balloon_item_station);
		TextView poisId = (TextView) map.mapView.findViewById(R.id.balloon_item_poisid);
		assertEquals("Chur Kantonsspital", station.getText().toString());
		assertEquals("102", poisId.getText().toString());
		assertTrue(station.isShown());

		// The close image hides the balloon's content, so the station text is no longer shown.
		map.mapView.findViewById(R.id.balloon_close).performClick();
		assertFalse(station.isShown());

		// The closed balloon takes no taps: the tap at the centre reaches the pin there.
		tapPin(map, "268");
		assertEquals("Chur Postplatz", station.getText().toString());
		assertEquals("268", poisId.getText().toString());
		assertTrue(station.isShown());
		// Showing a balloon starts no screen and writes no history. Only a tap on the balloon does
		// that.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, historyRows(map, ""));
	}

	@Test
	public void balloonTapRecordsHistoryAndOpensTheStopsDepartures() throws Exception {
		Tab4Activity map = openMap();
		tapPin(map, "268");

		// Clicks the balloon's content view, where BalloonItemizedOverlay put the listener that
		// calls onBalloonTap.
		balloon(map.mapView).performClick();

		Tab32Activity deps = AppHost.follow(Tab32Activity.class);
		// One 'M' row for the tapped stop, with its VDV id and name.
		assertEquals(1, historyRows(map, " and StartStationIdVDV = '8576268' and StartStationName = 'Chur Postplatz'"));
		for (String db : new String[] { "db", "hdb" }) { // the tap leaves no database open
			assertFalse(db, ((SQLiteDatabase) ReflectionHelpers.getField(map.itemizedOverlay, db)).isOpen());
		}
		// The departures query names the stop's VDV id. The screen's header then shows the stop as
		// "From: ...", and its list is filled.
		assertTrue(deps.getIntent().getStringExtra("ch.talmelor.Churbus.sWebAbfrage2").contains("stationIdVDV=8576268&"));
		TextView from = (TextView) deps.getListView().findViewById(R.id.textView_hr_1);
		assertTrue(from.getText().toString().endsWith("Chur Postplatz"));
		assertTrue(deps.getListAdapter().getCount() > 0);
	}

	@Test
	public void balloonTapOnStopWithoutVdvIdOpensNoResult() throws Exception {
		Tab4Activity map = openMap();
		tapPin(map, "900");

		balloon(map.mapView).performClick();

		Tab32Activity deps = AppHost.follow(Tab32Activity.class);
		// A stop without a VDV id sends "NOVDV" as the query. That yields the no-result toast and
		// an empty list, and writes no history row.
		assertEquals("NOVDV", deps.getIntent().getStringExtra("ch.talmelor.Churbus.sWebAbfrage2"));
		assertEquals(map.getString(R.string.msg_noresult), ShadowToast.getTextOfLatestToast());
		assertEquals(0, deps.getListAdapter().getCount());
		assertEquals(0, historyRows(map, ""));
	}

	@Test
	public void balloonTapWithoutNetworkOnlyWarns() throws Exception {
		Tab4Activity map = openMap();
		// No active network: the balloon tap must stop at the warning toast.
		shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapPin(map, "268");

		balloon(map.mapView).performClick();
		AppHost.idle();

		assertEquals(map.getString(R.string.msg_dataproblem), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, historyRows(map, ""));
	}

	@Test
	public void fingerprintIsUpperCaseColonHexAndPicksReleaseOrDebug() throws Exception {
		// Each byte becomes two upper-case hex digits, joined by ':'. For example -1 gives FF, 10
		// gives 0A, 0 gives 00 and 127 gives 7F.
		assertEquals("FF:0A:00:7F", Tab4Activity.hex(new byte[] { -1, 10, 0, 127 }));

		BusAppActivity main = AppHost.start();
		AppHost.installCertificate("release");
		Signature release = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		// The release certificate's fingerprint must equal the map_md5_release value in the master
		// data.
		assertEquals(new MasterDataReader(main).getMasterString("map_md5_release"), Tab4Activity.getSignatureFingerPrint(release));

		// A three-byte signature that matches neither certificate.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		Tab4Activity map = (Tab4Activity) AppHost.tab(main, "Tab4"); // signed with neither: the debug layout
		// funcIsRelease reads the current signature at each call: null for an unknown one, FALSE
		// for debug and TRUE for release.
		assertNull(map.funcIsRelease(map));
		AppHost.installCertificate("debug");
		assertEquals(Boolean.FALSE, map.funcIsRelease(map));
		AppHost.installCertificate("release");
		assertEquals(Boolean.TRUE, map.funcIsRelease(map));
	}
}
