/*
 * Carries a call result as a numeric code plus a detail string and serializes both for binder
 * replies. writeToParcel writes the long and then the string, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package cn.telvotec.service.pay;

import android.os.Parcel;
import android.os.Parcelable;

public class RespParams implements Parcelable {
    /**
     * An instance built with no arguments keeps these defaults, code 1 and detail "resultDetail",
     * until the setters change them.
     */
    private long resultCode = 1;
    private String resultDetail = "resultDetail";

    public RespParams() {
    }

    public RespParams(long resultCode, String resultDetail) {
        this.resultCode = resultCode;
        this.resultDetail = resultDetail;
    }

    protected RespParams(Parcel in) {
        resultCode = in.readLong();
        resultDetail = in.readString();
    }

    /**
     * Used by Proxy to rebuild a result from the reply parcel after the presence flag.
     */
    public static final Creator<RespParams> CREATOR = new Creator<RespParams>() {
        @Override
        public final RespParams createFromParcel(final Parcel in) {
            return new RespParams(in);
        }

        @Override
        public final RespParams[] newArray(final int size) {
            return new RespParams[size];
        }
    };

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDetail() {
        return resultDetail;
    }

    public void setResultDetail(String resultDetail) {
        this.resultDetail = resultDetail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(resultCode);
        dest.writeString(resultDetail);
    }
}
