/*
 * Carries one booked appointment from the server's JSON to the screens. The JSON constructor reads
 * four string keys. The Parcel constructor and writeToParcel let arrays of it travel as Intent
 * extras, as when BookingListActivity opens BookingDetailsActivity. All four fields start as empty
 * strings, so a partial parse leaves none of them null.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One booked appointment: label is the service, detail the operator's name.
 */
public class Appointment implements Parcelable {
    public String label = "";
    public String detail = "";
    public String locationName = "";
    public String locationId = "";

    /**
     * The first missing key is logged and leaves it and every later field at its default.
     */
    public Appointment(JSONObject json) {
        try {
            label = json.getString("Label");
            detail = json.getString("Detail");
            locationName = json.getString("LocationName");
            locationId = json.getString("LocationID");
        } catch (JSONException e) {
            Log.e("ERROR", "Error deserialising appointment: " + e.getMessage(), e);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private Appointment(Parcel parcel) {
        label = parcel.readString();
        detail = parcel.readString();
        locationName = parcel.readString();
        locationId = parcel.readString();
    }

    /**
     * No file descriptors are written, so the contents mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(detail);
        dest.writeString(locationName);
        dest.writeString(locationId);
    }

    /**
     * Intent extras rebuild Appointment objects through this field, which calls the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
