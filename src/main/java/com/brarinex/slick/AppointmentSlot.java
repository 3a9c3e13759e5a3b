/*
 * Holds one bookable service slot, built from a JSON object with capitalized keys or from a
 * Parcel, and written back to a Parcel for passing between Android components. Both building
 * constructors end in parseTimes, which fills startDateTime from the startTime string.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * startDateTime is not written, so it is rebuilt from startTime on the way back in.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSlot implements Parcelable {
    public double cost;
    public double costIncTax = 0;
    public int duration;
    public String endTime;
    public String locationId;
    public String operatorId;
    public String operatorName;
    public boolean moreAvailable;
    public String serviceName;
    public String startTime;
    public String serviceId = "";
    public String[] serviceCategories;

    /**
     * Derived from startTime by parseTimes; stays null when that string does not match the
     * expected pattern.
     */
    public Date startDateTime;

    public AppointmentSlot(){
        duration = 0;
        endTime = locationId = operatorId = operatorName = serviceName = startTime = "";
        cost = 0;
        moreAvailable = false;
        serviceCategories = new String[0];
    }

    private AppointmentSlot(Parcel parcel){
        cost = parcel.readDouble();
        costIncTax = parcel.readDouble();
        duration = parcel.readInt();
        startTime = parcel.readString();
        endTime = parcel.readString();
        serviceId = parcel.readString();
        operatorId = parcel.readString();
        serviceName = parcel.readString();
        operatorName = parcel.readString();
        // Pairs with writeValue in writeToParcel, which stores the Boolean with a type tag; the
        // cast unboxes it.
        moreAvailable = (Boolean) parcel.readValue(null);
        locationId = parcel.readString();
        serviceCategories = parcel.createStringArray();
        // startDateTime is not in the Parcel, so it is recomputed from startTime here.
        parseTimes();
    }

    public AppointmentSlot(JSONObject jsonObject) throws JSONException {

        // Defaults come first. Every getter below throws JSONException for a missing or
        // unconvertible key, and that exception leaves the constructor, so no partly filled slot
        // is returned.
        cost = 0.0;
        duration = 0;
        endTime = locationId = operatorId = operatorName = serviceName = startTime = "";
        moreAvailable = false;
        serviceCategories = new String[0];

        costIncTax = jsonObject.getDouble("CostIncTax");
        serviceId = jsonObject.getString("ServiceID");
        duration = jsonObject.getInt("Duration");
        operatorId = jsonObject.getString("OperatorID");
        serviceName = jsonObject.getString("ServiceName");
        operatorName = jsonObject.getString("OperatorName");
        startTime = jsonObject.getString("StartTime");
        moreAvailable = jsonObject.getBoolean("MoreAvailable");
        endTime = jsonObject.getString("EndTime");
        locationId = jsonObject.getString("LocationID");
        cost = jsonObject.getDouble("Cost");

        // ServiceCategories is optional; when it is absent the array stays empty rather than null.
        if (jsonObject.has("ServiceCategories")) {
            JSONArray categories = jsonObject.getJSONArray("ServiceCategories");

            if(categories != null){
                serviceCategories = new String[categories.length()];

                for(int i = 0; i < categories.length(); i++){
                    serviceCategories[i] =  categories.getString(i);
                }
            }
        }

        parseTimes();
    }

    private void parseTimes(){
        // The pattern has no time zone, so the text is read as local time in the device's default
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",  Locale.US);
        try {
            // If parsing fails, the assignment never happens, the error is only logged, and
            // startDateTime stays null on a new object.
            startDateTime = sdf.parse(startTime);
            sdf.parse(endTime);
        }
        catch(ParseException e){
            Log.e("ERROR", "Error parsing dates: " + e.getMessage(), e);
        }

        String completeDay = DateHelper.formatDayLabel(startDateTime) + " " + DateHelper.formatTime(startDateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor; a change to one needs the
        // same change in the other.
        dest.writeDouble(cost);
        dest.writeDouble(costIncTax);
        dest.writeInt(duration);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(serviceId);
        dest.writeString(operatorId);
        dest.writeString(serviceName);
        dest.writeString(operatorName);
        dest.writeValue(moreAvailable);
        dest.writeString(locationId);
        dest.writeStringArray(serviceCategories);
    }

    /**
     * Android uses this creator to rebuild slots, and arrays of slots, from a Parcel.
     */
    public static final Parcelable.Creator<AppointmentSlot> CREATOR = new Parcelable.Creator<AppointmentSlot>()
    {
        @Override
        public AppointmentSlot createFromParcel(Parcel in)
        {
            return new AppointmentSlot(in);
        }


        @Override
        public AppointmentSlot[] newArray(int size)
        {
            return new AppointmentSlot[size];
        }
    };
}
