/*
 * Settings screen whose button handlers open the account, legal, feedback and about pages, sign
 * out, clear the caches or check for updates. Cache clearing and the update check run on worker
 * threads and report back through myhandler, which shows a toast on the UI thread.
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
import android.widget.Toast;

import com.seltevik.utils.Common;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.FileCache;
import com.seltevik.utils.MemoryCache;

public class SettingActivity extends Activity {
	/**
	 * Set in onCreate and read by the update-check thread when calling Common.getServerval.
	 */
	Context context;
	
	MemoryCache memoryCache; //内存缓存
	FileCache fileCache; //外存缓存	
	ConfigCache txtfileCache; //文件缓存
	String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        memoryCache = new MemoryCache();
		fileCache = new FileCache(this);
		txtfileCache = new ConfigCache(this);
		context=this;
    }
    
    /**
     * Clears the memory, file and config caches in that order on a worker thread; message 0
     * reports completion only when all three calls return, and any exception is just logged with
     * no toast.
     */
    public void chache() {
		new Thread() { 
			public void run() {
				try {
					memoryCache.clear();
					fileCache.clear();
					txtfileCache.clear();
					myhandler.sendEmptyMessage(0);  
				} catch (Exception e) {
					Log.i("缓存文件", e.toString() + "");
					e.printStackTrace();
				}
			}
		}.start();
	}
    
    public void getback(View v){
    	finish();
    };
    
    public void getuser(View v){
    	Intent mainIntent = new Intent(SettingActivity.this,UserActivity.class);
		SettingActivity.this.startActivity(mainIntent);
    }
    
    /**
     * Signing out empties every value in the "user" preferences before opening the login screen
     * and closing this one.
     */
    public void getchange(View v){
    	 //清空帐户
    	 SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);  
    	 SharedPreferences.Editor editors = preferences.edit();  
    	 editors.clear();
    	 editors.commit(); 
         
    	Intent mainIntent = new Intent(SettingActivity.this,LoginActivity.class);
		SettingActivity.this.startActivity(mainIntent);
		finish();
    }
    
    /**
     * The three page handlers open WebActivity with a "type" extra choosing the page and a "title"
     * extra for its header.
     */
    public void getnotices(View v){
    	Intent mainIntent = new Intent(SettingActivity.this,WebActivity.class);
    	mainIntent.putExtra("type", "notices");
		mainIntent.putExtra("title", "使用条款及法律声明");
		SettingActivity.this.startActivity(mainIntent);
    }
    
    public void getfeedback(View v){
    	Intent mainIntent = new Intent(SettingActivity.this,WebActivity.class);
    	mainIntent.putExtra("type", "feedback");
		mainIntent.putExtra("title", "意见反馈");
		SettingActivity.this.startActivity(mainIntent);
    }
    
    public void getabout(View v){
    	Intent mainIntent = new Intent(SettingActivity.this,WebActivity.class);
    	mainIntent.putExtra("type", "about");
		mainIntent.putExtra("title", "关于找查发");
		SettingActivity.this.startActivity(mainIntent);
    }

    /**
     * Cache clearing starts only after the confirm button; cancel just closes the dialog.
     */
    public void getcache(View v){
    	new AlertDialog.Builder(this).setTitle("提示").setMessage("确定删除缓存文件?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.dismiss();
				chache();
			}
		})
		  .setNegativeButton("取消",new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog,int whichButton) {
			  }
		   }).show();
    }
    
    /**
     * The server check runs off the UI thread; when Common.getServerval returns true this screen
     * opens UpdateActivity and closes, otherwise message 1 shows that the version is current.
     */
    public void getupdate(View v){
    	new Thread() {
			public void run() {
		    	if(Common.getServerval(context)){
		    		Intent mainIntent = new Intent(SettingActivity.this,UpdateActivity.class);
		    		SettingActivity.this.startActivity(mainIntent);
		    		finish();
		       }else{
		    	   myhandler.sendEmptyMessage(1); 
		       }
			}
		}.start();
    }
    
    private void showDialog(String mess) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(mess)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
 
    /**
     * Created on the main thread, so the toasts for codes 0 and 1 posted from worker threads are
     * shown on the UI thread.
     */
    private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					Toast.makeText(SettingActivity.this, "缓存清除完毕", 2000).show();
					break;
				case 1:
					Toast.makeText(SettingActivity.this, "当前版本为最新版本", 2000).show();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
 
}
