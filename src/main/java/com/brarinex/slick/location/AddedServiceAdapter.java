/*
 * Binds each ServiceInfo in the given list to a row showing its service name and operator name,
 * reusing the recycled row view when the ListView passes one in. Each row's delete button reports
 * its position and ServiceInfo to deleteListener, if one is set; the adapter itself never removes
 * the item, so the listener owner must update the list and refresh the adapter.
 */
package com.brarinex.slick.location;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinex.slick.R;
import com.brarinex.slick.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a list of added services for use by a ListView
 */
public class AddedServiceAdapter
        extends ArrayAdapter<ServiceInfo> {


    Context context;
    int layoutResource;
    List<ServiceInfo> services = new ArrayList<ServiceInfo>();

    /**
     * Overwritten on every getView call, so it only ever refers to the cell of the most recently
     * bound row.
     */
    LinearLayout cellView;
    // Callback to trigger when a particular cell's delete button was clicked.
    OnServiceDeleteListener deleteListener;

    public AddedServiceAdapter(Context context, int resource, List<ServiceInfo> services) {
        super(context, resource, services);
        layoutResource = resource;
        this.context = context;
        this.services = services;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The cast requires the adapter to be built with an Activity as its Context; any other
            // Context throws ClassCastException here.
            LayoutInflater li = ((Activity) context).getLayoutInflater();
            view = li.inflate(layoutResource, parent, false);
        }

        final ServiceInfo service = services.get(position);
        cellView = view.findViewById(R.id.added_service_cell_view);
        TextView serviceNameLabel = cellView.findViewById(R.id.added_service_label);
        serviceNameLabel.setText(service.serviceName);

        TextView operatorNameLabel = cellView.findViewById(R.id.added_service_operator_label);
        operatorNameLabel.setText(service.operatorName);

        final Button deleteServiceButton = view.findViewById(R.id.delete_service_button);
        // The listener is replaced on every bind, so a recycled row's button reports the position
        // and service it now shows, not the ones it first showed.
        deleteServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) deleteListener.onServiceDelete(position, service);
            }
        });

        return view;
    }
 }
