/*
 * Shows a list of posts for the chosen city, a left sliding menu of categories, and buttons that
 * open search, login, posting and category screens. Posts load cache-first: getmsginfo parses the
 * cached response stored under "index_"+cityid and falls back to loadData, which posts to the
 * server, while onRefresh and onMore fetch on threads of their own. The fetches clear the shared
 * add_list, parse into it and send a result code to myhandler. On the main thread, myhandler
 * copies add_list into msg_list, the adapter's list, and tells PullDownView that the operation
 * ended. The num field carries the paging offset from one load-more call to the next.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.slidingmenu.lib.SlidingMenu;
import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.Gps;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.utils.ListAdapter;
import com.seltevik.widget.PullDownView;
import com.seltevik.widget.PullDownView.OnPullDownListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-down listener through onRefresh and onMore, and as the item listener of the
 * post list; the side menu uses the separate listItemClickListener instead.
 */
public class MainActivity extends Activity implements OnPullDownListener,OnItemClickListener{
	/**
	 * Used only by onKeyDown, to schedule the reset of isExit 2000 ms after a first back press.
	 */
	Timer tExit = new Timer();
	/**
	 * Static, so the back-press state is shared by every instance of this activity; true means a
	 * second back press now exits.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	/**
	 * Holds raw server responses under the key "index_"+cityid; loadData and onRefresh write it,
	 * and getmsginfo and getcache read it.
	 */
	ConfigCache txtfileCache;
	/**
	 * Read from the "user" preferences on every onResume; a single space is the missing-value
	 * marker, and a u_uid equal to it is treated as logged out.
	 */
	String u_uid;
	String u_username;
	String u_img;
	String u_credit;
	/**
	 * Paging offset that onMore sends as "num". A load or refresh sets it to 30 and each append
	 * adds 30, so after a load the first onMore asks for num=30 and the next asks for num=60.
	 */
	int num;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private PullDownView mPullDownView;
	private ListView mListView;
	ListAdapter mAdapter;
	String imei;
	/**
	 * Backing list of mAdapter; only myhandler changes it, so the adapter sees changes on the main
	 * thread.
	 */
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>();
	/**
	 * Staging buffer that worker threads fill and myhandler copies into msg_list; synchronized
	 * because background threads and the main thread both touch it.
	 */
	List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	TextView home_name,home_info;
	ImageLoader imageLoader;
	ImageView userimg;

