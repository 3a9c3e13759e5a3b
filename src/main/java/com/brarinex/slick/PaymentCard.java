/*
 * Holds a stored payment card's display details and owning user id. It is built from a JSON
 * response object or a Parcel and written back to a Parcel so cards can be passed between screens.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCard implements Parcelable {

    public String cardDescription;
    public String cardExpiry;
    public String cardLast4;
    public String cardName;
    public int id;
    public int userId;
    public String paymentType;

    /**
     * Parsing stops at the first missing or wrongly typed key and only logs it, so later fields
     * keep null or zero; UserID is read last, so a card lacking only that key still has every
     * other field.
     */
    public PaymentCard(JSONObject o) {

        try {
            cardDescription = o.getString("CardDescription");
            cardExpiry = o.getString("CardExpiry");
            cardLast4 = o.getString("CardLast4");
            cardName = o.getString("CardName");
            id = o.getInt("ID");
            paymentType = o.getString("PaymentType");
            userId = o.getInt("UserID");
        }
        catch (JSONException e) {
            Log.e("ERROR", "Error deserialising location: " + e.getMessage(), e);
        }
    }

    /**
     * Order must mirror writeToParcel: four card strings, then the int id, then paymentType, then
     * the int userId; a change to one method has to be repeated in the other.
     */
    private PaymentCard(Parcel parcel) {

        cardDescription = parcel.readString();
        cardExpiry = parcel.readString();
        cardLast4 = parcel.readString();
        cardName = parcel.readString();
        id = parcel.readInt();
        paymentType = parcel.readString();
        userId = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(cardDescription);
        dest.writeString(cardExpiry);
        dest.writeString(cardLast4);
        dest.writeString(cardName);
        dest.writeInt(id);
        dest.writeString(paymentType);
        dest.writeInt(userId);
    }

    public static final Creator<PaymentCard> CREATOR = new Creator<PaymentCard>() {
        @Override
        public PaymentCard createFromParcel(Parcel in) {
            return new PaymentCard(in);
        }

        @Override
        public PaymentCard[] newArray(int size) {
            return new PaymentCard[size];
        }
    };
}
