// Stand-in for the Places SDK's Autocomplete (com.google.android.libraries.places). Google's place
// search is a server, so the search screen is the provider's part: IntentBuilder makes the Intent
// that opens it, and the place comes back in the result Intent's extras.
//
// Request Intent: action "com.google.android.libraries.places.widget.AUTOCOMPLETE"; extras "mode"
// (String, the AutocompleteActivityMode name) and "fields" (ArrayList<String>, the Place.Field names).
// Result Intent (RESULT_OK): "name" (String), "lat" and "lng" (double).
// Result Intent (AutocompleteActivity.RESULT_ERROR): "status_message" (String).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public class Autocomplete {

    private static final String ACTION_AUTOCOMPLETE = "com.google.android.libraries.places.widget.AUTOCOMPLETE";

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = null;
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            latLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
        }
        return new Place(intent.getStringExtra("name"), latLng);
    }

    public static Status getStatusFromIntent(Intent intent) {
        String message = intent.getStringExtra("status_message");
        return message == null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, message);
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first.");
            }
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : fields) {
                fieldNames.add(field.name());
            }
            Intent intent = new Intent(ACTION_AUTOCOMPLETE);
            intent.putExtra("mode", mode.name());
            intent.putStringArrayListExtra("fields", fieldNames);
            return intent;
        }
    }
}
