// Stand-in for the Facebook SDK's GraphRequest (com.facebook.android:facebook-android-sdk): the
// Graph "me" request, answered from the account that the login screen returned (AccessToken), not
// from Facebook's servers. Fields: id, first_name, last_name, email, picture ({"data":{"url"}});
// one the account lacks is left out, as Graph leaves out what it may not show.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers the callback on the main thread.
     */
    public void executeAsync() {
        // Returns nothing in this stub, unlike the SDK, whose executeAsync returns the
        // GraphRequestAsyncTask it starts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // With no token this stub answers with a null object and no error, whereas the SDK
                // sends the request and reports Graph's error in the response.
                JSONObject me = accessToken == null ? null : me();
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject me() {
        Bundle profile = accessToken.getProfile();
        JSONObject me = new JSONObject();
        try {
            // Without a fields parameter only id comes back here, and fields other than the five
            // listed, such as name, are dropped; Graph's me gives id and name by default.
            for (String field : parameters.getString("fields", "id").split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.equals("picture") && profile.containsKey("picture_url")) {
                    JSONObject data = new JSONObject().put("url", profile.getString("picture_url"));
                    me.put("picture", new JSONObject().put("data", data));
                } else if ((field.equals("first_name") || field.equals("last_name") || field.equals("email"))
                        && profile.containsKey(field)) {
                    me.put(field, profile.getString(field));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
