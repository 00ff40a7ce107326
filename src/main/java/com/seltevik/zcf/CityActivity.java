/*
 * Shows a list of cities fetched from a server or from a local cache and stores the tapped city in
 * the "city" preferences before returning to MainActivity. onCreate builds myhandler first and
 * only then calls getcity. getcity's thread tries the cache and falls back to loadData. Both paths
 * parse through getjson into city_list. Handler codes: 0 shows loading, 1 builds the list, -1
 * shows a data failure and -2 shows the no-network panel.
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

public class CityActivity extends Activity{
	ConfigCache txtfileCache;
	SharedPreferences citypreferences;
	String cityid,cityname;
	/**
	 * Each entry maps "T1" to the city name and "T2" to its id, matching the adapter's key order.
	 * It is filled on the worker thread and read on the UI thread only after message 1.
	 */
	List<Map<String, String>> city_list = new ArrayList<Map<String, String>>();
	Handler myhandler;
	private RelativeLayout cityloading;
	private RelativeLayout citynonet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		cityloading = (RelativeLayout) findViewById(R.id.cityloading);
		citynonet = (RelativeLayout) findViewById(R.id.citynonet);
		TextView dqcityname=(TextView)findViewById(R.id.city_name);
		citypreferences=getSharedPreferences("city", Activity.MODE_PRIVATE); 
		// Both default to "NO" when no city has been chosen, so the header then reads that value.
		cityid=citypreferences.getString("cityid", "NO");
		cityname=citypreferences.getString("cityname", "NO");
		dqcityname.setText("当前城市："+cityname);
		
		txtfileCache = new ConfigCache(this);
		
		// Created in onCreate, so it runs on the main thread, which the view changes below
		// require.
		myhandler = new Handler() {  
			@Override  
			public void handleMessage(Message msg) {  
				if (!Thread.currentThread().isInterrupted()) {  
					switch (msg.what) {   
				      case 0:  
				    	cityloading.setVisibility(View.VISIBLE);
				    	citynonet.setVisibility(View.GONE);
				    	break;
				      case 1:  
				    	Inicitylist();
				      	cityloading.setVisibility(View.GONE);
				      	break;  
				      case -1:
						  cityloading.setVisibility(View.GONE);
						  Toast.makeText(CityActivity.this,"获取数据失败",2000).show();
						  break;
					  case -2:
						  citynonet.setVisibility(View.VISIBLE);
						  cityloading.setVisibility(View.GONE);
						  Toast.makeText(CityActivity.this,"网络不给力",2000).show();
						  break;
				    }  
				}  
			  super.handleMessage(msg);  
			}  
		};  
		
		// Called last so myhandler exists before the thread sends to it.
		getcity();
	}
	
	private void Inicitylist(){
		ListView citylistView = (ListView)findViewById(R.id.citylistView);  
		TextView optionemptyView = (TextView) findViewById(R.id.optionempty); 
		// The empty view appears when the server or cache returned an empty array.
		citylistView.setEmptyView(optionemptyView); 			
		SimpleAdapter listItemAdapter = new SimpleAdapter(this,city_list,R.layout.list_city_item,
					new String[]{"T1","T2"},new int[]{R.id.T1,R.id.T2});
		citylistView.setAdapter(listItemAdapter);		
		citylistView.setOnItemClickListener(new citylistItemClickListener());
	}	
    
	public void getback(View v){
		finish();	
	}
	
	public void getcity() {
			 new Thread() { //此处必须有个线程，才能保证进度条的实现
                 @Override
                 public void run() {
				myhandler.sendEmptyMessage(0);
				try {
					// A non-null cached string is used with no network call. Null falls through to
					// loadData.
					String messString = txtfileCache.getUrlCache("city", 200);
					if (messString != null) {
						if (getjson(messString)) {							
							myhandler.sendEmptyMessage(1);
						}else {
							myhandler.sendEmptyMessage(-1);
						}
					}else {
						loadData();
					}
				} catch (Exception e) {
					// A cache that cannot be read falls back to the network, as a miss does.
					loadData();
					Log.i("缓存文件", "" + e.toString());
					e.printStackTrace();
				}
                 }
			 }.start();
	}
	
	/**
	 * Sends a fixed m_auth value. Only a response that parses is cached, so the next opening reads
	 * it from the cache. A null response gives -1, and protocol or I/O errors give -2.
	 */
	public void loadData() {			
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "zlp");
		try {
			String messageString = HttpUtil.postUrl(Config.getcity, map);
			if (messageString != null) {
				if (getjson(messageString)) {
					myhandler.sendEmptyMessage(1);
					txtfileCache.setUrlCache("city", messageString);
				}else{
					myhandler.sendEmptyMessage(-1);
				}
			}else{
				myhandler.sendEmptyMessage(-1);
			}
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city",e.toString());
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city",e.toString());
		}
	}
	
	/**
	 * Expects a top-level array of objects, each with cityid and cityname. A missing key or bad
	 * JSON returns false, but entries added before the error stay in the list. An empty array
	 * returns true.
	 */
	public boolean getjson(String messageString){		
		try {
			JSONArray listarray = new JSONArray(messageString);
			for(int t=0;t<listarray.length();t++){
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				
				mp.put("T2", items.getString("cityid"));
				mp.put("T1", items.getString("cityname"));
				
				city_list.add(mp);
			}
			
			return true;
		} catch (JSONException e) {
		}
		return false;
	}
	
	class citylistItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Name and id are read back from the row's text views rather than from city_list.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {	
					
			TextView n= (TextView) view.findViewById(R.id.T1);
			String cname=n.getText().toString();
			TextView c= (TextView) view.findViewById(R.id.T2);
			String cid=c.getText().toString();
			SharedPreferences preferences=getSharedPreferences("city", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editors=preferences.edit();  
			editors.putString("cityid", cid);
			editors.putString("cityname", cname);
			// commit writes synchronously, so MainActivity sees the new city when it starts.
			editors.commit();
			Intent mainIntent = new Intent(CityActivity.this, MainActivity.class);
			// CLEAR_TOP removes activities above an existing MainActivity so it comes to the
			// front.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		}

	}

}
