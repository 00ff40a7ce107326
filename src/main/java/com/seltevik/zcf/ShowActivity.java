/*
 * Shows one posted item, chosen by the "cid" intent extra, and offers actions on it. onCreate
 * binds the views and reads the saved user and city preferences. It then calls msg(), whose worker
 * thread posts to the server and lets getjson copy the reply into shared string fields. Worker
 * threads report back only by sending codes to myhandler, which runs on the main thread, shows or
 * hides the loading and no-network layouts, calls setdata and updates the sc and jb flags. The
 * drop-down actions (favorite, unfavorite, report, comment, call, SMS) and showShare read the same
 * fields, so they give meaningful results only after a load succeeded.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.seltevik.onekeyshare.OnekeyShare;
import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;
import com.seltevik.utils.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowActivity extends Activity {
	/**
	 * Item id from the launching intent. It is the cache key and is sent as "mid" in every request
	 * this screen makes.
	 */
	String cid;
	ImageLoader imageLoader;
	ConfigCache txtfileCache;// 文本缓存
	Handler myhandler;
	private PopupWindow popupWindow;
	LinearLayout imgshow;
	ImageView showing0, showing1, showing2, showing3, showing4;
	TableLayout tab_showing0, tab_showing1, tab_showing2, tab_showing3,
			tab_showing4;
	private RelativeLayout loadlaout, nonetlayout;
	private HorizontalScrollView hsv;
	private ScrollView vsv;
	Button show_call;
	String title = null;
	String cityid, cityname;
	String dateline = null;
	String listmsg = null;
	String infomsg = null;
	String contentmsg = null;
	String tel = null;
	String img = null;
	EditText msg_msg;
	String imei;
	private TextView msg_title, msg_time, msg_xx, msg_lx, msg_pl, msg_pl_title;
	ImageButton mi_menu;
	String u_uid, u_username, u_img, u_point, infopl;
	Button msg_sms, msg_call, msg_sc;
	String sc = "0";// 收藏信息默认为0无，1为已收藏
	String jb = "0";// 举报信息默认为0无，1为已举报

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		cid = getIntent().getStringExtra("cid");
		imgshow = (LinearLayout) this.findViewById(R.id.imgshow);
		showing0 = (ImageView) this.findViewById(R.id.img0);
		showing1 = (ImageView) this.findViewById(R.id.img1);
		showing2 = (ImageView) this.findViewById(R.id.img2);
		showing3 = (ImageView) this.findViewById(R.id.img3);
		showing4 = (ImageView) this.findViewById(R.id.img4);
		tab_showing0 = (TableLayout) this.findViewById(R.id.tab_img0);
		tab_showing1 = (TableLayout) this.findViewById(R.id.tab_img1);
		tab_showing2 = (TableLayout) this.findViewById(R.id.tab_img2);
		tab_showing3 = (TableLayout) this.findViewById(R.id.tab_img3);
		tab_showing4 = (TableLayout) this.findViewById(R.id.tab_img4);
		msg_title = (TextView) this.findViewById(R.id.msg_title);
		msg_time = (TextView) this.findViewById(R.id.msg_time);
		msg_msg = (EditText) this.findViewById(R.id.msg_msg);
		msg_xx = (TextView) this.findViewById(R.id.msg_xx);
		msg_lx = (TextView) this.findViewById(R.id.msg_lx);
		msg_pl = (TextView) this.findViewById(R.id.msg_pl);
		msg_pl_title = (TextView) this.findViewById(R.id.msg_pl_title);
		mi_menu = (ImageButton) this.findViewById(R.id.mi_menu);
		show_call = (Button) this.findViewById(R.id.show_call);
		SharedPreferences userpreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		u_uid = userpreferences.getString("uid", "");
		u_username = userpreferences.getString("username", " ");
		u_img = userpreferences.getString("img", " ");
		loadlaout = (RelativeLayout) this.findViewById(R.id.showloading);
		nonetlayout = (RelativeLayout) this.findViewById(R.id.shownonet);
		SharedPreferences citypreferences = getSharedPreferences("city",
				Context.MODE_PRIVATE);
		cityid = citypreferences.getString("cityid", "NO");
		cityname = citypreferences.getString("cityname", "NO");
		txtfileCache = new ConfigCache(this);
		imageLoader = new ImageLoader(this);
		// Built in onCreate on the main thread, so handleMessage runs there and may touch views.
		// Codes: 1 shows loading, 2 fills the views, 3 and 4 are favorite and unfavorite success,
		// 5 is report success. The negatives -3, -4 and -5 are the matching failures; -1 means no
		// usable data and -2 means the request threw.
		myhandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					// Each failure code resets its flag to the state before the request: report
					// goes back to "0", unfavorite back to "1" and favorite back to "0".
					case -5:
						jb = "0";
						Toast.makeText(ShowActivity.this, "举报失败",
								Toast.LENGTH_SHORT).show();
						break;
					case -4:
						sc = "1";
						Toast.makeText(ShowActivity.this, "取消收藏失败",
								Toast.LENGTH_SHORT).show();
						break;
					case -3:
						sc = "0";
						// An empty uid is the "" default read from the "user" preferences, so a
						// failed favorite with no stored uid shows the login hint.
						if (u_uid.equals("")) {
							Toast.makeText(ShowActivity.this, "请先登陆再收藏！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ShowActivity.this, "收藏失败",
									Toast.LENGTH_SHORT).show();
						}
						break;
					case -2:
						loadlaout.setVisibility(View.GONE);
						nonetlayout.setVisibility(View.VISIBLE);
						Toast.makeText(ShowActivity.this, "连接失败,请检查网络",
								Toast.LENGTH_SHORT).show();
						break;
					case -1:
						// Falls back to the cached copy on another thread. If that copy parses,
						// code 2 arrives later and setdata hides the no-network layout shown just
						// below.
						getcache();
						loadlaout.setVisibility(View.GONE);
						nonetlayout.setVisibility(View.VISIBLE);
						Toast.makeText(ShowActivity.this, "没有获取到数据",
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						loadlaout.setVisibility(View.VISIBLE);
						break;
					case 2:
						mi_menu.setVisibility(View.VISIBLE);
						setdata();
						break;
					case 3:
						sc = "1";
						Toast.makeText(ShowActivity.this, "收藏成功",
								Toast.LENGTH_SHORT).show();
						break;
					case 4:
						sc = "0";
						Toast.makeText(ShowActivity.this, "取消收藏成功",
								Toast.LENGTH_SHORT).show();
						break;
					case 5:
						jb = "1";
						Toast.makeText(ShowActivity.this, "举报成功",
								Toast.LENGTH_SHORT).show();
						break;
					}

				}
				super.handleMessage(msg);
			};
		};
		// Started last because the worker thread sends to myhandler, which must already exist.
		msg();

	}

	public void msg() {
		new Thread() {
			@Override
			public void run() {
				// Code 1 is queued before the blocking request, so the loading layout appears
				// while getmsg waits.
				myhandler.sendEmptyMessage(1);
				getmsg();
			}
		}.start();
	}

	public void getcache() {
		new Thread() {
			public void run() {
				try {
					String str = null;
					// The key is cid turned into a string, so a missing extra gives the key
					// "null".
					str = txtfileCache.getUrlCache("" + cid, 0);
					// With nothing cached, no message is sent and the no-network layout set by
					// code -1 stays visible.
					if (str != null) {
						if (getjson(str)) {
							myhandler.sendEmptyMessage(2);
						}
					}
				} catch (Exception ex) {
					Log.i("缓存文件", "" + ex.toString());
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Blocking HTTP, so it must run on a worker thread as msg() does. An empty reply or one
	 * getjson rejects sends -1, and any exception sends -2. A reply is written to the cache only
	 * after it parsed, so the cached copy always passed getjson.
	 */
	public void getmsg() {
		try {
			// 初始化post数据
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("mid", cid);
			map.put("city", cityid);
			String str = HttpUtil.postUrl(Config.getmsg, map);
			Log.i("内容页载入数据", "" + str);
			// If postUrl returned null, this call throws a NullPointerException, which the catch
			// below turns into code -2.
			if (str.equals("")) {
				myhandler.sendEmptyMessage(-1);
			} else {
				if (getjson(str)) {
					txtfileCache.setUrlCache("" + cid, str);
					myhandler.sendEmptyMessage(2);
				} else {
					myhandler.sendEmptyMessage(-1);
				}
			}
		} catch (Exception e) {
			myhandler.sendEmptyMessage(-2);
		}

	}

	/**
	 * Fills the shared fields from a JSON array. Each element overwrites the previous one, so the
	 * last element wins. Any missing key or a malformed string returns false, but fields already
	 * set by earlier elements stay changed. An empty array returns false and leaves every field as
	 * it was.
	 */
	public boolean getjson(String str) {
		try {
			JSONArray jsonArray = new JSONArray(str);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.getString("img") == null) {
					img = "";
				} else {
					img = jsonObject.getString("img");
				}
				title = jsonObject.getString("title");
				dateline = jsonObject.getString("time");
				listmsg = jsonObject.getString("msg");
				infomsg = jsonObject.getString("infomsg");
				contentmsg = jsonObject.getString("contentmsg");
				tel = jsonObject.getString("tel");
				infopl = jsonObject.getString("infopl");
			}
			return jsonArray.length() > 0;
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Runs on the main thread through code 2 and reads only the fields getjson set. It hides both
	 * the loading and the no-network layouts.
	 */
	public void setdata() {
		loadlaout.setVisibility(View.GONE);
		nonetlayout.setVisibility(View.GONE);
		msg_title.setText(title);
		msg_time.setText(dateline);
		msg_msg.setText(listmsg);
		msg_xx.setText(infomsg);
		msg_lx.setText(contentmsg);
		show_call.setText("拨打 " + tel);
		// The string "0" hides the comment title and text. Any other value is shown as it is.
		if (infopl.equals("0")) {
			msg_pl_title.setVisibility(View.GONE);
			msg_pl.setVisibility(View.GONE);
		} else {
			msg_pl.setText(infopl);
		}
		// img holds comma-separated names, each prefixed with Config.imgurl. Only the first five
		// fill slots 0 to 4, and any further names are skipped. For example, "a.jpg,b.jpg" shows
		// slots 0 and 1, while slots 2 to 4 keep the visibility set in the layout.
		if (!img.equals("")) {
			// final so the click listeners can capture it. Each listener passes the bare name,
			// without the imgurl prefix, to PicActivity.
			final String[] inimg = img.split(",");
			for (int i = 0; i < inimg.length; i++) {
				if (i == 0) {
					imageLoader.DisplayImage(
							Config.imgurl + inimg[0], showing0);
					tab_showing0.setVisibility(View.VISIBLE);
					tab_showing0.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							getimg(inimg[0]);
						}
					});
				} else if (i == 1) {
					imageLoader.DisplayImage(
							Config.imgurl + inimg[1], showing1);
					tab_showing1.setVisibility(View.VISIBLE);
					tab_showing1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							getimg(inimg[1]);
						}
					});
				} else if (i == 2) {
					imageLoader.DisplayImage(
							Config.imgurl + inimg[2], showing2);
					tab_showing2.setVisibility(View.VISIBLE);
					tab_showing2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							getimg(inimg[2]);
						}
					});
				} else if (i == 3) {
					imageLoader.DisplayImage(
							Config.imgurl + inimg[3], showing3);
					tab_showing3.setVisibility(View.VISIBLE);
					tab_showing3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							getimg(inimg[3]);
						}
					});
				} else if (i == 4) {
					imageLoader.DisplayImage(
							Config.imgurl + inimg[4], showing4);
					tab_showing4.setVisibility(View.VISIBLE);
					tab_showing4.setOnClickListener(new View.OnClickListener() {

						public void onClick(View arg0) {
							getimg(inimg[4]);
						}
					});
				}
			}
			Log.i("图片是否为空", "" + img);
		}

	}

	public void getback(View v) {
		this.finish();

	}

	/**
	 * Repeats the whole load with a new thread, including the loading indicator and the cache
	 * fallback.
	 */
	public void getrefrsh(View v) {
		msg();
	}

	/**
	 * The null check covers taps made before getdropmenu has created a popup.
	 */
	public void getpl(View v) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		Intent mainIntent = new Intent(this, CommentActivity.class);
		// The "" + prefix turns a null cid or title into the text "null" rather than a missing
		// extra.
		mainIntent.putExtra("mid", "" + cid);
		mainIntent.putExtra("title", "" + title);
		this.startActivity(mainIntent);
	}

	public void getimg(String img) {
		Intent mainIntent = new Intent(this, PicActivity.class);
		mainIntent.putExtra("img", "" + img);
		this.startActivity(mainIntent);
	}

	/**
	 * sc starts at "0" for each new activity and changes only when a result reaches the handler.
	 * The check therefore reflects only replies this screen has received.
	 */
	public void getsc(View v) {
		if (sc.equals("0")) {
			popupWindow.dismiss();
			new Thread() {
				@Override
				public void run() {
					sendsc(cid);
				}
			}.start();
		} else {
			popupWindow.dismiss();
			Toast.makeText(ShowActivity.this, "已经收藏过该信息了", 2000).show();
		}
	}

	/**
	 * Unlike getsc there is no flag check, so the unfavorite request is always sent.
	 */
	public void getdelsc(View v) {
		popupWindow.dismiss();
		new Thread() {
			@Override
			public void run() {
				delsc(cid);
			}
		}.start();
	}

	/**
	 * Unlike getsc, the already-reported branch leaves the popup open.
	 */
	public void getjb(View v) {
		if (jb.equals("0")) {
			popupWindow.dismiss();
			new Thread() {
				@Override
				public void run() {
					sendjb(cid);
				}
			}.start();
		} else {
			Toast.makeText(ShowActivity.this, "已经举报过该信息了", 2000).show();
		}
	}

	public void getfx(View v) {
	}

	public void getcall(View v) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	public void getsms(View v) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// "smsto:" has no recipient, so the user picks one. The message body names the item by its
		// cid when tel is empty and by the phone number otherwise.
		Uri uri = Uri.parse("smsto:");
		Intent ii = new Intent(Intent.ACTION_SENDTO, uri);
		if (tel.equals("")) {
			ii.putExtra("sms_body", "HI，我在便民信息网看到信息编号号是" + cid + "发布的《" + title
					+ "》的信息不错，推荐给你，希望对你有用。");
		} else {
			ii.putExtra("sms_body", "HI，我在便民信息网看到手机号是" + tel + "发布的《" + title
					+ "》的信息不错，推荐给你，希望对你有用。");
		}
		startActivity(ii);
	}

	/**
	 * Runs on a worker thread started by getdelsc. The request counts as done only when the reply
	 * starts with "ok" (indexOf returns 0). "ok" or "ok,1" succeed, while " ok" or "fail" send -4,
	 * as a thrown exception does.
	 */
	public void delsc(String mid) {
		try {
			// 初始化post数据
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			map.put("mid", cid);
			String str = HttpUtil.postUrl(Config.delsc, map);
			Log.i("sc", "返回失败？" + str);
			if (str.indexOf("ok") == 0) {
				myhandler.sendEmptyMessage(4);
			} else {
				myhandler.sendEmptyMessage(-4);
			}
		} catch (Exception e) {
			Log.i("zlfsp", "" + e);
			myhandler.sendEmptyMessage(-4);
		}
	}

	/**
	 * Same reply rule as delsc, with codes 5 and -5 and the report endpoint.
	 */
	public void sendjb(String mid) {
		try {
			// 初始化post数据
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			map.put("mid", cid);
			String str = HttpUtil.postUrl(Config.sendjb, map);
			Log.i("jb", "返回失败？" + str);
			if (str.indexOf("ok") == 0) {
				myhandler.sendEmptyMessage(5);
			} else {
				myhandler.sendEmptyMessage(-5);
			}
		} catch (Exception e) {
			Log.i("zlfsp", "" + e);
			myhandler.sendEmptyMessage(-5);
		}
	}

	/**
	 * Same reply rule as delsc, with codes 3 and -3. Only this request also sends the item title.
	 */
	public void sendsc(String mid) {
		try {
			// 初始化post数据
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("uid", u_uid);
			map.put("mid", cid);
			map.put("title", title);
			String str = HttpUtil.postUrl(Config.sendsc, map);
			Log.i("sc", "返回失败？" + str);
			if (str.indexOf("ok") == 0) {
				myhandler.sendEmptyMessage(3);
			} else {
				myhandler.sendEmptyMessage(-3);
			}
		} catch (Exception e) {
			Log.i("zlfsp", "" + e);
			myhandler.sendEmptyMessage(-3);
		}
	}

	/**
	 * Appends ".jpg" to fileName and writes JPEG at quality 90. Returns true only when opening,
	 * writing, flushing and closing all finish. A file that cannot be opened or an I/O error
	 * prints the trace and returns false.
	 */
	public boolean savejpg(String fileName, Bitmap bm) {
		File myCaptureFile = new File(fileName + ".jpg");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(myCaptureFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a new popup on every tap and replaces the field, so the dismiss calls in the menu
	 * handlers act on the newest one. The 300 by 450 size is replaced right away by WRAP_CONTENT.
	 * A background drawable is needed for outside touches to dismiss the window on older Android
	 * versions. The -11 offset moves the menu 11 pixels up over the anchor.
	 */
	public void getdropmenu(View v) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View views = layoutInflater.inflate(R.layout.drop_menu, null);
		popupWindow = new PopupWindow(views, 300, 450);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.update();
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.pop_bg));
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.showAsDropDown(v, 0, -11);
	}

	/**
	 * Calls initSDK before building the share sheet. The text is the list message and both links
	 * are built from cid.
	 */
	public void showShare(View v) {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher,
				getString(R.string.app_name));
		// title标题
		oks.setTitle("分享");
		// titleUrl跳转链接
		oks.setTitleUrl("http://www.infosite.example/show/" + cid + ".html");
		// text是分享文本
		oks.setText("" + listmsg);
		// imagePath是图片的本地路径，无图片时使用网络图标
		if (!img.equals("")) {
			// Only the first image is shared. Its bitmap comes from imageLoader and is written to
			// temp.jpg, replacing the file from any earlier share, and it is attached only if the
			// file exists afterwards.
			final String[] inimg = img.split(",");
			final Bitmap bms = imageLoader.getBitmap(Config.imgurl
					+ inimg[0]);
			if (savejpg("sdcard/zcf/temp", bms)) {
				File file = new File("sdcard/zcf/temp.jpg");
				if (file.exists()) {
					oks.setImagePath("/sdcard/zcf/temp.jpg");
				}

			}

		} else {
			// With no images at all, a remote logo URL is used instead of a local file.
			oks.setImageUrl("http://203.0.113.10:9988/logo.png");
		}
		// url是分享内容的链接
		oks.setUrl("http://www.infosite.example/show/" + cid + ".html");
		// comment是我对这条分享的评论
		oks.setComment("");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.infosite.example");

		// 启动分享GUI
		oks.show(this);
	}
}
