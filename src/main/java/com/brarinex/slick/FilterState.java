/*
 * Groups the search filter choices: minimum rating, categories, day, times, a place name with its
 * LatLng, and the chosen services.
 */
package com.brarinex.slick;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Plain holder with public fields, with no parsing or validation.
 */
public class FilterState {
    public int minRating;
    public String categories;
    public String day;
    public String times;
    public String locationName;
    public LatLng latLng;

    public List<ServiceInfo> services;
}
