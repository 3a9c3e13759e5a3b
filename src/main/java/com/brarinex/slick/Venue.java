/*
 * Represents one location from the API in three ways: filled field by field from a JSON object,
 * copied across a Parcel in a fixed field order, and compared by position alone. populateFromJson
 * and the Parcel constructor both write straight into the public fields. The JSON keys, the write
 * order and the read order must therefore be kept in step when a field is added. Equality and
 * hashing use only latitude and longitude narrowed to float, so two entries at the same point
 * count as one in sets and maps, whatever their ids.
 */
package com.brarinex.slick;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location returned by the API.
 */

public class Venue implements Parcelable
{
    /**
     * Held only in memory; it is neither read from JSON nor parcelled.
     */
    public Bitmap image;

    /**
     * ID of this location
     */
    public int locationId;

    /**
     * Address of this location.
     */
    public String address;

    /**
     * Street, suburb, state and postcode are read from separate keys alongside the combined
     * address.
     */
    public String addressStreet;
    public String addressSuburb;
    public String addressState;
    public String addressPostcode;

    /**
     * Name of this location
     */
    public String companyName;

    /**
     * Currency this location supports.
     */
    public String currency;

    /**
     * Distance from current parameters, in km
     */
    public double distanceInKm;

    /**
     * Is this location a favourite?
     */
    public boolean isFavourite;

    /**
     * Has this location been reviewed already by this user?
     */
    public boolean isReviewed;

    /**
     * Latitude of this location.
     */
    public double latitude;

    /**
     * Longitude of this location.
     */
    public double longitude;

    /**
     * Logo URL of this location.
     */
    public String logoUrl;

    /**
     * The amount of reviews this location has
     */
    public int reviewCount;
    
    /**
     * The average star rating for the reviews
     */
    public double reviewStars;

    /**
     * Status of this location
     */
    public String status;

    /**
     * Payment mode of this location
     */
    public String paymentMode = PAYMENT_MODE_DEFAULT;
    /**
     * These static values are set when the class loads, before any instance exists, so the
     * paymentMode initializer above already sees "0".
     */
    public static String PAYMENT_MODE_ONLINE = "1";
    public static String PAYMENT_MODE_DEFAULT = "0";
    public static String PAYMENT_MODE_IN_PERSON = "2";

    /**
     * Deposit amount
     */
    public double depositAmount;

    /**
     * Not read from JSON or parcelled; it stays 0 unless a caller sets it.
     */
    public int sortOrder = 0;

    /**
     * Leaves every field at its default, with paymentMode at PAYMENT_MODE_DEFAULT, for callers
     * that fill the fields themselves.
     */
    public Venue()
    {
        // empty
    }

