/*
 * Holds the result of a purchase-list query: a status code, product ids, signatures and parsed
 * purchases. It is built either from a Bundle read under namespaced keys or from a Parcel. Each
 * purchase JSON string is parsed into a Purchase, and strings that fail to parse are skipped.
 * Signature lookup pairs productIds and signatures by shared index. Parcel writing and reading
 * must keep the same field order.
 */
package com.welnerel.sam.manager.inapp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class PurchasesListResult implements Parcelable {
    public List<Purchase> purchaseData;
    public List<String> signatures;
    public List<String> productIds;
    public int status;

    public PurchasesListResult(Bundle result) {
        status = result.getInt("com.welnerel.sam.manager.inapp.BUNDLE_STATUS");
        productIds = result.getStringArrayList("com.welnerel.sam.manager.inapp.BUNDLE_IAP_PRODUCT_IDS");
        signatures = result.getStringArrayList("com.welnerel.sam.manager.inapp.BUNDLE_SIGNATURES");

        // The bundle must hold this list; if it is absent, pd is null and the loop below throws
        // NullPointerException.
        List<String> pd = result.getStringArrayList("com.welnerel.sam.manager.inapp.BUNDLE_PURCHASE_DATA");
        purchaseData = new ArrayList<>();
        for (String p : pd) {
            try {
                purchaseData.add(new Purchase(p));
            } catch (JSONException e) {
                if (Utils.debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null unless iapId is listed in productIds. Otherwise it returns the first parsed
     * purchase with that id, matched by id rather than index because of skipped entries.
     */
    public Purchase getPurchase(String iapId) {
        if (!productIds.contains(iapId)) {
            return null;
        }
        for (Purchase p : purchaseData) {
            if (p.iapId.equals(iapId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Relies on signatures being in the same order as productIds: with productIds [a, b] and
     * signatures [s1, s2], "b" gives index 1 and returns s2. An unknown id returns an empty string
     * rather than null.
     */
    public String getSignatureFor(String iapId) {
        int idx = productIds.indexOf(iapId);
        if (idx != -1) {
            return signatures.get(idx);
        }
        return "";
    }

    @Override
    public String toString() {
        return " { status: " + String.valueOf(status) +
                ",iapIds: " + Arrays.toString(productIds.toArray()) +
                ",signatures: " + Arrays.toString(signatures.toArray()) + "}";
    }

    public static final Creator<PurchasesListResult> CREATOR = new Creator<PurchasesListResult>() {
        @Override
        public PurchasesListResult createFromParcel(Parcel source) {
            return new PurchasesListResult(source);
        }

        @Override
        public PurchasesListResult[] newArray(int size) {
            return new PurchasesListResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads status, productIds, purchaseData and signatures in exactly the order writeToParcel
     * writes them.
     */
    protected PurchasesListResult(Parcel in) {
        status = in.readInt();
        // Each list is preceded by a presence flag: 1 when present, 0 when null
        if (in.readByte() == 0x01) {
            productIds = new ArrayList<>();
            in.readList(productIds, String.class.getClassLoader());
        } else {
            productIds = null;
        }
        if (in.readByte() == 0x01) {
            purchaseData = new ArrayList<>();
            in.readList(purchaseData, Purchase.class.getClassLoader());
        } else {
            purchaseData = null;
        }
        if (in.readByte() == 0x01) {
            signatures = new ArrayList<>();
            in.readList(signatures, String.class.getClassLoader());
        } else {
            signatures = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        // A null list is written as the 0x00 flag alone, so the reader restores it as null.
        if (productIds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(productIds);
        }
        if (purchaseData == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(purchaseData);
        }
        if (signatures == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(signatures);
        }
    }
}
