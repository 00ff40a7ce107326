/*
 * Shows the signed-in user's saved favourites in a pull-to-refresh list and lets the user open or
 * delete one. Initial load, refresh, load-more and delete each run on a new thread. That thread
 * posts to the server through HttpUtil, parses the JSON array into add_list and sends a numeric
 * code to myhandler. On the main thread, the handler copies add_list into msg_list (the adapter's
 * backing list), switches the loading and no-network views, and ends the PullDownView state.
 * Successful load and refresh responses are stored in ConfigCache under user_sc_<uid>, and
 * getplinfo reads that entry before going to the network.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.utils.ScAdapter;
import com.seltevik.widget.PullDownView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 我的收藏
 **/
public class ScActivity extends Activity implements PullDownView.OnPullDownListener,
		AdapterView.OnItemClickListener {

	/**
	 * ListView
	 */
	private ListView mListView;
	/**
	 * 下拉刷新控件对象
	 */
	private PullDownView mPullDownView;
	/**
	 * ListVie数据
	 */
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>();
	/**
	 * Worker threads clear and fill this buffer, and the handler then copies it into msg_list on
	 * the main thread. Each fetch clears it first, so it only ever holds the rows of the latest
	 * response. It is a synchronized list, so those threads and the handler's copy do not corrupt it.
	 */
	List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/**
	 * 自定义适配器
	 */
	ScAdapter mAdapter;
	private Vibrator mVibrator01;
	private RelativeLayout nonet;
	private RelativeLayout load;

	ImageLoader imageLoader;

	private PopupWindow popupWindow;

	/**
	 * Offset for the next load-more request. It is set to 30 after a full load or refresh and
	 * rises by 30 each time load-more returns rows, so the first more request sends 30 and the
	 * next one, if rows came back, sends 60.
	 */
	int num;
	/**
	 * Response cache keyed by user_sc_<uid>. loadData and onRefresh write it, and getplinfo and
	 * getcache read it.
	 */
	ConfigCache txtfileCache;
	String cityname;
	String u_uid, u_username, u_img, u_point;
	String cityid;

	String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc);

		// 用来显示加载动画和无网络
		nonet = (RelativeLayout) findViewById(R.id.scnonet); // 无网络
		load = (RelativeLayout) findViewById(R.id.scloading); // 加载

		imageLoader = new ImageLoader(this);
		// 获取登陆用户的信息，记住密码的用户名，uid,img
		SharedPreferences userpreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		// Missing preferences give a single space, so a user with no saved login sends uid " " and
		// the cache key becomes "user_sc_ ".
		u_uid = userpreferences.getString("uid", " ");
		u_username = userpreferences.getString("username", " ");
		u_img = userpreferences.getString("img", " ");

		/*
		 * 初始化
		 */
		mPullDownView = (PullDownView) findViewById(R.id.sc_pull_down_view);
		mPullDownView.setOnPullDownListener(this);

		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		mListView.setLongClickable(true);
		// The adapter holds msg_list itself, so the handler changes that list in place and calls
		// notifyDataSetChanged rather than setting a new adapter.
		mAdapter = new ScAdapter(ScActivity.this, msg_list);

		mListView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);

		txtfileCache = new ConfigCache(this);

		// The first load starts here: the cache is tried first, and the network is used if there
		// is no usable cache.
		getplinfo();

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The ids are read back from the text of the tapped row's views, so the row layout must
		// contain R.id.cid and R.id.mid.
		TextView c = (TextView) view.findViewById(R.id.cid);
		final String cid = c.getText().toString(); // 获取传过来的cid

		TextView m = (TextView) view.findViewById(R.id.mid);
		final String mid = m.getText().toString(); // 获取传过来的mid

		popmenu(view, cid, mid);
	}

	/**
	 * Does blocking network I/O on whatever thread calls it, which here is the getplinfo worker.
	 * Parsed rows send 0 and refresh the cache. Unparseable text sends -1, and the handler then
	 * tries the stored cache. A null response sends 0 with an empty add_list, which clears the
	 * list. A network exception sends -2.
	 */
	private void loadData() { // 第一次载入数据库时使用
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "zlp");
		map.put("t", "user");
		map.put("uid", u_uid);
		// Cleared again because getplinfo can reach here after a cache parse that added some rows
		// before it failed.
		add_list.clear();
		try {
			String data = HttpUtil.postUrl(Config.getsc, map);
			Log.i("首页载入数据", data + "");
			if (data != null) {
				// 解析josn数据
				if (getjson(data)) {
					// The cache is written only after parsing succeeds, so it only holds text that
					// getjson accepted.
					txtfileCache.setUrlCache("user_sc_" + u_uid, data);
					myhandler.sendEmptyMessage(0);
				} else {
					myhandler.sendEmptyMessage(-1);
				}
			} else
				myhandler.sendEmptyMessage(0);
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist", "" + e.toString());
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist", "" + e.toString());
		}

	}

	/*
	 * 刷新操作
	 */
	public void onRefresh() {

		// The request runs off the main thread after a one-second pause that only delays the
		// network call.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {

					e1.printStackTrace();
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid", u_uid);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.getsc, map);

					// Code 1 replaces the whole list, -3 means no data or parsing failed, and -4
					// means a network error.
					if (data != null && getjson(data)) {
						txtfileCache.setUrlCache("user_sc_" + u_uid, data);
						myhandler.sendEmptyMessage(1);
					} else {
						myhandler.sendEmptyMessage(-3);
					}

				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", "" + e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", "" + e.toString());
				}
			}
		}).start();
	}

	/*
	 * 加载更多
	 */
	public void onMore() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Same request as refresh, plus num, the offset of the rows already shown.
				Map map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid", u_uid);
				map.put("num", num + "");

				add_list.clear();
				try {

					String data = HttpUtil.postUrl(Config.getsc, map);

					// A null response sends 2 with an empty add_list, which the handler reports as
					// no more rows without raising num.
					if (data != null) {
						if (getjson(data)) {
							myhandler.sendEmptyMessage(2);
						} else
							myhandler.sendEmptyMessage(-5);
					} else
						myhandler.sendEmptyMessage(2);

				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("getpl", "" + e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("getpl", "" + e.toString());
				}

			}
		}).start();
	}

	/*
	 * 获取按钮触发刷新缓存
	 */
	public void getrefrsh(View v) {

		// Bound from the layout. It repeats the full cache-then-network load, which replaces the
		// whole list.
		getplinfo();
	}

	/*
	 * 获取缓存文件,如果过期就从网络加载
	 */
	public void getplinfo() {
		new Thread() {
			public void run() {

				try {
					add_list.clear();
					// 获取缓存文件
					String cacheConfigString = txtfileCache.getUrlCache("user_sc_"
							+ u_uid, 60);
					// A null cache result means there is no usable entry, so loadData fetches from
					// the network on this same thread.
					if (cacheConfigString != null) {
						if (getjson(cacheConfigString)) {
							myhandler.sendEmptyMessage(0);
						} else
							myhandler.sendEmptyMessage(-1);
					} else {
						loadData();
					}
				} catch (Exception e) {
					// Any exception while reading or parsing the cache also falls back to the
					// network.
					loadData();
					Log.i("缓存文件", "" + e.toString());
					e.printStackTrace();
				}

			}
		}.start();
	}

	/*
	 * 获取上次查询的缓存
	 */
	public void getcache() {
		new Thread() {
			public void run() {
				try {
					// 无论如何，直接读取缓存
					String cacheConfigString = txtfileCache.getUrlCache("user_sc_"
							+ u_uid, 0);
					// Reads the same key with 0 where getplinfo passes 60; the handler calls this
					// after code -1. A parsed cache sends 2, which appends its rows, while a
					// missing or unparseable cache sends nothing.
					if (cacheConfigString != null) {
						if (getjson(cacheConfigString)) {
							myhandler.sendEmptyMessage(2);
						}
					}

				} catch (Exception e) {
					Log.i("缓存文件", "" + e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Parses a JSON array whose objects each need the string fields id, title, mid and time,
	 * appending one map per object to add_list without clearing it, so callers clear it first.
	 * Returns true for any well-formed array, including [] which adds nothing. Returns false on
	 * the first JSONException, such as a missing key or a body that is not an array, but rows
	 * parsed before that point stay in add_list.
	 */
	public boolean getjson(String data) {
		try {
			JSONArray listarray = new JSONArray(data);
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				mp.put("id", items.getString("id")); // id
				mp.put("title", items.getString("title")); // 标题
				mp.put("mid", items.getString("mid"));
				mp.put("time", items.getString("time")); // 时间
				add_list.add(mp);
			}
			return true;
		} catch (JSONException e) {
			Log.i("getpl", "" + e.toString());
		}
		return false;
	}

	/*
	 * 删除收藏
	 */
	public void delsc(String cid) {

		// Blocking call, run on the thread from getdelsc. The response must start with ok: "ok"
		// sends 3, "not ok" sends -7. A null response throws on indexOf, is caught and also sends
		// -7.
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			map.put("mid", cid);

			String data = HttpUtil.postUrl(Config.delsc, map);
			Log.i("delpl", data);
			if (data.indexOf("ok") == 0) {
				Log.i("zlpfs", data);
				myhandler.sendEmptyMessage(3);
			} else {
				myhandler.sendEmptyMessage(-7);
			}

		} catch (Exception e) {
			Log.i("delpl", "" + e);
			myhandler.sendEmptyMessage(-7);
		}
	}

	public void getback(View v) {
		finish();
	}

	/**
	 * Moves the delete request off the main thread, since delsc blocks on the network.
	 */
	public void getdelsc(String cid) {
		final String mycid = cid;
		new Thread() {
			public void run() {
				delsc(mycid);
			}
		}.start();
	}

	/**
	 * Confirm passes the id to getdelsc, while cancel only dismisses the dialog, so nothing is
	 * sent.
	 */
	protected void dialog(final String cid) { // 删除确认框

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认要删除该收藏吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				getdelsc(cid);

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		builder.create().show();
	}

	/*
	 * 多线程，消息对进，防止发生意外，导致程序错误
	 */
	private Handler myhandler = new Handler() {
		// This handler is created with the activity, on the main thread, so every view change goes
		// through here. Code 2 appends add_list to msg_list, while codes 0 and 1 clear msg_list
		// first. Each code also ends the matching PullDownView state (load, refresh or more) so
		// its progress indicator stops.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Negative codes are failures: -2 is a first-load network error, -1 is unparseable
				// first-load data, -3 and -4 end a refresh, -5 and -6 end a load-more, and -7 is a
				// failed delete.
				case -2:
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(ScActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					break;
				case -1:
					load.setVisibility(View.GONE);
					getcache();
					Toast.makeText(ScActivity.this, "无数据", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidLoad();
					break;
				case -3:
					Toast.makeText(ScActivity.this, "刷新数据失败", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -4:
					Toast.makeText(ScActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -5:
					Toast.makeText(ScActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidMore();
					break;
				case -6:
					Toast.makeText(ScActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidMore();
					break;
				case -7:
					Toast.makeText(ScActivity.this, "删除失败", Toast.LENGTH_SHORT).show();

					break;

				case 0:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.GONE);
					msg_list.clear();
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					// The first page is now shown, so the next load-more asks from offset 30.
					num = 30;
					break;
				case 1:
					if (add_list == null) {
						Toast.makeText(ScActivity.this, "没有最新", Toast.LENGTH_SHORT).show();
					} else {
						msg_list.clear();
						msg_list.addAll(0, add_list);
					}
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					num = 30;
					break;
				case 2:

					// Appends instead of replacing, and num grows only when this load-more
					// returned rows.
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					if (add_list.isEmpty()) {
						Toast.makeText(ScActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
					} else
						num = num + 30;
					mPullDownView.notifyDidMore();

					break;
				// After a delete, onRefresh fetches the list again and replaces it with the
				// server's current favourites, then a sound plays.
				case 3:
					onRefresh();
					playmsgmusic();
					break;
				// Shows the loading view and hides the no-network view.
				case 4:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.VISIBLE);
					break;
				}

			}
			super.handleMessage(msg);
		}
	};

	private void playmsgmusic() {
		// 点击按钮之后的提示声音
		MediaPlayer mp = MediaPlayer.create(ScActivity.this, R.raw.msg); // 获取音乐文件
		// Releases the player when playback ends, since no field keeps a reference to it.
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();// 开始播放
	}

	/**
	 * Builds a bottom popup for one row with view, delete and cancel buttons. Every button
	 * dismisses the popup first.
	 */
	public void popmenu(View v, String cid, String mid) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View views = inflater.inflate(R.layout.pop_menu_sc, null);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		Button ck = (Button) views.findViewById(R.id.btn_ck);
		Button qx = (Button) views.findViewById(R.id.btn_cancel);
		Button del = (Button) views.findViewById(R.id.btn_del);

		// The next two calls replace the screen width and 310 height given here, so the popup
		// spans the parent width and wraps its content.
		popupWindow = new PopupWindow(views, screenWidth, 310);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置点击窗口外边窗口消失
		popupWindow.setFocusable(true);
		// Focusable, outside-touchable and a background drawable together let a tap outside the
		// popup dismiss it.
		popupWindow.setOutsideTouchable(true);

		// 设置此参数获得焦点，否则无法点击
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pop_menu_bg));

		popupWindow.setAnimationStyle(R.style.AnimBottom);

		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		ck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The detail screen receives the row's mid under the extra name cid.
				Intent mainIntent = new Intent(ScActivity.this,
						ShowActivity.class);
				mainIntent.putExtra("cid", "" + mid);
				ScActivity.this.startActivity(mainIntent);
			}
		});

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// Delete also uses the row's mid, which delsc sends as the mid field of the
				// request.
				dialog(mid);
			}
		});
		qx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.show();
		dialog.dismiss();
	}
}
