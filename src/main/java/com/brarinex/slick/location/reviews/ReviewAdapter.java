/*
 * Binds each Review to a row inflated from the constructor's layout resource, filling the comment,
 * date and reviewer labels and drawing five star images from the rating. Rows handed back by the
 * list for reuse are filled again in place. Every star is reset to empty before the rating fills
 * any, so a reused row never keeps stars from the review it showed before.
 */
package com.brarinex.slick.location.reviews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.DateHelper;
import com.brarinex.slick.R;
import com.brarinex.slick.Review;

import java.util.List;

public class ReviewAdapter extends ArrayAdapter<Review> {

	int layoutResource;
	Context context;

    public ReviewAdapter(Context context, int layoutResource, List<Review> data){
		super(context, layoutResource, data);
		this.layoutResource = layoutResource;
		this.context = context;
	}

    @Override
	public View getView(int position, View rowView, ViewGroup parent){
        if(rowView == null){
    		// The cast requires the context given to the constructor to be an Activity; any other
    		// Context throws ClassCastException the first time a row is inflated.
    		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    		rowView = inflater.inflate(layoutResource, parent, false);
    	}

        // getItem reads from the list passed to the constructor, so changes the owner makes to
        // that list show after notifyDataSetChanged.
        Review review = this.getItem(position);

        ((TextView) rowView.findViewById(R.id.txtMessage)).setText(review.comment);
        ((TextView) rowView.findViewById(R.id.review_date_label)).setText(review.date == null ? "" : DateHelper.formatDate(review.date, this.context));
        ((TextView) rowView.findViewById(R.id.reviewer_label)).setText(review.reviewerName);

        ImageView star1 = rowView.findViewById(R.id.imgReview1);
        ImageView star2 = rowView.findViewById(R.id.imgReview2);
        ImageView star3 = rowView.findViewById(R.id.imgReview3);
        ImageView star4 = rowView.findViewById(R.id.imgReview4);
        ImageView star5 = rowView.findViewById(R.id.imgReview5);

        // The reset matters for reused rows: without it, a row that showed 5 stars and is rebound
        // to a 2-star review would keep stars 3 to 5 full.
        star1.setImageResource(R.drawable.review_empty);
        star2.setImageResource(R.drawable.review_empty);
        star3.setImageResource(R.drawable.review_empty);
        star4.setImageResource(R.drawable.review_empty);
        star5.setImageResource(R.drawable.review_empty);
        // Star n (counting from 1) is full when rating >= n, half when rating lies strictly
        // between n-1 and n, and empty when rating <= n-1. For a rating of 3.5, stars 1 to 3 are
        // full, star 4 is half because 3 < 3.5 < 4, and star 5 stays empty. A rating of 0 or less
        // leaves all five empty.
        if (review.rating > 0) {
            if (review.rating < 1) {
                star1.setImageResource(R.drawable.review_half);
            } else {
                star1.setImageResource(R.drawable.review_full);
            }
        }

        if (review.rating > 1) {
            if (review.rating < 2) {
                star2.setImageResource(R.drawable.review_half);
            } else {
                star2.setImageResource(R.drawable.review_full);
            }
        }

        if (review.rating > 2) {
            if (review.rating < 3) {
                star3.setImageResource(R.drawable.review_half);
            } else {
                star3.setImageResource(R.drawable.review_full);
            }
        }

        if (review.rating > 3) {
            if (review.rating < 4) {
                star4.setImageResource(R.drawable.review_half);
            } else {
                star4.setImageResource(R.drawable.review_full);
            }
        }

        if (review.rating > 4) {
            if (review.rating < 5) {
                star5.setImageResource(R.drawable.review_half);
            } else {
                star5.setImageResource(R.drawable.review_full);
            }
        }

        // Forces the row to wrap its content whatever height the inflated layout or a reused row's
        // params held. The params are present because inflate was given the parent.
        rowView.getLayoutParams().height = GridView.LayoutParams.WRAP_CONTENT;


    	return rowView;
    }
}
