/*
 * Runs the main map screen: it checks Google Play services, sets up a Google map, tracks the
 * device location, asks the server for venues around a point and draws them as pins, spreading
 * venues that share a spot around a small circle. A search starts in searchLocations, which stores
 * currentLatLng, fitBoundsEnabled and animateCamera; displayLocations later reads them to build
 * markers, fill locationsById and markersById and fit the camera. onCameraIdle and
 * updateMarkerIcons switch grouped pins between numbered icons and the plain pin as the zoom
 * crosses 15. The custom info window reads the same locationsById table. The side drawer, filter
 * labels and notification badge are rebuilt from SessionPrefs whenever results, login state or
 * broadcasts change.
 */
package com.brarinex.slick;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.brarinex.slick.location.LocationActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map-ready callback, location listener and camera listener, so every map
 * and location event arrives on this one instance and shares its fields.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback, LocationListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnCameraIdleListener {

    /**
     * Null until onMapReady runs; searchLocations returns without a request while it is null.
     */
    private GoogleMap map;
    /**
     * Plain pin image shared by the markers; displayLocations adds markers only when it is set,
     * and updateMarkerIcons falls back to it when counts are hidden.
     */
    BitmapDescriptor pinIcon;

    /**
     * Set when the map opens with no stored location; the next non-null location in
     * onLocationChanged zooms to it, clears the flag and runs the first search.
     */
    private Boolean awaitingFirstFix = false;
    /**
     * Set by searchLocations and read by displayLocations: a manual area search clears it so the
     * camera stays where the user left it instead of fitting the results.
     */
    private Boolean fitBoundsEnabled = true;
    /**
     * Chooses animateCamera over moveCamera when displayLocations fits the results; copied from
     * the argument of searchLocations.
     */
    private Boolean animateCamera = true;

    /**
     * Centre of the last search: the filter location, the stored device location, or the camera
     * target for a manual search. displayLocations fits its bounds around this point.
     */
    private LatLng currentLatLng;

    private LocationManager locationManager;

    /**
     * Unread count from SessionPrefs, shown on the badge and passed to the bookings menu item.
     */
    private int notificationCount = 0;

    /**
     * Cache of numbered pin images keyed by group size, filled by createPinBitmap so each count is
     * drawn once per activity instance.
     */
    private Map<Integer, Bitmap> pinBitmaps = new HashMap<>();
    /**
     * Venues of the current results keyed by location id; replaced by displayLocations and read by
     * the info window, the marker click listener and both hold listeners.
     */
    private Hashtable<Integer, Venue> locationsById = new Hashtable<>();

    private List<Marker> markers = new ArrayList<>();
    /**
     * Marker per location id, used by updateMarkerIcons to change icons without redrawing the map.
     */
    private Map<Integer, Marker> markersById = new HashMap<>();

    /**
     * Marker whose info window was last rendered; cleared when the window closes so a late logo
     * download does not reopen it.
     */
    private Marker selectedMarker;

    /**
     * Zoom seen at the last camera idle; 0 marks freshly drawn results and makes onCameraIdle
     * decide showCounts from scratch.
     */
    private float lastZoom = 0f;
    /**
     * True while grouped venues show one numbered pin that zooms in when tapped; false when zoomed
     * in far enough to treat each pin on its own.
     */
    private boolean showCounts = true;

    /**
     * Banner for booking and account messages; hidden by taps on the map, the user icon, the
     * filter bar and the search button.
     */
    private LinearLayout bookingMadeLayout;

    /**
     * Inflated once in onMapReady and refilled for each marker in getInfoWindow.
     */
    private ViewGroup infoWindowView;
    private RelativeLayout infoWindowLayout;
    private HoldTouchListener favouriteTouchListener;
    private HoldTouchListener infoWindowTouchListener;
    /**
     * Location id to favourite once a login started from the star succeeds; request 21 reads it
     * and ignores values of 0 or below.
     */
    private int pendingFavouriteId = 0;

    private TextView locationNameText;
    private TextView reviewsText;
    private ImageView favouriteIcon;
    private ImageView locationPicView;
    private ImageView reviewIcon1;
    private ImageView reviewIcon2;
    private ImageView reviewIcon3;
    private ImageView reviewIcon4;
    private ImageView reviewIcon5;

    /**
     * Set only after the Play services check passes; onStart, onStop and onResume do nothing while
     * it is false, so the receiver is never unregistered without having been registered.
     */
    private Boolean initialised = false;

    @Override
    public void applyTheme() {
        setTheme(R.style.AppTheme);
    }

    /**
     * Stops before any view is set when Play services are missing, then wires the map, toolbar
     * buttons, filter labels, status banner, location permission and category cache, in that
     * order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // When the error can be resolved the platform dialog is shown and cancelling it closes the
        // screen; otherwise the screen stays blank. Either way initialised stays false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // 2404 is the request code the dialog reports its result with.
                Dialog d = apiAvailability.getErrorDialog(MainActivity.this, resultCode, 2404);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }

                });
                d.show();
            }
            return;
        }

        initialised = true;

        if (SessionPrefs.isUserWaitingConfirm(this)) {
            SessionPrefs.logout(this);
        }

        // Another screen can start this one with a requestCode extra to replay a result through
        // onActivityResult; for 21 the ID extra becomes the favourite to save. This runs before
        // setContentView and before the map exists, so any search it reaches returns at once
        // because map is still null.
        Intent startIntent = getIntent();
        int startRequestCode = startIntent.getIntExtra("requestCode", 0);
        if (startRequestCode > 0) {
            if (startRequestCode == 21) {
                pendingFavouriteId = startIntent.getIntExtra("ID", 0);
            }
            onActivityResult(startRequestCode, RESULT_OK, null);
        }

        setContentView(R.layout.main);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // Initialises the maps library before onMapReady builds BitmapDescriptors for the pins.
        MapsInitializer.initialize(getApplicationContext());

        // Also rebuilds the drawer menu, since updateNotificationBadge ends with refreshMenu.
        updateNotificationBadge();

        Button btnSearch = findViewById(R.id.btnSearch);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                searchAreaButtonPress(view);
            }
        });

        final ImageView userIconView = findViewById(R.id.imgUserIcon);

        userIconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap on the user icon hides the status banner and toggles the drawer.
                bookingMadeLayout.setVisibility(View.GONE);

                final DrawerLayout layout = view.getRootView().findViewById(R.id.drawerLayout);

                if (layout.isDrawerOpen(Gravity.START)) {
                    layout.closeDrawer(Gravity.START);
                } else {
                    layout.openDrawer(Gravity.START);
                }
            }
        });

        // display user pic if available
        userIconView.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));

        RelativeLayout searchFilter = findViewById(R.id.lytSearch);
        searchFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                bookingMadeLayout.setVisibility(View.GONE);

                Intent intent = new Intent(view.getContext(), SearchFilterActivity.class);
                // Result 12 makes onActivityResult relabel the filter bar and search again.
                startActivityForResult(intent, 12);
            }
        });

        updateFilterLabels();

        // booking made?
        String bookingStatus = startIntent.getStringExtra("Status");
        bookingMadeLayout = findViewById(R.id.lytBookingMade);

        // Only a non-empty Status extra shows the banner; the text and the tick icon's top margin
        // depend on its value.
        if (bookingStatus != null && !bookingStatus.isEmpty()) {
            TextView bookedText = findViewById(R.id.txtBookingMade);
            TextView pendingConfirmationText = findViewById(R.id.txtPendingConfirmation);
            ImageView bookedTickIcon = findViewById(R.id.imgBookedTick);
            float scale = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookedTickIcon.getLayoutParams();

            // An unknown status keeps the layout's own texts and margins, but the banner is still
            // shown.
            switch (bookingStatus) {
                case "booked":
                    bookedText.setText(getString(R.string.booked));
                    pendingConfirmationText.setVisibility(View.GONE);
                    // The top margin converts 50 dp to pixels, rounding by adding 0.5 before the
                    // cast: at density 2.0 that is 100.5, so 100 px. The bottom 10 is raw pixels.
                    params.setMargins(0, (int)((50 * scale) + 0.5f), 0, 10);
                    break;
                case "bookingpending":
                    bookedText.setText(getString(R.string.booking_made));
                    pendingConfirmationText.setText(getString(R.string.pending_confirmation));
                    pendingConfirmationText.setVisibility(View.VISIBLE);
                    // Same conversion for 30 dp: at density 3.0 this gives 90.5, so 90 px.
                    params.setMargins(0, (int)((30 * scale) + 0.5f), 0, 10);
                    break;
                case "resetpassword":
                    bookedText.setText(getString(R.string.password_reset));
                    pendingConfirmationText.setText(getString(R.string.new_password_emailed));
                    pendingConfirmationText.setVisibility(View.VISIBLE);
                    params.setMargins(0, (int)((30 * scale) + 0.5f), 0, 10);
                    break;
                case "profileupdated":
                    bookedText.setText(getString(R.string.profile_updated));
                    pendingConfirmationText.setVisibility(View.GONE);
                    params.setMargins(0, (int)((30 * scale) + 0.5f), 0, 10);
                    break;
                case "passwordupdated":
                    bookedText.setText(getString(R.string.password_updated));
                    pendingConfirmationText.setVisibility(View.GONE);
                    params.setMargins(0, (int)((30 * scale) + 0.5f), 0, 10);
                    break;
            }

            bookedTickIcon.setLayoutParams(params);

            bookingMadeLayout.setVisibility(View.VISIBLE);

            bookingMadeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LinearLayout layout = findViewById(R.id.lytBookingMade);
                    layout.setVisibility(View.GONE);
                }
            });
        }

        // Request 1234 comes back in onRequestPermissionsResult, which calls initLocation on a
        // grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // request location permission
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1234);
        } else {
            initLocation();
        }

        CategoryCache categoryCache = CategoryCache.getInstance();

        // An expired category cache is refreshed from the server; otherwise the cached categories
        // are restored.
        if (categoryCache.isCacheExpired(this)) {
            ApiClient client = new ApiClient();
            client.getServiceCategories(this);
        } else {
            categoryCache.restoreCategories(this);
        }
    }

    /**
     * Downloads a venue's logo off the main thread and stores it on the Venue, so later renders of
     * the info window use the stored bitmap instead of starting another download.
     */
    private class ImageLoadTask extends AsyncTask<Venue, Void, Bitmap> {

        Venue location;
        MainActivity activity;

        public ImageLoadTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Bitmap doInBackground(Venue... locations) {
            Bitmap logo = null;

            // Only the first venue passed to execute is used.
            location = locations[0];

            if (location == null)
                return null;

            // Any failure, from a bad URL to an undecodable stream, leaves logo null;
            // try-with-resources closes the stream either way.
            try (InputStream in = new URL(location.logoUrl).openStream()) {
                logo = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
            }

            return logo;
        }

        @Override
        protected void onPostExecute(Bitmap logo) {
            // On success the stored image is shown by re-rendering the selected marker's window.
            // Otherwise the default picture is stored on the venue, so the next render shows it
            // without another download.
            if (activity != null && location != null && logo != null) {
                location.image = logo;
                activity.refreshSelectedInfoWindow();
            } else {
                location.image = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.drawable.location_default);
            }
        }
    }

    /**
     * Does nothing until fine location is granted. With a named filter location set, the manager
     * is fetched but no updates start, since searches then centre on the filter location.
     */
    public void initLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // permission not granted yet
        } else {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (SessionPrefs.getFilterLocationName(this).isEmpty()) {
                startLocationUpdates();
            }
        }
    }

    /**
     * The permission check guards requestLocationUpdates and getLastKnownLocation, which throw
     * SecurityException without it; a null manager means initLocation has not yet run with
     * permission.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.
                ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager == null) {
                return;
            }

            // Updates come every 30 s or 10 m. The last known location is passed on at once so a
            // search need not wait for the first update, and a null one is ignored in
            // onLocationChanged. With location services off no provider is enabled and nothing is
            // requested; onStart asks again.
            String strLocationProvider = locationManager.getBestProvider(new Criteria(), true);
            if (strLocationProvider == null) {
                return;
            }
            locationManager.requestLocationUpdates(strLocationProvider, 30 * 1000L, 10.0f, this);

            onLocationChanged(locationManager.getLastKnownLocation(strLocationProvider));
        }
    }

    /**
     * Builds the pin icon and the reusable info window, installs the map listeners, then either
     * zooms to the stored location and searches or waits for the first location update, searching
     * by country when permission is missing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The pin is asked for at 100 x 122 before density scaling. Its scaled height is passed to
        // the wrapper below.
        Bitmap pinBitmap = loadScaledDrawable("pin_red", 100, 122);
        pinIcon = BitmapDescriptorFactory.fromBitmap(pinBitmap);

        final MapWrapperLayout wrapper = findViewById(R.id.mapWrapper);
        // The wrapper gets the scaled pin height and a top offset from a dimension resource.
        wrapper.setMap(googleMap, pinBitmap.getHeight(), (int)(getResources().getDimension(R.dimen.location_info_top_offset)));

        // Lets the anonymous listeners below pass this activity as a context and call its methods.
        final MainActivity self = this;

        infoWindowView = (ViewGroup) getLayoutInflater().inflate(R.layout.location_info_window, null);
        infoWindowLayout = infoWindowView.findViewById(R.id.relativelayout);
        locationNameText = infoWindowView.findViewById(R.id.lblLocationName);
        reviewsText = infoWindowView.findViewById(R.id.lblReviews);
        favouriteIcon = infoWindowView.findViewById(R.id.imgFav);
        locationPicView = infoWindowView.findViewById(R.id.imgLocationPic);
        reviewIcon1 = infoWindowView.findViewById(R.id.imgReview1);
        reviewIcon2 = infoWindowView.findViewById(R.id.imgReview2);
        reviewIcon3 = infoWindowView.findViewById(R.id.imgReview3);
        reviewIcon4 = infoWindowView.findViewById(R.id.imgReview4);
        reviewIcon5 = infoWindowView.findViewById(R.id.imgReview5);

        // Holding the star flips the venue's favourite flag when logged in; otherwise it remembers
        // the id and opens the login, whose result 21 saves the favourite.
        favouriteTouchListener = new HoldTouchListener(favouriteIcon) {
            @Override
            protected void onHold(View view, Marker marker) {

                Context context = view.getContext();

                // The tag is the Integer location id set in displayLocations.
                int locationId = (int)marker.getTag();
                // get current fav
                Boolean isFavourite = locationsById.get(locationId).isFavourite;

                if (SessionPrefs.isLoggedIn(context)) {

                    // set fav
                    locationsById.get(locationId).isFavourite = !isFavourite;

                    // The local flag is flipped before the request so the re-rendered window shows
                    // the new star straight away.
                    setFavourite(locationId, !isFavourite);

                    // Hiding and showing again makes the map call getInfoWindow, which redraws the
                    // star from isFavourite.
                    marker.hideInfoWindow();
                    marker.showInfoWindow();

                } else {
                    pendingFavouriteId = locationId;

                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    startActivityForResult(loginIntent, 21);
                }
            }
        };

        favouriteIcon.setOnTouchListener(favouriteTouchListener);

        // Holding the rest of the window opens the venue details; result 30 makes onActivityResult
        // search again.
        infoWindowTouchListener = new HoldTouchListener(infoWindowLayout) {
            @Override
            protected void onHold(View view, Marker marker) {
                Context context = view.getContext();

                int locationId = (int)marker.getTag();
                Intent intent = new Intent(context, LocationActivity.class);

                intent.putExtra("ID", locationId);
                intent.putExtra("Title", locationsById.get(locationId).companyName);

                startActivityForResult(intent, 30);
            }
        };

        infoWindowLayout.setOnTouchListener(infoWindowTouchListener);

        // Fills the single inflated view for the tapped marker and returns it as the whole info
        // window.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Recorded before any check, so refreshSelectedInfoWindow targets this marker even
                // when no custom window is returned.
                selectedMarker = marker;

                String markerId = marker.getSnippet();
                // The snippet holds the location id as text; markers without one, or with a
                // negative id, get no custom window.
                if (markerId == null || markerId.isEmpty()) {
                    return null;
                }

                int locationId = Integer.parseInt(markerId);
                if (locationId < 0) {
                    return null;
                }

                Venue location = locationsById.get(locationId);

                // A marker whose venue is missing from the current results triggers a new search
                // without the no-results message.
                if (location == null) {
                    refreshSearch(false);
                    return null;
                } else {
                    // Grouped venues get no custom window while counts are shown; the marker click
                    // listener zooms in on them instead.
                    if (location.sortOrder > 1 && showCounts) {
                        return null;
                    }
                }

                locationNameText.setText(location.companyName);

                // 0 gives the no-reviews text, 1 the singular label, and anything else the plural,
                // so 7 shows as 7 followed by the plural label.
                if (location.reviewCount == 0) {
                    reviewsText.setText(getString(R.string.no_reviews));
                } else {
                    String reviewLabel;

                    if (location.reviewCount == 1) {
                        reviewLabel = getString(R.string.review);
                    } else {
                        reviewLabel = getString(R.string.reviews);
                    }

                    reviewsText.setText(location.reviewCount + " " + reviewLabel);
                }

                // default icons
                reviewIcon1.setImageResource(R.drawable.review_empty);
                reviewIcon2.setImageResource(R.drawable.review_empty);
                reviewIcon3.setImageResource(R.drawable.review_empty);
                reviewIcon4.setImageResource(R.drawable.review_empty);
                reviewIcon5.setImageResource(R.drawable.review_empty);

                // stars
                if (location.reviewStars > 0) {
                    // Every star is reset to empty above because the view is reused between
                    // markers. Star n is then full when reviewStars is at least n and half when it
                    // lies between n-1 and n: 3.5 gives three full stars, a half fourth and an
                    // empty fifth, and 0 leaves all five empty.
                    if (location.reviewStars < 1) {
                        reviewIcon1.setImageResource(R.drawable.review_half);
                    } else {
                        reviewIcon1.setImageResource(R.drawable.review_full);
                    }
                }

                if (location.reviewStars > 1) {
                    if (location.reviewStars < 2) {
                        reviewIcon2.setImageResource(R.drawable.review_half);
                    } else {
                        reviewIcon2.setImageResource(R.drawable.review_full);
                    }
                }

                if (location.reviewStars > 2) {
                    if (location.reviewStars < 3) {
                        reviewIcon3.setImageResource(R.drawable.review_half);
                    } else {
                        reviewIcon3.setImageResource(R.drawable.review_full);
                    }
                }

                if (location.reviewStars > 3) {
                    if (location.reviewStars < 4) {
                        reviewIcon4.setImageResource(R.drawable.review_half);
                    } else {
                        reviewIcon4.setImageResource(R.drawable.review_full);
                    }
                }

                if (location.reviewStars > 4) {
                    if (location.reviewStars < 5) {
                        reviewIcon5.setImageResource(R.drawable.review_half);
                    } else {
                        reviewIcon5.setImageResource(R.drawable.review_full);
                    }
                }

                // Reset to the default picture first because the view is shared between markers; a
                // stored logo replaces it below.
                locationPicView.setImageResource(R.drawable.location_default);

                // A missing logo starts a download that, once done, re-renders the selected
                // marker's window.
                if (location.image == null) {
                    ImageLoadTask imageLoadTask = new ImageLoadTask(self);
                    imageLoadTask.execute(location);
                } else {
                    locationPicView.setImageBitmap(location.image);
                }

                if (location.isFavourite) {
                    favouriteIcon.setImageResource(R.drawable.favourite_yellow);
                } else {
                    favouriteIcon.setImageResource(R.drawable.favourite_grey);
                }

                // Both hold listeners act on the marker given here, so a hold refers to the marker
                // whose window was last rendered.
                favouriteTouchListener.setMarker(marker);
                infoWindowTouchListener.setMarker(marker);

                wrapper.setMarkerView(marker, infoWindowView);

                return infoWindowView;
            }

            // Returning null here, after getInfoWindow also returned null, leaves that marker to
            // the map's default window.
            @Override
            public View getInfoContents(Marker infoMarker) {
                return null;
            }
        });

        googleMap.setOnInfoWindowCloseListener(this);
        googleMap.setOnCameraMoveStartedListener(this);

        map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);

        // catch map tap to hide booking made message
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Also forgets the last clicked marker, so the next marker tap has no earlier
                // window to hide.
                bookingMadeLayout.setVisibility(View.GONE);
                lastClickedMarker = null;
            }
        });

        googleMap.setOnCameraIdleListener(this);

        // catch my location button press
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // With a named filter location, the button clears it and searches around the
                // device without animating the camera; returning true consumes the press so the
                // map's own centring does not run. With no named location, false lets the map
                // centre on the device as usual.
                if (!SessionPrefs.getFilterLocationName(self).isEmpty()) {
                    // location filter enabled, reset search to current location
                    SessionPrefs.saveFilterLocation(self, "", 200.0, 200.0);
                    updateFilterLabels();
                    self.searchCurrentArea(true, false);
                    return true;
                }
                return false;
            }
        });

        // catch marker clicks
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker == null)
                    return true;

                // make sure we close any previously clicked info windows
                if (lastClickedMarker != null) {
                    Object lastMarkerTag = lastClickedMarker.getTag();
                    Object markerTag = marker.getTag();
                    // Tags are compared as ints; a second tap on the same marker keeps its window
                    // open.
                    if (lastMarkerTag != null && markerTag != null && (int) lastMarkerTag != (int) markerTag) {
                        lastClickedMarker.hideInfoWindow();
                    }
                }

                String markerId = marker.getSnippet();

                if (markerId != null && !markerId.isEmpty()) {
                    int locationId = Integer.parseInt(markerId);
                    Venue location = locationsById.get(locationId);

                    // grouped pin: zoom in instead of showing the info window
                    if (location != null && location.sortOrder > 1 && showCounts) {
                        // Zoom 19 is past the 15 threshold, so once the camera settles
                        // onCameraIdle turns counts off and the group's members show as separate
                        // plain pins.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 19.0f);
                        if (map != null) {
                            map.animateCamera(cu);
                            onCameraIdle();
                        }
                        return true;
                    }
                }

                marker.showInfoWindow();
                // Kept so a later tap on another marker can hide this window first.
                lastClickedMarker = marker;

                // event consumed
                return true;
            }
        });

        // This local shadows the field; only the stored device location decides the opening view.
        LatLng currentLatLng = SessionPrefs.getCurrentLocation(this);

        if (currentLatLng == null) {
            // Without permission no location will arrive, so venues are fetched by the user's
            // country with radius 0.0 and the 200.0 pair as latitude and longitude.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // no location access, search by the user's country
                FilterState searchFilter = SessionPrefs.getFilterState(this);
                SearchOptions searchRequest = new SearchOptions(searchFilter, this, true);
                ApiClient client = new ApiClient();

                client.getLocationsForArea(
                        this,
                        200.0,
                        200.0,
                        0.0,
                        SessionPrefs.getUserCountryCode(this),
                        searchRequest
                );
            }

            // Set with or without permission: a location arriving later, even after a late grant,
            // zooms there and runs the first search.
            awaitingFirstFix = true;

        } else {
            // zoom to current location
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(currentLatLng, 13.0f);
            map.animateCamera(cu);

            refreshSearch(true);
        }

        // The my-location layer needs the permission; onRequestPermissionsResult enables it after
        // a later grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Marker whose info window the user last opened by tapping; cleared on map taps and on resume.
     */
    Marker lastClickedMarker = null;

    @Override
    public void onInfoWindowClose(Marker marker) {
        selectedMarker = null;
    }

    /**
     * Only a crossing of the zoom threshold changes icons: zooming in turns counts off and gives
     * every marker the plain pin, zooming out turns them on and gives each grouped venue a pin
     * numbered with its group size. With neither flag set nothing changes, not even showCounts.
     */
    private void updateMarkerIcons(boolean zoomedInForcefully, boolean zoomedOutForcefully) {

        if (zoomedInForcefully) {
            showCounts = false;
        } else if (zoomedOutForcefully) {
            showCounts = true;
        }

        if (!(zoomedInForcefully || zoomedOutForcefully)) {
            return;
        }

        for (int id : locationsById.keySet()) {
            Venue location = locationsById.get(id);

            if (location == null) {
                continue;
            }

            int sortOrder = location.sortOrder;
            Marker marker = markersById.get(id);

            if (marker == null) {
                continue;
            }

            // A failing icon update for one marker is ignored and the loop goes on with the next.
            try {
                if (sortOrder > 1 && showCounts) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(createPinBitmap(sortOrder)));
                } else if (pinIcon != null) {
                    marker.setIcon(pinIcon);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Compares the new zoom and lastZoom against the 15 threshold. Example: lastZoom 12 then zoom
     * 16 gives wasZoomedOut and 16 >= 15, so updateMarkerIcons(true, false) hides counts; 16 back
     * to 13 gives (false, true) and shows them. An unchanged zoom returns at once, so panning
     * never touches icons.
     */
    @Override
    public void onCameraIdle() {

        if (map.getCameraPosition().zoom == lastZoom)
            return;

        boolean wasZoomedOut = lastZoom < 15f;
        boolean wasZoomedIn = !wasZoomedOut;

        if (lastZoom == 0f) {
            // first pass after new results: only a switch to zoomed out can apply
            if (map.getCameraPosition().zoom >= 15f) {
                showCounts = false;
            } else {
                showCounts = true;
            }
            // With lastZoom 0 and zoom 12 this yields updateMarkerIcons(false, true), drawing
            // counts; at zoom 16 it yields (false, false), leaving the plain pins displayLocations
            // just added.
            wasZoomedOut = false;
            wasZoomedIn = true;
        }

        lastZoom = map.getCameraPosition().zoom;

        updateMarkerIcons(
            (wasZoomedOut && lastZoom >= 15f),
            (wasZoomedIn && lastZoom < 15f)
        );
    }

    /**
     * Any move not started by an app animation, such as a gesture, offers a search of the new
     * area; displayLocations hides the button again.
     */
    @Override
    public void onCameraMoveStarted(int reason) {

        if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Button searchButton = findViewById(R.id.btnSearch);
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves a venue in place to the point distance metres away along bearing, given in radians
     * clockwise from north, on a sphere of radius 6378100 m. Example: 10 m north is 10 / 6378100,
     * about 1.57e-6 rad, so latitude rises by about 0.00009 degrees and longitude is unchanged.
     */
    public void offsetLocation(Venue location, double bearing, double distance)
    {
        final double EARTH_RADIUS = 6378100.0;

        double latRad = Math.PI * location.latitude / 180.0;
        double lonRad = Math.PI * location.longitude / 180.0;
        double angularDist = distance / EARTH_RADIUS;

        double latRadNew = Math.asin(
                Math.sin(latRad) * Math.cos(angularDist) +
                Math.cos(latRad) * Math.sin(angularDist) * Math.cos(bearing)
        );

        double lonRadNew = (lonRad + Math.atan2(
                Math.sin(bearing) * Math.sin(angularDist) * Math.cos(latRad),
                Math.cos(angularDist) - Math.sin(latRad) * Math.sin(latRadNew)
        ));

        location.latitude = latRadNew * 180.0 / Math.PI;
        location.longitude = lonRadNew * 180.0 / Math.PI;
    }

    /**
     * Stores every non-null location. The filter location follows the device only while no named
     * filter location is set, and only the first location after awaitingFirstFix moves the camera
     * and searches.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location == null) return;

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        SessionPrefs.saveCurrentLocation(this, lat, lng);

        // if filter enabled, leave as is
        if (SessionPrefs.getFilterLocationName(this).isEmpty()) {
            SessionPrefs.saveFilterLocation(this, "", lat, lng);

            if (awaitingFirstFix) {
                // Zoom 22 is very close; displayLocations refits the camera when it draws
                // non-empty results for the search below.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 22.0f);
                if (map != null) {
                    map.animateCamera(cu);
                }
                awaitingFirstFix = false;

                searchCurrentArea(true, true);
            }
        }
    }

    /**
     * Searches around the device when no named filter location is set, otherwise around the filter
     * location with searchNearby's fixed radius.
     */
    public void refreshSearch(boolean showNoResultsMessage) {
        if (SessionPrefs.getFilterLocationName(this).isEmpty()) {
            searchCurrentArea(showNoResultsMessage, true);
        } else {
            searchNearby(showNoResultsMessage);
        }
    }

    /**
     * Radius 0.0 with fitting on; the camera animates only when asked.
     */
    public void searchCurrentArea(boolean showNoResultsMessage, boolean animateCamera) {
        searchLocations(0.0, false, showNoResultsMessage, animateCamera);
    }

    public void searchNearby(boolean showNoResultsMessage) {
        searchLocations(4.968257427215576, false, showNoResultsMessage, true);
    }

    /**
     * Copied from the argument of each searchLocations call.
     */
    public boolean showNoResultsMessage = true;

    /**
     * Clears the map, picks a centre, stores the flags displayLocations reads and requests venues
     * within mapRadius. A null centre, such as a device location never stored, sends no request
     * and leaves the map empty.
     */
    public void searchLocations(double mapRadius, boolean manualSearch, boolean showNoResultsMessage, boolean animateCamera) {
        if (map == null) {
            return;
        }

        // Pins are removed before the request; the markers list and markersById are reset only in
        // displayLocations.
        map.clear();
        // A named filter location is searched around instead of the device location.
        currentLatLng = SessionPrefs.getFilterLocationName(this).isEmpty() ? SessionPrefs.getCurrentLocation(this) : SessionPrefs.getFilterLocation(this);
        this.showNoResultsMessage = showNoResultsMessage;

        FilterState filter = SessionPrefs.getFilterState(this);

        SearchOptions searchRequest = new SearchOptions(filter, this, true);

        this.fitBoundsEnabled = true;
        this.animateCamera = animateCamera;

        if (manualSearch) {
            // search via current map center & radius
            currentLatLng = map.getCameraPosition().target;
            // Fitting would pull the camera away from the area the user chose.
            this.fitBoundsEnabled = false;
        }

        if (currentLatLng != null) {
            ApiClient client = new ApiClient();

            client.getLocationsForArea(
                this,
                currentLatLng.latitude,
                currentLatLng.longitude,
                mapRadius,
                "",
                searchRequest
            );
        }
    }

    // LOCATIONS

    public void searchAreaButtonPress(View view) {

        // Takes the larger of the visible width, measured along the near edge, and height,
        // measured along the left edge, and halves it as the radius: 4 km wide by 6 km tall gives
        // 3 km. The search is manual, so it centres on the camera target and does not refit the
        // camera.
        bookingMadeLayout.setVisibility(View.GONE);

        VisibleRegion region = map.getProjection().getVisibleRegion();
        double visibleWidthKm, visibleHeightKm;

        visibleWidthKm = Math.abs(
                DateHelper.distanceKm(
                        region.nearLeft.latitude,
                        region.nearLeft.longitude,
                        region.nearRight.latitude,
                        region.nearRight.longitude
                )
        );

        visibleHeightKm = Math.abs(
                DateHelper.distanceKm(
                        region.farLeft.latitude,
                        region.farLeft.longitude,
                        region.nearLeft.latitude,
                        region.nearLeft.longitude
                )
        );

        double maxRadiusKm;

        if (visibleWidthKm > visibleHeightKm) {
            maxRadiusKm = visibleWidthKm / 2.0;
        } else {
            maxRadiusKm = visibleHeightKm / 2.0;
        }

        searchLocations(
            maxRadiusKm,
            true,
            true,
            true
        );
    }

    /**
     * Draws num in white over the clear pin and caches the result per number. The text is centred
     * from its measured bounds, then nudged left by 0.33 dp and up by 7 dp; on a 100 x 122 bitmap
     * a 20 x 12 px label starts at x 40 with baseline y 67 before the nudge.
     */
    public Bitmap createPinBitmap(int num)
    {
        if (pinBitmaps.get(num) != null) {
            return pinBitmaps.get(num);
        }

        Bitmap bmp = loadScaledDrawable("pin_clear", 100, 122);

        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(DisplayUtil.dpToPx(17.3333333333f, this));

        String text = "" + num;
        Rect bounds = new Rect();

        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (bmp.getWidth() - bounds.width()) / 2;
        int y = (bmp.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x - DisplayUtil.dpToPx(0.3333333333f, this), y - DisplayUtil.dpToPx(7f, this), paint);

        pinBitmaps.put(num, bmp);

        return bmp;
    }

    /**
     * Read and reset in onResume; the drawer is closed there only when it is true.
     */
    private boolean closeDrawerOnResume = false;

    /**
     * Each request code decides whether to refresh: 12 relabels the filter and searches with the
     * message on; 20 and 21 need RESULT_OK; 30 and 40 reach the search whatever the result; 50
     * only updates the badge; 10 and any other code do nothing. Cases reaching the end search
     * again without the no-results message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 12:
                if (resultCode == RESULT_OK) {
                    updateFilterLabels();
                    refreshSearch(true);
                }
                return;
            case 20:
                // sign in
                if (resultCode != RESULT_OK) {
                    return;
                }
                break;
            case 21:
                // need to login from favourite
                if (resultCode != RESULT_OK || pendingFavouriteId <= 0) {
                    return;
                }

                // set favourite
                setFavourite(pendingFavouriteId, true);

                Toast.makeText(this, R.string.fav_saved, Toast.LENGTH_SHORT).show();

                break;
            // 30 has no break and falls into 40.
            case 30:
                // view location details
            case 40:
                break;
            case 50:
                // bookings
                if (resultCode == RESULT_OK) {
                    updateNotificationBadge();
                }
                return;
            default:
                return;
        }

        refreshSearch(false);
    }

    /**
     * Registers the broadcast receiver and, without a named filter location, restarts location
     * updates; onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!initialised) return;

        // The filter is built once and reused on later starts.
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction("NOTIFICATION_ARRIVED");
            filter.addAction("USER_IMAGE_CHANGED");
        }

        this.registerReceiver(receiver, filter);

        if (SessionPrefs.getFilterLocationName(this).isEmpty()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, so location updates stop whenever the screen is stopped.
        if (initialised) {
            this.unregisterReceiver(receiver);

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        super.onStop();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Builds the two filter bar lines from the stored FilterState and, for a named filter
     * location, moves the camera there at zoom 13 when the map exists. With no named location,
     * rating, categories, day or times, the bar shows the prompt texts instead.
     */
    public void updateFilterLabels() {

        FilterState filterState = SessionPrefs.getFilterState(this);

        if (!SessionPrefs.getFilterLocationName(this).isEmpty()) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(filterState.latLng, 13.0f);
            if (map != null) {
                map.animateCamera(cu);
            }
        }

        TextView categoryText = findViewById(R.id.txtFilterCategories);
        TextView timeText = findViewById(R.id.txtFilterTimes);

        if (SessionPrefs.getFilterLocationName(this).isEmpty() && filterState.minRating == 0 && filterState.categories.isEmpty() && filterState.day.isEmpty() && filterState.times.isEmpty()) {
            categoryText.setText(R.string.what_would_you_like);
            timeText.setText(R.string.get_started);
        } else {
            Preference[] services = DateHelper.getServiceCategories(this);

            boolean anyCategory = false;
            // Splitting an empty string yields one empty item, which the check below treats as any
            // category, as it does a list as long as the full category list.
            List<String> serviceValues = Arrays.asList(filterState.categories.split(","));

            if (serviceValues.size() == 1 && serviceValues.get(0).equals("") || serviceValues.size() == services.length) {
                categoryText.setText(getString(R.string.any_slick_category));
                anyCategory = true;
            } else {

                String currentCategories = "";

                for (int i = 0; i < serviceValues.size(); i++) {
                    int serviceIndex = -1;
                    for (int j = 0; j < services.length; j++) {
                        if (services[j].key.equals(serviceValues.get(i))) {
                            serviceIndex = j;
                            break;
                        }
                    }
                    // Unknown keys are dropped from the stored filter and left out of the label.
                    if (serviceIndex < 0) {
                        // service key invalid - remove from filter state
                        SessionPrefs.removeFilterService(this, serviceValues.get(i));
                        continue;
                    }
                    if (currentCategories.isEmpty()) {
                        currentCategories = services[serviceIndex].value;
                    } else {
                        currentCategories += ", " + services[serviceIndex].value;
                    }
                }

                categoryText.setText(currentCategories);
            }

            List<String> timeValues = Arrays.asList(filterState.times.split(","));
            String timeLabel = "";

            // No times, or all five, means any time. Otherwise labels are joined with / in the
            // fixed order now, morning, lunchtime, afternoon, evening, whatever order the stored
            // string has: evening,now gives the ASAP label, then /, then the evening label.
            if (!filterState.times.isEmpty() && timeValues.size() != 5) {
                if (timeValues.contains("now")) {
                    timeLabel += getString(R.string.time_asap);
                }
                if (timeValues.contains("morning")) {
                    if (timeLabel.length() > 0) timeLabel = timeLabel + "/";
                    timeLabel += getString(R.string.in_the_morning);
                }
                if (timeValues.contains("lunchtime")) {
                    if (timeLabel.length() > 0) timeLabel = timeLabel + "/";
                    timeLabel += getString(R.string.at_lunchtime);
                }
                if (timeValues.contains("afternoon")) {
                    if (timeLabel.length() > 0) timeLabel = timeLabel + "/";
                    timeLabel += getString(R.string.in_the_afternoon);
                }
                if (timeValues.contains("evening")) {
                    if (timeLabel.length() > 0) timeLabel = timeLabel + "/";
                    timeLabel += getString(R.string.in_the_evening);
                }
            } else {
                timeLabel = getString(R.string.any_time);
            }

            timeLabel += " ";

            // With no day stored, today is appended only when times or specific categories are
            // set, so any category at any time shows the any-time label alone, followed by the
            // space added above.
            if (filterState.day.isEmpty()) {
                // no date has been set, therefore treat it as today
                if (!filterState.times.isEmpty() || !anyCategory) {
                    timeLabel += getString(R.string.day_today);
                }
            } else if (filterState.day.equals("today")) {
                timeLabel += getString(R.string.day_today);
            } else if (filterState.day.equals("tomorrow")) {
                timeLabel += getString(R.string.day_tomorrow);
            } else {
                // Other stored days go through DateHelper.parseDate into the on-date text.
                timeLabel += String.format(getString(R.string.on_date), DateHelper.parseDate(filterState.day));
            }

            timeText.setText(timeLabel);
        }
    }

    /**
     * Rebuilds the drawer for the current login state and attaches a new click listener. Logged-in
     * users get profile, favourites, bookings with the unread count, payment methods,
     * transactions, about and sign out, plus change password when the login provider is email;
     * logged-out users get sign in and about.
     */
    public void refreshMenu() {

        DrawerMenuItem aboutMenuItem = new DrawerMenuItem(null, getString(R.string.about), R.drawable.menu_info);
        DrawerMenuItem logOutMenuItem;
        DrawerMenuItem favouritesMenuItem;
        DrawerMenuItem spacerMenuItem = new DrawerMenuItem(null, "", 0);
        DrawerMenuItem transactionsMenuItem;
        DrawerMenuItem paymentMethodsMenuItem;
        DrawerMenuItem changePasswordMenuItem;
        DrawerMenuItem spacerMenuItem2;

        ListView menuList = findViewById(R.id.lstMenu);

        MenuAdapter adapter;

        if (SessionPrefs.isLoggedIn(this)) {

            UserAccount user = SessionPrefs.getLoggedInUser(this);
            DrawerMenuItem nameMenuItem = new DrawerMenuItem(getString(R.string.profile), user.firstName + " " + user.lastName, R.drawable.menu_user);
            DrawerMenuItem myBookingsMenuItem;
            logOutMenuItem = new DrawerMenuItem(null, getString(R.string.sign_out), R.drawable.menu_logout);
            transactionsMenuItem = new DrawerMenuItem(null, getString(R.string.transactions), R.drawable.menu_dollar);
            favouritesMenuItem = new DrawerMenuItem(null, getString(R.string.my_favourites), R.drawable.menu_favourite);
            myBookingsMenuItem = new DrawerMenuItem(null, getString(R.string.my_bookings), R.drawable.menu_bookings, notificationCount);
            paymentMethodsMenuItem = new DrawerMenuItem(null, getString(R.string.my_payment_methods), R.drawable.menu_card);
            changePasswordMenuItem = new DrawerMenuItem(null, getString(R.string.change_password), R.drawable.menu_gear);
            DrawerMenuItem topSpacerMenuItem = new DrawerMenuItem(null, "", 0);
            spacerMenuItem2 = new DrawerMenuItem(null, "", 0);

            if (user.loginProvider.equals("email"))
                adapter = new MenuAdapter(this, new DrawerMenuItem[]{nameMenuItem, topSpacerMenuItem, favouritesMenuItem, myBookingsMenuItem, paymentMethodsMenuItem, transactionsMenuItem, changePasswordMenuItem, spacerMenuItem2, aboutMenuItem, spacerMenuItem, logOutMenuItem});
            else
                adapter = new MenuAdapter(this, new DrawerMenuItem[]{nameMenuItem, topSpacerMenuItem, favouritesMenuItem, myBookingsMenuItem, paymentMethodsMenuItem, transactionsMenuItem, spacerMenuItem2, aboutMenuItem, spacerMenuItem, logOutMenuItem});
        } else {
            logOutMenuItem = new DrawerMenuItem(null, getString(R.string.sign_in), R.drawable.menu_user);
            adapter = new MenuAdapter(this, new DrawerMenuItem[]{logOutMenuItem, spacerMenuItem, aboutMenuItem});
        }

        menuList.setAdapter(adapter);

        final ImageView userIconView = findViewById(R.id.imgUserIcon);
        if (userIconView != null) {
            userIconView.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));
        }

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                View selected = view.findViewById(R.id.txtMenuItem);
                if (selected == null) {
                    // separator
                    return;
                }

                // Items are matched by their tag text against the same localized strings used to
                // build the menu.
                String selectedText = selected.getTag().toString();

                // A login check that fails, or sign in while already logged in, falls through to
                // rebuild the menu for the current state.
                if (selectedText.equals(getString(R.string.sign_in))) {
                    if (!SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent loginIntent = new Intent(parent.getContext(), LoginActivity.class);
                        startActivityForResult(loginIntent, 20);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.profile))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent profileIntent = new Intent(parent.getContext(), ProfileActivity.class);
                        startActivityForResult(profileIntent, 10);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.sign_out))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {

                        final Context context = parent.getContext();

                        // Sign out acts only after the user confirms; then the session ends, the
                        // drawer closes, and the menu and results are rebuilt for a logged-out
                        // user.
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.sign_out)
                                .setMessage(R.string.are_you_sure_you_want_to_sign_out)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        SessionPrefs.logout(context);

                                        // close nav bar
                                        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
                                        if (drawerLayout != null) {
                                            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                                                drawerLayout.closeDrawer(Gravity.START);
                                            }
                                        }

                                        refreshMenu();
                                        refreshSearch(false);
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();

                        return;
                    }
                } else if (selectedText.equals(getString(R.string.transactions))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent transactionListIntent = new Intent(parent.getContext(), TransactionListActivity.class);
                        startActivityForResult(transactionListIntent, 10);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.my_favourites))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent favouriteListIntent = new Intent(parent.getContext(), FavouriteListActivity.class);
                        startActivityForResult(favouriteListIntent, 40);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.my_bookings))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent bookingListIntent = new Intent(parent.getContext(), BookingListActivity.class);
                        startActivityForResult(bookingListIntent, 50);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.my_payment_methods))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent paymentMethodIntent = new Intent(parent.getContext(), PaymentMethodListActivity.class);
                        startActivityForResult(paymentMethodIntent, 10);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.change_password))) {
                    if (SessionPrefs.isLoggedIn(parent.getContext())) {
                        Intent changePasswordIntent = new Intent(parent.getContext(), ChangePasswordActivity.class);
                        startActivityForResult(changePasswordIntent, 10);
                        return;
                    }
                } else if (selectedText.equals(getString(R.string.about))) {
                    Intent aboutIntent = new Intent(parent.getContext(), AboutActivity.class);
                    startActivityForResult(aboutIntent, 10);
                    return;
                } else {
                    return;
                }

                refreshMenu();
            }
        });
    }

    /**
     * A count of 0 or less hides the badge; the menu is rebuilt either way so the bookings entry
     * shows the same count.
     */
    public void updateNotificationBadge() {
        notificationCount = SessionPrefs.getNotificationCount(this);

        RelativeLayout notificationsLayout = findViewById(R.id.lytNotifications);
        int visibility;

        if (notificationCount > 0) {
            TextView notificationCountText = findViewById(R.id.lblNotificationCount);
            notificationCountText.setText(Integer.toString(notificationCount));
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        notificationsLayout.setVisibility(visibility);

        refreshMenu();
    }

    // BROADCAST RECEIVING
    IntentFilter filter = null;

    /**
     * Registered between onStart and onStop; a new notification refreshes the badge and menu, and
     * a changed user image reloads the toolbar icon.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "NOTIFICATION_ARRIVED":
                    updateNotificationBadge();
                    break;
                case "USER_IMAGE_CHANGED":
                    final ImageView userIconView = findViewById(R.id.imgUserIcon);
                    if (userIconView != null) {
                        userIconView.setImageBitmap(SessionPrefs.getLoginImage(getApplicationContext()));
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    };

    // UTILS

    public Bitmap loadScaledDrawable(String resourceName, int width, int height) {
        // Scales a drawable, looked up by name, by the screen's densityDpi over 420: at 420 dpi a
        // 100 x 122 request stays 100 x 122, at 560 dpi it becomes 133 x 162 after truncation.
        double screenDensity = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        double factor = screenDensity / 420.0;

        Bitmap source = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(resourceName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(source, (int)(factor * width), (int)(factor * height), false);
    }

    /**
     * Showing the window again makes the map call getInfoWindow, which picks up a logo stored on
     * the venue since the last render.
     */
    public void refreshSelectedInfoWindow() {
        if (selectedMarker != null) {
            selectedMarker.showInfoWindow();
        }
    }

    // NETWORK REQUEST

    public void setFavourite(int locationId, Boolean isFavourite) {
        // Expects a logged-in user; the star hold checks login first, and request 21 runs only
        // after a successful login.
        UserAccount user = SessionPrefs.getLoggedInUser(this);

        if (isFavourite) {
            ApiClient client = new ApiClient();
            client.setFavourite(this, user.id, locationId);
        } else {
            ApiClient client = new ApiClient();
            client.removeFavourite(this, user.id, locationId);
        }
    }

    /**
     * On a grant, enables the my-location layer if the map is ready and starts location handling
     * through initLocation; a denial or a cancelled request changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1234: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (map != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                    initLocation();
                }
            }
        }
    }

    /**
     * Refreshes the badge and menu each time the screen returns, and forgets the last clicked
     * marker.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!initialised) return;

        updateNotificationBadge();

        lastClickedMarker = null;

        if (closeDrawerOnResume) {
            DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
            if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }

            closeDrawerOnResume = false;
        }
    }

    /**
     * Rebuilds all markers from a Locations array: it records the bounding box, groups venues that
     * compare equal, sets each venue's sortOrder to its group size, spreads group members around a
     * 10 m circle, adds markers, fits the camera around currentLatLng, and finally resets lastZoom
     * so onCameraIdle chooses the icons.
     */
    public void displayLocations(JSONObject json) {

        // The old table is dropped first, so even an early return below leaves no venues from
        // earlier results.
        locationsById = new Hashtable<>();

        JSONArray rows;

        try {
            rows = json.getJSONArray("Locations");
        } catch (JSONException ex) {
            Log.e("ERROR", "Error getting locations: " + ex.getMessage(), ex);
            return;
        }
        Venue location;
        JSONObject row;

        boolean locationSaved = false;

        try {

            // A response with Latitude and Longitude stores that point as the filter location and
            // zooms to it at 5, but only when no device location is stored; with one stored the
            // method returns before drawing anything. A pair that fails to parse is ignored.
            if (json.has("Latitude") && json.has("Longitude")) {

                double lat = json.getDouble("Latitude");
                double lng = json.getDouble("Longitude");

                LatLng loc = SessionPrefs.getCurrentLocation(this);

                // current location already known
                if (loc != null) {
                    return;
                }

                if (map != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 5.0f);
                    map.animateCamera(cu);
                }
                SessionPrefs.saveFilterLocation(this, "", lat, lng);
                // Stops the fit below from overriding the zoom just set.
                locationSaved = true;
            }

        } catch (JSONException ex) {
        }

        // Results for an area are now shown, so the search-this-area button hides until the user
        // moves the map.
        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setVisibility(View.INVISIBLE);

        // The marker list and id map are cleared along with the map, so updateMarkerIcons only
        // touches markers added below.
        map.clear();
        markers.clear();
        markersById.clear();

        // The start values lie outside every valid latitude and longitude, so the first venue sets
        // all four bounds.
        double minLat = 200;
        double minLng = 200;
        double maxLat = -200;
        double maxLng = -200;
        Map<Venue, List<Venue>> groupedLocations = new HashMap<>();

        List<Venue> locations = new ArrayList<>();
        List<Venue> sameSpotLocations;

        for (int i = 0; i < rows.length(); i++) {
            try {

                row = rows.getJSONObject(i);
                location = new Venue(row);

                if (location.latitude < minLat) minLat = location.latitude;
                if (location.latitude > maxLat) maxLat = location.latitude;
                if (location.longitude < minLng) minLng = location.longitude;
                if (location.longitude > maxLng) maxLng = location.longitude;

                location.sortOrder = 0;
                locations.add(location);
                // Grouping uses Venue's equals and hashCode as the map key, so every row that
                // compares equal lands in one shared list. The list's size becomes the sortOrder
                // of each member.
                sameSpotLocations = groupedLocations.get(location);

                if (sameSpotLocations == null) {
                    sameSpotLocations = new ArrayList<>();
                    groupedLocations.put(location, sameSpotLocations);
                }

                sameSpotLocations.add(location);

            } catch (Exception ex) {
                // A row that fails to parse is logged and skipped, keeping the rest.
                Log.e("ERROR", "Error with specific location: " + ex.getMessage(), ex);
            }
        }

        // Each venue's sortOrder becomes the size of its group, 1 for a lone venue, so values
        // above 1 mark shared spots.
        for (int i = 0; i < locations.size(); i++) {
            sameSpotLocations = groupedLocations.get(locations.get(i));

            if (sameSpotLocations != null) {
                locations.get(i).sortOrder = sameSpotLocations.size();
            } else {
                locations.get(i).sortOrder = 0;
            }
        }

        double arc;
        int j;

        for (int i = 0; i < locations.size(); i++) {

            sameSpotLocations = groupedLocations.get(locations.get(i));

            // spread locations sharing a spot around a small circle
            if (sameSpotLocations != null && locations.get(i).sortOrder > 1) {
                // Members are offset 10 m along evenly spaced bearings: a group of 4 uses 0, pi/2,
                // pi and 3pi/2 radians, that is north, east, south and west.
                arc = (2 * Math.PI) / locations.get(i).sortOrder;
                j = 0;
                for (Venue loc : sameSpotLocations) {
                    offsetLocation(loc, j * arc, 10);
                    j++;
                }
            }

            // Without a pin icon no marker is added and the venue is left out of locationsById and
            // markersById.
            if (pinIcon != null) {
                Marker marker = map.addMarker(
                        new MarkerOptions()
                                .position(locations.get(i).getLatLng())
                                .title(locations.get(i).companyName)
                                .snippet(Integer.toString(locations.get(i).locationId)) // location id, read back by the marker listeners
                                .icon(pinIcon)
                );

                // The Integer tag is what the hold and click listeners cast back to int.
                marker.setTag(locations.get(i).locationId);
                locationsById.put(locations.get(i).locationId, locations.get(i));
                markersById.put(locations.get(i).locationId, marker);
                markers.add(marker);
            }
        }

        // Fitting runs only for non-empty results with a known centre, when the search allowed it
        // and no country point was just saved. Each axis uses the larger distance from the centre
        // to a result edge: with centre latitude 50.0 and results from 49.9 to 50.05 that is 0.1,
        // giving 49.88 to 50.18. Longitude gets 0.001 extra west and 0.0015 extra east.
        if (rows.length() > 0 && currentLatLng != null && fitBoundsEnabled && !locationSaved) {
            double locationLatDiff1 = Math.abs(currentLatLng.latitude - minLat);
            double locationLatDiff2 = Math.abs(maxLat - currentLatLng.latitude);
            double locationLatDiff = Math.abs(locationLatDiff1 > locationLatDiff2 ? currentLatLng.latitude - minLat : maxLat - currentLatLng.latitude );
            double locationLngDiff1 = Math.abs(Math.abs(currentLatLng.longitude - minLng));
            double locationLngDiff2 = Math.abs(maxLng - currentLatLng.longitude);
            double locationLngDiff = Math.abs(locationLngDiff1 > locationLngDiff2 ? currentLatLng.longitude - minLng : maxLng - currentLatLng.longitude);

            LatLngBounds bounds = new LatLngBounds(
                    new LatLng(
                            currentLatLng.latitude - locationLatDiff * 1.2,
                            currentLatLng.longitude - 0.001 - locationLngDiff
                    ),
                    new LatLng(
                            currentLatLng.latitude + locationLatDiff * 1.8,
                            currentLatLng.longitude + 0.0015 + locationLngDiff
                    )
            );


            if (map != null) {
                try {
                    if (animateCamera) {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    } else {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    }
                } catch (IllegalStateException ex) {
                    // map not laid out yet, fit the bounds once it has loaded
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if (animateCamera) {
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                            } else {
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                            }
                        }
                    });
                }
            }

        }

        // Resetting lastZoom makes onCameraIdle run its first-pass branch, which picks showCounts
        // for the current zoom and draws numbered pins when zoomed out.
        lastZoom = 0f;
        onCameraIdle();
    }
}
