// Stand-in for SimpleCropView's LoadCallback, which can't be had here: the image was loaded.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback extends Callback {
    void onSuccess();
}
