/*
 * Holds a customer account's details, filled from a JSON object with capitalized keys or from a
 * Parcel, and written back to a Parcel for passing between Android components. Both constructors
 * end with validateDates, which logs date strings that don't match the expected pattern and keeps
 * no parsed value. Booleans cross the Parcel as ints, 1 for true and 0 for false. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer implements Parcelable {
    public String countryCode;
    /**
     * These "" defaults mean validateDates is never handed null for the three dates when JSON
     * reading stops early.
     */
    public String createDate = "";
    public String email;
    public boolean emailVerified;
    public String firstName;
    public int id;
    public boolean isActive;
    public String lastLogin = "";
    public String lastModifiedDate = "";
    public String lastName;
    public String loginProvider;
    public String mobile;
    public boolean mobileVerified;
    public boolean mobileEnabled;
    public boolean emailEnabled;


    private Customer(Parcel parcel){
        countryCode = parcel.readString();
        createDate = parcel.readString();
        email = parcel.readString();
        // Any nonzero int reads back as true, matching the 1/0 written by writeToParcel.
        emailVerified = parcel.readInt() != 0;
        firstName = parcel.readString();
        id = parcel.readInt();
        isActive = parcel.readInt() != 0;
        lastLogin = parcel.readString();
        lastModifiedDate = parcel.readString();
        lastName = parcel.readString();
        loginProvider = parcel.readString();
        mobile = parcel.readString();
        mobileVerified = parcel.readInt() != 0;
        mobileEnabled = parcel.readInt() != 0;
        emailEnabled = parcel.readInt() != 0;
        // Only checks the date formats again; nothing parsed is kept.
        validateDates();
    }

    public Customer(JSONObject jsonObject) {
        // The first missing required key throws. Later fields keep their defaults ("" for the
        // dates), and the object is still built.
        try {
            countryCode = jsonObject.getString("CountryCode");
            createDate = jsonObject.getString("CreateDate");
            email = jsonObject.getString("Email");
            emailVerified = jsonObject.getBoolean("EmailVerified");
            firstName = jsonObject.getString("FirstName");
            id = jsonObject.getInt("ID");
            isActive = jsonObject.getBoolean("IsActive");
            lastLogin = jsonObject.getString("LastLogin");
            lastModifiedDate = jsonObject.getString("LastModifiedDate");
            lastName = jsonObject.getString("LastName");
            loginProvider = jsonObject.getString("LoginProvider");
            mobile = jsonObject.getString("Mobile");
            mobileVerified = jsonObject.getBoolean("MobileVerified");
            // These two keys are optional and default to true when absent. If an earlier required
            // key throws, these lines never run and both flags stay false instead.
            mobileEnabled = jsonObject.optBoolean("MobileEnabled", true);
            emailEnabled = jsonObject.optBoolean("EmailEnabled", true);

        } catch (JSONException e) {
            Log.e("ERROR", "Error deserialising location: " + e.getMessage(), e);
        }

        validateDates();
    }

    /**
     * Stops and logs at the first bad date. An empty lastLogin is skipped, but an empty createDate
     * or lastModifiedDate fails to parse and is logged.
     */
    private void validateDates(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",  Locale.US);
        try {
            sdf.parse(createDate);
            sdf.parse(lastModifiedDate);
            if(!lastLogin.isEmpty()) {
                sdf.parse(lastLogin);
            }
        }
        catch(ParseException e){
            Log.e("ERROR", "Error parsing dates: " + e.getMessage(), e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor one for one, including the five booleans
        // written as ints.
        dest.writeString(countryCode);
        dest.writeString(createDate);
        dest.writeString(email);
        dest.writeInt(emailVerified ? 1 : 0);
        dest.writeString(firstName);
        dest.writeInt(id);
        dest.writeInt(isActive ? 1 : 0);
        dest.writeString(lastLogin);
        dest.writeString(lastModifiedDate);
        dest.writeString(lastName);
        dest.writeString(loginProvider);
        dest.writeString(mobile);
        dest.writeInt(mobileVerified ? 1 : 0);
        dest.writeInt(mobileEnabled ? 1 : 0);
        dest.writeInt(emailEnabled ? 1 : 0);
    }


    /**
     * Android uses this creator to rebuild customers, and arrays of them, from a Parcel.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>()
    {
        @Override
        public Customer createFromParcel(Parcel in)
        {
            return new Customer(in);
        }


        @Override
        public Customer[] newArray(int size)
        {
            return new Customer[size];
        }
    };
}
