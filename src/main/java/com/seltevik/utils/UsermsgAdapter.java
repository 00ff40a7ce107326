/*
 * Binds a list of string maps to two kinds of row, chosen by whether mid is AD. AD rows show an
 * image and three texts. Other rows show subject, class name, expiry time, city, a review badge
 * and mid from usermsg_item. getView inflates and tags a holder for new views, reuses the tag for
 * recycled ones, then fills the holder from the row map.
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

public class UsermsgAdapter extends BaseAdapter {
	final int VIEW_TYPE = 3;
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	private LayoutInflater mInflater;

	private List<Map<String, String>> listData;
	
	
	ImageLoader imageLoader;
private Context context;
	public UsermsgAdapter(Context context,List<Map<String, String>> listData) {
		this.mInflater = LayoutInflater.from(context);
		this.listData = listData;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Each row map needs a non-null mid. For ordinary rows, the same value is later shown in
		// the T6 view.
		if (listData.get(position).get("mid").equals("AD")) {
			return TYPE_1;
		}else
		{
			return TYPE_2;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	@Override
	public int getViewTypeCount() {
		// Two types, matching the values 0 and 1 that getItemViewType returns, so recycled views
		// keep the holder class their type needs.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ADHolder adholder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_1:
				adholder = new ADHolder();
				convertView = mInflater.inflate(R.layout.list_img, null);
				adholder.img = (ImageView) convertView
						.findViewById(R.id.list_image);
				adholder.T1 = (TextView) convertView.findViewById(R.id.T1);
				adholder.T2 = (TextView) convertView.findViewById(R.id.T2);
				adholder.T3 = (TextView) convertView.findViewById(R.id.T3);

				convertView.setTag(adholder);
				break;
			case TYPE_2:
				holder = new ViewHolder();
				// The holder's fields T1 to T6 are bound to the title, classname, dqtime, mycity,
				// sh and mid views; T0 is the image view.
				convertView = mInflater.inflate(R.layout.usermsg_item, null); // 为每一个Item填充布局
				holder.T0 = (ImageView) convertView.findViewById(R.id.T0);
				holder.T1 = (TextView) convertView.findViewById(R.id.title);
				holder.T2 = (TextView) convertView.findViewById(R.id.classname);
				holder.T3 = (TextView) convertView.findViewById(R.id.dqtime);
				holder.T4 = (TextView) convertView.findViewById(R.id.mycity);
				holder.T5 = (TextView) convertView.findViewById(R.id.sh);
				holder.T6 = (TextView) convertView.findViewById(R.id.mid);
				convertView.setTag(holder);
				break;
			}

		} else {
			switch (type) {
			case TYPE_1:
				adholder = (ADHolder) convertView.getTag();
				break;
			case TYPE_2:
				holder = (ViewHolder) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case TYPE_1:
			imageLoader.DisplayImage(listData.get(position).get("img"), adholder.img);
			adholder.T1.setText(listData.get(position).get("T1"));
			adholder.T2.setText(listData.get(position).get("T2"));
			adholder.T3.setText(listData.get(position).get("T3"));
			break;
		case TYPE_2:
			// subject is passed as is, while classname, time and cityname must be present because
			// toString is called on them.
			holder.T1.setText(listData.get(position).get("subject"));
			holder.T2.setText(""+listData.get(position).get("classname").toString());
			// The time value is shown after an expiry-time label.
			holder.T3.setText("过期时间："+listData.get(position).get("time").toString());
			holder.T4.setText(""+listData.get(position).get("cityname").toString());
			// An sh value of 1 shows the passed label on a green background; any other value shows
			// the not-passed label on dark red.
			if (listData.get(position).get("sh").toString().equals("1")) {
				holder.T5.setText(" 通过 ");holder.T5.setBackgroundColor(Color.parseColor("#49ba04"));
			}else {
				holder.T5.setText(" 未通过 ");holder.T5.setBackgroundColor(Color.parseColor("#990000"));
			}
			
			holder.T6.setText(listData.get(position).get("mid").toString());
			break;
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		ImageView T0;
		TextView T1;
		TextView T2;
		TextView T3;
		TextView T4;
		TextView T5;
		TextView T6;
	}

	public class ADHolder {
		TextView T1;
		TextView T2;
		TextView T3;
		ImageView img;
	}
}
