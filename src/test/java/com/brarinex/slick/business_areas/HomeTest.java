/*
 * Robolectric tests of the business-area home screen, launched through `setup()` against the test
 * server, whose data each test edits before starting a screen. They check the logged-out grid and
 * menu, and the day-long cache of service categories, read back through the search filter. They
 * also check the minimum-version dialog and the repeat version check when the app returns to the
 * foreground. The rest cover notification counts raised by the app's messaging service and the
 * favourites shown to a logged-in user.
 */
package com.brarinex.slick.business_areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinex.slick.AboutActivity;
import com.brarinex.slick.FavouriteListActivity;
import com.brarinex.slick.MainActivity;
import com.brarinex.slick.R;
import com.brarinex.slick.SearchFilterActivity;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.SlickApplication;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.SplashActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends SlickTestCase {

    /**
     * Gets each row's view straight from the adapter with no parent, so rows that are off screen
     * count too. Rows with no such view, or with empty text, are skipped, so the list holds only
     * rows that show a title.
     */
    static List<String> texts(ListAdapter adapter, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, null).findViewById(textId);
            if (text != null && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * A fresh home screen runs create, start, resume and visible, so each call starts its own
     * server requests.
     */
    static BusinessAreaChoiceActivity home() {
        return Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup().get();
    }

    @Test
    public void startOpensTheFourAreasAndTheLoggedOutMenu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        BusinessAreaChoiceActivity home = follow(splash);
        waitUntil(() -> true);

        GridView areas = home.findViewById(R.id.business_areas_grid);
        // Only titles are compared, in grid order, so a new area or a reordered one breaks this
        // line.
        assertEquals(List.of("Hair Salon", "Beauty Salon", "Nail Salon", "Day Spa"), texts(areas.getAdapter(), R.id.business_area_title));
        ListView menu = home.findViewById(R.id.lstMenu);
        // Logged out, the menu has only these two rows; the signed-in rows checked in the
        // notification test are absent.
        assertEquals(List.of("Sign in", "About"), texts(menu.getAdapter(), R.id.txtMenuItem));
        assertEquals(View.GONE, home.findViewById(R.id.business_area_faves_layout).getVisibility());
    }

    @Test
    public void serviceCategoriesComeFromTheServerAndAreKeptForADay() throws Exception {
        // The category is renamed before any screen starts, so the first fetch caches this name
        // rather than the default.
        JSONArray categories = server.data().getJSONArray("Categories");
        categories.getJSONObject(0).put("Description", "Hairdressers");
        BusinessAreaChoiceActivity home = home();
        // The fetch stores the categories and their timestamp; later screens in this test read
        // that stored copy.
        waitForReplies();

        MainActivity map = launch(MainActivity.class);
        map.findViewById(R.id.lytSearch).performClick();
        // Peeked, not taken, so that `follow` can still open the filter and the same Intent can be
        // handed back to the map with the result.
        Intent openFilter = shadowOf(map).peekNextStartedActivity();
        SearchFilterActivity filter = follow(map);
        GridView grid = filter.findViewById(R.id.grdCategories);
        // Position 0 is the filter's own "Any" entry; the server's categories follow from position
        // 1 in server order.
        assertEquals(List.of("Any", "Hairdressers", "Beauty", "Nails", "Spa"), texts(grid.getAdapter(), R.id.txtFilterItem));
        // Position 1 and id 1 select the first server category, here the renamed one.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        filter.findViewById(R.id.btnDone).performClick();
        // Passes the filter's result code back to the map with no data Intent, as the system would
        // when the filter closes.
        shadowOf(map).receiveResult(openFilter, shadowOf(filter).getResultCode(), null);
        assertEquals("Hairdressers", text(map, R.id.txtFilterCategories));

        // The server renames it; a 20 h old cache is used as it is, and keeps its age.
        categories.getJSONObject(0).put("Description", "Barbers");
        long hour = 3600 * 1000L;
        // Age 20 h is below the 24 h limit, so the next home screen reads the cache and the old
        // name stays.
        ageCategories(home, System.currentTimeMillis() - 20 * hour);
        home();
        waitForReplies();
        // Reading the same timestamp back on the next line proves the cached copy kept its age
        // rather than being restamped.
        assertEquals("Hairdressers", firstCategoryInTheFilter());
        // 5 h later the cache is past 24 h and is fetched again.
        ageCategories(home, SessionPrefs.getServiceCategoriesTimestamp(home) - 5 * hour);
        home();
        waitForReplies();
        assertEquals("Barbers", firstCategoryInTheFilter());
    }

    /**
     * Writes the cache time straight into the session preferences as a decimal string. `commit()`
     * is synchronous, so the next screen already sees it.
     */
    private static void ageCategories(Context context, long timestamp) {
        context.getSharedPreferences("slick_session", 0).edit().putString("serviceCategoriesTimestamp", "" + timestamp).commit();
    }

    private static String firstCategoryInTheFilter() {
        SearchFilterActivity filter = Robolectric.buildActivity(SearchFilterActivity.class).setup().get();
        GridView grid = filter.findViewById(R.id.grdCategories);
        // Index 1 skips the leading "Any" entry.
        return texts(grid.getAdapter(), R.id.txtFilterItem).get(1);
    }

    @Test
    public void anAppBelowTheServersMinVersionShowsTheBlockingUpdateDialog() throws Exception {
        server.data().put("MinVersion", "1.0.1"); // the app is 1.0, whose missing third part counts as 0
        home();
        // The version reply arrives asynchronously, so the test waits for any alert dialog to
        // appear.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(update).getTitle().toString());
        // A back press leaves the dialog showing, so the user cannot dismiss the update prompt.
        update.onBackPressed();
        assertTrue(update.isShowing());

        // The update button with no store app on the device leaves the dialog up; with one it opens the app's store page.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(update.isShowing());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        // A store app is registered for the launcher Intent aimed at this package name; with no
        // such entry, the first click above starts nothing and the dialog stays.
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending"), store);
        // Clears any earlier starts, so the next read sees only the Intent from the second click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store page Intent carries the app's own package id as a `market` URI.
        assertEquals("market://details?id=com.brarinex.slick", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAppAtTheServersMinVersionShowsNoDialog() throws Exception {
        // Equal to 1.0 once the missing third part counts as 0, so the check passes.
        server.data().put("MinVersion", "1.0.0");
        home();
        waitForReplies();
        // The pass shows only in the log under tag "x", because no dialog appears to assert on.
        assertTrue(ShadowLog.getLogsForTag("x").stream().anyMatch(log -> log.msg.equals("passesTest: true")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theAppInTheBackgroundIsNotForegroundAndTheVersionIsCheckedAgainWhenItReturns() {
        SlickApplication app = (SlickApplication) RuntimeEnvironment.getApplication();
        ActivityController<BusinessAreaChoiceActivity> home = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup();
        home.pause().stop();
        // Idling the main looper for a second lets the app record that it has gone to the
        // background after the last screen stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app goes to the background
        // The app comes to the foreground with a screen that is left before it resumes, and goes to the background.
        Robolectric.buildActivity(AboutActivity.class).create().start().stop();
        assertFalse(app.isForeground);

        home.restart().resume();
        waitForReplies();
        // Two checks, one at the first launch and one on returning, show that the version is
        // checked again after a background spell.
        assertEquals(2, ShadowLog.getLogsForTag("x").stream().filter(log -> log.msg.equals("check version")).count());
    }

    @Test
    public void anArrivedNotificationShowsItsCountOnHomeAndMyBookings() throws Exception {
        logIn("jane@example.com", "slick123");
        ActivityController<BusinessAreaChoiceActivity> homeScreen = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup();
        BusinessAreaChoiceActivity home = homeScreen.get();
        // Logged in but with no notifications yet, the badge panel stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.lytNotifications).getVisibility());
        homeScreen.pause().stop(); // the map screen opens on top
        MainActivity map = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The push service starts the app's service for the messaging event with each message.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(home.getPackageName());
        // Resolves the app's own service that answers this action, so the test sends messages just
        // as the push service would; the first match is used.
        ServiceInfo service = home.getPackageManager().queryIntentServices(push, 0).get(0).serviceInfo;
        for (String title : new String[] {"Booking confirmed", "Booking reminder"}) {
            // The same Intent is reused and its title extra overwritten, so the two starts carry
            // different titles and the same body.
            push.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "Fitzroy Cutters, 9:15am");
            // Each start builds a new service instance from the manifest class name and delivers
            // one message.
            Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), push).create().startCommand(0, 1);
        }
        // The map screen is resumed, so its badge updates at once to the two messages.
        assertEquals("2", text(map, R.id.lblNotificationCount));
        homeScreen.restart().resume(); // back from the map

        // The home screen was stopped while the messages arrived and shows the count only after
        // resuming.
        assertEquals("2", text(home, R.id.lblNotificationCount));
        assertEquals("2", text(map, R.id.lblNotificationCount));
        assertEquals(View.VISIBLE, home.findViewById(R.id.lytNotifications).getVisibility());
        ListView menu = home.findViewById(R.id.lstMenu);
        // Row 3 is My bookings in the logged-in menu; its own badge carries the same count.
        View bookings = menu.getAdapter().getView(3, null, menu);
        assertEquals("My bookings", ((TextView) bookings.findViewById(R.id.txtMenuItem)).getText().toString());
        assertEquals("2", ((TextView) bookings.findViewById(R.id.lblNotificationCount)).getText().toString());

        // Index 1 is the second message posted, the reminder.
        Notification posted = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(1);
        assertEquals("slick_default", posted.getChannelId());
        assertEquals("Booking reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens the splash screen rather than the booking screen
        // directly.
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        menu.performItemClick(bookings, 3, 3);
        // Opening My bookings resets the count, and the full stop-to-resume cycle makes home read
        // it again and hide the panel.
        follow(home); // opening My bookings clears it
        homeScreen.pause().stop().restart().resume();
        assertEquals(View.GONE, home.findViewById(R.id.lytNotifications).getVisibility());
    }

    @Test
    public void loggedInHomeShowsTwoFavouritesAndMoreOpensTheList() {
        logIn("jane@example.com", "slick123");
        BusinessAreaChoiceActivity home = home();
        GridView favourites = home.findViewById(R.id.business_areas_favorites_grid);
        // Favourites load asynchronously, so the test waits for the grid's adapter to fill.
        waitUntil(() -> favourites.getAdapter().getCount() > 0);

        // Only two favourites show on home, in this order, even when the account may hold more;
        // the button below opens the full list.
        assertEquals(List.of("Fitzroy Cutters", "Yarra Day Spa"), texts(favourites.getAdapter(), R.id.business_location_fave_title));
        assertEquals("Book something new!", text(home, R.id.business_area_header_label));
        home.findViewById(R.id.business_areas_more_favorites_button).performClick();
        assertEquals(FavouriteListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Recreated with its saved state (rotation, process restore), the screen shows them again.
        ActivityController<BusinessAreaChoiceActivity> screen = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup();
        waitForReplies();
        // `recreate` replaces the activity, so the grid must be read from `screen.get()`
        // afterwards, not from the old instance.
        screen.recreate();
        GridView restored = screen.get().findViewById(R.id.business_areas_favorites_grid);
        waitUntil(() -> restored.getAdapter().getCount() > 0);
        assertEquals(List.of("Fitzroy Cutters", "Yarra Day Spa"), texts(restored.getAdapter(), R.id.business_location_fave_title));
    }
}
