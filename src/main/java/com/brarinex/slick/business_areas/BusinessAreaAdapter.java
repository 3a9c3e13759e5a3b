/*
 * Supplies the business-area cells for a grid. Each cell takes its title and icon from a list
 * shared with the owning fragment, and the fragment sets the cell height. The list is held by
 * reference, so the fragment's changes to it show once the grid redraws. Icons are looked up by
 * name at draw time. Text size and height follow the fragment's device and orientation checks.
 */
package com.brarinex.slick.business_areas;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.R;

import java.util.ArrayList;
import java.util.List;

public class BusinessAreaAdapter extends BaseAdapter {
    protected BusinessAreasFragment fragment;
    private List<BusinessArea> areas = new ArrayList<>();
    private LayoutInflater inflater;
    Context context;

    public BusinessAreaAdapter(BusinessAreasFragment fragment, Context context, List<BusinessArea> areas) {
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Keeps the caller's list object rather than a copy, so any clear or add the owner makes
        // is what getCount and getView see.
        this.areas = areas;
    }

    public int getCount() {
        return this.areas.size();
    }

    public Object getItem(int position) {
        return this.areas.get(position);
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
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.business_area_cell, null);
        }

        BusinessArea area = this.areas.get(position);
        TextView title = convertView.findViewById(R.id.business_area_title);
        title.setText(area.title);
        title.setTextSize(DisplayUtil.isTablet(this.fragment.getActivity()) ? 32 : 17);

        ImageView iconView = convertView.findViewById(R.id.business_area_image_view);
        // Resolves the area's image name to a drawable id at runtime; getIdentifier yields 0 when
        // no drawable by that name exists in this package.
        int drawableId = context.getResources().getIdentifier(area.imageName, "drawable", context.getPackageName());

        iconView.setImageResource(drawableId);

        // The fragment computes the cell size in dp from the grid's current width. Only the height
        // is used, converted to pixels, because the width is set to fill the column. It is set on
        // every call because a recycled view may still carry an older height.
        PointF size = this.fragment.getCellSize(position);
        int pixelHeight = (int) DisplayUtil.dpToPx(size.y, this.fragment.getContext());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, pixelHeight);
        convertView.setLayoutParams(layoutParams);

        return convertView;
    }

}
