/*
 * Keeps decoded Bitmaps in memory, keyed by URL, for Volley's ImageLoader. Once their total size
 * passes the limit given to the constructor, it evicts the least recently used ones.
 */
package com.bridalor.app.UserProfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache {


    public BitmapLruCache(int maxSize) { super(maxSize); };

    // Returns a cache size equal to approximately three screens worth of images.
    public static int getCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 bytes per pixel
        final int screenBytes = screenWidth * screenHeight * 4;

        // For example, a 1080 × 1920 screen gives 1080 × 1920 × 4 = 8,294,400 bytes, times 3 =
        // 24,883,200 bytes.
        return screenBytes * 3;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return super.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        super.put(url, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Measures each entry in bytes, so maxSize is a byte budget in the same unit that
        // getCacheSize returns.
        return value.getRowBytes() * value.getHeight();
    }
}
