// Stand-in for SimpleCropView's SaveCallback, which can't be had here: where the cropped image
// was written.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback extends Callback {
    void onSuccess(Uri outputUri);
}
