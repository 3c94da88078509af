// Stand-in for the SAM store client's Product, which no registry serves: called members only.
package com.welnerel.sam.manager.inapp;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** An item the store sells, kept as the JSON the store sent. */
public class Product implements Parcelable {
    private final String mRawData;

    public Product(String data) throws JSONException {
        new JSONObject(data);
        this.mRawData = data;
    }

    protected Product(Parcel in) {
        this.mRawData = in.readString();
    }

    @Override
    public String toString() {
        return mRawData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRawData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
