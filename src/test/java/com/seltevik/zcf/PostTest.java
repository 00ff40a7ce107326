/*
 * Robolectric tests of the logged-in user's screens: posting and editing ads, managing my ads, top
 * ads, comments and favourites, plus the web page, its JavaScript bridge and the camera upload.
 * Every test starts from AppHost.begin with mounted external storage, the stub media provider and
 * a logged-in user. Tests drive the UI through taps, popups and dialogs, then confirm results both
 * on screen and by querying the test server with post. Because Robolectric does nothing on its own
 * here, the helpers stand in for the platform: back hands child results to the form, engine plays
 * the WebView, and idle drains the main looper after each step.
 */
package com.seltevik.zcf;

import static com.seltevik.zcf.AppHost.await;
import static com.seltevik.zcf.AppHost.list;
import static com.seltevik.zcf.AppHost.rows;
import static com.seltevik.zcf.AppHost.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.seltevik.utils.Config;
import com.seltevik.utils.PlAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-18, 22, 23: posting and managing one's ads, comments and favourites; web bridge. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	/**
	 * The order matters: begin resets the app first, then storage and the media provider are set
	 * up for camera intents, and login comes last.
	 */
	@Before
	public void host() throws Exception {
		AppHost.begin();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		AppHost.loggedIn();
	}

	@Test
	public void postAnAd() throws Exception {
		Activity home = AppHost.launch();
		AppHost.tap(home, "getadd");
		Activity add = AppHost.next(home);
		// Row 0 of the add menu is the housing category, which opens its class list.
		tapRow((ListView) add.findViewById(R.id.add_menu_listView), 0); // 房产信息
		Activity cls = AppHost.next(add);
		ListView classes = cls.findViewById(R.id.classlistView);
		await(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2);
		tapRow(classes, 0); // 房屋出租
		AddnrActivity nr = (AddnrActivity) AppHost.next(cls);
		// The chosen class reaches the form as tid 5401.
		assertEquals("5401", nr.tid);
		Spinner area = nr.findViewById(R.id.area);
		await(() -> area.getAdapter() != null && area.getAdapter().getCount() == 3);
		assertEquals("新城区", area.getAdapter().getItem(0));
		Address place = new Address(Locale.CHINA);
		place.setAddressLine(0, "呼和浩特市新城区中山东路1号");
		// Reaches by type into the form's LocationClient and then its Geocoder, and makes that
		// geocoder answer one known address, so "getgps" fills t_area predictably.
		shadowOf((Geocoder) field(field(nr, LocationClient.class), Geocoder.class))
				.setFromLocation(Collections.singletonList(place));
		AppHost.tap(nr, "getgps");
		TextView where = nr.findViewById(R.id.t_area);
		await(() -> "呼和浩特市新城区中山东路1号".equals(where.getText().toString()));

		GridView grid = nr.findViewById(R.id.img_gridview);
		// The first picture comes from the camera, the second from the gallery; deleting grid cell
		// 0 below must remove the camera one.
		RotateActivity first = picture(nr, R.id.btn_pz);
		assertEquals(60, BitmapFactory.decodeFile(first.imgFile.getPath()).getWidth()); // 80x60 turned
		picture(nr, R.id.btn_tk);
		assertEquals(2, grid.getAdapter().getCount());
		tapRow(grid, 0);
		Intent del = shadowOf(nr).getNextStartedActivity();
		assertEquals(first.fileurl, del.getStringExtra("tid"));
		// The delete screen answers through "delimg", and the form drops that picture, leaving
		// one.
		back(nr, del, AppHost.start(del), "delimg");
		assertEquals(1, grid.getAdapter().getCount());

		type(nr, R.id.msg_title, "精装一室出租", R.id.msg_msg, "近公园，拎包入住", R.id.msg_lxr, "刘先生",
				R.id.msg_tel, "13912345678", R.id.msg_yxq, "15");
		AppHost.tap(nr, "addmsg");
		await(() -> shadowOf(nr).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(nr).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("发送成功,请等待审核"));
		// Looks the new ad up by subject in city 1's index list; its picture was uploaded and
		// renamed to up followed by digits and .jpg.
		JSONObject ad = find(new JSONArray(post("getlist.php", "t", "index", "city", "1")), "subject", "精装一室出租");
		assertTrue(ad.getString("img").matches("up\\d+\\.jpg"));
		// The uploaded file must really be served, with HTTP 200.
		assertEquals(200, ((HttpURLConnection) new URL(Config.ip + "/" + ad.getString("img")).openConnection())
				.getResponseCode());
		JSONObject mine = find(new JSONArray(post("getusermsg.php", "t", "user", "uid", "1")), "subject", "精装一室出租");
		assertEquals("房屋出租", mine.getString("classname"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: an unreadable picture gives null
	public void adFieldsAndPictureLimitChecked() throws Exception {
		AddnrActivity nr = (AddnrActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(),
				AddnrActivity.class).putExtra("tid", "5401").putExtra("title", "房屋出租"));
		// An empty form is refused before anything is sent.
		AppHost.tap(nr, "addmsg");
		assertEquals("必填内容不能为空", dialogText());
		// The phone number has only ten digits, so validation moves on to the phone check.
		type(nr, R.id.msg_title, "标题", R.id.msg_msg, "内容", R.id.msg_lxr, "刘", R.id.msg_tel, "1391234567");
		AppHost.tap(nr, "addmsg");
		assertEquals("联系电话错误", dialogText());
		AppHost.tap(nr, "popmenu"); // a gallery picture that cannot be read: nothing to turn, nothing added
		popup(nr, R.id.btn_tk);
		Intent pick = shadowOf(nr).getNextStartedActivity();
		File broken = new File(Environment.getExternalStorageDirectory(), "broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes());
		// The gallery returns a file that does not decode; the rotate screen still opens, and
		// leaving it with "getback" adds nothing.
		shadowOf(nr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
		Intent turn = shadowOf(nr).getNextStartedActivity();
		back(nr, turn, AppHost.start(turn), "getback");
		// After five pictures the grid is full; the sixth attempt only shows a dialog and starts
		// no activity.
		for (int i = 0; i < 5; i++)
			picture(nr, R.id.btn_pz);
		assertEquals(5, ((GridView) nr.findViewById(R.id.img_gridview)).getAdapter().getCount());
		AppHost.tap(nr, "popmenu");
		assertEquals("只能上传5张图片", dialogText());
		assertNull(shadowOf(nr).peekNextStartedActivity());
		// Still the fixture's two ads: none of the refused submissions reached the server.
		assertEquals(2, new JSONArray(post("getusermsg.php", "t", "user", "uid", "1")).length());
	}

	@Test
	public void myAds() throws Exception {
		UsermsgActivity msg = (UsermsgActivity) grid(1);
		ListView l = list(msg, R.id.msg_pull_down_view);
		await(() -> rows(l) == 2);
		// Rows are found by mid, since the tests do not assume the server's order.
		View row = tapRow(l, at(l, "101"));
		assertEquals(" 通过 ", text(row, R.id.sh));
		// The expiry text is kept so the extend step can be shown to move it later; the string
		// compare works because both values share one format.
		String expiry = text(row, R.id.dqtime);
		popup(msg, R.id.btn_ck);
		assertEquals("101", started(msg, ShowActivity.class).getStringExtra("cid"));
		tapRow(l, at(l, "101"));
		popup(msg, R.id.btn_yq);
		// toasts counts matching toasts, so == 1 also proves the extend ran only once.
		await(() -> toasts("延期成功") == 1);
		await(() -> rows(l) == 2 && text(row(l, at(l, "101")), R.id.dqtime).compareTo(expiry) > 0);
		tapRow(l, at(l, "101"));
		popup(msg, R.id.btn_edit);
		assertEquals("101", started(msg, EditActivity.class).getStringExtra("cid"));
		tapRow(l, at(l, "106"));
		popup(msg, R.id.btn_del);
		confirm("确认要删除该信息吗？");
		await(() -> toasts("删除信息成功") == 1);
		await(() -> rows(l) == 1);
		assertEquals("101", text(row(l, 0), R.id.mid));
		// The server answers an empty body for a deleted ad.
		assertEquals("", post("getmsg.php", "mid", "106", "city", "1"));
	}

	@Test
	public void refreshOnceInTwelveHours() throws Exception {
		UsermsgActivity msg = (UsermsgActivity) grid(1);
		ListView l = list(msg, R.id.msg_pull_down_view);
		await(() -> rows(l) == 2);
		// Ad 106 is refused, ad 101 succeeds once and is then refused. The third answer repeats
		// the first's text, so before is 1 there: one such toast already exists from the first
		// pass.
		String[] mids = { "106", "101", "101" };
		String[] answers = { "12小时只能刷新一次", "刷新成功", "12小时只能刷新一次" };
		for (int i = 0; i < 3; i++) {
			tapRow(l, at(l, mids[i]));
			popup(msg, R.id.btn_sx);
			confirm("刷新一天只能刷新2次,确认要刷新该信息吗？");
			String want = answers[i];
			int before = i == 2 ? 1 : 0;
			await(() -> toasts(want) > before);
		}
	}

	/** My ads -> ad 101's popup -> edit, once its fields are loaded. */
	static EditActivity edit101() throws Exception {
		UsermsgActivity msg = (UsermsgActivity) grid(1);
		ListView l = list(msg, R.id.msg_pull_down_view);
		await(() -> rows(l) == 2);
		tapRow(l, at(l, "101"));
		popup(msg, R.id.btn_edit);
		EditActivity edit = (EditActivity) AppHost.next(msg);
		EditText title = edit.findViewById(R.id.msg_title);
		await(() -> title.getText().toString().equals("新城区两室一厅出租"));
		return edit;
	}

	@Test
	public void editAnAd() throws Exception {
		EditActivity edit = edit101();
		EditText title = edit.findViewById(R.id.msg_title), tel = edit.findViewById(R.id.msg_tel);
		assertEquals("13800000000", tel.getText().toString());
		assertEquals("新城区", ((TextView) edit.findViewById(R.id.t_area)).getText().toString());
		GridView grid = edit.findViewById(R.id.img_gridview);
		// Ad 101 comes with two stored pictures.
		assertEquals(2, grid.getAdapter().getCount());
		title.setText("");
		AppHost.tap(edit, "addmsg");
		assertEquals("必填内容不能为空", dialogText());
		title.setText("新城区两室一厅 降价出租");
		tel.setText("1380000000");
		AppHost.tap(edit, "addmsg");
		assertEquals("联系电话错误", dialogText());
		tel.setText("13800000000");
		picture(edit, R.id.btn_tk);
		String host = Config.uploadimg;
		// Port 1 on localhost refuses the connection, so the picture upload fails; the real host
		// is restored in finally.
		Config.uploadimg = "http://127.0.0.1:1/app_upload.php"; // the picture host cannot be reached
		try {
			AppHost.tap(edit, "addmsg");
			await(() -> toasts("发送失败") == 1);
		} finally {
			Config.uploadimg = host;
		}
		// A failed send leaves the user on the form.
		assertNull(shadowOf(edit).peekNextStartedActivity());
		assertFalse(edit.getjson("[]")); // the server has no such ad
		AppHost.tap(edit, "addmsg");
		await(() -> shadowOf(edit).peekNextStartedActivity() != null);
		started(edit, UsermsgActivity.class);
		JSONObject ad = new JSONArray(post("getmsgedit.php", "mid", "101", "uid", "1")).getJSONObject(0);
		assertEquals("新城区两室一厅 降价出租", ad.getString("subject"));
		// The two stored pictures stay first in the list and the new upload is appended.
		assertTrue(ad.getString("img").matches("house1\\.png,house2\\.png,up\\d+\\.jpg"));
	}

	@Test
	public void editKeepsTheLoadedPictures() throws Exception {
		EditActivity edit = edit101();
		EditText title = edit.findViewById(R.id.msg_title);
		title.setText("");
		// Reloading the fields must not add the two pictures a second time.
		AppHost.tap(edit, "getrefrsh"); // loaded once more: the same two pictures
		await(() -> title.getText().toString().equals("新城区两室一厅出租"));
		AppHost.tap(edit, "addmsg");
		await(() -> shadowOf(edit).peekNextStartedActivity() != null);
		JSONObject ad = new JSONArray(post("getmsgedit.php", "mid", "101", "uid", "1")).getJSONObject(0);
		// Saving after the reload keeps exactly the two original pictures.
		assertEquals("house1.png,house2.png", ad.getString("img"));
	}

	@Test
	public void myTopAds() throws Exception {
		Activity zd = grid(2);
		ListView l = list(zd, R.id.zd_pull_down_view);
		await(() -> rows(l) == 1);
		tapRow(l, 0);
		ShowActivity show = (ShowActivity) AppHost.next(zd);
		assertEquals("101", show.getIntent().getStringExtra("cid"));
		TextView t = show.findViewById(R.id.msg_title);
		await(() -> t.getText().toString().equals("新城区两室一厅出租"));
	}

	@Test
	public void myComments() throws Exception {
		// Adds a second comment, which then shows as data row 0.
		assertEquals("ok", post("sendcomment.php", "uid", "1", "username", "test", "mid", "103", "content", "学区是哪个？",
				"city", "1", "subject", "赛罕区学区房出售"));
		Activity pl = grid(3);
		ListView l = list(pl, R.id.pl_pull_down_view);
		await(() -> rows(l) == 2);
		View row = tapRow(l, 0);
		assertEquals("学区是哪个？", text(row, R.id.content));
		popup(pl, R.id.btn_del);
		confirm("确认要删除该评论吗？");
		await(() -> rows(l) == 1);
		assertEquals("房子还在吗？周末可以看房吗？", text(row(l, 0), R.id.content));
		assertEquals(1, new JSONArray(post("getpl.php", "t", "user", "uid", "1")).length());
		// a row recycled from an unreviewed comment loses its label for a reviewed one
		PlAdapter a = new PlAdapter(pl, java.util.List.of(
				java.util.Map.of("cid", "2", "subject", "s", "time", "t", "mid", "1", "content", "c", "sh", "0"),
				java.util.Map.of("cid", "3", "subject", "s", "time", "t", "mid", "1", "content", "c", "sh", "1")));
		// A null convertView inflates a fresh row for an unreviewed comment ("sh" of "0"), which
		// shows the pending label.
		View recycled = a.getView(0, null, l);
		assertEquals("未审核", text(recycled, R.id.zt));
		assertEquals("", text(a.getView(1, recycled, l), R.id.zt));
	}

	@Test
	public void myFavourites() throws Exception {
		assertEquals("ok", post("sendsc.php", "uid", "1", "mid", "102"));
		assertEquals("ok", post("sendsc.php", "uid", "1", "mid", "103"));
		Activity sc = grid(4);
		ListView l = list(sc, R.id.sc_pull_down_view);
		await(() -> rows(l) == 2);
		tapRow(l, at(l, "103"));
		popup(sc, R.id.btn_ck);
		assertEquals("103", started(sc, ShowActivity.class).getStringExtra("cid"));
		tapRow(l, at(l, "103"));
		popup(sc, R.id.btn_del);
		confirm("确认要删除该收藏吗？");
		await(() -> rows(l) == 1);
		assertEquals("102", text(row(l, 0), R.id.mid));
		assertEquals(1, new JSONArray(post("getsc.php", "t", "user", "uid", "1")).length());
	}

	/**
	 * ScActivity falls back to its cache when the answer does not parse (a server that does not
	 * answer shows the no-network panel instead): here the server's empty list, the text null.
	 */
	@Test
	public void favouritesFallBackToCacheOfAnyAge() throws Exception {
		post("sendsc.php", "uid", "1", "mid", "102");
		Activity first = grid(4);
		await(() -> rows(list(first, R.id.sc_pull_down_view)) == 1);
		// Removed on the server, so only the cache can still show ad 102.
		assertEquals("ok", post("delsc.php", "uid", "1", "mid", "102"));
		File cache = new File(first.getCacheDir(), "config/user_sc_1"); // older than its 60 minutes
		// Three hours back, older than the cache's window, so the fallback must ignore age.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 3 * 3600_000L));
		ListView l = list(grid(4), R.id.sc_pull_down_view);
		await(() -> rows(l) == 1);
		assertEquals("102", text(row(l, 0), R.id.mid));
		assertTrue(ShadowToast.showedToast("无数据"));
	}

	/** My top ads, comments and favourites: a refresh the server answers with no data, a more it cannot reach. */
	@Test
	public void failedRefreshAndMoreEndTheirSpinners() throws Exception {
		assertEquals("ok", post("sendsc.php", "uid", "1", "mid", "102"));
		ListView l = null;
		// Each pair is a grid cell of UserActivity and the id of its PullDownView.
		for (int[] s : new int[][] { { 2, R.id.zd_pull_down_view }, { 3, R.id.pl_pull_down_view }, { 4, R.id.sc_pull_down_view } }) {
			// l keeps the last list, favourites, for the load-more check after the loop.
			ListView lv = l = list(grid(s[0]), s[1]);
			// the list's own load-more at its end finds no more
			await(() -> rows(lv) == 1 && text(row(lv, 1), R.id.pulldown_footer_text).equals("没有更多了"));
			// The count before lets the await prove a new toast arrived.
			int failed = toasts("刷新数据失败");
			AppHost.server.down(true);
			try {
				BrowseTest.pull(l);
				await(() -> toasts("刷新数据失败") > failed);
			} finally {
				AppHost.server.down(false);
			}
			assertEquals("下拉刷新", text(row(l, -1), R.id.pulldown_header_text)); // row -1: the list's header
		}
		int port = AppHost.server.port();
		AppHost.server.stop();
		try {
			// Load-more with the server stopped must end in the no-network toast.
			BrowseTest.more(l);
			await(() -> toasts("网络不给力") == 1);
		} finally {
			AppHost.server = ZcfServer.start(port);
		}
		// row(l, rows(l)) is the position just past the data rows, the footer; its spinner must be
		// hidden again.
		assertEquals(View.GONE, row(l, rows(l)).findViewById(R.id.pulldown_footer_loading).getVisibility()); // the footer
	}

	/** A user with no ads, top ads, comments or favourites: each list's loading panel goes. */
	@Test
	public void emptyListsHideTheLoadingPanel() throws Exception {
		// A fresh registration gives a user with nothing on the server; its uid replaces the
		// logged-in one.
		String uid = new JSONArray(post("getreg.php", "username", "newbie", "password", "abc123", "tel", "13911112222"))
				.getJSONObject(0).getString("uid");
		AccountTest.user().edit().putString("uid", uid).commit();
		for (int[] s : new int[][] { { 1, R.id.msgloading }, { 2, R.id.zdloading }, { 3, R.id.plloading }, { 4, R.id.scloading } }) {
			int shown = toasts("无数据");
			// The loading view is taken right away so the await sees the screen's own panel before
			// and after the empty answer.
			View loading = grid(s[0]).findViewById(s[1]);
			await(() -> toasts("无数据") > shown);
			assertEquals(View.GONE, loading.getVisibility());
		}
	}

	@Test
	public void webPageAndBridge() throws Exception {
		// Clearing the prefs logs the user out, so the login flow below runs.
		AccountTest.user().edit().clear().commit();
		Activity home = AppHost.launch(); // stores the position in prefs "gps"
		Activity login = AppHost.next(AccountTest.tapped(home, "getuser"));
		AccountTest.logIn(login, "123456");
		AccountTest.awaitNext(login);
		Activity settings = AppHost.next(AccountTest.tapped(home, "getsetting"));
		AppHost.tap(settings, "getabout");
		WebActivity web = (WebActivity) AppHost.next(settings);
		WebView wv = web.findViewById(R.id.webView);
		await(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String about = Config.ip + "?t=about&tid=0&m_auth=1";
		assertEquals(about, shadowOf(wv).getLastLoadedUrl());
		String page = get(shadowOf(wv).getLastLoadedUrl());
		assertTrue(page, page.contains("<h3>关于本应用</h3>"));
		// Plays the page load so the client sees a finished page from the app's own host.
		engine(wv);
		Object bridge = shadowOf(wv).getJavascriptInterface("showapp");
		call(bridge, "getlogin");
		assertEquals("javascript:getlogin('1')", shadowOf(wv).getLastLoadedUrl());
		call(bridge, "getmyinfo");
		assertEquals("javascript:getmyinfo('test','10')", shadowOf(wv).getLastLoadedUrl());
		call(bridge, "getmyGPS");
		assertEquals("javascript:getmyGPS('111.7519','40.8414')", shadowOf(wv).getLastLoadedUrl());
		call(bridge, "setitle", "关于本应用");
		assertEquals("关于本应用", ((TextView) web.findViewById(R.id.title)).getText().toString());
		call(bridge, "getcamera", "fb1.jpg");
		assertEquals("fb1.jpg", started(web, CameraActivity.class).getStringExtra("info"));
		String apk = Config.app + Config.update_filename;
		call(bridge, "getupgrade", apk);
		assertEquals(apk, started(web, DownLoadActivity.class).getStringExtra("url"));
		call(bridge, "getdownload", apk);
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(apk, view.getDataString());
		call(bridge, "getcall", "13800000000");
		assertEquals("tel://13800000000", shadowOf(web).getNextStartedActivity().getDataString());
		// While a page from another host is showing, bridge calls must do nothing: the URL stays
		// and no activity starts.
		String other = "http://localhost:" + AppHost.server.port() + "/?t=notices"; // another site's page
		follow(wv, other);
		call(bridge, "getlogin");
		call(bridge, "getcall", "13800000000");
		assertEquals(other, shadowOf(wv).getLastLoadedUrl());
		assertNull(shadowOf(web).getNextStartedActivity());
		// Back on the app's page, the bridge works again.
		follow(wv, about);
		call(bridge, "closeback");
		assertTrue(web.isFinishing());
		call(bridge, "getCache");
		assertTrue(shadowOf(wv).wasClearCacheCalled());
		assertTrue(ShadowToast.showedToast("清除缓存成功！"));
		started(web, MainActivity.class);
	}

	/** Robolectric's WebView loads nothing: the test is its engine, fetching the page and telling the client. */
	static void engine(WebView wv) {
		engine(wv, shadowOf(wv).getLastLoadedUrl());
	}

	static void engine(WebView wv, String url) {
		// Same order as a real WebView: started, then an error if the fetch fails, then finished
		// in every case. The final idle runs any UI work the client posted.
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		try {
			get(url);
		} catch (Exception e) {
			client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(wv, url);
		idle();
	}

	/** The page follows a link to url, as a tap on it does. */
	static void follow(WebView wv, String url) {
		// Only the client's own loadUrl can change the last loaded URL, so the await proves the
		// client accepted the link before engine plays it.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		await(() -> url.equals(shadowOf(wv).getLastLoadedUrl()));
		engine(wv);
	}

	@Test
	public void webPageRetryAfterAFailedLoadShowsThePage() throws Exception {
		int port = AppHost.server.port();
		AppHost.server.stop();
		// The server is down before the page's first load, so engine's fetch fails and the
		// no-network panel shows.
		Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		AppHost.tap(settings, "getabout");
		WebActivity web = (WebActivity) AppHost.next(settings);
		WebView wv = web.findViewById(R.id.webView);
		View nonet = web.findViewById(R.id.webnonet);
		try {
			await(() -> shadowOf(wv).getLastLoadedUrl() != null);
			engine(wv);
			assertEquals(View.VISIBLE, nonet.getVisibility());
			assertTrue(ShadowToast.showedToast("载入数据失败"));
		} finally {
			AppHost.server = ZcfServer.start(port);
		}
		AppHost.tap(web, R.id.webnonet);
		// The retry reloads the WebView, rather than loading a new URL.
		await(() -> shadowOf(wv).getReloadInvocations() == 1);
		engine(wv);
		assertEquals(View.GONE, nonet.getVisibility());
		assertEquals(View.VISIBLE, wv.getVisibility());
		String about = shadowOf(wv).getLastLoadedUrl();
		AppHost.server.down(true); // a followed link fails, then the user goes back a page
		follow(wv, Config.ip + "?t=notices");
		// A failed load hides the WebView itself.
		assertEquals(View.GONE, wv.getVisibility());
		AppHost.server.down(false);
		// canGoBack lets the back key step back in history instead of closing; engine then replays
		// the earlier page.
		shadowOf(wv).setCanGoBack(true);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		engine(wv, about);
		assertEquals(View.GONE, nonet.getVisibility());
		assertEquals(View.VISIBLE, wv.getVisibility());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = Decoder.class)
	public void cameraUpload() throws Exception {
		Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		AppHost.tap(settings, "getfeedback");
		WebActivity web = (WebActivity) AppHost.next(settings);
		WebView wv = web.findViewById(R.id.webView);
		await(() -> shadowOf(wv).getLastLoadedUrl() != null);
		engine(wv);
		call(shadowOf(wv).getJavascriptInterface("showapp"), "getcamera", "fb7.jpg");
		Intent open = shadowOf(web).getNextStartedActivity();
		ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, open).setup();
		CameraActivity cam = screen.get();
		Intent shot = shadowOf(cam).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The camera intent names the file to write through EXTRA_OUTPUT.
		File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 100x600 photo; after compression it is 200 high, one third of the original.
		write(photo, 100, 600);
		shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, null);
		idle();
		assertEquals(200, BitmapFactory.decodeFile(photo.getPath()).getHeight()); // compressed
		long size = photo.length();
		// Recreating the activity must keep the taken photo and must not start the camera again.
		cam = screen.recreate().get(); // the phone is turned: the photo stays, no new capture
		assertNull(shadowOf(cam).getNextStartedActivity());
		assertNotNull(((ImageView) cam.findViewById(R.id.previewPic)).getDrawable());
		AppHost.tap(cam, R.id.savePicture);
		await(cam::isFinishing);
		// The activity's ProgressDialog, read by type, must have reached 100.
		ProgressDialog bar = (ProgressDialog) field(cam, ProgressDialog.class);
		assertEquals(100, bar.getProgress());
		// The local photo is deleted after the upload.
		assertFalse(photo.exists());
		HttpURLConnection c = (HttpURLConnection) new URL(Config.ip + "/fb7.jpg").openConnection();
		// The server holds exactly the compressed file's bytes.
		assertEquals(size, c.getInputStream().readAllBytes().length);
		// Passes the camera's result back to the web screen, which reports the name to the page.
		shadowOf(web).receiveResult(open, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
		assertEquals("javascript:getimg('fb7.jpg')", shadowOf(wv).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Robolectric's (legacy graphics) decoder has no SDK 35 nCreate(FileDescriptor, long, ...), so
	 * ImageView.setImageURI(file://) got no picture; this reads the same file as a stream.
	 */
	@Implements(ImageDecoder.class)
	public static class Decoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
			// Ignores length and animated and decodes the file descriptor as a stream with a
			// 4096-byte buffer.
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
		}
	}

	/**
	 * The device's media provider, as far as a camera intent needs it: Android asks it to scan a
	 * file:// EXTRA_OUTPUT of an old-target app; this one indexes nothing, so the file:// stays.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			// Returning true makes the provider available.
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method, answers a file Uri for the path in arg under EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** UserActivity's grid cell n, the screen it opens. */
	static Activity grid(int n) throws Exception {
		// A new UserActivity on each call, so no state carries over from an earlier screen.
		Activity user = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), UserActivity.class));
		tapRow((GridView) user.findViewById(R.id.gridview), n);
		return AppHost.next(user);
	}

	/** Camera (btn_pz) or gallery (btn_tk) -> RotateActivity, turned once -> add; back to the form. */
	static RotateActivity picture(Activity form, int button) throws Exception {
		AppHost.tap(form, "popmenu");
		popup(form, button);
		Intent pick = shadowOf(form).getNextStartedActivity();
		// Camera: the file named in EXTRA_OUTPUT. Gallery: a fixed file in DCIM, passed back as
		// the result's data.
		File f = button == R.id.btn_pz ? new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(Environment.getExternalStorageDirectory(), "DCIM/pick.png");
		// An 80x60 picture; one turn makes it 60 wide, as postAnAd checks.
		write(f, 80, 60);
		// The camera returns no data intent, since the photo is already at EXTRA_OUTPUT.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, button == R.id.btn_pz ? null : new Intent().setData(Uri.fromFile(f)));
		Intent rotate = shadowOf(form).getNextStartedActivity();
		RotateActivity r = (RotateActivity) AppHost.start(rotate);
		AppHost.tap(r, "picRotate");
		back(form, rotate, r, "addimg");
		return r;
	}

	/** Taps the child screen's button and hands its result to the form, as Android would. */
	static void back(Activity form, Intent request, Activity child, String button) {
		AppHost.tap(child, button);
		// Makes sure the button really closed the child before its result is used.
		assertTrue(child.isFinishing());
		// receiveResult only hands over the result; idle afterwards lets the form's handlers run.
		shadowOf(form).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void write(File f, int w, int h) throws Exception {
		// Parent folders are created, so paths such as DCIM/pick.png work on a fresh storage.
		f.getParentFile().mkdirs();
		// A solid-colour PNG of w by h from ZcfServer.png.
		Files.write(f.toPath(), ZcfServer.png(w, h, 0x336699));
	}

	static void type(Activity a, Object... idText) {
		// Arguments alternate view id then text, so an odd count or a swapped pair fails with a
		// cast or index error.
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	/** The value of o's first field of the given type (for private popups and the like). */
	static Object field(Object o, Class<?> type) throws Exception {
		// Only fields declared on o's own class are checked, not superclasses; a subtype of type
		// also matches.
		for (Field f : o.getClass().getDeclaredFields())
			if (type.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return f.get(o);
			}
		throw new AssertionError("no " + type.getSimpleName() + " in " + o.getClass().getSimpleName());
	}

	/** Taps a button of the popup the activity shows. */
	static void popup(Activity a, int button) throws Exception {
		PopupWindow p = (PopupWindow) field(a, PopupWindow.class);
		// Fails early if the preceding tap did not open the popup.
		assertTrue(p.isShowing());
		p.getContentView().findViewById(button).performClick();
		idle();
	}

	static void call(Object bridge, String method, String... args) throws Exception {
		// Every bridge method is looked up with all String parameters, one per argument.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
		idle();
	}

	static Intent started(Activity a, Class<?> screen) {
		// Consumes the next started intent, so each call checks a different start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Pressing the positive button both reads and accepts the dialog, so confirm also carries
		// out the deletion or refresh.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(d).getMessage().toString();
	}

	static void confirm(String message) {
		assertEquals(message, dialogText());
	}

	static View row(AdapterView<?> l, int i) {
		// Only a ListView has header views to skip; a GridView index is used as given.
		int p = i + (l instanceof ListView ? ((ListView) l).getHeaderViewsCount() : 0);
		return l.getAdapter().getView(p, null, (ViewGroup) l);
	}

	static View tapRow(AdapterView<?> l, int i) {
		int p = i + (l instanceof ListView ? ((ListView) l).getHeaderViewsCount() : 0);
		View v = row(l, i);
		// The item id comes from the adapter at the same shifted position, as a real tap would
		// pass it.
		l.performItemClick(v, p, l.getAdapter().getItemId(p));
		idle();
		return v;
	}

	/** The row showing the given mid. */
	static int at(ListView l, String mid) {
		// Throws if no data row shows the mid, rather than tapping a wrong row.
		for (int i = 0; i < rows(l); i++)
			if (mid.equals(text(row(l, i), R.id.mid)))
				return i;
		throw new AssertionError("no row " + mid);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static JSONObject find(JSONArray rows, String key, String value) throws Exception {
		// optString gives an empty string for a missing key, so rows without it simply do not
		// match.
		for (int i = 0; i < rows.length(); i++)
			if (value.equals(rows.getJSONObject(i).optString(key)))
				return rows.getJSONObject(i);
		throw new AssertionError("no row with " + key + "=" + value + " in " + rows);
	}

	static String post(String php, String... kv) throws Exception {
		// Endpoint names are relative to Config.url, and kv holds key and value pairs.
		return AppHost.call(Config.url + php, kv);
	}

	static String get(String url) throws Exception {
		// Reads the whole body and decodes it as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	static void idle() {
		// Runs all queued main-looper tasks so posted UI work completes before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
