/*
 * Shows one location's message, review count, star rating and photo, taken from the "location"
 * Parcelable in the fragment arguments. onCreateView inflates the layout, looks up and caches
 * every view, and only then calls bindLocation, which writes into those cached views. Taps on the
 * reviews label and the hours button are handed to the hosting activity, which must be a
 * LocationActivity. The write-review label instead starts ReviewActivity itself, passing the
 * location's id and company name.
 */
package com.brarinex.slick.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarinex.slick.LocationDetail;
import com.brarinex.slick.R;
import com.brarinex.slick.ReviewActivity;
import com.brarinex.slick.SessionPrefs;

/**
 * A fragment representing a single Location detail screen,
 * hosted by a {@link LocationActivity}.
 */
public class LocationFragment extends Fragment {

    /**
     * Null until onCreateView reads the arguments; bindLocation and loadCompanyPicture dereference
     * it without a check.
     */
    private LocationDetail location;

    private TextView messageView;
    private TextView reviewCountLabel;
    private TextView writeReviewLabel;
    private ImageView photoView;
    private ImageView reviewStar1;
    private ImageView reviewStar2;
    private ImageView reviewStar3;
    private ImageView reviewStar4;
    private ImageView reviewStar5;

    public LocationFragment() {

    }

    public void bindLocation() {

        messageView.setText(location.message);
        // Blank or whitespace-only messages hide the view; a null message would throw here.
        messageView.setVisibility(location.message.trim().length() == 0 ? View.GONE : View.VISIBLE);
        // A count of 0 shows the no_reviews string, 1 gives "1 " plus the review string, and 3
        // gives "3 " plus the reviews string.
        reviewCountLabel.setText(location.reviewCount == 0 ?
                getString(R.string.no_reviews) :
                location.reviewCount + " " + (location.reviewCount == 1 ? getString(R.string.review) : getString(R.string.reviews)));
        // A logged-in user who has not reviewed this salon yet may write a review.
        writeReviewLabel.setVisibility(SessionPrefs.isLoggedIn(getContext()) && !location.isReviewed ? View.VISIBLE : View.GONE);
        // All five stars are reset first because the checks below only ever upgrade a star, so a
        // rebind with a lower rating would otherwise keep stale full stars.
        reviewStar1.setImageResource(R.drawable.review_empty);
        reviewStar2.setImageResource(R.drawable.review_empty);
        reviewStar3.setImageResource(R.drawable.review_empty);
        reviewStar4.setImageResource(R.drawable.review_empty);
        reviewStar5.setImageResource(R.drawable.review_empty);

        // Star i (1 to 5) is full when reviewStars >= i, half when i-1 < reviewStars < i, and
        // stays empty otherwise. For 3.5: stars 1 to 3 are full, star 4 is half (3 < 3.5 < 4), and
        // star 5 stays empty because 3.5 > 4 is false.
        if (location.reviewStars > 0) {
            if (location.reviewStars < 1) {
                reviewStar1.setImageResource(R.drawable.review_half);
            } else reviewStar1.setImageResource(R.drawable.review_full);
        }
        if (location.reviewStars > 1) {
            if (location.reviewStars < 2) {
                reviewStar2.setImageResource(R.drawable.review_half);
            } else reviewStar2.setImageResource(R.drawable.review_full);
        }
        if (location.reviewStars > 2) {
            if (location.reviewStars < 3) {
                reviewStar3.setImageResource(R.drawable.review_half);
            } else reviewStar3.setImageResource(R.drawable.review_full);
        }
        if (location.reviewStars > 3) {
            if (location.reviewStars < 4) {
                reviewStar4.setImageResource(R.drawable.review_half);
            } else reviewStar4.setImageResource(R.drawable.review_full);
        }
        if (location.reviewStars > 4) {
            if (location.reviewStars < 5) {
                reviewStar5.setImageResource(R.drawable.review_half);
            } else reviewStar5.setImageResource(R.drawable.review_full);
        }

        // The default drawable is set first; loadCompanyPicture then replaces it with either the
        // bitmap or the Glide result.
        photoView.setImageResource(R.drawable.location_default);
        loadCompanyPicture();
    }

    public void loadCompanyPicture() {
        // A bitmap already held by the location wins; otherwise Glide fetches logoUrl, shows
        // company_placeholder until it arrives, and caches the result on disk and in memory.
        Bitmap image = location.image;
        if (image == null) {
            Glide.with(getContext()).load(location.logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.drawable.company_placeholder)
                .fitCenter()
                .into(photoView);
        } else {
            photoView.setImageBitmap(image);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.location_fragment, container, false);
        messageView = rootView.findViewById(R.id.txtMessage);
        reviewCountLabel = rootView.findViewById(R.id.lblReviews);
        writeReviewLabel = rootView.findViewById(R.id.lblWriteReview);
        photoView = rootView.findViewById(R.id.imgLocationPic);
        reviewStar1 = rootView.findViewById(R.id.imgReview1);
        reviewStar2 = rootView.findViewById(R.id.imgReview2);
        reviewStar3 = rootView.findViewById(R.id.imgReview3);
        reviewStar4 = rootView.findViewById(R.id.imgReview4);
        reviewStar5 = rootView.findViewById(R.id.imgReview5);

        final LinearLayout parentView = rootView.findViewById(R.id.locationParentView);

        // Make the photo square once its width is known
        photoView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until after the first layout pass, when getWidth is no
                // longer 0; the height is set equal to the width and the parent is asked to lay
                // out again so the change takes effect.
                photoView.getLayoutParams().height = photoView.getWidth();
                parentView.invalidate();
                parentView.requestLayout();
            }
        });

        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle or this line throws.
        location = getArguments().getParcelable("location");

        if (location != null) {
            bindLocation();
        }

        // The reviews label and the hours button hand off to the hosting activity
        final Button hoursButton = rootView.findViewById(R.id.locationAndOpeningHoursButton);
        // This is the same view as reviewCountLabel, since both are looked up by lblReviews.
        TextView viewReviewsButton = rootView.findViewById(R.id.lblReviews);

        viewReviewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast throws ClassCastException if the fragment is hosted by any activity
                // other than LocationActivity.
                LocationActivity locationActivity = (LocationActivity) getActivity();
                locationActivity.openReviews();
            }
        });

        writeReviewLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ReviewActivity.class);
                // ReviewActivity receives the id and display name under the "locationId" and
                // "locationName" extras.
                intent.putExtra("locationId", location.locationId);
                intent.putExtra("locationName", location.companyName);
                startActivity(intent);
            }
        });

        hoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity locationActivity = (LocationActivity) getActivity();
                locationActivity.openLocationDetails();
            }
        });

        return rootView;
    }
}
