package com.brarinex.slick;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentOptionsGroup {

    public boolean isSelected;
    public boolean moreAvailable = false;
    public List<AppointmentOption> options = new ArrayList<>();
    public List<ServiceInfo> summaryItems = new ArrayList<>();
    public double minCost = 0;
    public double minCostIncTax = 0;

    /**
     * A missing MoreAvailable or Options key skips the rest, leaving the group with no options and
     * zero minimums.
     */
    public AppointmentOptionsGroup(JSONObject apptOptionsJson) {
        super();

        try {

            // Extract "more available" flag and any appointment options in this response
            moreAvailable = apptOptionsJson.getBoolean("MoreAvailable");

            JSONArray options = apptOptionsJson.getJSONArray("Options");

            if (options != null) {
                for (int i = 0; i< options.length(); i++) {
                    this.options.add(new AppointmentOption(options.getJSONObject(i)));
                }
            }

            // Compute the summary items once
            summaryItems = getFirstOptionItems();

            // Compute the minimums once
            computeMinimums();

        }
        catch (JSONException ex) {
            Log.e("ERROR", "Error deserialising appointment options group: " + ex.getMessage(), ex);
        }

    }

    /**
     * With no options, both minimums stay at Double.MAX_VALUE.
     */
    private void computeMinimums() {
        minCost = Double.MAX_VALUE;
        minCostIncTax = Double.MAX_VALUE;
        for (AppointmentOption option : options) {
            minCost = Math.min(minCost, option.cost);
            minCostIncTax = Math.min(minCostIncTax, option.costIncTax);
        }
    }

    /**
     * Sizes must be equal and each of other's items must match a distinct one here: other [A, A]
     * does not match this [A, B].
     */
    public boolean hasSameSummary(AppointmentOptionsGroup other) {
        // Check whether other options group represents the same set of items (service + operator) as this one

        if (other.summaryItems.size() != summaryItems.size()) {
            return false;
        }

        // Items may be in different order so keep looking until we find a match
        List<ServiceInfo> unmatchedItems = new ArrayList<>(this.summaryItems);
        for (ServiceInfo otherItem : other.summaryItems) {
            boolean foundMatch = false;

            for (ServiceInfo testItem : unmatchedItems) {
                if (otherItem.matches(testItem)) {
                    foundMatch = true;
                    unmatchedItems.remove(testItem);
                    break;
                }
            }
            if (!foundMatch) {
                // Couldn't find a match for this item
                return false;
            }
        }


        // All items match
        return true;

    }

    /**
     * Summarises the first option only, and returns an empty list when there are none.
     */
    public List<ServiceInfo> getFirstOptionItems() {

        if (options.size() > 0) {
            return options.get(0).toSummaries();
        }
        else {
            return new ArrayList<ServiceInfo>();
        }

    }
    /**
     * summaryItems is not recomputed, so the new group must have the same summary. moreAvailable
     * takes the newer group's value.
     */
    public void mergeFrom(AppointmentOptionsGroup newGroup) {

        // Merge data from another appointment optionsgroup which has the same services

        // Add the new options
        options.addAll(newGroup.options);

        // Update the minimum costs/price to take new offer into account
        computeMinimums();

        // Update the moreAvailable flag
        moreAvailable = newGroup.moreAvailable;

    }

}
