/*
 * Robolectric tests of the salon screen, LocationActivity, and the screens it opens: details,
 * favourite, added services, appointment options by day, booking with login and verification, and
 * opening hours with a map. Each screen is reached by taking the Intent the previous one started
 * and rebuilding it through a Parcel. Where a result is needed, the Intent is peeked first and
 * later handed back with the child's result code. `addService` chains services, then operators,
 * then back. `find` and `groups` wait for and read the option groups laid out between the day
 * browser and the no-options panel.
 */
package com.brarinex.slick.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarinex.slick.BookingDetailsActivity;
import com.brarinex.slick.LoginActivity;
import com.brarinex.slick.MapTest;
import com.brarinex.slick.R;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.UserAccount;
import com.brarinex.slick.business_areas.AreasTest;
import com.brarinex.slick.options.OptionsLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SalonTest extends SlickTestCase {

    /** The texts shown in a view and below it (list rows included), buttons left out. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        // A ListView is read through its adapter, so every row counts whether or not it is laid
        // out. The `else` keeps its children from also being counted a second time.
        if (view instanceof ListView)
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) texts.addAll(texts(((ListView) view).getAdapter().getView(i, null, (ListView) view)));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Starts the Intent the activity started last as the system hands it over: through a Parcel. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from) throws Exception {
        Parcel parcel = Parcel.obtain();
        // `getNextStartedActivity` removes the Intent from the shadow's queue, so callers that
        // must later return a result peek at it before calling this.
        shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds to the start so that the read below begins at the first byte written.
        parcel.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, the app's own Parcelable extras could not be rebuilt
        // when the new screen reads them.
        sent.setExtrasClassLoader(from.getClassLoader());
        // The screen class is taken from the Intent's component, so the caller's type argument
        // must match it or the cast fails on use.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(sent.getComponent().getClassName()), sent).setup().get();
    }

    static LocationActivity salon(int id) {
        LocationActivity salon = Robolectric.buildActivity(LocationActivity.class, new Intent().putExtra("ID", id).putExtra("Title", "Salon")).setup().get();
        // Done when the latest dialog has closed and the reviews label has text, by which point
        // the details and services replies have both arrived.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && text(salon, R.id.lblReviews).length() > 0); // details and services
        return salon;
    }

    static void tap(ListView list, int position) {
        // The row view is fetched with the list as its parent, and the position doubles as the row
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Adds a service (its row in the services list) with an operator (its row in the operators list, 0 = Any). */
    static List<String> addService(LocationActivity salon, int service, int operator) throws Exception {
        salon.findViewById(R.id.lytLineServices).performClick();
        // Both Intents are peeked before `open` takes them, since each one is needed to hand a
        // result back.
        Intent toServices = shadowOf(salon).peekNextStartedActivity();
        Activity services = open(salon);
        tap(services.findViewById(R.id.lstServices), service);
        Intent toOperators = shadowOf(services).peekNextStartedActivity();
        Activity operators = open(services);
        ListView list = operators.findViewById(R.id.operator_search_results_list);
        // The click goes to the cell inside the row rather than to the row, since the row listener
        // is not what picks the operator.
        list.getAdapter().getView(operator, null, list).findViewById(R.id.operator_cell_view).performClick();
        // Results go back innermost first: the services screen gets the operator, and only after
        // that passes its own result to the salon.
        shadowOf(services).receiveResult(toOperators, shadowOf(operators).getResultCode(), shadowOf(operators).getResultIntent());
        shadowOf(salon).receiveResult(toServices, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
        // Returns the operator names offered; row 0 is "Any", so an operator index of 2 picks the
        // second named one.
        return texts(list);
    }

    static void find(LocationActivity salon, View button) {
        button.performClick();
        // Done when the day label has text and no dialog is showing, which is after the options
        // reply has been applied.
        waitUntil(() -> !((TextView) salon.findViewById(R.id.txtBrowserDay)).getText().toString().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The option groups shown between the day browser and the "no options" panel. */
    static List<OptionsLayout> groups(LocationActivity salon) {
        ViewGroup main = salon.findViewById(R.id.mainContentLayout);
        List<OptionsLayout> groups = new ArrayList<>();
        // Starts just after the day browser and stops at the no-options panel, which must follow
        // it among the same parent's children; other views in between are skipped.
        for (int i = main.indexOfChild(salon.findViewById(R.id.lytDayBrowser)) + 1; main.getChildAt(i).getId() != R.id.lytNoApptOpts; i++)
            if (main.getChildAt(i) instanceof OptionsLayout) groups.add((OptionsLayout) main.getChildAt(i));
        return groups;
    }

    static void logInAsJane(LoginActivity login) {
        ((EditText) login.findViewById(R.id.txtEmail)).setText("jane@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("slick123");
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes only after the server accepts the account.
        waitUntil(login::isFinishing);
    }

    static int image(Activity activity, int imageId) {
        // Compares screens by the drawable resource the image was built from, since the drawables
        // themselves would not be equal.
        return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void salonShowsItsDetailsAndItsFavouriteAsksForALoginFirst() throws Exception {
        LocationActivity salon = salon(3);
        assertEquals("Welcome to South Yarra Hair Studio. Please arrive five minutes before your appointment.", text(salon, R.id.txtMessage));
        assertEquals("5 Reviews", text(salon, R.id.lblReviews));
        // Star 4 is full and star 5 is half, so the average shown lies between 4 and 5.
        assertEquals(R.drawable.review_full, image(salon, R.id.imgReview4));
        assertEquals(R.drawable.review_half, image(salon, R.id.imgReview5));
        // The write-a-review link stays hidden while no one is logged in.
        assertFalse(salon.findViewById(R.id.lblWriteReview).isShown()); // logged out

        salon.findViewById(R.id.imgFav).performClick();
        // Tapping the favourite while logged out starts the login screen, and the favourite is set
        // only after the login result comes back.
        Intent toLogin = shadowOf(salon).peekNextStartedActivity();
        LoginActivity login = open(salon);
        logInAsJane(login);
        shadowOf(salon).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertEquals(R.drawable.favourite_yellow, image(salon, R.id.imgFav));

        // A second salon screen shows the same state, so the favourite is kept on the server or in
        // storage and not only in the first screen.
        assertEquals(R.drawable.favourite_yellow, image(salon(3), R.id.imgFav));
        salon.findViewById(R.id.imgFav).performClick(); // the user's next tap takes it away
        assertEquals(R.drawable.favourite_grey, image(salon, R.id.imgFav));
        assertEquals(R.drawable.favourite_grey, image(salon(3), R.id.imgFav));
    }

    @Test
    public void addedServicesShowTheirOperatorAndCanBeRemoved() throws Exception {
        LocationActivity salon = salon(2);
        // Service row 0 offers three operator rows, and index 2 picks the last named operator.
        assertEquals(List.of("Any", "Daniel", "Emma"), addService(salon, 0, 2));
        assertEquals(List.of("Any", "Daniel"), addService(salon, 1, 1));
        ListView added = salon.findViewById(R.id.added_services_list);
        // Each added row gives the service name and then its operator, in the order they were
        // added.
        assertEquals(List.of("Blow-dry", "Emma", "Full colour", "Daniel"), texts(added));

        // Deleting row 0 removes the first added service together with its operator.
        added.getAdapter().getView(0, null, added).findViewById(R.id.delete_service_button).performClick();
        assertEquals(List.of("Full colour", "Daniel"), texts(added));

        // A kept selection holds a service that the salon no longer offers: the other one shows.
        SessionPrefs.saveFilterServiceOperators(salon, "[{\"ServiceID\":\"201\",\"ServiceName\":\"Blow-dry\",\"OperatorID\":\"22\",\"OperatorName\":\"Emma\"},"
                + "{\"ServiceID\":\"299\",\"ServiceName\":\"Perm\",\"OperatorID\":\"21\",\"OperatorName\":\"Daniel\"}]");
        LocationActivity kept = Robolectric.buildActivity(LocationActivity.class, new Intent().putExtra("ID", 2).putExtra("Title", "Salon")).setup().get();
        waitForReplies();
        // The alert tells the user that part of the kept selection was dropped, while the rest
        // still shows.
        assertEquals("Some of the service/operators are not currently available from this location anymore.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(kept.findViewById(R.id.added_services_list).isShown());
        assertEquals(List.of("Blow-dry", "Emma"), texts(kept.findViewById(R.id.added_services_list)));
    }

    @Test
    public void optionsGroupsPerServiceSetShowBelowTheSalonHeaderAndBrowseByDay() throws Exception {
        LocationActivity salon = salon(4); // closed on Sundays and Mondays
        salon.findViewById(R.id.find_options_button).performClick();
        // Searching with no service added only shows this alert and sends no search.
        assertEquals("Please select some services to search for", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        addService(salon, 3, 2); // Blow-dry with Jack
        addService(salon, 0, 0); // Kids cut with anyone
        salon.findViewById(R.id.lytLineTime).performClick();
        // Row 1 of the time list is Morning, which narrows the options to morning times.
        tap(salon.findViewById(R.id.lstSearchTimes), 1);
        assertEquals("Morning", text(salon, R.id.txtTime));

        Calendar sunday = Calendar.getInstance();
        // The do-while moves at least one day, so if today is Sunday the next Sunday is picked: 1
        // to 7 days ahead.
        do sunday.add(Calendar.DATE, 1); while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        salon.findViewById(R.id.btnDayLater).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `Calendar.MONTH` is zero-based, which `updateDate` also expects, so it passes through
        // unchanged.
        picker.updateDate(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !picker.isShowing());
        find(salon, salon.findViewById(R.id.find_options_button));
        // The salon is closed on the chosen day, so no groups show and the no-options panel takes
        // their place.
        assertEquals(View.VISIBLE, salon.findViewById(R.id.lytNoApptOpts).getVisibility());

        find(salon, salon.findViewById(R.id.next_available_button)); // Monday is closed too
        // Sunday + 2 = Tuesday, since the next-available search skips the closed Monday as well.
        sunday.add(Calendar.DATE, 2);
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        assertEquals(day.format(sunday.getTime()), text(salon, R.id.txtBrowserDay));
        assertEquals(View.GONE, salon.findViewById(R.id.lytNoApptOpts).getVisibility());
        List<OptionsLayout> groups = groups(salon);
        assertEquals(2, groups.size());
        String tuesday = new SimpleDateFormat("EEE d MMM ", Locale.US).format(sunday.getTime());
        // A group lists each service with its operator, then the starting price, then five start
        // times on that day.
        assertEquals(List.of("Blow-dry", "With Jack", "Kids cut", "With Jack", "From $70.00",
                tuesday + "9:00am", tuesday + "9:15am", tuesday + "9:30am", tuesday + "9:45am", tuesday + "10:00am"), texts(groups.get(0)));
        // The second group pairs the same services with another operator and costs more; only its
        // header is compared.
        assertEquals(List.of("Blow-dry", "With Jack", "Kids cut", "With Isla", "From $74.00"), texts(groups.get(1)).subList(0, 5));

        int height = groups.get(0).getLayoutParams().height;
        groups.get(0).findViewById(R.id.options_header).performClick();
        // A header tap folds the group by shrinking its layout height, and a second tap restores
        // the exact height it had before.
        assertTrue(groups.get(0).getLayoutParams().height < height);
        groups.get(0).findViewById(R.id.options_header).performClick();
        assertEquals(height, groups.get(0).getLayoutParams().height);

        ListView options = groups.get(0).findViewById(R.id.options_list);
        // Row 5 follows the five time rows and holds the load-more button.
        find(salon, options.getAdapter().getView(5, null, options).findViewById(R.id.load_more_button));
        List<String> more = texts(groups(salon).get(0));
        // Indices 0 to 4 are the header texts and 5 to 9 the first five times, so entries 10 to 14
        // are the newly loaded times.
        assertEquals(List.of(tuesday + "10:15am", tuesday + "11:15am"), List.of(more.get(10), more.get(14)));

        find(salon, salon.findViewById(R.id.prev_day_button));
        sunday.add(Calendar.DATE, -1);
        assertEquals(day.format(sunday.getTime()), text(salon, R.id.txtBrowserDay));
        assertEquals(View.VISIBLE, salon.findViewById(R.id.lytNoApptOpts).getVisibility());
        // Stepping back to Monday, a closed day, removes every group.
        assertEquals(0, groups(salon).size());

        // Kids cut twice with anyone: more options for Jack and Jack leave Isla and Jack's group as it was
        ListView added = salon.findViewById(R.id.added_services_list);
        // Removes the first added service, leaving one Kids cut, and the next line adds a second
        // one with any operator.
        added.getAdapter().getView(0, null, added).findViewById(R.id.delete_service_button).performClick();
        addService(salon, 0, 0);
        find(salon, salon.findViewById(R.id.next_available_button));
        // With the same service twice and any operator, each group pairs two operators, and one
        // operator may take both services.
        assertEquals(List.of("Kids cut", "With Jack", "Kids cut", "With Jack"), texts(groups(salon).get(0)).subList(0, 4));
        assertEquals(List.of("Kids cut", "With Isla", "Kids cut", "With Jack"), texts(groups(salon).get(1)).subList(0, 4));
        options = groups(salon).get(0).findViewById(R.id.options_list);
        find(salon, options.getAdapter().getView(5, null, options).findViewById(R.id.load_more_button));
        // After loading more, the first group has 5 header texts + 10 times = 15, while the
        // untouched second group stays at 5 + 5 = 10.
        assertEquals(15, texts(groups(salon).get(0)).size());
        assertEquals(10, texts(groups(salon).get(1)).size());
    }

    @Test
    public void payingAtTheSalonAfterTheLoginTheBookingAsksForBooksAndShowsTheBooking() throws Exception {
        // Jane agreed to the privacy terms on this phone, then changed her mobile number on the web
        UserAccount jane = new UserAccount();
        jane.email = "jane@example.com";
        jane.mobile = "0498765432";
        // The privacy agreement is stored with the old mobile number, so it no longer matches the
        // account once the server holds the new one.
        SessionPrefs.savePrivacyAgreed(RuntimeEnvironment.getApplication(), true, jane);
        String api = RuntimeEnvironment.getApplication().getString(R.string.slick_api_url);
        // The server is called directly, outside the app, so that only the server knows about the
        // changed number.
        try (InputStream in = new URL(api + "/UpdateUser/1?mobile=0498765432&s_user=slick_android&s_pass=slick-app-2024").openStream()) {
            in.readAllBytes();
        }

        // The day kept from the map filter decides which day button the salon screen starts on.
        SessionPrefs.saveFilterDay(RuntimeEnvironment.getApplication(), "tomorrow"); // the map filter's day
        LocationActivity salon = salon(2); // pays at the salon
        addService(salon, 0, 2); // Blow-dry with Emma
        addService(salon, 2, 1); // Kids cut with Daniel
        salon.findViewById(R.id.btnDayToday).performClick();
        // Tapping today and then tomorrow leaves tomorrow selected, whatever day the screen
        // started on.
        salon.findViewById(R.id.btnDayTomorrow).performClick();
        find(salon, salon.findViewById(R.id.find_options_button));
        ListView options = groups(salon).get(0).findViewById(R.id.options_list);
        // Booking while logged out starts the login screen before anything is booked.
        options.getAdapter().getView(1, null, options).findViewById(R.id.book_option_button).performClick();

        LoginActivity login = open(salon);
        logInAsJane(login);
        // The mismatched number sends the user to a verification screen, which is opened from the
        // login screen's started Intent.
        Activity verify = open(login); // a new task: the salon screen is gone
        waitUntil(() -> !server.outbox().isEmpty());
        ((EditText) verify.findViewById(R.id.txtCode)).setText(server.outbox().get(0)[1].replaceAll("\\D", ""));
        waitUntil(verify::isFinishing);
        // Verification ends by starting the salon screen again, which carries the pending booking
        // on.
        LocationActivity relaunched = open(verify);

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The pay-at-salon popup repeats the day, time, services with their operators, and the
        // total.
        assertEquals(List.of("Pay at the salon", "Tomorrow 9:15am", "Blow-dry", "with Emma", "Kids cut", "with Daniel", "$74.00"), texts(popup.getContentView()));
        popup.getContentView().findViewById(R.id.confirm_pay_at_salon_button).performClick();
        // Confirming closes the salon screen and opens the booking details.
        waitUntil(relaunched::isFinishing);
        BookingDetailsActivity details = open(relaunched);
        // The details arrive asynchronously; the address is the last field filled, so the test
        // waits for it.
        waitUntil(() -> text(details, R.id.txtLocationAddress).length() > 0);
        assertEquals(List.of("Booking made", "Waiting for the salon to confirm", "Services", "Blow-dry", "with Emma", "Kids cut", "with Daniel",
                "Time", "Tomorrow 9:15am", "Cost", "$74.00", "Salon", "Fitzroy Cutters", "210 Brunswick Street, Fitzroy VIC 3065"),
                texts(details.findViewById(R.id.txtStatus).getRootView().findViewById(android.R.id.content)));
    }

    @Test
    public void openingHoursShowTheWeekAndTheMapHasAMarkerAtTheSalon() throws Exception {
        LocationActivity salon = salon(4);
        salon.findViewById(R.id.locationAndOpeningHoursButton).performClick();
        Activity hours = open(salon);
        assertEquals(List.of("Carlton Barber Co", "Opening hours", "Monday", "Closed", "Tuesday", "9:00AM - 5:30PM", "Wednesday", "9:00AM - 5:30PM",
                "Thursday", "9:00AM - 8:00PM", "Friday", "9:00AM - 5:30PM", "Saturday", "9:00AM - 4:00PM", "Sunday", "Closed"),
                texts((View) hours.findViewById(R.id.location_name_label).getParent()));

        List<GoogleMap> map = new ArrayList<>();
        ((MapFragment) hours.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(map::add);
        waitUntil(() -> !map.isEmpty());
        List<Marker> markers = new ArrayList<>(MapTest.pins(map.get(0)).keySet());
        assertEquals(1, markers.size());
        // The coordinates must match to within 1e-9 degrees.
        assertEquals(-37.8, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(144.967, markers.get(0).getPosition().longitude, 1e-9);

        // The user allows location in the dialog that the map asked for: the my-location button shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Hands the permission screen that the map started back its granted result, as if the user
        // had accepted the dialog.
        shadowOf(hours).receiveResult(shadowOf(hours).getNextStartedActivity(), Activity.RESULT_OK, AreasTest.permissionResult(PackageManager.PERMISSION_GRANTED));
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its content description, and only while it is shown, so a count
        // of 1 means it appeared after permission was granted.
        hours.getWindow().getDecorView().findViewsWithText(button, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, button.size()); // found while shown
    }
}
