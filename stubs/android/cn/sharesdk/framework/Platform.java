/*
 * Stand-in for the ShareSDK library's cn.sharesdk.framework.Platform (one sharing platform).
 * This is a plain stand-in, not that library: share() sends nothing anywhere. It completes the
 * share with the params it is given when they have a text or a title, else reports an error.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_SHARE = 9;

	private String name;
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Reports back on the calling thread; the result map holds the shared values. */
	public void share(ShareParams params) {
		if (listener == null) {
			return;
		}
		// Success here rests only on a non-empty text or title; the library hands the share to the
		// platform and reports that platform's outcome.
		if (has(params, "text") || has(params, "title")) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>(params.values));
		} else {
			listener.onError(this, ACTION_SHARE, new Throwable("nothing to share"));
		}
	}

	private static boolean has(ShareParams params, String key) {
		Object value = params.values.get(key);
		return value != null && !value.toString().equals("");
	}

	/** The values of one share, kept by name. */
	public static class ShareParams {
		private HashMap<String, Object> values = new HashMap<String, Object>();

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setImagePath(String imagePath) {
			values.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setComment(String comment) {
			values.put("comment", comment);
		}

		public void setSite(String site) {
			values.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			values.put("siteUrl", siteUrl);
		}
	}
}
