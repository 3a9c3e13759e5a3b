/*
 * Shows one booking from the extras its opener puts in the Intent: a status string, an array of
 * Appointment parcelables, a TimeSlot, a PaymentTransaction, and the salon's name and ID. The
 * screen is filled at once from those extras. Then a GetLocation request is made for the salon.
 * Its reply reaches populateLocation, which replaces the name with the company name and fills in
 * the address.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One booking: its status, the services with their operators, the time, the cost and the salon.
 */
public class BookingDetailsActivity extends BaseDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.booking_details);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.booking_details_title), true);

        // The extra keys must match the ones the opener uses, including the differing casing of
        // "Status" and "locationID".
        Intent intent = getIntent();
        String status = intent.getStringExtra("Status");
        Parcelable[] appts = intent.getParcelableArrayExtra("appts");
        TimeSlot timeslot = intent.getParcelableExtra("timeslot");
        PaymentTransaction transaction = intent.getParcelableExtra("transaction");
        String locationName = intent.getStringExtra("locationName");
        String locationId = intent.getStringExtra("locationID");

        TextView txtStatus = findViewById(R.id.txtStatus);
        TextView txtPending = findViewById(R.id.txtPendingConfirmation);

        // Only the exact status "booked" hides the pending note. Any other value, including null,
        // shows the booking as made and pending confirmation.
        if ("booked".equals(status)) {
            txtStatus.setText(R.string.booked);
            txtPending.setVisibility(View.GONE);
        } else {
            txtStatus.setText(R.string.booking_made);
            txtPending.setText(R.string.pending_confirmation);
            txtPending.setVisibility(View.VISIBLE);
        }

        // One row per appointment: the service, then the operator
        LinearLayout lytAppointments = findViewById(R.id.lytAppointments);
        for (Parcelable item : appts) {
            Appointment appt = (Appointment)item;

            // Inflated with the container as parent but not attached, so the row gets the right
            // layout params and is added only once, by addView.
            LinearLayout row = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.service_operator_view, lytAppointments, false);
            ((TextView)row.findViewById(R.id.service_label)).setText(appt.label);
            ((TextView)row.findViewById(R.id.operator_label)).setText(getString(R.string.with_operator, appt.detail));
            lytAppointments.addView(row);
        }

        ((TextView)findViewById(R.id.txtBookingTime)).setText(DateHelper.formatDayLabel(timeslot.startDate) + " " + DateHelper.formatTime(timeslot.startDate));
        ((TextView)findViewById(R.id.txtBookingCost)).setText(getString(R.string.trans_price_2dp, transaction.currency, transaction.cost));
        ((TextView)findViewById(R.id.txtLocationName)).setText(locationName);

        // The location request needs the logged-in user's ID; the reply is handled by
        // populateLocation.
        UserAccount user = SessionPrefs.getLoggedInUser(this);
        new ApiClient().getLocation(this, locationId, user.id);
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
     * Fills the salon's name and address from the GetLocation reply.
     */
    public void populateLocation(JSONObject response) {
        LocationDetail location;

        // A reply without a Location object is logged, and the salon name taken from the extras
        // stays on screen.
        try {
            location = new LocationDetail(response.getJSONObject("Location"));
        } catch (JSONException e) {
            Log.e("ERROR", "Returned object not as expected - error: " + e.getMessage() + " object: " + response.toString(), e);
            return;
        }

        ((TextView)findViewById(R.id.txtLocationName)).setText(location.companyName);
        ((TextView)findViewById(R.id.txtLocationAddress)).setText(location.address);
    }
}
