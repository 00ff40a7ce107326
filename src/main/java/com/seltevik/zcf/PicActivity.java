/*
 * Single screen with no state of its own: onCreate builds the picture's full address from the
 * intent extra and leaves fetching and display to an ImageLoader.
 */
package com.seltevik.zcf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.seltevik.utils.Config;
import com.seltevik.utils.ImageLoader;

/**
 * Shows one picture of an ad full size. The extra "img" is the picture's file name, loaded from
 * the same address ShowActivity shows it from.
 */
public class PicActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		ImageView pic = (ImageView) findViewById(R.id.pic);
		String img = getIntent().getStringExtra("img");
		// The loader gets this activity as its context, and nothing here keeps a reference to it
		// after onCreate returns.
		ImageLoader imageLoader = new ImageLoader(this);
		imageLoader.DisplayImage(Config.imgurl + img, pic);
	}
}
