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

/**
 * Only five fields are parcelled. date is not parcelled; parseDates rebuilds it from createDate on
 * both construction paths.
 */
public class Review implements Parcelable {
    public String comment;
    public int companyId;                  // The id of the company that the review applies to
    public String createDate = "";         // The date that the review was created
    public Date date;
    public double rating;                    // The rating for the review
    public String reviewerName;            // The name of the person that is reporting the review

    /**
     * The read order must match writeToParcel exactly: comment, companyId, createDate, rating,
     * reviewerName.
     */
    private Review(Parcel in) {
        comment = in.readString();
        companyId = in.readInt();
        createDate = in.readString();
        rating = in.readDouble();
        reviewerName = in.readString();
        parseDates();
    }

    public Review(JSONObject json) {
        // A missing key stops the assignments at that key, so later fields keep their defaults
        // (null, "" for createDate, or 0). parseDates still runs afterwards.
        try{
            comment = json.getString("Comment");
            companyId = json.getInt("CompanyID");
            createDate = json.getString("CreateDate");
            rating = json.getDouble("Rating");
            reviewerName = json.getString("ReviewerName");
        } catch (JSONException ex) {
            Log.e("ERROR", "Error deserialising review: " + ex.getMessage(), ex);
        }
        // parse the dates
        parseDates();
    }

    /**
     * Parses in the device's default time zone, and trailing text after the seconds is ignored. On
     * ParseException, date stays null, as it does for the "" that a missing CreateDate leaves.
     */
    private void parseDates() {
        // parse the dates to Java Dates from the format yyyy-MM-dd'T'HH:mm:ss
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            date = timeFormat.parse(createDate);

        } catch (ParseException ex) {
            Log.e("ERROR", "Error parsing dates: " + ex.getMessage(), ex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeInt(companyId);
        dest.writeString(createDate);
        dest.writeDouble(rating);
        dest.writeString(reviewerName);
    }

    public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
