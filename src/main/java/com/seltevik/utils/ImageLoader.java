/*
 * Shows pictures in ImageViews. DisplayImage first tries the static MemoryCache and shows a result
 * found there right away. Otherwise it shows the placeholder and queues getBitmap on a shared pool
 * of four threads. getBitmap decodes the FileCache file, or downloads into it and decodes. The
 * result is cached in memory and posted to the main thread. Each view remembers only the last url
 * asked for it, so results for recycled views are dropped. Failures leave the placeholder.
 */
package com.seltevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.seltevik.zcf.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载: memory cache, then the file cache (zcf folder), then a download into the file cache;
 * a loading picture shows meanwhile and stays when the download fails.
 */
public class ImageLoader {
	private static final int STUB = R.drawable.pic_default;
	/**
	 * Target edge in pixels; decodeFile halves the sample size until one more halving would take
	 * either side below this.
	 */
	private static final int REQUIRED_SIZE = 300;
	/**
	 * Static, so all loaders share four download threads and extra requests wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	private MemoryCache memoryCache = new MemoryCache();
	private FileCache fileCache;
	/**
	 * Weak keys let views that are no longer used be collected; synchronized because worker
	 * threads read it while the main thread writes.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (url == null)
			url = "";
		// Recorded before any lookup, so it always reflects the newest request for this view.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(STUB);
		final String u = url;
		final ImageView iv = imageView;
		executor.submit(new Runnable() {
			public void run() {
				// Skipped before any disk or network work if the view has already been given
				// another url.
				if (!u.equals(imageViews.get(iv)))
					return;
				final Bitmap bmp = getBitmap(u);
				if (bmp == null)
					return;
				memoryCache.put(u, bmp);
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the main thread, since the view may have been
						// reassigned while decoding.
						if (u.equals(imageViews.get(iv)))
							iv.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	/** The picture from the file cache, else downloaded into it; null when neither works. */
	public Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		// A file that exists but does not decode also leads to a download that overwrites it.
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return null;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				os.write(buf, 0, n);
			os.close();
			is.close();
			conn.disconnect();
			return decodeFile(f);
		} catch (Exception e) {
			// A partly written file is removed, so the next call retries the download instead of
			// decoding a broken file.
			f.delete();
			return null;
		}
	}

	// 按尺寸缩小解码
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the size and allocates no pixels.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int scale = 1;
			// For example, 1600×1200: scale 1 → 2 (800, 600 both ≥ 300) → 4 (400, 300 both ≥ 300);
			// at 4, 200×150 fails, so it decodes at 400×300.
			while (o.outWidth / scale / 2 >= REQUIRED_SIZE
					&& o.outHeight / scale / 2 >= REQUIRED_SIZE)
				scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return b;
		} catch (Exception e) {
			return null;
		}
	}
}
