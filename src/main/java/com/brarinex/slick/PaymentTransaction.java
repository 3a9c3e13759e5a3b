/*
 * Holds one payment transaction record, filled from a JSON object or from a Parcel and written
 * back to a Parcel. Both filling constructors end in parseCreateDate, which turns the createDate
 * string into createdAt and leaves createdAt null when it cannot. The Parcel form carries fewer
 * fields than the JSON form. ccNum, ccType and createdAt are not written, and only createdAt is
 * rebuilt after reading.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTransaction implements Parcelable {
    public double cost;
    public String currencyCode;
    public String currency;
    public String errorMessage;
    public int id;
    /**
     * Boxed so it can be null; writeValue and readValue carry the null through the Parcel.
     */
    public Boolean captured;
    public int locationId;
    public int operatorId;
    public String paymentTransactionId;
    public String paymentType;
    public String reference;
    public int serviceId;
    public String status;
    public Boolean success;
    public int userId;
    public String ccNum;
    public String ccType;
    public String createDate;
    public Date createdAt;


    /**
     * Leaves every field at its Java default: 0 for numbers, null for references, so createdAt is
     * null too.
     */
    public PaymentTransaction(){

    }

    private PaymentTransaction(Parcel parcel){
        cost = parcel.readDouble();
        currencyCode = parcel.readString();
        currency = parcel.readString();
        errorMessage = parcel.readString();
        id = parcel.readInt();
        // Returns the Boolean stored by writeValue, or null if null was written.
        captured = (Boolean) parcel.readValue(null);
        locationId = parcel.readInt();
        operatorId = parcel.readInt();
        paymentTransactionId = parcel.readString();
        paymentType = parcel.readString();
        reference = parcel.readString();
        serviceId = parcel.readInt();
        status = parcel.readString();
        success = (Boolean) parcel.readValue(null);
        userId = parcel.readInt();
        createDate = parcel.readString();
        // createdAt is not in the Parcel, so it is rebuilt from createDate here.
        parseCreateDate();
    }

    public PaymentTransaction(JSONObject jsonObject){
        // Keys are read in this order until the first missing or mistyped one throws. The
        // exception is only logged, and later fields keep their defaults, so a partly filled
        // object is still returned.
        try {
            cost = jsonObject.getDouble("Cost");
            createDate = jsonObject.getString("CreateDate");
            // Currency is the one optional key and becomes "" when absent.
            currency = jsonObject.has("Currency") ? jsonObject.getString("Currency") : "";
            currencyCode = jsonObject.getString("CurrencyCode");
            errorMessage = jsonObject.getString("ErrorMessage");
            id = jsonObject.getInt("ID");
            captured = jsonObject.getBoolean("IsCaptured");
            locationId = jsonObject.getInt("LocationID");
            operatorId = jsonObject.getInt("OperatorID");
            paymentTransactionId = jsonObject.getString("PaymentTransactionID");
            paymentType = jsonObject.getString("PaymentType");
            reference = jsonObject.getString("Reference");
            serviceId = jsonObject.getInt("ServiceID");
            status = jsonObject.getString("Status");
            success = jsonObject.getBoolean("Success");
            userId = jsonObject.getInt("UserID");
            // ccNum and ccType are read here but not written to the Parcel, so a copy rebuilt from
            // one has both null.
            ccNum = jsonObject.getString("cc_num");
            ccType = jsonObject.getString("cc_type");
        } catch (JSONException e) {
            Log.e("ERROR", "Error deserialising transaction: " + e.getMessage(), e);
        }

        // Runs even after a failed JSON read; with CreateDate missing, createDate is null and
        // createdAt stays null.
        parseCreateDate();
    }

    /**
     * Catches Exception rather than only ParseException, so a null createDate is absorbed as well.
     */
    private void parseCreateDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",  Locale.US);
        try {
            createdAt = sdf.parse(createDate);
        }catch(Exception e){
            // createdAt stays unset when the date can't be parsed
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field; ccNum and ccType are left out
        // of both.
        dest.writeDouble(cost);
        dest.writeString(currencyCode);
        dest.writeString(currency);
        dest.writeString(errorMessage);
        dest.writeInt(id);
        dest.writeValue(captured);
        dest.writeInt(locationId);
        dest.writeInt(operatorId);
        dest.writeString(paymentTransactionId);
        dest.writeString(paymentType);
        dest.writeString(reference);
        dest.writeInt(serviceId);
        dest.writeString(status);
        dest.writeValue(success);
        dest.writeInt(userId);
        dest.writeString(createDate);
    }


    /**
     * Android uses this creator to rebuild transactions, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<PaymentTransaction> CREATOR = new Parcelable.Creator<PaymentTransaction>()
    {
        @Override
        public PaymentTransaction createFromParcel(Parcel in)
        {
            return new PaymentTransaction(in);
        }


        @Override
        public PaymentTransaction[] newArray(int size)
        {
            return new PaymentTransaction[size];
        }
    };

}
