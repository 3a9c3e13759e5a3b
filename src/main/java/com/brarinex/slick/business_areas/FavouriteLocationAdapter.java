/*
 * Adapter that draws favourite venues as cells with a company name and logo, showing at most the
 * first two venues of the list it is given.
 */
package com.brarinex.slick.business_areas;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.Venue;
import com.brarinex.slick.R;

import java.util.ArrayList;
import java.util.List;

public class FavouriteLocationAdapter extends BaseAdapter {
    protected BusinessAreasFragment fragment;
    Context context;
    private LayoutInflater inflater;
    /**
     * Replaced by the constructor with the caller's list, which is kept by reference.
     */
    private List<Venue> locations = new ArrayList<>();


    public FavouriteLocationAdapter(BusinessAreasFragment fragment, Context context, List<Venue> locations) {
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.locations =locations;
    }

    @Override
    public int getCount() {
        // Caps the rows at two: 5 venues give 2 rows, 1 gives 1, an empty list gives 0.
        return Math.min(2,locations.size());
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type, so any recycled cell can be reused for any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses a recycled cell when one is given, otherwise inflates a new one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.business_area_fave_location_cell, null);
        }

        final Venue location = locations.get(position);

        TextView titleLabel = convertView.findViewById(R.id.business_location_fave_title);
        titleLabel.setText(location.companyName);

        // Title text is 32 on tablets and 16 on other devices.
        titleLabel.setTextSize(DisplayUtil.isTablet(fragment.getActivity())?32:16);

        ImageView thumbImg = convertView.findViewById(R.id.business_location_fave_image_view);

        // With no logo URL the default image is decoded and stored on the venue; otherwise Glide
        // loads the URL with full disk caching and shows the placeholder until the image arrives.
        if (location.logoUrl == null) {
            location.image = BitmapFactory.decodeResource(context.getResources(),R.drawable.location_default);
            thumbImg.setImageBitmap(location.image);
        } else {
            Glide.with(context).load(location.logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.drawable.company_placeholder)
                .fitCenter()
                .into(thumbImg);
        }


        return convertView;
    }
}
