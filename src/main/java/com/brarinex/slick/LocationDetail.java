package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Venue with detail fields. The parcel layout is the Venue block followed by the
 * fields written here.
 */
public class LocationDetail extends Venue implements Parcelable
{
    /**
     * A message customised for this location
     */
    public String message;

    /**
     * Currency code as at time of this data
     */
    public String currencyCode;

    /**
     * Phone number as at time of this data
     */
    public String phone;

    /**
     * Timezone this location exists in
     */
    public String timezone;

    /**
     * Website address of this location
     */
    public String website;

    /**
     * All the serviceCategories performed by this location
     */
    public String serviceCategories[] = new String[] { };

    public Review[] reviews;
    public DayHours[] openingHours;

    public LocationDetail(JSONObject json)
    {
        super();

        try  {
            // Any missing required key aborts the rest of parsing. Later fields keep their
            // defaults, so serviceCategories may stay an empty array and reviews may stay null.
            super.populateFromJson(json);
        	
            this.message = json.getString("Message");
            this.currencyCode = json.getString("CurrencyCode");
            this.phone = json.getString("Phone");
            this.timezone = json.getString("Timezone");
            this.website = json.getString("Website");


            JSONArray serviceCategories = json.getJSONArray("ServiceCategories");
            this.serviceCategories = new String[serviceCategories.length()];
            for  (int idx = 0; idx < serviceCategories.length(); idx++) {
                this.serviceCategories[idx] = serviceCategories.getString(idx);
            }

            JSONArray reviews = json.getJSONArray("Reviews");
            this.reviews = new Review[reviews.length()];
            for  (int idx = 0; idx < reviews.length(); idx++) {
                // A bad review is logged and skipped, which leaves a null slot at that index
                // instead of failing the whole location.
                try {
                    JSONObject reviewJson = reviews.getJSONObject(idx);
                    this.reviews[idx] = new Review(reviewJson);
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Error with specific review: " + e.getMessage(), e);
                }
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Error deserialising location: " + e.getMessage(), e);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base class must be written and read first, and the field order here must mirror the
        // Parcel constructor exactly.
        super.writeToParcel(out, flags);

        out.writeString(this.message);
        out.writeString(this.currencyCode);
        out.writeString(this.phone);
        out.writeString(this.timezone);
        out.writeString(this.website);
        out.writeStringArray(this.serviceCategories);
        out.writeTypedArray(this.reviews, 0);
        // The JSON constructor leaves openingHours unset (LocationActivity fills it). A null typed
        // array is written as a length of -1 and reads back as null.
        out.writeTypedArray(this.openingHours, 0);
    }

    public static final Creator<LocationDetail> CREATOR = new Creator<LocationDetail>() {
        public LocationDetail createFromParcel(Parcel in) {
            return new LocationDetail(in);
        }

        public LocationDetail[] newArray(int size) {
            return new LocationDetail[size];
        }
    };

    private LocationDetail(Parcel in) {
        super(in);
        this.message = in.readString();
        this.currencyCode = in.readString();
        this.phone = in.readString();
        this.timezone = in.readString();
        this.website = in.readString();
        this.serviceCategories = in.createStringArray();
        this.reviews = in.createTypedArray(Review.CREATOR);
        this.openingHours = in.createTypedArray(DayHours.CREATOR);
    }
}
