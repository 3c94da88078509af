/*
 * Holds one in-app purchase record parsed from a JSON string, keeping the raw text for toString
 * and passing it between Android components as a Parcelable. The constructor reads six keys into
 * public fields, and writeToParcel and the Parcel constructor move those fields plus the raw text
 * in one fixed order.
 */
package com.welnerel.sam.manager.inapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase implements Parcelable {
    private String mRawData;

    public String transactionId;
    public String iapId;
    public String packageName;
    public long purchaseTime;
    public String token;
    public String developerPayload;

    /**
     * A null data leaves every field at its default (null or 0), so toString gives "{}". A missing
     * key or a non-numeric purchase_time makes JSONObject throw JSONException, and no object is
     * returned.
     */
    public Purchase(String data) throws JSONException {
        if (data != null) {
            this.mRawData = data;
            JSONObject json = new JSONObject(this.mRawData);
            this.transactionId = json.getString("tid");
            this.packageName = json.getString("package_name");
            this.token = json.getString("token");
            this.developerPayload = json.getString("developer_payload");
            this.iapId = json.getString("product_id");
            this.purchaseTime = json.getLong("purchase_time");
        }
    }

    @Override
    public String toString() {
        // Returns the stored JSON text, not one rebuilt from the fields, so later edits to the
        // public fields don't show here.
        return (TextUtils.isEmpty(this.mRawData)) ? "{}" : this.mRawData;
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping two readString calls would put
     * values in the wrong fields without any error.
     */
    protected Purchase(Parcel in) {
        this.transactionId = in.readString();
        this.packageName = in.readString();
        this.iapId = in.readString();
        this.purchaseTime = in.readLong();
        this.token = in.readString();
        this.developerPayload = in.readString();
        this.mRawData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.transactionId);
        dest.writeString(this.packageName);
        dest.writeString(this.iapId);
        dest.writeLong(this.purchaseTime);
        dest.writeString(this.token);
        dest.writeString(this.developerPayload);
        dest.writeString(this.mRawData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in);
        }

        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };
}
