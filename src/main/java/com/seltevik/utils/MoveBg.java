/*
 * Plays a 200 ms translate animation on a view; fillAfter keeps the view drawn at the end point
 * when the animation finishes.
 */
package com.seltevik.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * 滑动指示条: slides a view from (startX, startY) to (toX, toY) and keeps it there.
 */
public class MoveBg {
	public static void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY, toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}
}
