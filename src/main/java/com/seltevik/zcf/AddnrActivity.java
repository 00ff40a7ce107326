/*
 * Lets a user write a listing under the category passed in the launching Intent, attach up to five
 * photos, choose an area and post it. onCreate fills the form from saved preferences and the
 * phone, sets up location, then getarea loads the area names for the saved city on a worker
 * thread, from a file cache or the network. Photos come from the camera or gallery and pass
 * through RotateActivity. Their returned paths are kept in img_list, and nextImgNum tracks their
 * count. addmsg checks the form, then on a worker thread uploads each image with uploadFile before
 * send_msg posts the fields and the upload results. Worker threads report back by sending integer
 * codes to myhandler.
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
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.seltevik.utils.AddimgAdapter;
import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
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
import org.json.JSONObject;

public class AddnrActivity extends Activity{

	private RelativeLayout addloading;
	private RelativeLayout addnonet;
	ArrayAdapter adapter;
	/**
	 * title is shown in the header; tid is the category id, posted as the class field of the
	 * listing.
	 */
	String title,tid;
	private TextView titlename,t_area;
	EditText msg_title,msg_msg,msg_lxr,msg_tel,msg_qq,msg_email,msg_yxq;
	Spinner flclass,area;
	/**
	 * cityid filters the area list in getjson and is posted as city; imei, u_uid and u_username
	 * are posted with every listing.
	 */
	String cityid,cityname,cid,sid,u_uid,u_username,u_img,u_credit,imei;
	LinearLayout main_img;
	String sx="";
	/**
	 * Holds the image count plus one, so it starts at 1 with no images. Add results increment it
	 * and remove results decrement it. nextImgNum>5 means five images are already attached, and
	 * nextImgNum>1 means at least one is.
	 */
	int nextImgNum=1;
	private ArrayList<String> area_list;
	/**
	 * Each entry maps the key T1 to an image path returned by RotateActivity; list order decides
	 * which img field each upload fills.
	 */
	List<Map<String, String>> img_list = new ArrayList<Map<String, String>>();
	AddimgAdapter mydAdapter;
	/**
	 * Hold the uploadFile results for list positions 0 to 4, posted as img1 to img5.
	 */
	String msg_img0,msg_img1,msg_img2,msg_img3,msg_img4;
	
	/**
	 * Stores the raw area JSON under the key area, so a later getarea call can skip the network.
	 */
	ConfigCache txtfileCache;
	
	ImageView img,img0,img1,img2,img3,img4;

	private PopupWindow popupWindow;
	ImageButton gpsButton;
	
	private LocationClient mLocClient;
	private Vibrator mVibrator01 = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnr);
		
		title = this.getIntent().getStringExtra("title");//上页面（主页）传来的一级分类ID和标题
		tid=getIntent().getStringExtra("tid");
		addloading = (RelativeLayout) findViewById(R.id.addloading);
		addnonet = (RelativeLayout) findViewById(R.id.addnonet);
		titlename = (TextView) findViewById(R.id.main_title);
		t_area = (TextView) findViewById(R.id.t_area);
		main_img=(LinearLayout) findViewById(R.id.main_img);
		titlename.setText("" + title);
		msg_title=(EditText) findViewById(R.id.msg_title);
		msg_msg=(EditText) findViewById(R.id.msg_msg);
		msg_lxr=(EditText) findViewById(R.id.msg_lxr);
		msg_tel=(EditText) findViewById(R.id.msg_tel);
		msg_qq=(EditText) findViewById(R.id.msg_qq);
		msg_yxq=(EditText) findViewById(R.id.msg_yxq);
		gpsButton=(ImageButton)findViewById(R.id.gpsButton);
		
		GridView imggridview = (GridView) findViewById(R.id.img_gridview);
		mydAdapter = new AddimgAdapter(AddnrActivity.this, img_list);
		imggridview.setAdapter(mydAdapter);
		
		imggridview.setOnItemClickListener(new imgItemClickListener());
		SharedPreferences citypreferences = AddnrActivity.this.getSharedPreferences("city",Context.MODE_PRIVATE);
		// With no saved city this is a single space, so getjson then keeps only areas whose cityid
		// is that same string.
		cityid = citypreferences.getString("cityid", " ");
		cityname = citypreferences.getString("cityname", " ");
		txtfileCache=new ConfigCache(this);
		area_list =new ArrayList<String>();
			area = (Spinner) findViewById(R.id.area);
			SharedPreferences userpreferences = AddnrActivity.this.getSharedPreferences("user",Context.MODE_PRIVATE);
			u_uid = userpreferences.getString("uid", "");
			u_username = userpreferences.getString("username", "");
			u_img = userpreferences.getString("img", "no");
			u_credit = userpreferences.getString("credit", "no");
			TelephonyManager tm = (TelephonyManager) this .getSystemService(TELEPHONY_SERVICE);  
			imei= tm.getDeviceId();
			String NativePhoneNumber=tm.getLine1Number();
			String yesnember;
		      // Strips a leading +86 or 86 from the SIM number so a mainland number fits the
		      // 11-character check in addmsg; for example +8613800000000 becomes 13800000000. A
		      // null number leaves the field empty.
		      if(NativePhoneNumber==null){
		    	  yesnember="";
		      }else if(NativePhoneNumber.indexOf("+86")==0){
		    	  yesnember=NativePhoneNumber.substring(3);
		      }else if(NativePhoneNumber.indexOf("86")==0){
		    	  yesnember=NativePhoneNumber.substring(2);
		      }else{
		    	  yesnember=NativePhoneNumber;
		      }
		      msg_tel.setText(yesnember);
			// Created before GPS(), which configures it and registers the listener; locating only
			// begins when getgps starts it.
			mLocClient = new LocationClient(this); 
			GPS();
			// Runs on its own thread; the spinner only appears once myhandler receives code 1.
			getarea();
	}
	 private void Iniarealist() {
			// Wraps area_list itself, so getjson must have filled it first; called from myhandler
			// on the UI thread after code 1.
			adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,area_list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			area.setAdapter(adapter);
			area.setOnItemSelectedListener(new SpinnerSelectedListener());
			area.setVisibility(View.VISIBLE);
		}
	public void getarea(){
		new Thread() {
			public void run() {
				// Code 0 shows the loading overlay before any cache or network work starts.
				myhandler.sendEmptyMessage(0);
				try {
					// A cached copy short-circuits the network call. Only a missing cache falls
					// through to loadData().
					String cacheConfigString = txtfileCache.getUrlCache("area", 25200);
					if (cacheConfigString != null) {
						if(getjson(cacheConfigString)){
							myhandler.sendEmptyMessage(1);
						}else{
							myhandler.sendEmptyMessage(-1);
						}
					} else {
						loadData();
					} 
				} catch (Exception e) {
					// An exception here is only logged, and no result code is sent to the handler.
					Log.i("缓存文件", ""+e.toString());
					e.printStackTrace();
				}
			};
		}.start();
	}
	/**
	 * Runs on the getarea thread. Only a response that getjson parses is written to the cache, so
	 * bad data is fetched again on the next call. A null response sends -1; a transport error
	 * sends -2.
	 */
	public void loadData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "YOUR_AUTH_KEY");
		try {
			//得到json数据
			String data = HttpUtil.postUrl(Config.getarea, map);//通过网络链接
			if (data != null) {
				if(getjson(data)){
					myhandler.sendEmptyMessage(1);
					txtfileCache.setUrlCache("area", data);
				}else{
					myhandler.sendEmptyMessage(-1);
				}
			} else {
				myhandler.sendEmptyMessage(-1);
			}
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city", ""+e.toString() );
		} catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city", ""+e.toString() );
		}

	}
	/**
	 * Reads a JSON array of objects with cityid and areaname and appends the names whose cityid
	 * equals the saved one; for example [{cityid:5,areaname:A},{cityid:6,areaname:B}] with cityid
	 * 5 adds only A. It returns true even when nothing matches, and false on any parse error,
	 * including a missing key. Each call appends, so names from an earlier call stay.
	 */
	public boolean getjson(String data) {
		try {
			JSONArray listarray = new JSONArray(data);
			for (int i = 0; i < listarray.length(); i++) {
				JSONObject items = listarray.getJSONObject(i);//只获取一条信息
				//将cityid与返回的城市id匹配,相同便加入列表
				if(items.getString("cityid").equals(cityid)){
					area_list.add(""+items.getString("areaname"));
				}
			}
		
			return true;
			
		} catch (org.json.JSONException e) {
			return false;
		}
	}
	public void popmenu(View v){
		
		// nextImgNum>5 means five images are already attached, so the limit dialog is shown instead
		// of the picker.
		if(nextImgNum>5){
			dialog();
		}else{
			View views = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_menu_img,null);
	        WindowManager windowManager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
	        int screenWidth = windowManager.getDefaultDisplay().getWidth();
			Button pz = (Button) views.findViewById(R.id.btn_pz);
			Button tk = (Button) views.findViewById(R.id.btn_tk);
			Button qx = (Button) views.findViewById(R.id.btn_cancel);
	        // The 300 height is replaced by WRAP_CONTENT on the next line, so the menu spans the
	        // screen width and fits its buttons.
	        popupWindow = new PopupWindow(views,screenWidth,300);
	        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);  
	        popupWindow.setFocusable(true);
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_menu_bg));
	        //设置动画效果
	        popupWindow.setAnimationStyle(R.style.AnimBottom);
	        popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			//返回模块定义
			 qx.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
	        });
			//拍照
			 pz.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						get_user_carmre(v);
					}
		        });	
			//相册
			 tk.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						get_gallery(v);
					}
		        });	
		}
        
	}
	
	/**
	 * Asks the camera app to write the photo to zcf/temp on external storage. Request 1 in
	 * onActivityResult reads that same fixed path, so each capture replaces the previous temp
	 * file.
	 */
	public void get_user_carmre(View v) 
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 下面这句指定调用相机拍照后的照片存储的路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zcf/temp")));   //将拍取的照片保存到指定路径 
	    startActivityForResult(intent, 1);
	}
	
	public void get_gallery(View v) {
		// Request 2: the picked image's content URI comes back as the data of the result Intent.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		startActivityForResult(intent, 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result skips every case, so nothing is added or removed; super is still
		// called below.
		if (resultCode != RESULT_CANCELED) {
		switch (requestCode) {
		case 1:
			File f = new File(Environment.getExternalStorageDirectory(), "zcf/temp"); 
			// Camera and gallery images both go to RotateActivity with an empty tid. Its result
			// comes back as request 3, with the path under the result extra.
			Intent mainIntent = new Intent(this, RotateActivity.class);
			mainIntent.setData(Uri.fromFile(f));
			mainIntent.putExtra("tid", "");
			startActivityForResult(mainIntent, 3);
			break;
		case 2:
			Intent mIntent = new Intent(this,RotateActivity.class);
			mIntent.setData(data.getData());  
			mIntent.putExtra("tid", "");
			startActivityForResult(mIntent, 3);
			break;
		case 3:
			String Result=data.getExtras().getString("result"); //得到新Activity 关闭后返回的数据
			main_img.setVisibility(View.VISIBLE);//增加图片寄存放效果！慎用
			Map<String, String> mp = new HashMap<String, String>();
			mp.put("T1", Result);
			// Adds the path as a new grid entry; the nextImgNum increment below keeps the count in
			// step.
			img_list.add(mp);
			// 更新GridView
			mydAdapter.notifyDataSetChanged();
			nextImgNum++;
			break;
		// Removes every entry whose "T1" equals the returned path, and lowers the count nextImgNum by
		// one for each.
		case 4:
			String Results=data.getExtras().getString("result"); //得到新Activity 关闭后返回的数据
			main_img.setVisibility(View.VISIBLE);//增加图片寄存放效果！慎用
			// The t-- after remove checks again the index the next entry shifted into, so matching
			// entries that sit next to each other are all removed.
			for(int t=0;t<img_list.size();t++){
				if(Results.equals(img_list.get(t).get("T1"))){
					img_list.remove(t--);
					nextImgNum--;
				}
			}
			mydAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		}
		Log.i("city", ""+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	public void getback(View v) {
		finish();
	}
	
	/**
	 * Runs on the UI thread. Title, message, phone and contact must be non-empty and the phone
	 * exactly 11 characters before the worker starts; for example 12345 shows an error dialog and
	 * no thread runs.
	 */
	public void addmsg(View v) {
		String title=msg_title.getText().toString();
		String msg=msg_msg.getText().toString();
		String tel=msg_tel.getText().toString();
		String lxr=msg_lxr.getText().toString();
		if(title.equals("")||msg.equals("")||tel.equals("")||lxr.equals("")){
			errdialog("必填内容不能为空");
		}else{
			if(tel.length()!=11){
				errdialog("联系电话错误");
			}else{
				new Thread() {
					public void run() {
						myhandler.sendEmptyMessage(0);
						msg_img0=msg_img1=msg_img2=msg_img3=msg_img4=null;//清除上次的上传结果
						// nextImgNum>1 means at least one image is attached, so the uploads run before
						// the form post.
						if(nextImgNum>1){
							myhandler.sendEmptyMessage(2);
							// Upload t fills msg_imgT; entries past index 4 are not uploaded.
							for(int t=0;t<img_list.size();t++){//循环上传图片
								
									if(t==0){
										msg_img0=uploadFile(img_list.get(t).get("T1"));
									}else if(t==1){
										msg_img1=uploadFile(img_list.get(t).get("T1"));
									}else if(t==2){
										msg_img2=uploadFile(img_list.get(t).get("T1"));
									}else if(t==3){
										msg_img3=uploadFile(img_list.get(t).get("T1"));
									}else if(t==4){
										msg_img4=uploadFile(img_list.get(t).get("T1"));
									}
							}
							// A failed upload (null) stops the post, reported as -3.
							if(Arrays.asList(msg_img0,msg_img1,msg_img2,msg_img3,msg_img4).subList(0,Math.min(img_list.size(),5)).contains(null)){
								myhandler.sendEmptyMessage(-3);
								return;
							}
						}
						// Reached with no images, or after every upload returned a value; true
						// sends code 3 and false sends -3.
						if(send_msg()){
							myhandler.sendEmptyMessage(3);
						}else{
							myhandler.sendEmptyMessage(-3);
						}
					};
				}.start();	
			}
		}
		
	}
	
	/**
	 * Blocking; called from the addmsg worker. Reads the form fields and t_area, which holds the
	 * spinner choice or a located address, whichever was set last, and posts them with the device
	 * and user ids. Returns true only when the response body is exactly ok. Any other body or an
	 * I/O error returns false.
	 */
	public boolean send_msg(){
		String title=msg_title.getText().toString();
		String msg=msg_msg.getText().toString();
		String tel=msg_tel.getText().toString();
		String lxr=msg_lxr.getText().toString();
		String qq=msg_qq.getText().toString();
		String area=t_area.getText().toString();
		String yxq=msg_yxq.getText().toString();
		Map<String, String> map = new HashMap<String, String>();
		map.put("m_auth", "YOUR_AUTH_KEY");
		map.put("imei", imei);
		map.put("uid", u_uid);
		map.put("username", u_username);
		map.put("city", cityid);
		map.put("class", tid);
		map.put("title", title);
		map.put("msg", msg);
		map.put("tel", tel);
		map.put("lxr", lxr);
		map.put("qq", qq);
		map.put("email", "");
		map.put("area", area);
		map.put("yxq", yxq);
		
		// A slot with no image holds null here.
		map.put("img1", msg_img0);
		map.put("img2", msg_img1);
		map.put("img3", msg_img2);
		map.put("img4", msg_img3);
		map.put("img5", msg_img4);
		try {
			String data = HttpUtil.postUrl(Config.sendmsg, map);
			Log.i("发布信息", ""+data);
			if(data.equals("ok")){
				return true;
			}else{
				return false;
			}
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	
	//gird单击监听
	class imgItemClickListener implements AdapterView.OnItemClickListener  {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Each grid cell carries its image path in the sid TextView. It is passed as tid, so
			// the result comes back as request 4 and the matching entries are removed.
			TextView c = (TextView) view.findViewById(R.id.sid);
			String cid = c.getText().toString();//获得点击的图片路径
			Intent mainIntent=new Intent(AddnrActivity.this,RotateActivity.class);
			mainIntent.putExtra("tid",""+cid);    
			startActivityForResult(mainIntent, 4);
		}
		
	}
	
	//信息弹出框
			protected void dialog() {    
				// Shown by popmenu once five images are attached; the button needs no action
				// because the dialog closes on its own.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				builder.setMessage("只能上传5张图片");  
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();    
				} 
			//错误弹出信息
			protected void errdialog(String msg) {    
				// Shows the message from a failed addmsg check, with a button that only closes the
				// dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				builder.setMessage(msg);  
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();    
				} 
      //用于上传图片--------------------------------------------------------------
	 public static String uploadFile(String filename) {
		 String result = null;
         // A random UUID as boundary makes it unlikely that the separator also appears inside the
         // file bytes.
         String BOUNDARY = UUID.randomUUID().toString(); // 边界标识   随机生成  
         String PREFIX = "--" , LINE_END = "\r\n";  
         String CONTENT_TYPE = "multipart/form-data"; // 内容类型
         String urlServer=Config.uploadimg+"?m_auth=YOUR_AUTH_KEY";
         // For example a path whose String.hashCode() is -42 maps to zcf/-42. The name depends
         // only on the string, so the same path always maps to the same file.
         String filenames=String.valueOf(filename.hashCode());
         String myfilename = Environment.getExternalStorageDirectory()+"/zcf/"+filenames;
         //要上传的文件  
         File file = new File(myfilename);  //选取文件
         try {
 			URL url = new URL(urlServer);
 			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
 			conn.setReadTimeout(10 * 1000); // 读取超时为10秒 
 	        conn.setConnectTimeout(10 * 1000); // 超时为10秒 
 	        conn.setDoInput(true); // 允许输入	
 			conn.setDoOutput(true);
 			conn.setUseCaches(false);
 			conn.setRequestMethod("POST");
 			conn.setRequestProperty("Charset", "utf-8");//设置编码
 			conn.setRequestProperty("connection", "keep-alive"); //维持长连接  
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);  
	        if(file!=null)  
	        {  
	            /** 
	             * 当文件不为空，把文件包装并且上传 
	             */  
	            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());  
	            StringBuffer sb = new StringBuffer();  
	            sb.append(PREFIX);  
	            sb.append(BOUNDARY);  
	            sb.append(LINE_END);  	 
	            /** 
	             * 这里重点注意：name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件 
	             */  
	            sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\""+file.getName()+"\""+LINE_END);   
	            sb.append("Content-Type: application/octet-stream; charset="+"utf-8"+LINE_END);    
	            sb.append(LINE_END);  
	            // Body order: part header with a blank line, the file in 1024-byte chunks, a CRLF,
	            // then the closing boundary that ends with --.
	            dos.write(sb.toString().getBytes());  
	            InputStream is = new FileInputStream(file);  
	            byte[] bytes = new byte[1024];  
	            int len = 0;  
	            while((len=is.read(bytes))!=-1)  
	            {  
	                dos.write(bytes, 0, len);  
	            }  
	            is.close();  
	            dos.write(LINE_END.getBytes());  
	            byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();  
	            dos.write(end_data);  
	            dos.flush();    
	            /** 
	             * 获取响应码  200=成功 
	             * 当响应成功，获取响应的流   
	             */  
	            int res = conn.getResponseCode(); 
	            Log.e("文件上传", "response code:"+res);  
	            InputStream input =  conn.getInputStream();  
	            StringBuffer sb1= new StringBuffer();  
	            int ss ;  
	            // Each byte is cast to a char, so only single-byte text comes back unchanged.
	            while((ss=input.read())!=-1)  
	            {  
	                sb1.append((char)ss);  
	            }  
	            result = sb1.toString();  
	            Log.e("文件上传", "result : "+ result);  
	           
	        }
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
	        }
		return result;
	 }
	 
	 class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Copies the chosen area name into t_area, which send_msg posts as area.
			t_area.setText(area_list.get(position));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			t_area.setText(area_list.get(0));//默认选择第一个
		}
		}
	 
	 
	 
	 /**
	  * Toggles locating: a running client is stopped; otherwise it is started with an immediate
	  * request. The listener also stops it after the first usable address.
	  */
	 public void getgps(View v){
		 if(mLocClient!=null){
				if (mLocClient.isStarted())
				{
				    //调用LocationClient的stop()方法停止定位
					mLocClient.stop();
				}
				else
			    {
			    	//调用LocationClient的start()方法，便可发起定位请求
			    	mLocClient.start();
			    	mLocClient.requestLocation();
			    }
			}		 
	 }
	 private void GPS(){
		// 定位SDK
			LocationClientOption option = new LocationClientOption();
			// 打开GPS
			option.setOpenGps(true);
			// 设置坐标类型
			option.setCoorType("bd09ll");
			option.setAddrType("all");// 返回的定位结果包含地址信息
			option.setPriority(LocationClientOption.NetWorkFirst);// 设置网络优先的定位方式
			option.setProdName("LocationDemo"); // 设置产品线名称
			// 设置定时定位的时间间隔。单位毫秒
			option.setScanSpan(3000);
			mLocClient.setLocOption(option);
		// 定位监听（仅初始化时使用一次）
			BDLocationListener myListener = new BDLocationListener() {
				
				// 接收异步返回的定位结果，参数是BDLocation类型参数
					@Override
					public void onReceiveLocation(BDLocation location) {
						if (location != null) {
							// 没有地址信息时不处理
							if(location.getAddrStr().equals("null")){
								return;
							}
							else{
								t_area.setText(location.getAddrStr());// 获取地址
								// Stopping after the first address means a spinner choice made
								// later is not overwritten by a new fix.
								mLocClient.stop();
							}
						}
					}
					public void onReceivePoi(BDLocation location) {
					}
			};
			mLocClient.registerLocationListener(myListener);// 注册监听函数
	 }

	 protected void onDestroy() {
			super.onDestroy();
			
			// Stops location updates before the client reference is dropped.
			mLocClient.stop();
			mLocClient = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.show();
			dialog.dismiss();
	 }
	 
		/**
		 * Created on the UI thread, so every view change from the worker threads goes through
		 * these codes. 0 shows loading, 1 builds the area spinner, 2 starts uploads and 3 is
		 * success. -1 is bad data, -2 a network error and -3 a failed upload or post.
		 */
		Handler myhandler = new Handler() {
			public void handleMessage(Message msg) {
				if(!Thread.currentThread().isInterrupted()){
					switch(msg.what){
					case -3:
						// Hides the loading overlay and reports a failed upload or post.
						addloading.setVisibility(View.VISIBLE);
						addloading.setVisibility(View.GONE);
						Toast.makeText(AddnrActivity.this,"发送失败", Toast.LENGTH_SHORT).show();
						break;
					case -2:
						addloading.setVisibility(View.VISIBLE);
						addloading.setVisibility(View.GONE);
						Toast.makeText(AddnrActivity.this,"网络不给力", Toast.LENGTH_SHORT).show();
						break;
					case -1:
						addloading.setVisibility(View.GONE);
						Toast.makeText(AddnrActivity.this,"获取数据失败", Toast.LENGTH_SHORT).show();
						break;
					case 0:
							addnonet.setVisibility(View.GONE);//网络错误
							addloading.setVisibility(View.VISIBLE);//加载中进度条
						break;
					case 1:
						Iniarealist();
						addloading.setVisibility(View.GONE);
						break;
					case 2:
						Toast.makeText(AddnrActivity.this,"正在上传图片", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						// Success opens MainActivity and shows a long toast.
						Intent mainIntent=new Intent(AddnrActivity.this,MainActivity.class);
						AddnrActivity.this.startActivity(mainIntent);
						Toast.makeText(AddnrActivity.this,"发送成功,请等待审核", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	
}
