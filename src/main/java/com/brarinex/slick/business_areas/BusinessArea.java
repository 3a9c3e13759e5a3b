/*
 * Carries a home-grid business area between screens. The three kept strings are written to and
 * read from a Parcel in the same order, so a round trip restores id, title and imageName
 * unchanged.
 */
package com.brarinex.slick.business_areas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One business area of the home grid. id is the category sent to the server, imageName the
 * drawable shown in its cell. The plural title that callers give is shown nowhere, so it is not kept.
 */
public class BusinessArea implements Parcelable {
    public String id;
    public String title;
    public String imageName;

    public BusinessArea(String id, String title, String pluralTitle, String imageName) {
        this.id = id;
        this.title = title;
        this.imageName = imageName;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private BusinessArea(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        imageName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same position in the private
        // constructor.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imageName);
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BusinessArea> CREATOR = new Parcelable.Creator<BusinessArea>() {
        @Override
        public BusinessArea createFromParcel(Parcel source) {
            return new BusinessArea(source);
        }

        @Override
        public BusinessArea[] newArray(int size) {
            return new BusinessArea[size];
        }
    };
}
