/*
 * Adapts a list of maps to a grid of picked pictures. For each cell, getView reads the "T1" value,
 * writes it into the sid text view and hands it to ImageLoader as the picture's url. When
 * ImageLoader is given the "T1" key it looks for a file named by the key's hashCode in FileCache,
 * so a picture saved under that key shows without a download.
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

/**
 * 已选图片的网格: each cell shows the picture of "T1" and keeps that key in its sid text.
 */
public class AddimgAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> listData;
	/**
	 * One loader per adapter; its memory cache is static and shared with every other loader.
	 */
	ImageLoader imageLoader;

	public AddimgAdapter(Context context, List<Map<String, String>> listData) {
		mInflater = LayoutInflater.from(context);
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled cell already carries its ViewHolder in its tag, so the findViewById lookups
		// run only once per inflated cell.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.addimg_list, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.sid = (TextView) convertView.findViewById(R.id.sid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String key = listData.get(position).get("T1");
		holder.sid.setText(key);
		// The same ImageView can be reused for another row; ImageLoader keeps only the last url
		// given for a view, so a late result for the old row is not shown.
		imageLoader.DisplayImage(key, holder.img);
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		TextView sid;
	}
}
