/*
 * Browsing tests under Robolectric against AppHost's stub server. Each one starts from fresh seed
 * data with city 1 stored, as MainActivity would have done. Small helpers read list rows as maps
 * through the wrapped adapter, click rows and buttons found by their text, and imitate a pull-down
 * and a tap on the footer. They also post ads and comments directly to the server, so that the
 * paging, refresh and search results have known counts.
 */
package com.seltevik.zcf;

import static com.seltevik.zcf.AppHost.await;
import static com.seltevik.zcf.AppHost.call;
import static com.seltevik.zcf.AppHost.list;
import static com.seltevik.zcf.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltevik.utils.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9: category lists, filter, search, reading an ad, its drop menu and its comments. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The test application's context, used for intents and preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void host() throws Exception {
		AppHost.begin();
		// The city MainActivity stores on its first start.
		app.getSharedPreferences("city", 0).edit().putString("cityid", "1").putString("cityname", "呼和浩特")
				.commit();
	}

	/** The value under key ("T3" is the mid, "content" a comment's text) of each data row. */
	static List<String> col(ListView l, String key) {
		// Unwraps the header/footer adapter so that only data rows are read. A missing key gives
		// "null", and a null adapter gives an empty list, so await conditions simply keep waiting.
		ListAdapter a = l.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(String.valueOf(((Map<?, ?>) a.getItem(i)).get(key)));
		return out;
	}

	static List<String> mids(ListView l) {
		return col(l, "T3");
	}

	/** Taps data row i as a finger would: the row's own view goes to the item click listener. */
	static void click(ListView l, int i) {
		// Shifts by the header count: with one header, data row 0 is list position 1.
		int p = i + l.getHeaderViewsCount();
		l.performItemClick(l.getAdapter().getView(p, null, l), p, l.getAdapter().getItemId(p));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The button showing the given text under root. */
	static View button(View root, String text) {
		// Depth first, it returns the first Button whose text matches exactly.
		if (root instanceof Button && text.equals(((Button) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = button(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	static void press(View root, String text) {
		View b = button(root, text);
		// performClick returns true only when a listener ran, so a dead button fails here and not
		// later.
		assertTrue("no button " + text, b != null && b.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the button and checks that it only toasts the given refusal, there and then. */
	static void refused(Activity a, String text, String toast) {
		// There is no looper drain after the click, so only a toast shown during the click itself
		// counts, and it must be exactly one.
		int shown = ShadowToast.shownToastCount();
		assertTrue(button(a.getWindow().getDecorView(), text).performClick());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(toast, AppHost.toast());
	}

	static void press(Activity a, String text) {
		press(a.getWindow().getDecorView(), text);
	}

	/** Pull-to-refresh: a finger drags the list down from its top and lets go. */
	static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		// Down at y 5, a move to 200 and an up at 400, 1 ms apart at x 50, is a drag from the top
		// that is long enough to release a refresh.
		int[] ys = { 5, 200, 400 };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i, acts[i], 50, ys[i], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the list's own load-more, started when its end shows, has found no more rows. */
	static void noMore(ListView l) {
		// The footer is the adapter's last item; this waits for its text to become the "no more"
		// string resource.
		View footer = l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
		TextView text = footer.findViewById(R.id.pulldown_footer_text);
		String none = footer.getResources().getString(R.string.drop_down_list_footer_no_more_text);
		await(() -> none.equals(text.getText().toString()));
	}

	/** The "more" footer under the list rows. */
	static void more(ListView l) {
		// Clicks a footer view freshly built by the adapter, as a tap on "more" would.
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new ad of user 1 in city 1, stored by the server as AddnrActivity's post does. */
	static void post(String cls, String title) throws Exception {
		// The server answers "ok" for a stored ad; any other answer fails here.
		assertEquals("ok", call(Config.sendmsg, "uid", "1", "city", "1", "class", cls, "title", title, "msg",
				title + "，详情电话联系", "tel", "13800000000", "lxr", "张先生", "area", "新城区"));
	}

	Activity show() throws Exception {
		// Ad 101 is the seed's top ad. The wait ends when its title has arrived.
		Activity s = AppHost.start(new Intent(app, ShowActivity.class).putExtra("cid", "101"));
		TextView title = s.findViewById(R.id.msg_title);
		await(() -> "新城区两室一厅出租".equals(title.getText().toString()));
		return s;
	}

	@Test
	public void categoryListsItsSubclassesAndOpensAPagedList() throws Exception {
		// 31 ads are added to class 5401 in city 1, on top of seed ads 101 and 102.
		for (int i = 0; i < 31; i++)
			post("5401", "整租" + i);
		Activity cls = AppHost.start(new Intent(app, ClassActivity.class).putExtra("tid", "54")
				.putExtra("title", "房产").putExtra("type", "msg"));
		ListView cl = cls.findViewById(R.id.classlistView);
		// Category 54 has exactly two subclasses, and the wait ends once both are listed.
		await(() -> cl.getAdapter() != null && cl.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("房屋出租", "二手房"), col(cl, "T1"));
		click(cl, 0);
		Activity la = AppHost.next(cls);
		assertEquals("房屋出租", ((TextView) la.findViewById(R.id.list_title)).getText().toString());
		ListView l = list(la, R.id.list_pull_down_view);
		// 33 rows exist, but the first page holds 30.
		await(() -> mids(l).size() == 30);
		assertEquals("101", mids(l).get(0)); // the top ad first, then the newest
		post("5401", "新上房源");
		pull(l);
		// After the refresh it is still one page of 30, with the new ad right after top ad 101.
		await(() -> mids(l).size() == 30 && "新上房源".equals(col(l, "T1").get(1)));
		more(l);
		// "More" brings in the rest: 32 posted plus 101 and 102 makes 34 rows, with the oldest
		// seed ad, 102, last.
		await(() -> mids(l).size() == 34);
		assertEquals("102", mids(l).get(33));
		assertFalse(mids(l).contains("103") || mids(l).contains("107")); // other class, other city
	}

	@Test
	public void filterNarrowsTheListToTheChosenAreaAndPrice() throws Exception {
		Activity la = AppHost.start(new Intent(app, ListActivity.class).putExtra("tid", "5401")
				.putExtra("sid", "54").putExtra("title", "房屋出租"));
		ListView l = list(la, R.id.list_pull_down_view);
		await(() -> mids(l).equals(Arrays.asList("101", "102")));
		press(la, "筛选");
		Activity sx = AppHost.next(la);
		Spinner area = sx.findViewById(R.id.area);
		// Three entries are loaded for this city; entry 1 is the area picked below.
		await(() -> area.getAdapter() != null && area.getAdapter().getCount() == 3);
		assertEquals("回民区", area.getAdapter().getItem(1));
		// This class shows the price and size rows of the filter.
		assertEquals(View.VISIBLE, sx.findViewById(R.id.sx_price).getVisibility());
		assertEquals(View.VISIBLE, sx.findViewById(R.id.sx_miax).getVisibility());
		area.setSelection(1);
		TextView tArea = sx.findViewById(R.id.t_area);
		await(() -> "回民区".equals(tArea.getText().toString()));
		type(sx, R.id.l_price, "2000");
		type(sx, R.id.m_miax, "150");
		press(sx, "确定");
		Intent result = shadowOf(sx).getResultIntent();
		// The filter hands back one comma-joined string: the chosen area, the 2000 typed in
		// l_price and the 150 typed in m_miax, with the untouched fields left empty.
		assertEquals("回民区,2000,,,150,", result.getStringExtra("result"));
		// Robolectric does not deliver activity results by itself, so the result is handed to the
		// list screen by hand.
		shadowOf(la).receiveResult(sx.getIntent(), shadowOf(sx).getResultCode(), result);
		await(() -> mids(l).equals(Arrays.asList("102")));
	}

	@Test
	public void listFallsBackToItsCacheAtAnyAgeAfterAFailedLoad() throws Exception {
		Intent open = new Intent(app, ListActivity.class).putExtra("tid", "5601").putExtra("sid", "56")
				.putExtra("title", "二手家电");
		ListView first = list(AppHost.start(open), R.id.list_pull_down_view);
		await(() -> mids(first).equals(Arrays.asList("106")));
		// The list keeps its last answer for class 5601 in this file under the cache folder.
		java.io.File cache = new java.io.File(app.getCacheDir(), "config/list_1_5601");
		// The file is aged three days, to show that even an old cache is used once loading has
		// failed.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		// With the server set to fail, the new screen's load fails and it toasts before it shows
		// the cached rows.
		AppHost.server.down(true);
		Activity la = AppHost.start(open);
		ListView l = list(la, R.id.list_pull_down_view);
		await(() -> ShadowToast.showedToast("获取数据失败"));
		await(() -> mids(l).equals(Arrays.asList("106")));
		assertTrue(cache.setLastModified(System.currentTimeMillis())); // as fresh as after a load
		AppHost.tap(la, R.id.listnonet); // reload: the rows once, not the old ones again
		await(() -> la.findViewById(R.id.listnonet).getVisibility() == View.GONE);
		assertEquals(Arrays.asList("106"), mids(l));
		// The load-more that starts when the footer shows must finish before the pull below.
		noMore(l);
		pull(l); // the server still fails: the refresh ends with its toast
		AppHost.awaitToast("没有查询到数据");
		// After the failed refresh the header goes back to its default text.
		TextView header = l.getAdapter().getView(0, null, l).findViewById(R.id.pulldown_header_text);
		assertEquals(la.getString(R.string.drop_down_list_header_default_text), header.getText().toString());
	}

	@Test
	public void searchFromHomeShowsTheMatchingRows() throws Exception {
		Activity home = AppHost.launch();
		type(home, R.id.keyword, "出租");
		press(home, "搜索");
		Activity s = AppHost.next(home);
		ListView l = list(s, R.id.pull_down_view);
		// Unlike the class list, search does not put top ad 101 first.
		await(() -> mids(l).equals(Arrays.asList("102", "101")));
	}

	@Test
	public void searchRefusesEmptyKeywordsUsesTheNewOneAndNarrowsByClass() throws Exception {
		Activity home = AppHost.launch();
		refused(home, "搜索", "关键字不能为空"); // nothing typed, no view focused
		type(home, R.id.keyword, "");
		refused(home, "搜索", "关键字不能为空");
		assertNull(shadowOf(home).getNextStartedActivity());
		// SerachActivity is opened directly with the keyword in the "key" extra.
		Activity s = AppHost.start(new Intent(app, SerachActivity.class).putExtra("key", "出租"));
		ListView l = list(s, R.id.pull_down_view);
		await(() -> mids(l).size() == 2);
		post("5401", "新房出租");
		noMore(l);
		pull(l); // the refresh replaces the rows
		await(() -> col(l, "T1").contains("新房出租"));
		// 2 old rows plus 1 new makes 3; a refresh that appended would have shown 5.
		assertEquals(3, mids(l).size());
		((EditText) s.findViewById(R.id.keyword)).setText(""); // emptied, no view focused
		refused(s, "搜索", "关键字不能为空");
		type(s, R.id.keyword, "转让");
		press(s, "搜索");
		// The new keyword replaces the old results and does not add to them.
		await(() -> mids(l).equals(Arrays.asList("106", "105")));
		press(s, "分类");
		// The class menu is a popup window, so its list is reached through the newest popup's
		// content view.
		ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.data_sale_listView);
		assertEquals("车辆信息", col(types, "T1").get(3));
		click(types, 3);
		// Picking the class at index 3 narrows the results to 105.
		await(() -> mids(l).equals(Arrays.asList("105")));
		boolean[] told = { false }; // the list view hears that its rows are gone
		l.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = mids(l).isEmpty();
			}
		});
		type(s, R.id.keyword, "无此物");
		press(s, "搜索");
		AppHost.awaitToast("没有查询到数据");
		// The observer heard the change with the rows already empty, so the list view was told to
		// redraw.
		assertTrue(told[0]);
	}

	@Test
	public void homeRowOpensTheAdWithPicturesCallAndSms() throws Exception {
		Activity home = AppHost.launch();
		ListView l = list(home, R.id.pull_down_view);
		// The home list's order is not fixed, so the row of ad 101 is looked up.
		await(() -> mids(l).size() > 4);
		int row = mids(l).indexOf("101");
		click(l, row);
		Activity s = AppHost.next(home);
		TextView title = s.findViewById(R.id.msg_title);
		await(() -> "新城区两室一厅出租".equals(title.getText().toString()));
		assertFalse(((TextView) s.findViewById(R.id.msg_time)).getText().toString().isEmpty());
		assertEquals("精装修，家电齐全，近地铁，拎包入住。", ((TextView) s.findViewById(R.id.msg_msg)).getText().toString());
		assertTrue(((TextView) s.findViewById(R.id.msg_xx)).getText().toString().contains("新城区"));
		assertTrue(((TextView) s.findViewById(R.id.msg_lx)).getText().toString().contains("13800000000"));
		// Ad 101 has two seed comments.
		assertEquals("2", ((TextView) s.findViewById(R.id.msg_pl)).getText().toString());
		// The ad has one picture: the first tab shows and the second stays hidden.
		assertEquals(View.VISIBLE, s.findViewById(R.id.tab_img1).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.tab_img2).getVisibility());
		ImageView img1 = s.findViewById(R.id.img1);
		// The image has loaded once the view holds the 64-pixel-wide bitmap and not a placeholder.
		await(() -> img1.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img1.getDrawable()).getBitmap().getWidth() == 64);
		s.findViewById(R.id.tab_img1).performClick();
		// Tapping the picture opens PicActivity with only its file name, which PicActivity joins
		// to Config.imgurl.
		Intent pic = shadowOf(s).getNextStartedActivity();
		assertEquals(PicActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals("house2.png", pic.getStringExtra("img"));
		AppHost.tap(s, R.id.show_call);
		Intent dial = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000000", dial.getDataString());
		AppHost.tap(s, R.id.show_msg);
		Intent sms = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains("13800000000"));
		assertFalse(((ShowActivity) s).getjson("[]")); // no such ad: no data, not an empty page
	}

	@Test
	public void dropMenuCollectsUncollectsReportsAndShares() throws Exception {
		AppHost.loggedIn();
		Activity s = show();
		// Each step gives a menu label and the toast it must show; collecting, removing and
		// reporting run in that order.
		String[][] steps = { { "收藏", "收藏成功" }, { "取消收藏", "取消收藏成功" }, { "举报", "举报成功" } };
		for (String[] step : steps) {
			AppHost.tap(s, R.id.mi_menu);
			press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), step[0]);
			AppHost.awaitToast(step[1]);
			String favs = call(Config.getsc, "t", "user", "uid", "1");
			// User 1's favourites on the server hold "101" only right after the collect step.
			assertEquals(step[0].equals("收藏"), favs.contains("\"101\""));
		}
		AppHost.tap(s, R.id.mi_menu);
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "分享");
		AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The share picker is a list dialog; item 0 is the first target offered.
		shadowOf(pick).clickOnItem(0);
		AppHost.awaitToast(s.getString(R.string.share_completed));
	}

	@Test
	public void commentsListPageAndSendWithASound() throws Exception {
		// The 30 new comments, with an empty uid, plus the seed's 2 make 32 for ad 101.
		for (int i = 0; i < 30; i++)
			assertEquals("ok", call(Config.sendcomment, "uid", "", "mid", "101", "content", "第" + i + "条"));
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer the app creates, so the send sound can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity s = show();
		press(s, "查看评论");
		Activity c = AppHost.next(s);
		ListView l = list(c, R.id.comment_pull_down_view);
		await(() -> col(l, "content").size() == 30);
		more(l);
		await(() -> col(l, "content").size() == 32);
		// The two seed comments come last, as the oldest.
		assertEquals(Arrays.asList("价格还能商量吗？", "房子还在吗？周末可以看房吗？"), col(l, "content").subList(30, 32));
		type(c, R.id.pl_keyword, "明天下午可以看房");
		press(c, "发送");
		// Sending reloads the first page of 30 with the new comment on top.
		await(() -> col(l, "content").size() == 30 && col(l, "content").get(0).equals("明天下午可以看房"));
		assertEquals("", ((EditText) c.findViewById(R.id.pl_keyword)).getText().toString());
		// Exactly one player was created, and it is playing.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void commentsRetryAfterAFailedLoadShowsThem() throws Exception {
		int port = AppHost.server.port();
		// With the server stopped, the comment screen's first load fails and shows the retry view.
		AppHost.server.stop();
		Activity c = AppHost.start(new Intent(app, CommentActivity.class).putExtra("mid", "101")
				.putExtra("title", "新城区两室一厅出租"));
		View nonet = c.findViewById(R.id.cnonet);
		try {
			await(() -> nonet.getVisibility() == View.VISIBLE);
		} finally {
			// The restart in finally uses the same port, so the addresses set in Config stay valid
			// and later tests still have a server even if the wait fails.
			AppHost.server = ZcfServer.start(port);
		}
		// Tapping the retry view loads the two seed comments and hides it again.
		AppHost.tap(c, R.id.cnonet);
		ListView l = list(c, R.id.comment_pull_down_view);
		await(() -> col(l, "content").size() == 2);
		assertEquals(View.GONE, nonet.getVisibility());
	}

	@Test
	public void emptyCommentIsRefusedAndNothingSent() throws Exception {
		Activity c = AppHost.start(new Intent(app, CommentActivity.class).putExtra("mid", "101")
				.putExtra("title", "新城区两室一厅出租"));
		ListView l = list(c, R.id.comment_pull_down_view);
		await(() -> col(l, "content").size() == 2);
		refused(c, "发送", "信息不能为空");
		// The server still holds only ad 101's two seed comments.
		assertEquals(2, new JSONArray(call(Config.comment, "t", "comment", "mid", "101")).length());
	}
}
