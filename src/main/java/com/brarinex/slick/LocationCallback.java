/*
 * Callback through which LocationTracker passes each new Location on.
 */
package com.brarinex.slick;

import android.location.Location;

public interface LocationCallback {
    public void onLocation(Location location);
}
