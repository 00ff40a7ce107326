/*
 * Stores server answer texts as UTF-8 files named by key in a "config" folder inside the app's
 * cache directory. Callers read a cached text with getUrlCache, which takes a maximum age, and
 * write one with setUrlCache. clear deletes every stored answer.
 */
package com.seltevik.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文本缓存: the answer texts of the server, one file per key in the app's cache folder.
 */
public class ConfigCache {
	private File dir;

	public ConfigCache(Context context) {
		dir = new File(context.getCacheDir(), "config");
		dir.mkdirs();
	}

	private File file(String key) {
		return new File(dir, key);
	}

	/**
	 * Text last stored under key while younger than age minutes; at any age when age is 0; else
	 * null.
	 */
	public String getUrlCache(String key, int age) {
		File f = file(key);
		if (!f.exists())
			return null;
		// The age check uses the file's modification time. For example, age 30 rejects any file
		// written more than 1,800,000 ms ago; any age of 0 or below skips the check.
		if (age > 0
				&& System.currentTimeMillis() - f.lastModified() > age * 60000L)
			return null;
		try {
			return HttpUtil.readText(new FileInputStream(f));
		} catch (IOException e) {
			return null;
		}
	}

	public void setUrlCache(String key, String text) {
		if (text == null)
			return;
		try {
			// Recreated here in case the folder was removed after construction, since
			// FileOutputStream does not create parent folders.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file(key));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		// listFiles returns null when the folder is missing or unreadable, so clear then does
		// nothing.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
