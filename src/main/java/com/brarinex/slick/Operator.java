/*
 * Holds one operator's id and name. It is filled either from a JSON object with OperatorID and
 * OperatorName or from a Parcel, and is written back to a Parcel so it can travel in Intent
 * extras.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Operator implements Parcelable {

    public String operatorId;
    public String operatorName;

    public Operator() {
    }

    /**
     * A missing or mistyped key is logged, not thrown: fields read before the failing key keep
     * their values and the rest stay null.
     */
    public Operator(JSONObject o) {

        try {
            operatorId = o.getString("OperatorID");
            operatorName = o.getString("OperatorName");
        }
        catch (JSONException e) {
            Log.e("ERROR", "Error deserialising operator: " + e.getMessage(), e);
        }
    }

    private Operator(Parcel parcel) {

        operatorId = parcel.readString();
        operatorName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(operatorId);
        dest.writeString(operatorName);
    }

    public static final Creator<Operator> CREATOR = new Creator<Operator>() {
        @Override
        public Operator createFromParcel(Parcel in) {
            return new Operator(in);
        }

        @Override
        public Operator[] newArray(int size) {
            return new Operator[size];
        }
    };
}
