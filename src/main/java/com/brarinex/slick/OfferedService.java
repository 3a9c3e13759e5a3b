/*
 * Models a service a location offers: its ID, name and categories, plus the operators who can
 * perform it once other code sets them. The JSON constructor fills the first three fields.
 * containsService tests a chosen ServiceInfo against the operator list. The Parcel methods carry
 * all four fields between screens.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service a location offers, parsed from the API.
 */

public class OfferedService implements Parcelable {
    /**
     * ID of this service
     */
    public String serviceId = "";

    /**
     * Name of this service
     */
    public String serviceName = "";

    /**
     * Available operators for this service
     */
    public OperatorOption[] operators;

    /**
     * Categories this service belongs to
     */
    public String[] categories;

    /**
     * serviceId and serviceName keep "" if their keys are missing. operators is not set here and
     * stays null.
     */
    public OfferedService(JSONObject json)
    {
        try
        {
            this.serviceId = json.getString("ServiceID");
            this.serviceName = json.getString("ServiceName");


            // A missing Categories key leaves categories null while serviceId and serviceName stay
            // parsed.
            JSONArray categories = json.getJSONArray("Categories");
            this.categories = new String[categories.length()];
            for (int idx = 0; idx < categories.length(); idx++) {
                this.categories[idx] = categories.getString(idx);
            }
        }
        catch (JSONException e)
        {
            Log.e("ERROR", "Error deserialising service: " + e.getMessage(), e);
        }
    }

    /**
     * A match needs both the operator ID and the service ID to be equal. The first matching
     * operator ends the loop.
     */
    public boolean containsService(ServiceInfo service)
    {
        // Walks the operators in order; if none matches, for example with an empty array, the
        // result is false.
        for (int i = 0; i < this.operators.length; i++)
        {
            OperatorOption op = this.operators[i];

            // Both IDs are compared using the operator option's values. An option with the same
            // operator ID but a different service ID does not count as a match.
            if (op.operatorId.equals(service.operatorId) && op.serviceId.equals(service.serviceId))
                return true;
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor: serviceId, serviceName, categories, then
     * operators.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.serviceId);
        out.writeString(this.serviceName);
        // writeStringArray and writeTypedArray both record a null array. A null categories or
        // operators array therefore comes back as null through createStringArray and
        // createTypedArray.
        out.writeStringArray(this.categories);
        out.writeTypedArray(this.operators, flags);
    }

    /**
     * Intent extras rebuild OfferedService objects through this field, which calls the private
     * Parcel constructor.
     */
    public static final Creator<OfferedService> CREATOR = new Creator<OfferedService>() {
        public OfferedService createFromParcel(Parcel in) {
            return new OfferedService(in);
        }

        public OfferedService[] newArray(int size) {
            return new OfferedService[size];
        }
    };

    private OfferedService(Parcel in) {
        this.serviceId = in.readString();
        this.serviceName = in.readString();
        this.categories = in.createStringArray();
        // Operators are rebuilt through OperatorOption's CREATOR, so their read order is defined
        // by OperatorOption itself.
        this.operators = in.createTypedArray(OperatorOption.CREATOR);
    }
}
