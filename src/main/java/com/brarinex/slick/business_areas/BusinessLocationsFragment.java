/*
 * Shows the venues of one business area near a point, requesting them from the server a page at a
 * time into the locations list that the grid adapter displays. The point is a place picked through
 * Places autocomplete and restored from SessionPrefs in onCreate, or else the device's last fix
 * from LocationTracker. Page 1 is sent once, either from onStart or, if no fix exists yet, from
 * the first fix; loadMore sends later pages while the server reports more. onLocationsReceived and
 * onLocationsFailed handle each answer, and the column count is worked out only after the grid is
 * laid out.
 */
package com.brarinex.slick.business_areas;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.brarinex.slick.ApiClient;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.LocationCallback;
import com.brarinex.slick.LocationTracker;
import com.brarinex.slick.Venue;
import com.brarinex.slick.R;
import com.brarinex.slick.SessionPrefs;
import com.brarinex.slick.common.BaseFragment;
import com.brarinex.slick.location.LocationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the locations of businessArea near either a chosen place or the device's last fix, one
 * page at a time, in a grid whose column count follows the grid width.
 */
public class BusinessLocationsFragment extends BaseFragment implements BusinessAreasCallback, LoadMoreListener, LocationCallback{
    /**
     * Venues per request, raised to 30 on tablets in onCreate. loadMore also divides the list size
     * by it to find the next page, so it must not change between pages.
     */
    private int pageSize = 10;
    protected BusinessArea businessArea;
    /**
     * The chosen place; null means loads use the device's last fix instead.
     */
    protected LatLng selectedLatLng;
    /**
     * Handed to the adapter in onCreateView; page 1 empties it and each later page appends to it,
     * and each change is followed by notifyDataSetChanged.
     */
    protected List<Venue> locations = new ArrayList<>();
    protected GridView locationsGrid;
    protected ImageView currentLocationButton;
    protected BusinessLocationAdapter locationAdapter;
    protected TextView locationTitle;
    protected String selectedLocationName;
    /**
     * Set when a page-1 request is sent, so page 1 is loaded only once, even though both onStart
     * and the first location fix try to load it. It is cleared whenever the location source changes.
     */
    private boolean locationRequested = false;
    /**
     * The last page's HasMore: loadMore asks for the next page only while the server has more.
     */
    private boolean hasMore = false;
    /**
     * Both values are in dp: the spacing goes through dpToPx before reaching the grid, and the
     * target is compared with widths from getGridWidth, which are in dp.
     */
    float gridSpacing = 20f;
    float targetColumnWidth = 158f;
    /**
     * Two until updateColumnCount finds a real grid width; phones always keep two.
     */
    protected int columnCount = 2;

    public BusinessLocationsFragment() {

    }

