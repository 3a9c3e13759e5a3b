package com.brarinex.slick;

import android.content.Context;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created lazily on the first getInstance call.
 */
public class CategoryCache {

    public static CategoryCache instance = null;
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day, which fits in int arithmetic.
     */
    public static long CACHE_DURATION_MS = 24 * 3600 * 1000;

    public static CategoryCache getInstance() {

        if (CategoryCache.instance == null) {
            CategoryCache.instance = new CategoryCache();
        }

        return  CategoryCache.instance;
    }

    /**
     * Returns true only when stored categories exist. Any exception clears the timestamp, so
     * isCacheExpired then reports expired.
     */
    public boolean restoreCategories(Context context) {

        try {
            JSONObject o = SessionPrefs.getServiceCategories(context);

            if (o != null) {
                // Read only: saving again would restart the cache's 24 h.
                readCategories(o);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            // reading the cached data failed, so clear it
            SessionPrefs.clearServiceCategoriesTimestamp(context);
        }

        return false;
    }

    public boolean isCacheExpired(Context context) {

        long c = SessionPrefs.getServiceCategoriesTimestamp(context);

        // Zero or less means nothing is cached, or the cache was cleared.
        if (c <= 0) {
            // there is no cached data, so hit server and cache
            return true;
        }

        // if we have already cached the categories and they have not expired then simply return
        Date now = new Date();

        // For example, stored at t and checked at t + 86,400,000 counts as expired, exactly one
        // day later.
        return (now.getTime() - c) >= CACHE_DURATION_MS;
    }

    /**
     * Replaces DateHelper.serviceCategories and persists the response. A parse error leaves the
     * new array partly filled and saves nothing.
     */
    public void storeCategories(Context context, JSONObject o) {

        try {
            readCategories(o);

            // save response to session preferences
            SessionPrefs.saveServiceCategories(context, o);
        } catch (JSONException e) {
            // ignore
        }
    }

    private void readCategories(JSONObject o) throws JSONException {
        JSONArray data = o.getJSONArray("Categories");
        DateHelper.serviceCategories = new Preference[data.length()];

        for (int i = 0; i < data.length(); i++) {
            JSONObject c = data.getJSONObject(i);
            DateHelper.serviceCategories[i] = new Preference(c.getString("Code"), c.getString("Description"));
        }
    }
}
