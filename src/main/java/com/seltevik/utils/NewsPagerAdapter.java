/*
 * Pages of an ad carousel. instantiateItem inflates one page per picture, loads Config.imgurl plus
 * the picture name through ImageLoader, and makes a tap open the link with the same index in
 * WebActivity. destroyItem removes the page again, and isViewFromObject matches a page by its
 * view.
 */
package com.seltevik.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltevik.zcf.R;
import com.seltevik.zcf.WebActivity;

/**
 * 广告轮播: one page (news_top_item) per picture; a tap opens its link in WebActivity.
 */
public class NewsPagerAdapter extends PagerAdapter {
	private Context context;
	private String[] pictures;
	private String[] links;
	private LayoutInflater mInflater;
	ImageLoader imageLoader;

	public NewsPagerAdapter(Context context, String[] pictures, String[] links) {
		this.context = context;
		this.pictures = pictures;
		this.links = links;
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return pictures.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = mInflater.inflate(R.layout.news_top_item, null);
		ImageView img = (ImageView) view.findViewById(R.id.topimg);
		// The picture names are relative, so the base url is prefixed.
		imageLoader.DisplayImage(Config.imgurl + pictures[position], img);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, WebActivity.class);
				// links may be shorter than pictures; a page without a link passes an empty url
				// and does not throw.
				intent.putExtra("url", position < links.length ? links[position] : "");
				intent.putExtra("type", "web");
				intent.putExtra("title", "广告");
				context.startActivity(intent);
			}
		});
		// The pager needs the page added to the container and returned as the key that
		// isViewFromObject compares by identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
