package com.bridalor.app.UserProfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Entries are sized in bytes, so maxSize is a byte budget, such as the one getCacheSize returns.
 */
public class BitmapLruCache extends android.support.v4.g.f<String, Bitmap>
        implements com.android.volley.toolbox.h.b {


    public BitmapLruCache(int maxSize) { super(maxSize); };

    // Returns a cache size equal to approximately three screens worth of images.
    public static int getCacheSize(Context ctx) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;
        // 4 bytes per pixel
        final int screenBytes = screenWidth * screenHeight * 4;

        // Example: a 1080 x 1920 screen gives 8,294,400 bytes per screen and 24,883,200 in total.
        return screenBytes * 3;
    }

    @Override
    public Bitmap a(String url) {
        return super.a(url);
    }

    @Override
    public void a(String url, Bitmap bitmap) {
        super.a(url, bitmap);
    }

    /**
     * Each bitmap costs rowBytes times height, in the same byte units as getCacheSize.
     */
    @Override
    protected int b(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }
}
