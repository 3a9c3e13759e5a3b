/*
 * Static date, time and distance helpers. The day and time labels are built from string resources
 * through SlickApplication.appContext, which must be set before they run. The class also has a
 * yyyy-MM-dd parser that falls back to the current time, an afternoon test and a great-circle
 * distance. Its service category table is loaded from resources on first request and then cached
 * in a static field.
 */
package com.brarinex.slick;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date / time helpers
 */

public class DateHelper {

    public static Preference[] serviceCategories;

    /**
     * Tests for today first, then tomorrow, both in the device's time zone; any other date is
     * formatted through the appt_date resource with every period removed.
     */
    public static String formatDayLabel(Date apptTime) {
        // Return a short label for the day
        // E.g. Today, Tomorrow or a specific date

        if (DateUtils.isToday(apptTime.getTime())) {
            return SlickApplication.appContext.getString(R.string.day_today);
        }
        else if (isTomorrow(apptTime.getTime())) {
            return SlickApplication.appContext.getString(R.string.day_tomorrow);
        }
        else {
            return String.format(SlickApplication.appContext.getString(R.string.appt_date), apptTime).replace(".", "");
        }

    }

    /**
     * Uses the haversine formula on a sphere of radius 6371 km: alpha is the squared half-chord
     * and c the angle in radians. Two points one degree of latitude apart on a meridian give about
     * 6371 × 0.01745 ≈ 111.2 km.
     */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Calculate the distance between 2 pairs of coordinates
        int earthRadius = 6371; // In k.m
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double alpha = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(alpha), Math.sqrt(1 - alpha));
        return earthRadius * c;
    }

    public static String formatDate(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date.getTime());
    }

    public static Preference[] getServiceCategories(Context context) {

        if (serviceCategories == null) {
            loadServiceCategories(context);
        }

        return serviceCategories;
    }

    /**
     * Uses the hour in the device's default time zone: 12:00 onwards counts as afternoon and 11:59
     * as morning.
     */
    public static boolean isAfternoon(long timestamp) {
        Calendar apptTime = Calendar.getInstance();
        apptTime.setTimeInMillis(timestamp);
        int hour = apptTime.get(Calendar.HOUR_OF_DAY);

        return hour > 11;
    }

    /**
     * Adding one day to now rolls over month and year ends, so on the last day of a year the first
     * day of the next year counts as tomorrow.
     */
    public static boolean isTomorrow(long timestamp) {
        Calendar tomorrow = Calendar.getInstance();
        Calendar appt = Calendar.getInstance();
        appt.setTimeInMillis(timestamp);

        tomorrow.add(Calendar.DATE, 1);

        return tomorrow.get(Calendar.YEAR) == appt.get(Calendar.YEAR)
            && tomorrow.get(Calendar.MONTH) == appt.get(Calendar.MONTH)
            && tomorrow.get(Calendar.DAY_OF_MONTH) == appt.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The codes array sets the length, and codes[i] is paired with names[i], so names must have at
     * least as many entries.
     */
    private static void loadServiceCategories(Context context) {
        Log.i("xxx", "Loading service categories from static file");

        String[] names = context.getResources().getStringArray(R.array.serv_cat_names);
        String[] codes = context.getResources().getStringArray(R.array.serv_cat_codes);

        serviceCategories = new Preference[codes.length];

        for (int i=0; i<codes.length; i++) {
            serviceCategories[i] = new Preference(codes[i], names[i]);
        }
    }

    /**
     * Reads only the date part; null, empty or unparseable text all yield the current time, so the
     * result is never null. Text after the date is ignored by parse.
     */
    public static Date parseDate(String datetimeUTC) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date result;

        if (datetimeUTC != null && !datetimeUTC.isEmpty()) {
            try {
                result = dateFormat.parse(datetimeUTC);
            }
            catch (ParseException pEx) {
                Log.e("Slick", "Failed to parse date from: "+datetimeUTC);
                result = Calendar.getInstance().getTime();
            }
        }
        else {
            result = Calendar.getInstance().getTime();
        }

        return result;
    }

    public static String formatTime(Date date) {
        return String.format(SlickApplication.appContext.getString(R.string.appt_time), date, SlickApplication.appContext.getString(isAfternoon(date.getTime()) ? R.string.time_pm : R.string.time_am));
    }
}
