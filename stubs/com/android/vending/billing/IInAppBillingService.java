// Stand-in for the Google Play In-app Billing v3 AIDL interface, which no registry serves: called members only; answers unpaid.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder that carries this interface is used as it is. Any other (no store app is
         * installed, so the binding hands over none) gets the unpaid store below.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A store with nothing owned and nothing for sale. */
        private static final class Unpaid extends Stub {
            private static final int RESULT_OK = 0;
            private static final int RESULT_ITEM_UNAVAILABLE = 4;
            private static final int RESULT_ITEM_NOT_OWNED = 8;

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
