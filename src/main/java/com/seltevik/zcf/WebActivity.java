/*
 * Hosts a WebView showing either the raw "url" extra (type "web") or a page on Config.ip built
 * from type, tid and the encoded auth token. Every load, including link clicks, goes through
 * loadurl, which shows the loading overlay and then loads on the main thread. The WebViewClient
 * switches between the loading, no-network and page views. onPageStarted sets ownpage by comparing
 * the page's scheme and authority with Config.ip. Each method of the "showapp" JavaScript bridge
 * returns at once unless ownpage is set, and otherwise posts its work to handler. Camera results
 * come back through onActivityResult to the page's getimg function.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;

import java.net.URLEncoder;

public class WebActivity extends Activity {
	WebView wv;
	String title,m_auth;
	ImageButton refresh;
	String type,tid,urls,rating,username;
	int err=0;
	volatile boolean ownpage;  //the page shown is one of Config.ip's; only such pages get the "showapp" bridge
	ProgressDialog pd;
	LinearLayout inwebView;
	Handler handler;
	private TextView titlename;
	private RelativeLayout webViewlaout;
	private RelativeLayout webloading,webnonet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);
		webloading=(RelativeLayout)findViewById(R.id.webloading); 
		webnonet=(RelativeLayout)findViewById(R.id.webnonet); 
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		manager.cancelAll();
		titlename = (TextView)findViewById(R.id.title);

		type=getIntent().getStringExtra("type");
		tid=getIntent().getStringExtra("tid");
		title=getIntent().getStringExtra("title");
		urls=getIntent().getStringExtra("url");
		if(tid==null)
		{
			tid="0";
		}	
		titlename.setText(title);  //initialization view
		init();
		SharedPreferences userpreferences = getSharedPreferences("user", Activity.MODE_PRIVATE);
		// Missing preferences become the literal "NO", which is then passed on to pages in the
		// query string and bridge calls.
		m_auth=userpreferences.getString("auth", "NO");
		username=userpreferences.getString("username", "NO");
		rating=userpreferences.getString("credit", "NO");

		// Must be assigned before the loadurl calls below, because loadurl's thread sends to it.
		// init() above only registers callbacks that use it later.
		handler= new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if (!Thread.currentThread().isInterrupted()) 
				{
					switch (msg.what) 
					{
					case 0:
						webloading.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);	
			}	
		};

		// The single-argument URLEncoder.encode uses the platform default charset. The encoded
		// form is also what getlogin hands to the page.
		m_auth=URLEncoder.encode(m_auth);
		// Example: type "news" with no tid extra loads Config.ip + "?t=news&tid=0&m_auth="
		// followed by the encoded token.
		if(type.equals("web"))
		{
			loadurl(wv, urls);
		}
		else
		{
			loadurl(wv, Config.ip+"?t="+type+"&tid="+tid+"&m_auth="+m_auth);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{       
		if(resultCode==RESULT_OK)
		{
			data.getStringExtra("img");
			String img=data.getExtras().getString("img");	     
			wv.loadUrl("javascript:getimg('"+img+"')");
			Log.i("回调页面参数", ""+img);
		}


	}


	public void init() 
	{
		wv = (WebView) findViewById(R.id.webView);
		wv.getSettings().setJavaScriptEnabled(true); 
		wv.getSettings().setUseWideViewPort(true);   //Load the page in a window with the display width
		wv.getSettings().setLoadWithOverviewMode(true);   //Wide load a webpage
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);  //Using the caching strategy
		// Images stay blocked until onPageFinished unblocks them, so text renders before pictures.
		wv.getSettings().setBlockNetworkImage(true);
		wv.requestFocusFromTouch();
		wv.getSettings().setDefaultTextEncodingName("utf-8");

		wv.getSettings().setSupportZoom(true);    //Enable automatic zooming
		wv.setInitialScale(100);   //Set the initial scaling page is 100%
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				Log.i("开始载入","URL: " +url);
				loadurl(view, url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				Uri own = Uri.parse(Config.ip), page = Uri.parse(url);
				ownpage = own.getScheme().equals(page.getScheme()) && own.getAuthority().equals(page.getAuthority());
				webnonet.setVisibility(View.GONE);
			}
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				Log.i("载入完成", ""+err);
				wv.getSettings().setBlockNetworkImage(false);
				// onReceivedError makes webnonet visible before onPageFinished runs, so a failed
				// load hides the WebView. onPageStarted hides webnonet again so the next load
				// starts clear.
				if(webnonet.getVisibility()==View.VISIBLE)
				{
					webloading.setVisibility(View.GONE); 
					wv.setVisibility(View.GONE);
				}	
				else
				{

					webloading.setVisibility(View.GONE); 
					webnonet.setVisibility(View.GONE);
					wv.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.i("载入错误", "loading err");
				webloading.setVisibility(View.GONE); 
				webnonet.setVisibility(View.VISIBLE);
				Toast.makeText(WebActivity.this, "载入数据失败", Toast.LENGTH_SHORT).show();	
			}
		});

		wv.setWebChromeClient(new WebChromeClient() 
		{
			public void onProgressChanged(WebView view, int progress) 
			{
			} 

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Confirms the result straight away rather than on OK, so the page's alert()
				// returns while the dialog is still open.
				new AlertDialog.Builder(WebActivity.this).setTitle("提示")
				.setMessage(message)
				.setPositiveButton("OK",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{

					}
				})
				.create().show();
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				// The confirm, neutral-cancel and back-cancel paths each resolve result once,
				// which the page's confirm() call waits for.
				AlertDialog.Builder Confirm = new AlertDialog.Builder(view.getContext());
				Confirm.setTitle("提示");
				Confirm.setMessage(message);
				Confirm.setPositiveButton("确定", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						result.confirm();
					}
				});
				Confirm.setNeutralButton("取消", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						result.cancel();
					}
				});
				Confirm.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				AlertDialog dialog = Confirm.create();
				dialog.show();
				return true;
			}
		});

		// Bridge calls arrive on a WebView background thread. Each method checks ownpage there,
		// then posts to handler because views, loadUrl and startActivity must run on the main
		// thread.
		wv.addJavascriptInterface(new Object() 
		{	


			public void getdownload(final String url)
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						Log.v("url", ""+url);
						Uri uri = Uri.parse(url);   
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
						startActivity(intent);  

					}
				});

			}	

			public void getmyinfo()
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						// Returns the stored username and credit by calling the page's own
						// getmyinfo function.
						wv.loadUrl("javascript:getmyinfo('"+username+"','"+rating+"')");
					}
				});

			}	
			public void getcamera(final String info)
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						Intent intent =new Intent(WebActivity.this,CameraActivity.class);
						intent.putExtra("info", info);
						// Request code 2. CameraActivity's "img" result returns to the page
						// through onActivityResult.
						startActivityForResult(intent, 2);
					}
				});

			}	

			public void setitle(final String title)
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						titlename.setText(title);
					}
				});

			}	

			public void getlogin()
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						wv.loadUrl("javascript:getlogin('"+m_auth+"')");
					}
				});

			}	


			public void closeback()
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						WebActivity.this.finish();
					}
				});

			}	

			public void getcall(final String phnum)
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						Log.v("tel", ""+phnum);
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which requires the CALL_PHONE permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel://"+phnum));
						startActivity(callIntent);
					}
				});

			}	

			public void getCache()
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						// After destroy the WebView cannot be used, so the activity switches to
						// MainActivity and finishes.
						wv.clearCache( true );
						wv.destroy();
						Toast.makeText(WebActivity.this, "清除缓存成功！", 2000).show();	

						Intent mainIntent = new Intent(WebActivity.this, MainActivity.class);
						startActivity(mainIntent);
						finish();
					}
				});

			}	

			public void getupgrade(final String url)
			{
				if(!ownpage) return;
				handler.post(new Runnable() 
				{
					public void run()
					{

						Intent intent =new Intent();  //创建Intent对象
						intent.putExtra("url", url);
						intent.setClass(WebActivity.this, DownLoadActivity.class);
						startActivity(intent);

					}
				});

			}

			public void getmyGPS()
			{
				if(!ownpage) return;

				handler.post(new Runnable() 
				{
					public void run()
					{
						SharedPreferences gps = getSharedPreferences("gps", Activity.MODE_PRIVATE);
						// Sends the lng and lat stored in the "gps" preferences, or "NO" when
						// either is missing.
						wv.loadUrl("javascript:getmyGPS('"+gps.getString("lng", "NO")+"','"+gps.getString("lat", "NO")+"')");
					}
				});

			}

		}, "showapp");  //exposed to page JavaScript as "showapp"
	}

	/**
	 * Both the overlay message and the load runnable go onto the main-thread queue in order, so
	 * the overlay is shown before loading starts.
	 */
	public void loadurl(final WebView view, final String url)
	{
		new Thread()
		{
			public void run()
			{
				handler.sendEmptyMessage(0);
				handler.post(new Runnable() 
				{
					public void run()
					{
						view.loadUrl(url);
					}
				});
			}
		}.start();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)  //If the key pressed the return, and the view can return a record, it will continue to return
		{ 
			if (wv.canGoBack())
			{
				wv.goBack();
			}
			else
			{
				finish();
			}
		}

		return false;  //When the KeyEvent dispose returns can continue to bubble to other will, this event handler when dealing with KeyEvent to return true, this Key press event ends, can no longer spread. 

	}


	public void getback(View v) 
	{
		finish();
	}

	/**
	 * The reload runnable is queued before message 0, so reload begins first and the overlay
	 * appears right after it.
	 */
	public void getrefrsh(View v)
	{
		webnonet.setVisibility(View.GONE);
		wv.setVisibility(View.VISIBLE);
		new Thread()
		{
			public void run()
			{
				handler.post(new Runnable() 
				{
					public void run()
					{
						wv.reload();
					}
				});
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

}
