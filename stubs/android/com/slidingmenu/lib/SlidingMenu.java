/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu, a sliding side menu).
 * This is a plain stand-in, not that library: it offers only the members MainActivity calls.
 * The menu is laid over the left of the content and shown or hidden by toggle(); there is no
 * sliding animation, no shadow, no fade and no touch dragging.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Extends FrameLayout, where the library's SlidingMenu is a RelativeLayout.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private FrameLayout menuFrame;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		// Taps on the open menu stay in the menu and do not reach the content below it.
		menuFrame.setClickable(true);
		menuFrame.setVisibility(View.GONE);
		addView(menuFrame, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Only LEFT exists here; the menu is always on the left. */
	public void setMode(int mode) {
	}

	/** No touch dragging in this stand-in; the menu opens and closes through toggle(). */
	public void setTouchModeAbove(int mode) {
	}

	/** No shadow in this stand-in. */
	public void setShadowWidthRes(int resId) {
	}

	/** No shadow in this stand-in. */
	public void setShadowDrawable(int resId) {
	}

	/** No fade in this stand-in. */
	public void setFadeDegree(float degree) {
	}

	/** The part of the content left visible at the right of the open menu. */
	public void setBehindOffsetRes(int resId) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menuFrame.getLayoutParams();
		lp.rightMargin = getResources().getDimensionPixelSize(resId);
		menuFrame.setLayoutParams(lp);
	}

	/**
	 * Only SLIDING_CONTENT is offered: the activity's content view is moved out of
	 * android.R.id.content into this view, under the menu, and this view takes its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		addView(content, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
	}

	public void toggle() {
		if (menuFrame.getVisibility() == View.VISIBLE) {
			menuFrame.setVisibility(View.GONE);
		} else {
			menuFrame.setVisibility(View.VISIBLE);
		}
	}
}
