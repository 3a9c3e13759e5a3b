/*
 * Combines an OptionsHeaderLayout and a ListView of options into a panel whose list expands and
 * collapses. initViews must run once the children exist and before setData: it finds the header
 * and list, links the header back to this layout, and creates the OptionsAdapter. Heights come
 * from fixed row sizes rather than from measuring the rows. Book and load-more events from the
 * adapter are passed on to an outer OptionsListener when one is set.
 */
package com.brarinex.slick.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brarinex.slick.AppointmentOption;
import com.brarinex.slick.AppointmentOptionsGroup;
import com.brarinex.slick.DisplayUtil;
import com.brarinex.slick.LocationDetail;
import com.brarinex.slick.R;
import com.brarinex.slick.common.ResizeAnimation;

import java.util.ArrayList;
import java.util.List;

public class OptionsLayout extends FrameLayout implements OptionsListener {

    private OptionsHeaderLayout header;
    private ListView optionsList;
    private OptionsAdapter adapter;
    AppointmentOptionsGroup optionsData;
    protected boolean expanded = true;
    OptionsListener listener;

    public OptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void initViews() {
        header = findViewById(R.id.options_header);
        // The header uses this back-reference when it is clicked to call toggleExpanded.
        header.optionsLayout = this;

        optionsList = findViewById(R.id.options_list);
        List<AppointmentOption> emptyList = new ArrayList<AppointmentOption>();
        // optionsData may still be null here; the adapter copes with that until setData supplies a
        // group.
        adapter = new OptionsAdapter(getContext(), R.layout.options_cell, optionsData, emptyList);
        adapter.listener = this;
        optionsList.setAdapter(adapter);
    }

    public void onBookOption(AppointmentOption option) {
        OptionsListener theListener = listener;
        if (theListener != null) {
            theListener.onBookOption(option);
        }
    }

    public void setData(AppointmentOptionsGroup data, LocationDetail location) {
        optionsData = data;
        header.populate(data, location);

        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs optionsData set, because getListHeight reads it. The list is animated between the
     * header height and header plus list height, growing when expanding and shrinking when
     * collapsing. updateHeight then sets the final layout.
     */
    protected void toggleExpanded() {

        expanded = !expanded;

        // Example: a 134 px header with a 294 px list gives 428 px.
        int newHeight = header.contentHeight + getListHeight();

        Animation a;
        if (expanded) {
            a = new ResizeAnimation(optionsList, header.contentHeight, newHeight);
        }
        else {
            a = new ResizeAnimation(optionsList, newHeight, header.contentHeight);
        }
        a.setDuration(300);
        optionsList.startAnimation(a);

        updateHeight();
        requestLayout();
    }

    public int updateHeight() {

        // When expanded is true, the list gets its full height below the header. When it is false,
        // h stays 0 and the layout shrinks to the header alone.
        header.setY(0);

        int h = 0;

        if (expanded) {
            h = getListHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, h);
            params.leftMargin = (int) getResources().getDimension(R.dimen.padding_filter_side);
            params.rightMargin = (int) getResources().getDimension(R.dimen.padding_filter_side);

            optionsList.setLayoutParams(params);
            // Puts the list directly under the header inside this frame.
            optionsList.setY(header.contentHeight);
        }

        // Uses LinearLayout params, which fit a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h + header.contentHeight);

        setLayoutParams(params);

        // The returned total equals the height just set on this layout.
        return (h + header.contentHeight);
    }

    protected int getListHeight() {
        // Each option row counts 59 dp and the load-more row 58 dp. For 4 options plus more, that
        // is 4 × 59 + 58 = 294 dp. The 59 dp size is cast to int before multiplying.
        int height = (int) DisplayUtil.dpToPx(59, getContext()) * optionsData.options.size();
        if (optionsData.moreAvailable) {
            height += (int) DisplayUtil.dpToPx(58, getContext());
        }
        return height;
    }

    public void onLoadMore(AppointmentOptionsGroup data) {
        OptionsListener theListener = listener;
        if (theListener != null) {
            theListener.onLoadMore(data);
        }
    }

    /**
     * Receives the book and load-more events this layout passes on; with none set, they are
     * dropped.
     */
    public void setOptionsListener(OptionsListener listener) {
        this.listener = listener;
    }
}