    /**
     * Builds a new LatLng on each call from the current latitude and longitude.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Venue(JSONObject json) {
        // A failed parse is logged, not thrown, so this constructor always returns an object,
        // possibly only half filled.
        this.populateFromJson(json);
    }

    /**
     * Fills fields in order. The first missing or mistyped required key stops parsing, and every
     * field after it keeps its previous value.
     */
    public void populateFromJson(JSONObject json)
    {
        try {
            // Required keys are read with get methods, which throw JSONException when a key is
            // missing or cannot be converted.
            this.locationId = json.getInt("LocationID");
            this.address = json.getString("Address");
            this.addressStreet = json.getString("Address_Street");
            this.addressSuburb = json.getString("Address_Suburb");
            this.addressState = json.getString("Address_State");
            this.addressPostcode = json.getString("Address_Postcode");
            this.companyName = json.getString("CompanyName");
            this.currency = json.getString("Currency");

            try {
                // DistanceInKm is optional. When it is missing or not a number the distance is 0.
                this.distanceInKm = json.getDouble("DistanceInKm");
            } catch (JSONException e) {
                this.distanceInKm = 0;
            }

            // A missing IsFavourite, for example, leaves isFavourite and every field after it,
            // coordinates included, at their defaults.
            this.isFavourite = json.getBoolean("IsFavourite");
            this.isReviewed = json.getBoolean("IsReviewed");
            this.latitude = json.getDouble("Latitude");
            this.longitude = json.getDouble("Longitude");
            this.logoUrl = json.getString("LogoURL");
            this.reviewCount = json.getInt("ReviewCount");
            this.reviewStars = json.getDouble("ReviewStars");
            
            this.status = json.getString("Status");
            
            // optString returns an empty string for a missing key, and that is mapped to
            // PAYMENT_MODE_DEFAULT ("0").
            this.paymentMode = json.optString("PaymentMode");
            // An explicit empty string is treated the same as a missing key.
            if ("".equals(this.paymentMode))
            {
                this.paymentMode = Venue.PAYMENT_MODE_DEFAULT;
            }

            // When DepositAmount is absent the field is left as it was, which is 0 on a fresh
            // object.
            if (json.has("DepositAmount")) {
                this.depositAmount = json.getDouble("DepositAmount");
            }

        } catch (JSONException e) {
            // The error is only logged, so callers are not told which fields were left unset.
            Log.e("ERROR", "Error deserialising location: " + e.getMessage(), e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor read for read. The image and
     * sortOrder fields are not written, so after unparcelling they hold their field defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
            dest.writeInt(this.locationId);
            dest.writeString(this.address);
            dest.writeString(this.addressStreet);
            dest.writeString(this.addressSuburb);
            dest.writeString(this.addressState);
            dest.writeString(this.addressPostcode);
            dest.writeString(this.companyName);
            dest.writeString(this.currency);
            dest.writeDouble(this.distanceInKm);
            // Booleans go through as 1 or 0 ints, and any non-zero value reads back as true.
            dest.writeInt(this.isFavourite ? 1 : 0);
            dest.writeInt(this.isReviewed ? 1 : 0);
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            dest.writeString(this.logoUrl);
            dest.writeInt(this.reviewCount);
            dest.writeDouble(this.reviewStars);
            dest.writeString(this.status);
            // depositAmount is written before paymentMode, the reverse of the field declarations,
            // and the reader follows the same order.
            dest.writeDouble(this.depositAmount);
            dest.writeString(this.paymentMode);
    }

    /**
     * Android finds this static CREATOR by name to rebuild Venue objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * Protected so LocationDetail can read the base fields first and then its own.
     */
    protected Venue(Parcel in) {
        // Each read consumes the next value, so one out-of-order read shifts every later field.
        this.locationId = in.readInt();
        this.address = in.readString();
        this.addressStreet = in.readString();
        this.addressSuburb = in.readString();
        this.addressState = in.readString();
        this.addressPostcode = in.readString();
        this.companyName = in.readString();
        this.currency = in.readString();
        this.distanceInKm = in.readDouble();
        this.isFavourite = in.readInt() != 0;
        this.isReviewed = in.readInt() != 0;
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.logoUrl = in.readString();
        this.reviewCount = in.readInt();
        this.reviewStars = in.readDouble();
        this.status = in.readString();
        this.depositAmount = in.readDouble();
        this.paymentMode = in.readString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof Venue)) {
            return false;
        }

        Venue otherLocation = (Venue)other;

        // Narrowing to float makes coordinates that differ only beyond about seven significant
        // digits compare equal, which matches hashCode because it narrows the same way.
        return (float)this.latitude == (float)otherLocation.latitude && (float)this.longitude == (float)otherLocation.longitude;
    }

    @Override
    public int hashCode() {
        // Coordinates are narrowed to float before hashing, so points closer than float precision
        // share a hash.
        int lat = Float.floatToIntBits((float)this.latitude);
        int lng = Float.floatToIntBits((float)this.longitude);

        // Rotating lng by 16 bits before the XOR means swapping latitude and longitude usually
        // gives a different hash.
        return lat ^ ((lng << 16) | (lng >>> 16));
    }
}
