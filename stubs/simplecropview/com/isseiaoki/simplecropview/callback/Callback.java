// Stand-in for SimpleCropView's Callback (1.1.x form), which can't be had here: reports that a
// load, crop or save failed.
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError();
}
