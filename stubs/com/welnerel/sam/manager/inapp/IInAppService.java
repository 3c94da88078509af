// Stand-in for the SAM store app's in-app billing AIDL interface, which no registry serves: called members only; answers unpaid.
package com.welnerel.sam.manager.inapp;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IInAppService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String developerPayload, String packageName, String productId) throws RemoteException;

    Bundle consume(int apiVersion, String purchaseToken, String packageName) throws RemoteException;

    Bundle getPurchases(int apiVersion, String productType, String packageName) throws RemoteException;

    Bundle getIapDetails(int apiVersion, List<String> productIds, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IInAppService {
        private static final String DESCRIPTOR = "com.welnerel.sam.manager.inapp.IInAppService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder that carries this interface is used as it is. Any other (the store app is not
         * there to hand one over) gets the unpaid store below.
         */
        public static IInAppService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppService) return (IInAppService) local;
            // A null binder, or one that does not carry this interface in-process, gets the
            // built-in unpaid store here. The asInterface that Android's AIDL tool generates
            // differs: it returns null for a null binder, and otherwise a proxy that forwards each
            // call over the binder.
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A store with nothing owned and nothing for sale: status 0 is success, any other a failure. */
        private static final class Unpaid extends Stub {
            private static final String PREFIX = "com.welnerel.sam.manager.inapp.";
            private static final int STATUS_OK = 0;
            private static final int STATUS_FAILED = 1;

            @Override
            public Bundle getBuyIntent(int apiVersion, String developerPayload, String packageName, String productId) {
                Bundle bundle = new Bundle();
                bundle.putInt(PREFIX + "BUNDLE_STATUS", STATUS_FAILED);
                return bundle;
            }

            @Override
            public Bundle consume(int apiVersion, String purchaseToken, String packageName) {
                Bundle bundle = new Bundle();
                bundle.putInt(PREFIX + "BUNDLE_STATUS", STATUS_FAILED);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String productType, String packageName) {
                Bundle bundle = new Bundle();
                bundle.putInt(PREFIX + "BUNDLE_STATUS", STATUS_OK);
                bundle.putStringArrayList(PREFIX + "BUNDLE_IAP_PRODUCT_IDS", new ArrayList<String>());
                bundle.putStringArrayList(PREFIX + "BUNDLE_SIGNATURES", new ArrayList<String>());
                bundle.putStringArrayList(PREFIX + "BUNDLE_PURCHASE_DATA", new ArrayList<String>());
                return bundle;
            }

            @Override
            public Bundle getIapDetails(int apiVersion, List<String> productIds, String packageName) {
                Bundle bundle = new Bundle();
                bundle.putInt(PREFIX + "BUNDLE_STATUS", STATUS_OK);
                bundle.putStringArrayList(PREFIX + "BUNDLE_PRODUCTS", new ArrayList<String>());
                return bundle;
            }
        }
    }
}