    /**
     * The current-location button appears only while a chosen place is active, since pressing it
     * switches back to the device fix.
     */
    private void updateLocationLabel() {
        if (selectedLocationName != null && selectedLatLng != null) {
            currentLocationButton.setVisibility(View.VISIBLE);
            locationTitle.setText("Location: " + selectedLocationName);
        } else {
            currentLocationButton.setVisibility(View.GONE);
            locationTitle.setText("Location: " + "Current Location");
        }
    }
    @Override
    public void onLocationsReceived(JSONObject response) {
        // Hides the spinner that a page-1 load shows; later pages show none, and hiding with no
        // dialog open does nothing.
        showProgress(false, "");

        try {
            JSONArray venues = response.getJSONArray("Locations");
            // A missing Locations or HasMore throws before any venue is added, so the page is
            // dropped and hasMore keeps its old value.
            hasMore = response.getBoolean("HasMore");

            // Venues are parsed one by one, so a malformed entry is skipped while the rest of the
            // page is still appended.
            for (int i = 0; i < venues.length(); i++) {
                try {
                    JSONObject theVenue = venues.getJSONObject(i);
                    Venue venue = new Venue(theVenue);
                    locations.add(venue);
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }

            locationAdapter.notifyDataSetChanged();
        } catch (JSONException je) {
            Log.e("ERROR", "Error getting locations: " + je.getMessage(), je);
        }
    }

    @Override
    public void onLocation(Location newLocation) {
        // loadLocations returns without setting the flag when there is no fix, so a page 1 that
        // onStart could not send goes out on the first fix.
        if (!locationRequested) {
            loadLocations(1);
        }

        updateLocationLabel();
    }

    @Override
    public void loadMore() {
        if (!hasMore)
            return;

        // Pages are 1-based: with pageSize 10 and 20 venues held, 20 / 10 + 1 asks for page 3.
        int nextPage = locations.size() / pageSize + 1;
        loadLocations(nextPage);
    }

    @Override
    public void onLocationsFailed() {
        Log.i("xxx", "location search failed for business area");
        // Hides the non-cancelable spinner so a failed load does not leave it up.
        showProgress(false, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        String apiKey = getString(R.string.google_api_key);
        // Places must be initialised before openAutocomplete builds its intent.
        Places.initialize(FacebookSdk.getApplicationContext(), apiKey);

        if (DisplayUtil.isTablet(getActivity()))
            pageSize = 30;

        LatLng savedLatLng = SessionPrefs.getBusinessAreaLocation(getContext());
        String savedLocationName = SessionPrefs.getBusinessAreaLocationName(getContext());

        // A saved place is used only when both its point and its name were saved; the
        // current-location button stores null for both.
        if (savedLatLng != null && savedLocationName != null) {
            selectedLatLng = savedLatLng;
            selectedLocationName = savedLocationName;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.business_choice_locations_fragment, container, false);
        locationTitle = result.findViewById(R.id.business_location_title);
        locationsGrid = result.findViewById(R.id.business_locations_grid);
        locationAdapter = new BusinessLocationAdapter(getContext(), locations);
        // Gives the adapter this fragment as its pager, the LoadMoreListener it can call for the
        // next page.
        locationAdapter.pager = this;
        locationsGrid.setAdapter(locationAdapter);

        locationsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // Grid positions index the locations list directly.
                openLocation(locations.get(position));
            }
        });

