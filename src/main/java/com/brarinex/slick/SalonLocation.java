package com.brarinex.slick;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Plain holder with public fields, with no parsing or validation.
 */
public class SalonLocation {
    public int id;
    public String name;
    public String address;
    public String suburb;
    public String phone;
    public LatLng latLng;

    public List<ServiceInfo> services;
}
