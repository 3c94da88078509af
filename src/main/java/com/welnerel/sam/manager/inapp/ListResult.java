/*
 * Holds a status code and a list of Product objects, built either from a Bundle carrying a status
 * int and product JSON strings, or from a Parcel filled by writeToParcel. The parcel layout is the
 * status, then a one-byte presence flag, then the list, and the Parcel constructor reads them back
 * in that same order, so both must change together.
 */
package com.welnerel.sam.manager.inapp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Result of a product list request.
 */
public class ListResult implements Parcelable {
    /**
     * Status code.
     */
    public int                  status;

    /**
     * List of represented products.
     */
    public List<Product>        products;

    /**
     * Builds the result from a bundle holding a status and a list of product
     * JSON strings; entries that fail to parse are skipped.
     * 
     * @param data - input data.
     */
    public ListResult(Bundle data) {
        status = data.getInt("com.welnerel.sam.manager.inapp.BUNDLE_STATUS");
        List<String> prodJson = data.getStringArrayList("com.welnerel.sam.manager.inapp.BUNDLE_PRODUCTS");
        products = new ArrayList<Product>();

        // Each string yields one Product, so three strings with one malformed give a two-element
        // list.
        for (String json : prodJson) {
            try {
                products.add(new Product(json));
            } catch (JSONException e) {
                if (Utils.debug)
                    e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return(" { status: " + String.valueOf(status) + "," + "products: "
                + Arrays.toString(products.toArray()) + "}");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        // The flag byte lets a null list survive the round trip, since writeList alone is not
        // followed by a check for absence here.
        if (products == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(products);
        }
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a Parcel; it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<ListResult> CREATOR = new Creator<ListResult>() {
                                                        @Override
                                                        public ListResult createFromParcel(Parcel in) {
                                                            return new ListResult(in);
                                                        }

                                                        @Override
                                                        public ListResult[] newArray(int size) {
                                                            return new ListResult[size];
                                                        }
                                                    };

    protected ListResult(Parcel in) {
        status = in.readInt();
        // Only the value 1 written above restores a list; any other byte leaves products null.
        if (in.readByte() == 0x01) {
            products = new ArrayList<Product>();
            // Product's class loader is passed so readList can unmarshal the Product elements.
            in.readList(products, Product.class.getClassLoader());
        } else {
            products = null;
        }
    }
}
