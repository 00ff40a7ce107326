/*
 * Binds a list of string maps to list rows of two kinds: rows whose "mid" value is "AD" use an ad
 * layout with an image and three texts, and every other row uses a post layout showing title,
 * class, top flag, city, status, red flag and mid. getView first asks getItemViewType for the
 * row's kind, then inflates a new row view or reuses a recycled one along with its holder, and
 * then fills that holder from the row's map. Images are loaded through one ImageLoader, created in
 * the constructor and shared by all rows.
 */
package com.seltevik.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevik.zcf.R;

import java.util.List;
import java.util.Map;

public class UserzdAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference, not copied, and each row map is read by key on every
     * getView call.
     */
    private List<Map<String, String>> listData;
    private LayoutInflater mInflater;
    private Context context;
    ImageLoader imageLoader; 
    /**
     * VIEW_TYPE minus one gives the two types getItemViewType can return (0 and 1). It never
     * returns TYPE_3.
     */
    final int VIEW_TYPE = 3;
    final int TYPE_1 = 0;
    final int TYPE_2 = 1;
    final int TYPE_3 = 2;

	public UserzdAdapter(Context context, List<Map<String,String>> listData) {

        mInflater = LayoutInflater.from(context);
        this.listData = listData;
        imageLoader=new ImageLoader(context);
	}

	public int getCount() {
		return listData.size();
	}
	
	public Object getItem(int position) {
		return listData.get(position);
	}
	
	public long getItemId(int id) {
		return 0;
	}
	
    public int getItemViewType(int position) {
        // 来判断显示哪个布局
        // Rows whose "mid" is exactly "AD" use the ad layout (TYPE_1) and every other row uses the
        // post layout (TYPE_2). Every row must carry a non-null "mid", or this call throws.
        return listData.get(position).get("mid").equals("AD")?TYPE_1:TYPE_2;
    }
    
    @Override
	public boolean isEnabled(int position){  
        return super.isEnabled(position);  
    }  

    @Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType returns: 3 - 1 = 2, so ListView keeps one
        // recycle pool per layout and does not hand an ad view to a post row.
        return VIEW_TYPE - 1;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
        int type = getItemViewType(position);
		ViewHolder holder = null;
		ADHolder adholder = null;
		switch (type) {
        case TYPE_1:
        	//广告
            if (convertView == null) {
            	adholder = new ADHolder();
                convertView = mInflater.inflate(R.layout.list_img, null);
                adholder.img = (ImageView) convertView.findViewById(R.id.list_image);
                adholder.T1 = (TextView) convertView.findViewById(R.id.T1);
                adholder.T2 = (TextView) convertView.findViewById(R.id.T2);
                adholder.T3 = (TextView) convertView.findViewById(R.id.T3);
                convertView.setTag(adholder);
            }else {
            	// The cast holds because recycled views are kept apart by view type, so a reused
            	// TYPE_1 view carries the ADHolder tag set when it was first inflated.
            	adholder = (ADHolder) convertView.getTag();
            }
            break;
        case TYPE_2:
        	//帖子
            if (convertView == null) {
            	// New post rows look up their views once and store them in the tag, so later reuse
            	// skips findViewById.
            	holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.userzd_item, null);
	            holder.T0=(ImageView) convertView.findViewById(R.id.T0);
	            holder.T1 = (TextView) convertView.findViewById(R.id.title);
	            holder.T2 = (TextView) convertView.findViewById(R.id.classname);
	            holder.T3 = (TextView) convertView.findViewById(R.id.istop);
	            holder.T4 = (TextView) convertView.findViewById(R.id.mycity);
	            holder.T5 = (TextView) convertView.findViewById(R.id.sh);
	            holder.T6 = (TextView) convertView.findViewById(R.id.isred);
	            holder.T7 = (TextView) convertView.findViewById(R.id.mid);
	            convertView.setTag(holder);
            }else {
            	holder = (ViewHolder) convertView.getTag();
            }
            break;
        case TYPE_3:
        	break;
        }
		switch (type) {
        case TYPE_1:
    	    // Hands the "img" value and the target view to the shared ImageLoader. The three texts
    	    // come straight from keys T1, T2 and T3.
    	    imageLoader.DisplayImage(listData.get(position).get("img"),
			adholder.img);
		    adholder.T1.setText(listData.get(position).get("T1"));
		    adholder.T2.setText(listData.get(position).get("T2"));
		    adholder.T3.setText(listData.get(position).get("T3"));
            break;
        case TYPE_2:
        	holder.T1.setText(listData.get(position).get("subject"));
        	// Here classname, istop, cityname, sh and isred are dereferenced with toString, so a
        	// row missing any of these keys throws NullPointerException. "subject" is passed as it
        	// is.
        	holder.T2.setText(""+listData.get(position).get("classname").toString());
        	// The label is a prefix followed by the raw value: for example, istop "1" shows as
        	// 置顶1.
        	holder.T3.setText("置顶"+listData.get(position).get("istop").toString());
        	holder.T4.setText(""+listData.get(position).get("cityname").toString());
        	// Only the exact string "1" counts as active and shows 正常 on the first background
        	// color. Any other value, for example "0", shows 停止 on the second.
        	if (listData.get(position).get("sh").toString().equals("1")) {
        		holder.T5.setText(" 正常 ");
        		holder.T5.setBackgroundColor(Color.parseColor("#49ba04"));
			}else {
				holder.T5.setText(" 停止 ");
                holder.T5.setBackgroundColor(Color.parseColor("#990000"));
			}
        	holder.T6.setText("套红"+listData.get(position).get("isred").toString());
        	holder.T7.setText(listData.get(position).get("mid").toString());
            break;
        case TYPE_3:
            break;
        }
        return convertView;
	}
	
	
	  /**
	   * Caches the post row's views for TYPE_2 rows, stored as the row view's tag.
	   */
	  private static class ViewHolder {
		ImageView T0;
		TextView T1;
	    TextView T2;
	    TextView T3;
	    TextView T4;
	    TextView T5;
	    TextView T6;
	    TextView T7;
	    ImageView img;  
	  }

	  /**
	   * Counterpart for ad rows, stored as the tag of TYPE_1 row views.
	   */
	  public class ADHolder{
		TextView T1;
	    TextView T2;
	    TextView T3;
	    ImageView img;  
	  }

}
