package com.brarinex.slick.business_areas;

import org.json.JSONObject;

/**
 * Receives a business area's locations, or notice that their search failed.
 */
public interface BusinessAreasCallback {

    void onLocationsReceived(JSONObject result);
    void onLocationsFailed();

}
