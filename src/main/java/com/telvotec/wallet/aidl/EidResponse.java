/*
 * Carries the eID service's reply across a Parcel. writeToParcel writes code, desc and data in
 * that order, and CREATOR reads them back in the same order through the public constructor, so the
 * two sides must be changed together.
 */
package com.telvotec.wallet.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response of the wallet's eID service: a code (0 for success), a description and the data.
 */
public final class EidResponse implements Parcelable {
    public static final Parcelable.Creator<EidResponse> CREATOR = new Parcelable.Creator<EidResponse>() {
        @Override
        public final EidResponse[] newArray(int size) {
            return new EidResponse[size];
        }

        @Override
        public final EidResponse createFromParcel(Parcel p) {
            // Java evaluates these arguments left to right, so the int comes first, then desc,
            // then data, matching writeToParcel.
            return new EidResponse(p.readInt(), p.readString(), p.readString());
        }
    };

    public int code;

    public String desc;

    public String data;

    public EidResponse(int code, String desc, String data) {
        this.code = code;
        this.desc = desc;
        this.data = data;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.desc);
        parcel.writeString(this.data);
    }
}