	private RelativeLayout nonet,load;
	Button main_back;
	EditText keyword;
	String cityid;
	String cityname;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Final so that the back button's click listener can toggle it.
		final SlidingMenu menu = new SlidingMenu(this);
		nonet = (RelativeLayout) findViewById(R.id.nonet);
		load = (RelativeLayout) findViewById(R.id.loading);
		main_back = (Button) findViewById(R.id.main_back);
		main_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.left_menu);
		imageLoader = new ImageLoader(MainActivity.this);
		TextView main_title = (TextView) findViewById(R.id.main_title);
		home_name = (TextView) findViewById(R.id.home_name);
		home_info = (TextView) findViewById(R.id.home_type);
		
		userimg = (ImageView) findViewById(R.id.userico);
		ListView menuList = (ListView) findViewById(R.id.menu_listView);
		// The rows come from getData; the T2 column puts a category id into a TextView, and
		// listItemClickListener reads it back from there.
		SimpleAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.menu_list, new String[] {"T0", "T1","T2" }, new int[] {
						R.id.T0, R.id.T1,R.id.T2 });
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new listItemClickListener());
		keyword = (EditText) findViewById(R.id.keyword);
		SharedPreferences citypreferences = getSharedPreferences("city", MODE_PRIVATE);
		// A single space marks a missing value; on first run the default city id "1" and its name
		// are saved, so later reads and cache keys have a real city.
		cityid = citypreferences.getString("cityid", " ");
		cityname = citypreferences.getString("cityname", " ");
		
		if(cityid.equals(" ")){
			SharedPreferences preferences = getSharedPreferences("city",
					MODE_PRIVATE);
			Editor editors = preferences.edit();
			editors.putString("cityid", "1");
			editors.putString("cityname", "呼和浩特");
			editors.commit();
			cityid = "1";
			cityname = "呼和浩特";
		}
		Log.i("城市", ""+cityname);
		
		// 获取IMEI
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(MainActivity.this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		// The adapter is built over msg_list before getmsginfo starts, because myhandler calls
		// mAdapter and mPullDownView as soon as the first result arrives.
		mAdapter = new ListAdapter(this, msg_list, 1);
		mListView.setAdapter(mAdapter);

		mPullDownView.enableAutoFetchMore(true, 1);
		// Must exist before getmsginfo runs, since its thread reads the cache straight away.
		txtfileCache = new ConfigCache(this);
		Gps gpsinfo = new Gps(this);
		gpsinfo.getgps();
		getmsginfo();
	}

	/**
	 * Built on the main thread while the activity is constructed, so handleMessage runs there and
	 * may touch views; the worker threads only send codes. Negative codes are failures: -1 and -2
	 * for the first load (bad or empty reply, or a network exception), -3 and -4 for refresh, -5
	 * and -6 for load-more.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Shows the loading panel in place of the no-network panel.
				case 4:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.VISIBLE);
					break;
				case WHAT_DID_LOAD_DATA:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.GONE);
					// A first load (or a reload after a failed one) shows just what getjson put
					// into add_list.
					msg_list.clear();
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					num = 30;
					break;
				case WHAT_DID_REFRESH:
					// An empty result keeps the current list and only shows a toast; otherwise the
					// fresh first page replaces the list.
					if (add_list.isEmpty())
						Toast.makeText(MainActivity.this, "没有最新信息", 2000).show();
					else {
						msg_list.clear();
						msg_list.addAll(0, add_list);
					}
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					// A refresh goes back to the first page, so paging restarts from offset 30.
					num = 30;
					break;
				case WHAT_DID_MORE:
					// Appends the new page to the end of the list.
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					if (add_list.isEmpty()) {
						Toast.makeText(MainActivity.this, "没有更多信息了", 2000).show();
					}
					mPullDownView.notifyDidMore();
					num += 30;
					break;
				case -1:
					// While the no-network panel is shown, getcache appends whatever response is
					// cached for this city.
					getcache();
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(MainActivity.this, "获取数据失败", 2000).show();
					mPullDownView.notifyDidLoad();
					
					break;
				case -2:
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(MainActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidLoad();
					break;
				case -3:
					Toast.makeText(MainActivity.this, "刷新数据失败", 2000).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -4:
					Toast.makeText(MainActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -5:
					Toast.makeText(MainActivity.this, "载入更多失败", 2000).show();
					mPullDownView.notifyDidMore();
					break;
				case -6:
					Toast.makeText(MainActivity.this, "网络不给力", 2000).show();
					mPullDownView.notifyDidMore();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Rereads the login state each time the screen comes back, so a login or logout done in
	 * another activity shows up in the menu header.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences userpreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		u_uid = userpreferences.getString("uid", " ");
		u_username = userpreferences.getString("username", " ");
		u_img = userpreferences.getString("img", " ");
		u_credit = userpreferences.getString("credit", " ");
		if(u_uid.equals(" ")){
			home_name.setText("登录账户");
			home_info.setText("登录账户获得更多特权");
			userimg.setBackgroundResource(R.drawable.default_usericon);
		}else{
			home_name.setText(u_username);
			home_info.setText("信用值："+u_credit);
			imageLoader.DisplayImage(u_img, userimg);
		}
	}
	/**
	 * Builds nine side-menu rows, each holding an icon resource under T0, a title under T1 and,
	 * under T2, the category id that is later sent on as "tid".
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_estate);
		map.put("T1", "房产信息");
		map.put("T2", "54");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_zp);
		map.put("T1", "招聘求职");
		map.put("T2", "55");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_wp);
		map.put("T1", "物品交易");
		map.put("T2", "56");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_car);
		map.put("T1", "车辆信息");
		map.put("T2", "12");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_jy);
		map.put("T1", "教育培训");
		map.put("T2", "17");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_personal);
		map.put("T1", "交友活动");
		map.put("T2", "57");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_cw);
		map.put("T1", "宠物信息");
		map.put("T2", "21");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_sh);
		map.put("T1", "生活服务");
		map.put("T2", "24");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("T0", R.drawable.menu_sw);
		map.put("T1", "商务服务");
		map.put("T2", "58");
		list.add(map);
		return list;
	}
	/**
	 * Reads the id and title back from the clicked row's T2 and T1 TextViews, then opens
	 * ClassActivity with them and type "msg".
	 */
	class listItemClickListener implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView c = (TextView) view.findViewById(R.id.T2);
			TextView t = (TextView) view.findViewById(R.id.T1);
			String aid = c.getText().toString();
			String aidtitle = t.getText().toString();
			Intent mainIntent = new Intent(MainActivity.this,
					ClassActivity.class);
			mainIntent.putExtra("tid", "" + aid);
			mainIntent.putExtra("title", "" + aidtitle);
			mainIntent.putExtra("type", "msg");
			MainActivity.this.startActivity(mainIntent);
		}

	}
	/**
	 * Reads the row's T3 and T2 TextViews; getjson stores mid under T3 and content under T2. A mid
	 * of "AD" makes the content field a URL, opened in WebActivity; any other mid goes to
	 * ShowActivity as "cid".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView c = (TextView) view.findViewById(R.id.T3);
		String cid = c.getText().toString();
		TextView u = (TextView) view.findViewById(R.id.T2);
		String url = u.getText().toString();
		if(cid.equals("AD")){
			Intent mainIntent = new Intent(MainActivity.this,
					WebActivity.class);
			mainIntent.putExtra("url", ""+url);
			mainIntent.putExtra("type", "web");
			mainIntent.putExtra("title", "广告");
			MainActivity.this.startActivity(mainIntent);
		}else{
			Intent mainIntent = new Intent(MainActivity.this,
					ShowActivity.class);
			mainIntent.putExtra("cid", "" + cid);
			MainActivity.this.startActivity(mainIntent);
		}
		
	}
	
	// 加载数据:首次加载
	private void loadData() {

		// Runs on the calling thread and blocks on the network, so getmsginfo calls it from its
		// worker thread. The raw reply is cached only after getjson parses it, so a reply that
		// fails to parse never replaces the cache entry.
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "YOUR_AUTH_CODE");
		map.put("t", "index");
		map.put("city", cityid);
		// Starts from an empty buffer, so the handler shows only this reply.
		add_list.clear();
		try {
			String data = HttpUtil.postUrl(Config.msglist, map);
			if (data != null) {
				if(getjson(data)){
					txtfileCache.setUrlCache("index_" + cityid, data);
					myhandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
				}else{
					myhandler.sendEmptyMessage(-1);// 解析数据失败
				}
			} else {
				myhandler.sendEmptyMessage(-1);// 获取数据失败
			}
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);// 链接失败
			Log.i("indexlist", "" + e.toString());
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);// 网络错误
			Log.i("indexlist", "" + e.toString());
		}
	}
	// 刷新数据
	public void onRefresh() {
		// PullDownView calls this on a pull. The work runs on a new thread after a one-second
		// pause and parses the same seven fields that getjson reads.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "YOUR_AUTH_CODE");
				map.put("t", "index");
				map.put("city", cityid);
				// Unlike onMore, this request sends no num parameter.
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.msglist, map);
					if (data != null) {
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
							// The fresh reply replaces the city's cache entry, so a later
							// cache-first load shows it.
							txtfileCache.setUrlCache("index_" + cityid, data);
							myhandler.sendEmptyMessage(WHAT_DID_REFRESH);// 刷新数据成功
						} catch (JSONException e) {
							myhandler.sendEmptyMessage(-3);//解析数据失败
						}
					} else {
						myhandler.sendEmptyMessage(-3);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);// 网络链接失败
					Log.i("indexlist", "" + e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);// 网络失败
					Log.i("indexlist", "" + e.toString());
				}
			}
		}).start();
	}
	// 加载更多
	public void onMore() {
		// Asks for the page at the current offset: with num=60, the request sends num=60 and
		// myhandler raises it to 90 once the code arrives.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "YOUR_AUTH_CODE");
				map.put("t", "index");
				map.put("num", ""+num);
				map.put("city", cityid);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.msglist, map);
					if (data != null) {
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
							// Appended pages are never cached; only the first page is stored under
							// the city key.
							myhandler.sendEmptyMessage(WHAT_DID_MORE);// 加载更多成功
						} catch (JSONException e) {
							myhandler.sendEmptyMessage(-5);// 解析数据失败
						}
					} else {

						myhandler.sendEmptyMessage(-5);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("indexlist", "" + e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-6);
					Log.i("indexlist", "" + e.toString());
				}
			}
		}).start();
	}
	/**
	 * Reruns the cache-first load of getmsginfo; the View argument is unused.
	 */
	public void getrefrsh(View v){
		getmsginfo();
	}
	/**
	 * Loads on a worker thread, cache first. A cached reply for the city (looked up with argument
	 * 60) is parsed and shown. When there is none, or reading it throws, loadData fetches from the
	 * server on this same thread. A cached string that fails to parse sends -1 and is not fetched
	 * again here.
	 */
	public void getmsginfo() {
		new Thread() {
			public void run() {
				add_list.clear();
				try {
					String cacheConfigString = txtfileCache.getUrlCache("index_" + cityid,
							60);
					if (cacheConfigString != null) {		
						if(getjson(cacheConfigString)){
							myhandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);// 缓存数据成功			
						}else{
							myhandler.sendEmptyMessage(-1);//读取缓存失败;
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
	 * Reads the cached reply with argument 0. If it parses, sends WHAT_DID_MORE, so its entries
	 * are appended to msg_list and num grows by 30; a missing or unreadable cache sends nothing.
	 */
	public void getcache() {
		new Thread() {
			public void run() {
				add_list.clear();
				try {
					String cacheConfigString = txtfileCache.getUrlCache("index_" + cityid,
							0);
					if (cacheConfigString != null) {
						if(getjson(cacheConfigString))
							myhandler.sendEmptyMessage(WHAT_DID_MORE);// 缓存数据成功
					} 
				} catch (Exception e) {
					Log.i("缓存文件", "" + e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Parses a JSON array of post objects into add_list, mapping img, subject, content, mid, time,
	 * top and zj to img and T1 through T6. Returns false if the text is not an array or an object
	 * lacks one of those keys; entries parsed before that point stay in add_list. An empty array
	 * returns true and adds nothing.
	 */
	public boolean getjson(String data){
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
	public void getsetting(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				SettingActivity.class);
		MainActivity.this.startActivity(mainIntent);
	}
	/**
	 * Depends on the u_uid that onResume read: the single-space marker opens LoginActivity, and
	 * any other value opens UserActivity.
	 */
	public void getuser(View v){
		if(u_uid.equals(" ")){
			Intent mainIntent = new Intent(MainActivity.this,
					LoginActivity.class);
			MainActivity.this.startActivity(mainIntent);
		}else{
			Intent mainIntent = new Intent(MainActivity.this,
					UserActivity.class);
			MainActivity.this.startActivity(mainIntent);
		}
	}
	public void getsearch(View v){
		// Hides the keyboard before leaving the screen. Only the exact empty string is rejected,
		// so a keyword made of spaces is still sent.
		CloseSoftInput(v);
		String searchkeyword = keyword.getText().toString();
		if(!searchkeyword.equals("")){
			Intent mainIntent = new Intent(MainActivity.this,
					SerachActivity.class);
			mainIntent.putExtra("key", ""+searchkeyword);
			MainActivity.this.startActivity(mainIntent);
		}else{
			Toast.makeText(MainActivity.this, "关键字不能为空", Toast.LENGTH_SHORT)
			.show();
		}
	}
	public void getcity(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				CityActivity.class);
		MainActivity.this.startActivity(mainIntent);
	}
	public void getadd(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				AddActivity.class);
		MainActivity.this.startActivity(mainIntent);
	}
	
	/**
	 * Each quick link passes a fixed category id that matches a side-menu row under a shorter
	 * title; "54" here is the first row in getData.
	 */
	public void getdh_fc(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "54");
		mainIntent.putExtra("title", "房产");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_esc(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "12");
		mainIntent.putExtra("title", "二手车");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_eswp(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "56");
		mainIntent.putExtra("title", "二手物品");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_zp(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "55");
		mainIntent.putExtra("title", "招聘");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	/**
	 * Opens a fixed web page in WebActivity instead of a category list.
	 */
	public void getdh_cw(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				WebActivity.class);
		mainIntent.putExtra("url", "http://www.classifieds.example/cwfwe/");
		mainIntent.putExtra("type", "web");
		mainIntent.putExtra("title", "财务");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_ks(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				WebActivity.class);
		mainIntent.putExtra("url", "http://www.classifieds.example/kaisuo/");
		mainIntent.putExtra("type", "web");
		mainIntent.putExtra("title", "开锁");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_jz(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "24");
		mainIntent.putExtra("title", "家政");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	public void getdh_bdfw(View v){
		Intent mainIntent = new Intent(MainActivity.this,
				ClassActivity.class);
		mainIntent.putExtra("tid", "58");
		mainIntent.putExtra("title", "本地服务");
		mainIntent.putExtra("type", "msg");
		MainActivity.this.startActivity(mainIntent);
	}
	protected void CloseSoftInput(View v) {
		// Hiding the keyboard needs the view's window token, so a null view, or one not attached
		// to a window, is skipped.
		if (v == null || v.getWindowToken() == null) {
			return;
		}
		InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Clears the exit flag 2000 ms after the first back press. A TimerTask can run only once, so
	 * hasTask records that it has already run and later presses schedule a new one.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Exits on a double press. The first back press sets isExit and schedules its reset 2000
		// ms later; a second press inside that window brings up the home screen and ends the
		// process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				if (!hasTask) {
					tExit.schedule(task, 2000);
				} else {
					tExit.schedule(new TimerTask() {
						public void run() {
							isExit = false;
						}
					}, 2000);
				}
			} else {
				// Bringing the home screen to the front first hides the activity before
				// System.exit ends the process.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				System.exit(0);
			}
		}
		return false;
	}
}
