/*
 * Signs a user in with a name and password posted to the login address and opens UserActivity on
 * success. login checks the fields, then a worker thread sends code 0 to show the loading view and
 * calls getlogin. getlogin posts the form, parses the JSON array reply, saves the account fields
 * to the "user" preferences and sends a result code to myhandler. A stored uid other than "no"
 * makes onCreate open UserActivity at once.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	EditText username, password;
	private RelativeLayout loadingLayout;
	String u_uid, u_username, u_img, u_credit;
	Handler myhandler;
	SharedPreferences preferences;
	private static final String APP_ID = "YOUR_APP_ID";
	private String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		SharedPreferences userpreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		u_uid = userpreferences.getString("uid", "no");
		u_username = userpreferences.getString("username", "no");
		u_img = userpreferences.getString("img", "no");
		u_credit = userpreferences.getString("credit", "no");
		// "no" is the default meaning no saved login; this activity is not finished here, so it
		// stays below UserActivity in the back stack.
		if (!u_uid.equals("no")) {
			Intent mainIntent = new Intent(this, UserActivity.class);
			startActivity(mainIntent);
		}
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) { // no phone-state permission, or Android 10 and later
		}
		// 登陆结果处理函数
		myhandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					// 等待处理
					case 0:
						loadingLayout.setVisibility(View.VISIBLE);
						break;
					// 登陆成功
					case 1:
						Toast.makeText(LoginActivity.this, "用户登陆成功", 2000).show();
						Intent intent = new Intent(LoginActivity.this,
								UserActivity.class);
						startActivity(intent);
						// Finishing here means Back from UserActivity does not return to this
						// form.
						finish();
						loadingLayout.setVisibility(View.GONE);
						break;
					// 登陆失败
					case -1:
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(LoginActivity.this, "登录失败，请检查用户名和密码", 2000)
								.show();
						break;
					// 服务器连接失败
					case -2:
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(LoginActivity.this, "服务器连接失败", 2000)
								.show();
						break;
					case -3:
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(LoginActivity.this, "连接失败请检查网络", 2000)
								.show();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	// 登陆按钮点击事件
	public void login(View v) {
		final String t_username = username.getText().toString();
		final String t_password = password.getText().toString();
		// 验证用户信息
		if (t_username.equals("") || t_password.equals("")) {
			Toast.makeText(this, "登陆信息不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// 隐藏软件盘
			CloseSoftInput(getCurrentFocus());
			new Thread() {
				public void run() {
					// Sent from the worker thread but handled on the UI thread, so the loading
					// view appears before the request starts.
					myhandler.sendEmptyMessage(0);
					getlogin(t_username, t_password);
				}
			}.start();
		}
	}

	// 登陆验证处理函数
	public void getlogin(String username, String password) {
		// Runs on the worker thread started by login. A null reply, or any error while reading the
		// JSON, sends -2; an exception from the request itself reaches the outer catch and sends
		// -3.
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("username", username);
			map.put("password", password);
			String data;
			data = HttpUtil.postUrl(Config.login, map);
			Log.i("zlp", "" + data);
			if (data == null) {
				myhandler.sendEmptyMessage(-2);
			} else {
				String bs = null, uid = null, name = null, img = null, credit = null;
				try {
					JSONArray array = new JSONArray(data);
					// Only the last element's fields are kept. An empty array leaves bs null, so
					// equals throws and -2 is posted.
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						bs = item.getString("bs");
						uid = item.getString("uid");
						img = item.getString("img");
						name = item.getString("usename");
						credit = item.getString("credit");
					}
					Log.i("zlp", bs);

					// Any value of bs other than "success" counts as a rejected login and sends
					// -1.
					if (bs.equals("success")) {
						// 共享缓存
						preferences = getSharedPreferences("user",
								MODE_PRIVATE);
						SharedPreferences.Editor editors = preferences.edit();
						editors.putString("uid", uid);
						// auth is saved with the same value as uid.
						editors.putString("auth", uid);
						editors.putString("username", name);
						editors.putString("img", img);
						editors.putString("credit", credit);
						// commit writes the values before code 1 is sent to open UserActivity.
						editors.commit();
						myhandler.sendEmptyMessage(1);

					} else {
						myhandler.sendEmptyMessage(-1);
					}
				} catch (Exception e) {
					Log.i("zlp", "" + e);
					myhandler.sendEmptyMessage(-2);
				}
			}
		} catch (Exception e) {
			Log.i("zlp", "" + e);
			myhandler.sendEmptyMessage(-3);
		}
	}

	public void getback(View v) {
		finish();
	}

	// 注册按钮点击事件
	public void getreg(View v) {
		Intent mainIntent = new Intent(this, RegisterActivity.class);
		startActivity(mainIntent);
	}

	// 隐藏软件盘函数
	protected void CloseSoftInput(View view) {
		// Does nothing without a focused view attached to a window; the token is then read again
		// from getCurrentFocus rather than from view.
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
