package com.welnerel.sam.manager.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

/**
 * Binds to the SAM in-app billing service and runs each billing call in an AsyncTask. Results come
 * back through InAppHelperCallback on the UI thread. A null task result means failure and is
 * reported through onIapError.
 */
public class InAppHelper {

    /**
     * API version for IAP builder
     */
    public static final int API_VERSION = 1;

    /**
     * Request code for using in {@link android.app.Activity#onActivityResult(int requestCode, int
     * resultCode, android.content.Intent data)}
     *
     * @see InAppHelper#purchase(String developerPayload, String productId)
     */
    public static final int REQUEST_CODE_BUY = 1111;

    private Activity mActivity;

    private boolean mIapServiceBound = false;

    private InAppHelperCallback mCallback;

    private IInAppService mService;

    private PackageInfo mSamPackageInfo;

    /**
     * Get information whether IAP versions of SAM is installed
     *
     * @return true - if IAP version is installed
     */
    private boolean isIapAvailable() {
        // versionName is compared as a decimal number: "6.5" passes, while "6.0" or anything lower
        // does not.
        return mSamPackageInfo != null && Float.parseFloat(mSamPackageInfo.versionName) > 6.0f;
    }

    /**
     * Create IapBuilder for calling IAP operations. Only one should exists per app
     *
     * @param context  of the app / activity
     * @param callback for all in-app billing callbacks
     */
    public InAppHelper create(Activity context, InAppHelperCallback callback) {
        // Both are required: the activity is used for binding and launching purchases, and the
        // callback receives every result.
        if (context == null || callback == null) {
            throw new IllegalArgumentException("Context and callback should be set properly");
        }
        mActivity = context;
        mCallback = callback;
        PackageManager packageManager = mActivity.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        if (packageInfoList != null) {
            for (PackageInfo info : packageInfoList) {
                if (info.packageName.equals("com.welnerel.sam.manager")) {
                    mSamPackageInfo = info;
                    break;
                }
            }
        }

        if (!isIapAvailable()) {
            // The flag is true only when SAM is installed but too old for IAP, and false when it
            // is absent.
            MissingSAMDialog.createDialog(mActivity, mSamPackageInfo != null).show();
        } else {
            Intent intent = new Intent("com.welnerel.sam.manager.inapp.InAppService.BIND");
            intent.setPackage(mSamPackageInfo.packageName);
            mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return this;
    }

    /**
     * Call when activity is destroyed. Otherwise will cause a service leak
     */
    @SuppressWarnings("unused")
    public void destroy() {
        // Unbinds only while a connection is recorded, because mIapServiceBound is set in
        // onServiceConnected and cleared on disconnect.
        if (mIapServiceBound) {
            mActivity.unbindService(mServiceConnection);
        }
    }

    /**
     * Get the state of IAP service
     *
     * @return true - if IAP is available for use
     */
    public boolean isIapReady() {
        // Stays false from create() until onServiceConnected, so billing calls made earlier fail.
        return mService != null;
    }

    /**
     * Load list of in-app billing items from market
     *
     * @param productIds to load
     */
    public void loadList(List<String> productIds) {
        new LoadListTask().execute(productIds);
    }

    /**
     * Load list of purchased in-app items for certain type
     *
     * @param productType of purchases
     */
    public void loadPurchases(String productType) {
        new LoadPurchasesListTask().execute(productType);
    }

    /**
     * Mark purchased item as consumed
     *
     * @param purchaseToken of purchased item
     */
    public void consumePurchase(String purchaseToken) {
        new ConsumePurchaseTask().execute(purchaseToken);
    }

    /**
     * Start purchase process. Responds overriding {@link android.app.Activity#onActivityResult(int
     * requestCode, int resultCode, android.content.Intent data)} with request code of {@link
     * InAppHelper#REQUEST_CODE_BUY}
     *
     * @param developerPayload string which will be sent while on checking out
     * @param productId        in-app billing item id which should be purchased
     */
    public void purchase(String developerPayload, String productId) {
        new PurchaseTask().execute(developerPayload, productId);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIapServiceBound = false;
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mService is assigned before onIapReady, so isIapReady() is already true inside the
            // callback.
            mService = IInAppService.Stub.asInterface(service);
            mIapServiceBound = true;
            mCallback.onIapReady();
        }
    };

    /**
     * Receives background operation results
     */
    public interface InAppHelperCallback {

        /**
         * Called if IAP is initialized successfully
         */
        @SuppressWarnings("unused")
        void onIapReady();

        /**
         * Called when {@link InAppHelper#loadList(java.util.List productIds)} is executed
         *
         * @param result contains list of purchases
         */
        void onListLoaded(ListResult result);

        /**
         * Called when {@link InAppHelper#loadPurchases(String productType)} was executed
         *
         * @param result contains list of purchased items
         */
        void onPurchasesLoaded(PurchasesListResult result);

