/*
 * Shows the saved user's profile and four counters, refreshes the counters from the server, and
 * opens other screens from a grid. onCreate reads the "user" preferences. If uid is still its " "
 * default, it starts LoginActivity and finishes; otherwise it fills the views from the saved
 * values. getuserinfo then runs userinfo on a worker thread, which posts the uid, takes the
 * counters from the reply, saves them back to preferences and sends code 1 so myhandler redraws
 * the four TextViews. logout clears the whole "user" file and returns to MainActivity.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.AppAdapter;
import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends Activity{
	/**
	 * Field values start as copies of the preference values. userinfo overwrites them on the
	 * worker thread, and myhandler reads them on the UI thread.
	 */
	String bs,u_uid,u_username,u_img,u_credit,imei,pmsg,pl,zd,sc,cityid,cityname;
	TextView user_msg,user_pl,user_zd,user_sc;
	ConfigCache txtfileCache;
	int num;
	ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		imageLoader=new ImageLoader(this);
		TextView home_name=(TextView)findViewById(R.id.user_name);
		TextView home_info=(TextView)findViewById(R.id.user_id);
		ImageView user_img=(ImageView)findViewById(R.id.user_ico);
		
		user_msg=(TextView)findViewById(R.id.user_msg);
		user_pl=(TextView)findViewById(R.id.user_pl);
		user_sc=(TextView)findViewById(R.id.user_sc);
		user_zd=(TextView)findViewById(R.id.user_zd);
		
		SharedPreferences userpreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		u_uid = userpreferences.getString("uid", " ");
		u_username = userpreferences.getString("username", " ");
		u_img = userpreferences.getString("img", " ");
		u_credit = userpreferences.getString("credit", " ");
		// The counters default to "0", so an account with nothing saved shows zeros until the
		// server replies.
		pmsg=userpreferences.getString("msg", "0");
		pl=userpreferences.getString("pl", "0");
		zd=userpreferences.getString("zd", "0");
		sc=userpreferences.getString("sc", "0");
		if(u_uid.equals(" ")){
			Intent mainIntent = new Intent(UserActivity.this, LoginActivity.class);
			UserActivity.this.startActivity(mainIntent);
			UserActivity.this.finish();
		}else{
			home_name.setText(u_username);
			home_info.setText("信用值："+u_credit);
			imageLoader.DisplayImage(u_img, user_img);
			user_msg.setText(""+pmsg);
			user_pl.setText(""+pl);
			user_zd.setText(""+zd);
			user_sc.setText(""+sc);
		}
		
		GridView picgridview=(GridView)findViewById(R.id.gridview);
		AppAdapter imageAdapter = new AppAdapter(this);
		picgridview.setAdapter(imageAdapter);
		picgridview.setOnItemClickListener(new appItemClickListener());
		getuserinfo();
	}

	
	public void getuserinfo(){
		new Thread() {
		public void run() {
			userinfo();
		}
		}.start(); 
	}
	
	/**
	 * The reply is read as a JSON array, and the loop overwrites the fields for each item, so only
	 * the last object counts: two items with msg "1" then "4" leave pmsg as "4". A parse error, a
	 * missing key or a bs other than "success" sends -1. An exception from the post itself sends
	 * -3.
	 */
	public void userinfo(){
		try{
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			String data=HttpUtil.postUrl(Config.getuserinfo, map);
			Log.i("zlp",data);
			try{
				JSONArray listarray = new JSONArray(data);
				
				for(int i=0;i<listarray.length();i++){
					JSONObject items = listarray.getJSONObject(i);
					bs=items.getString("bs");
					pmsg=items.getString("msg");
					pl=items.getString("pl");
					zd=items.getString("zd");
					sc=items.getString("sc");
				}
				
				Log.i("zlp",bs);
				// Preferences are updated only on success, so the values onCreate shows next time
				// match the last successful reply.
				if(bs.equals("success")){
					SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
					SharedPreferences.Editor editors = preferences.edit();
					editors.putString("msg", pmsg);
					editors.putString("zd", zd);
					editors.putString("pl", pl);
					editors.putString("sc", sc);
					// commit writes synchronously, which blocks only this worker thread.
					editors.commit();
					myhandler.sendEmptyMessage(1);
				}else{
					myhandler.sendEmptyMessage(-1);
				}
			}catch(Exception e){
				Log.i("zlp",""+e);
				myhandler.sendEmptyMessage(-1);
			}
		}catch(Exception e){
			Log.i("zlp",""+e);
			myhandler.sendEmptyMessage(-3);
		}
	}
	
	/**
	 * Code 1 redraws the counters from the fields userinfo set; -2 and -3 show toasts. Other
	 * codes, including -1, reach only the super call.
	 */
	private Handler myhandler = new Handler(){
		public void handleMessage(Message msg){
			if (!Thread.currentThread().isInterrupted()) {
			switch(msg.what){
			
			case 1:
				user_msg.setText(""+pmsg);
				user_pl.setText(""+pl);
				user_zd.setText(""+zd);
				user_sc.setText(""+sc);
				
				break;
			case -2:
				Toast.makeText(UserActivity.this, "服务器连接失败", 2000).show();
				break;
			case -3:
				Toast.makeText(UserActivity.this, "连接失败请检查网络", 2000).show();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	public void getback(View v){
		finish();
	}
	
	public void getexit(View v){
		exitdialog();
	}

	/**
	 * Clearing every key in "user" means the next onCreate sees uid at its " " default and sends
	 * the user to login.
	 */
	public void logout(){
		SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editors = preferences.edit();
		editors.clear();
		editors.commit();
		Intent mainIntent = new Intent(UserActivity.this, MainActivity.class);
		UserActivity.this.startActivity(mainIntent);
		UserActivity.this.finish();
	}
	
	/**
	 * Confirm calls logout; cancel only dismisses the dialog.
	 */
	protected void exitdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认要退出该账户吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AlertDialog.Builder b=new AlertDialog.Builder(this);
		AlertDialog a=b.show();
		a.dismiss();
	}
	
	class appItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Positions 0 to 5 each open one screen; any other position does nothing.
			if(position==0){
				Intent mainIntent = new Intent(UserActivity.this, AddActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}else if(position==1){
				Intent mainIntent = new Intent(UserActivity.this, UsermsgActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}else if(position==2){
				Intent mainIntent = new Intent(UserActivity.this, UserzdActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}else if(position==3){
				Intent mainIntent = new Intent(UserActivity.this, UserplActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}else if(position==4){
				Intent mainIntent = new Intent(UserActivity.this, ScActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}else if(position==5){
				Intent mainIntent = new Intent(UserActivity.this, PasswordActivity.class);
				UserActivity.this.startActivity(mainIntent);
			}
		}
	}

	
}
