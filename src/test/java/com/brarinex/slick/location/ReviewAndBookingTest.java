/*
 * Robolectric tests of a salon's reviews, using the screen-opening and text-collecting helpers
 * from `SalonTest`. The first test reads the review list through the salon screen. The second
 * walks a logged-in user through a refused and then an accepted review, and reads the new review
 * back from a freshly opened list.
 */
package com.brarinex.slick.location;

import static com.brarinex.slick.location.SalonTest.open;
import static com.brarinex.slick.location.SalonTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.brarinex.slick.R;
import com.brarinex.slick.ReviewActivity;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.location.reviews.ReviewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ReviewAndBookingTest extends SlickTestCase {

    /**
     * Waits for the reviews to arrive, then flattens the rows: each review gives its date, name
     * and comment, in that order.
     */
    static List<String> reviews(Activity reviews) {
        ListView list = reviews.findViewById(R.id.reviews_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return texts(list);
    }

    @Test
    public void reviewsListTheSalonsReviewsNewestFirst() throws Exception {
        LocationActivity salon = SalonTest.salon(3);
        salon.findViewById(R.id.lblReviews).performClick();
        // Five reviews of three texts each, sorted by date with the newest first.
        assertEquals(List.of("10/4/25", "Oliver B.", "Fantastic service, I will be back.", "7/27/25", "Nora W.", "Very good, friendly staff.",
                "4/22/25", "Mark P.", "Fantastic service, I will be back.", "4/14/25", "Tim C.", "Very good, friendly staff.",
                "1/9/25", "Hannah R.", "Fantastic service, I will be back."), reviews(open(salon)));
    }

    /** Opens Write a review on the salon screen and submits the rating with a comment. */
    static ReviewActivity review(LocationActivity salon, float rating) throws Exception {
        // The link shows only to a logged-in user who has not yet reviewed this salon, so this
        // assertion stops a test that calls this too early.
        assertTrue(salon.findViewById(R.id.lblWriteReview).isShown());
        salon.findViewById(R.id.lblWriteReview).performClick();
        // `open` takes the Intent started by the tap above and passes it through a Parcel, so the
        // review screen reads its extras as the system would hand them over.
        ReviewActivity review = open(salon);
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) review.findViewById(R.id.txtComment)).setText("Lovely colour, quick service.");
        review.findViewById(R.id.btnSubmitReview).performClick();
        return review;
    }

    @Test
    public void aLoggedInUserWritesAReviewOfASalonNotYetReviewedAndTheServersRefusalIsShown() throws Exception {
        logIn("jane@example.com", "slick123");
        assertFalse(SalonTest.salon(2).findViewById(R.id.lblWriteReview).isShown()); // Jane has reviewed salon 2 already

        LocationActivity salon = SalonTest.salon(3);
        ReviewActivity unrated = review(salon, 0);
        // The test takes the submit button being shown again as the sign that the refused request
        // has returned.
        waitUntil(() -> unrated.findViewById(R.id.btnSubmitReview).isShown());
        assertEquals("An error occurred: Please give a rating of 1 to 5 stars", ShadowToast.getTextOfLatestToast());
        // A refused review keeps the screen open so that the user can fix the rating.
        assertFalse(unrated.isFinishing());

        ReviewActivity review = review(salon, 4);
        waitUntil(review::isFinishing);
        assertEquals("Thank you for your review!", ShadowToast.getTextOfLatestToast());
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, new Intent().putExtra("locationId", 3)).setup().get();
        // Entries 1 to 2 are the name and comment of the newest review, which index 0 dates, so
        // the new review sits first in the list.
        assertEquals(List.of("Jane C.", "Lovely colour, quick service."), reviews(reviews).subList(1, 3));
    }
}
