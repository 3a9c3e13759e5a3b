/*
 * Builds the body of a search request from a FilterState and the login session. The constructor
 * copies the filter's times, categories, services and rating, takes the user id from SessionPrefs
 * when someone is logged in, and turns the filter's day into a date string. It may also write
 * "today" back into the caller's filter. toJson then writes only the fields that hold a value, so
 * the body's keys depend on the state set by the constructor and any later field assignments.
 */
package com.brarinex.slick;

import android.content.Context;
import android.util.JsonWriter;
import android.util.Log;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Builds the body of a search request from a FilterState. toJson leaves out every field that is
 * unset.
 */
public class SearchOptions
{
    /**
     * Holds yyyy-MM-dd only for "today" and "tomorrow". Any other non-empty day is copied as it
     * stands, and an empty day leaves this null.
     */
    public String    date;              // yyyy-MM-dd
    public String    time;
    public String    endDate;
    public String    serviceCategories;
    public String    serviceId;
    public String    maxOptions;
    /**
     * Defaults to "5". In toJson, "-1" in this field or either other max field drops that key,
     * just as null or empty does.
     */
    public String    maxOptionsPerService = "5";
    public String    maxOptionsPerOperatorService;
    /**
     * Zero leaves minRating out of the JSON, so a zero rating cannot be sent.
     */
    public int       minRating;
    public String    offsetOptions;
    public String    userId;

    // used for filter by service
    public List<ServiceInfo> selectedServices;

    /**
     * This changes the caller's object: an empty filter.day may be rewritten to "today".
     * filter.day must not be null, because isEmpty is called on it.
     */
    public SearchOptions(FilterState filter, Context context, Boolean checkToday)
    {
        // Copy the search parameters straight across.
        time = filter.times;
        serviceCategories = filter.categories;
        selectedServices = filter.services;
        minRating = filter.minRating;

        // userId stays null for a logged-out session, which keeps the userID key out of the body.
        if (SessionPrefs.isLoggedIn(context))
        {
            this.userId = Integer.toString(SessionPrefs.getLoggedInUser(context).id);
        }
        else
        {
            this.userId = null;
        }

        // With checkToday false, an empty day always becomes "today". With it true, the day
        // becomes "today" only when times or categories are non-empty. Otherwise it stays empty
        // and the last branch below sets date to null.
        if (filter.day.isEmpty())
        {
            // don't set the date if there is no next screen.
            if (checkToday)
            {
                // check for a category - this means the next screen is the 'want' screen which just takes time, 'today' or 'tomorrow'.
                // check for a specific time - this means the next screen is the 'refine' screen which takes a date.
                if (time != null && !time.isEmpty())
                {
                    filter.day = "today";
                }
                else if (serviceCategories != null && !serviceCategories.isEmpty())
                {
                    filter.day = "today";
                }
            }
            else
            {
                filter.day = "today";
            }
        }

        long millisToSearch = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // work out the date of the search.
        if (filter.day.equals("today"))
        {
            // Subtracts one second before formatting. For example, a clock reading 00:00:00.5
            // formats as the previous day.
            millisToSearch = Calendar.getInstance().getTimeInMillis() - 1000;

            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            date = sdf.format(millisToSearch);
        }
        else if (filter.day.equals("tomorrow"))
        {
            millisToSearch = Calendar.getInstance().getTimeInMillis() - 1000;

            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            // 1000 * 60 * 60 * 24 is 86,400,000. This fits in an int and is widened to long when
            // added, so the date is exactly 24 hours after the adjusted time, in the default time
            // zone.
            date = sdf.format(millisToSearch + (1000 * 60 * 60 * 24));
        }
        else if (!filter.day.isEmpty())
        {
            // Any day string other than "today" or "tomorrow" is passed on unchecked as the date.
            date = filter.day;
            return;
        }
        else
        {
            date = null;
            return;
        }
    }

    /**
     * Returns an object string holding only the set fields. If any exception is thrown, the
     * message is logged and whatever text was already written is returned, which may be incomplete
     * JSON or empty.
     */
    public String toJson()
    {
        StringWriter stringWriter = new StringWriter();

        try
        {
            JsonWriter writer = new JsonWriter(stringWriter);

            writer.beginObject();
            {
                if (this.date != null && !this.date.isEmpty())
                {
                    writer.name("date").value(this.date);
                }

                if (this.time != null && !this.time.isEmpty())
                {
                    writer.name("time").value(this.time);
                }

                if (this.endDate != null && !this.endDate.isEmpty())
                {
                    writer.name("enddate").value(this.endDate);
                }

                if (this.serviceCategories != null && !this.serviceCategories.isEmpty())
                {
                    writer.name("servicecategories").value(this.serviceCategories);
                }

                if (this.serviceId != null && !this.serviceId.isEmpty())
                {
                    writer.name("serviceID").value(this.serviceId);
                }

                if (this.maxOptions != null && !this.maxOptions.isEmpty() && !this.maxOptions.equals("-1"))
                {
                    writer.name("maxOptions").value(this.maxOptions);
                }

                if (this.maxOptionsPerService != null && !this.maxOptionsPerService.isEmpty() && !this.maxOptionsPerService.equals("-1"))
                {
                    writer.name("maxOptionsPerService").value(this.maxOptionsPerService);
                }

                if (this.maxOptionsPerOperatorService != null && !this.maxOptionsPerOperatorService.isEmpty() && !this.maxOptionsPerOperatorService.equals("-1"))
                {
                    writer.name("maxOptionsPerOperatorService").value(this.maxOptionsPerOperatorService);
                }

                if (this.minRating != 0)
                {
                    writer.name("minRating").value(this.minRating);
                }

                if (this.offsetOptions != null && !this.offsetOptions.isEmpty())
                {
                    writer.name("offsetOptions").value(this.offsetOptions);
                }

                if (this.userId != null && !this.userId.isEmpty())
                {
                    writer.name("userID").value(this.userId);
                }

                // Writes one object per ServiceInfo in list order, each with OperatorID and
                // ServiceID. A null or empty list leaves the key out.
                if (this.selectedServices != null && this.selectedServices.size() > 0)
                {
                    writer.name("SelectedServices");

                    writer.beginArray();
                    {
                        for (ServiceInfo service : selectedServices)
                        {
                            writer.beginObject();
                            {
                                writer.name("OperatorID").value(service.operatorId);
                                writer.name("ServiceID").value(service.serviceId);
                            }
                            writer.endObject();
                        }
                    }
                    writer.endArray();
                }
            }
            writer.endObject();

            // Flushing makes sure all written text has reached the StringWriter before toString
            // reads it.
            writer.flush();
        }
        catch (Exception e)
        {
            Log.e("ERROR", e.getMessage());
        }

        return stringWriter.toString();
    }
}
