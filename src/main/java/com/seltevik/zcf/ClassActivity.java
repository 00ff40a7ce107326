/*
 * Shows the child categories of one parent category, given by the "tid" extra, and opens the next
 * screen when a row is tapped. getclass starts a worker thread that first tries a cached copy
 * under the key "class" and otherwise calls loadData, which posts to Config.getclass and caches
 * the raw response only when it parses. getjson appends the matching entries to class_list. The
 * worker reports through myhandler with codes 0 (loading), 1 (list ready), -1 (bad or empty data)
 * and -2 (network error), so Iniclasslist binds the adapter on the UI thread only after the data
 * is in place.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassActivity extends Activity {

	private RelativeLayout classloading;
	private RelativeLayout classnonet;
	Handler myhandler;
	ConfigCache txtfileCache;
	String type,tid, title;
	private TextView titlename;
	/**
	 * Filled by the worker thread in getjson and read by the adapter built in Iniclasslist; each
	 * row uses key T1 for the class name and T2 for the class id.
	 */
	List<Map<String, String>> class_list = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class);
		titlename = (TextView) findViewById(R.id.list_title);
		title = getIntent().getStringExtra("title");
		tid = getIntent().getStringExtra("tid");
		type = getIntent().getStringExtra("type");
		titlename.setText(title);
		
		classloading = (RelativeLayout) findViewById(R.id.classloading);
		classnonet = (RelativeLayout) findViewById(R.id.classnonet);

		txtfileCache = new ConfigCache(this);
		// Created on the UI thread in onCreate, so its messages run there; this is how the worker
		// thread changes the views.
		myhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {

					case -2:
						classnonet.setVisibility(View.VISIBLE);
						classloading.setVisibility(View.GONE);
						Toast.makeText(ClassActivity.this, "网络不给力",
								2000).show();
						break;

					case -1:
						classloading.setVisibility(View.GONE);
						Toast.makeText(ClassActivity.this,
								"获取数据失败", 2000).show();
						break;
					case 0:
						classnonet.setVisibility(View.GONE);
						classloading.setVisibility(View.VISIBLE);
						break;
					case 1:
						// Code 1 is sent only after getjson returned true, so class_list is
						// complete before the adapter reads it.
						Iniclasslist();
						classloading.setVisibility(View.GONE);
						break;

					}
				}
				super.handleMessage(msg);
			}

		};
		getclass();

	}

	private void Iniclasslist() {

		ListView classlistView = (ListView) findViewById(R.id.classlistView);
		TextView optionemptyView = (TextView) findViewById(R.id.classempty);
		// When no entry matched tid, the list has no rows and the classempty text is shown
		// instead.
		classlistView.setEmptyView(optionemptyView);

		SimpleAdapter listItemAdapter = new SimpleAdapter(ClassActivity.this,
				class_list,
				R.layout.list_city_item,
				new String[] { "T1", "T2" },
				new int[] { R.id.T1, R.id.T2 });
		classlistView.setAdapter(listItemAdapter);
		classlistView.setOnItemClickListener(new citylistItemClickListener());

	}

	public void getback(View v) {
		finish();
	}

	public void getclass() {
		new Thread() {

			@Override
			public void run() {
				// Code 0 shows the loading view before any cache or network work starts.
				myhandler.sendEmptyMessage(0);
				try {
					// A null result (no usable cache) and any exception from the cache read both
					// fall through to the network load.
					String cacheConfigString = txtfileCache.getUrlCache(
							"class", 60);
					if (cacheConfigString != null) {
						if (getjson(cacheConfigString)) {
							myhandler.sendEmptyMessage(1);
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

	public void loadData() {

		 // m_auth is the only form field and the request carries no tid, so filtering by parent
		 // happens locally in getjson.
		 Map<String, String> map = new HashMap<String, String>();
		    map.put("m_auth", "zlp");
		try {
			 
			String data = HttpUtil.postUrl(
					Config.getclass, map);
			Log.i("class", "" + data);
			if (data != null) {

				if (getjson(data)) {
					myhandler.sendEmptyMessage(1);
					// Caching only after a successful parse keeps unparsable responses out of the
					// cache.
					txtfileCache.setUrlCache("class", data);
				} else {
					myhandler.sendEmptyMessage(-1);
				}
			} else {
				myhandler.sendEmptyMessage(-1);
			}

		} catch (ClientProtocolException e) {

			myhandler.sendEmptyMessage(-2);
			Log.i("class", "" + e.toString());

		} catch (IOException e) {

			myhandler.sendEmptyMessage(-2);
			Log.i("class", "" + e.toString());
		}

	}

	public boolean getjson(String data) {

		try {
			JSONArray listarray;
			listarray = new JSONArray(data);
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				// Only direct children of tid are kept; for example, with tid "5" an item with
				// parentid "5" becomes a row and one with parentid "7" is skipped.
				if (items.getString("parentid").equals("" + tid)) {
					mp.put("T2", items.getString("classid"));
					mp.put("T1", items.getString("classname"));
					class_list.add(mp);
				}

			}
			// Returns true even when no item matched, so a list with no rows counts as success and
			// leads to the empty view.
			return true;

		} catch (JSONException e) {
			// A non-array response, or an item missing parentid, classid or classname, ends
			// parsing here; rows added before the failure stay in class_list.
			return false;

		}

	}

	class citylistItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The id and name are read back from the row's own TextViews rather than looked up in
			// class_list by position.
			TextView c = (TextView) view.findViewById(R.id.T2);
			String cid = c.getText().toString();

			TextView t = (TextView) view.findViewById(R.id.T1);
			String tname = t.getText().toString();

			// type picks the destination: "msg" opens ListActivity with the chosen id as tid and
			// the parent as sid; any other value opens AddnrActivity without sid.
			if (type.equals("msg")) {
				Intent mainIntent = new Intent(ClassActivity.this,
						ListActivity.class);
				mainIntent.putExtra("tid", "" + cid);
				mainIntent.putExtra("sid", "" + tid);
				mainIntent.putExtra("title", "" + tname);
				ClassActivity.this.startActivity(mainIntent);

			} else {
				Intent mainIntent = new Intent(ClassActivity.this,
						AddnrActivity.class);
				mainIntent.putExtra("tid", "" + cid);
				mainIntent.putExtra("title", "" + tname);
				ClassActivity.this.startActivity(mainIntent);
			}

		}
	}
}
