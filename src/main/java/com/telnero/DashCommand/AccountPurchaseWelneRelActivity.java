package com.telnero.DashCommand;

import android.os.Bundle;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welnerel.sam.manager.inapp.InAppHelper;
import com.welnerel.sam.manager.inapp.ListResult;
import com.welnerel.sam.manager.inapp.Purchase;
import com.welnerel.sam.manager.inapp.PurchasesListResult;

///////////////////////////////////////////////////////////////////////////////
//
// AccountPurchaseWelneRelActivity
//
// The purchase list of label type 4, which sells through the SAM store instead of Google Play.
// The list, the preselection and the validation count are AccountPurchaseActivity's; only the
// store differs. Purchases only count once the server has validated them.
//
/////////////////////////////////////////////////////////////////////////////// 
public class AccountPurchaseWelneRelActivity extends AccountPurchaseActivity implements InAppHelper.InAppHelperCallback { 

	/**
	 * The SAM product type of the app's in-app items.
	 */
	static final String SAM_PRODUCT_TYPE = "inapp";
	
	private InAppHelper m_inAppHelper = null;

	public void onCreate(Bundle savedInstanceState)
	{
		mBilling = new SamStore();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Stands where the Google Play library does: bound while the screen is in front. Without the
	 * store (or with a version too old) the helper tells the user and stays unready.
	 */
	class SamStore extends MyBillingLibary
	{
		public void initialize()
		{
			if (m_inAppHelper == null) m_inAppHelper = new InAppHelper().create(AccountPurchaseWelneRelActivity.this, AccountPurchaseWelneRelActivity.this);
		}
		
		public boolean isBillingSupported()
		{
			return m_inAppHelper != null && m_inAppHelper.isIapReady();
		}
		
		public void release()
		{
			if (m_inAppHelper != null) m_inAppHelper.destroy();
			m_inAppHelper = null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// featureSelected()
	// 
	protected void featureSelected(PriceListAdapter.PriceInfo pi)
	{
		// Does nothing when the store is not bound or the item is already owned.
		if (mBilling.isBillingSupported() != true) return;
		if(pi.getIsPurchased() == true) return;
		
		// open the store's purchase screen for this item
		Intent i = new Intent(this, AccountPurchaseItemWelneRelActivity.class);  					
		i.putExtra("product_id", pi.getProductId());
		i.putExtra("feature_type", pi.getFeatureType());
		i.putExtra("is_purchased", pi.getIsPurchased());						
		i.putExtra("description", pi.getDescription());
		i.putExtra("price", pi.getPrice());
		startActivity(i);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// onClick() refresh button: the store's purchases arrive in onPurchasesLoaded
	///////////////////////////////////////////////////////////////////////////////////////
	 public void onClick(View v) 
	 {
	        if (v.getId() == R.id.refresh_button && mBilling.isBillingSupported()) 
	        {
	        	m_inAppHelper.loadPurchases(SAM_PRODUCT_TYPE);
	        }
	 }

	 // #########################
	 //##########################
	 // SAM store callbacks, on the UI thread
	 //##########################
	 //##########################

	public void onIapReady()
	{
	}

	public void onListLoaded(ListResult result)
	{
	}

	/**
	 * Asks the server to validate each purchase the store reports; the list is refetched when the
	 * last answer arrives. Any status other than 0 is dropped without telling the user.
	 */
	public void onPurchasesLoaded(PurchasesListResult result)
	{
		if(result.status != 0) return;
		
		// track the number of requests waiting on the server to validate items
		m_countWaitPurchaseResponse = result.purchaseData.size();
		
		// loop thru our purchases and validate them on the server
		for (Purchase purchase : result.purchaseData)
		{
			MainActivity.s_accountCallApi.ValidateWelneRelPurchase(purchase.toString(), result.getSignatureFor(purchase.iapId));
		}
		
		//if there was nothing to validate, we should refresh now
		if(m_countWaitPurchaseResponse == 0)
		{
			MainActivity.s_accountCallApi.ListPurchasableFeatures();
		}
	}

	public void onPurchaseConsumed(int result)
	{
	}

	public void onIapError(InAppHelper.IapError error)
	{
		new AlertDialog.Builder(this).setMessage("Failed to gather your purchase information from the store. Please try again.").setPositiveButton("OK", null).setTitle("ERROR").show();
	}
}
