/*
 * Binds a list of string maps to two kinds of row. A row whose cid value is AD shows an image and
 * three texts from list_img. Any other row shows subject, time, content, cid, mid and a review
 * status from pl_item. getView builds a holder or reuses the one stored in the view's tag, then
 * fills it from the row map; images are fetched through the adapter's ImageLoader.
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

public class PlAdapter extends BaseAdapter {
	final int VIEW_TYPE = 3;
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	private LayoutInflater mInflater;

	private List<Map<String, String>> listData;
	
	
	ImageLoader imageLoader;
private Context context;
	public PlAdapter(Context context,List<Map<String, String>> listData) {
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
		// Each row map needs a non-null cid value. The type chosen here also decides which holder
		// class getView expects in a recycled view's tag.
		if (listData.get(position).get("cid").equals("AD")) {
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
		// The count is two because getItemViewType returns only 0 or 1. The list recycles views
		// per type, so a convertView passed back has the same type as the row, and the tag casts
		// below hold.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ADHolder adholder = null;
		int type = getItemViewType(position);
		// A holder is made once per inflated view and kept in its tag, so later binds skip the
		// findViewById lookups.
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
				convertView = mInflater.inflate(R.layout.pl_item, null); // 为每一个Item填充布局
				holder.name = (TextView) convertView.findViewById(R.id.subject);
				holder.time = (TextView) convertView.findViewById(R.id.intime);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.cid = (TextView) convertView.findViewById(R.id.cid);
				holder.zt = (TextView) convertView.findViewById(R.id.zt);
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
			// The ImageLoader loads the img URL into the view; T1 to T3 are passed to setText as
			// they are.
			imageLoader.DisplayImage(listData.get(position).get("img"), adholder.img);
			adholder.T1.setText(listData.get(position).get("T1"));
			adholder.T2.setText(listData.get(position).get("T2"));
			adholder.T3.setText(listData.get(position).get("T3"));
			break;
		case TYPE_2:
			// The keys subject, time, cid, mid, content and sh must all be present, because
			// toString is called on each value.
			holder.name.setText(listData.get(position).get("subject").toString());
			holder.time.setText(listData.get(position).get("time").toString());
			holder.cid.setText(listData.get(position).get("cid").toString());
			holder.mid.setText(listData.get(position).get("mid").toString());
			holder.content.setText(listData.get(position).get("content").toString());
			// An sh value of 1 clears the status text; any other value shows the not-reviewed
			// label.
			if (!listData.get(position).get("sh").toString().equals("1")) {
				holder.zt.setText("未审核");
			} else {
				holder.zt.setText("");
			}
			break;
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		ImageView T0;
		TextView name;
		TextView zt;
		TextView cid;
		TextView time;
		TextView mid;
		TextView content;
	}

	public class ADHolder {
		TextView T1;
		TextView T2;
		TextView T3;
		ImageView img;
	}
}
