/*
 * Sends the app's two form-encoded POST calls, one for its configuration and one for a
 * client-credentials token, through a single shared Volley queue. getInstance keeps one client and
 * resets its endpoint from the stored configuration on each call, so both requests build their
 * URLs from the latest saved value. Each call wraps the caller's RequestHolder in Volley
 * listeners, stores the request in that holder before queuing it, and returns it. Responses arrive
 * on those listeners either as the type named by the request's TypeToken or as a VolleyError.
 */
package com.bridalor.app.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;
import com.bridalor.app.Model.RegistrationModel.AuthToken;
import com.bridalor.app.Model.BridalorConfigData;
import com.bridalor.app.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {
    private RequestQueue requestQueue;
    Context context;

    private static ApiClient instance;
    public static final String TAG = WebApiClient.class.getName();

    /**
     * Starts with a 5000 ms timeout and allows 6 retries. Under Volley's DefaultRetryPolicy the
     * timeout grows by itself times 2 on each retry, so it goes 5000, then 15000, then 45000 ms.
     */
    private static RetryPolicy retryPolicy = new DefaultRetryPolicy(
            5000,
            6,
            2
    );

    public String endPoint;

    /**
     * Private, so instances are created only through getInstance.
     */
    private ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Created lazily on first use. It uses the application context of the stored context so the
     * queue is not tied to a shorter-lived component.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Synchronized so concurrent first calls still create a single instance. The context passed in
     * is kept only when the instance is first created, but each call uses it to read the endpoint.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        // The endpoint is refreshed from the stored configuration on every call
        instance.endPoint = AppPreferences.getInstance().getConfigData(context).getConfigEndPoint();
        return instance;
    }

    /**
     * Fetch configuration POST call
     *
     * @param Token    bearer token sent in the Authorization header
     * @param tag      tag attached to the request
     * @param callback receives the request and its result or error
     * @return the queued request
     */
    public Request fetchConfig(final  String Token, Object tag, final RequestHolder<GsonRequest<BridalorConfigData>, BridalorConfigData> callback) {
        // The endpoint is joined with no separator, so it must end in a slash: an endpoint of
        // "base/" gives "base/config".
        String url = String.format("%sconfig", this.endPoint);
        final Map<String, String> params = new HashMap<String, String>();
        // The app id and secret come from the stored configuration, not from the caller. They are
        // sent as form fields alongside the bearer token header.
        BridalorConfigData configData = AppPreferences.getInstance().getConfigData(this.context);
        params.put("client_id", configData.getBridalorAppId());
        params.put("client_secret", configData.getBridalorAppSecret());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + Token);
        final Response.Listener<BridalorConfigData> listener = new Response.Listener<BridalorConfigData>() {
            @Override
            public void onResponse(final BridalorConfigData result) {
                callback.onSuccess(result, callback.getRequest());
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                callback.onError(error, callback.getRequest());
            }
        };

        // getParams is used only for POST and PUT bodies, and is encoded to match the form
        // content type below.
        final GsonRequest<BridalorConfigData> request = new GsonRequest<BridalorConfigData>(Request.Method.POST, url, headers, new TypeToken<BridalorConfigData>() {
        }.getType(), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // The request is stored in the holder before it is queued, so the listeners'
        // callback.getRequest() returns this request when a response arrives.
        callback.setRequest(request);
        request.setRetryPolicy(retryPolicy);
        request.setTag(tag);
        // IMMEDIATE makes Volley dispatch this request ahead of queued requests with a lower
        // priority.
        request.setPriority(Request.Priority.IMMEDIATE);
        getRequestQueue().add(request);
        return request;
    }

    /**
     * Get Bridalor Token POST call
     *
     * @param clientId     client id sent as form parameter
     * @param clientSecret client secret sent as form parameter
     * @param tag          tag attached to the request
     * @param callback     receives the request and its result or error
     * @return the queued request
     */
    public Request fetchToken(final String clientId, final String clientSecret, Object tag, final RequestHolder<GsonRequest<AuthToken>, AuthToken> callback) {
        // Uses the same slash-joined URL rule as fetchConfig, so "base/" gives
        // "base/token/client".
        String url = String.format("%stoken/client", this.endPoint);
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Accept", "application/json");

        final Response.Listener<AuthToken> listener = new Response.Listener<AuthToken>() {
            @Override
            public void onResponse(final AuthToken result) {
                callback.onSuccess(result, callback.getRequest());
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                callback.onError(error, callback.getRequest());
            }
        };

        final GsonRequest<AuthToken> request = new GsonRequest<AuthToken>(Request.Method.POST, url, headers, new TypeToken<AuthToken>() {
        }.getType(), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // The map is built anew on each call to getParams. grant_type is fixed to
                // client_credentials, and the credentials are the ones passed in rather than read
                // from the stored configuration.
                Map<String, String> postUrl = new HashMap<String, String>();
                postUrl.put("grant_type", "client_credentials");
                postUrl.put("client_id", clientId);
                postUrl.put("client_secret", clientSecret);
                return postUrl;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        callback.setRequest(request);
        request.setRetryPolicy(retryPolicy);
        request.setTag(tag);
        request.setPriority(Request.Priority.IMMEDIATE);
        getRequestQueue().add(request);
        return request;
    }
}
