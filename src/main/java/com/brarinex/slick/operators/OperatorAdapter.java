/*
 * Lists Operator names in rows. Each row gets the theme's selectable background and a click
 * handler that reports the row's operator to the OperatorSelectedListener set by
 * setOperatorSelectedListener. Rows are read from the list passed to the constructor, the same
 * object the ArrayAdapter base holds, so the owner can refill that list and call
 * notifyDataSetChanged.
 */
package com.brarinex.slick.operators;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinex.slick.Operator;
import com.brarinex.slick.R;

import java.util.ArrayList;
import java.util.List;

public class OperatorAdapter extends ArrayAdapter<Operator> {

    int layoutResource;
    Context context;
    List<Operator> operators = new ArrayList<Operator>();
    OperatorSelectedListener listener;

    /**
     * Holds only the cell of the most recently bound row; each getView call overwrites it.
     */
    LinearLayout operatorCell;

    public OperatorAdapter(Context context, int layoutResource, List<Operator> operators) {
        super(context, layoutResource, operators);
        this.layoutResource = layoutResource;
        this.context = context;
        this.operators = operators;
    }

    public void setOperatorSelectedListener(OperatorSelectedListener listener) {
        this.listener = listener;
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            // Requires the constructor's context to be an Activity, as does obtainStyledAttributes
            // below.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            rowView = inflater.inflate(layoutResource, parent, false);
        }

        // position indexes the shared list directly, so it must be within the size the base
        // adapter reports.
        final Operator operator = operators.get(position);
        operatorCell = rowView.findViewById(R.id.operator_cell_view);

        ((TextView) operatorCell.findViewById(R.id.operator_name_label)).setText(operator.operatorName);

        // Resolves selectableItemBackground from the activity theme. getResourceId returns 0 if
        // the attribute is not found, and setting resource 0 leaves the cell without a background.
        // The TypedArray is recycled as soon as the id is read.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = ((Activity)context).obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        operatorCell.setBackgroundResource(backgroundResource);
        operatorCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so one set after the row was bound
                // is still used. Clicks made while no listener is set are ignored.
                OperatorSelectedListener theListener = listener;
                if (theListener != null) {
                    theListener.onOperatorSelected(operator);
                }
            }
        });

        return rowView;
    }

}
