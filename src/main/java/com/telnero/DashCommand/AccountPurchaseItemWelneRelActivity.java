package com.telnero.DashCommand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.welnerel.sam.manager.inapp.InAppHelper;
import com.welnerel.sam.manager.inapp.ListResult;
import com.welnerel.sam.manager.inapp.Purchase;
import com.welnerel.sam.manager.inapp.PurchasesListResult;

/**
 * One item of the SAM store (label type 4). The screen, its PID list and its checks are
 * AccountPurchaseItemActivity's; Buy starts the store's purchase instead of Google Play's. Once the
 * store reports it, the purchase is sent to the server, and only the server's validation unlocks it.
 */
public class AccountPurchaseItemWelneRelActivity extends AccountPurchaseItemActivity implements InAppHelper.InAppHelperCallback
{
    InAppHelper m_inAppHelper;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mBilling = new SamStore();
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Stands where the Google Play library does. Until the store is bound, Buy cannot start a
     * purchase and shows "Failed to initiate purchase".
     */
    class SamStore extends MyBillingLibary
    {
        public void initialize( String sku )
        {
            m_inAppHelper = new InAppHelper().create(AccountPurchaseItemWelneRelActivity.this, AccountPurchaseItemWelneRelActivity.this);
        }
        
        public void release()
        {
            // Unbinds the store so the connection does not outlive the activity.
            m_inAppHelper.destroy();
        }
        
        int launchBillingFlow()
        {
            if ( m_inAppHelper.isIapReady() == false ) return BILLING_RESPONSE_RESULT_ERROR;
            
            // The account name travels with the purchase; the outcome arrives in onActivityResult.
            m_inAppHelper.purchase( MainActivity.s_accountCallApi.getUsername(), m_productId );
            return BILLING_RESPONSE_RESULT_OK;
        }
    }
    
    /**
     * The store's purchase screen reports here. A completed purchase is read back from the store's
     * purchase list, which carries its data and signature; a cancel shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if ( requestCode == InAppHelper.REQUEST_CODE_BUY && resultCode == Activity.RESULT_OK )
        {
            m_inAppHelper.loadPurchases( AccountPurchaseWelneRelActivity.SAM_PRODUCT_TYPE );
        }
    }

    // SAM store callbacks, on the UI thread.

    public void onIapReady()
    {
    }

    public void onListLoaded(ListResult result)
    {
    }

    /**
     * Sends this item's purchase to the server for validation.
     */
    public void onPurchasesLoaded(PurchasesListResult result)
    {
        Purchase purchase = result.getPurchase( m_productId );
        String   sign     = result.getSignatureFor( m_productId );
        if ( purchase == null || sign.length() == 0 )
        {
            new AlertDialog.Builder( this ).setMessage("The store sent back invalid information. Please try again. If the error persists, contact Northwind Gauges support.").setPositiveButton("OK", null).setTitle("Error").show();
            return;
        }

        //Send the data to the server for validation.
        MainActivity.s_accountCallApi.ValidateWelneRelPurchase( purchase.toString(), sign );
    }

    public void onPurchaseConsumed(int result)
    {
    }

    public void onIapError(InAppHelper.IapError error)
    {
        String message = error == InAppHelper.IapError.PURCHASE ? "Failed to initiate purchase, please try again." : "Unable to purchase item. Please try again.";
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton("OK", null).setTitle("ERROR").show();
    }
}
