// Part of the Maps SDK stand-in (not an SDK class): the view of SupportMapFragment and MapFragment.
// It draws the map's markers and open info window over a plain background, takes taps (markers,
// map clicks) and one-finger drags (camera pans), and holds the my-location button
// (content description "My Location").
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

final class MapSurface extends FrameLayout {

    private static final int BACKGROUND = Color.rgb(232, 228, 216);

    final GoogleMap map;
    private final View myLocationButton;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        markerPaint.setColor(Color.rgb(219, 68, 55));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        myLocationButton = new View(context);
        myLocationButton.setContentDescription("My Location");
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(dp(1), Color.GRAY);
        myLocationButton.setBackground(background);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                map.myLocationButtonClick();
            }
        });
        LayoutParams params = new LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END);
        params.setMargins(dp(12), dp(12), dp(12), dp(12));
        addView(myLocationButton, params);
    }

    /** Hands the map to the callback on the main thread. */
    void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void updateMyLocationButton() {
        boolean shown = map.myLocationEnabled && map.getUiSettings().myLocationButtonEnabled;
        myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Where a marker's icon is drawn: its bottom centre on the marker's position. */
    Rect markerBounds(MarkerOptions options, Projection projection) {
        Point point = projection.toScreenLocation(options.getPosition());
        int width = dp(16);
        int height = dp(16);
        if (options.getIcon() != null) {
            width = options.getIcon().getBitmap().getWidth();
            height = options.getIcon().getBitmap().getHeight();
        }
        return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
    }

    /** Where the open info window is drawn: centred above its marker's icon. */
    Rect infoWindowBounds() {
        Rect marker = markerBounds(map.markers.get(map.infoWindowMarker), map.getProjection());
        int left = marker.centerX() - map.infoWindow.getWidth() / 2;
        return new Rect(left, marker.top - map.infoWindow.getHeight(), left + map.infoWindow.getWidth(), marker.top);
    }

    /** The default info window: the title and snippet on white. */
    View defaultWindow(String title, String snippet) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        text.setPadding(dp(8), dp(8), dp(8), dp(8));
        text.setText(snippet == null ? title : title + "\n" + snippet);
        return text;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Projection projection = map.getProjection();
        for (MarkerOptions options : map.markers.values()) {
            Rect bounds = markerBounds(options, projection);
            if (options.getIcon() != null) {
                Bitmap icon = options.getIcon().getBitmap();
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            } else {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, markerPaint);
            }
        }
        if (map.infoWindow != null) {
            Rect window = infoWindowBounds();
            canvas.save();
            canvas.translate(window.left, window.top);
            map.infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and one-finger pans are handled; pinch zoom, double-tap zoom, rotation and
        // tilt, which the SDK's map does by default, never happen here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    panning = true;
                    map.startMove(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (panning) {
                    // the map follows the finger: the new centre is the point now under the old one
                    float zoom = map.getCameraPosition().zoom;
                    map.setCamera(new CameraPosition.Builder().zoom(zoom).target(map.getProjection()
                            .fromScreenLocation(getWidth() / 2f + lastX - event.getX(), getHeight() / 2f + lastY - event.getY()))
                            .build());
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    map.scheduleIdle();
                } else {
                    map.tap(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    map.scheduleIdle();
                }
                break;
        }
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
