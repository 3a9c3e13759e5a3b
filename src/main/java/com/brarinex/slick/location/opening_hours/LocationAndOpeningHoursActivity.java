/*
 * Shows a place's name, a map with a marker on it, and its weekly opening hours, all read from the
 * "location" extra in onCreate. The hours labels are filled synchronously in onCreate, while the
 * map arrives later in onMapReady. onMapReady turns on the my-location layer and fetches the last
 * known device location when ACCESS_FINE_LOCATION is held, and otherwise asks for it. A granted
 * answer to request 1234 repeats those two steps. On tablets, onStart resizes the window to the
 * "width" and "height" extras when both are positive.
 */
package com.brarinex.slick.location.opening_hours;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.DayHours;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.LocationDetail;
import com.brarinex.slick.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationAndOpeningHoursActivity extends BaseDetailActivity
        implements OnMapReadyCallback {

    /**
     * Set in onMapReady. The permission request only comes from enableMyLocation after this is
     * set, so the location callbacks that use it run afterwards.
     */
    private GoogleMap googleMap;
    private MapFragment mapFragment;

    private Location currentLocation;
    private LocationDetail place;
    private FusedLocationProviderClient locationClient;

    /**
     * Set to true when the permission is already held at check time or is granted in the dialog.
     */
    private boolean locationGranted = false;
    /**
     * The extras default to 0, and a 0 in either dimension means onStart leaves the window size
     * alone.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Created in onCreate before the showHours calls, which reach formatTime and need both
     * formats.
     */
    private SimpleDateFormat inputTimeFormat;
    private SimpleDateFormat outputTimeFormat;

    /**
     * Parses a 24-hour "HH:mm:ss" time and rewrites it as "h:mma" in the US locale. For example,
     * "13:05:00" gives "1:05PM" and "00:15:00" gives "12:15AM"; the input string is returned
     * unchanged when it cannot be parsed.
     */
    private String formatTime(String time)
    {
        try {
            Date timeValue = inputTimeFormat.parse(time);

            if (timeValue != null) {
                return outputTimeFormat.format(timeValue);
            }
        }
        catch (Exception e)
        {
            /* unparsable times are shown as they are */
        }

        return time;
    }

    /**
     * Does nothing until locationGranted is true. getLastLocation throws SecurityException without
     * the permission, and that exception is caught and printed.
     */
    private void fetchLastLocation() {
        try {
            if (locationGranted) {
                Task<Location> locationResult = locationClient.getLastLocation();
                locationResult.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Remember the device's last known location and show the my-location layer.
                            currentLocation = task.getResult();
                            googleMap.setMyLocationEnabled(true);
                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        } else {
                            Log.d("xxx", "Current location is null. doing nothing");
                            Log.e("xxx", "Exception: %s", task.getException());
                            // When the lookup fails only the button is turned off; the my-location
                            // layer keeps whatever state enableMyLocation last gave it.
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the permission is already held, this only sets the flag and returns without prompting.
     * The layer is then turned on by fetchLastLocation's success callback rather than by the
     * enableMyLocation call that got here.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
            return;
        }

        // The request code 1234 must match the check in onRequestPermissionsResult, or the granted
        // result is ignored.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                1234);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result when the dialog is cancelled, leaves locationGranted false,
        // and nothing here asks again.
        if (requestCode == 1234 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
            enableMyLocation();
            fetchLastLocation();
        }
    }

    /**
     * Uses the first openingHours entry whose day equals dayName exactly, so names must be lowercase
     * like "monday". A null list or no match shows "---". Example: open "09:00:00", close
     * "17:30:00" gives "9:00AM - 5:30PM".
     */
    private void showHours(String dayName, TextView label)
    {
        if (place.openingHours != null)
        {
            for(final DayHours dayHours : place.openingHours)
            {
                // Calling equals on dayName means an entry with a null day is skipped instead of
                // throwing.
                if (dayName.equals(dayHours.day))
                {
                    // The closed flag takes precedence, so its open and close times are ignored.
                    label.setText(dayHours.closed ? "Closed" : formatTime(dayHours.openTime) + " - " + formatTime(dayHours.closeTime) );
                    return;
                }
            }
        }

        label.setText("---");
    }

    private void enableMyLocation() {
        if (googleMap == null) {
            return;
        }
        try {
            if (locationGranted) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                requestLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;

        // Add a marker at the place's location
        LatLng customLocation = new LatLng(place.latitude, place.longitude);
        googleMap.addMarker(new MarkerOptions().position(customLocation));

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(customLocation);
        builder.zoom(15);

        CameraPosition cameraPosition = builder.build();

        // Move the camera to customLocation with a zoom of 15.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Order matters: enableMyLocation may set locationGranted through
        // requestLocationPermission, and fetchLastLocation reads that flag straight after.
        enableMyLocation();
        fetchLastLocation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_hours);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), "Location & Hours", true);

        Intent intent = getIntent();
        // place must be present in the intent; it is dereferenced on the next lines and again in
        // onMapReady.
        place = intent.getParcelableExtra("location");
        width = intent.getIntExtra("width", 0);
        height = intent.getIntExtra("height", 0);

        final TextView venueName = findViewById(R.id.location_name_label);
        venueName.setText(place.companyName);

        // The layout's map fragment must be the framework MapFragment found through
        // getFragmentManager; any other fragment type makes this cast fail.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        MapsInitializer.initialize(getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        final TextView mondayLabel = findViewById(R.id.monday_hours_label);
        final TextView tuesdayLabel = findViewById(R.id.tuesday_hours_label);
        final TextView wednesdayLabel = findViewById(R.id.wednesday_hours_label);
        final TextView thursdayLabel = findViewById(R.id.thursday_hours_label);
        final TextView fridayLabel = findViewById(R.id.friday_hours_label);
        final TextView saturdayLabel = findViewById(R.id.saturday_hours_label);
        final TextView sundayLabel = findViewById(R.id.sunday_hours_label);

        // Both formats use Locale.US, so the AM/PM markers and digits are the same on every
        // device.
        inputTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        outputTimeFormat = new SimpleDateFormat("h:mma", Locale.US);

        showHours("monday", mondayLabel);
        showHours("tuesday", tuesdayLabel);
        showHours("wednesday", wednesdayLabel);
        showHours("thursday", thursdayLabel);
        showHours("friday", fridayLabel);
        showHours("saturday", saturdayLabel);
        showHours("sunday", sundayLabel);
    }

    /**
     * This method is called when the up button comes pressed in
     * the Action Bar or Toolbar.  This lets you return to the prior
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resizing only happens on tablets, and only when both extras were positive.
        if (DisplayUtil.isTablet(this)) {
            if (width > 0 && height > 0) {
                getWindow().setLayout(width, height);
            }
        }
    }
}
