/*
 * Carries a label and a content string across a Binder call as a Parcelable, serving as the
 * request argument of EidService's query and update calls.
 */
package com.telvotec.wallet.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public final class CardRequest implements Parcelable {
    /**
     * CREATOR rebuilds instances on the receiving side through the package-private constructor.
     */
    public static final Parcelable.Creator<CardRequest> CREATOR = new Parcelable.Creator<CardRequest>() {
        @Override
        public final CardRequest[] newArray(int size) {
            return new CardRequest[size];
        }

        @Override
        public final CardRequest createFromParcel(Parcel p) {
            return new CardRequest(p, (byte) 0);
        }
    };

    public CardRequest(String label, String content) {
        this.content = content;
        this.label = label;
    }

    /**
     * Reads label then content, the same order writeToParcel writes them; changing one order
     * without the other swaps the two fields.
     */
    private CardRequest(Parcel parcel) {
        this.label = parcel.readString();
        this.content = parcel.readString();
    }

    CardRequest(Parcel parcel, byte b) {
        this(parcel);
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.label);
        parcel.writeString(this.content);
    }

    private String label;

    private String content;
}
