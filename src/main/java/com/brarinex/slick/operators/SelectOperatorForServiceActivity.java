/*
 * Hosts SelectOperatorFragment and passes it the launching Intent's extras as its arguments. It
 * sets a custom action bar with the favourite icon hidden, and Up navigation finishes the
 * activity.
 */
package com.brarinex.slick.operators;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import androidx.fragment.app.FragmentTransaction;

import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.R;

public class SelectOperatorForServiceActivity extends BaseDetailActivity {

    SelectOperatorFragment fragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.select_operator_for_service_activity);

        ActionBar actionBar = this.getSupportActionBar();
        // The action bar or its custom view may be absent, which is why each is checked for null
        // before the icon is hidden.
        ActionBarHelper.setupActionBarWithLayout(actionBar, "Select Operator", true, true, R.layout.location_action_bar);
        View customView = null;
        if (actionBar != null) {
            customView = actionBar.getCustomView();
        }
        if (customView != null) {
            ImageView favIcon = customView.findViewById(R.id.imgFav);
            if (favIcon != null) {
                favIcon.setVisibility(View.GONE);
            }
        }

        // A fragment is built and given the extras on every onCreate, but it is attached below
        // only on first creation.
        fragment = new SelectOperatorFragment();
        Intent intent = getIntent();
        Bundle args = intent.getExtras();
        fragment.setArguments(args);

        // If the layout has no fragment_container, no fragment is added.
        if (null != findViewById(R.id.fragment_container)) {
            // On recreation the fragment manager restores the fragment that was added before.
            // Adding again here would put a second copy on top of it.
            if (null != savedInstanceState) {
                return;
            }
            FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
            ftx.add(R.id.fragment_container, fragment);
            ftx.commit();
        }
    }

    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
