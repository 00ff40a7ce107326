/*
 * Maps a picture url to a file in the zcf folder of external storage. The file's name is the url's
 * hashCode, so the same url always gives the same file. getFile is used by ImageLoader both to
 * find a cached picture and as the target of a download. clear removes only files whose names look
 * like such hashes.
 */
package com.seltevik.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外存缓存: picture files in the zcf folder of external storage, each named by its url's
 * hashCode. RotateActivity saves picked pictures there the same way (key "T<time>").
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(Environment.getExternalStorageDirectory(), "zcf");
		// The folder is used whenever it can be made, since RotateActivity and uploadFile use it
		// directly; the app's cache folder is the fallback.
		if (!cacheDir.exists() && !cacheDir.mkdirs())
			cacheDir = context.getCacheDir();
	}

	public File getFile(String url) {
		// The name can be negative, for example "-123456". Different urls with the same hashCode
		// share one file.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** Deletes the cached pictures (names made of a hashCode), not the other files of zcf. */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().matches("-?\\d+"))
					f.delete();
	}
}
