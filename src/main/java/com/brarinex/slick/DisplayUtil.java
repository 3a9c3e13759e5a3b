/*
 * Static helpers for screen measurements and popup styling: dp and pixel conversion from the
 * display density, dimming what lies behind a PopupWindow, and a tablet test on the physical
 * screen diagonal. Each one reads metrics or the window manager from the context or activity
 * passed in and keeps no state.
 */
package com.brarinex.slick;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

public class DisplayUtil {

    /**
     * Scales by densityDpi/160, the baseline density: at 480 dpi, 10 dp becomes 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of dpToPx: at 480 dpi, 30 px becomes 10 dp.
     */
    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Must run after the popup is shown, because it updates the window's root view through the
     * WindowManager. Which ancestor of the content view is that root depends on whether a
     * background is set and on the API level.
     */
    public static void dimBackground(PopupWindow popupWindow) {

        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // Added to the popup's own window flags, which stay as they were.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.3f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Width and height in inches are the pixel counts divided by the x and y dpi; a diagonal of
     * 6.5 inches or more counts as a tablet. For example, 1200×1920 px at 240 dpi is 5 × 8 in, a
     * diagonal of about 9.43.
     */
    public static boolean isTablet(AppCompatActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth +
                screenHeight * screenHeight);
        return size>= 6.5;
    }

    /**
     * Same test for a FragmentActivity.
     */
    public static boolean isTablet(FragmentActivity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth +
                screenHeight * screenHeight);
        return size>= 6.5;
    }
}
