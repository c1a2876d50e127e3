/*
 * Pairs a Volley request with success and error callbacks that do nothing, so a subclass or
 * anonymous class overrides whichever outcome it handles.
 */
package com.bridalor.app.api;

import com.android.volley.Request;
import com.android.volley.VolleyError;

public class RequestHolder <TRequest extends Request, TModel> {

    // region ========== Variables & Constants ==========

    private TRequest request;

    // endregion

    // region ========== Getter / Setter ==========

    public TRequest getRequest() {
        return request;
    }

    public void setRequest(TRequest request) {
        this.request = request;
    }

    // endregion

    public void onSuccess(TModel result, TRequest request) {}

    public void onError(VolleyError error, TRequest request) {}
}
