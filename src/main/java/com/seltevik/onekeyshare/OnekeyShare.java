/*
 * Builds one ShareSDK share and runs it. The set methods fill a single ShareParams object, and
 * setNotification fills the icon and title of the picker. show lists the platforms that
 * ShareSDK.getPlatformList returns in a dialog and registers this object as the listener of the
 * platform the user taps. It then shares the params. Success and error callbacks come back to
 * onComplete and onError, which post a toast to the main thread using the context kept by show.
 */
package com.seltevik.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.seltevik.zcf.R;

import java.util.HashMap;

/**
 * 一键分享。Collects the share values, lets the user pick one of the platforms ShareSDK offers and
 * toasts the outcome of the share.
 */
public class OnekeyShare implements PlatformActionListener {

	/**
	 * Passed to the platform only when a dialog item is tapped, so setters called after show but
	 * before the tap still reach the share.
	 */
	private Platform.ShareParams params = new Platform.ShareParams();
	private int notifyIcon;
	private String notifyTitle;
	private Context context;
	/**
	 * Bound to the main looper, so toasts run on the UI thread whichever thread the platform
	 * reports from.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/** 关闭sso授权. The ShareSDK stand-in authorizes nothing, so there is nothing to turn off. */
	public void disableSSOWhenAuthorize() {
	}

	/** Icon and title of the platform picker. */
	public void setNotification(int icon, String title) {
		notifyIcon = icon;
		notifyTitle = title;
	}

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		params.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		params.setText(text);
	}

	public void setImagePath(String imagePath) {
		params.setImagePath(imagePath);
	}

	public void setImageUrl(String imageUrl) {
		params.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		params.setUrl(url);
	}

	public void setComment(String comment) {
		params.setComment(comment);
	}

	public void setSite(String site) {
		params.setSite(site);
	}

	public void setSiteUrl(String siteUrl) {
		params.setSiteUrl(siteUrl);
	}

	/**
	 * The context must be kept before anything else, because toast uses it later; a callback can
	 * only arrive after this has run.
	 */
	public void show(Context context) {
		this.context = context;
		final Platform[] platforms = ShareSDK.getPlatformList(context);
		// Built in the same order as platforms, so the dialog's index "which" picks the matching
		// Platform with no lookup.
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context).setIcon(notifyIcon).setTitle(notifyTitle)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Platform platform = platforms[which];
						// Registered before share, so the result of this share reaches onComplete
						// or onError of this object.
						platform.setPlatformActionListener(OnekeyShare.this);
						platform.share(params);
					}
				}).show();
	}

	// The platform may report from any thread, so the toast is posted to the UI thread.
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		toast(R.string.share_completed);
	}

	public void onError(Platform platform, int action, Throwable t) {
		toast(R.string.share_failed);
	}

	/**
	 * Both outcomes go through here; the string resource is looked up inside the posted runnable,
	 * on the main thread.
	 */
	private void toast(final int resId) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
