/*
 * Shows a fixed menu of nine posting categories and opens ClassActivity for the one the user taps.
 * onCreate reads the saved city from the "city" preferences, then binds the rows built by getData
 * to the add_menu_list row layout through a SimpleAdapter. The click listener reads the category
 * id and title back out of the tapped row's text views and passes them on, together with type
 * "add".
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltevik.utils.ConfigCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
发帖分类类别选择
*/
public class AddActivity extends Activity {
    Spinner flclass,area;
    String cityid,cityname,cid;
	ConfigCache txtfileCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		// 读取缓存中的当前城市
		SharedPreferences citypreferences=getSharedPreferences("city",Context.MODE_PRIVATE);
		// When no city has been saved, both values fall back to a single space rather than an
		// empty string.
		cityid=citypreferences.getString("cityid", " ");
		cityname=citypreferences.getString("cityname", " ");
        ListView menuList = (ListView) findViewById(R.id.add_menu_listView);
        // Keys T0, T1 and T2 map in order to the row views R.id.T0, R.id.T1 and R.id.T2. T0 holds
        // a drawable resource id, which SimpleAdapter shows as the image, while the T2 category id
        // is shown as text so the click handler can read it back.
        SimpleAdapter adapter = new SimpleAdapter(this, getData(),
        		R.layout.add_menu_list, new String[]{"T0", "T1","T2"},
                new int[]{R.id.T0, R.id.T1, R.id.T2});
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new listItemClickListener());
	}

	/**
	 * 分类菜单数据
	 */
    private List<Map<String, Object>> getData() {      
        // Each map is one menu row: icon resource, category label and category id as a string.
        // List order is screen order, and the ids are not in numeric order.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();      
        Map<String, Object> map = new HashMap<String, Object>();     
        map.put("T0", R.drawable.menu_estate);      
        map.put("T1", "房产信息");  
        map.put("T2", "54"); 
        list.add(map);     
        // A fresh map is made for each row, because the list holds a reference to every map added
        // to it.
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_zp);      
        map.put("T1", "招聘求职");
        map.put("T2", "55"); 
        list.add(map);    
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_wp);      
        map.put("T1", "物品交易");
        map.put("T2", "56"); 
        list.add(map);
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_car);      
        map.put("T1", "车辆信息");
        map.put("T2", "12"); 
        list.add(map);   
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_jy);      
        map.put("T1", "教育培训");
        map.put("T2", "17"); 
        list.add(map);
        
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_personal);      
        map.put("T1", "交友活动");  
        map.put("T2", "57"); 
        list.add(map);     
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_cw);      
        map.put("T1", "宠物信息");
        map.put("T2", "21"); 
        list.add(map);    
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_sh);      
        map.put("T1", "生活服务");
        map.put("T2", "24");
        list.add(map);   
        map = new HashMap<String, Object>();      
        map.put("T0", R.drawable.menu_sw);      
        map.put("T1", "商务服务");
        map.put("T2", "58");
        list.add(map);
        return list;
    }
    
    /**
     * Closes this screen. It takes a View so that it matches the signature of a click handler.
     */
    public void getback(View v) {
    	finish();
	}
    
    class listItemClickListener implements AdapterView.OnItemClickListener {	 
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        	// Values are taken from the tapped row's views, not from getData, so tapping the
        	// second row sends tid "55" and title 招聘求职.
        	TextView c = (TextView) view.findViewById(R.id.T2);
        	TextView t = (TextView) view.findViewById(R.id.T1);
        	String aid = c.getText().toString();
        	String aidtitle = t.getText().toString();
		    // ClassActivity is started without waiting for a result, and this activity stays
		    // underneath it.
		    Intent mainIntent = new Intent(AddActivity.this,ClassActivity.class);
	        mainIntent.putExtra("tid", ""+aid);
	        mainIntent.putExtra("title", ""+aidtitle);
	        mainIntent.putExtra("type", "add");
	        startActivity(mainIntent);
        }   
    }
    
}
