/*
 * Shows the signed-in user's own comments in a pull-to-refresh list and lets the user delete one
 * through a bottom popup menu and a confirmation dialog. Loading, refreshing, paging and deleting
 * all run on background threads. These threads parse the JSON reply into the shared add_list and
 * then post a status code to myhandler. The handler, created on the main thread, publishes
 * add_list into msg_list, which backs the adapter, and tells the PullDownView which operation
 * finished. Positive codes mean success and negative codes mean failure, with a separate pair of
 * failure codes for each operation.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.seltevik.utils.PlAdapter;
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
 * Implements both listener interfaces, so the PullDownView drives onRefresh and onMore and row
 * taps arrive in onItemClick.
 */
public class UserplActivity extends Activity implements PullDownView.OnPullDownListener,AdapterView.OnItemClickListener {
    private RelativeLayout nonet;
	private PullDownView mPullDownView;
	private ListView mListView;
	private RelativeLayout load;
	String imei;
	String cityid;
	String cityname;
	String u_uid;
	String u_img;
	String u_username;
	String u_point;
	/**
	 * Paging offset sent as "num" by onMore. Case 0 and case 1 reset it to 30, and each non-empty
	 * page adds 30, giving 30, 60, 90 and so on.
	 */
	int num;
	
	ConfigCache txtfileCache;
	PlAdapter mAdapter;
	ImageLoader imageLoader;
	private Vibrator mVibrator01;
	private PopupWindow popupWindow;
	/**
	 * Backing list of the adapter; it is only changed inside myhandler on the main thread.
	 */
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>(); 
	/**
	 * Staging list that getjson fills on worker threads; every operation clears it first, and its
	 * contents are what the next handler message publishes.
	 */
	List<Map<String, String>> add_list = Collections.synchronizedList(new ArrayList<Map<String, String>>()); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userpl);
		nonet=(RelativeLayout)findViewById(R.id.plnonet);
		load=(RelativeLayout)findViewById(R.id.plloading);
		imageLoader  = new ImageLoader(this);
		//获取本地信息
		SharedPreferences userpreferences=getSharedPreferences("user", MODE_PRIVATE);
		// Missing preferences fall back to a single space, so the cache key and the request always
		// carry some uid string.
		u_uid=userpreferences.getString("uid", " ");
		u_username=userpreferences.getString("username", " ");
		u_img=userpreferences.getString("img", " ");
		mPullDownView = (PullDownView) findViewById(R.id.pl_pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		mListView = mPullDownView.getListView();
		mListView.setOnItemClickListener(this);
		mAdapter = new PlAdapter(this,msg_list);
		mListView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		txtfileCache= new ConfigCache(this);
		// The first load tries the cache before the network.
		getplinfo();

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The comment id and message id are read back from the tapped row's views, so the row
		// layout built by PlAdapter must fill R.id.cid and R.id.mid.
		TextView cidView = (TextView)view.findViewById(R.id.cid);
		String cid = cidView.getText().toString();
		TextView midView = (TextView)view.findViewById(R.id.mid);
		String mid = midView.getText().toString();
		
		popmenu(view, cid, mid);
	}
	//加载数据视图
	private void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "zlp");
		map.put("t", "user");
		map.put("uid",u_uid);
		add_list.clear();
		try {
			String data = HttpUtil.postUrl(Config.getpl, map);
			if(data!=null){
				if(getjson(data)){
					txtfileCache.setUrlCache("user_pl_"+u_uid, data);
					myhandler.sendEmptyMessage(0);
				}else{
					myhandler.sendEmptyMessage(-1);
				}	
			}else{
				myhandler.sendEmptyMessage(-1);
			}				
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			 Log.i("indexlist", ""+e.toString());
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			 Log.i("indexlist", ""+e.toString());
		}			
	}
	/**
	 * 刷新操作
	 */
	public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid",u_uid);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.getpl, map);
					if(data!=null){
						if(getjson(data)){
							txtfileCache.setUrlCache("user_pl_"+u_uid, data);
							myhandler.sendEmptyMessage(1);
						}else{
							myhandler.sendEmptyMessage(-3);
						}
					}else{
						myhandler.sendEmptyMessage(-3);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-4);
					 Log.i("indexlist", ""+e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-4);
					 Log.i("indexlist", ""+e.toString());
				}		
			}
		}).start();
	}
	/**
	 * 加载操作
	 */
	public void onMore() {
		new Thread(new Runnable() {
			public void run() {
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("t", "user");
				map.put("uid",u_uid);
				map.put("num", ""+num);
				add_list.clear();
				try {
					String data = HttpUtil.postUrl(Config.getpl, map);
					Log.i("pl", ""+data);
					if(data!=null){
						if(getjson(data)){
							myhandler.sendEmptyMessage(2);
						}else{
							myhandler.sendEmptyMessage(-5);
						}
					}else{
						myhandler.sendEmptyMessage(-5);
					}
				} catch (ClientProtocolException e) {
					myhandler.sendEmptyMessage(-6);
					 Log.i("getpl", ""+e.toString());
				} catch (IOException e) {
					myhandler.sendEmptyMessage(-6);
					 Log.i("getpl", ""+e.toString());
				}			
			}
		}).start();
	}
	//点击刷新动作
	public void getrefrsh(View v){
		getplinfo();
	}
	/**
	 * Passes 60 to ConfigCache.getUrlCache. A null result, or any exception while reading or
	 * parsing, falls back to a network load through loadData.
	 */
	public void getplinfo(){		
		new Thread(){
			public void run() {
				try {
					add_list.clear();
					String cacheConfigString = txtfileCache.getUrlCache("user_pl_"+u_uid, 60);
					if (cacheConfigString != null){
						if(getjson(cacheConfigString)){
							myhandler.sendEmptyMessage(0);
						}else{
							myhandler.sendEmptyMessage(-1);
						}
					}else{
						loadData();
					}
				} catch (Exception e) {
					loadData();
					Log.i("缓存文件", ""+e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Reads the cache with 0 as the second argument and is only reached from case -1. On a
	 * successful parse it posts 2, which appends the cached rows and raises num. Any failure is
	 * only logged.
	 */
	public void getcache(){		
		new Thread(){
			public void run() {
				try {
					String cacheConfigString = txtfileCache.getUrlCache("user_pl_"+u_uid, 0);
					if (cacheConfigString != null){
						if(getjson(cacheConfigString)){
							myhandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception e) {
					Log.i("缓存文件", ""+e.toString());
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Expects a top-level JSON array of objects that each have cid, subject, content, msgid, sh
	 * and time; msgid is stored under "mid". "[]" returns true with no rows. A missing key or
	 * non-array input returns false, but rows parsed before the error stay in add_list.
	 */
	public boolean getjson(String data){
		JSONArray listarray;
		try {
			listarray = new JSONArray(data);
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				Map<String, String> mp = new HashMap<String, String>();
				mp.put("cid", items.getString("cid"));
				mp.put("subject", items.getString("subject"));
				mp.put("content", items.getString("content"));
				mp.put("mid", items.getString("msgid"));
				mp.put("sh", items.getString("sh"));
				mp.put("time", items.getString("time"));
				add_list.add(mp);
			}
			return true;
		} catch (JSONException e) {
			Log.i("getpl", ""+e.toString());
		}
		return false;		
	}
	//删除评论
	public void delcomment(String cid){
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			map.put("cid", cid);
			String data = HttpUtil.postUrl(Config.delpl, map);
			Log.i("delpl",data);
			if(data.indexOf("ok")==0){
				Log.i("zlpfs",data);		
				myhandler.sendEmptyMessage(3);	
			}else{
				myhandler.sendEmptyMessage(-7);			
			} 
		} catch (Exception e) {
			Log.i("delpl",""+e);
			myhandler.sendEmptyMessage(-7);	
		}
	}
	
	//返回
	public void getback(View v){
		finish();
	}
	/**
	 * Moves delcomment's network call off the main thread.
	 */
	public void getdelcomment(final String mycid){
		new Thread(){
			public void run() {
				delcomment(mycid);
			}
		}.start();
	}
	//删除评论提示
	protected void dialog(final String cid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认要删除该评论吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getdelcomment(cid);
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Each call creates its own player, which releases itself when playback completes.
	 */
	private void playmsgmusic() {
		MediaPlayer mp = MediaPlayer.create(UserplActivity.this, R.raw.msg); 
		mp.setOnCompletionListener(MediaPlayer::release);
		mp.start();
    	
    }
	
	/**
	 * Builds the bottom popup for one row. The 230 height given to the constructor is replaced
	 * right away by WRAP_CONTENT, and the width by FILL_PARENT. The popupWindow field keeps the
	 * latest popup so both button listeners can dismiss it.
	 */
	public void popmenu(View v,final String cid,String mid){
		LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View views = mLayoutInflater.inflate(R.layout.pop_menu_pl, null);
		WindowManager windowManager =(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		Button qx = (Button)views.findViewById(R.id.btn_cancel);
		Button del = (Button)views.findViewById(R.id.btn_del);
		popupWindow = new PopupWindow(views, screenWidth, 230);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable with a background lets taps outside the menu close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_bg));
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
		del.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				popupWindow.dismiss();
				dialog(cid);
			}
		});
		qx.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				popupWindow.dismiss();
			}
		});
	}
	// 消息队列
    private Handler myhandler = new Handler() {
        // 定义消息处理器对象，并且实现handleMessage方法
        public void handleMessage(Message message) {
            // The handler is bound to the main thread, so this check reads that thread's interrupt
            // flag.
            if (!Thread.currentThread().isInterrupted()) {
                switch (message.what) {
                // Initial load succeeded: hide both overlays, replace the whole list and restart
                // paging at 30.
                case 0:
                	nonet.setVisibility(View.GONE);
                	load.setVisibility(View.GONE);
                	msg_list.clear();
                	msg_list.addAll(add_list);
                	mAdapter.notifyDataSetChanged();
                	mPullDownView.notifyDidLoad();
                	num=30;
                    break;  
                // Refresh succeeded: the list is cleared first, so inserting at index 0 simply
                // replaces it with the new rows.
                case 1:
                	if(add_list==null){
                		Toast.makeText(UserplActivity.this,"没有最新信息",Toast.LENGTH_SHORT).show();
                	}else{
                    	msg_list.clear();
                    	msg_list.addAll(0,add_list); 
                	}
                	mAdapter.notifyDataSetChanged();
                	mPullDownView.notifyDidRefresh();
                	num=30;
                    break; 
                // Page loaded: rows are appended. An empty page shows a toast and leaves num
                // unchanged, so the next onMore asks for the same offset.
                case 2:
                	msg_list.addAll(add_list);
                	mAdapter.notifyDataSetChanged();
                	if(add_list.isEmpty()){
                		Toast.makeText(UserplActivity.this,"没有更多信息了",Toast.LENGTH_SHORT).show();
                	}else
                		num +=30;
                	mPullDownView.notifyDidMore();
                	break;
                // Deletion confirmed by the server: reload the list through onRefresh and play the
                // notification sound.
                case 3:
                	onRefresh();
                	playmsgmusic();
                	break;
                // Shows the loading overlay.
                case 4:
                	nonet.setVisibility(View.GONE);
                	load.setVisibility(View.VISIBLE);
                	break;
                // Unusable initial data: try the cache through getcache, whose success arrives
                // later as code 2.
                case -1:
                	load.setVisibility(View.GONE);
                	getcache();
                	Toast.makeText(UserplActivity.this, "无数据", Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidLoad();
                    break;
                // Network failure on the initial load: show the no-network overlay in place of the
                // loading one.
                case -2:
                	nonet.setVisibility(View.VISIBLE);
                	load.setVisibility(View.GONE);
                	Toast.makeText(UserplActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidLoad();
                    break;
                // Codes -3 to -6 end the matching refresh or load-more state of the PullDownView
                // after showing a toast.
                case -3:
                	Toast.makeText(UserplActivity.this,"刷新数据失败",Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidRefresh();
                	break;
                case -4:
                	Toast.makeText(UserplActivity.this,"网络不给力",Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidRefresh();
                    break;
                case -5:
                	Toast.makeText(UserplActivity.this,"没有更多信息了",Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidMore();
                	break;
                case -6:
                	Toast.makeText(UserplActivity.this,"网络不给力",Toast.LENGTH_SHORT).show();
                	mPullDownView.notifyDidMore();
                	break;
                // Deletion failed; the list is left as it is.
                case -7:
                	Toast.makeText(UserplActivity.this,"删除失败",Toast.LENGTH_SHORT).show();
                	break;
                default:
                    break;
                }
            }
            super.handleMessage(message);
        }
    };
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog dialog=builder.show();
    	dialog.dismiss();
    }
}
