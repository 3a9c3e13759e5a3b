/*
 * Opens the business-area chooser at once and finishes, so the splash screen does not stay in the
 * back stack.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;

import com.brarinex.slick.business_areas.BusinessAreaChoiceActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, BusinessAreaChoiceActivity.class);
        startActivity(intent);
        finish();
    }
}
