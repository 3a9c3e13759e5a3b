/*
 * Time slot with cost, tax-inclusive cost, duration and start and end text, built from a JSON
 * object or a Parcel. Both paths call parseDates to derive startDate and endDate from the text, so
 * only the text, duration and costs travel in the Parcel.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot implements Parcelable {
    public double cost = 0.00d;
    public double costIncTax = 0.00d;
    public int duration = 0;
    public String startTimeText = "";
    public String endTimeText = "";
    public Date startDate;
    public Date endDate;

    public TimeSlot() {
    }

    /**
     * Reads in the exact order writeToParcel writes: startTimeText, endTimeText, duration,
     * costIncTax, cost; a change to one must be mirrored in the other.
     */
    private TimeSlot(Parcel in) {
        startTimeText = in.readString();
        endTimeText = in.readString();
        duration = in.readInt();
        costIncTax = in.readDouble();
        cost = in.readDouble();
        // parse the dates
        parseDates();
    }

    /**
     * A missing or mistyped key stops the assignments there, leaves later fields at their defaults
     * and skips parseDates, so both dates stay null.
     */
    public TimeSlot(JSONObject json) {
        try {
            startTimeText = json.getString("StartTime");
            endTimeText = json.getString("EndTime");
            duration = json.getInt("Duration");
            costIncTax = json.getDouble("CostIncTax");
            cost = json.getDouble("Cost");
            // parse the dates
            parseDates();
        } catch (JSONException ex) {
            Log.e("ERROR", "Error deserialising timeslot: " + ex.getMessage(), ex);
        }

    }

    /**
     * Both texts must match yyyy-MM-dd'T'HH:mm:ss and are read in the device's default time zone,
     * with trailing text after the seconds ignored; if the start text fails, endDate is not
     * attempted and stays null.
     */
    private void parseDates() {
        // parse the dates to Java Dates from the format yyyy-MM-dd'T'HH:mm:ss
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            startDate = timeFormat.parse(startTimeText);
            endDate = timeFormat.parse(endTimeText);
        } catch (ParseException ex) {
            Log.e("ERROR", "Error parsing dates: " + ex.getMessage(), ex);
        }

        // temp
        String timeLabel = DateHelper.formatDayLabel(startDate) + " " + DateHelper.formatTime(startDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTimeText);
        dest.writeString(endTimeText);
        dest.writeInt(duration);
        dest.writeDouble(costIncTax);
        dest.writeDouble(cost);
    }

    public static final Parcelable.Creator<TimeSlot> CREATOR = new Parcelable.Creator<TimeSlot>() {
        public TimeSlot createFromParcel(Parcel in) {
            return new TimeSlot(in);
        }

        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };
}
