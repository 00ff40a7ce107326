/*
 * Shows the signed-in user's own posts in a pull-down list, loading each page on a worker thread
 * and applying it on the UI thread through myhandler. A worker clears add_list, posts the user id
 * (plus a num offset when paging) to Config.getuserzd, and parses the JSON array into add_list
 * with getjson. It then sends a message code, and the handler copies add_list into msg_list, the
 * list the adapter draws. Each handler branch must call the matching PullDownView notifyDid*
 * method so the view leaves its loading state.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;
import com.seltevik.utils.UserzdAdapter;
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

public class UserzdActivity extends Activity implements PullDownView.OnPullDownListener,
		AdapterView.OnItemClickListener  {
	UserzdAdapter mAdapter;
	private ListView mListView;
	private Vibrator mVibrator01;
	private PullDownView mPullDownView;
	List<Map<String,String>> msg_list=new ArrayList<Map<String,String>>();
	/**
	 * Written by worker threads and read by the handler on the main thread, hence the synchronized
	 * list. Every request clears it first, so the handler only sees rows from the latest response.
	 */
	List<Map<String,String>>  add_list = Collections.synchronizedList(new ArrayList<Map<String,String>>());
	private RelativeLayout load,nonet;
	/**
	 * Paging offset that onMore sends as "num". It is reset to 30 after a first load or refresh
	 * and grows by 30 per non-empty page. Example: load gives 30, onMore sends 30 and a non-empty
	 * reply makes it 60.
	 */
	int num;
	String cityid,cityname;
	private PopupWindow popupWindow;
	ImageLoader imageLoader;
	ConfigCache txtfileCache ;
	String imei,u_uid,u_username,u_img,u_point;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userzd);
		
		nonet=(RelativeLayout)findViewById(R.id.zdnonet); 
		load=(RelativeLayout)findViewById(R.id.zdloading); 
		imageLoader=new ImageLoader(this);
		SharedPreferences userpreferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		u_uid=userpreferences.getString("uid", "");
		u_username=userpreferences.getString("username", "");
		u_img=userpreferences.getString("img", "");
		mPullDownView = (PullDownView) findViewById(R.id.zd_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		// The adapter wraps msg_list itself, so msg_list must be changed in place and followed by
		// notifyDataSetChanged, never replaced.
		mAdapter = new UserzdAdapter(this,msg_list);
		mListView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		txtfileCache = new ConfigCache(this);
		getzdinfo();
	}


	@Override  
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {  

		TextView m = (TextView) view.findViewById(R.id.mid);  
		String mid = m.getText().toString();  
		Intent mainIntent = new Intent(this, ShowActivity.class);
		mainIntent.putExtra("cid", mid+"");  
		startActivity(mainIntent);

	}  

	/**
	 * Negative codes report failures. 0 is the first load, 1 a refresh and 2 a further page. 3 and
	 * 5 start a new onRefresh, and 4 shows the loading overlay.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) 
			{
				switch (msg.what) 
				{
				case -9:
					Toast.makeText(UserzdActivity.this, "12小时只能刷新一次", Toast.LENGTH_SHORT).show();
					break;
				case -8:
					Toast.makeText(UserzdActivity.this, "延期失败", Toast.LENGTH_SHORT).show();
					break;
				case -7:
					Toast.makeText(UserzdActivity.this, "刷新失败", Toast.LENGTH_SHORT).show();
					break;
				case -6:
					Toast.makeText(UserzdActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidMore();
					break;
				case -5:
					Toast.makeText(UserzdActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidMore();
					break;  
				case -4:
					Toast.makeText(UserzdActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidRefresh();
					break;
				case -3:
					Toast.makeText(UserzdActivity.this, "刷新数据失败", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidRefresh();
					break;	
				case -2:
					nonet.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
					Toast.makeText(UserzdActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidLoad();
					break;		
				case -1:
					load.setVisibility(View.GONE);
					Toast.makeText(UserzdActivity.this, "无数据", Toast.LENGTH_SHORT).show();
					mPullDownView.notifyDidLoad();
					break;
				case 0:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.GONE);
					// Replaces rather than appends, so repeated calls from getrefrsh never
					// duplicate rows.
					msg_list.clear();
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					num=30;
					break;
					
				case 1:
					if(add_list == null)
					{
						Toast.makeText(UserzdActivity.this, "没有最新信息", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// A refresh drops any extra pages and keeps only the fresh first page.
						msg_list.clear(); 
						msg_list.addAll(0, add_list);
					}

					mAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					num=30;
					break;
				case 2:
					// An empty page leaves num unchanged, so the next onMore asks for the same
					// offset again.
					msg_list.addAll(add_list);
					mAdapter.notifyDataSetChanged();
					if(add_list.isEmpty())
					{
						Toast.makeText(UserzdActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
					}
					else num=num+30;
					mPullDownView.notifyDidMore();
					break;
				case 3:
					onRefresh();
					playmsgmusic();
					Toast.makeText(UserzdActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();;
					break;
				case 4:
					nonet.setVisibility(View.GONE);
					load.setVisibility(View.VISIBLE);	
					break;	
				case 5:
					onRefresh();
					Toast.makeText(UserzdActivity.this, "延期成功", Toast.LENGTH_SHORT).show();;
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the thread from getzdinfo. It sends 0 when the reply parses, -1 on a null body or
	 * bad JSON, and -2 on a network exception. Unlike onRefresh, it does not write the reply to
	 * the cache.
	 */
	private void loadData() {

		Map<String,String> map = new HashMap<String,String>(); 
		map.put("m_auth", "zlp");
		map.put("t", "user");
		map.put("uid", u_uid);
		add_list.clear();
		try {
			String data=HttpUtil.postUrl(Config.getuserzd, map);
			Log.i("userma",""+u_uid);
			if(data!=null)
			{
				if(getjson(data))
				{
					myhandler.sendEmptyMessage(0);
				}
				else
				{
					myhandler.sendEmptyMessage(-1);
				}

			}
			else
			{
				myhandler.sendEmptyMessage(-1);
			}
		} catch (ClientProtocolException e) 
		{
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist",""+e.toString());
		} catch (IOException e)
		{
			myhandler.sendEmptyMessage(-2);
			Log.i("indexlist",""+e.toString());
		}

	}

	@Override
	public void onRefresh() {
		// Called by PullDownView and by handler cases 3 and 5. After a one-second pause it repeats
		// the first-page request, and on success also stores the raw JSON in txtfileCache under
		// "user_zd_" plus the uid.
		new Thread(new Runnable() {
			public void run() {
				// 等待
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Map<String,String> map = new HashMap<String,String>(); 
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid", u_uid);
				add_list.clear();
				try {
					String data=HttpUtil.postUrl(Config.getuserzd, map);
					if(data!=null)
					{
						if(getjson(data))
						{
							// Only written after getjson succeeds, so the cache only holds replies
							// that parsed.
							txtfileCache.setUrlCache("user_zd_"+u_uid, data);
							myhandler.sendEmptyMessage(1);
						}
						else
						{
							myhandler.sendEmptyMessage(-3);
						}
					}
					else
					{
						myhandler.sendEmptyMessage(-3);
					}

				} catch (ClientProtocolException e) 
				{
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist",""+e.toString());
				} catch (IOException e)
				{
					myhandler.sendEmptyMessage(-4);
					Log.i("indexlist",""+e.toString());
				}

			}
		}).start();

	}

	@Override
	public void onMore() {

		new Thread(new Runnable() {
			public void run() {
				// 等待
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Map map = new HashMap(); 
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid", u_uid);
				map.put("num", num+"");
				add_list.clear();
				try {
					String data=HttpUtil.postUrl(Config.getuserzd, map);
					Log.i("pl",""+data);
					if(data!=null)
					{
						if(getjson(data))
						{
							myhandler.sendEmptyMessage(2);
						}
						else
						{
							myhandler.sendEmptyMessage(-5);
						}
					}
					else
					{
						myhandler.sendEmptyMessage(-5);
					}

				} catch (ClientProtocolException e)
				{
					myhandler.sendEmptyMessage(-6);
					Log.i("getpl",""+e.toString());
				} catch (IOException e) 
				{
					myhandler.sendEmptyMessage(-6);
					Log.i("getpl",""+e.toString());
				}

			}
		}).start();
	}

	public void getzdinfo()
	{	
		new Thread()
		{
			public void run()
			{
				loadData();
			}
		}.start();
	}



	/**
	 * Expects a top-level JSON array whose objects all have the ten keys read below. A missing key
	 * throws and returns false, but rows parsed before that object stay in add_list. An empty
	 * array "[]" returns true with no rows.
	 */
	public boolean getjson(String data)
	{
		try {
			JSONArray listarray =new JSONArray(data);
			for(int t=0;t<listarray.length();t++)
			{
				JSONObject items= listarray.getJSONObject(t);
				Map<String,String> mp=new HashMap<String,String>();  
				mp.put("subject",items.getString("subject"));
				mp.put("classname",items.getString("classname"));
				mp.put("mid",items.getString("mid"));
				mp.put("sh",items.getString("sh"));
				mp.put("cityname",items.getString("cityname"));
				mp.put("time",items.getString("time"));
				mp.put("viewnum",items.getString("viewnum"));
				mp.put("istop",items.getString("istop"));
				mp.put("index_istop",items.getString("index_istop"));
				mp.put("isred",items.getString("isred"));
				add_list.add(mp);  

			}
			return true;
		} catch (JSONException e) 
		{
			Log.i("getmsg",""+e.toString());
			return false;
		}

	}



	/**
	 * Reloads the first page; handler case 0 then replaces the whole list.
	 */
	public void getrefrsh(View v)
	{

		getzdinfo();

	}

	public void getback(View v)
	{
		this.finish();
	}

	private void playmsgmusic()
	{
		MediaPlayer  mp = MediaPlayer.create(this, R.raw.msg);
		// Releasing on completion frees the player without keeping a reference to it.
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();
	}
}
