/*
 * Shows the locations of one business area, passed in the launching intent, in a
 * BusinessLocationsFragment under an action bar titled with that area. Location callbacks and
 * place-autocomplete results are forwarded to the fragment, the latter as a place name plus
 * coordinates.
 */
package com.brarinex.slick.business_areas;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.R;

import org.json.JSONObject;

public class BusinessChoiceLocationsActivity extends BaseDetailActivity implements BusinessAreasCallback {

    /**
     * Request code that onActivityResult matches for place-autocomplete results; it is public and
     * static, so other code can start autocomplete with the same value.
     */
    public static int autocompleteRequestCode = 2;

    private BusinessLocationsFragment locationsFragment;

    @Override
    public void onLocationsReceived(JSONObject result) {
        // Both location callbacks are passed unchanged to the fragment.
        locationsFragment.onLocationsReceived(result);
    }

    @Override
    public void onLocationsFailed() {
        locationsFragment.onLocationsFailed();
    }

    @Override
    public void applyTheme() {
        setTheme(R.style.AppDetailsTheme);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

         if (requestCode == autocompleteRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The fragment receives the chosen place's name and LatLng.
                locationsFragment.setLocation(place.getName(), place.getLatLng());
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // TODO: Handle the error.
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("ERROR", status.getStatusMessage());

            }

        } else if (requestCode == 30) {
            Log.i("xxx","Back from location activity");
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Asks the fragment to redo its grid layout after rotation or a size change.
        locationsFragment.scheduleGridLayout();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs BaseDetailActivity's setup.
        useDialogToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_choice_locations_activity);

        // After recreation the fragment manager has restored the fragment: that one is used.
        locationsFragment = (BusinessLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (locationsFragment == null)
            locationsFragment = new BusinessLocationsFragment();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Assigned to the restored or new fragment before the action bar reads its title
            // below.
            locationsFragment.businessArea =  extras.getParcelable("businessArea");
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        // The action bar title comes from the business area taken from the intent.
        ActionBarHelper.setupActionBarWithLayout(actionBar, locationsFragment.businessArea.title, true, true, R.layout.location_action_bar);

        hideFavoriteIcon(actionBar);

        // Check if the savedInstanceState is non-null prevents fragment
        // from being added when the screen rotates
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment is already attached, so adding it again is skipped.
            if (savedInstanceState != null) {
                return;
            }

            // Add the fragment to 'fragment_container'
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container,locationsFragment);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
