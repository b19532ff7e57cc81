package com.torbevio;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Implementation of an LRU image cache mechanism that caches {@link Bitmap}s.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	
	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();
	SoftReference<Bitmap> bitmapRef;
	static HashMap<String, SoftReference<Bitmap>> bitmapMap;
	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
		bitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Measure item size in bytes rather than units which is more practical for
	 * a bitmap cache.
	 */
	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Sizes are counted in bytes, so maxSize is a byte budget. A 100x100 ARGB_8888 bitmap has
		// 400 row bytes and counts as 40000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		// Soft references are checked first. A missing or cleared one falls back to the LRU.
		if (bitmapMap != null) {
			bitmapRef = bitmapMap.get(url);
			if (bitmapRef != null && bitmapRef.get() != null) {
				return bitmapRef.get();
			}
		}
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (bitmapMap != null) {
			// Once the soft map holds 26 entries, it is emptied before the new one goes in.
			if (bitmapMap.size() > 25) {
				bitmapMap.clear();
			}
			bitmapRef = new SoftReference<Bitmap>(bitmap);
			try {
				bitmapMap.put(url, bitmapRef);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		put(url, bitmap);
	}
}
