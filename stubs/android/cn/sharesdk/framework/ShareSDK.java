/*
 * Stand-in for the ShareSDK library (cn.sharesdk.framework.ShareSDK, a social sharing service).
 * This is a plain stand-in, not that library: it offers two platforms and talks to no service.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** Nothing to set up in this stand-in. */
	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList(Context context) {
		return new Platform[] { new Platform("ShortMessage"), new Platform("Email") };
	}
}
