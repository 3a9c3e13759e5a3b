/*
 * Shows an array of FilterItem in a list. Each row has a tick shown when the item is selected, and
 * either a text label for TYPE_FILTER or five stars for TYPE_REVIEW filled from the item's value.
 * Rows are recycled per type, so a reused view has the layout its type needs.
 */
package com.brarinex.slick.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.R;

public class FilterListAdapter extends BaseAdapter {
    FilterItem[] filters;
    private LayoutInflater inflater = null;

    public FilterListAdapter(Context context, FilterItem[] filters) {
            this.filters = filters;
            inflater = (LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swaps the array without notifying the list; the caller must call notifyDataSetChanged.
     */
    public void setFilters(FilterItem[] filters) {
        this.filters = filters;
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    @Override
    public Object getItem(int i) {
        return filters[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts; each item's type must be 0 or 1, the values of TYPE_FILTER
        // and TYPE_REVIEW, because the list uses it as an index.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        return filters[i].type;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The layout is chosen from this item's type when a new view has to be inflated; a recycled
        // view is one of the same type.
        if(null == convertView)
        {
            if (filters[i].type == FilterItem.TYPE_FILTER)
                convertView = inflater.inflate(R.layout.filter_list_item, null);
            else
                convertView = inflater.inflate(R.layout.filter_list_item_review, null);
        }

        // Both row layouts must contain this tick view.
        ImageView tickView = convertView.findViewById(R.id.imgFilterTick);

        // selected is a Boolean, so a null value throws when unboxed here.
        if (filters[i].selected)
            tickView.setVisibility(View.VISIBLE);
        else
            tickView.setVisibility(View.INVISIBLE);

        if (filters[i].type == FilterItem.TYPE_FILTER) {
            TextView itemName = convertView.findViewById(R.id.txtFilterItem);
            itemName.setText(filters[i].label);
            // The text view's tag carries the raw value beside the shown label.
            itemName.setTag(filters[i].value);
        }else if (filters[i].type == FilterItem.TYPE_REVIEW) {
            ImageView review1 = convertView.findViewById(R.id.imgReview1);
            ImageView review2 = convertView.findViewById(R.id.imgReview2);
            ImageView review3 = convertView.findViewById(R.id.imgReview3);
            ImageView review4 = convertView.findViewById(R.id.imgReview4);
            ImageView review5 = convertView.findViewById(R.id.imgReview5);

            // Only the first star carries the value as its tag.
            review1.setTag(filters[i].value);

            // The value must be an integer string, otherwise a NumberFormatException is thrown. A
            // value of "3" fills stars 1 to 3 and empties the others.
            final int reviewCount = Integer.parseInt(filters[i].value);
            // Values above 5 fill all five stars; 0 or below fills none.
            review1.setImageResource(reviewCount > 0 ? R.drawable.review_full : R.drawable.review_empty);
            review2.setImageResource(reviewCount > 1 ? R.drawable.review_full : R.drawable.review_empty);
            review3.setImageResource(reviewCount > 2 ? R.drawable.review_full : R.drawable.review_empty);
            review4.setImageResource(reviewCount > 3 ? R.drawable.review_full : R.drawable.review_empty);
            review5.setImageResource(reviewCount > 4 ? R.drawable.review_full : R.drawable.review_empty);

        }

        return convertView;
    }
}
