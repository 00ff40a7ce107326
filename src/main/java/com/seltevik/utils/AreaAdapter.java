/*
 * Feeds a list or grid six fixed entries, each an icon paired with a text label. It matches the
 * companion menu adapter except for the sixth label.
 */
package com.seltevik.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevik.zcf.R;

public class AreaAdapter extends BaseAdapter {

	/**
	 * Icons and labels are matched by index. getCount reads this array, so texts needs at least as
	 * many entries.
	 */
	private Integer[] images = { R.drawable.fb, R.drawable.xx, R.drawable.zd,
			R.drawable.pl, R.drawable.sc, R.drawable.zx };

	private String[] texts = { "发布信息", "我的信息", "我的置顶", "我的评论", "我的收藏",
			"注销" };

	private LayoutInflater inflater;

	private Context context;

	public AreaAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
		context = activity;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Hands back the position itself, not a data object.
		return position;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = inflater.inflate(R.layout.app_list, null);
		ImageView iv = (ImageView) view.findViewById(R.id.T1);
		iv.setImageResource(images[position]);
		TextView textView = (TextView) view.findViewById(R.id.T2);
		textView.setText(texts[position]);
		return view;
	}

}
