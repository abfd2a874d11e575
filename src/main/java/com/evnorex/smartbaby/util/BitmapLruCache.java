/*
 * Adapts Android's LruCache to Volley's ImageCache, keyed by image URL and sized in bitmap bytes.
 */
package com.evnorex.smartbaby.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley ImageLoader用的图片内存缓存（LRU）。remove(String)来自LruCache，用于清掉某张图片。
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	/**
	 * @param maxSize 缓存的最大字节数（按图片占用的内存计算）
	 */
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Bytes per row times rows: a 100×100 ARGB_8888 bitmap counts 400×100 = 40000 toward
		// maxSize.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
