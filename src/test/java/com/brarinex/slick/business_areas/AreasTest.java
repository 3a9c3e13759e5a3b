/*
 * Covers the business area screens. These are opening an area from the home grid, listing its
 * venues by distance from the device or from a picked place, loading further pages as the grid
 * scrolls, and the favourites list with removing and pull-to-refresh. Location permission and
 * tracking are covered as they affect these screens. Tests read the grids back through their
 * adapters as comparable strings or ids, and they set up each case by editing the server's data
 * directly. holdRequests keeps requests queued while a screen is recreated or scrolled, so the
 * state in between can be checked.
 */
package com.brarinex.slick.business_areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarinex.slick.FavouriteListActivity;
import com.brarinex.slick.Venue;
import com.brarinex.slick.LocationTracker;
import com.brarinex.slick.R;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.common.BaseFragment;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AreasTest extends SlickTestCase {

    @Before
    public void freshDevice() throws Exception {
        // Replaces the tracker before each test, so listeners and locations from the previous test
        // do not carry over.
        LocationTracker.createInstance();
    }

    /** Opens an area from the home screen's grid, as the user taps it. */
    static BusinessChoiceLocationsActivity openArea(BusinessAreaChoiceActivity home, int position) {
        GridView areas = home.findViewById(R.id.business_areas_grid);
        // Uses the grid's laid-out child at that position, so the home grid must already show that
        // area.
        areas.performItemClick(areas.getChildAt(position), position, position);
        return follow(home);
    }

    /** What the list shows: "name distance stars" per row, a half star counting 0.5. */
    static List<String> rows(BusinessChoiceLocationsActivity list) {
        GridView grid = list.findViewById(R.id.business_locations_grid);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each row's view from the adapter rather than reading the grid's children, so
            // rows off screen are read too.
            View cell = grid.getAdapter().getView(i, null, grid);
            double stars = 0;
            for (int star : new int[] {R.id.imgReview1, R.id.imgReview2, R.id.imgReview3, R.id.imgReview4, R.id.imgReview5}) {
                int image = shadowOf(((ImageView) cell.findViewById(star)).getDrawable()).getCreatedFromResId();
                // Each star adds 1 if full, 0.5 if half and 0 otherwise: full, full, full, half,
                // empty gives 3.5.
                stars += image == R.drawable.review_full ? 1 : image == R.drawable.review_half ? 0.5 : 0;
            }
            rows.add(((TextView) cell.findViewById(R.id.business_location_title)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.business_location_distance)).getText() + " " + stars);
        }
        return rows;
    }

    static List<Integer> ids(BusinessChoiceLocationsActivity list) {
        GridView grid = list.findViewById(R.id.business_locations_grid);
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's items rather than its views, so the ids come out in the data's
        // order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((Venue) grid.getAdapter().getItem(i)).locationId);
        return ids;
    }

    /** Scrolls the list to its last row and waits for any page that asks for. */
    static void scrollToEnd(BusinessChoiceLocationsActivity list) {
        GridView grid = list.findViewById(R.id.business_locations_grid);
        // Selecting the last row is what prompts the next page; the always-true wait just idles
        // the looper so the selection takes effect before replies are awaited.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        waitUntil(() -> true);
        waitForReplies();
    }

    /** Eleven more hair salons, 0.8 km to 12 km south of the city: 15 in all. */
    void addHairSalons() throws Exception {
        JSONArray locations = server.data().getJSONArray("Locations");
        // Each copy is the first location's JSON with a new id from 100 to 110, the name Salon 0
        // to Salon 10, and a latitude 0.01 further south at each step, from -37.82 to -37.92;
        // copying through toString keeps the original unchanged.
        for (int i = 0; i < 11; i++)
            locations.put(new JSONObject(locations.getJSONObject(0).toString()).put("LocationID", 100 + i)
                    .put("CompanyName", "Salon " + i).put("Latitude", -37.82 - i * 0.01));
    }

    /** Holds ApiClient's requests (sent one at a time) until the latch is counted down. */
    static CountDownLatch holdRequests() {
        CountDownLatch hold = new CountDownLatch(1);
        // Puts a task on the serial executor that blocks until countDown or 15 seconds have
        // passed, so requests queued after it wait behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    static boolean anyDialogShowing() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first, so that a show or dismiss posted to the main thread has already taken
        // effect.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    public static Intent permissionResult(int result) {
        // Builds the data a permission request returns for fine location, as the system's
        // permission screen would.
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
    }

    @Test
    public void anAreaListsItsSalonsNearestTheDeviceFirstOnceLocationIsAllowed() {
        ActivityController<BusinessAreaChoiceActivity> homeScreen = Robolectric.buildActivity(BusinessAreaChoiceActivity.class).setup();
        BusinessAreaChoiceActivity home = homeScreen.get();
        // Location is refused at first, so the area's screen asks again.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, permissionResult(PackageManager.PERMISSION_DENIED));
        BusinessChoiceLocationsActivity list = openArea(home, 0);
        assertEquals("Hair Salon", text(list, R.id.action_bar_title));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Permission and the enabled provider are set up before the result arrives, so the screen
        // can start listening as soon as it is told access was granted.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, permissionResult(PackageManager.PERMISSION_GRANTED));
        // The first fix comes after the screen opened.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-37.8136);
        fix.setLongitude(144.9631);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitUntil(() -> ids(list).size() > 0);

        // Each row is name, distance and star sum; the order follows the distance from the
        // device's position.
        assertEquals(List.of("Collins Street Hair 300m 5.0", "Carlton Barber Co 2km 3.5", "Fitzroy Cutters 2km 4.0", "South Yarra Hair Studio 4km 4.5"), rows(list));

        // The screen is recreated with its saved state (rotation, process restore) while its spinner shows.
        CountDownLatch hold = holdRequests();
        ActivityController<BusinessChoiceLocationsActivity> screen = Robolectric.buildActivity(BusinessChoiceLocationsActivity.class, list.getIntent()).setup();
        assertTrue(anyDialogShowing());
        screen.recreate();
        hold.countDown();
        // Once the requests are released, the recreated screen must show the same rows, with no
        // dialog left over from the instance destroyed while its spinner showed.
        waitUntil(() -> ids(screen.get()).size() > 0);
        assertEquals(rows(list), rows(screen.get()));
        assertFalse(anyDialogShowing());
        // A spinner hidden before its show has run goes too.
        BaseFragment restored = (BaseFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A show followed at once by a hide, with no idle between them, must still leave no dialog
        // showing.
        restored.showProgress(true, "");
        restored.showProgress(false, "");
        assertFalse(anyDialogShowing());

        // Closing the home screen ends the tracking.
        homeScreen.pause().stop().destroy();
        // Destroying the home screen must leave no location listeners registered with the manager.
        assertEquals(List.of(), shadowOf(manager).getLocationUpdateListeners());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThereIsNoMore() throws Exception {
        // With 15 hair salons, the first page holds 10 and scrolling brings in the remaining 5.
        addHairSalons();
        setDeviceLocation(-37.8136, 144.9631);
        BusinessChoiceLocationsActivity list = openArea(HomeTest.home(), 0);
        waitUntil(() -> ids(list).size() > 0);
        assertEquals(10, ids(list).size());

        scrollToEnd(list);
        // A second scroll must add nothing: the last page has already arrived, and the distinct
        // count confirms there are no duplicates.
        scrollToEnd(list);
        assertEquals(15, ids(list).size());
        assertEquals(15, new LinkedHashSet<>(ids(list)).size());
        // Salon 10 lies furthest south, so it comes last, at index 14.
        assertEquals("Salon 10", ((Venue) ((GridView) list.findViewById(R.id.business_locations_grid)).getAdapter().getItem(14)).companyName);
    }

    @Test
    public void aPickedPlaceRecentresTheListAndCurrentLocationGoesBack() throws Exception {
        addHairSalons();
        setDeviceLocation(-37.8136, 144.9631);
        BusinessChoiceLocationsActivity list = openArea(HomeTest.home(), 0);
        waitUntil(() -> ids(list).size() > 0);
        View currentLocation = list.findViewById(R.id.current_location_button);

        // The picker fails first: nothing changes.
        list.findViewById(R.id.business_location_title).performClick();
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals("com.google.android.libraries.places.widget.AUTOCOMPLETE", picker.getAction());
        // An error result carries only a status message, and the title stays at Current Location.
        shadowOf(list).receiveResult(picker, AutocompleteActivity.RESULT_ERROR, new Intent().putExtra("status_message", "No network"));
        assertEquals("Location: Current Location", text(list, R.id.business_location_title));

        list.findViewById(R.id.business_location_title).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", "St Kilda").putExtra("lat", -37.8676).putExtra("lng", 144.9810));
        waitUntil(() -> ids(list).size() > 0);
        assertEquals("Location: St Kilda", text(list, R.id.business_location_title));
        // The list is re-sorted around the picked place: ids 105, 104 and 106 are the salons
        // nearest to it.
        assertEquals(List.of(105, 104, 106), ids(list).subList(0, 3));
        // The current-location button is shown while a picked place is in use.
        assertEquals(View.VISIBLE, currentLocation.getVisibility());
        scrollToEnd(list);
        assertEquals(15, ids(list).size());
        // A device fix now leaves the picked place's pages as they are.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-37.8136);
        fix.setLongitude(144.9631);
        // New device locations arriving while a place is picked must not reload or reset the
        // loaded pages.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForReplies();
        assertEquals(15, ids(list).size());

        CountDownLatch hold = holdRequests();
        // The request made on returning to current location is held while the list is dragged, so
        // its reply arrives after a scroll and must still give a fresh first page in device order.
        currentLocation.performClick();
        waitUntil(() -> true);
        ((GridView) list.findViewById(R.id.business_locations_grid)).scrollListBy(200); // the user drags the list before the reply
        hold.countDown();
        waitUntil(() -> ids(list).size() > 0);
        assertEquals("Location: Current Location", text(list, R.id.business_location_title));
        assertEquals(List.of(1, 100, 4), ids(list).subList(0, 3));
        // Back at the current location, the button is hidden again.
        assertEquals(View.GONE, currentLocation.getVisibility());
        scrollToEnd(list);
        assertEquals(15, ids(list).size());
    }

    static List<String> favourites(FavouriteListActivity screen) {
        ListView list = screen.findViewById(R.id.lstFavourites);
        List<String> rows = new ArrayList<>();
        // Reads only the laid-out children, so it counts the rows on screen, which covers these
        // short lists.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.lblLocationName)).getText() + ", "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.lblLocationAddress)).getText() + ", "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.lblReviews)).getText());
        return rows;
    }

    @Test
    public void theStarRemovesAFavouriteAndPullingRefreshesTheList() throws Exception {
        logIn("jane@example.com", "slick123");
        FavouriteListActivity screen = Robolectric.buildActivity(FavouriteListActivity.class).setup().get();
        waitUntil(() -> favourites(screen).size() == 3);
        assertEquals(List.of("Fitzroy Cutters, Fitzroy VIC, 4 Reviews", "Yarra Day Spa, Southbank VIC, 5 Reviews",
                "Southbank Beauty Bar, Southbank VIC, 2 Reviews"), favourites(screen));

        ((ListView) screen.findViewById(R.id.lstFavourites)).getChildAt(0).findViewById(R.id.imgFav).performClick();
        waitUntil(() -> favourites(screen).size() == 2);
        assertEquals("Yarra Day Spa, Southbank VIC, 5 Reviews", favourites(screen).get(0));
        // The removed favourite must be gone from the server's data, checked through its JSON
        // text.
        assertFalse(server.data().getJSONArray("Favourites").toString().contains("\"LocationID\":2}"));

        // Another device adds one; the user pulls the list down.
        server.data().getJSONArray("Favourites").put(new JSONObject().put("UserID", 1).put("LocationID", 9));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        long now = SystemClock.uptimeMillis();
        // A touch down at y 10, moves every 60 pixels to y 610, then a touch up, simulate pulling
        // the list down by 600 pixels.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 10, 0));
        for (int y = 70; y <= 610; y += 60)
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 160, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 160, 610, 0));
        // The spinner's settle animation ends on a drawn frame, which Robolectric does not draw: end it as that frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Child 1 of the swipe layout is the spinner's view; calling its animation end runs what
        // the missing frame would have run.
        animationEnd.invoke(swipe.getChildAt(1));
        waitUntil(() -> favourites(screen).size() == 3);
        assertEquals("Flinders Lane Nails, Melbourne VIC, 2 Reviews", favourites(screen).get(2));

        // A reply with an entry that does not parse lists the others.
        screen.onResult(new JSONObject().put("Locations", new JSONArray().put(JSONObject.NULL).put(server.data().getJSONArray("Locations").get(1))));
        waitUntil(() -> favourites(screen).size() == 1);
        // The one valid entry is listed with the review text No reviews.
        assertEquals("Fitzroy Cutters, Fitzroy VIC, No reviews", favourites(screen).get(0));
    }
}
