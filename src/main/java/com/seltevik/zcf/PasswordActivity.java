/*
 * Lets a signed-in user change their password. onCreate reads the stored uid from the "user"
 * preferences and builds a Handler; change checks the three fields and starts a worker thread;
 * update posts the old and new passwords and reports the outcome as a message code. The Handler is
 * the only place the UI is touched. Code 0 shows the loading overlay, 1 clears all saved
 * preferences and goes to LoginActivity, and negative codes hide the overlay and show a toast.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class PasswordActivity extends Activity {

	EditText psw_old,psw_new,psw_renew;
	String s_old,s_new,s_renew;
    private RelativeLayout load;
	Handler myhandler;
	String u_uid,u_username,u_img,u_credit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		psw_old = (EditText) findViewById(R.id.psw_old);
		psw_new = (EditText) findViewById(R.id.psw_new);
		psw_renew = (EditText) findViewById(R.id.psw_renew);
		load = (RelativeLayout) findViewById(R.id.psw_loading);
		
		// Only u_uid is sent to the server. The other values fall back to "" or "no" when absent.
		SharedPreferences userpreferences =getSharedPreferences("user", Context.MODE_PRIVATE);
		u_uid=userpreferences.getString("uid", "");
		u_username=userpreferences.getString("username", "");
		u_img=userpreferences.getString("img", "no");
		u_credit=userpreferences.getString("credit", "no");
		
		// Created without a Looper argument, so it binds to the main thread's looper, and
		// handleMessage runs there even when the worker thread sends the message.
		myhandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (!Thread.currentThread().isInterrupted())
				{
					switch (msg.what)
					{
						case 0:
							load.setVisibility(View.VISIBLE);
							break;
						case 1:
							Toast.makeText(PasswordActivity.this, "密码修改成功，系统将注销", 2000).show();
							// Clearing the whole "user" file removes the uid and every other saved
							// field, so the login screen starts signed out.
							SharedPreferences preferences =getSharedPreferences("user", Context.MODE_PRIVATE);
							Editor editors =preferences.edit();
							editors.clear();
							editors.commit();
							Intent mainIntent = new Intent(PasswordActivity.this,LoginActivity.class);
							PasswordActivity.this.startActivity(mainIntent);
							PasswordActivity.this.finish();	
							 load.setVisibility(View.GONE);
							break;
						case -1:
							load.setVisibility(View.GONE);
							Toast.makeText(PasswordActivity.this, "修改失败，请检查密码", 2000).show();
							break;
						case -2:
							load.setVisibility(View.GONE);
							Toast.makeText(PasswordActivity.this, "服务器连接失败", 2000).show();
							break;
						case -3:
							load.setVisibility(View.GONE);
							Toast.makeText(PasswordActivity.this, "连接失败请检查网络", 2000).show();
						default:
							break;
					}
				}
				super.handleMessage(msg);
			}
		};
		
	}
	
	public void getback(View v) {
		finish();
	}
	
	/**
	 * Checks run in order and stop at the first failure: empty old password, then a new password
	 * shorter than 6 characters ("12345" fails, "123456" passes), then a mismatch with the repeat.
	 * The locals are final so the anonymous thread can capture them.
	 */
	public void change(View v) {
		 final String s_old = psw_old.getText().toString();
		 final String s_new = psw_new.getText().toString();
		 final String s_renew = psw_renew.getText().toString();
		 if (s_old.equals("")) {
			errdialog("旧密码不能为空!");
		} else if (s_new.length()<6) {
			errdialog("新密码必须大于6位!");
		} else if (!s_new.equals(s_renew)) {
			errdialog("两次密码不一致!");
		} else{
			// Keeps the network call off the main thread. The thread first asks the handler to
			// show the overlay.
			new Thread() {
				public void run() {
					myhandler.sendEmptyMessage(0);
					update(s_old,s_new);	//向服务器提交修改密码的信息
      	        }
		    }.start();
		}
	}

	/**
	 * Runs on the worker thread. Success means the reply starts with the character "1" (indexOf
	 * returns 0), as "1" or "1ok" do, and sends 1. Any other reply sends -1. Any exception while
	 * building, posting or reading sends -2.
	 */
	public void update(String old,String news) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid",u_uid);
			map.put("new", news);
			map.put("old", old);
			String data = HttpUtil.postUrl(Config.sendpsw, map);
			Log.i("delpl", data);
			if (data.indexOf("1")==0) {
				Log.i("zlpfs", data);
				myhandler.sendEmptyMessage(1);
			} else
				myhandler.sendEmptyMessage(-1);
			} catch (Exception e) {
				Log.i("delpl", "" + e);
		     	myhandler.sendEmptyMessage(-2);
		}
	}
	
	/**
	 * Shows a dialog with one button whose listener does nothing, so pressing it only dismisses
	 * the dialog.
	 */
	protected void errdialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
}
