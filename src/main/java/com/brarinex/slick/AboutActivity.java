/*
 * Shows the app's name and its installed version, and closes when the action bar's up button is
 * pressed. onCreate sets the detail theme before calling super, so the theme is in force when the
 * window is built. It then reads versionName for this app's own package from the package manager.
 */
package com.brarinex.slick;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.about), true);

        // Starts empty, so that if the package lookup fails the version text is still formatted,
        // with an empty version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ERROR", "Package not found: " + e.getMessage(), e);
        }

        ((TextView)findViewById(R.id.txtAppName)).setText(R.string.app_name);
        ((TextView)findViewById(R.id.txtVersion)).setText(getString(R.string.about_version, versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
