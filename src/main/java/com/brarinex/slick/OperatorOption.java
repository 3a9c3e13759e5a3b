/*
 * Holds one priced option of a service for an operator, with cost, tax-inclusive cost and two
 * durations. It is built from a JSON object or a Parcel and written back to a Parcel for Intent
 * extras.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorOption implements Parcelable {

    /**
     * These empty-string and zero defaults remain for any value not reached when JSON parsing
     * stops at a missing or mistyped key.
     */
    public String serviceId = "";
    public String operatorId = "";
    public double cost = 0;
    public double costIncTax = 0;
    public int duration = 0;
    public int processingDuration = 0;

    public OperatorOption(JSONObject o) {

        try {
            cost = o.getDouble("Cost");
            costIncTax = o.getDouble("CostIncTax");
            duration = o.getInt("Duration");
            operatorId = o.getString("OperatorID");
            processingDuration = o.getInt("ProcessingDuration");
            serviceId = o.getString("ServiceID");
        }
        catch (JSONException e) {
            Log.e("ERROR", "Error deserialising operator-option: " + e.getMessage(), e);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, which differs from the JSON read order; a
     * new field must go at the same position in both methods, or every later value shifts.
     */
    private OperatorOption(Parcel parcel) {

        serviceId = parcel.readString();
        operatorId = parcel.readString();
        cost = parcel.readDouble();
        costIncTax = parcel.readDouble();
        duration = parcel.readInt();
        processingDuration = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(serviceId);
        dest.writeString(operatorId);
        dest.writeDouble(cost);
        dest.writeDouble(costIncTax);
        dest.writeInt(duration);
        dest.writeInt(processingDuration);
    }

    public static final Creator<OperatorOption> CREATOR = new Creator<OperatorOption>() {
        @Override
        public OperatorOption createFromParcel(Parcel in) {
            return new OperatorOption(in);
        }

        @Override
        public OperatorOption[] newArray(int size) {
            return new OperatorOption[size];
        }
    };
}
