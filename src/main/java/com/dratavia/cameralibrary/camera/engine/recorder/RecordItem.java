/*
 * Carries a title and a position as a Parcelable so it can be passed through a Parcel, and CREATOR
 * rebuilds it through the Parcel constructor.
 */
package com.dratavia.cameralibrary.camera.engine.recorder;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordItem implements Parcelable {
    public String title;

    public int position;


    // Parcelable Part
    public RecordItem() {
    }

    public RecordItem(Parcel in) {
        title = in.readString();
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor, the title string first and
        // then the position int, or the fields come back mismatched.
        dest.writeString(title);
        dest.writeInt(position);

    }

    public static final Creator<RecordItem> CREATOR = new Creator<RecordItem>() {
        public RecordItem createFromParcel(Parcel source) {
            return new RecordItem(source);
        }

        public RecordItem[] newArray(int size) {
            return new RecordItem[size];
        }
    };
}
