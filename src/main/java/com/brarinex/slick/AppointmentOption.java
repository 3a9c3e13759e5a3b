/*
 * Holds one bookable appointment option: two costs, a duration, start and end time text and an
 * array of AppointmentSlot entries. The JSON constructor and the Parcel constructor both fill the
 * raw fields and then call parseDates, which turns the start text into startDate and displayTime.
 * Only the raw fields and slots are parcelled, so startDate and displayTime are rebuilt each time
 * an option is read back. toSummaries flattens the slots into ServiceInfo entries.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single appointment option: its cost, duration, times
 * and the appointment slots it consists of
 */

public class AppointmentOption implements Parcelable {

    public double cost;
    public double costIncTax;
    public int duration;
    public Date startDate;
    /**
     * Empty until parseDates finds a startDate; after that it holds the DateHelper day label and
     * time, joined by one space.
     */
    public String displayTime = "";
    public String startTimeText = "";
    public String endTime = "";
    /**
     * Set only by parseJson, as the AppointmentList array wrapped in an object under that one key;
     * it is carried in the parcel, but slots are never rebuilt from it.
     */
    public String json;

    public AppointmentSlot[] appointments = new AppointmentSlot[0];

    public AppointmentOption(JSONObject apptJson) {
        parseJson(apptJson);
    }


    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts values into the wrong fields.
     */
    private AppointmentOption(Parcel parcel) {

        cost = parcel.readDouble();
        costIncTax = parcel.readDouble();
        duration = parcel.readInt();
        startTimeText = parcel.readString();
        endTime = parcel.readString();
        json = parcel.readString();

        parseDates();

        // The array comes back typed as Parcelable[], so it is copied entry by entry with a cast
        // rather than assigned.
        Parcelable[] savedItems = parcel.readParcelableArray(AppointmentOption.class.getClassLoader());

        appointments = new AppointmentSlot[savedItems.length];

        for (int s=0; s<appointments.length; s++)
            appointments[s] = (AppointmentSlot) savedItems[s];

    }

    private void parseDates() {
        // The pattern has no zone field, so the text is read as local time in the device's default
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        try {

            startDate = dateFormat.parse(startTimeText);
            // The end time is parsed for validation only: a bad value is logged and the resulting
            // Date is not kept.
            dateFormat.parse(endTime);

        }
        catch (ParseException parseEx) {
            Log.e("ERROR", "Error parsing dates: "+parseEx.getMessage(), parseEx);
        }

        // Runs even after a parse error, using whatever startDate already holds; without one,
        // displayTime keeps its text.
        if (startDate != null) displayTime = DateHelper.formatDayLabel(startDate) + " " + DateHelper.formatTime(startDate);
    }

    /**
     * Gives one ServiceInfo per slot in slot order, with the numeric service and operator ids
     * turned into strings; an empty slot array gives an empty list.
     */
    public List<ServiceInfo> toSummaries() {
        // Return the items in this option in summarised form
        List<ServiceInfo> summaries = new ArrayList<>();

        for (AppointmentSlot slot : appointments) {
            summaries.add(new ServiceInfo(slot.serviceName, "" + slot.serviceId, slot.operatorName, "" + slot.operatorId));
        }

        return summaries;
    }

    /**
     * A missing key or bad value stops the remaining assignments, but the dates are still parsed
     * afterwards from whatever text was set. appointments stays empty unless every slot was read.
     */
    public void parseJson(JSONObject apptJson) {
        try {

            cost = apptJson.getDouble("Cost");
            costIncTax = apptJson.getDouble("CostIncTax");
            duration = apptJson.getInt("Duration");
            startTimeText = apptJson.getString("StartTime");
            endTime = apptJson.getString("EndTime");

            JSONArray appointmentList = apptJson.getJSONArray("AppointmentList");

            if (appointmentList != null) {
                // Slots are collected in a local array and assigned only after the loop, so a
                // failure part-way leaves the previous appointments in place.
                AppointmentSlot[] slots = new AppointmentSlot[appointmentList.length()];

                for (int i=0; i<appointmentList.length(); i++) {
                    slots[i] = new AppointmentSlot(appointmentList.getJSONObject(i));
                }
                appointments = slots;
            }

            // Keep the appointment list as JSON
            json = "{\"AppointmentList\":" + appointmentList.toString() + "}";

        }
        catch(Exception ex) {
            Log.e("ERROR", "Error deserialising appointment option: " + ex.getMessage(), ex);
        }

        parseDates();




    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(cost);
        dest.writeDouble(costIncTax);
        dest.writeInt(duration);
        dest.writeString(startTimeText);
        dest.writeString(endTime);
        dest.writeString(json);
        dest.writeParcelableArray(appointments, flags);
    }

    /**
     * Android finds this static field by name to rebuild options from a parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<AppointmentOption> CREATOR = new Parcelable.Creator<AppointmentOption>() {
        @Override
        public AppointmentOption createFromParcel(Parcel source) {
            return new AppointmentOption(source);
        }

        @Override
        public AppointmentOption[] newArray(int size) {
            return new AppointmentOption[size];
        }
    };
}
