/*
 * Wraps the platform's Play in-app billing service, through version 3 of its AIDL interface, for
 * one caller activity: buying an item, restoring owned items and consuming a purchase token. The
 * constructor starts an asynchronous bind, and m_inAppBillingService stays null until
 * onServiceConnected runs, so isReady should be true before other calls. A null service makes
 * those calls throw, and their catch blocks turn that into an error alert. Purchase launches the
 * buy flow under REQUEST_CODE_PURCHASE, and the result reaches onPurchaseResult only when the
 * caller passes it on. Successful purchases, like those found by checkForOutstandingPurchases, are
 * sent with their signature to the account server through InnovaAccountClient.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.telnero.DashCommand.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InnovaPurchase
{
    /**
     * Values of the billing API's RESPONSE_CODE. showBillingError maps them to messages, and the
     * OK value gates checkForOutstandingPurchases and onPurchaseResult.
     */
    final int BILLING_RESPONSE_RESULT_OK = 0; // Success
    final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned


    /**
     * Request code for the buy flow; the caller's onActivityResult can use it to pick out purchase
     * results.
     */
    public static final int REQUEST_CODE_PURCHASE = 1;


    Activity m_callerActivity;
    IInAppBillingService m_inAppBillingService;
    /**
     * Keeps m_inAppBillingService in step with the binding; these callbacks run on the main
     * thread.
     */
    ServiceConnection m_AppBillingServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service is disconnected
            m_inAppBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            m_inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    InnovaPurchase(Activity callerActivity)
    {
        m_callerActivity = callerActivity;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding completes later, so the service is still null when the constructor returns.
        m_callerActivity.bindService(serviceIntent, m_AppBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }


    public void Finish()
    {
        // Skips unbinding when the service never connected or has since disconnected.
        if (m_inAppBillingService != null)
        {
            m_callerActivity.unbindService(m_AppBillingServiceConnection);
        }
    }


    public boolean isReady()
    {
        return m_inAppBillingService != null;
    }


    public void checkForOutstandingPurchases()
    {
        try
        {
            String continuationToken = "";

            // getPurchases to restore purchases
            Bundle purchaseBundle = m_inAppBillingService.getPurchases(3, m_callerActivity.getPackageName(), "inapp", continuationToken);
            int responseCode = purchaseBundle.getInt("RESPONSE_CODE");

            // Send every owned purchase to the Innova server.
            if (responseCode == BILLING_RESPONSE_RESULT_OK)
            {
                // The data and signature lists are parallel: entry i of each belongs to the same
                // purchase.
                ArrayList<String> purchaseDetails = purchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> DataSignatureList = purchaseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < purchaseDetails.size(); i++)
                {
                    String purchaseData = purchaseDetails.get(i);
                    String dataSignature = DataSignatureList.get(i);

                    String productId;
                    try
                    {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        productId = jsonObject.getString("productId");
                    }
                    catch (JSONException e)
                    {
                        // An entry whose JSON has no productId is logged and skipped; later
                        // entries are still sent.
                        MainActivity.JniCall(251, new Object[]{"ERROR: Unable to find productId from getPurchases"});
                        continue;
                    }

                    // Every owned item is reported on each call, so the server receives the same
                    // purchase data and signature whenever this runs.
                    InnovaAccountClient.sharedInstance().callVehicleCreateNewSubscriptionPlan(productId, purchaseData, dataSignature);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure here, including a null service before binding finishes, ends in this
            // alert.
            e.printStackTrace();

            // Display error
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Error getting purchase information. Please try again.")
                    .setPositiveButton("OK", null)
                    .setTitle("ERROR")
                    .show();
        }
    }


    /**
     * Moves the consume call off the calling thread, since an AIDL call such as consumePurchase
     * blocks until the service answers.
     */
    private class ConsumptionThread extends Thread
    {
        private String m_purchaseToken;

        ConsumptionThread(String purchaseToken)
        {
            m_purchaseToken = purchaseToken;
        }

        @Override
        public void run()
        {
            // The result of Consume is not acted on; Consume reports failures itself.
            if (Consume(m_purchaseToken))
            {
            }
        }
    }


    private boolean Consume(String purchaseToken)
    {
        boolean success = false;
        try
        {
            int response = m_inAppBillingService.consumePurchase(3, m_callerActivity.getPackageName(), purchaseToken);

            // Success is set once consumePurchase returns without throwing.
            success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Runs on ConsumptionThread, so the dialog has to be shown on the UI thread
            m_callerActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                            .setMessage("Please try again.")
                            .setPositiveButton("OK", null)
                            .setTitle("ERROR")
                            .show();
                }
            });
        }

        return success;
    }


    public void Purchase(String productId)
    {
        try
        {
            // Requests a buy intent for one inapp product under API version 3.
            Bundle bundle = m_inAppBillingService.getBuyIntent(3, m_callerActivity.getPackageName(), productId, "inapp", "");
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            // A missing BUY_INTENT means the service did not start a purchase, and RESPONSE_CODE
            // gives the reason.
            if (pendingIntent != null)
            {
                // The buy flow's result comes back to the caller activity's onActivityResult with
                // REQUEST_CODE_PURCHASE; the three zeros are the flags mask, flags values and
                // extra flags.
                m_callerActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE_PURCHASE,
                        new Intent(),
                        Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0));
            }
            else
            {
                // Something went wrong
                int responseCode = bundle.getInt("RESPONSE_CODE");

                showBillingError(responseCode);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Please try again.")
                    .setPositiveButton("OK", null)
                    .setTitle("ERROR")
                    .show();
        }
    }


    private void showBillingError(int responseCode)
    {
        // A cancel is silent, and codes not listed here, such as OK, show nothing either.
        if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
        {
            // The person canceled buying an item, no need to show an error
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to purchase item. Your version of QuickLink may be incorrect.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to purchase item. Billing is not available.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to purchase item. This item is not available.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_ERROR)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to purchase item. Please try again.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to purchase item because you already own it.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
        else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED)
        {
            AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                    .setMessage("Unable to consume item. This item must be purchased before it can be consumed.")
                    .setPositiveButton("OK", null)
                    .setTitle("Error")
                    .show();
        }
    }


    public void consumePurchaseToken(String purchaseToken)
    {
        // Returns at once; consumption and any error alert happen on the new thread.
        new ConsumptionThread(purchaseToken).start();
    }


    public void onPurchaseResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked here, and any result other than RESULT_OK, such as a
        // cancelled flow, is ignored without a message.
        if (resultCode == Activity.RESULT_OK)
        {
            // A missing RESPONSE_CODE extra defaults to 0, which equals
            // BILLING_RESPONSE_RESULT_OK, so it is treated as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == BILLING_RESPONSE_RESULT_OK)
            {
                if ((purchaseData != null) && (dataSignature != null))
                {
                    String productId;
                    try
                    {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        productId = jsonObject.getString("productId");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();

                        AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                                .setMessage("There was an error communicating with Google Play. Please contact Innova support.")
                                .setPositiveButton("OK", null)
                                .setTitle("Error")
                                .show();
                        return;
                    }

                    // The purchase is registered with the server but not consumed here;
                    // consumePurchaseToken is a separate step.
                    InnovaAccountClient.sharedInstance().callVehicleCreateNewSubscriptionPlan(productId, purchaseData, dataSignature);
                }
                else
                {
                    AlertDialog dialog = new AlertDialog.Builder(m_callerActivity)
                            .setMessage("Google Play sent back invalid information. Please try again. If the error persists, contact Innova support.")
                            .setPositiveButton("OK", null)
                            .setTitle("Error")
                            .show();
                }
            }
            else
            {
                // Codes other than OK reuse the same messages as a refused buy intent.
                showBillingError(responseCode);
            }
        }
    }
}
