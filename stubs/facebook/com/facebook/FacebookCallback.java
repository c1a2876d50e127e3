// Stand-in for the Facebook SDK's FacebookCallback, which can't be had here: the outcome of a
// Facebook operation such as a login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
