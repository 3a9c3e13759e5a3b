/*
 * Lists the logged-in user's bookings and opens one in BookingDetailsActivity. onCreate clears the
 * notification count, sets RESULT_OK and requests the user's multi-appointments. The reply arrives
 * in onBookingsLoaded, which refills the bookings list the adapter displays. Tapping a row
 * requests that booking's transaction by its transactionId. onTransactionLoaded turns that reply
 * into Appointment, TimeSlot and PaymentTransaction objects and passes them on as extras. Both
 * requests show the progress overlay, and each handler hides it first, even when the reply cannot
 * be parsed.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's bookings. Opening the list counts as reading the booking notifications; a booking
 * opens its details.
 */
public class BookingListActivity extends BaseDetailActivity {

    private UserAccount user;
    /**
     * Owned by this activity and handed to the adapter by reference. It is therefore cleared and
     * refilled in place rather than replaced, and notifyDataSetChanged then redraws it.
     */
    private List<BookedMultiAppointment> bookings = new ArrayList<BookedMultiAppointment>();
    private BookingAdapter adapter;

    private class BookingAdapter extends ArrayAdapter<BookedMultiAppointment> {

        BookingAdapter(List<BookedMultiAppointment> items) {
            super(BookingListActivity.this, R.layout.booking_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, and inflates a new row only when
            // convertView is null.
            View itemView = convertView;

            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.booking_list_item, parent, false);
            }

            // Row text comes from the booking's first appointment; a null startDate leaves the
            // date blank.
            BookedMultiAppointment booking = getItem(position);

            ((TextView)itemView.findViewById(R.id.txtBookingService)).setText(booking.getFirstAppointmentLabel());
            ((TextView)itemView.findViewById(R.id.txtBookingOperator)).setText(getString(R.string.with_operator, booking.getFirstAppointmentDetail()));
            ((TextView)itemView.findViewById(R.id.txtBookingDate)).setText(booking.startDate == null ? "" : DateHelper.formatDayLabel(booking.startDate) + " " + DateHelper.formatTime(booking.startDate));

            return itemView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.booking_list);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.my_bookings), true);

        // The bookings are read, so the unread badge is cleared and the caller refreshes it
        SessionPrefs.resetNotificationCount(this);
        setResult(RESULT_OK);

        user = SessionPrefs.getLoggedInUser(this);

        ListView lstBookings = findViewById(R.id.lstBookings);
        // While the list is empty, including before the first reply arrives, the no-bookings text
        // is shown instead.
        lstBookings.setEmptyView(findViewById(R.id.txtNoBookings));
        adapter = new BookingAdapter(bookings);
        lstBookings.setAdapter(adapter);

        lstBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes bookings directly, which matches the adapter because
                // both use the same list.
                showProgress(true, getString(R.string.loading_message));
                new ApiClient().getTransaction(BookingListActivity.this, bookings.get(position).transactionId, user.id);
            }
        });

        showProgress(true, getString(R.string.loading_message));
        new ApiClient().getUserMultiAppointments(this, user.id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the "MultiAppointments" array. A missing key is logged and the list stays empty.
     */
    public void onBookingsLoaded(JSONObject response) {
        // Hidden before any parsing, so the overlay is dismissed even when the reply is rejected
        // below.
        showProgress(false, "");

        JSONArray data;

        try {
            data = response.getJSONArray("MultiAppointments");
        } catch (JSONException e) {
            Log.e("ERROR", "Error getting bookings: " + e.getMessage(), e);
            return;
        }

        // Cleared only after the array has been found, so a reply without it keeps whatever was
        // shown before.
        bookings.clear();

        // An element that throws while being read is logged and skipped, so the other bookings
        // still appear.
        for (int i = 0; i < data.length(); i++) {
            try {
                bookings.add(new BookedMultiAppointment(data.getJSONObject(i)));
            } catch (JSONException e) {
                Log.e("ERROR", "Error with specific booking: " + e.getMessage(), e);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The transaction reply has the shape of a booking reply, so the details screen is opened
     * with the same extras as after booking.
     */
    public void onTransactionLoaded(JSONObject response) {
        showProgress(false, "");

        // Every piece is read before the intent is built. If any of the three keys is missing, the
        // method returns and no screen opens.
        Appointment[] appts = new Appointment[0];
        JSONObject transactionJSON;
        JSONObject timeslotJSON;

        try {
            transactionJSON = response.getJSONObject("Transaction");
            timeslotJSON = response.getJSONObject("Timeslot");
            JSONArray apptsArray = response.getJSONArray("Appointments");

            // Each element becomes an Appointment, whose own constructor logs missing keys and
            // keeps going.
            appts = new Appointment[apptsArray.length()];
            for (int i = 0; i < apptsArray.length(); i++) {
                appts[i] = new Appointment(apptsArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            return;
        }

        PaymentTransaction transaction = new PaymentTransaction(transactionJSON);
        TimeSlot timeslot = new TimeSlot(timeslotJSON);

        Intent intent = new Intent(this, BookingDetailsActivity.class);
        // A captured payment is reported as booked; otherwise the booking is pending.
        intent.putExtra("Status", transaction.captured ? "booked" : "bookingpending");
        intent.putExtra("appts", appts);
        intent.putExtra("timeslot", timeslot);
        intent.putExtra("transaction", transaction);
        // The salon's name and ID are taken from the first appointment.
        intent.putExtra("locationName", appts[0].locationName);
        intent.putExtra("locationID", appts[0].locationId);
        startActivity(intent);
    }
}
