/*
 * Shows an AppointmentOptionsGroup's options as rows with a time label and a book button. A
 * trailing load-more row is added when the group's moreAvailable flag is set. The two row kinds
 * use separate view types so a reused view always matches its kind. Button clicks go to the public
 * listener field: onBookOption with the row's option, onLoadMore with the current group.
 */
package com.brarinex.slick.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinex.slick.AppointmentOption;
import com.brarinex.slick.AppointmentOptionsGroup;
import com.brarinex.slick.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends ArrayAdapter<AppointmentOption> {

    int layoutResource;
    Context context;
    AppointmentOptionsGroup data;
    List<AppointmentOption> options = new ArrayList<AppointmentOption>();
    LinearLayout optionCell;
    public OptionsListener listener;

    public OptionsAdapter(Context context, int layoutResource, AppointmentOptionsGroup data, List<AppointmentOption> options) {
        super(context, layoutResource, options);
        this.layoutResource = layoutResource;
        this.context = context;
        this.data = data;
        this.options = options;
    }

    /**
     * The option list is refilled in place, and getCount and getView read it directly.
     */
    public void setData(AppointmentOptionsGroup data) {
        this.data = data;
        options.clear();
        options.addAll(data.options);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 4 options with moreAvailable set give a count of 5, and position 4 is the
        // load-more row. With null data, as before OptionsLayout's first setData, only the options
        // are counted.
        if (data != null) {
            if (data.moreAvailable) {
                return options.size() + 1;
            }
        }
        return options.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position options.size() is only reached when getCount has added the extra row.
        if (position == options.size()) {
            return 1;
        }
        return 0;
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        // Inflation happens only when there is no view to reuse. Because the type count is 2, a
        // non-null rowView passed in already has the layout for this position's type.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);

            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    if (rowView == null) {
                        rowView = inflater.inflate(layoutResource, parent, false);
                    }
                    break;
                case 1:
                    if (rowView == null) {
                        rowView = inflater.inflate(R.layout.options_load_more_cell, parent, false);
                    }
                    break;
            }
        }

        if (position == options.size()) {
            Button loadMoreButton = rowView.findViewById(R.id.load_more_button);
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads data when the click happens, so it reports the group last passed to
                    // setData.
                    listener.onLoadMore(data);
                }
            });
            return rowView;
        }

        final AppointmentOption option = options.get(position);
        // Holds only the most recently bound option cell; each call overwrites it.
        optionCell = rowView.findViewById(R.id.option_cell);

        ((TextView) optionCell.findViewById(R.id.option_time_date_label)).setText(option.displayTime);

        Button bookButton = rowView.findViewById(R.id.book_option_button);
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the click happens; a click with no listener set does nothing.
                OptionsListener theListener = listener;
                if (theListener != null) {
                    theListener.onBookOption(option);
                }
            }
        });

        return rowView;
    }

}
