/*
 * Tests the payment method list, adding and deleting cards, and paying for bookings, and provides
 * helpers that other test classes use to make a real booking. option asks the server for
 * tomorrow's first appointment option using the app's own search body. cardList opens the list as
 * the booking flow would, tapCard and typeCard drive the card screen, and payAndFollow presses pay
 * and builds the booking details screen that was started. Row texts come from the layouts' child
 * views, so the helpers depend on those view ids and on the saved-card layout's first child not
 * being a card row.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PaymentTest extends SlickTestCase {

    /**
     * Mask text that comes before a saved card's last four digits in its row, so a card reads as
     * DOTS + "4242".
     */
    static final String DOTS = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 ";

    /** Tomorrow's first option at the salon, searched as LocationActivity.searchOptions does (pairs of service id, operator id). */
    static AppointmentOption option(int salon, String... serviceOperator) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the saved filter state and replaces its day and services. maxOptions 5 and
        // offset 0 ask for the first page, and SearchOptions.toJson below builds the same body the
        // app posts.
        FilterState params = SessionPrefs.getFilterState(app);
        params.day = "tomorrow";
        params.services = new ArrayList<>();
        // The varargs are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // For example, ("101", "12", "102", "13") asks for service 101 with operator 12 and
        // service 102 with operator 13.
        for (int i = 0; i < serviceOperator.length; i += 2)
            params.services.add(new ServiceInfo("", serviceOperator[i], "", serviceOperator[i + 1]));
        SearchOptions search = new SearchOptions(params, app, false);
        search.maxOptions = "5";
        search.offsetOptions = "0";
        // The salon id goes in the path, and the credentials are URL-encoded as UTF-8 into the
        // query string.
        HttpURLConnection post = (HttpURLConnection) new URL(app.getString(R.string.slick_api_url) + "/GetMultiAppointmentOptions/" + salon
                + "?s_user=" + URLEncoder.encode(app.getString(R.string.slick_api_user), "UTF-8")
                + "&s_pass=" + URLEncoder.encode(app.getString(R.string.slick_api_pass), "UTF-8")).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(search.toJson().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first option of the first group is returned. An empty reply throws here
            // instead of returning null.
            return new AppointmentOptionsGroup(reply.getJSONArray("OptionsGroup").getJSONObject(0)).options.get(0);
        }
    }

    /** The payment method list as LocationActivity.onBookOption opens it (no option: the menu's "My payment methods"). */
    static ActivityController<PaymentMethodListActivity> cardList(AppointmentOption option, double depositPercent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentMethodListActivity.class);
        // Extras are added only when given, so (null, 0) opens the plain list reached from the
        // menu, with no currency, option or deposit.
        if (option != null) {
            intent.putExtra("CurrencySymbol", "$");
            intent.putExtra("ApptOpt", option);
        }
        if (depositPercent > 0) intent.putExtra("DepositAmount", depositPercent);
        ActivityController<PaymentMethodListActivity> list = Robolectric.buildActivity(PaymentMethodListActivity.class, intent).setup();
        // The list loads behind the swipe-refresh spinner, so the wait ends when the spinner stops
        // and the card rows are in place.
        waitUntil(() -> !((SwipeRefreshLayout) list.get().findViewById(R.id.swipe_container)).isRefreshing());
        return list;
    }

    /** The saved cards shown: the texts of the rows under "My payment methods" (none when the section is hidden). */
    static List<String> savedCards(Activity list) {
        List<String> cards = new ArrayList<>();
        LinearLayout rows = list.findViewById(R.id.lytMyPaymentMethods);
        // A hidden wrapper gives an empty list even if rows remain. Otherwise child 0 is skipped,
        // because it is not a card row.
        if (list.findViewById(R.id.lytMyPaymentMethodsWrapper).getVisibility() != View.VISIBLE) return cards;
        for (int i = 1; i < rows.getChildCount(); i++) cards.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtCardNum)).getText().toString());
        return cards;
    }

    /** Taps a saved card's row (or the "new card" row for null) and opens the card screen. */
    static PaymentMethodActivity tapCard(Activity list, String cardText) {
        // Clicks every matching row. With null, each row in the new-method section that has a
        // number view is clicked, and follow then builds the screen that was started.
        LinearLayout rows = cardText == null ? list.findViewById(R.id.lytNewPaymentMethods) : list.findViewById(R.id.lytMyPaymentMethods);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView number = rows.getChildAt(i).findViewById(R.id.txtCardNum);
            if (number != null && (cardText == null || number.getText().toString().equals(cardText))) rows.getChildAt(i).performClick();
        }
        return follow(list);
    }

    static void typeCard(Activity card, String name, String number, String expiry, String cvv) {
        ((EditText) card.findViewById(R.id.txtCardName)).setText(name);
        ((EditText) card.findViewById(R.id.txtCardNum)).setText(number);
        ((EditText) card.findViewById(R.id.txtCardExpiry)).setText(expiry);
        ((EditText) card.findViewById(R.id.txtCardCVV)).setText(cvv);
    }

    /** Presses the pay button and, once the booking is made, opens the booking details the app started. */
    static BookingDetailsActivity payAndFollow(PaymentMethodActivity card) {
        card.findViewById(R.id.btnPay).performClick();
        waitUntil(card::isFinishing);
        // Once the card screen finishes, the details intent is taken from the application's
        // started-activity queue and built as a separate activity. The wait then holds until the
        // address has loaded.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BookingDetailsActivity booking = Robolectric.buildActivity(BookingDetailsActivity.class, details).setup().get();
        waitUntil(() -> text(booking, R.id.txtLocationAddress).length() > 0);
        return booking;
    }

    static List<String> bookedServices(Activity details) {
        List<String> rows = new ArrayList<>();
        LinearLayout appointments = details.findViewById(R.id.lytAppointments);
        for (int i = 0; i < appointments.getChildCount(); i++)
            rows.add(((TextView) appointments.getChildAt(i).findViewById(R.id.service_label)).getText() + " "
                    + ((TextView) appointments.getChildAt(i).findViewById(R.id.operator_label)).getText());
        return rows;
    }

    /** J34 the way the booking flow does it: Jane's saved card 101, at a card salon or a deposit salon. */
    static BookingDetailsActivity payWithSavedCard(AppointmentOption option, double depositPercent, String expectedButton) {
        // Picks the saved card ending 4242 and checks the pay button's label, which shows either
        // the full price or the deposit, before paying.
        PaymentMethodActivity card = tapCard(cardList(option, depositPercent).get(), DOTS + "4242");
        assertEquals(expectedButton, text(card, R.id.btnPay));
        return payAndFollow(card);
    }

    @Test
    public void paymentMethodsListTheUsersSavedCards() {
        logIn("jane@example.com", "slick123");
        PaymentMethodListActivity list = cardList(null, 0).get();

        assertEquals("Payment methods", text(list, R.id.action_bar_title));
        assertEquals(List.of(DOTS + "4242"), savedCards(list));
        assertEquals("New credit card", ((TextView) list.findViewById(R.id.lytNewPaymentMethods).findViewById(R.id.txtCardNum)).getText().toString());
    }

    @Test
    public void anAddedCardIsSavedAndListedWhileEmptyFieldsBadExpiryAndInvalidCardsAreRefused() {
        logIn("jane@example.com", "slick123");
        ActivityController<PaymentMethodListActivity> list = cardList(null, 0);
        PaymentMethodActivity card = tapCard(list.get(), null);
        assertEquals("Save payment method", text(card, R.id.btnPay));

        // Checks are made in this order: an empty CVV, an expiry without the slash, then a number
        // whose last digit differs from a valid one. Each refusal only toasts and keeps the screen
        // open.
        typeCard(card, "Jane Citizen", "4000 0566 5566 5556", "08/31", "");
        card.findViewById(R.id.btnPay).performClick();
        assertEquals("Please fill out all fields", ShadowToast.getTextOfLatestToast());
        typeCard(card, "Jane Citizen", "4000 0566 5566 5556", "0831", "321");
        card.findViewById(R.id.btnPay).performClick();
        assertEquals("Please enter the expiry date as MM/YY", ShadowToast.getTextOfLatestToast());
        typeCard(card, "Jane Citizen", "4000 0566 5566 5557", "08/31", "321");
        card.findViewById(R.id.btnPay).performClick();
        assertEquals("The card details are not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());

        typeCard(card, "Jane Citizen", "4000 0566 5566 5556", "08/31", "321");
        card.findViewById(R.id.btnPay).performClick();
        waitUntil(card::isFinishing);
        // Pausing and resuming the list makes it load again, so the new card appears beside the
        // existing one.
        list.pause().resume();
        waitUntil(() -> savedCards(list.get()).size() == 2);

        assertEquals(List.of(DOTS + "4242", DOTS + "5556"), savedCards(list.get()));
        PaymentMethodActivity saved = tapCard(list.get(), DOTS + "5556");
        // A saved card opens with its name and expiry filled in, and the button becomes Delete.
        assertEquals("Jane Citizen 08/31 Delete", text(saved, R.id.txtCardName) + " " + text(saved, R.id.txtCardExpiry) + " " + text(saved, R.id.btnPay));
    }

    @Test
    public void deletingACardClosesItsScreenAndDropsItWhileAFailedDeleteShowsTheServersError() {
        logIn("jane@example.com", "slick123");
        ActivityController<PaymentMethodListActivity> list = cardList(null, 0);
        // Two screens are opened on the same card. The first deletes it, so the second's delete
        // gets the server's not-found error, shows the button again and stays open.
        PaymentMethodActivity card = tapCard(list.get(), DOTS + "4242");
        PaymentMethodActivity sameCardAgain = tapCard(list.get(), DOTS + "4242");

        card.findViewById(R.id.btnPay).performClick();
        waitUntil(card::isFinishing);
        list.pause().resume();
        waitUntil(() -> savedCards(list.get()).isEmpty());

        sameCardAgain.findViewById(R.id.btnPay).performClick();
        waitUntil(() -> sameCardAgain.findViewById(R.id.btnPay).getVisibility() == View.VISIBLE);
        assertEquals("The payment method was not found", ShadowToast.getTextOfLatestToast());
        assertFalse(sameCardAgain.isFinishing());
    }

    @Test
    public void payingWithASavedCardInFullOrADepositBooksAndShowsTheBooking() throws Exception {
        logIn("jane@example.com", "slick123");

        // A full payment at salon 1, then a 20% deposit at salon 3, each made with the saved card
        // and each opening its booking details.
        BookingDetailsActivity full = payWithSavedCard(option(1, "101", "12", "102", "13"), 0, "Pay $85.00");
        assertEquals("Booked!", text(full, R.id.txtStatus));
        assertEquals(List.of("Men's cut with Ben", "Blow-dry with Chloe"), bookedServices(full));
        assertEquals("Tomorrow 9:00am $85.00 Collins Street Hair", text(full, R.id.txtBookingTime) + " " + text(full, R.id.txtBookingCost) + " " + text(full, R.id.txtLocationName));

        BookingDetailsActivity deposit = payWithSavedCard(option(3, "302", "33", "303", "32"), 20, "Pay deposit $22.00");
        assertEquals(List.of("Kids cut with Hugo", "Women's cut & blow-dry with Grace"), bookedServices(deposit));
        assertEquals("$22.00 South Yarra Hair Studio", text(deposit, R.id.txtBookingCost) + " " + text(deposit, R.id.txtLocationName));
    }

    @Test
    public void payingWithANewCardSavesItAndBooks() throws Exception {
        logIn("jane@example.com", "slick123");
        // Tapping the new-card row during payment shows the full price on the button. After
        // paying, the new card is saved and a fresh list shows it after the original card.
        PaymentMethodActivity card = tapCard(cardList(option(1, "103", "12", "104", "11"), 0).get(), null);
        assertEquals("Pay $179.00", text(card, R.id.btnPay));
        typeCard(card, "Jane Q Citizen", "5555555555554444", "11/29", "123");

        BookingDetailsActivity booking = payAndFollow(card);

        assertEquals(List.of("Full colour with Ben", "Kids cut with Anna"), bookedServices(booking));
        assertEquals("$179.00", text(booking, R.id.txtBookingCost));
        assertEquals(List.of(DOTS + "4242", DOTS + "4444"), savedCards(cardList(null, 0).get()));
    }
}
