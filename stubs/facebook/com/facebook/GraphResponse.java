// Stand-in for the Facebook SDK's GraphResponse, which can't be had here: the answer to a
// stand-in Graph request (the JSON object, when the request returns one).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
