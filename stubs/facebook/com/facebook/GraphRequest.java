// Stand-in for the Facebook SDK's GraphRequest, which can't be had here (no Graph API is
// reached): a GET on "me" answers with the profile of the account the access token belongs to
// (only the fields asked for in the "fields" parameter; id and name when none are asked for);
// any other request (e.g. DELETE of permissions) just completes. Callbacks are posted to the
// main thread, as executeAsync() does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /**
     * Returns nothing, where the SDK returns the started task. Here the answer is built on the
     * calling thread, and only the callback is posted to the main thread.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private boolean isMeRequest() {
        String path = graphPath == null ? "" : graphPath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return httpMethod == HttpMethod.GET && path.equals("me");
    }

    private JSONObject answer() {
        if (!isMeRequest()) {
            return null;
        }
        JSONObject result = new JSONObject();
        JSONObject profile = accessToken != null ? accessToken.getProfile() : null;
        if (profile == null) {
            return result;
        }
        String fields = parameters.getString("fields");
        String[] wanted = fields != null ? fields.split(",") : new String[] {"id", "name"};
        try {
            for (String field : wanted) {
                String key = field.trim();
                if (profile.has(key)) {
                    result.put(key, profile.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
