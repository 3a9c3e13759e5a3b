/*
 * Checks the Transactions and My bookings screens after a real payment made with PaymentTest's
 * helpers. Rows are read straight from the list adapters. Each test logs in, pays for an
 * appointment option so the server has something to list, opens the list screen, waits for the
 * reply and then taps rows.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class BookingsTest extends SlickTestCase {

    /**
     * Builds a fresh view for each row and id with a null convertView, and puts " | " only between
     * parts. For example, amount and status give "$22.00 | Deposit paid - Visa **** 4242". A row
     * lacking one of the ids throws a NullPointerException.
     */
    static List<String> rows(ListView list, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : textIds) row.append(row.length() > 0 ? " | " : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void transactionsListTheUsersPaymentsAndARowTapDoesNotCrash() throws Exception {
        logIn("jane@example.com", "slick123");
        // A 20% deposit on tomorrow's option at salon 3 adds the $22.00 deposit row, listed ahead
        // of the $46.00 payment the server already held.
        PaymentTest.payWithSavedCard(PaymentTest.option(3, "302", "33", "303", "32"), 20, "Pay deposit $22.00");

        MainActivity map = launch(MainActivity.class);
        AccountTest.clickMenu(map, "Transactions");
        TransactionListActivity transactions = follow(map);
        ListView list = transactions.findViewById(R.id.lstTransactions);
        // The screen sets the adapter only when the server replies, so the wait is on the adapter
        // appearing rather than on its count.
        waitUntil(() -> list.getAdapter() != null);

        assertEquals(List.of("$22.00 | Deposit paid - Visa **** 4242", "$46.00 | Paid - Visa **** 4242"), rows(list, R.id.txtAmount, R.id.txtStatus));
        assertEquals("Mon 10 Mar 6:05pm", rows(list, R.id.txtDate).get(1));
        // populateItems lays out child views so that performItemClick has something to click. Both
        // taps only need to finish without throwing.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);

        // A reply with an entry that does not parse lists the others.
        JSONArray stored = server.data().getJSONArray("Transactions");
        // Calls the reply handler directly with a JSON null followed by the first stored
        // transaction. The null entry is skipped, and the list shows only the entry that parses.
        transactions.onTransactionsLoaded(new JSONObject().put("Transactions", new JSONArray().put(JSONObject.NULL).put(stored.get(0))));
        assertEquals(List.of("$46.00 | Paid - Visa **** 4242"), rows(list, R.id.txtAmount, R.id.txtStatus));
    }

    @Test
    public void myBookingsListTheUsersBookingsAndOneOpensItsDetails() throws Exception {
        logIn("jane@example.com", "slick123");
        // Paying in full for salon 1's option adds a booking for tomorrow at 9:00am, listed after
        // the dated booking already held.
        PaymentTest.payWithSavedCard(PaymentTest.option(1, "101", "12", "102", "13"), 0, "Pay $85.00");

        BookingListActivity bookings = Robolectric.buildActivity(BookingListActivity.class).setup().get();
        ListView list = bookings.findViewById(R.id.lstBookings);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Men's cut | with Anna | Fri 14 Mar 10:00am", "Men's cut | with Ben | Tomorrow 9:00am"),
                rows(list, R.id.txtBookingService, R.id.txtBookingOperator, R.id.txtBookingDate));

        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        waitForReplies(); // the details open on the transaction reply; the paid booking left its parent screen's intent queued
        BookingDetailsActivity details = follow(bookings);
        waitUntil(() -> text(details, R.id.txtLocationAddress).length() > 0);

        // The booking opened is the one just paid for, so its services, time, cost and salon match
        // what the payment tests expect for the same option.
        assertEquals(List.of("Men's cut with Ben", "Blow-dry with Chloe"), PaymentTest.bookedServices(details));
        assertEquals("Booked! Tomorrow 9:00am $85.00 Collins Street Hair", text(details, R.id.txtStatus) + " " + text(details, R.id.txtBookingTime)
                + " " + text(details, R.id.txtBookingCost) + " " + text(details, R.id.txtLocationName));
    }
}
