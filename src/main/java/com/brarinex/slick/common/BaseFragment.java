/*
 * Gives the app's fragments shared behaviour: an empty options menu, a tablet-landscape test, a
 * helper that focuses a search view and raises the keyboard, and one progress dialog at a time.
 * showProgress keeps that dialog in progressDialog and dismisses any earlier one before showing a
 * new one.
 */
package com.brarinex.slick.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.brarinex.slick.DisplayUtil;

public class BaseFragment extends Fragment {
    protected ProgressDialogFragment progressDialog;
    public boolean isTabletLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && DisplayUtil.isTablet(getActivity());
    }

    public void focusSearchView(final SearchView searchView) {
        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);

        // Focus and keyboard are requested 100 ms later through the view's queue; getContext must
        // still be non-null by then.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.requestFocus();

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(searchView, 0);
            }
        }, 100);
    }

    public void showProgress(boolean show, String title) {
        if (show) {
            // Only a dialog still attached to a fragment manager is dismissed and forgotten.
            if (progressDialog != null && progressDialog.getFragmentManager() != null) {
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }

            Activity activity = getActivity();
            // Without an activity no dialog is shown and progressDialog stays null.
            if (activity != null) {
                progressDialog = new ProgressDialogFragment(activity, title, null);
                progressDialog.setCancelable(false);
                // Uses the activity's android.app fragment manager, the kind this android.app
                // DialogFragment needs.
                progressDialog.show(activity.getFragmentManager(), "ProcessProgressDialog");
            }

        } else {
            if (progressDialog != null && progressDialog.getFragmentManager() != null) {
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menu.clear();
    }
}
