/*
 * Robolectric tests of the home screen, run against the local test server that AppHost manages.
 * Each test starts from AppHost.begin, launches the app, waits with await until the list has
 * loaded asynchronously, and then checks rows, prefs, toasts, logs and started intents. The row
 * helpers read the ListView inside the PullDownView and shift every index past the header views,
 * so index 0 is always the first data row. Tests that change shared state restore it in finally
 * blocks so later tests find the server up: the server's down flag, a stopped server,
 * MainActivity's static flags and the JVM security manager.
 */
package com.seltevik.zcf;

import static com.seltevik.zcf.AppHost.await;
import static com.seltevik.zcf.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;
import com.seltevik.widget.PullDownView;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Runs before every test; AppHost.server and the fixture rows the assertions expect rely on
	 * what AppHost.begin sets up.
	 */
	@Before
	public void host() throws Exception {
		AppHost.begin();
	}

	/**
	 * The adapter of this ListView also counts header and footer views, so raw positions must go
	 * through row or rowView to reach data rows.
	 */
	static ListView list(Activity a) {
		return ((PullDownView) a.findViewById(R.id.pull_down_view)).getListView();
	}

	/**
	 * Items are maps keyed by the row layout's view names (T1, T3). With one header view, for
	 * example, row(l, 0) reads adapter position 1.
	 */
	static Map<?, ?> row(ListView l, int i) {
		return (Map<?, ?>) l.getAdapter().getItem(i + l.getHeaderViewsCount());
	}

	/**
	 * Snapshot of the list as its T3 values in order, one per data row. It lets two loads be
	 * compared for equality, such as cache against cache.
	 */
	static List<Object> mids(ListView l) {
		List<Object> m = new ArrayList<>();
		for (int i = 0; i < rows(l); i++)
			m.add(row(l, i).get("T3"));
		return m;
	}

	/** The view the list shows for row i, as the adapter gives it. */
	static View rowView(ListView l, int i) {
		// Passing null as the convertView makes the adapter build a fresh view, so the check sees
		// the binding itself and not a recycled row.
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	/**
	 * More than four data rows means the first load has arrived. Tests that expect an empty or
	 * failing load call AppHost.launch directly instead.
	 */
	static Activity home() throws Exception {
		Activity home = AppHost.launch();
		ListView l = list(home);
		await(() -> rows(l) > 4);
		return home;
	}

	/**
	 * Puts an ad on the server directly, bypassing the UI, in city 1 and class 5401, with title as
	 * the only field that varies.
	 */
	static void postAd(String title) throws Exception {
		Map<String, String> f = new HashMap<>();
		String[] kv = { "uid", "1", "username", "test", "city", "1", "class", "5401", "title", title, "msg",
				"text", "tel", "13800000000", "lxr", "张", "area", "新城区", "yxq", "30" };
		// kv is read as key and value pairs (even index is the key, the next index its value), so
		// its length must stay even.
		for (int i = 0; i < kv.length; i += 2)
			f.put(kv[i], kv[i + 1]);
		// Fails here if the server refuses the post, rather than later in a confusing list
		// assertion.
		assertEquals("ok", HttpUtil.postUrl(Config.sendmsg, f));
	}

	@Test
	public void homeListShowsTheCityRows() throws Exception {
		Activity home = AppHost.launch();
		ListView l = list(home);
		// getCount includes the header and footer, so this waits on the raw adapter count and not
		// on rows.
		await(() -> l.getAdapter().getCount() > 4);
		// Data row 0 holds the fixture's advert entry and row 2 holds ad 101; this order comes
		// from the server's fixture data.
		assertEquals("AD", row(l, 0).get("T3"));
		assertEquals("101", row(l, 2).get("T3"));
		// Launching with no prior choice saves city id 1 in prefs "city".
		assertEquals("1", home.getSharedPreferences("city", 0).getString("cityid", ""));
	}

	@Test
	public void secondLaunchShowsTheCacheUntilPullToRefresh() throws Exception {
		// The first launch loads from the server and writes the cache. The second launch below
		// must show only that cache, even though a new ad now exists.
		List<Object> first = mids(list(home()));
		postAd("新帖子");
		ListView l = list(home());
		assertEquals(first, mids(l)); // the cache: no 新帖子
		// All events share time t. The finger moves from y=10 to y=1500 in 60-pixel steps, far
		// enough for the PullDownView to refresh on release.
		long t = SystemClock.uptimeMillis(); // a finger pulling the list down from its top
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 1500; y += 60)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
		// Waiting on any change in the count, then asserting exactly one more row, catches a
		// refresh that duplicates the list instead of replacing it.
		await(() -> rows(l) != first.size());
		assertEquals(first.size() + 1, rows(l));
		assertEquals("新帖子", row(l, 3).get("T1"));
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		// Thirty new ads on top of the fixture, so the first page fills up and a second page
		// exists.
		for (int i = 0; i < 30; i++)
			postAd("帖子" + i);
		ListView l = list(home());
		// The first page shows 32 data rows; the footer view sits after them.
		assertEquals(32, rows(l));
		HeaderViewListAdapter a = (HeaderViewListAdapter) l.getAdapter();
		a.getView(a.getCount() - 1, null, l).performClick(); // the footer: 载入更多
		// 38 = 32 + 6: the next page appends six rows, the last being ad 105.
		await(() -> rows(l) == 38);
		assertEquals("105", row(l, 37).get("T3"));
		// Rows from the appended page must carry the same keys as first-page rows, or the shared
		// row layout would bind them differently.
		assertEquals(row(l, 2).keySet(), row(l, 32).keySet());
		assertEquals("105", ((TextView) rowView(l, 37).findViewById(R.id.T3)).getText().toString());
	}

	@Test
	public void failedLoadFallsBackToTheCacheAtAnyAge() throws Exception {
		List<Object> cached = mids(list(home()));
		// Cache file for city 1's index list.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "config/index_1");
		// 3 * 3600_000L ms backdates the file by three hours, older than any freshness window, so
		// only the failed load can make the app use it.
		assertTrue(f.setLastModified(System.currentTimeMillis() - 3 * 3600_000L));
		AppHost.server.down(true);
		try {
			Activity home = AppHost.launch();
			ListView l = list(home);
			await(() -> rows(l) == cached.size());
			assertEquals(cached, mids(l));
			assertEquals(View.VISIBLE, home.findViewById(R.id.nonet).getVisibility());
			assertTrue(ShadowToast.showedToast("获取数据失败"));
			assertTrue(f.setLastModified(System.currentTimeMillis())); // as fresh as after a load
			AppHost.tap(home, R.id.nonet); // reload: the rows once, not the old ones again
			await(() -> home.findViewById(R.id.nonet).getVisibility() == View.GONE);
			assertEquals(cached, mids(l));
		} finally {
			AppHost.server.down(false);
		}
	}

	@Test
	public void serverDownShowsTheNoNetPanelAndItsRetryLoads() throws Exception {
		// Config's URLs point at this port, so the server must come back on the same one.
		int port = AppHost.server.port();
		AppHost.server.stop();
		Activity home;
		try {
			home = AppHost.launch();
			View nonet = home.findViewById(R.id.nonet);
			await(() -> nonet.getVisibility() == View.VISIBLE);
			assertTrue(ShadowToast.showedToast("网络不给力"));
			assertEquals(0, rows(list(home)));
		} finally {
			// Restarted in finally so a failing assertion cannot leave later tests without a
			// server. The retry tap below needs it running.
			AppHost.server = ZcfServer.start(port);
		}
		AppHost.tap(home, R.id.nonet);
		await(() -> rows(list(home)) > 4);
		assertEquals(View.GONE, home.findViewById(R.id.nonet).getVisibility());
	}

	@Test
	public void shortcutsAndSideMenuOpenTheirScreens() throws Exception {
		Activity home = home();
		AppHost.tap(home, "getdh_fc"); // the dh_item row at list position 1

		Activity cls = AppHost.next(home);
		// The shortcut row passes its category id as extra "tid".
		assertEquals("54", cls.getIntent().getStringExtra("tid"));
		ListView subs = (ListView) cls.findViewById(R.id.classlistView);
		// The subclass list arrives asynchronously, so this waits until the adapter exists and
		// holds both fixture rows.
		await(() -> subs.getAdapter() != null && subs.getAdapter().getCount() == 2);
		assertEquals("房屋出租", ((Map<?, ?>) subs.getAdapter().getItem(0)).get("T1"));

		AppHost.tap(home, "getdh_cw");
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.classifieds.example/cwfwe/", web.getStringExtra("url"));

		ListView menu = (ListView) home.findViewById(R.id.menu_listView);
		// Clicks menu item 3 with position and id both 3, using a view the adapter builds fresh.
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		Intent car = shadowOf(home).getNextStartedActivity();
		assertEquals(ClassActivity.class.getName(), car.getComponent().getClassName());
		assertEquals("12", car.getStringExtra("tid"));
	}

	@Test
	public void choosingACityReopensHomeForIt() throws Exception {
		Activity home = home();
		AppHost.tap(home, "getcity");
		Activity city = AppHost.next(home);
		ListView cities = (ListView) city.findViewById(R.id.citylistView);
		// Three cities in the fixture; index 1 is the second city, stored as id 2 below.
		await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
		cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
		SharedPreferences p = city.getSharedPreferences("city", 0);
		assertEquals("2", p.getString("cityid", ""));
		assertEquals("包头", p.getString("cityname", ""));
		// Choosing a city starts the home screen again rather than just finishing.
		Activity home2 = AppHost.next(city);
		assertTrue(home2 instanceof MainActivity);
		ListView l = list(home2);
		// Ad 107 belongs to city 2 and ad 101 to city 1, so the reloaded list shows the new city's
		// rows only.
		await(() -> mids(l).contains("107"));
		assertFalse(mids(l).contains("101"));
	}

	/** The platform's geocoder, answering one address for any point. */
	@Implements(Geocoder.class)
	public static class Place {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Ignores lat, lng and max and answers the same single address for any point.
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "内蒙古呼和浩特市新城区");
			return Collections.singletonList(a);
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = Place.class)
	public void startStoresThePositionInPrefs() throws Exception {
		Activity home = AppHost.launch();
		SharedPreferences gps = home.getSharedPreferences("gps", 0);
		// The raw fix is stored exactly; only the converted "blng" value gets a loose 0.02
		// tolerance.
		assertEquals(111.7519, Double.parseDouble(gps.getString("lng", "0")), 1e-9);
		assertEquals(40.8414, Double.parseDouble(gps.getString("lat", "0")), 1e-9);
		assertEquals(111.7519, Double.parseDouble(gps.getString("blng", "0")), 0.02); // Baidu's datum
		assertEquals("内蒙古呼和浩特市新城区", gps.getString("addr", ""));
	}

	@Test
	public void closedProvidersOnlyReachTheFailCallback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Both providers are closed before launch, so starting location finds no hardware to use.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity home = AppHost.launch();
		boolean logged = false;
		// Scans every "gps" log entry; the |= keeps logged true once the message has been seen.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("gps"))
			logged |= i.msg.equals("GPS：GPS硬件关闭");
		assertTrue(logged);
		// No position may be saved on this path.
		assertFalse(home.getSharedPreferences("gps", 0).contains("lng"));
	}

	@Test
	public void backTwiceLeavesForHome() throws Exception {
		// These statics survive across tests in the same JVM; both are reset so the first press
		// only warns instead of exiting.
		for (String f : new String[] { "isExit", "hasTask" }) {
			Field s = MainActivity.class.getDeclaredField(f);
			s.setAccessible(true);
			s.set(null, false);
		}
		Activity home = home();
		press(home);
		assertTrue(ShadowToast.showedToast("再按一次退出程序"));
		assertFalse(home.isFinishing());
		SecurityManager old = System.getSecurityManager();
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so the test survives the second press and can read the code.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			press(home);
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Restored in finally so no other test runs with exit blocked.
			System.setSecurityManager(old);
		}
		assertEquals("exit 0", exit);
		// The app sends the user to the launcher before exiting, so the HOME intent is recorded
		// even though exit was stopped.
		Intent go = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, go.getAction());
		assertTrue(go.hasCategory(Intent.CATEGORY_HOME));
	}

	static void press(Activity a) {
		// Sends both down and up, as a real press does, whichever event the activity handles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
