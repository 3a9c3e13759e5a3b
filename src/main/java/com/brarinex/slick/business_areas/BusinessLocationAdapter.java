/*
 * Fills list cells with a venue's name, distance, a five-star rating and a logo loaded by Glide.
 * When the last row is drawn at a position beyond the previous trigger, the adapter asks its pager
 * to load more on a background thread. resetPosition rearms this trigger. The venue list is held
 * by reference, so the owner's changes to it show once the view is notified.
 */
package com.brarinex.slick.business_areas;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarinex.slick.Venue;
import com.brarinex.slick.R;

import java.util.ArrayList;
import java.util.List;

public class BusinessLocationAdapter extends BaseAdapter {
    protected LoadMoreListener pager;

    /**
     * The last-row position that most recently triggered loadMore; it starts at 0.
     */
    private int lastPosition = 0;
    private List<Venue> locations = new ArrayList<>();
    private LayoutInflater inflater;
    Context context;

    public BusinessLocationAdapter(Context context, List<Venue> locations) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.locations = locations;
    }

    public void resetPosition() {
        this.lastPosition = 0;
    }

    public int getCount() {
        return this.locations.size();
    }

    public Object getItem(int position) {
        return this.locations.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 20 venues, drawing position 19 fires once and sets lastPosition to 19.
        // Later redraws of 19 do nothing until more items make 39 the last row. A one-item list
        // never fires, since 0 is not above 0.
        if (position > this.lastPosition && position == this.getCount() - 1) {
            this.lastPosition = position;
            // AsyncTask.execute runs loadMore on a background executor, not the UI thread, so
            // loadMore must not touch views directly.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    pager.loadMore();
                }
            });
        }
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.business_location_cell, null);
        }

        Venue location = this.locations.get(position);
        TextView title = convertView.findViewById(R.id.business_location_title);
        title.setText(location.companyName);
        TextView distanceLabel = convertView.findViewById(R.id.business_location_distance);

        //Set value of distance
        double distance = location.distanceInKm;
        //At least 1 km: show rounded km. Else, convert to metres and round.
        if (distance >= 1){
            // Examples: 1.4 shows "1km" and 0.25 shows "250m". 0.9996 shows "1000m", because
            // metres are rounded after the km check.
            distanceLabel.setText(Math.round(distance)+ "km");
        }
        else {
            distance = distance * 1000;
            distanceLabel.setText(Math.round(distance)+ "m");
        }

        //Set value of review stars
        ImageView rev1 = convertView.findViewById(R.id.imgReview1);
        ImageView rev2 = convertView.findViewById(R.id.imgReview2);
        ImageView rev3 = convertView.findViewById(R.id.imgReview3);
        ImageView rev4 = convertView.findViewById(R.id.imgReview4);
        ImageView rev5 = convertView.findViewById(R.id.imgReview5);

        //Set them all to empty by default
        rev1.setImageResource(R.drawable.review_empty);
        rev2.setImageResource(R.drawable.review_empty);
        rev3.setImageResource(R.drawable.review_empty);
        rev4.setImageResource(R.drawable.review_empty);
        rev5.setImageResource(R.drawable.review_empty);

        //Then set them accordingly
        if (location.reviewStars > 0) {
            if (location.reviewStars < 1) {
                rev1.setImageResource(R.drawable.review_half);
            }
            else {
                rev1.setImageResource(R.drawable.review_full);
            }
        }
        if (location.reviewStars > 1) {
            if (location.reviewStars < 2) {
                rev2.setImageResource(R.drawable.review_half);
            }
            else {
                rev2.setImageResource(R.drawable.review_full);
            }
        }
        if (location.reviewStars > 2) {
            if (location.reviewStars < 3) {
                rev3.setImageResource(R.drawable.review_half);
            }
            else {
                rev3.setImageResource(R.drawable.review_full);
            }
        }
        if (location.reviewStars > 3) {
            if (location.reviewStars < 4) {
                rev4.setImageResource(R.drawable.review_half);
            }
            else {
                rev4.setImageResource(R.drawable.review_full);
            }
        }
        if (location.reviewStars > 4) {
            if (location.reviewStars < 5) {
                rev5.setImageResource(R.drawable.review_half);
            }
            else {
                rev5.setImageResource(R.drawable.review_full);
            }
        }
        ImageView imageView = convertView.findViewById(R.id.business_location_image_view);
                // The placeholder shows until the logo loads, and loading into a recycled
                // ImageView replaces any Glide request still pending on it.
                Glide.with(context)
        .load(location.logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.drawable.company_placeholder)
                .fitCenter()
                .into(imageView);

        return convertView;
    }

}
