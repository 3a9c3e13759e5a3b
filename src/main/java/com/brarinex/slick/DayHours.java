/*
 * Holds one day's opening hours, read from the server's JSON and passed between screens as a
 * Parcelable. The JSON constructor reads four keys in a fixed order. The Parcel constructor and
 * writeToParcel mirror each other field by field.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening hours of one week day. day is the lower-case English name ("monday"); the times are
 * "HH:mm:ss".
 */
public class DayHours implements Parcelable {
    public String day = "";
    /**
     * False unless the JSON sets Closed to true. A missing Closed key also leaves OpenTime and
     * CloseTime unread.
     */
    public boolean closed;
    public String openTime = "";
    public String closeTime = "";

    /**
     * The first missing key is logged and leaves it and every later field at its default.
     */
    public DayHours(JSONObject json) {
        try {
            day = json.getString("Day");
            closed = json.getBoolean("Closed");
            openTime = json.getString("OpenTime");
            closeTime = json.getString("CloseTime");
        } catch (JSONException e) {
            Log.e("ERROR", "Error deserialising opening hours: " + e.getMessage(), e);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private DayHours(Parcel parcel) {
        day = parcel.readString();
        // closed travels as an int, 1 for true and 0 for false; any non-zero int reads back as
        // true.
        closed = parcel.readInt() != 0;
        openTime = parcel.readString();
        closeTime = parcel.readString();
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
        dest.writeString(day);
        dest.writeInt(closed ? 1 : 0);
        dest.writeString(openTime);
        dest.writeString(closeTime);
    }

    public static final Parcelable.Creator<DayHours> CREATOR = new Parcelable.Creator<DayHours>() {
        @Override
        public DayHours createFromParcel(Parcel source) {
            return new DayHours(source);
        }

        @Override
        public DayHours[] newArray(int size) {
            return new DayHours[size];
        }
    };
}
