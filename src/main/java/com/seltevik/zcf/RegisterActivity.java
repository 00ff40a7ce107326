/*
 * First registration step: checks a phone number with an SMS code. Tapping bcode with an
 * 11-character number starts a one-minute TimeCount that locks the button, and getcode asks the
 * server on its own thread to send a code. reg then posts the number and the entered code from
 * another thread through getreg. Outcomes reach the main-thread Handler as codes: 1 forwards t_tel
 * to Reg_name_Activity, while -2, -3 and -4 report server, network and rejected-number failures.
 * t_tel is shared by the click handlers, the threads and the Handler, so case 1 forwards whatever
 * value was last read from the field.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends Activity {
	
    private RelativeLayout loadingLayout;
	Handler myhandler;
	private EditText tel,code;
	private Button bcode,breg;
	SharedPreferences preferences;
	String t_tel;
	private TimeCount time;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		TelephonyManager phoneMgr=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		// 60000 ms in total with a tick every 1000 ms, so the button label counts down once per
		// second for a minute before onFinish re-enables it.
		time = new TimeCount(60000, 1000);
		
		tel=(EditText) findViewById(R.id.tel);
		code=(EditText) findViewById(R.id.code);
		bcode=(Button) findViewById(R.id.bcode);
		breg=(Button) findViewById(R.id.breg);
		
		try {
			// Pre-fills the number from the SIM when the platform reports one. Without phone-state
			// permission the SecurityException is ignored and the field stays as it was.
			if(phoneMgr.getLine1Number()!=null)tel.setText(phoneMgr.getLine1Number());//读取本机号码
		} catch (SecurityException e) { // no phone-state permission
		}

        bcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				t_tel= tel.getText().toString();
				// Only the length is checked, so any 11 characters, such as "12345678901", start
				// the timer before the request is sent.
				if (t_tel.length()==11) {
					time.start();
					getcode(t_tel);
				}
				else Toast.makeText(RegisterActivity.this, "请输入手机号", 2000).show();
			}
        });
		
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
							// The "" + prefix turns a null t_tel into the text "null" rather than
							// passing null.
							Intent intent=new Intent(RegisterActivity.this,Reg_name_Activity.class);
							intent.putExtra("tel", ""+ t_tel);
							startActivity(intent);
							finish();
							loadingLayout.setVisibility(View.GONE);
							break;
						case -1:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(RegisterActivity.this, "注册失败，请重试", 2000).show();
							break;
						case -2:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(RegisterActivity.this, "服务器连接失败", 2000).show();
							break;
						case -3:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(RegisterActivity.this, "连接失败请检查网络", 2000).show();
							break;
						case -4:
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(RegisterActivity.this, "该手机号已注册或手机号错误", 2000).show();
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
	 * Prefers the stock browser component. When nothing resolves to it, clearing the component
	 * lets the system pick any app that handles ACTION_VIEW for the address.
	 */
	public void getweb(View v) {
		 Intent it =new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.appsite.example/do/?t=register"));  
		 it.setClassName("com.android.browser","com.android.browser.BrowserActivity");   
		 if (getPackageManager().resolveActivity(it, 0) == null) it.setComponent(null); // no stock browser: any browser
		 startActivity(it);
	}
	/**
	 * Writes the field t_tel so Handler case 1 can forward it. The code is captured as a final
	 * local for the worker thread.
	 */
	public void reg(View v) {
	     t_tel= tel.getText().toString();
	     final String t_code= code.getText().toString();
		if (!t_tel.equals("")&&(!t_code.equals(""))) {
			CloseSoftInput(getCurrentFocus());
			new Thread() {
				public void run() {
					myhandler.sendEmptyMessage(0);
					getreg(t_tel, t_code);
      	        }
		    }.start();
	    }else{
	        Toast.makeText(this, "注册信息不能为空", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Runs on its own thread and never shows the overlay. Only failures are reported: a null reply
	 * gives -2, the exact reply "no" gives -4, and an exception gives -3. Any other reply sends
	 * nothing, which leaves the countdown as the only feedback.
	 */
	public void getcode(final String tel) {
		new Thread() {
			public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("m_auth", "zlp");
				map.put("tel", tel);
				String data = HttpUtil.postUrl(Config.getsms, map);
				Log.i("zlp", "" + data);
				if (data == null) {
					myhandler.sendEmptyMessage(-2);// 服务器错误
				} else if (data.equals("no")) {
					myhandler.sendEmptyMessage(-4);
				} 
			} catch (Exception e) {
				Log.i("zlp", "" + e);
				myhandler.sendEmptyMessage(-3);
			}
			}
		}.start();
   }
	
	
	/**
	 * Runs on the worker thread that reg starts. Only the exact reply "yes" counts as success.
	 * Every other non-null reply becomes -4, so a wrong code and an already-registered number show
	 * the same toast.
	 */
	public void getreg(String tel,String code) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("tel", tel);
			map.put("code", code);
			String data = HttpUtil.postUrl(Config.reg, map);
			Log.i("zlp", "" + data);
			if (data == null) {
				myhandler.sendEmptyMessage(-2);// 服务器错误
			} else {
			   if (data.equals("yes")) {	
						myhandler.sendEmptyMessage(1);
		     		}else myhandler.sendEmptyMessage(-4);
		     							
			}
		} catch (Exception e) {
			Log.i("zlp", "" + e);
		    myhandler.sendEmptyMessage(-3);
		}
	}
	
	
	/**
	 * Controls bcode's label and whether it can be clicked. Its callbacks run on the thread that
	 * started the timer, here the main thread, so they can change the button directly.
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			bcode.setText("重新获取验证码");
			bcode.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) { 
			bcode.setClickable(false);
			// Integer division truncates, so 45300 ms left shows "45".
			bcode.setText(millisUntilFinished / 1000+"秒");
		}
	}
	
	protected void CloseSoftInput(View view) {
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	
}
