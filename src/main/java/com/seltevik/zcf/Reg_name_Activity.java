/*
 * Second registration step: takes the phone number passed in the "tel" extra, lets the user choose
 * a username and password, and posts all three to the registration endpoint. getreg checks the
 * input and hides the keyboard on the main thread, then a worker thread runs reg. reg parses the
 * JSON reply, stores the returned user fields in the "user" preferences and signals the outcome.
 * The main-thread Handler turns the codes into UI: 0 shows the overlay, 1 opens UserActivity and
 * finishes, -1 means the name is taken, and -2 and -3 report server and network failures.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reg_name_Activity extends Activity {
	
    private RelativeLayout loadingLayout;
	Handler myhandler;
	String tel;
	SharedPreferences preferences;
	EditText username,password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_name_);
		// getStringExtra returns null when the starting intent has no "tel" extra. The value is
		// forwarded unchanged as the "tel" parameter.
		tel = getIntent().getStringExtra("tel");
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		
		username=(EditText) findViewById(R.id.username);
		password=(EditText) findViewById(R.id.password);
		
		// Bound to the main thread's looper, so reg can send from the worker thread while the UI
		// changes still happen on the main thread.
		myhandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (!Thread.currentThread().isInterrupted())
				{
					switch (msg.what)
					{
						case 0:
							loadingLayout.setVisibility(View.VISIBLE);
							break;
						case 1:
							Toast.makeText(Reg_name_Activity.this, "用户注册成功", 2000).show();
							Intent intent=new Intent(Reg_name_Activity.this,UserActivity.class);
							startActivity(intent);
							finish();
							loadingLayout.setVisibility(View.GONE);
							break;
						case -1:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(Reg_name_Activity.this, "用户名已经被注册", 2000).show();
							break;
						case -2:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(Reg_name_Activity.this, "服务器连接失败", 2000).show();
							break;
						case -3:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(Reg_name_Activity.this, "连接失败请检查网络", 2000).show();
						default:
							break;
					}
				}
				super.handleMessage(msg);
			}
		};
		
	}
	
	public void getreg(View v) {
	    final String t_username= username.getText().toString();
	    final String t_password= password.getText().toString();
	       
		// Both fields only need to be non-empty. No length or content check is made, so
		// whitespace-only text passes.
		if (!t_username.equals("")&&(!t_password.equals(""))) {
			CloseSoftInput(getCurrentFocus());
			new Thread() {
				public void run() {
					myhandler.sendEmptyMessage(0);
					reg(t_username, t_password); 
      	        }
		    }.start();
	    }else{
	        Toast.makeText(this, "注册信息不能为空", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Runs on the worker thread, and a null reply gives -2 before any parsing. The reply is read
	 * as a JSON array, and each object overwrites the five locals, so only the last element
	 * counts; the name comes from the key "usename" as spelled. "success" in "bs" commits the
	 * preferences and then sends 1; any other value sends -1. Parse errors and missing keys are
	 * caught inside and give -2. Only failures before parsing, such as the post throwing, reach
	 * the outer -3.
	 */
	public void reg(String username,String password) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("username", username);
			map.put("password", password);
			map.put("tel", tel);
			String data = HttpUtil.postUrl(Config.reg, map);
			Log.i("zlp", "" + data);
			if (data == null) {
				myhandler.sendEmptyMessage(-2);// 服务器错误
			} else {
			     String bs = null,uid = null,name = null,img = null,credit = null;
				try {
					JSONArray array = new JSONArray(data);
					for (int i = 0; i < array.length(); i++) {
						 JSONObject item = array.getJSONObject(i);
						bs = item.getString("bs");
						uid = item.getString("uid");
						img = item.getString("img");
						name = item.getString("usename");
						credit = item.getString("credit");
					}
					Log.i("zlp", bs);
					if (bs.equals("success")) {
						 // The uid is saved under both "uid" and "auth". commit writes
						 // synchronously, so the values are stored before code 1 reaches the
						 // handler and UserActivity starts.
						 preferences =getSharedPreferences("user", Context.MODE_PRIVATE);
						 Editor editors =preferences.edit();
						 editors.putString("uid", uid);
						 editors.putString("auth", uid);
						 editors.putString("username", name);
						 editors.putString("img", img);
						 editors.putString("credit", credit);
						 editors.commit();
						myhandler.sendEmptyMessage(1);
		     		}else myhandler.sendEmptyMessage(-1);
					
				} catch (Exception e) {
					Log.i("zlp", "" + e);
				    myhandler.sendEmptyMessage(-2);
				}
			}
		} catch (Exception e) {
			Log.i("zlp", "" + e);
		    myhandler.sendEmptyMessage(-3);
		}
	}

	
	
	/**
	 * Does nothing when no view has focus or the view is not attached to a window. The token comes
	 * from the current focus, which is the same view that getreg passes in.
	 */
	protected void CloseSoftInput(View view) {
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void getback(View v) {
		finish();
	}
	
}
