package com.brarinex.slick.location;

import static com.brarinex.slick.location.SalonTest.open;
import static com.brarinex.slick.location.SalonTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.brarinex.slick.BookingDetailsActivity;
import com.brarinex.slick.BookingListActivity;
import com.brarinex.slick.R;
import com.brarinex.slick.ReviewActivity;
import com.brarinex.slick.SlickTestCase;
import com.brarinex.slick.location.reviews.ReviewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ReviewAndBookingTest extends SlickTestCase {

    static List<String> reviews(Activity reviews) {
        ListView list = reviews.findViewById(R.id.reviews_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return texts(list);
    }

    @Test
    public void reviewsListTheSalonsReviewsNewestFirst() throws Exception {
        LocationActivity salon = SalonTest.salon(3);
        salon.findViewById(R.id.lblReviews).performClick();
        assertEquals(List.of("10/4/25", "Oliver B.", "Fantastic service, I will be back.", "7/27/25", "Nora W.", "Very good, friendly staff.",
                "4/22/25", "Mark P.", "Fantastic service, I will be back.", "4/14/25", "Tim C.", "Very good, friendly staff.",
                "1/9/25", "Hannah R.", "Fantastic service, I will be back."), reviews(open(salon)));
    }

    static ReviewActivity review(int salon, float rating) {
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("locationId", salon).putExtra("locationName", "Salon")).setup().get();
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) review.findViewById(R.id.txtComment)).setText("Lovely colour, quick service.");
        review.findViewById(R.id.btnSubmitReview).performClick();
        return review;
    }

    @Test
    public void aReviewNeedsARatingIsThankedAndListedAndTheServersRefusalIsShown() {
        logIn("jane@example.com", "slick123");
        review(3, 0);
        assertEquals("Please choose a rating", ShadowToast.getTextOfLatestToast());

        ReviewActivity review = review(3, 4);
        waitUntil(review::isFinishing);
        assertEquals("Thank you for your review!", ShadowToast.getTextOfLatestToast());
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, new Intent().putExtra("locationId", 3)).setup().get();
        assertEquals(List.of("Jane C.", "Lovely colour, quick service."), reviews(reviews).subList(1, 3));

        ReviewActivity again = review(2, 5); // Jane has reviewed salon 2 already
        waitUntil(() -> again.findViewById(R.id.btnSubmitReview).isShown());
        assertEquals("An error occurred: You have already reviewed this salon", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void bookingDetailsShowStatusServicesTimeCostAndTheSalon() throws Exception {
        logIn("jane@example.com", "slick123");
        BookingListActivity bookings = Robolectric.buildActivity(BookingListActivity.class).setup().get();
        ListView list = bookings.findViewById(R.id.lstBookings);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        SalonTest.tap(list, 0);
        waitUntil(() -> shadowOf(bookings).peekNextStartedActivity().getComponent().getClassName().endsWith("BookingDetailsActivity"));
        BookingDetailsActivity details = open(bookings);
        waitUntil(() -> text(details, R.id.txtLocationAddress).length() > 0);
        assertEquals(List.of("Booked!", "Services", "Men's cut", "with Anna", "Time", "Fri 14 Mar 10:00am", "Cost", "$46.00",
                "Salon", "Collins Street Hair", "120 Collins Street, Melbourne VIC 3000"), texts(details.findViewById(android.R.id.content)));
    }
}
