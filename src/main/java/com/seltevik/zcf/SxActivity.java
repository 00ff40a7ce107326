/*
 * Shows a filter form whose visible rows depend on the "cid" extra, fills a spinner with area
 * names for the saved city, and returns the form's values to the caller as one comma-joined
 * string. getarea starts a worker thread that first asks ConfigCache for the "area" entry and
 * otherwise calls loadData to post to Config.getarea. Either path parses the text with getjson,
 * which appends matching names to area_list, then sends a code to myhandler. On code 1 the handler
 * binds area_list to the spinner, a selection copies the name into t_area, and addsx packs t_area
 * and the five text fields into the "result" extra with result code 12.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevik.utils.Config;
import com.seltevik.utils.ConfigCache;
import com.seltevik.utils.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SxActivity extends Activity{

	Spinner area;
	ArrayAdapter adapter;
	private ArrayList<String> area_list;
	EditText l_price,m_price,l_miax,m_miax,keyword;
	TextView t_area;
	ConfigCache txtfileCache;
	String cityid,cityname,cid;
	private RelativeLayout sxloading,sxnonet;
	LinearLayout sx_miax,sx_price;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sx);
		// The caller must supply the "cid" extra, since the checks below call equals on it.
		cid=getIntent().getStringExtra("cid");
		SharedPreferences citypreferences = getSharedPreferences("city", Context.MODE_PRIVATE);
    	// The default is a single space, so with no saved city getjson keeps only items whose
    	// "cityid" is exactly " ".
    	cityid = citypreferences.getString("cityid", " ");
    	cityname = citypreferences.getString("cityname", " ");
    	
    	sxloading = (RelativeLayout)findViewById(R.id.sxloading);
    	sxnonet = (RelativeLayout)findViewById(R.id.sxnonet);
    	sx_price=(LinearLayout)findViewById(R.id.sx_price);
    	sx_miax=(LinearLayout)findViewById(R.id.sx_miax);
    	
    	txtfileCache=new ConfigCache(this);
    	area_list=new ArrayList<String>();
		area=(Spinner)findViewById(R.id.area);
		l_price=(EditText)findViewById(R.id.l_price);
		m_price=(EditText)findViewById(R.id.m_price);
		l_miax=(EditText)findViewById(R.id.l_miax);
		m_miax=(EditText)findViewById(R.id.m_miax);
		keyword=(EditText)findViewById(R.id.keyword);
		t_area=(TextView)findViewById(R.id.t_area);
		
		// "54" shows both the miax and price rows; "55" and "12" show only the price row; any
		// other cid leaves both rows as the layout sets them.
		if(cid.equals("54")){
			sx_miax.setVisibility(View.VISIBLE);
			sx_price.setVisibility(View.VISIBLE);
		}else if(cid.equals("55")){
			sx_price.setVisibility(View.VISIBLE);
		}else if(cid.equals("12")){
			sx_price.setVisibility(View.VISIBLE);
		}
		
		getarea();
	}
	/**
	 * Codes sent by the worker thread: 0 shows the loading panel and hides the no-network panel, 1
	 * binds the loaded list, -1 reports a failed parse or empty response, and -2 reports a network
	 * exception from loadData.
	 */
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					sxnonet.setVisibility(View.GONE);
					sxloading.setVisibility(View.VISIBLE);
					break;
				case 1:
					Iniarealist();
					sxloading.setVisibility(View.GONE);
					break;
				case -1:
					sxloading.setVisibility(View.GONE);
					Toast.makeText(SxActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					break;
				case -2:
					sxloading.setVisibility(View.VISIBLE);
					sxloading.setVisibility(View.GONE);
					Toast.makeText(SxActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * The adapter wraps area_list itself, so this must run after getjson has filled the list.
	 * Attaching the listener also lets the first selection write t_area.
	 */
	private void Iniarealist() {
		adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, area_list);   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		area.setAdapter(adapter);
		area.setOnItemSelectedListener(new SpinnerSelectedListener());
		area.setVisibility(View.VISIBLE);
	}
	
	public void getarea(){
		new Thread() {
		public void run() {
			myhandler.sendEmptyMessage(0);
          	  try{
          		  // A null result means no usable cached copy, and only then does the code fall
          		  // through to the network fetch.
          		  String results = txtfileCache.getUrlCache("area",25200);
          		if(results!=null){
      				if(getjson(results)){
      					myhandler.sendEmptyMessage(1);
  	        		}else{
  	        			myhandler.sendEmptyMessage(-1);
  	        		}
      			}else{
      				// loadData runs on this same worker thread, so its blocking post stays off the
      				// UI thread.
      				loadData();
      			}
	          		
			}catch(Exception e){
				// Other exceptions, including any from the cache read, are only logged here and
				// send no handler code.
				Log.i("缓存文件", ""+e.toString());
				e.printStackTrace();
		}
       }
      }.start(); 
	}

	
	public void loadData(){
		Map<String, String> map = new HashMap<String, String>();
    	map.put("m_auth", "zlp");
    	try {
			String data = HttpUtil.postUrl(Config.getarea, map);
			if (data != null) {
				if(getjson(data)){
					myhandler.sendEmptyMessage(1);
		    		// The response is cached only after it parses, so later getarea calls can read
		    		// it back instead of posting again.
		    		txtfileCache.setUrlCache("area", data);
        		}else{
        			myhandler.sendEmptyMessage(-1);
        		}
			}else{
				myhandler.sendEmptyMessage(-1);
			}
		} catch (ClientProtocolException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city", ""+e.toString());
		}catch (IOException e) {
			myhandler.sendEmptyMessage(-2);
			Log.i("city", ""+e.toString());
		}
	}
	
	/**
	 * Expects a JSON array of objects that each have "cityid" and "areaname", and keeps the names
	 * whose cityid equals the saved one. For example,
	 * [{"cityid":"3","areaname":"A"},{"cityid":"5","areaname":"B"}] with cityid "3" adds only "A".
	 * A JSONException, such as a missing key partway through, returns false, and names added
	 * before it stay in area_list.
	 */
	public boolean getjson(String data){
		try{
			JSONArray listarray = new JSONArray(data);
			for(int t=0;t<listarray.length();t++){
	    		JSONObject items = listarray.getJSONObject(t);
	    		if(items.getString("cityid").equals(cityid)){
	    			area_list.add(""+items.getString("areaname"));
	    		}
	    	}
			return true;
		}catch(JSONException e){}
		return false;
	}
	
	/**
	 * The result has six fields in a fixed order: area, low price, high price, low miax, high miax
	 * and keyword. Empty fields leave adjacent commas, so area "X" with only a low price of "100"
	 * gives "X,100,,,,". A comma typed into a field shifts every later field.
	 */
	public void addsx(View v){
		CloseSoftInput(getCurrentFocus());
		String lprice=l_price.getText().toString();
		String mprice=m_price.getText().toString();
		String lmiax=l_miax.getText().toString();
		String mmiax=m_miax.getText().toString();
		String mkeyword=keyword.getText().toString();
		String tarea=t_area.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("result", tarea+","+lprice+","+mprice+","+lmiax+","+mmiax+","+mkeyword);
		setResult(12, intent);
		finish();
	}
	
	protected void CloseSoftInput(View view) {   
		// Does nothing when no view has focus or the view is not attached to a window.
		if(view != null && view.getWindowToken() != null) {   
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   
	     }   
	}
	
	public void getback(View v){
		finish();
	}

	private void getip(String msg){
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("提示").setMessage(msg)
		.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		dialog.show();
	}
	/**
	 * Spinner positions index straight into area_list because the adapter wraps that same list.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			t_area.setText(area_list.get(position));
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	}

}
