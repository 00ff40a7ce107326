/*
 * Binds a list of string maps to rows of three kinds. A row whose T3 value is AD becomes a header
 * with a swipeable image pager. Position 1 can become a fixed dh_item row. Every other row fills
 * six views from the keys T1 to T6. getView first splits the row's T5 and T6 values into the v_img
 * and v_url fields, and getTopView and getwidth then read those fields to build the pager and size
 * its indicator bar.
 */
package com.seltevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.seltevik.zcf.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter {
	/**
	 * The three types match the values getItemViewType returns (0, 1 and 2); the list needs each
	 * type value to be below this count.
	 */
	final int VIEW_TYPE = 3;
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	private ViewPager pager;
	private List<Map<String, String>> listData;
	ImageLoader imageLoader;
	private Context context;
	private int intype; // 数据类型
	public ListAdapter(Context context, List<Map<String, String>> listData,
			int type) {
		this.mInflater = LayoutInflater.from(context);
		this.listData = listData;
		this.intype = type;
		this.context = context;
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
		// The AD test runs first, so an AD row at position 1 is still TYPE_1. Each row map needs a
		// non-null T3 value, or this call throws.
		if (listData.get(position).get("T3").equals("AD")) {
			return TYPE_1;
		} else if (position == 1) {
			return TYPE_3;
		} else {
			return TYPE_2;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE;
	}

	private View mTopView;
	private ImageView img;
	NewsPagerAdapter adapter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ViewPagerHolder viewadholder = null;
		int type = getItemViewType(position);
		// These are set on every call, before getTopView runs, because getTopView and getwidth
		// read these fields instead of taking arguments. T5 and T6 must be present in every row.
		v_img = listData.get(position).get("T5").toString().split(",");
		v_url = listData.get(position).get("T6").toString().split(",");
		if (type == TYPE_1) {
			if (convertView == null) {
				viewadholder = new ViewPagerHolder();
				Log.i("list___>>>>",
						"" + listData.get(position).get("T5").toString());
				// Only a fresh view builds a pager. A recycled TYPE_1 view is returned unchanged,
				// still showing the images of the row it was built for.
				convertView = getTopView(convertView);
				convertView.setTag(viewadholder);
			} else {
				viewadholder = (ViewPagerHolder) convertView.getTag();
			}
		} else if (type == TYPE_3 && intype == 1) {
			// This layout is used only when intype is 1; otherwise position 1 falls through to the
			// pulldown_item branch. It is inflated anew on each call without using convertView,
			// and no row data is bound to it.
			convertView = mInflater.inflate(R.layout.dh_item, null);
		} else {
			if (convertView == null) {
				// 每一个Item在填充数据的时候就可以理解成我们又重新写了一个屏幕
				holder = new ViewHolder(); // 初始化实例
				convertView = mInflater.inflate(R.layout.pulldown_item, null); // 为每一个Item填充布局
				holder.T0 = (ImageView) convertView.findViewById(R.id.T0);
				holder.T1 = (TextView) convertView.findViewById(R.id.T1);
				holder.T2 = (TextView) convertView.findViewById(R.id.T2);
				holder.T3 = (TextView) convertView.findViewById(R.id.T3);
				holder.T4 = (TextView) convertView.findViewById(R.id.T4);
				holder.T5 = (TextView) convertView.findViewById(R.id.T5);
				holder.T6 = (TextView) convertView.findViewById(R.id.T6);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// T1 is parsed as HTML, so markup in it is rendered; T2 to T6 are shown as plain text.
			Spanned text = Html.fromHtml(listData
					.get(position).get("T1"));
			holder.T1.setText(text);
			holder.T2.setText(listData.get(position).get("T2")
					.toString());
			holder.T3.setText(listData.get(position).get("T3")
					.toString());
			holder.T4.setText(listData.get(position).get("T4")
					.toString());
			holder.T5.setText(listData.get(position).get("T5")
					.toString());
			holder.T6.setText(listData.get(position).get("T6")
					.toString());
		}
		return convertView;
	}

	private String[] v_img;
	private String[] v_url;

	private View getTopView(View convertView) {
		View mTopView = mInflater.inflate(R.layout.list_img_new, null);
		pager = (ViewPager) mTopView.findViewById(R.id.news_vPager);
		RelativeLayout bs = (RelativeLayout) mTopView.findViewById(R.id.bs);

		adapter = new NewsPagerAdapter(context, v_img, v_url);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
		img = new ImageView(context);
		img.setBackgroundColor(Color.parseColor("#2b85cd"));
		// The indicator bar is one page-width wide and 10 pixels high. getwidth also stores that
		// width in movewidth for the listener.
		img.setLayoutParams(new ViewGroup.LayoutParams(getwidth(), 10));
		bs.addView(img);
		ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// With movewidth 240, selecting page 2 slides the bar from its previous left edge
				// (held in offset) to 480. It then saves 480 as offset for the next move.
				startLeft = movewidth * position;
				MoveBg.moveFrontBg(img, offset, startLeft, 0, 0);
				offset = startLeft;

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		pager.setOnPageChangeListener(pageChangeListener);
		return mTopView;
	}

	/**
	 * These fields are shared with the page-change listener: movewidth is the pixel width per
	 * page, and offset and startLeft are the bar's previous and new left edges.
	 */
	int movewidth;
	int offset;
	int startLeft;

	// 按广告数计算指示条宽度
	public int getwidth() {
		// Divides the screen width evenly among the images and drops any remainder. For example,
		// 1080 pixels over 4 images gives 270, and a single image gets the full width.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int t = 1;
		if (v_img.length > 0) {
			t = screenWidth / v_img.length;
		}
		Log.i("list___>>>>", "" + t);
		movewidth = t;
		return t;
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

	public class ViewPagerHolder {
		ViewPager pager;
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading. The static
	 * synchronized list is shared by every instance, so later loads of the same URI appear without
	 * animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
