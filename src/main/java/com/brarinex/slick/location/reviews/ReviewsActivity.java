/*
 * Shows a location's reviews in a list backed by a ReviewAdapter over this activity's own reviews
 * list. onCreate reads locationId and an optional window size from the launching Intent, then
 * requests the first pageSize reviews through ApiClient.getMoreReviews. onReviewsLoaded and
 * onLoadFailed are the public handlers for the outcome, and each hides the progress indicator.
 * Parsed reviews are appended to the shared list, so it only grows. On tablets the window is
 * resized in onStart.
 */
package com.brarinex.slick.location.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.brarinex.slick.ActionBarHelper;
import com.brarinex.slick.ApiClient;
import com.brarinex.slick.BaseDetailActivity;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.R;
import com.brarinex.slick.Review;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends BaseDetailActivity {

    private int locationId;
    private ReviewAdapter adapter;
    private ListView reviewsList;
    private List<Review> reviews = new ArrayList<Review>();
    private int pageSize = 10;
    private int width = 0;
    private int height = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so it is in force when the
        // views are created.
        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviews);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.reviews), true);

        Intent intent = getIntent();
        // Missing extras read as 0. A width or height of 0 means onStart leaves the window size
        // alone.
        locationId = intent.getIntExtra("locationId", 0);
        width = intent.getIntExtra("width", 0);
        height = intent.getIntExtra("height", 0);

        reviewsList = findViewById(R.id.reviews_list);
        // The adapter keeps this same reviews list, so appending to it and calling
        // notifyDataSetChanged updates the rows without building a new adapter.
        adapter = new ReviewAdapter(this, R.layout.review_cell, reviews);
        reviewsList.setAdapter(adapter);

        // First page: offset 0, limit pageSize (10).
        loadReviews(0, pageSize);
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DisplayUtil.isTablet(this)) {
            // Both sizes must be positive; otherwise the window keeps its default layout.
            if (width > 0 && height > 0) {
                getWindow().setLayout(width, height);
            }
        }
    }

    public void onLoadFailed(String error){
        Log.i("xxx", "did fail loading reviews: " + error);
        showProgress(false, "");
    }


    public void onReviewsLoaded(JSONObject results){
        showProgress(false, "");
        JSONArray array = null;

        try {
            // If the "Reviews" key is missing or is not an array, the error is logged and the list
            // stays as it was.
            array = results.getJSONArray("Reviews");
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            return;
        }

        // Each entry has its own try, so one malformed review is logged and skipped while the rest
        // are still added.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Review review = new Review(obj);
                reviews.add(review);
            } catch (JSONException e) {
                Log.e("ERROR", "Error with specific review: " + e.getMessage(), e);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void loadReviews(int offset, int limit) {
        showProgress(true, "Loading...");

        ApiClient client = new ApiClient();
        client.getMoreReviews(this, locationId, limit, offset);
    }

    public void hideLoading() {
        showProgress(false, "");
    }


}
