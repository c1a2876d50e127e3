/*
 * Volley request that turns an HTTP response body into an object of a caller-given reflective
 * Type, so generic targets such as a list of models parse without a class literal. Volley calls
 * parseNetworkResponse on a worker thread, and deliverResponse then hands the result to the
 * listener; parse failures reach the error listener as ParseError. Error responses are rewritten
 * so the VolleyError message carries the response body, which ErrorHandler then reads as JSON. The
 * last parsed NetworkResponse is kept for callers that need its status or headers.
 */
package com.bridalor.app.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * GSON Request to parse JSON response directly into java objects
 * Covers the complicated scenario of Generic Type
 *
 * @param <T> The Expected Response Type
 */
public class GsonRequest<T> extends Request<T> {

    // region ========== Variables & Constants ==========

    private static final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final Type type;

    /**
     * Volley reads this when ordering queued requests, so set it before the request is added.
     */
    private Request.Priority priority = Request.Priority.NORMAL;
    /**
     * Null until parseNetworkResponse runs; it is written on Volley's worker thread and read by
     * callers afterwards.
     */
    private NetworkResponse networkResponse;

    // endregion

    // region ========== Init ==========

    // region > Constructors

    public GsonRequest(int method, String url, Map<String, String> headers, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.type = type;
        this.listener = listener;
    }

    // endregion

    // endregion

    // region ========== Implementation ==========

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        this.networkResponse = response;
        Response<T> object;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body makes fromJson return null, so the listener receives a successful null
            // result.
            object = Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            object = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            object = Response.error(new ParseError(e));
        }
        return object;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // The replacement keeps only the body text: its networkResponse is null, so the status
        // code and headers are dropped.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
            return error;
        } else return volleyError;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    // region > Override this methods

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    // endregion

    // endregion
}
