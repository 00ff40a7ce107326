/*
 * Shows a pull-down list of entries for the category passed as tid, in the city saved in the
 * "city" preferences. Startup reads a cached response under the key list_<cityid>_<tid> and posts
 * to the server only when that read yields nothing. Refresh replaces the rows, and fetching more
 * appends rows using the num offset. Every worker thread clears the shared add_list, fills it
 * through getjson, then sends a code to myhandler, which copies add_list into msg_list and
 * notifies the adapter on the UI thread. A filter string returned by SxActivity is kept in sx and
 * sent with each request.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.utils.ListAdapter;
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

public class ListActivity extends Activity implements PullDownView.OnPullDownListener,
		android.widget.AdapterView.OnItemClickListener {
	// 顶部刷新栏
	private PullDownView mPullDownView;
	// 列表
	private ListView mListView;
	// 适配器
	ListAdapter mAdapter;
	// 显示当前Activity的文本
	private TextView titlename;
	// 存放返回的数据
	String title, tid, sid, cityid, cityname, u_uid, u_username, sx = "",
			imei, u_point, u_img;
	// 存放获得的列表信息
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>();
	/**
	 * Written on worker threads by getjson and read on the UI thread through myhandler; each fetch
	 * clears it before parsing, so it holds only the rows of the latest response.
	 */
	List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	ImageLoader imageLoader;
	/**
	 * Offset sent by onMore: set to 30 after a load or refresh and raised by 30 after each fetch
	 * of more. For example, a load gives 30, a first fetch of more sends 30 and leaves 60, and the
	 * next sends 60.
	 */
	int num;
	/**
	 * nonet and load are shown or hidden only by the handler codes 0, 4, -1 and -2.
	 */
	private RelativeLayout nonet, load;
	// 用于缓存
	ConfigCache txtfileCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// 获得标题文本
		titlename = (TextView) findViewById(R.id.list_title);
		// 获得传递的Extra
		title = getIntent().getStringExtra("title");
		tid = getIntent().getStringExtra("tid");
		sid = getIntent().getStringExtra("sid");
		// 设置当前Activity的Title
		titlename.setText(title);
		// 找到无网络Layout和正在载入Layout
		nonet = (RelativeLayout) findViewById(R.id.listnonet);
		load = (RelativeLayout) findViewById(R.id.listloading);

		/**
		 * 用于载入列表图片的缓存
		 */
		imageLoader = new ImageLoader(this);

		/**
		 * 获得当前城市ID和name
		 */
		SharedPreferences citypreferences = getSharedPreferences("city",
				MODE_PRIVATE);
		// A single space is the default when no city was saved, so the requests and the cache key
		// then carry that space, as in list_ _<tid>.
		cityid = citypreferences.getString("cityid", " ");
		cityname = citypreferences.getString("cityname", " ");

		/**
		 * 设置列表下拉和刷新事件
		 */
		mPullDownView = (PullDownView) this
				.findViewById(R.id.list_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		// 获取ListView对象
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);

		/**
		 * 设置适配器
		 */
		mAdapter = new ListAdapter(this, msg_list, 0);
		mListView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);

		/**
		 * 设置列表缓存
		 */
		txtfileCache = new ConfigCache(this);

		// 读入列表信息
		getlistinfo();
	}

	// 处理列表Item点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked row is read from the text of its T3 and T2 views, not from its position: a
		// T3 text of "AD" opens the T2 text as a web page, and any other T3 text is passed to
		// ShowActivity as cid.
		TextView c = (TextView) view.findViewById(R.id.T3);
		String cid = c.getText().toString();
		TextView u = (TextView) view.findViewById(R.id.T2);
		String url = u.getText().toString();
		Intent mainIntent;
		if (cid.equals("AD")) {
			// 打开Web Activity
			mainIntent = new Intent(this, WebActivity.class);
			mainIntent.putExtra("url", ("" + url));
			mainIntent.putExtra("type", "web");
			mainIntent.putExtra("title", "广告");
		} else {
			// 打开Show Activity
			mainIntent = new Intent(this, ShowActivity.class);
			mainIntent.putExtra("cid", "" + cid);
		}
		startActivity(mainIntent);
	}

	// 接受SX Activity的筛选条件来更新列表
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 12, started by getsx, is handled; a cancelled result or an empty filter
		// string leaves sx and the list unchanged.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 12:
				// 获取返回的筛选条件
				String Result = data.getExtras().getString("result");
				// 判断返回条件是否为空
				if (!Result.equals("")) {
					// 弹出提示框
					Toast.makeText(this, "正在加载信息中", 5000).show();
					// 更新SX条件
					sx = Result;
					// 刷新列表
					onRefresh();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 载入列表信息函数
	 */
	private void loadData() {
		// Called from getlistinfo's worker thread when no usable cache was found. The reply is
		// cached under list_<cityid>_<tid> only when getjson parses it, and then code 0 replaces
		// the list. A null reply or bad JSON sends -1, which shows the no-network view and falls
		// back to getcache; a protocol or I/O error sends -2.
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "zlp");
		map.put("t", "list");
		map.put("class", tid);
		map.put("city", cityid);
		map.put("sx", sx);
		// getjson appends, so the previous rows must be dropped before parsing.
		add_list.clear();
		try {
			String data = HttpUtil.postUrl(Config.msglist, map);
			Log.i("首页载入数据", "" + data);
			if (data != null) {
				if (getjson(data) == true) {
					txtfileCache.setUrlCache("list_" + cityid + "_" + tid, data);
					myhandler.sendEmptyMessage(0);
				} else {
					myhandler.sendEmptyMessage(-1);
				}
			} else {
				myhandler.sendEmptyMessage(-1);
			}
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist", "" + e.toString());
			return;
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist", "" + e.toString());
			return;
		}

	}

	/**
	 * 刷新列表函数
	 */
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Waits one second before the request; an interrupt is only printed and the
					// request still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "list");
				map.put("class", tid);
				map.put("city", cityid);
				map.put("sx", sx);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.msglist, map);
					Log.i("首页刷新", "" + data);
					if (data != null) {
						if (getjson(data) == true) {
							// The cache key does not include sx, so a filtered reply is never
							// written over the unfiltered list cached for this city and category.
							if (sx.equals("")) {
								txtfileCache.setUrlCache("list_" + cityid + "_"
										+ tid, data);
							}
							myhandler.sendEmptyMessage(1);
						} else {
							myhandler.sendEmptyMessage(-3);
						}
					} else {
						myhandler.sendEmptyMessage(-3);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", "" + e.toString());
					return;
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", "" + e.toString());
					return;
				}

			}
		}).start();

	}

	/**
	 * 加载更多函数
	 */
	@Override
	public void onMore() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Same one-second wait as onRefresh before asking for the next page.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "list");
				map.put("class", tid);
				// The only request that carries num, so the server can skip the rows already
				// shown.
				map.put("num", "" + num);
				map.put("city", cityid);
				map.put("sx", sx);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.msglist, map);
					if (data != null) {
						if (getjson(data) == true) {
							myhandler.sendEmptyMessage(2);
						} else {
							myhandler.sendEmptyMessage(-5);
						}
					} else {
						myhandler.sendEmptyMessage(-5);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("indexlist", "" + e.toString());
					return;
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("indexlist", "" + e.toString());
					return;
				}

			}
		}).start();

	}

	// 用于无网络下的刷新点击事件
	public void getrefrsh(View v) {
		getlistinfo();
	}

	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs there
	 * and is the only code that changes msg_list. Non-negative codes apply add_list: 0 after a
	 * first load or cache read, 1 after a refresh, 2 after fetching more or a cache fallback.
	 * Negative codes report failures and end the pull indicator of the matching action.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.GONE);
					// A reload after a failed load replaces the cached rows it showed.
					msg_list.clear();
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					num = 30;
					break;
				case 1:
					// An empty refresh keeps the current rows; otherwise they are replaced, since
					// inserting at 0 right after clear is the same as appending.
					if (add_list.isEmpty()) {
						Toast.makeText(ListActivity.this, "没有最新信息", 2000)
								.show();
					} else {
						msg_list.clear();
						msg_list.addAll(0, add_list);
					}
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					num = 30;
					break;
				case 2:
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					if (add_list.isEmpty()) {
						Toast.makeText(ListActivity.this, "没有更多信息了", 2000)
								.show();
					}
					mPullDownView.notifyDidMore();
					// num grows by 30 even when the page came back empty.
					num += 30;
					break;
				// Shows the loading view and hides the no-network view.
				case 4:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.VISIBLE);

					break;
				case -1:
					// getcache reads the stored reply and sends 2, so the cached rows are appended
					// to whatever the list holds while the no-network view stays visible.
					getcache();
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(ListActivity.this, "获取数据失败", 2000).show();
					mPullDownView.notifyDidLoad();
					break;
				case -2:
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(ListActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidLoad();
					break;
				case -3:
					Toast.makeText(ListActivity.this, "没有查询到数据", 2000).show();
					mPullDownView.notifyDidRefresh();

					break;
				case -4:
					Toast.makeText(ListActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -5:
					Toast.makeText(ListActivity.this, "没有更多信息了", 2000).show();
					mPullDownView.notifyDidMore();
					break;
				case -6:
					Toast.makeText(ListActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidMore();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a worker thread, and is also reached from the no-network refresh button through
	 * getrefrsh. A cached string is parsed and shown with code 0, a cached string that fails to
	 * parse sends -1, and a null result or any exception from the cache goes on to loadData.
	 */
	public void getlistinfo() {
		new Thread() {
			public void run() {
				add_list.clear();
				try {
					String cacheConfigString = txtfileCache.getUrlCache("list_"
							+ cityid + "_" + tid, 60);
					if (cacheConfigString != null) {
						if (getjson(cacheConfigString) == true) {
							myhandler.sendEmptyMessage(0);
						} else {
							myhandler.sendEmptyMessage(-1);
						}
					} else {
						loadData();
					}
				} catch (Exception e) {
					loadData();
					Log.i("缓存文件", "" + e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fallback for code -1: reads the same cache entry, passing 0 where getlistinfo passes 60, and
	 * sends 2 only when the text parses; otherwise nothing is sent and the list stays as it was.
	 */
	public void getcache() {
		new Thread() {
			public void run() {
				add_list.clear();
				try {
					String cacheConfigString = txtfileCache.getUrlCache("list_"
							+ cityid + "_" + tid, 0);
					if (cacheConfigString != null) {
						if (getjson(cacheConfigString) == true) {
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

	// 获得Json数据返回是否成功
	public boolean getjson(String data) {
		// Every array element needs img, subject, content, mid, time, top and zj, stored as img
		// and T1 to T6. An empty array returns true with no rows. A missing key or input that is
		// not an array returns false, but rows added before the failing element stay in add_list.
		try {
			JSONArray listarray = new JSONArray(data);
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				mp.put("img", items.getString("img"));
				mp.put("T1", items.getString("subject"));
				mp.put("T2", items.getString("content"));
				mp.put("T3", items.getString("mid"));
				mp.put("T4", items.getString("time"));
				mp.put("T5", items.getString("top"));
				mp.put("T6", items.getString("zj"));
				add_list.add(mp);
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	// 用于界面的返回事件
	public void getback(View v) {
		finish();
	}

	// 用于打开SX
	public void getsx(View v) {
		Intent mainIntent;
		mainIntent = new Intent(this, SxActivity.class);
		// SxActivity gets sid as cid, and its result comes back through onActivityResult under
		// request 12.
		mainIntent.putExtra("cid", "" + sid);
		startActivityForResult(mainIntent, 12);
	}
}
