/*
 * Serves as the base for detail screens, which look like dialogs on tablets and fill the screen on
 * phones. On tablets, setContentView wraps the screen's layout in a container whose detail_root
 * holds a local dialog_toolbar, and getSupportActionBar points the action bar at that toolbar. On
 * phones, the local toolbar is removed so the window's own bar is used. It also carries the shared
 * orientation, version-check, alert, progress and popup helpers.
 */
package com.brarinex.slick;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * On Phones uses the default device toolbar
 * On Tablets Resets the default toolbar and point to  the local copy
 */
public class BaseDetailActivity extends AppCompatActivity {

    protected ProgressDialog progressDialog;
    protected boolean forcePortrait = false; // if screen can be any orientation
    /**
     * Subclasses set this to false to keep the window's own action bar even on tablets.
     */
    protected boolean useDialogToolbar = true;

    /**
     * This getter has side effects on every call. On tablets it sets dialog_toolbar as the support
     * action bar again each time; elsewhere it detaches that toolbar from detail_root. Both
     * lookups can be null before a layout has been set.
     */
    @Override
    public ActionBar getSupportActionBar() {
        Toolbar localToolbar = findViewById(R.id.dialog_toolbar);
        if (useDialogToolbar && DisplayUtil.isTablet(this)) {
            // Point at the local bar
            this.setSupportActionBar(localToolbar);
            return super.getSupportActionBar();

        } else {
            /* Otherwise remove the local toolbar from the root
             * so the default one is used
             */
            ViewGroup rootView = findViewById(R.id.detail_root);
            // The parent check means repeat calls do nothing once the toolbar is already detached.
            if (rootView != null && localToolbar != null && localToolbar.getParent() != null) {
                rootView.removeView(localToolbar);
            }
            return super.getSupportActionBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        applyTheme();

        super.onCreate(savedInstanceState);

        // Get Intent data if passed any
        Bundle extraData = getIntent().getExtras();
        if(extraData != null) {
            forcePortrait = extraData.getBoolean("kForcePortrait");
        }
        // A tablet is never locked to portrait, whatever the intent extra says.
        if (DisplayUtil.isTablet(this)) {
            forcePortrait = false;
        }
        if (forcePortrait) {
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
        // The flag is cleared before the check, so only the first screen resumed after it is set
        // starts a version check.
        if (myApp.isForeground) {
            myApp.isForeground = false;
            VersionChecker.getInstance().startVersionCheck(this);
        }

    }

    protected void hideFavoriteIcon(ActionBar actionBar) {
        if (actionBar != null) {
            View view = actionBar.getCustomView();
            if (view != null) {
                ImageView imgFav = view.findViewById(R.id.imgFav);
                if (imgFav != null) imgFav.setVisibility(View.GONE);
            }
        }
    }

    public void inflateIntoDetailRoot(int resourceID) {

        // This calls the superclass directly, because on a tablet the overridden setContentView
        // would call back into this method and recurse.
        super.setContentView(R.layout.tablet_layout_container);
        LinearLayout detailRoot = findViewById(R.id.detail_root);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, layout parameters on the inflated layout's root are not applied; the
        // view gets detail_root's defaults when it is added.
        View innerLayout = inflater.inflate(resourceID,null);
        detailRoot.addView(innerLayout);

    }

    public void showAlert(String title, String message)
    {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        alert_box.setTitle(title);
        alert_box.setMessage(message);

        alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        alert_box.show();

    }

    /**
     * Only one dialog is kept. Showing dismisses any earlier one first. Hiding dismisses it but
     * leaves the field set, so a second hide calls dismiss again.
     */
    public void showProgress(boolean isShow, String message) {
        if(isShow) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(this, "", message);
        } else {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public void showPopup(PopupWindow popupWindow, Point p, boolean centre) {

        // When centre is true, p is not used. Otherwise the popup is placed at window position p.x
        // - 20, p.y + 95.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Way to center
        if (centre) {
            popupWindow.showAtLocation(popupWindow.getContentView(), Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(popupWindow.getContentView(), Gravity.NO_GRAVITY, p.x - 20, p.y + 95);
        }
        DisplayUtil.dimBackground(popupWindow);
    }

    @Override
    public void setContentView(int resourceID) {

        // Tablet layouts go through inflateIntoDetailRoot so every screen sits inside the shared
        // container that holds dialog_toolbar.
        if (DisplayUtil.isTablet(this)) {
            inflateIntoDetailRoot(resourceID);
        } else {
            super.setContentView(resourceID);
        }
    }

    public void applyTheme() {
        setTheme(DisplayUtil.isTablet(this) ? R.style.AppDetailsThemeDialog : R.style.AppDetailsTheme);
    }
}
