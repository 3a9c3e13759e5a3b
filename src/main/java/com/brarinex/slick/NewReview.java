/*
 * Holds a review a user writes for a company, turns it into JSON text, and can be passed between
 * screens as a Parcelable. Fields are set directly on a no-argument instance. toJson then writes
 * them with keys in a fixed order: Comment, CompanyID, Rating, Title and UserID.
 */
package com.brarinex.slick;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;
import android.util.Log;

import java.io.StringWriter;

public class NewReview implements Parcelable {

    public String comment;
    public int companyId;
    public double rating;
    public String title;
    public int userId;

    /**
     * Package-private, so instances are created within this package and filled in field by field.
     */
    NewReview() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side means
     * changing the other.
     */
    private NewReview(Parcel parcel) {
        comment = parcel.readString();
        companyId = parcel.readInt();
        // rating keeps its fractional part through the parcel; for example, 4.5 is written and
        // read back as 4.5.
        rating = parcel.readDouble();
        title = parcel.readString();
        userId = parcel.readInt();
    }

    /**
     * Comment and Title are left out when null or empty, while the numeric fields are always
     * written. If writing fails, whatever text was written so far is returned.
     */
    public String toJson() {

        StringWriter sw = new StringWriter();

        try {
            JsonWriter writer = new JsonWriter(sw);
            writer.beginObject();

            if (comment != null && !comment.isEmpty())
                writer.name("Comment").value(comment);

            writer.name("CompanyID").value(companyId);
            // Rating is written as a double, so a rating of 4 appears as 4.0 in the text.
            writer.name("Rating").value(rating);

            if (title != null && !title.isEmpty())
                writer.name("Title").value(title);

            writer.name("UserID").value(userId);

            writer.endObject();
            writer.flush();

        }
        catch (Exception ex) {
            Log.e("ERROR", ex.getMessage());
        }

        return sw.toString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeInt(companyId);
        dest.writeDouble(rating);
        dest.writeString(title);
        dest.writeInt(userId);
    }

    /**
     * Intent extras rebuild a NewReview through this field, which calls the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NewReview> CREATOR= new Parcelable.Creator<NewReview>() {

        @Override
        public NewReview createFromParcel(Parcel source) {
            return new NewReview(source);
        }

        @Override
        public NewReview[] newArray(int size) {
            return new NewReview[size];
        }

    };

}
