/*
 * Drives the account screens end to end under Robolectric, against the local stub server that
 * AppHost runs. Each test begins from fresh seed data through begin(). It acts through small
 * helpers that type into boxes, tap views by their layout onClick name and start whichever screen
 * the current one asked for. It then checks the "user" shared preferences, toasts, dialogs and the
 * server's own answers. Seed user 1 ("test", password 123456, credit 10) is the account that
 * loggedIn() writes and the login tests expect back.
 */
package com.seltevik.zcf;

import static com.seltevik.zcf.AppHost.await;
import static com.seltevik.zcf.AppHost.type;
import static com.seltevik.zcf.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.FileCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.MemoryCache;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11, 12, 19, 20 and 21: log in, register, user centre, password, settings, update. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Runs before every test, so each one sees the seed accounts as they were, whatever an earlier
	 * test registered or changed.
	 */
	@Before
	public void host() throws Exception {
		AppHost.begin();
	}

	/**
	 * Clears the property that the update test sets, so the settings test that runs later still
	 * gets the "already the latest version" toast and no update screen.
	 */
	@After
	public void version() {
		System.clearProperty("zcf.verCode");
	}

	/**
	 * The same preferences file that AppHost.loggedIn writes to; mode 0 is MODE_PRIVATE.
	 */
	static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	/**
	 * An explicit intent with no extras, built up through AppHost.start as far as a resumed,
	 * visible screen.
	 */
	static Activity open(Class<? extends Activity> cls) throws Exception {
		return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the screen has asked for another one, then starts it. */
	static Activity awaitNext(Activity a) throws Exception {
		// Peeks instead of taking, so the intent stays queued for AppHost.next to take. A get here
		// would consume it, and next would then throw.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return AppHost.next(a);
	}

	/**
	 * Clicks the positive button of the newest dialog, then drains the main looper so that
	 * whatever the click posts runs before the caller asserts.
	 */
	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The password screen reports its refusals in a dialog message rather than a toast, so they
	 * are read from here.
	 */
	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Returns the same activity so that a tap can be chained straight into AppHost.next in one
	 * expression.
	 */
	static Activity tapped(Activity a, String onClick) {
		tap(a, onClick);
		return a;
	}

	/**
	 * The user name is always "test". An empty password exercises the empty-fields refusal, and
	 * "wrong1" exercises the server's refusal.
	 */
	static void logIn(Activity login, String password) {
		type(login, R.id.username, "test");
		type(login, R.id.password, password);
		tap(login, "login");
	}

	@Test
	public void logInFromTheHomeMenuOpensTheUserCentre() throws Exception {
		// No uid is stored yet, so the home screen's user button leads to LoginActivity and not to
		// the user centre.
		Activity login = AppHost.next(tapped(AppHost.launch(), "getuser"));
		assertTrue(login instanceof LoginActivity);
		logIn(login, "123456");
		assertTrue(awaitNext(login) instanceof UserActivity);
		// A successful login copies the seed user's uid, name and credit into the preferences.
		assertEquals("1", user().getString("uid", ""));
		assertEquals("test", user().getString("username", ""));
		assertEquals("10", user().getString("credit", ""));
	}

	@Test
	public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		Activity login = open(LoginActivity.class);
		logIn(login, "");
		assertTrue(ShadowToast.showedToast("登陆信息不能为空"));
		// The loading layout stays hidden, which shows that the empty tap never started a request.
		assertEquals(View.GONE, login.findViewById(R.id.loadingLayout).getVisibility());
		logIn(login, "wrong1");
		AppHost.awaitToast("登录失败，请检查用户名和密码");
		// Waits a little longer and drains the looper, so that a late reply from a request sent by
		// the empty tap would already have toasted before the count below.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The empty tap sent nothing: a request with an empty password would have toasted too.
		assertEquals(1, AppHost.toasts("登录失败，请检查用户名和密码"));
		assertFalse(user().contains("uid"));
		// No uid was stored and no screen was started after either failed attempt.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerWithTheSmsCodeLogsTheNewUserIn() throws Exception {
		// No phone-state permission: the device id and phone number are refused, as on Android 10 and later.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// Tapping "getreg" on the login screen leads to the first registration step.
		Activity reg = AppHost.next(tapped(open(LoginActivity.class), "getreg"));
		assertTrue(reg instanceof RegisterActivity);
		// A device without the old stock browser opens the web registration in the browser it has.
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/do/?t=register"));
		// With checkActivities on, starting an intent that no activity resolves throws. Only a
		// view intent matching this registered one can succeed, so the check sees the app fall
		// back to a browser that exists.
		shadowOf(reg.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(page.getData(), shadowOf(tapped(reg, "getweb")).getNextStartedActivity().getData());
		type(reg, R.id.tel, "13911112222");
		tap(reg, R.id.bcode);
		// The stub server records the code it would have texted to each number; this waits until
		// the request sent by bcode has reached it.
		await(() -> AppHost.server.smsCode("13911112222") != null);
		// Types back exactly the code the server holds, so the code step must pass.
		type(reg, R.id.code, AppHost.server.smsCode("13911112222"));
		tap(reg, "reg");
		Activity name = awaitNext(reg);
		assertTrue(name instanceof Reg_name_Activity);
		type(name, R.id.username, "newbie");
		type(name, R.id.password, "abc123");
		tap(name, "getreg");
		assertTrue(awaitNext(name) instanceof UserActivity);
		assertEquals("newbie", user().getString("username", ""));
		String uid = user().getString("uid", "");
		// The new account gets its own uid: not empty, and not the seed user's 1.
		assertFalse(uid.isEmpty() || uid.equals("1"));
		// auth is stored equal to uid, just as loggedIn() stores it for user 1.
		assertEquals(uid, user().getString("auth", ""));
		// A direct login against the server proves that the account exists with the password that
		// was typed.
		String again = HttpUtil.postUrl(Config.login, java.util.Map.of("username", "newbie", "password", "abc123"));
		assertEquals(uid, new JSONArray(again).getJSONObject(0).getString("uid"));
	}

	@Test
	public void registerCodeStepRefusesAUsedPhoneAndAWrongCode() throws Exception {
		Activity reg = open(RegisterActivity.class);
		// This number already belongs to the seed, so the server refuses to send a code for it.
		type(reg, R.id.tel, "13800000000");
		tap(reg, R.id.bcode);
		AppHost.awaitToast("该手机号已注册或手机号错误");
		assertNull(AppHost.server.smsCode("13800000000"));
		// Clears the toast record so the awaitToast below cannot pass on the first refusal.
		ShadowToast.reset();
		type(reg, R.id.tel, "13933334444");
		reg.findViewById(R.id.bcode).setClickable(true); // the 60 s countdown blocks a second ask
		tap(reg, R.id.bcode);
		await(() -> AppHost.server.smsCode("13933334444") != null);
		// Picks a code that is sure to differ from the real one: a real 111111 gets 222222 typed,
		// and any other real code gets 111111.
		String wrong = AppHost.server.smsCode("13933334444").equals("111111") ? "222222" : "111111";
		type(reg, R.id.code, wrong);
		tap(reg, "reg");
		AppHost.awaitToast("该手机号已注册或手机号错误");
		// A wrong code starts no next screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void registerNameStepRefusesATakenName() throws Exception {
		Activity name = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Reg_name_Activity.class)
				.putExtra("tel", "13955556666"));
		// "test" is the seed user's name, so the server refuses this registration even though the
		// number is new.
		type(name, R.id.username, "test");
		type(name, R.id.password, "abc123");
		tap(name, "getreg");
		AppHost.awaitToast("用户名已经被注册");
		assertFalse(user().contains("uid"));
		assertNull(shadowOf(name).getNextStartedActivity());
	}

	@Test
	public void userCentreShowsCountsOpensItsScreensAndLogsOut() throws Exception {
		// The preferences are filled before launch, so the home screen starts already logged in.
		AppHost.loggedIn();
		Activity home = AppHost.launch();
		Activity centre = AppHost.next(tapped(home, "getuser"));
		assertTrue(centre instanceof UserActivity);
		assertEquals("test", text(centre, R.id.user_name));
		// The credit comes from the preferences and is shown behind its label.
		assertEquals("信用值：10", text(centre, R.id.user_id));
		// user 1: ads 101 and 106, top ad 101, one comment, no favourites
		await(() -> "2".equals(text(centre, R.id.user_msg)));
		assertEquals("1", text(centre, R.id.user_zd));
		assertEquals("1", text(centre, R.id.user_pl));
		assertEquals("0", text(centre, R.id.user_sc));
		// The ad count is also cached in the preferences under "msg".
		assertEquals("2", user().getString("msg", ""));
		GridView grid = (GridView) centre.findViewById(R.id.gridview);
		// Grid order: cell i must open screens[i]. This is the mapping that passwordScreen()
		// relies on for cell 5.
		Class<?>[] screens = { AddActivity.class, UsermsgActivity.class, UserzdActivity.class,
				UserplActivity.class, ScActivity.class, PasswordActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Passes the adapter's own view for cell i, with i as both position and id, as a touch
			// would.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			assertEquals(screens[i].getName(),
					shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}
		tap(centre, "getexit");
		// Confirming the logout dialog clears every preference and returns to MainActivity, whose
		// home_name shows the logged-out label.
		confirm();
		assertTrue(user().getAll().isEmpty());
		Activity back = AppHost.next(centre);
		assertTrue(back instanceof MainActivity);
		assertEquals("登录账户", text(back, R.id.home_name));
	}

	/**
	 * Logs in as user 1, opens the user centre and clicks grid cell 5, which the grid check above
	 * maps to PasswordActivity.
	 */
	static Activity passwordScreen() throws Exception {
		AppHost.loggedIn();
		Activity centre = open(UserActivity.class);
		GridView grid = (GridView) centre.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		Activity psw = AppHost.next(centre);
		assertTrue(psw instanceof PasswordActivity);
		return psw;
	}

	/**
	 * Fills the old, new and repeat boxes in that order and taps the "change" button.
	 */
	static void change(Activity psw, String old, String nw, String again) {
		type(psw, R.id.psw_old, old);
		type(psw, R.id.psw_new, nw);
		type(psw, R.id.psw_renew, again);
		tap(psw, "change");
	}

	@Test
	public void changePasswordLogsOutAndTheNewPasswordLogsIn() throws Exception {
		Activity psw = passwordScreen();
		change(psw, "123456", "654321", "654321");
		// After a successful change the screen logs the user out and opens the login screen.
		Activity login = awaitNext(psw);
		assertTrue(login instanceof LoginActivity);
		assertTrue(ShadowToast.showedToast("密码修改成功，系统将注销"));
		assertTrue(user().getAll().isEmpty());
		// The old password now fails and the new one logs user 1 in again; waiting on the uid
		// avoids depending on which screen follows.
		logIn(login, "123456");
		AppHost.awaitToast("登录失败，请检查用户名和密码");
		logIn(login, "654321");
		await(() -> "1".equals(user().getString("uid", "")));
	}

	@Test
	public void changePasswordRefusesEmptyOldShortNewAndMismatch() throws Exception {
		Activity psw = passwordScreen();
		change(psw, "", "654321", "654321");
		assertEquals("旧密码不能为空!", dialogText());
		// "65432" has 5 characters and is refused, while the 6-character "654321" passes the other
		// cases. A new password of 6 characters is therefore enough.
		change(psw, "123456", "65432", "65432");
		assertEquals("新密码必须大于6位!", dialogText());
		change(psw, "123456", "654321", "654322");
		assertEquals("两次密码不一致!", dialogText());
		// None of the three refusals started a request or a screen, and the user is still logged
		// in.
		assertEquals(View.GONE, psw.findViewById(R.id.psw_loading).getVisibility());
		assertNull(shadowOf(psw).getNextStartedActivity());
		assertEquals("1", user().getString("uid", ""));
	}

	@Test
	public void settingsOpenTheirScreensClearTheCachesAndCheckTheVersion() throws Exception {
		AppHost.loggedIn();
		Activity set = AppHost.next(tapped(AppHost.launch(), "getsetting"));
		assertTrue(set instanceof SettingActivity);
		tap(set, "getuser");
		assertEquals(UserActivity.class.getName(),
				shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		// Each row gives the onClick name, the page key that goes into the url, and the expected
		// screen title.
		String[][] pages = { { "getnotices", "notices", "使用条款及法律声明" }, { "getfeedback", "feedback", "意见反馈" },
				{ "getabout", "about", "关于找查发" } };
		for (String[] p : pages) {
			Activity web = AppHost.next(tapped(set, p[0]));
			assertEquals(p[2], text(web, R.id.title));
			WebView wv = (WebView) web.findViewById(R.id.webView);
			// For "about" this is Config.ip + "?t=about&tid=0&m_auth=1"; m_auth carries user 1's
			// stored auth.
			String url = Config.ip + "?t=" + p[1] + "&tid=0&m_auth=1";
			await(() -> url.equals(shadowOf(wv).getLastLoadedUrl()));
		}
		ConfigCache config = new ConfigCache(set);
		config.setUrlCache("index_3", "[]"); // keys the open home screen does not touch
		FileCache files = new FileCache(set);
		// getFile maps the picture's address to its file in the cache, and an empty file there is
		// enough to check the deletion.
		File pic = files.getFile(Config.imgurl + "probe.png");
		new FileOutputStream(pic).close();
		// A separate MemoryCache instance: the null check below passes only if clearing also
		// reaches entries put through it.
		MemoryCache memory = new MemoryCache();
		memory.put("probe.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		tap(set, "getcache");
		confirm();
		AppHost.awaitToast("缓存清除完毕");
		assertNull(config.getUrlCache("index_3", 0));
		assertFalse(pic.exists());
		assertNull(memory.get("probe.png"));
		// Without the verCode property the check finds nothing newer, toasts and starts no screen.
		tap(set, "getupdate");
		AppHost.awaitToast("当前版本为最新版本");
		assertNull(shadowOf(set).getNextStartedActivity());
		// Switching accounts clears the preferences, opens the login screen and finishes settings.
		tap(set, "getchange");
		assertTrue(user().getAll().isEmpty());
		assertTrue(AppHost.next(set) instanceof LoginActivity);
		assertTrue(set.isFinishing());
	}

	@Test
	public void updateDownloadsTheNewerApkAndOffersItToTheInstaller() throws Exception {
		// With zcf.verCode set to 2, SettingActivity's check finds a newer version, which it
		// otherwise does not.
		System.setProperty("zcf.verCode", "2");
		Activity set = open(SettingActivity.class);
		tap(set, "getupdate");
		Activity ask = awaitNext(set);
		assertTrue(ask instanceof UpdateActivity);
		tap(ask, R.id.button1);
		Activity down = AppHost.next(ask);
		assertTrue(down instanceof DownLoadActivity);
		// Waits until the download has finished and the install intent is queued; peek leaves it
		// there for the get below.
		await(() -> shadowOf(down).peekNextStartedActivity() != null);
		Intent install = shadowOf(down).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk is saved as zcf/zcf.apk under external storage, and the install intent points at
		// that file.
		File apk = new File(Environment.getExternalStorageDirectory(), "zcf/zcf.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The saved file must be as long as the Content-Length the server sends for the same
		// address, so a partial download fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(Config.app + Config.update_filename).openConnection();
		assertTrue(c.getContentLength() > 0);
		assertEquals(c.getContentLength(), apk.length());
		c.disconnect();
	}
}
