/*
 * Sets up the common start of each screen: it picks a dialog or full theme by device size, locks
 * phones to portrait when the launching intent asks for it, and starts one version check after the
 * app returns to the foreground. The intent extra never locks a tablet, but the splash screen is
 * locked on every device.
 */
package com.brarinex.slick;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected boolean forcePortrait = false; // if screen can be any orientation

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // applyTheme runs before super.onCreate so the theme is in place before any views are
        // created.
        applyTheme();

        super.onCreate(savedInstanceState);

        // Get Intent data if passed any
        Bundle extraData = getIntent().getExtras();
        if(extraData != null) {
            forcePortrait = extraData.getBoolean("kForcePortrait");
        }
        if (DisplayUtil.isTablet(this)) {
            forcePortrait = false;
        }
        if (forcePortrait || this instanceof SplashActivity) {
            // Orientation is not fixed on API 26
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SlickApplication myApp = (SlickApplication) this.getApplication();
        if (myApp.isForeground) {
            myApp.isForeground = false;
            VersionChecker.getInstance().startVersionCheck(this);
        }

    }

    public void applyTheme() {
        setTheme(DisplayUtil.isTablet(this) ? R.style.AppDetailsThemeDialog: R.style.AppDetailsTheme);
    }

}
