/*
 * Binds a list of string maps to two kinds of row, keyed on id. An id of AD gives a list_img row
 * with an image and three texts. Any other id gives an sc_item row showing title, time, id and
 * mid. New views get a holder stored in their tag, and recycled views of the same type return that
 * holder for rebinding.
 */
package com.seltevik.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevik.zcf.R;

import java.util.List;
import java.util.Map;

public class ScAdapter extends BaseAdapter {
	final int VIEW_TYPE = 3;
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	private LayoutInflater mInflater;

	private List<Map<String, String>> listData;
	
	
	ImageLoader imageLoader;
private Context context;
	public ScAdapter(Context context,List<Map<String, String>> listData) {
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
		// Each row map needs a non-null id. For ordinary rows, the same id value is later shown in
		// the cid view.
		if (listData.get(position).get("id").equals("AD")) {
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
		// Two types, matching the values 0 and 1 that getItemViewType can return; this keeps each
		// recycled view paired with the holder class its tag holds.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ADHolder adholder = null;
		int type = getItemViewType(position);
		// Views are inflated and their holders tagged only here. A recycled view skips both steps
		// and has its cached holder refilled below.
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
				convertView = mInflater.inflate(R.layout.sc_item, null); // 为每一个Item填充布局
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.intime);
				holder.cid = (TextView) convertView.findViewById(R.id.cid);
				holder.mid = (TextView) convertView.findViewById(R.id.mid);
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
			// The ImageLoader loads the img URL into the image view; the three texts come from the
			// T1 to T3 keys.
			imageLoader.DisplayImage(listData.get(position).get("img"), adholder.img);
			adholder.T1.setText(listData.get(position).get("T1"));
			adholder.T2.setText(listData.get(position).get("T2"));
			adholder.T3.setText(listData.get(position).get("T3"));
			break;
		case TYPE_2:
			// The keys title, time, id and mid must all be present, because toString is called on
			// each value.
			holder.name.setText(listData.get(position).get("title").toString());
			holder.time.setText(listData.get(position).get("time").toString());
			holder.cid.setText(listData.get(position).get("id").toString());
			holder.mid.setText(listData.get(position).get("mid").toString());
			
			break;
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		ImageView T0;
		TextView name; // 标题
		TextView zt;
		TextView time;
		TextView mid;
		TextView T6;
		TextView cid;
		
	}

	public class ADHolder {
		TextView T1;
		TextView T2;
		TextView T3;
		ImageView img;
	}
}
