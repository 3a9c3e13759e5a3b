/*
 * Key/value setting with an enabled flag that can be sent through a Parcel; writeToParcel and the
 * private Parcel constructor must keep the same order: key, value, enabled.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;

public class Preference implements Parcelable {
    public String key;
    public String value;
    public boolean enabled;

    public Preference () {
        key = "";
        value = "";
        enabled = false;
    }

    /**
     * enabled keeps its default of false, and key or value may be null here, unlike the empty
     * strings the no-argument constructor sets.
     */
    public Preference (String key, String value) {
        this.key = key;
        this.value = value;
    }

    private Preference(Parcel in) {
        key = in.readString();
        value = in.readString();
        // writeValue boxed the flag as a Boolean, which readValue returns for this cast to unbox.
        enabled = (Boolean)in.readValue(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeValue(enabled);
    }

    public static final Parcelable.Creator<Preference> CREATOR = new Parcelable.Creator<Preference>() {
        public Preference createFromParcel(Parcel in) {
            return new Preference(in);
        }

        public Preference[] newArray(int size) {
            return new Preference[size];
        }
    };
}
