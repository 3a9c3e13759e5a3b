/*
 * Holds a booking of several appointments: start and end time text, a duration, a transaction id
 * and its Appointment entries, plus notes that only a parcel supplies. Each constructor fills
 * these fields and then calls parseDates to set startDate, which is never parcelled. The two
 * getters expose the first appointment's label and detail for display.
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
import org.json.JSONObject;

/**
 * A booking made up of multiple appointments
 */

public class BookedMultiAppointment implements Parcelable {

    public String startTime = "";
    public String endTime = "";
    public int duration = 0;
    public String transactionId = "";
    /**
     * Empty by default, so the getters and writeToParcel need no null check when parsing fails.
     */
    public Appointment[] appointments = new Appointment[0];
    public Date startDate;
    public String notes = "";

    /**
     * An exception leaves the remaining fields at their defaults and skips parseDates, leaving
     * startDate null; appointments stays empty unless every entry was read. This constructor never
     * sets notes.
     */
    public BookedMultiAppointment(JSONObject jsonObj) {
        try {
            startTime = jsonObj.getString("StartTime");
            endTime = jsonObj.getString("EndTime");
            duration = jsonObj.getInt("Duration");
            transactionId = jsonObj.getString("TransactionID");

            JSONArray appointmentList = jsonObj.getJSONArray("Appointments");

            if (appointmentList != null) {
                Appointment[] items = new Appointment[appointmentList.length()];

                for (int i=0; i<appointmentList.length(); i++) {
                    items[i] = new Appointment(appointmentList.getJSONObject(i));
                }
                appointments = items;
            }

            parseDates();

        }
        catch(Exception ex) {
            Log.e("ERROR", "Error deserialising booked multi-appointment: " + ex.getMessage(), ex);
        }
    }

    /**
     * Read order must mirror writeToParcel: start, end, duration, transaction id, notes, then the
     * appointment array.
     */
    private BookedMultiAppointment(Parcel parcel) {
        startTime = parcel.readString();
        endTime = parcel.readString();
        duration = parcel.readInt();
        transactionId = parcel.readString();
        notes = parcel.readString();

        // Returned as Parcelable[], so entries are cast one by one into an Appointment array.
        Parcelable[] savedItems = parcel.readParcelableArray(BookedMultiAppointment.class.getClassLoader());

        appointments = new Appointment[savedItems.length];

        for (int s=0; s<appointments.length; s++)
            appointments[s] = (Appointment) savedItems[s];

        // startDate is not parcelled, so it is rebuilt here once startTime is restored.
        parseDates();
    }

    private void parseDates() {
        // No zone field in the pattern, so the text is read as local time in the device's default
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        try {

            startDate = dateFormat.parse(startTime);
            // The end value is parsed only so that a malformed one gets logged; the Date is
            // dropped.
            dateFormat.parse(endTime);

        }
        catch (ParseException parseEx) {
            Log.e("ERROR", "Error parsing dates: "+parseEx.getMessage(), parseEx);
        }

        String displayTime = DateHelper.formatDayLabel(startDate) + " " + DateHelper.formatTime(startDate);
    }

    public String getFirstAppointmentLabel() {
        // Label of the first appointment, or empty if there is none
        return (appointments.length > 0) ? appointments[0].label : "";
    }

    public String getFirstAppointmentDetail() {
        // Detail of the first appointment, or empty if there is none
        return (appointments.length > 0) ? appointments[0].detail : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(duration);
        dest.writeString(transactionId);
        dest.writeString(notes);
        dest.writeParcelableArray(appointments, flags);
    }

    /**
     * Android looks this field up by name to rebuild bookings through the private constructor.
     */
    public static final Parcelable.Creator<BookedMultiAppointment> CREATOR = new Parcelable.Creator<BookedMultiAppointment>() {
        @Override
        public BookedMultiAppointment createFromParcel(Parcel source) {
            return new BookedMultiAppointment(source);
        }

        @Override
        public BookedMultiAppointment[] newArray(int size) {
            return new BookedMultiAppointment[size];
        }
    };
}
