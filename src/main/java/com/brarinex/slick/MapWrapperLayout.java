/*
 * Redirects touches on a Google Map to the view shown as a marker's info window. setMap supplies
 * the map and two vertical offsets, and setMarkerView the marker and view. While that marker's
 * info window is shown, each touch is shifted into the view's coordinates and offered to it first;
 * normal dispatch runs only if the view does not handle it.
 */
package com.brarinex.slick;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout{
    private GoogleMap map;

    private int topOffset;
    private int bottomOffset;

    private Marker marker;
    private View targetView;

    public MapWrapperLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setMap(GoogleMap map, int top, int bottom){
        this.map = map;
        this.topOffset = top;
        this.bottomOffset = bottom;
    }

    public void setMarkerView(Marker marker, View view){
        this.marker = marker;
        this.targetView = view;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev){
        boolean handled = false;

        if(marker != null && marker.isInfoWindowShown() && map!=null && targetView!=null){
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent convertedEvent = MotionEvent.obtain(ev);
            // Moves the marker's screen point to the view's bottom centre, adjusted by the
            // offsets: with the marker at (300, 500), a 200 by 100 view and both offsets 0, x is
            // -200 and y is -400, so a touch on the marker lands at (100, 100).
            int x = -p.x + (targetView.getWidth() / 2);
            int y = -p.y + targetView.getHeight() + topOffset - bottomOffset;

            convertedEvent.offsetLocation(x, y);

            handled = targetView.dispatchTouchEvent(convertedEvent);
        }

        if (!handled) { handled = super.dispatchTouchEvent(ev); }
        return handled;
    }
}