        ((TextView)result.findViewById(R.id.business_location_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAutocomplete();
            }
        });

        currentLocationButton = result.findViewById(R.id.current_location_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission this press only asks for it, and nothing reloads.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request missing location permission.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
                } else {
                    // Clearing the place and the flag makes loadLocations fall back to the device
                    // fix. If no fix exists yet, nothing loads now, the saved place stays in
                    // SessionPrefs, and the next fix loads page 1 through onLocation.
                    selectedLatLng = null;
                    selectedLocationName = null;
                    locationRequested = false;
                    if (LocationTracker.getInstance().getLastLocation() != null) {
                        loadLocations(1);

                        SessionPrefs.saveBusinessAreaLocationName(getContext(), null);
                        SessionPrefs.saveBusinessAreaLocation(getContext(), null);
                    }
                }

                updateLocationLabel();
            }
        });

        updateLocationLabel();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request missing location permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        }

        // Posted so it runs after the grid is laid out; before that the width is zero and
        // updateColumnCount keeps the default.
        locationsGrid.post(new Runnable() {
            @Override
            public void run() {
                layoutGrid();
            }
        });

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1234 is the code both permission requests use. A grant starts tracking, and fixes then
        // reach onLocation while this fragment is the tracker's listener.
        if (requestCode == 1234) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("xxx", "location permission granted");
                LocationTracker.getInstance().startTracking(getActivity());
            }else
                Log.i("xxx", "location permission denied");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tracker has one listener field, so this replaces any earlier listener; onStop clears
        // it again.
        LocationTracker.getInstance().listener = this;

        // Coming back from another screen does not reload, because the flag stays set once page 1
        // has been sent.
        if (!locationRequested) {
            loadLocations(1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        LocationTracker.getInstance().listener = null;
    }

    protected void updateColumnCount() {

        float containerWidth = getGridWidth();

        if (containerWidth <= 0)
            return;

        // Tablets try 3 to 10 columns. At 800 dp wide, 3 gives floor(760 / 3) = 253 (95 off the
        // target), 4 gives 185 (27 off), 5 gives 144 (14 off) and 6 gives 116 (42 off), so 5 wins.
        // The strict less-than keeps the smaller count on a tie.
        if (DisplayUtil.isTablet(getActivity())) {
            float bestDifference = Float.MAX_VALUE;
            int bestColumnCount = 2;

            // pick the column count whose width comes closest to the target width
            for (int i = 3; i <= 10; i++) {

                float totalSpacing = gridSpacing * (i - 1);

                float columnWidth = (float)Math.floor((containerWidth - totalSpacing) / i);

                float difference = Math.abs(targetColumnWidth - columnWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestColumnCount = i;
                }
            }
            columnCount = bestColumnCount;
        }else {
            columnCount = 2;

            float totalSpacing = gridSpacing * (columnCount - 1);

            float columnWidth = (float)Math.floor((containerWidth - totalSpacing) / columnCount);
        }
    }

    /**
     * Runs layoutGrid later through the grid's message queue rather than at once, like the post in
     * onCreateView.
     */
    protected void scheduleGridLayout() {
        locationsGrid.post(new Runnable() {
            @Override
            public void run() {
                layoutGrid();
            }
        });
    }

    /**
     * latLng must not be null, as its fields are read at the end. The place is saved for later
     * launches, and page 1 is reloaded from it at once, whatever the flag was.
     */
    public void setLocation(String address, LatLng latLng) {
        locations.clear();
        selectedLatLng = latLng;
        selectedLocationName = address;

        SessionPrefs.saveBusinessAreaLocationName(getContext(), selectedLocationName);
        SessionPrefs.saveBusinessAreaLocation(getContext(), selectedLatLng);

        updateLocationLabel();
        locationTitle.setText("Location: " + address);

        locationRequested = false;
        locationAdapter.resetPosition();
        loadLocations(1);
        locationsGrid.setSelection(0);

        Location selectedLocation = new Location("GooglePlaces");
        selectedLocation.setLatitude(latLng.latitude);
        selectedLocation.setLongitude(latLng.longitude);
    }

    public void openLocation(Venue location) {
        Context context = getContext();
        Intent intent = new Intent(context ,LocationActivity.class);
        intent.putExtra("ID", location.locationId);
        intent.putExtra("Title", location.companyName);
        // Started from the host activity with request code 30, so the result goes to the activity,
        // not to this fragment.
        getActivity().startActivityForResult(intent, 30);
    }

    protected void openAutocomplete() {
        // Set the fields to specify which types of place data to return after the
        // user has made a selection.
        try {
            // Only these fields come back with the picked place; the result returns to the host
            // activity under BusinessChoiceLocationsActivity.autocompleteRequestCode.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .build(getContext());

            getActivity().startActivityForResult(intent, BusinessChoiceLocationsActivity.autocompleteRequestCode);
        }catch(Exception e) {
            // A failure here is only logged; the user sees nothing.
            Log.e("ERROR", "Error getting places: " + e.getMessage(), e);

            e.printStackTrace();
        }
    }

    protected float getGridWidth() {
        return DisplayUtil.pxToDp(locationsGrid.getWidth(), getContext());
    }

    /**
     * Page 1 starts a new search: it marks page 1 as sent, resets the adapter's position, empties
     * the list and shows the spinner. Later pages only send the request and are appended when they
     * arrive.
     */
    protected void loadLocations(int pageNumber) {
        LatLng location = selectedLatLng;
        // With no chosen place and no fix, it returns before setting locationRequested, so
        // onLocation can retry later.
        if (location == null) {
            Location deviceLocation = LocationTracker.getInstance().getLastLocation();
            if (deviceLocation == null)
                return;

            location = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
        }

        if (location != null) {
            try {
                if (pageNumber == 1) {
                    locationRequested = true;
                    locationAdapter.resetPosition();
                    locations.clear();
                    locationAdapter.notifyDataSetChanged();
                    showProgress(true, "");
                }

                // businessArea must be set before any load.
                new ApiClient().getLocationsForBusinessArea(getActivity(), businessArea.id, location.latitude, location.longitude, pageNumber, pageSize);
            }catch(Exception e) {
                Log.i("xxx", "Failed location search");
                e.printStackTrace();
            }
        }
    }

    protected void layoutGrid() {
        updateColumnCount();

        locationsGrid.setNumColumns(columnCount);
        // GridView spacing takes pixels, so the dp value is converted.
        locationsGrid.setHorizontalSpacing((int)DisplayUtil.dpToPx(gridSpacing, getContext()));
        locationsGrid.setVerticalSpacing((int)DisplayUtil.dpToPx(gridSpacing, getContext()));

        locationsGrid.invalidate();
        locationsGrid.requestLayout();
    }
}
