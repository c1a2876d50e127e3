// Stand-in for the Facebook SDK's AppInviteDialog, which can't be had here (no Facebook app or
// web dialog to hand the invite to): show() keeps the content it was given, which a test can
// read back with getLastShownContent().
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    private static AppInviteContent lastShownContent;

    private AppInviteDialog() {
    }

    /** The stand-in can always take an invite. */
    public static boolean canShow() {
        return true;
    }

    public static synchronized void show(Activity activity, AppInviteContent content) {
        // Shows nothing and ignores the activity, whereas the SDK opens the invite dialog.
        lastShownContent = content;
    }

    /** Test-only: the content of the last invite shown, or null when none was. */
    public static synchronized AppInviteContent getLastShownContent() {
        return lastShownContent;
    }
}
