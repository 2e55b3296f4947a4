package ch.talmelor.Churbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import etravis.TimetableServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the device and the network give the app under Robolectric, for the start and the tests:
 * the timetable stand-in (on a copy of stubs/timetable, so a test may rewrite its notes), the
 * signing certificate of the app's package, the start of BusAppActivity and the hand-over of a
 * started screen, and the look-ups the tests share.
 */
class AppHost {

	static TimetableServer server;
	static Path serviceDir;
	/** Runs the app's downloads (AsyncTask) one after another, as on a device. */
	private static final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "network");
		t.setDaemon(true);
		return t;
	});
	private static volatile CountDownLatch release = new CountDownLatch(1);
	/** A slow network: each download waits for idle(), or 3 s for a screen that waits on it. */
	static final Executor network = r -> downloads.execute(() -> {
		try {
			release.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		r.run();
	});

	static void startService() throws IOException {
		if (server != null) {
			return;
		}
		serviceDir = Files.createTempDirectory("timetable");
		try (Stream<Path> files = Files.list(Paths.get("stubs", "timetable"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(f)) {
					Files.copy(f, serviceDir.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		server = new TimetableServer(serviceDir);
		server.start();
	}

	/** Installs certs/NAME.der as the signature of the app's package, as a device would. */
	static void installCertificate(String name) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		try (InputStream in = AppHost.class.getResourceAsStream("/certs/" + name + ".der")) {
			PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			pi.signatures = new Signature[] { new Signature(in.readAllBytes()) };
		}
	}

	static BusAppActivity start() throws IOException {
		startService();
		installCertificate("release");
		ShadowPausedAsyncTask.overrideExecutor(network);
		return Robolectric.buildActivity(BusAppActivity.class).setup().get();
	}

	/** Selects a tab and answers the activity inside it. */
	static Activity tab(BusAppActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The screen that the app started last, created as the system would create it. */
	static <T extends Activity> T follow(Class<T> cls) {
		T next = create(cls);
		idle();
		return next;
	}

	/** As follow, but answers before the screen's downloads have come in. */
	static <T extends Activity> T create(Class<T> cls) {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the downloads started so far run and waits for them, then runs the main looper, where they hand on their results. */
	static void idle() {
		release.countDown();
		try {
			downloads.submit(() -> { }).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		release = new CountDownLatch(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the one button with this label under root (on a list screen: the header, row 0). */
	static void click(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !(v instanceof Button) || !label.equals(((Button) v).getText().toString()));
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list's row at pos, as its adapter builds it. */
	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	/** The drawable resource shown in the image view id. */
	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The history database's answer to sql, every value followed by '|'. */
	static String db(String sql) {
		SQLiteDatabase hdb = new HistoryDataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor c = hdb.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
		c.close();
		hdb.close();
		return sb.toString();
	}
}
