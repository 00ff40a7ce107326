/*
 * Lets the user edit one of their existing posts: it loads the post for the id passed in the
 * Intent, fills the form, lets the user add or remove up to five images, and submits the changes.
 * Network work runs on plain background threads, which report back through the integer codes of
 * myhandler, and the handler changes the loading and no-network layouts on the UI thread. Images
 * live in img_list, which is shared by the grid adapter, the result callbacks, setdate and the
 * submit thread, and nextImgNum is kept at the image count plus one. A location client can fill
 * the area field with the current address on demand.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.seltevik.utils.AddimgAdapter;
import com.seltevik.utils.Config;
import com.seltevik.utils.HttpUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 信息修改页面
 */
public class EditActivity extends Activity {

	/*
	 * 定义加载动画和无网络提示Layout
	 */
	private RelativeLayout load, addnonet;
	/**
	 * Hidden until the first image is added or loaded; every path that adds or removes images sets
	 * it visible.
	 */
	LinearLayout main_img;// 图片的Linearyout
	EditText msg_title, msg_msg, msg_tel, msg_lxr, msg_qq, msg_email, msg_area;
	/*
	 * 用户和城市信息
	 */
	String cityid, cityname, cid, imei;
	/*
	 * 存储list数据
	 */

	List<Map<String, String>> img_list = new ArrayList<Map<String, String>>();
	/**
	 * Drives the image grid from img_list, whose entries hold T1 as the path or URL to show, T2 as
	 * "1" for images already on the server or "" for local ones, and T3 as the server-side name of
	 * server images.
	 */
	AddimgAdapter mydAdapter;// 定义adapter
	List<Map<String, String>> msg_list = new ArrayList<Map<String, String>>();
	/**
	 * Always one more than the number of images in img_list, so 1 means no images and 6 means the
	 * five-image limit has been reached.
	 */
	int nextImgNum = 1;// 定义图片数
	private PopupWindow popupWindow;
	private LocationClient mLocClient;
	/**
	 * Read once from the "user" preferences in onCreate; u_uid is sent with both the load and the
	 * update request.
	 */
	String u_uid, u_username, u_img, u_credit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		// Id of the post being edited; it is sent as "mid" to both the fetch and the update
		// endpoint.
		cid = this.getIntent().getStringExtra("cid");
		load = (RelativeLayout) findViewById(R.id.editloading);
		addnonet = (RelativeLayout) findViewById(R.id.editnonet);

		msg_area = (EditText) findViewById(R.id.t_area);
		main_img = (LinearLayout) findViewById(R.id.main_img);
		msg_title = (EditText) findViewById(R.id.msg_title);
		msg_msg = (EditText) findViewById(R.id.msg_msg);
		msg_lxr = (EditText) findViewById(R.id.msg_lxr);
		msg_tel = (EditText) findViewById(R.id.msg_tel);
		msg_qq = (EditText) findViewById(R.id.msg_qq);

		// 获得账号和城市信息
		SharedPreferences citypreferences = getSharedPreferences("city",
				Context.MODE_PRIVATE);
		// Falls back to a single space, not an empty string, when no city has been stored.
		cityid = citypreferences.getString("cityid", " ");
		cityname = citypreferences.getString("cityname", " ");
		SharedPreferences userpreferences = getSharedPreferences("user",
				Context.MODE_PRIVATE);
		u_uid = userpreferences.getString("uid", "");
		u_username = userpreferences.getString("username", "");
		u_img = userpreferences.getString("img", "no");
		u_credit = userpreferences.getString("credit", "no");

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(this.TELEPHONY_SERVICE);
		// Sent as the "imei" field of the update request in send_msg.
		imei = tm.getDeviceId();// 获得手机ieme串号

