// Stand-in for the Facebook SDK's CallbackManager, which can't be had here: the stand-in login
// starts no Facebook activity, so there is never an activity result for it to handle; the
// login reports straight to the callback registered with LoginManager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result belonged to a Facebook request (never, here). */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
