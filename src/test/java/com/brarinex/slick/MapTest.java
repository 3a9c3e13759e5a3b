/*
 * Exercises the map screen: pins around the device location, one shared pin for salons at the same
 * spot, info windows, dragging and searching the visible area, a country-wide fallback, and
 * favourites saved from the info window. Helpers read the GoogleMap object's private markers,
 * infoWindow and infoWindowMarker fields by reflection. Taps and drags are replayed as
 * MotionEvents on the mapWrapper view, so they pass through the screen's own touch handling. Pin
 * positions become screen points through the map's projection. Steps idle the main looper or wait
 * for pins before asserting, because searches answer asynchronously.
 */
package com.brarinex.slick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.location.LocationActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

public class MapTest extends SlickTestCase {

    /** Opens the map screen from its launcher entry at the device location in Melbourne's centre and waits for the first pins. */
    static MainActivity openMap() {
        // The position is set before launch so the first search is centred on it, and the method
        // returns only once at least one pin is drawn.
        setDeviceLocation(-37.8136, 144.9631);
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> !pins(map(main)).isEmpty());
        return main;
    }

    public static GoogleMap map(MainActivity main) {
        // getMapAsync reports through a callback, so the map is captured into a one-element array
        // and polled until the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** What the maps stand-in holds and draws: its markers, its open info window. */
    static Object mapState(GoogleMap map, String name) {
        // A missing field or refused access becomes an AssertionError, so the test fails with the
        // cause and callers need no checked exceptions.
        try {
            Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<Marker, MarkerOptions> pins(GoogleMap map) {
        // The cast is unchecked. Field.get returns the map object itself, so clearing the result,
        // as one test does, empties what the map holds.
        return (Map<Marker, MarkerOptions>) mapState(map, "markers");
    }

    /** The location ids of the pins shown. */
    static Set<Integer> pinIds(GoogleMap map) {
        Set<Integer> ids = new TreeSet<>();
        // Every marker tag must be an Integer location id or the cast throws. The TreeSet sorts
        // the ids and drops duplicates.
        for (Marker marker : pins(map).keySet()) ids.add((Integer) marker.getTag());
        return ids;
    }

    static Marker pin(GoogleMap map, String title) {
        // The first entry whose options title matches exactly is returned. Salons that share one
        // spot still keep separate markers with their own titles.
        for (Map.Entry<Marker, MarkerOptions> pin : pins(map).entrySet())
            if (pin.getValue().getTitle().equals(title)) return pin.getKey();
        throw new AssertionError("no pin " + title);
    }

    static Bitmap icon(GoogleMap map, String title) {
        // Tests compare these bitmaps by identity, so a shared group icon shows up as the very
        // same Bitmap object.
        return pins(map).get(pin(map, title)).getIcon().getBitmap();
    }

    static void touch(MainActivity main, int action, float x, float y) {
        // Down time and event time are both the current uptime. Events go to mapWrapper rather
        // than the map view, so the wrapper's handling decides what counts as a tap or a drag.
        long now = SystemClock.uptimeMillis();
        main.findViewById(R.id.mapWrapper).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tapPin(MainActivity main, String title) {
        Point point = map(main).getProjection().toScreenLocation(pin(map(main), title).getPosition());
        // The touch lands 10 pixels above the pin's point, inside the icon, which is drawn above
        // the position just as hold assumes.
        touch(main, MotionEvent.ACTION_DOWN, point.x, point.y - 10);
        touch(main, MotionEvent.ACTION_UP, point.x, point.y - 10);
        // Idling the main looper runs what the tap posted before the test reads the camera or the
        // window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(MainActivity main, float dx) {
        // A horizontal swipe from (160, 380) in two equal steps. For example, dx -300 moves to x
        // 10 and then to -140, so a negative dx pulls the map left.
        touch(main, MotionEvent.ACTION_DOWN, 160, 380);
        touch(main, MotionEvent.ACTION_MOVE, 160 + dx / 2, 380);
        touch(main, MotionEvent.ACTION_MOVE, 160 + dx, 380);
        touch(main, MotionEvent.ACTION_UP, 160 + dx, 380);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View window(MainActivity main) {
        return (View) mapState(map(main), "infoWindow");
    }

    /** Presses a view of the open info window where the map draws it (centred above its pin) and lets go. */
    static void hold(MainActivity main, int viewId) {
        GoogleMap map = map(main);
        Marker marker = (Marker) mapState(map, "infoWindowMarker");
        View window = window(main), target = window.findViewById(viewId);
        Point pin = map.getProjection().toScreenLocation(marker.getPosition());
        // The window is centred on the pin and sits on top of its icon, so its top-left corner is
        // (pin.x - width/2, pin.y - iconHeight - height). Adding half the target's size aims at
        // its centre. Example: pin (200, 500), window 300x120, icon 40 high, a 24x24 target offset
        // (10, 20) inside the window gives x 72 and y 372.
        float x = pin.x - window.getWidth() / 2f + target.getWidth() / 2f;
        float y = pin.y - pins(map).get(marker).getIcon().getBitmap().getHeight() - window.getHeight() + target.getHeight() / 2f;
        // Adds each view's left and top on the way up to the window root, turning the target's
        // offset into one measured from the window. The target must sit inside the window for the
        // walk to reach it.
        for (View v = target; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        touch(main, MotionEvent.ACTION_DOWN, x, y);
        touch(main, MotionEvent.ACTION_UP, x, y);
        // Idling for 200 ms also runs callbacks posted with a delay of up to 200 ms after the
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static String windowText(MainActivity main, int id) {
        return ((TextView) window(main).findViewById(id)).getText().toString();
    }

    static int windowImage(MainActivity main, int id) {
        // Reports the resource id the drawable was created from through its shadow, so tests
        // compare R.drawable constants instead of bitmaps.
        return shadowOf(((ImageView) window(main).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The favourites the server holds for jane (user 1). */
    static Set<Integer> janesFavourites() throws Exception {
        // Reads user 1's favourites from the server directly, not through the app, so it shows
        // what was really stored. Credentials come from the app's string resources. The \\A
        // delimiter makes Scanner return the whole body as one token.
        Context app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.slick_api_url) + "/User/1/Favourite/Locations?s_user="
                + app.getString(R.string.slick_api_user) + "&s_pass=" + app.getString(R.string.slick_api_pass);
        try (InputStream in = new URL(url).openStream()) {
            JSONArray locations = new org.json.JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONArray("Locations");
            Set<Integer> ids = new TreeSet<>();
            for (int i = 0; i < locations.length(); i++) ids.add(locations.getJSONObject(i).getInt("LocationID"));
            return ids;
        }
    }

    @Test
    public void mapPinsTheSalonsAroundGroupsOneSpotShowsTheInfoWindowAndSearchesTheVisibleArea() {
        MainActivity main = openMap();
        GoogleMap map = map(main);
        // Sixteen pins are drawn around the city centre at the starting zoom.
        assertEquals(16, pins(map).size());

        // Southbank Beauty Bar and Yarra Day Spa share a spot: one count pin, which zooms in when tapped
        assertSame(icon(map, "Southbank Beauty Bar"), icon(map, "Yarra Day Spa"));
        // A salon on its own spot keeps a different icon from the shared count icon.
        assertNotSame(icon(map, "Fitzroy Cutters"), icon(map, "Yarra Day Spa"));
        tapPin(main, "Yarra Day Spa");
        // Tapping the count pin zooms to 19. The group then splits, and the shared-spot salon gets
        // the same plain icon object as a lone salon.
        assertEquals(19f, map.getCameraPosition().zoom, 0f);
        assertSame(icon(map, "Fitzroy Cutters"), icon(map, "Yarra Day Spa"));

        // A second tap on the now single pin opens its info window instead of zooming, and the
        // fifth review image is full.
        tapPin(main, "Yarra Day Spa");
        assertEquals("Yarra Day Spa", windowText(main, R.id.lblLocationName));
        assertEquals("5 Reviews", windowText(main, R.id.lblReviews));
        assertEquals(R.drawable.review_full, windowImage(main, R.id.imgReview5));

        // the map moved away from every salon: the search of that area finds none
        drag(main, -300);
        // Moving the map shows the search button. Searching an area with no salons toasts and
        // clears every pin.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSearch).getVisibility());
        main.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> "No salons were found in this area".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pins(map).isEmpty());

        // Dragging back and searching again finds only the salons inside the zoomed view, ids 5
        // and 13, and the zoom stays at 19.
        drag(main, 300);
        main.findViewById(R.id.btnSearch).performClick();
        waitUntil(() -> !pins(map).isEmpty());
        assertEquals(Set.of(5, 13), pinIds(map));
        assertEquals(19f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void withoutLocationAccessTheCountryIsSearchedAroundItsSalonsCentreAndOnlyOneSpotSharesAPin() throws Exception {
        // a salon 1 degree east of Fitzroy Cutters (2), whose float-narrowed coordinates hash as Fitzroy's do
        JSONObject fitzroy = server.data().getJSONArray("Locations").getJSONObject(1);
        // The coordinates are narrowed to float, one bit of each is flipped, and each is widened
        // back to double for the JSON record.
        float lat = (float) fitzroy.getDouble("Latitude"), lng = (float) fitzroy.getDouble("Longitude");
        JSONObject warragul = new JSONObject(fitzroy.toString()).put("LocationID", 17).put("CompanyName", "Warragul Cutters")
                .put("Latitude", (double) Float.intBitsToFloat(Float.floatToIntBits(lat) ^ 1))
                .put("Longitude", (double) Float.intBitsToFloat(Float.floatToIntBits(lng) ^ 0x10000));
        // Appended after the sixteen seeded locations, so the country search below draws 17 pins.
        server.data().getJSONArray("Locations").put(warragul);
        // With no device position, the screen uses the SIM country code and centres the camera on
        // that country's salons.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("au");

        MainActivity main = launch(MainActivity.class);
        GoogleMap map = map(main);
        waitUntil(() -> pins(map).size() == 17);
        assertEquals(-37.8176, map.getCameraPosition().target.latitude, 0.0005);
        assertEquals(145.0359, map.getCameraPosition().target.longitude, 0.0005);
        // The added salon gets its own pin despite the matching hash, while the two salons that
        // really share a spot still share one icon.
        assertNotSame(icon(map, "Fitzroy Cutters"), icon(map, "Yarra Day Spa"));
        assertSame(icon(map, "Southbank Beauty Bar"), icon(map, "Yarra Day Spa"));
    }

    @Test
    public void withLocationServicesOffTheMapOpensAndSearchesOnceTheyAreOnAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // Permission is granted but every provider is disabled, so no position is available and no
        // pins are drawn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(pins(map(screen.get())).isEmpty());

        screen.pause().stop(); // the user switches location on and comes back
        setDeviceLocation(-37.8136, 144.9631);
        // Restarting and resuming makes the screen ask for a position again. The newly set one
        // gives the usual 16 pins.
        screen.restart().resume();
        waitUntil(() -> pins(map(screen.get())).size() == 16);
    }

    @Test
    public void aNamedFilterLocationIsSearchedAroundUntilTheMyLocationButtonDropsIt() {
        MainActivity main = openMap();
        GoogleMap map = map(main);
        main.findViewById(R.id.lytSearch).performClick();
        // The intent is peeked so that follow can build the filter screen from it and its result
        // can later be returned to the map.
        Intent filterIntent = shadowOf(main).peekNextStartedActivity();
        SearchFilterActivity filter = follow(main);
        filter.findViewById(R.id.txtFilterLocation).performClick();
        Intent place = new Intent().putExtra("name", "St Kilda").putExtra("lat", -37.8676).putExtra("lng", 144.9809);
        // The place picker's result carries a name and coordinates, and the filter field shows the
        // name.
        shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivity(), Activity.RESULT_OK, place);
        assertEquals("St Kilda", text(filter, R.id.txtFilterLocation));
        filter.findViewById(R.id.btnDone).performClick();
        // Pins are cleared by hand so that the wait below ends only when the filtered search draws
        // new ones.
        pins(map).clear();
        // No data is passed with the result, so the map can only learn the chosen place from
        // stored state. It then shows the four salons around that place.
        shadowOf(main).receiveResult(filterIntent, shadowOf(filter).getResultCode(), null);
        waitUntil(() -> !pins(map).isEmpty());
        assertEquals(Set.of(3, 7, 11, 14), pinIds(map));
        assertEquals("Any category", text(main, R.id.txtFilterCategories));

        ArrayList<View> button = new ArrayList<>();
        // The map's My Location button is found by its content description and tapped at its
        // centre through the decor view. The tap drops the named place, searches around the device
        // again and restores the prompt text.
        main.getWindow().getDecorView().findViewsWithText(button, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int[] at = new int[2];
        button.get(0).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap at the button's centre
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + button.get(0).getWidth() / 2f, at[1] + button.get(0).getHeight() / 2f, 0));
        waitUntil(() -> pins(map).size() == 16);
        assertEquals("", SessionPrefs.getFilterLocationName(main));
        assertEquals("What would you like to book?", text(main, R.id.txtFilterCategories));
    }

    @Test
    public void holdingTheStarSavesTheFavouriteAfterLoginAndHoldingTheWindowOpensTheSalon() throws Exception {
        MainActivity main = openMap();
        // While signed out, holding the star starts LoginActivity instead of saving anything.
        tapPin(main, "Docklands Lash Lounge");
        hold(main, R.id.imgFav);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // the user backs out of the login: nothing is saved
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        // User 1 starts with favourites 2, 5 and 13, and a cancelled login leaves them unchanged.
        assertEquals(Set.of(2, 5, 13), janesFavourites());

        hold(main, R.id.imgFav);
        login = shadowOf(main).peekNextStartedActivity();
        LoginActivity loginScreen = follow(main);
        ((TextView) loginScreen.findViewById(R.id.txtEmail)).setText("jane@example.com");
        ((TextView) loginScreen.findViewById(R.id.txtPassword)).setText("slick123");
        loginScreen.findViewById(R.id.btnLogin).performClick();
        waitUntil(loginScreen::isFinishing);
        // The login screen's own result code is handed back. The pending favourite is then saved,
        // a toast confirms it and the pins reload.
        shadowOf(main).receiveResult(login, shadowOf(loginScreen).getResultCode(), null);
        assertEquals("Favourite saved", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> pins(map(main)).size() == 16);
        assertEquals(Set.of(2, 5, 8, 13), janesFavourites());

        // logged in, a hold on the yellow star takes the favourite away
        tapPin(main, "Docklands Lash Lounge");
        // A favourite shows a yellow star. Holding it turns the star grey at once, while the
        // server-side removal is polled for because it lands later.
        assertEquals(R.drawable.favourite_yellow, windowImage(main, R.id.imgFav));
        hold(main, R.id.imgFav);
        assertEquals(R.drawable.favourite_grey, windowImage(main, R.id.imgFav));
        waitUntil(() -> {
            try {
                return janesFavourites().equals(Set.of(2, 5, 13));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Holding the name opens the salon screen, with the location id and title as extras.
        hold(main, R.id.lblLocationName);
        Intent salon = shadowOf(main).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), salon.getComponent().getClassName());
        assertEquals(8, salon.getIntExtra("ID", 0));
        assertEquals("Docklands Lash Lounge", salon.getStringExtra("Title"));
    }
}
