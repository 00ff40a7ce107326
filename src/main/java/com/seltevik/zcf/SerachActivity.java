/*
 * Runs a keyword search against Config.search and shows the results in a pull-down list that
 * supports refresh and paging. Each request runs on a worker thread that fills add_list and posts
 * a code to myhandler, which on the UI thread merges add_list into msg_list, the list the adapter
 * shows, and updates num, the offset sent for the next page. A search first posts code 4 to empty
 * the list, a refresh replaces the list's content and load-more appends to it. The category popup
 * sets classid, which is sent with every later request, and reruns the search.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;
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

public class SerachActivity extends Activity implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener  {
	/**
	 * Rows shown by mAdapter; only changed on the UI thread inside myhandler.
	 */
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>();
	/**
	 * Rows from the latest reply, written by worker threads and read by myhandler; each request
	 * clears it before sending.
	 */
	List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	EditText keyword;
	String searchkeyword;
	String cityid;
	/**
	 * Category filter sent as "class"; empty until a row of the category popup is picked.
	 */
	String classid="";
	
	String u_uid,u_username,u_point,u_img;
	String imei;

	private RelativeLayout load;

	private PullDownView mPullDownView;

	private ListView mListView;

	ListAdapter mAdapter;

	/**
	 * Offset sent with load-more requests: set to 30 after a first page or refresh and raised by
	 * 30 after each further page, so the pages after the first are requested at 30, 60, 90 and so
	 * on.
	 */
	int num;

	private PopupWindow popupWindow;

    /**
     * Reads the keyword from the "key" extra and the saved city (a single space when none is
     * saved), binds the adapter to msg_list, then starts the first search at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serach);
        load = (RelativeLayout) findViewById(R.id.loadingsearch);
        keyword = (EditText) findViewById(R.id.keyword);
        searchkeyword = getIntent().getStringExtra("key");
        SharedPreferences preferencescity = getSharedPreferences("city", MODE_PRIVATE);
        cityid = preferencescity.getString("cityid"," ");
        
        mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);

		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);

		mAdapter = new ListAdapter(this, msg_list, 0);
		mListView.setAdapter(mAdapter);

		mPullDownView.enableAutoFetchMore(true, 1);// 设置是否隐藏更多功能，进行初始化，这个函数写上去&最开始生效，否则没加载前可以点击
		mPullDownView.notifyDidLoad();
        // Shows the incoming keyword in the box so a later getsearch starts from it.
        keyword.setText(searchkeyword);
		indexsearch();
    }

	/**
	 * The request is sent after a one-second pause on the worker thread; network failures post -4,
	 * which ends the refresh indicator.
	 */
	@Override
	public void onRefresh() {
		// Same request as search() but without "num", so the server returns the first page.
		// Success is reported as message 1, which replaces msg_list with add_list and sets num to 30.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Logic to fetch latest New Items,
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("keyword", searchkeyword);
				map.put("class", classid);
				map.put("city", cityid);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.search,map);
					Log.i("首页刷新",data+"");
					if (getjson(data)) {
						myhandler.sendEmptyMessage(1);
					} else {
						myhandler.sendEmptyMessage(-1);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", e.toString() + "");
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", e.toString() + "");
				}
			}
		}).start();
	}

	/**
	 * Asks for the next page by sending num; success posts 2, which appends the rows and adds 30
	 * to num, while an empty page only shows a notice.
	 */
	@Override
	public void onMore() {
		new Thread(new Runnable() {
			public void run() {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Logic to fetch more Items,
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("keyword", searchkeyword);
				// Example: after the first page num is 30, so this sends "30" and, on success, num
				// becomes 60.
				map.put("num", num+"");
				map.put("class", classid);
				map.put("city", cityid);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.search,map);
					if (getjson(data)) {
						myhandler.sendEmptyMessage(2);
					} else {
						myhandler.sendEmptyMessage(-1);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", e.toString() + "");
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist", e.toString() + "");
				}
			}
		}).start();
	}

	/**
	 * Opens the detail screen for the tapped row, taking its id from the text of the row's T3
	 * view, which getjson fills from "mid".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView c = (TextView) view.findViewById(R.id.T3);
			String cid = c.getText().toString();
			
			Intent mainIntent = new Intent(SerachActivity.this,ShowActivity.class);
			mainIntent.putExtra("cid", cid+"");
			SerachActivity.this.startActivity(mainIntent);
	}
	
	public void getback(View v){
		finish();
	};
	
	
	/**
	 * Search button handler: takes the keyword typed now, which later category picks and refreshes
	 * then reuse.
	 */
	public void getsearch(View v){
		CloseSoftInput(v);
		searchkeyword = keyword.getText().toString();
		if(!searchkeyword.equals("")){
			new Thread() {
				public void run() {
					myhandler.sendEmptyMessage(4); 
					search();
				}
			}.start();
		}else{
			Toast.makeText(this, "关键字不能为空", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Reruns the search with the stored searchkeyword, not the text in the box; used at start and
	 * after a category pick.
	 */
	public void indexsearch(){
		if(!searchkeyword.equals("")){
			new Thread() {
				public void run() {
					// Code 4 is posted before search() posts its result, and the handler takes
					// messages from one thread in order, so the list is emptied before the new
					// rows arrive.
					myhandler.sendEmptyMessage(4); 
					search();
				}
			}.start();
		}else{
			Toast.makeText(this, "关键字不能为空", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * The keyboard is hidden through the window token of the passed view.
	 */
	protected void CloseSoftInput(View view){
		            if(view!=null && view.getWindowToken()!=null){
	                     InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                     imm.hideSoftInputFromWindow(view.getWindowToken(),
	                               InputMethodManager.HIDE_NOT_ALWAYS);
	            }
	   }
	
	/**
	 * Runs on a worker thread, after message 4 emptied the list, and reports only through
	 * myhandler. The literal reply "null" means no results (-2); a parse failure also gives -2,
	 * and any exception gives -1.
	 */
	public void search() {
		// Cleared so rows from an earlier reply are not merged again by message 0.
		add_list.clear();
		if(popupWindow != null){
			popupWindow.dismiss();
		}
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("keyword", searchkeyword);
			map.put("class", classid);
			map.put("city", cityid);
			String data = HttpUtil.postUrl(Config.search, map);
			Log.e("搜索", data + "");
			// The check is on the exact text "null"; an empty JSON array instead passes getjson
			// and leaves the list empty with no notice.
			if (data.equals("null")) {
				myhandler.sendEmptyMessage(-2);
			} else {
				if (getjson(data)) {
					myhandler.sendEmptyMessage(0);
				} else {
					myhandler.sendEmptyMessage(-2);
				}
			}
		} catch (Exception e) {
			myhandler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * Parses the reply as a JSON array and appends one row per element to add_list, mapping img
	 * and T1 to T6 from subject, content, mid, time, top and zj. Every element needs all seven
	 * keys: a missing key or a reply that is not an array returns false, and rows added before the
	 * failure stay in add_list.
	 */
	public boolean getjson(String data){
		try {
			JSONArray listarray = new JSONArray(data);
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				mp.put("img", items.getString("img"));//图片
				mp.put("T1", items.getString("subject")); //标题
				mp.put("T2", items.getString("content")); //内容
				mp.put("T3", items.getString("mid")); //ID
				mp.put("T4", items.getString("time")); //时间
				mp.put("T5", items.getString("top"));//置顶
				mp.put("T6", items.getString("zj"));//推荐
				add_list.add(mp);
			}
			return true;
		} catch (JSONException e) {
		}
		return false;
	}
	
	
	/**
	 * The popup and its list are built on the first call and then reused; each call only reapplies
	 * focus, outside touch and background and shows it below the pressed view.
	 */
	public void gettype(View v) {
		if (popupWindow == null) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			View views = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.search_type, null);
			ListView list = (ListView) views
					.findViewById(R.id.data_sale_listView);
			SimpleAdapter adapter = new SimpleAdapter(this, getData(),
					R.layout.type_list, new String[] { "T1", "T2" }, new int[] {
							R.id.T1, R.id.T2 });
			list.setAdapter(adapter);
			list.setOnItemClickListener(new listItemClickListener());
			// Initial 300 by 300 size; the height is then switched to wrap content, so only the
			// width stays fixed.
			int width = 300;
			int heigh = 300;
			popupWindow = new PopupWindow(views, width, heigh);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		}

		popupWindow.setFocusable(true);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pop_bg));
		
		popupWindow.showAsDropDown(v, 0, 0);
	}
	/**
	 * Fixed category rows for the popup: T1 is the label shown, T2 the value later copied into
	 * classid, and T0 an icon that the adapter in gettype does not bind.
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
	
	 class listItemClickListener implements AdapterView.OnItemClickListener {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// Reads the row's T2 view, which the popup adapter fills with the category
					// value from getData.
					TextView c = (TextView) view.findViewById(R.id.T2);
					classid = c.getText().toString();
					// Closed here on the UI thread: search() runs on a worker thread, where
					// dismissing it throws and the search ends in "获取数据失败".
					popupWindow.dismiss();
					indexsearch();
			}
		}
	 
	
	 /**
	  * Created on the main thread, so every message from the worker threads is handled on the UI
	  * thread. Codes: 4 shows the spinner and empties the list for a new search, 0 first page,
	  * 1 replace, 2 next page, and negative values are errors.
	  */
	 private Handler myhandler = new Handler() {
			// Error codes hide the spinner (-1, -2) or end the refresh (-3, -4) or load-more (-5)
			// indicator; 0 and 2 append add_list, while 1 replaces msg_list only when the reply
			// had rows.
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case -5:
						Toast.makeText(SerachActivity.this, "载入更多失败", 2000).show();
						mPullDownView.notifyDidMore();
						break;
					case -4:
						Toast.makeText(SerachActivity.this, "网络不给力", 2000).show();
						mPullDownView.notifyDidRefresh();
						break;
					case -3:
						Toast.makeText(SerachActivity.this, "刷新数据失败", 2000).show();
						mPullDownView.notifyDidRefresh();
						break;
					case -2:
						load.setVisibility(View.GONE);
						Toast.makeText(SerachActivity.this, "没有查询到数据", 2000).show();
						mPullDownView.notifyDidLoad();
						break;
					case -1:
						load.setVisibility(View.GONE);
						Toast.makeText(SerachActivity.this, "获取数据失败", 2000).show();
						mPullDownView.notifyDidLoad();
						break;
					case 0:
						load.setVisibility(View.GONE);
						msg_list.addAll(add_list);
						mAdapter.notifyDataSetChanged();
						mPullDownView.notifyDidLoad();
						num = 30;
						break;
					case 1:
						// An empty refresh keeps the current rows and only shows a notice.
						if (add_list.isEmpty()) {
							Toast.makeText(SerachActivity.this, "没有最新信息",2000).show();
							;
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
							Toast.makeText(SerachActivity.this, "没有更多信息了",2000).show();
						}
						mPullDownView.notifyDidMore();
						num += 30;
						break;
					case 4:
						load.setVisibility(View.VISIBLE);
						msg_list.clear();
						mAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
}