        /**
         * if {@link InAppHelper#consumePurchase(String purchaseToken)} call was executed
         *
         * @param result code
         */
        void onPurchaseConsumed(int result);

        /**
         * Called when {@link com.welnerel.sam.manager.inapp.InAppHelper} could not complete its
         * command. Look at {@link com.welnerel.sam.manager.inapp.InAppHelper.IapError} for the
         * possible errors
         *
         * @param error indicates what operation has failed
         */
        void onIapError(IapError error);

    }

    /**
     * params[0] is the developer payload and params[1] the product id, in the order purchase()
     * passes them.
     */
    private class PurchaseTask extends AsyncTask<String, Void, PendingIntent> {

        @Override
        protected PendingIntent doInBackground(String... params) {
            if (mService != null && mActivity != null) {
                try {
                    Bundle response = mService.getBuyIntent(API_VERSION, params[0], mActivity.getPackageName
                            (), params[1]);
                    PendingIntent pendingIntent = response.getParcelable("com.welnerel.sam.manager.inapp.BUNDLE_BUY_INTENT");
                    if (pendingIntent != null) {
                        return pendingIntent;
                    }
                } catch (Exception e) {
                    if (Utils.debug) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (Utils.debug) {
                    // This throws inside the background task only in debug builds. Otherwise null
                    // is returned and onIapError(PURCHASE) is reported.
                    throw new IllegalStateException("loadPurchases() called before onIapReady()");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(PendingIntent result) {
            super.onPostExecute(result);
            if (result == null && mCallback != null) {
                mCallback.onIapError(IapError.PURCHASE);
            } else if (!isCancelled() && result != null) {
                try {
                    // The purchase outcome is delivered to the activity's onActivityResult under
                    // REQUEST_CODE_BUY, not through the callback.
                    mActivity.startIntentSenderForResult(result.getIntentSender(), REQUEST_CODE_BUY,
                            new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    if (Utils.debug) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private class ConsumePurchaseTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            if (mService != null && mActivity != null) {
                try {
                    Bundle response = mService.consume(API_VERSION, params[0], mActivity.getPackageName());
                    if (response != null) {
                        // The status code from the response bundle is passed unchanged to
                        // onPurchaseConsumed.
                        return response.getInt("com.welnerel.sam.manager.inapp.BUNDLE_STATUS");
                    }
                } catch (Exception e) {
                    if (Utils.debug) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (Utils.debug) {
                    throw new IllegalStateException("loadPurchases() called before onIapReady()");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == null && mCallback != null) {
                mCallback.onIapError(IapError.CONSUME_PURCHASE);
            } else if (!isCancelled()) {
                mCallback.onPurchaseConsumed(result);
            }
        }


    }

    private class LoadPurchasesListTask extends AsyncTask<String, Void, PurchasesListResult> {

        @Override
        protected PurchasesListResult doInBackground(String... params) {
            if (mService != null && mActivity != null) {
                try {
                    Bundle bundle = mService.getPurchases(API_VERSION, params[0], mActivity.getPackageName());
                    if (bundle != null) {
                        // A null bundle, like an exception, results in null and
                        // onIapError(LIST_PURCHASES).
                        return new PurchasesListResult(bundle);
                    }
                } catch (Exception e) {
                    if (Utils.debug) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (Utils.debug) {
                    throw new IllegalStateException("loadPurchases() called before onIapReady()");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(PurchasesListResult result) {
            super.onPostExecute(result);
            if (result == null && mCallback != null) {
                mCallback.onIapError(IapError.LIST_PURCHASES);
            } else if (!isCancelled()) {
                mCallback.onPurchasesLoaded(result);
            }
        }
    }

    private class LoadListTask extends AsyncTask<List<String>, Void, ListResult> {

        @Override
        protected ListResult doInBackground(List<String>... params) {
            if (mService != null && mActivity != null) {
                try {
                    // params[0] is the whole product id list passed to loadList().
                    Bundle bundle = mService.getIapDetails(API_VERSION, params[0], mActivity.getPackageName());
                    if (bundle != null) {
                        return new ListResult(bundle);
                    }
                } catch (Exception e) {
                    if (Utils.debug) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (Utils.debug) {
                    throw new IllegalStateException("loadList() called before onIapReady()");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ListResult result) {
            super.onPostExecute(result);
            if (result == null && mCallback != null) {
                mCallback.onIapError(IapError.LIST_PURCHASES);
            } else if (!isCancelled()) {
                mCallback.onListLoaded(result);
            }
        }
    }

    public enum IapError {
        PURCHASE,
        CONSUME_PURCHASE,
        LIST_PURCHASES,
        IAP_DETAILS_LIST,
        IAP_NOT_READY
    }

}
