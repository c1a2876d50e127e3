/*
 * Caches the theme's action bar height in pixels in a static field; calcActionBarSize must run
 * with an Activity before getActionBarHeight, which throws while the value is still zero.
 */
package com.bridalor.app.Utils;

import android.app.Activity;
import android.content.res.TypedArray;

import com.bridalor.app.R;

public class ActionBarSize {

    private static int actionBarHeight;

    public static int getActionBarHeight() {
        if(actionBarHeight <= 0) {
            throw new IllegalStateException( "Please call calcActionBarSize first." );
        }
        return actionBarHeight;
    }

    public static void calcActionBarSize(Activity activity) {
        TypedArray abStyles = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        // Falls back to 56dp, for example 168px at density 3.0, when the theme has no
        // actionBarSize.
        actionBarHeight = abStyles.getDimensionPixelSize(0, ScreenMetrics.fromContext(activity).dpToPx(56));
        abStyles.recycle();
    }
}
