package com.bridalor.app.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics calculation helper
 */
public class ScreenMetrics {

    /**
     * Display metrics of the current context
     */
    private final DisplayMetrics displayMetrics;

    /**
     * Constructor
     * @param context of calling activity
     */
    protected ScreenMetrics(Context context) {
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Return a new instance of this class
     *
     * @param context of calling activity
     */
    public static ScreenMetrics fromContext(Context context) {
        return new ScreenMetrics(context);
    }

    /**
     * Get the height of the current screen
     */
    public int getScreenHeight() {
        // Height of the current display in pixels, as DisplayMetrics reports it.
        return this.displayMetrics.heightPixels;
    }

    /**
     * Dp to px conversion
     * @param dp value to convert
     */
    public int dpToPx(float dp) {
        // Rounds to the nearest pixel. For example, 56dp at density 2.625 is 147px.
        return Math.round(dp * displayMetrics.density);
    }
}
