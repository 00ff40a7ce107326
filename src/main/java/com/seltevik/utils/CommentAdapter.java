/*
 * Shows a list of string maps as comment rows, with rows marked as ads mixed in. getItemViewType
 * picks the row kind from each map's "cid" value. getView builds a view of that kind or reuses a
 * recycled one through its tag, then fills it from the map. Ad rows send their image to
 * ImageLoader. Comment rows show the author, time, cid and HTML content.
 */
package com.seltevik.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltevik.zcf.R;

import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {
	final int VIEW_TYPE = 3;
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Each map is one row. Comment rows read "author", "time", "cid" and "content", and ad rows
	 * read "img", "T1", "T2" and "T3".
	 */
	private List<Map<String, String>> listData;
	ImageLoader imageLoader;

	public CommentAdapter(Context context, List<Map<String, String>> listData) {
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
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row needs a non-null "cid". A map whose "cid" is "AD" becomes TYPE_1 (0), and any
		// other value becomes TYPE_2 (1).
		return listData.get(position).get("cid").equals("AD") ? TYPE_1 : TYPE_2;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
	
	@Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType returns. Those values are 0 and 1, so the
        // count is 2.
        return 2;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ADHolder adholder = null;
		int type = getItemViewType(position);
		// The list only recycles a view into a row of the same type. The holder kept in the tag
		// therefore always matches the cast below.
		if (convertView == null) {
			switch (type) {
			case TYPE_1:
				adholder = new ADHolder();
				convertView = mInflater.inflate(R.layout.list_img, null);
				adholder.img = (ImageView) convertView
						.findViewById(R.id.list_image);
				adholder.titleView = (TextView) convertView
						.findViewById(R.id.T1);
				adholder.subtitleView = (TextView) convertView
						.findViewById(R.id.T2);
				adholder.summaryView = (TextView) convertView
						.findViewById(R.id.T3);
				convertView.setTag(adholder);
				break;
			case TYPE_2:
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comment_item, null);
				holder.avatar = (ImageView) convertView.findViewById(R.id.T0);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.intime);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.cid = (TextView) convertView.findViewById(R.id.cid);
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
			imageLoader.DisplayImage(listData.get(position).get("img"),
					adholder.img);
			adholder.titleView.setText(listData.get(position).get("T1"));
			adholder.subtitleView.setText(listData.get(position).get("T2"));
			adholder.summaryView.setText(listData.get(position).get("T3"));
			break;
		case TYPE_2:
			// An empty author shows the placeholder name instead. A missing author key makes
			// toString fail.
			if (listData.get(position).get("author").toString().equals("")) {
				holder.name.setText("匿名");
			} else {
			holder.name.setText(listData.get(position).get("author").toString());
			}
			holder.time.setText(listData.get(position).get("time").toString());
			holder.cid.setText(listData.get(position).get("cid").toString());
			// Content is read as HTML, so its markup becomes styled text.
			Spanned text = Html.fromHtml(listData.get(position).get("content"));
			
			holder.content.setText(text);
			break;
		}
		return convertView;
	}

	/**
	 * Caches the child views of a comment row so they are not looked up again on reuse.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name, content, time, cid;
		ImageView img;
		TextView spareTextView1, spareTextView2;
	}

	/**
	 * Caches the child views of an ad row.
	 */
	public class ADHolder {
		TextView titleView;
		TextView subtitleView;
		TextView summaryView;
		ImageView img;
	}
}
