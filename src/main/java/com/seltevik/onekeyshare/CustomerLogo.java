/*
 * Plain holder pairing a label, click listener and logo bitmap.
 */
package com.seltevik.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public String label;

	public View.OnClickListener listener;

	public Bitmap logo;
}
