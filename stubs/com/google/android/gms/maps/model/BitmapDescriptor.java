// Stand-in for the Maps SDK's BitmapDescriptor (com.google.android.gms:play-services-maps): a
// marker's image. getBitmap is the stand-in's own, for its renderer (GoogleMap's view).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