		GridView imggridview = (GridView) findViewById(R.id.img_gridview);// 绑定grideview
		mydAdapter = new AddimgAdapter(EditActivity.this, img_list);
		imggridview.setAdapter(mydAdapter);
		imggridview.setOnItemClickListener(new imgItemClickListener());
		mLocClient = new LocationClient(this);
		// Only configures the client and registers its listener; no fix is requested until getgps
		// starts the client.
		GPS();// 定位
		// Starts the first load on a background thread; the form is filled later, when the handler
		// receives code 1.
		getdate();// 得到数据中的数据

	}

	/**
	 * Server-side names for image slots 0 to 4, filled by the submit thread and sent as img1 to
	 * img5.
	 */
	String msg_img0, msg_img1, msg_img2, msg_img3, msg_img4;// 图片地址变量
	// 图片点击时间
	class imgItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The item's hidden sid text becomes the tid extra; this local cid shadows the post-id
			// field of the same name.
			TextView c = (TextView) view.findViewById(R.id.sid);
			String cid = c.getText().toString();
			Intent mainIntent = new Intent(EditActivity.this,
					RotateActivity.class);
			mainIntent.putExtra("tid", "" + cid);
			// Request code 4 routes the returned path to the removal branch of onActivityResult.
			EditActivity.this.startActivityForResult(mainIntent, 4);
		}

	}

	/*
	 * 加载各个事件返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled result changes nothing, but the request code is still logged and super still
		// runs.
		if (resultCode == RESULT_CANCELED) {// 如果点击取消
		} else {
			switch (requestCode) {
			// The camera wrote its picture to zcf/temp because get_user_carmre passed that file as
			// EXTRA_OUTPUT; the file goes on to RotateActivity, whose result arrives as code 3.
			case 1:// 调用照相机
				File f = new File(Environment.getExternalStorageDirectory(),
						"zcf/temp");
				Intent mainIntent = new Intent(EditActivity.this,
						RotateActivity.class);
				mainIntent.setData(Uri.fromFile(f));
				mainIntent.putExtra("tid", "");
				startActivityForResult(mainIntent, 3);
				break;

			case 2:// 相册
				Intent mIntent = new Intent(this, RotateActivity.class);
				// The gallery returns the chosen image as the Intent's data Uri, which is handed
				// on unchanged.
				mIntent.setData(data.getData());
				mIntent.putExtra("tid", "");
				startActivityForResult(mIntent, 3);
				break;
			case 3:// 增加图片返回
				// The returned path is added as a local image (T2 empty), so the submit thread
				// will upload it instead of reusing a server name.
				String Result = data.getExtras().getString("result");
				main_img.setVisibility(View.VISIBLE);// 设置主图片底部的layout显示;
				Map<String, String> mp = new HashMap<String, String>();
				mp.put("T1", Result);
				mp.put("T2", "");
				mp.put("T3", "");
				img_list.add(mp);// 添加到list中
				mydAdapter.notifyDataSetChanged();
				nextImgNum++;
				break;
			case 4:// 删除图片返回
				String Results = data.getExtras().getString("result");
				main_img.setVisibility(View.VISIBLE);// 设置主图片底部的layout显示;
				for (int t = 0; t < img_list.size(); t++) {
					if (Results.equals(img_list.get(t).get("T1"))) {
						// Removes every entry whose T1 matches, and t-- revisits the index the
						// next element shifted into, so adjacent matches are not skipped.
						img_list.remove(t--);
						nextImgNum--;
					}
				}
				mydAdapter.notifyDataSetChanged();
				break;
			}
		}
		Log.i("city", requestCode + "");
		super.onActivityResult(requestCode, resultCode, data);
	}// 回调结束

	// 图片大于5张的提示
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				EditActivity.this);
		// Shown by popmenu when nextImgNum is above 5, that is, when five images are already
		// present.
		builder.setMessage("只能上传5张图片");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}

	protected void errdialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				EditActivity.this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}

	// 运行连接
	public void getdate() {
		new Thread() {
			public void run() {

				// Code 0 makes the handler show the loading layout before the request starts.
				myhandler.sendEmptyMessage(0);// 开始加载动画
				getmsg();

			}

		}.start();
	}

	// 连接地址获取信息
	public void getmsg() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("m_auth", "zlp");
			map.put("mid", cid);
			map.put("uid", u_uid);
			// Posts the auth value, post id and user id; if the call throws, or returns null so
			// that equals throws, the catch below sends -1.
			String data = HttpUtil.postUrl(Config.getmsgedit, map);
			Log.e("信息", data + "");
			if (data.equals("")) {
				myhandler.sendEmptyMessage(-2);// 没有查询到数据
			} else {
				// An empty body and a body getjson rejects both end as -2, "no data found".
				if (getjson(data)) {
					myhandler.sendEmptyMessage(1);
				} else {
					myhandler.sendEmptyMessage(-2);// 没有查询到数据
				}
			}
		} catch (Exception e) {
			myhandler.sendEmptyMessage(-1);// 获取数据失败
		}
	}

	String e_img, e_subject, e_content, e_lxr, e_tel, e_yxq, e_area, e_qq;

	public boolean getjson(String data) {// 解析信息
		try {

			// The reply must be a JSON array; an empty array is treated as "no such post".
			JSONArray listarray = new JSONArray(data);
			if (listarray.length() == 0)
				return false;// 没有该信息

			// Each element overwrites the same fields, so when the array has several posts the
			// last one is shown.
			for (int t = 0; t < listarray.length(); t++) {
				JSONObject items = listarray.getJSONObject(t);
				e_img = items.getString("img");
				e_subject = items.getString("subject");
				e_content = items.getString("content");
				e_lxr = items.getString("lxr");
				e_tel = items.getString("tel");
				e_area = items.getString("area");
				e_qq = items.getString("qq");

			}

		} catch (JSONException e) {
			// Also reached when any element lacks one of the seven keys, because getString throws
			// for a missing key.
			return false;
		}
		return true;
	}

	// 显示信息内容和图片
	public void setdate() {

		msg_title.setText(e_subject);
		msg_msg.setText(e_content);
		msg_tel.setText(e_tel);
		msg_lxr.setText(e_lxr);
		msg_qq.setText(e_qq);
		msg_area.setText(e_area);
		// img is a comma-separated list of server names; an empty string leaves img_list and
		// nextImgNum untouched.
		if (!e_img.equals("")) {
			String[] inimg = e_img.split(",");// 图片之间以逗号分隔
			// Walks backwards so that removing an entry never shifts an unvisited one; local
			// images added by the user are kept, so a refresh does not duplicate server images.
			for (int t = img_list.size() - 1; t >= 0; t--) {// 去掉上次载入的网络图片
				if (img_list.get(t).get("T2").equals("1")) {
					img_list.remove(t);
					nextImgNum--;
				}
			}
			for (int i = 0; i < inimg.length; i++) {
				Map<String, String> mp = new HashMap<String, String>();
				// For img "a.jpg,b.jpg" this adds two entries, with T1 photourl+"a.jpg", T2 "1"
				// and T3 "a.jpg", and so on, and nextImgNum rises by 2.
				mp.put("T1", Config.photourl + inimg[i]);// 显示的img路径
				mp.put("T2", "1");// 判断是否为网络图片的标签
				mp.put("T3", inimg[i]);// 记录网络图片的图片地址
				img_list.add(mp);
			}
			nextImgNum += inimg.length;// 已有的图片计入图片数
			main_img.setVisibility(View.VISIBLE);// 设置主图片底部的layout显示;
			mydAdapter.notifyDataSetChanged();// Adapter刷新
		}

	}

	// 后退时间
	public void getback(View v) {
		this.finish();
	}

	// 刷新时间
	public void getrefrsh(View v) {
		// Reloads the post; setdate then replaces the server images but keeps the user's local
		// additions.
		getdate();
	}

	// 加载图片的popmen
	public void popmenu(View v) {
		// With four images nextImgNum is 5 and the menu opens; after a fifth image it is 6 and
		// only the limit dialog appears.
		if (nextImgNum > 5) {// 大于5张图片
			dialog();
		} else {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(this.LAYOUT_INFLATER_SERVICE);
			View views = inflater.inflate(R.layout.pop_menu_img, null);

			WindowManager windowManager = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			Button pz = (Button) views.findViewById(R.id.btn_pz);
			Button tk = (Button) views.findViewById(R.id.btn_tk);
			Button qx = (Button) views.findViewById(R.id.btn_cancel);
			// Full screen width; the height given here is overridden on the next line by
			// wrap-content.
			popupWindow = new PopupWindow(views, screenWidth, 300);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			// Focusable and outside-touchable, so a tap outside or the back key closes the menu.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pop_menu_bg));
			popupWindow.setAnimationStyle(R.style.AnimBottom);
			popupWindow.showAtLocation(v, Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);

			qx.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			pz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					get_user_carmre(v);
				}
			});

			tk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					get_gallery(v);
				}
			});

		}

	}

	// 调用系统相机
	public void get_user_carmre(View v) {
		// The full-size picture goes to zcf/temp on external storage, and onActivityResult reads
		// it back from the same path for request code 1.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						"zcf/temp")));
		startActivityForResult(intent, 1);
	}

	// 调用图库
	public void get_gallery(View v) {

		// An ACTION_PICK limited to images in external media; the picked Uri comes back under
		// request code 2.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 2);

	}

	// 判断返回的handle
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// Codes: 0 loading, 1 loaded, -1 request failed, -2 no data, -3 upload or update
				// failed, 2 uploading, 3 update accepted.
				switch (msg.what) {
				case 0:// 开始动画
					load.setVisibility(View.VISIBLE);
					addnonet.setVisibility(View.GONE);
					break;

				case 1:// 更新页面
					load.setVisibility(View.GONE);
					addnonet.setVisibility(View.GONE);
					// Must run here and not on the worker thread, because setdate touches views
					// and the adapter.
					setdate();

					break;

				case -1:// 联接数据库失败
					load.setVisibility(View.GONE);
					addnonet.setVisibility(View.VISIBLE);
					// The no-network layout shown here holds the refresh control that calls
					// getrefrsh.
					Toast.makeText(EditActivity.this, "获取数据失败", 2000).show();

					break;

				case -2:// 数据库中没有返回的数据
					load.setVisibility(View.GONE);
					addnonet.setVisibility(View.VISIBLE);
					Toast.makeText(EditActivity.this, "没有查询到数据", 2000).show();

					break;
				case -3:// 修改失败
					load.setVisibility(View.GONE);
					// Hides both layouts and leaves the form as it was, so the user can try again.
					addnonet.setVisibility(View.GONE);
					Toast.makeText(EditActivity.this, "发送失败", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:// 正在上传图片
					Toast.makeText(EditActivity.this, "正在上传图片",
							Toast.LENGTH_SHORT).show();

					break;
				case 3:
					// After a successful update it opens the user's post list; this activity is
					// not finished.
					Intent mainIntent = new Intent(EditActivity.this,
							UsermsgActivity.class);
					EditActivity.this.startActivity(mainIntent);
					Toast.makeText(EditActivity.this, "发送成功,请等待审核",
							Toast.LENGTH_LONG).show();
					break;

				}
			}
			super.handleMessage(msg);
		}
	};

	public void addmsg(View v) {

		final String title = msg_title.getText().toString();
		final String msg = msg_msg.getText().toString();
		final String tel = msg_tel.getText().toString();
		final String lxr = msg_lxr.getText().toString();
		if (title.equals("") || msg.equals("") || tel.equals("")
				|| lxr.equals("")) {
			errdialog("必填内容不能为空");
		} else {
			// Only the length is checked: exactly 11 characters, with no check on digits.
			if (tel.length() != 11) {
				errdialog("联系电话错误");
			} else {

				new Thread() {
					public void run() {
						myhandler.sendEmptyMessage(0);
						// Reset on every submit so that names from an earlier attempt cannot be
						// sent again.
						msg_img0 = msg_img1 = msg_img2 = msg_img3 = msg_img4 = null;// 清除上次的图片地址
						// nextImgNum above 1 means img_list holds at least one image.
						if (nextImgNum > 1) {// 判断是否有图片,如果有,则上传图片

							myhandler.sendEmptyMessage(2);
							// Only the first five entries fill slots; server images reuse their
							// stored name (T3), and local ones are uploaded from T1.
							for (int t = 0; t < img_list.size(); t++) {
								if (t == 0) {
									if (img_list.get(t).get("T2").equals("1")) {
										msg_img0 = img_list.get(t).get("T3");
									} else {
										msg_img0 = uploadFile(img_list.get(t)
												.get("T1"));
									}
								} else if (t == 1) {
									if (img_list.get(t).get("T2").equals("1")) {
										msg_img1 = img_list.get(t).get("T3");
									} else {
										msg_img1 = uploadFile(img_list.get(t)
												.get("T1"));
									}
								} else if (t == 2) {
									if (img_list.get(t).get("T2").equals("1")) {
										msg_img2 = img_list.get(t).get("T3");
									} else {
										msg_img2 = uploadFile(img_list.get(t)
												.get("T1"));
									}
								} else if (t == 3) {
									if (img_list.get(t).get("T2").equals("1")) {
										msg_img3 = img_list.get(t).get("T3");
									} else {
										msg_img3 = uploadFile(img_list.get(t)
												.get("T1"));
									}
								} else if (t == 4) {
									if (img_list.get(t).get("T2").equals("1")) {
										msg_img4 = img_list.get(t).get("T3");
									} else {
										msg_img4 = uploadFile(img_list.get(t)
												.get("T1"));
									}
								}
							}// 图片上传结束
							// With three images this checks only msg_img0 to msg_img2, so the
							// unused slots 3 and 4 being null does not count as a failure.
							if (Arrays.asList(msg_img0, msg_img1, msg_img2, msg_img3, msg_img4)
									.subList(0, Math.min(img_list.size(), 5)).contains(null)) {
								myhandler.sendEmptyMessage(-3);// 图片上传失败
								return;
							}
						}
						// 发送信息
						if (send_msg()) {
							myhandler.sendEmptyMessage(3);
						} else {
							myhandler.sendEmptyMessage(-3);
						}

					}

				}.start();
			}
		}
	}

	// 修改信息

	public boolean send_msg() {
		String title = msg_title.getText().toString();
		String msg = msg_msg.getText().toString();
		String tel = msg_tel.getText().toString();
		String lxr = msg_lxr.getText().toString();
		String qq = msg_qq.getText().toString();
		String area = msg_area.getText().toString();

		Map<String, String> map = new HashMap<String, String>();
		// Every field is sent on each update; email is always empty, and the image slots left
		// without an image are null.
		map.put("m_auth", "zlp");
		map.put("imei", imei);
		map.put("uid", u_uid);
		map.put("mid", cid);
		map.put("title", title);
		map.put("msg", msg);
		map.put("tel", tel);
		map.put("lxr", lxr);
		map.put("qq", qq);
		map.put("email", "");
		map.put("area", area);
		map.put("img1", msg_img0);
		map.put("img2", msg_img1);
		map.put("img3", msg_img2);
		map.put("img4", msg_img3);
		map.put("img5", msg_img4);

		try {
			String data = HttpUtil.postUrl(Config.updatemsg, map);
			Log.i("修改信息", data + "");
			// Only a body of exactly "ok" counts as success; any other reply or an I/O exception
			// returns false.
			if (data.equals("ok")) {

				return true;

			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return false;
	}

	// 上传图片
	public static String uploadFile(String filename) {
		String result = null;
		// A new random boundary for each call, so the delimiter cannot come from earlier requests.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		String urlServer = Config.uploadimg + "?m_auth=zlp";

		// The file read is not the given path but a file under zcf on external storage whose name
		// is the path's hash code as a decimal string.
		String filenames = filename.hashCode() + "";

		String myfilename = Environment.getExternalStorageDirectory()
				+ "/zcf/" + filenames;
		File file = new File(myfilename);
		try {
			URL url = new URL(urlServer);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10 * 1000); // 读取超时时间
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true); // 允许输入
			conn.setDoOutput(true); // 允许输出
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8"); // 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);

			if (file != null) {
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());
				StringBuffer sb = new StringBuffer();

				// Body layout: "--boundary", the part headers with field name uploadfile, a blank
				// line, the raw file bytes, a CRLF, then "--boundary--".
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				/**
				 * 这里重点注意。name里面的值为服务端需要key，只有这个key才可以得到对应的文件
				 */
				sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				// Copies the file in 1 KB chunks, writing only the len bytes each read returns.
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.write(LINE_END.getBytes());
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
						.getBytes();
				dos.write(end_data);
				dos.flush();
				// The status code is only logged; the body is read even for an error status, and
				// getInputStream throws for most error codes, which ends in the catch.
				int res = conn.getResponseCode();
				Log.e("文件上传", "response code:" + res);
				InputStream input = conn.getInputStream();
				StringBuffer sb1 = new StringBuffer();
				int ss;
				while ((ss = input.read()) != -1) {
					sb1.append((char) ss);
				}
				// The whole response body becomes the image's server name, which the caller sends
				// back in send_msg.
				result = sb1.toString();

				Log.e("文件上传", "result : " + result);
				return result;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Still null when the URL or any I/O step failed, and the submit thread reports that as
		// -3.
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates; the field is then nulled, which getgps checks before using the
		// client.
		mLocClient.stop();
		mLocClient = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
		AlertDialog dialog = builder.show();
		dialog.dismiss();

	}

	// 获得GPS地址信息
	public void getgps(View v) {
		// Toggles the client: a running client is stopped, and a stopped one is started and asked
		// for a fix.
		if (mLocClient != null) {
			if (mLocClient.isStarted()) {
				mLocClient.stop();
			} else {
				mLocClient.start();
				mLocClient.requestLocation();
			}
		}
	}

	// 定位
	private void GPS() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		/*
		 * CoorType 坐标类型
		 * gcj02是国测局加密的地址，bd09ll是百度加密的地址，bd09是百度加密米制坐标
		 */
		option.setCoorType("bd09ll");
		// "all" asks for a full address, which onReceiveLocation reads through getAddrStr.
		option.setAddrType("all");
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setProdName("LocationDemo");
		// While started, the client repeats the fix every 3000 ms until the listener stops it.
		option.setScanSpan(3000);// 定时定位，每隔3秒钟定位一次
		mLocClient.setLocOption(option);// 设置定位设置
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null)
					return;
				// A result whose address is the literal string "null" is ignored and updates go
				// on; the first real address fills the area field and stops the client.
				if (!location.getAddrStr().equals("null")) {
					msg_area.setText(location.getAddrStr());
					mLocClient.stop();
				}

			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
	}

}
