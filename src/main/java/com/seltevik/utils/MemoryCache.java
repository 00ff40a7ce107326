/*
 * Keeps decoded pictures by url in one static map shared by all instances. The map is ordered by
 * access, so put can evict from the least recently used end until the total byte size fits an
 * eighth of the maximum heap.
 */
package com.seltevik.utils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存缓存: decoded pictures by url, shared by every ImageLoader, the least recently used ones
 * dropped past a size limit.
 */
public class MemoryCache {
	private static final Map<String, Bitmap> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true));
	/**
	 * Sum of sizeOf over all entries, updated only while holding the cache lock.
	 */
	private static long size = 0;
	/**
	 * For example, a 64 MB heap limit gives 8 MB.
	 */
	private static final long limit = Runtime.getRuntime().maxMemory() / 8;

	public Bitmap get(String id) {
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		synchronized (cache) {
			Bitmap old = cache.put(id, bitmap);
			if (old != null)
				size -= sizeOf(old);
			size += sizeOf(bitmap);
			Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
			// Eviction starts at the oldest entry and can remove the picture just added if that
			// picture alone exceeds the limit.
			while (size > limit && it.hasNext()) {
				size -= sizeOf(it.next().getValue());
				it.remove();
			}
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
			size = 0;
		}
	}

	private static long sizeOf(Bitmap bitmap) {
		return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
