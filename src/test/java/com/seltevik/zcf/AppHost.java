/*
 * The host side for the tests: begin() starts the stub server and publishes its addresses as
 * system properties. It also grants the manifest's permissions and gives both location providers a
 * fix and every media source a duration. launch, start and next then move the app between screens:
 * each screen's queued intent is built into a resumed activity. tap, type and await stand in for
 * the user and the clock. Every action drains the main looper, and await also gives background
 * threads real time. server is the one shared piece of state; a test may replace it with a server
 * on the same port.
 */
package com.seltevik.zcf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;
import com.seltevik.widget.PullDownView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for the tests and the start command: runs stubs/server on a free loopback
 * port and points the app's Config at it, grants the manifest's permissions, gives a location and
 * media info, and moves the app from screen to screen as Android would.
 */
public final class AppHost {
	/**
	 * Null until the first begin(); afterwards it lives for the whole JVM and is reset, not
	 * restarted, for each test.
	 */
	static ZcfServer server;

	private AppHost() {
	}

	/** Starts the server once (before Config is read) and gives each test fresh seed data. */
	public static void begin() throws Exception {
		// Port 0 lets the server pick a free port. The properties are set only once, so every
		// later test sees the same addresses and only gets its data reset.
		if (server == null) {
			server = ZcfServer.start(0);
			String root = "http://127.0.0.1:" + server.port();
			System.setProperty("zcf.server", root);
			System.setProperty("zcf.upload", root + "/app_upload.php");
			System.setProperty("zcf.img", root + "/");
			System.setProperty("zcf.photo", root + "/");
		} else {
			server.reset();
		}
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, as if the user had accepted all of them
		// at install.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// Every media source reports a 200 ms duration with no preparation delay, so players can
		// prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Both providers are enabled and given the same fix, so whichever one the app asks gets a
		// location. The current wall and elapsed times stamp it as a fresh fix.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(p, true);
			Location l = new Location(p);
			l.setLatitude(40.8414);
			l.setLongitude(111.7519);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** The launcher activity, resolved from the manifest as Android resolves it. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resolves the MAIN/LAUNCHER activity from the manifest, rather than naming MainActivity.
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(main);
	}

	public static Activity start(Intent intent) throws Exception {
		// The intent must be explicit: its component names the class to build. setup() runs
		// create, start, resume and makes the screen visible.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the screen that the given one asked for last. */
	public static Activity next(Activity from) throws Exception {
		// Taking the intent removes it from the queue, so each started screen can be followed only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no screen started by " + from.getClass().getSimpleName());
		}
		return start(intent);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void await(BooleanSupplier done) {
		// The deadline is 15 s. Each round drains the main looper before it checks, so a condition
		// that is already true returns without sleeping. The 20 ms sleep gives the app's
		// background threads real time to answer.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
		}
		v.performClick();
		// Drains the looper so that work the click posts to the main thread has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view whose layout android:onClick names the given method (views without an id). */
	public static void tap(Activity a, String onClick) {
		View v = byOnClick(a.getWindow().getDecorView(), onClick);
		if (v == null) {
			throw new AssertionError("no view with onClick " + onClick);
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View byOnClick(View v, String method) {
		// Searches depth first and returns the first match in child order. The framework's
		// listener for android:onClick keeps the method name in mMethodName; other listener
		// classes lack that field and fall to the catch. A view whose listener names another
		// method is searched into as well.
		View.OnClickListener l = shadowOf(v).getOnClickListener();
		if (l != null) {
			try {
				java.lang.reflect.Field f = l.getClass().getDeclaredField("mMethodName");
				f.setAccessible(true);
				if (method.equals(f.get(l))) {
					return v;
				}
			} catch (ReflectiveOperationException e) {
				// not a layout-declared listener
			}
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = byOnClick(g.getChildAt(i), method);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with the given text (a later toast of an earlier test's thread may follow it). */
	public static void awaitToast(String text) {
		// showedToast looks through every toast of the test, not just the newest, so a later toast
		// cannot hide this one.
		await(() -> ShadowToast.showedToast(text));
	}

	/** Logs user 1 of the seed in, as LoginActivity stores it. */
	public static void loggedIn() {
		// commit writes synchronously, so a screen started right after this call reads the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("uid", "1")
				.putString("auth", "1").putString("username", "test").putString("img", Config.ip + "/avatar.png")
				.putString("credit", "10").commit();
	}

	/** A form POST to the server, as the app sends one: field, value, field, value... */
	public static String call(String url, String... kv) throws Exception {
		// Pairs are read two at a time: call(url, "t", "user", "uid", "1") sends {t=user, uid=1}.
		// A repeated field keeps its last value, and an odd count throws on the missing value.
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return HttpUtil.postUrl(url, m);
	}

	public static ListView list(Activity a, int id) {
		// The list screens wrap their ListView in a PullDownView, so the ListView is reached
		// through it.
		return ((PullDownView) a.findViewById(id)).getListView();
	}

	/** The data rows of a list, its header and footer left out. */
	public static int rows(ListView l) {
		// An adapter count of 32 with one header and one footer gives 30 data rows.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The user taps into the box and types. */
	public static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		// Focuses the box first, so code that reads the focused view finds this box.
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e); // Robolectric keeps the activity's focus apart
		e.setText(text);
	}

	/** How many toasts with the given text this test has shown. */
	public static int toasts(String text) {
		try {
			// ShadowToast keeps each toast's text in a private field, so it is read by reflection.
			// Only exact matches among this application's shown toasts are counted.
			Field f = ShadowToast.class.getDeclaredField("text");
			f.setAccessible(true);
			int n = 0;
			for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
				if (text.equals(f.get(shadowOf(t))))
					n++;
			return n;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
