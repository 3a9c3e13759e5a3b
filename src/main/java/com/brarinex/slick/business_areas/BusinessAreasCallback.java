package com.brarinex.slick.business_areas;

import org.json.JSONObject;

/**
 * Receives a favourites response and notice that the favourites changed.
 */
public interface BusinessAreasCallback {

    void onFavouritesReceived(JSONObject result);
    void onFavouritesChanged();

}
