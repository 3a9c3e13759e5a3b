/*
 * Collects a rating and a comment for the location named in the launching intent and sends them
 * through ApiClient with the logged-in user's id. While the request runs, a spinner replaces the
 * button. showThankYou then closes the screen with RESULT_OK, while showReviewError brings the
 * button back for another try.
 */
package com.brarinex.slick;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Writes a review of one salon: a star rating and an optional comment.
 */
public class ReviewActivity extends BaseDetailActivity {

    private int locationId;
    private UserAccount user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies to the views inflated afterwards.
        setTheme(R.style.AppDetailsTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.write_review);

        ActionBarHelper.setupActionBarUp(getSupportActionBar(), getString(R.string.write_review_title), true);

        Intent intent = getIntent();
        // Without the extra the id falls back to 0.
        locationId = intent.getIntExtra("locationId", 0);
        ((TextView)findViewById(R.id.txtLocationName)).setText(intent.getStringExtra("locationName"));

        // Read once here; submitReview uses its id, so the screen expects a logged-in user.
        user = SessionPrefs.getLoggedInUser(this);

        findViewById(R.id.btnSubmitReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReview();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The submit button and the progress bar are toggled together.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.btnSubmitReview).setVisibility(loading ? View.GONE : View.VISIBLE);
        ((ProgressBar)findViewById(R.id.prgUpdate)).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void submitReview() {
        float rating = ((RatingBar)findViewById(R.id.ratingBar)).getRating();

        NewReview review = new NewReview();
        review.companyId = locationId;
        review.userId = user.id;
        review.rating = rating;
        // The comment is sent as typed and may be empty, since it is optional.
        review.comment = ((EditText)findViewById(R.id.txtComment)).getText().toString();

        // The button is hidden before the request, so a second tap cannot send a duplicate review.
        setLoading(true);
        new ApiClient().addReview(this, review);
    }

    public void showThankYou() {
        Toast.makeText(this, R.string.review_thank_you, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    public void showReviewError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        setLoading(false);
    }
}
