// Stand-in for the Facebook SDK's GraphResponse (com.facebook.android:facebook-android-sdk).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    /**
     * Carries no error, unlike the SDK's GraphResponse, which also offers getError.
     */
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Null when the request failed (no access token).
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
