/*
 * Touch listener for a view tied to a map Marker: a press inside the view shows the marker's info
 * window, and subclasses get onHold 150 ms after the finger lifts unless the gesture is cancelled
 * or leaves the view first. The pressed flag and the delayed pressRunnable, posted on a Handler
 * bound to the constructing thread's looper, link the two halves.
 */
package com.brarinex.slick;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class HoldTouchListener implements View.OnTouchListener {

    private final View view;
    private final Handler handler = new Handler();
    private Marker marker;
    private boolean pressed = false;

    /**
     * cancelPress returns true only for a press still pending, so onHold fires at most once per
     * press.
     */
    private final Runnable pressRunnable = new Runnable() {
        public void run() {
            if(cancelPress()) {
                onHold(view, marker);
            }
        }
    };

    // constructor
    public HoldTouchListener(View view) {
        this.view = view;
    }

    // set the marker to hold on touch
    public void setMarker (Marker marker) {
        this.marker = marker;
    }


    protected abstract void onHold(View v, Marker marker);

    public boolean onTouch(View v, MotionEvent event) {
        // check that the event happened on the view
        if(0.0f <= event.getX() && event.getX() <= view.getWidth()
                && 0.0f <= event.getY() && event.getY() <= view.getHeight()) {
            // Only DOWN, UP and CANCEL are consumed; other actions inside the view, such as moves,
            // return false.
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Release does not end the press itself; the delayed runnable does, so a
                    // CANCEL or a touch outside the view within 150 ms suppresses onHold.
                    handler.postDelayed(pressRunnable, 150);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cancelPress();
                    return true;
            }
        } else {
            // the touch left the view, cancel the press
            cancelPress();
        }
        return false;
    }

    private boolean cancelPress() {
        if(pressed) {
            pressed = false;
            handler.removeCallbacks(pressRunnable);
            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    private void startPress () {
        if(!pressed) {
            pressed = true;
            handler.removeCallbacks(pressRunnable);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }
}
