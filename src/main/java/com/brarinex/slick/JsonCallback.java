/*
 * Callback through which a JSONObject result is handed back.
 */
package com.brarinex.slick;

import org.json.JSONObject;

public interface JsonCallback {
    public void onResult(JSONObject json);
}
