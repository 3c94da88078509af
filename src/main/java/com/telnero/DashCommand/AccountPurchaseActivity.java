/*
 * Lists features that can be bought, grouped in an expandable list, and opens a purchase screen
 * for a feature that is not yet owned. Each resume builds a Play Billing client and asks the
 * account API for the feature list; ReceivedPurchasableFeatures then rebuilds the list from the
 * API's stored features and may auto-open a package named in the intent. The refresh button reads
 * the user's Play purchases and sends each one for server validation. It tracks outstanding
 * replies in m_countWaitPurchaseResponse, so the list is requested once more after the last
 * ReceivedValidateResponse. The billing connection is ended in onPause and onDestroy.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

///////////////////////////////////////////////////////////////////////////////
//
// AccountPurchaseActivity
//
/////////////////////////////////////////////////////////////////////////////// 
public class AccountPurchaseActivity extends PPE_Activity implements ExpandableListView.OnChildClickListener, android.view.View.OnClickListener { 

	
	private ExpandableListView list = null;
	private PriceListAdapter m_listAdapter = null;
	/**
	 * Filled from the intent extras "feature" and "year"; both must be non-null for
	 * ReceivedPurchasableFeatures to try an auto-open.
	 */
	private String m_preSelectedFeature = null;
	private String m_preSelectedYear = null; 
	/**
	 * Number of validation requests still awaiting a reply; set by RefreshPurchasesFromGooglePlay
	 * and decremented by ReceivedValidateResponse.
	 */
	protected int m_countWaitPurchaseResponse = 0;

	////////////////////////////////////////////////////////////////////////////	
	// create our main linear layout.. and set it up styles
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);   
		
		// set content view
		setContentView(R.layout.account_purchase);

		// read our bundle params
	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) { 
	    	m_preSelectedFeature = extras.getString("feature");
	    	m_preSelectedYear = extras.getString("year");
	    }
	    
	    // our listview has one group per feature with a list of package years under each group
		list = (ExpandableListView)findViewById(R.id.list);
		m_listAdapter = new PriceListAdapter(this);
	    list.setAdapter(m_listAdapter);
		list.setOnChildClickListener(this);
		
		// set up the "refresh Google Play" button
		Button b = (Button)findViewById(R.id.refresh_button);
		b.setOnClickListener(this);
		
		// wait text
		TextView tv_message = (TextView)findViewById(R.id.text_message);
		// Placeholder text that stays until Layout replaces it with the purchase message.
		tv_message.setText(R.string.account_purchase_wait);
		
		// create the billing library (a store variant has set its own)
		if(mBilling == null) mBilling = new MyBillingLibary();
		// The connection is set up asynchronously, so isBillingSupported returns false until the
		// client is ready, and taps made before then are ignored.
		mBilling.initialize();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// onDestroy()
	// 
	@Override
	public void onDestroy()
	{
		// cleanup
		super.onDestroy();
		// release nulls the client, so this call does nothing if onPause has already released it.
		mBilling.release();
	}

	
	////////////////////////////////////////////////////////////////////////////
	//
	// onResume()
	// 
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mBilling == null) mBilling = new MyBillingLibary();
		// A new client is needed on each resume because onPause ended the previous one and dropped
		// the reference.
		mBilling.initialize();

		// get new data from the server
		MainActivity.s_accountCallApi.ListPurchasableFeatures();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// onPause()
	// 
	@Override
	public void onPause()
	{
	    super.onPause();
	    
	    mBilling.release();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// ReceivedPurchasableFeatures()
	// 
	public void ReceivedPurchasableFeatures()
	{
		Layout();
		// The match is attempted only after Layout, because findFeature searches the adapter's
		// current contents.
		if(m_preSelectedFeature != null && m_preSelectedYear != null)
		{
			// Automatically open the preselected package, if possible. 
			PriceListAdapter.PriceInfo pi = findFeature(m_preSelectedFeature, m_preSelectedYear);
			if(pi != null)
			{
				featureSelected(pi); 
				// Cleared after the first match so that later list reloads, such as those after
				// validation, do not open the same package again.
				m_preSelectedFeature = null;
				m_preSelectedYear = null;
			}
			else
			{
				// If the requested package is not in the list, the user sees an error and this
				// screen closes.
				MainActivity.globalMainActivity.ShowAlertCallback("", "Error: The package requested is not available.");
				finish();
			}
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// ReceivedValidateResponse()
	// 
	public void ReceivedValidateResponse()
	{
		// Only the reply that brings the count to zero triggers a reload; for example, with 3
		// purchases sent, the counter goes 2, 1, 0 and the list is requested once.
		m_countWaitPurchaseResponse--; 
		if(m_countWaitPurchaseResponse == 0)
		{
			// get updated list from the server
			MainActivity.s_accountCallApi.ListPurchasableFeatures();
		}
	}
	

	////////////////////////////////////////////////////////////////////////////
	//
	// Layout()
	// 
	public void Layout()
	{
		TextView tv_message = (TextView)findViewById(R.id.text_message);
		tv_message.setText(R.string.account_purchase_message);
		
		// The returned Boolean decides whether every feature is listed or only those whose type is
		// "generic", compared without regard to case.
		boolean addAll = (Boolean)MainActivity.JniCall(66, null);
		
		// loop thru our list and add them to the format the price list likes
		m_listAdapter.clear();
		int count = MainActivity.s_accountCallApi.getPurchasableFeaturesCount();
		for(int i=0;i<count;++i)
		{
			AccountCallAPI.PurchasableFeature feature = MainActivity.s_accountCallApi.getPurchasableFeatureAtPosition(i);
			
			if (addAll || 
					feature.feature_type.equalsIgnoreCase("generic")
			)
			{
			
				// The last two adapter arguments are always opposites: true then false for an
				// owned feature, and false then true otherwise.
				boolean is_purchased = MainActivity.s_accountCallApi.getFeatureIsPurchased(feature.feature_type, feature.model_years);
				
				m_listAdapter.addPriceInfo(	feature.group_description,
											feature.feature_type,
											feature.model_years,
											feature.google_product_id,
											feature.description, 
											feature.retail_price,
											is_purchased,
											!is_purchased);
			}
		}
		m_listAdapter.notifyDataSetChanged();
		
		// expand first group
		if(m_listAdapter.getGroupCount() > 0) list.expandGroup(0);
		
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// RefreshPurchasesFromGooglePlay()
	// 
	private void RefreshPurchasesFromGooglePlay()
	{
		// Without a ready billing connection, the refresh does nothing and shows no message.
		if (mBilling.isBillingSupported() != true) return;
	
		// query purchases from Google Play and ask the server to validate each of them. 
		try
		{
			Purchase.PurchasesResult qpRes = mBilling.getPurchases();

			// Any response code other than OK also ends the refresh with no dialog.
			if(qpRes.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				List<Purchase> purchases = qpRes.getPurchasesList();
				// A null list with an OK code is treated as a failure and reported to the user.
				if (purchases == null)
				{
					// present the error dialog to the user 
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setMessage("Failed to get your purchase information from Google Play. Please try again."); 
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
							return;  
						} 
					});
					alertDialog.setTitle("ERROR");  
					alertDialog.show();	 				 
					return;
				}
				
				// track the number of requests waiting on the server to validate items
				m_countWaitPurchaseResponse = purchases.size();
				
				// loop thru our purchases and validate them on the server
				for (int i=0; i < purchases.size(); ++i)
				{
					// The purchase JSON and its signature are sent unchanged to the server for
					// validation.
					String originalJsonOriginal = purchases.get(i).getOriginalJson();
					String signature =  purchases.get(i).getSignature();

					// ask the server to validate the item
					MainActivity.globalMainActivity.ValidatePurchase(originalJsonOriginal, signature);
				}
				
				//if there was nothing to validate, we should refresh now
				if(m_countWaitPurchaseResponse == 0)
				{
					// get new data from the server
					MainActivity.s_accountCallApi.ListPurchasableFeatures();
				}
			}
		}
		catch(Exception e) 
		{ 
			// An exception from the query or from the validation calls is shown in an error dialog
			// rather than passed to the caller.
			e.printStackTrace();
			
			// present the error dialog to the user 
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage("Failed to gather your purchase information from Google Play. Please try again."); 
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
					return;  
				} 
			});
			alertDialog.setTitle("ERROR");  
			alertDialog.show();	  
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// findFeature()
	// 
	private PriceListAdapter.PriceInfo findFeature(String feature, String yearString) 
	{
		// Scans every child of every group and returns the first match, comparing both fields
		// without regard to case; for example, "GENERIC" with "2010-2012" matches a child stored
		// as "generic" with "2010-2012".
		for(int groupPosition=0; groupPosition<m_listAdapter.getGroupCount();groupPosition++) 
		{
			for(int childPosition=0; childPosition<m_listAdapter.getChildrenCount(groupPosition);childPosition++)
			{
				PriceListAdapter.PriceInfo pi = m_listAdapter.getChildPriceInfo(groupPosition, childPosition);
				if( pi.getFeatureType().equalsIgnoreCase(feature) &&
					pi.getModelYears().equalsIgnoreCase(yearString))
				{
					return pi;
				}
			}
		}
		return null;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// featureSelected()
	// 
	protected void featureSelected(PriceListAdapter.PriceInfo pi)
	{
		// The purchase screen opens only when billing is ready and the item is not owned;
		// otherwise the tap does nothing.
		if (mBilling.isBillingSupported() != true) return;
		
		// already purchased?
		if(pi.getIsPurchased() == true) return;
		
		// open the purchase screen for this item
		Intent i = new Intent(this, AccountPurchaseItemActivity.class);  					
		// The item's details travel as extras under these keys, so the receiving screen must read
		// the same names.
		i.putExtra("product_id", pi.getProductId());
		i.putExtra("feature_type", pi.getFeatureType());
		i.putExtra("is_purchased", pi.getIsPurchased());						
		i.putExtra("description", pi.getDescription());
		i.putExtra("price", pi.getPrice());
		startActivity(i);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	// OnChildClickListener
	///////////////////////////////////////////////////////////////////////////////////////
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
	{
		PriceListAdapter.PriceInfo pi = m_listAdapter.getChildPriceInfo(groupPosition, childPosition);
		featureSelected(pi);
		// Returning true tells the list the click was handled.
		return true; 
	}
    
	
	///////////////////////////////////////////////////////////////////////////////////////
	// onClick() refresh button
	///////////////////////////////////////////////////////////////////////////////////////
	 public void onClick(View v) 
	 {
	        // Views other than the refresh button are ignored even if they share this listener.
	        if (v.getId() == R.id.refresh_button) 
	        {
	        	RefreshPurchasesFromGooglePlay();
	        }
	 }
	 

	 // #########################
	 //##########################
	 // Start of Google Play billing code
	 //##########################
	 //##########################
		
	 protected MyBillingLibary mBilling; 
			 
	
	 ////////////////////////////////////////////////////////////////////////////
	 // 
	 // MyBillingLibary 
	 // 
	public class MyBillingLibary implements PurchasesUpdatedListener// Billing Library from Google Play 
	{
		/**
		 * Null before initialize and after release; isBillingSupported and release both check for
		 * this.
		 */
		private BillingClient billingClient = null;
	 
	 	/////////////////////////////////////////////////////////////////////////////
	 	//
	 	// initialize
	 	//
	 	public void initialize()
	 	{	
	 		// The Play Billing library's builder requires enablePendingPurchases before build, and
	 		// setListener routes purchase updates to onPurchasesUpdated.
	 		billingClient = BillingClient.newBuilder(AccountPurchaseActivity.this)
	 				.setListener(this).enablePendingPurchases().build();
	 		
	 		// Both callbacks are empty, so readiness is known only by polling isReady, as
	 		// isBillingSupported does.
	 		billingClient.startConnection(new BillingClientStateListener() {
         		@Override
         		public void onBillingSetupFinished(BillingResult billingResult) {
         			
         		}
         		@Override
         		public void onBillingServiceDisconnected() {
         			
         		}
         	});
	 	}
	 	
	 
	 	/////////////////////////////////////////////////////////////////////////////
	 	//
	 	// isBillingSupported 
	 	// return true if an active billing session is established
	 	// 
	 	public boolean isBillingSupported()
	 	{
	 		boolean result = false;
			try
			{
				if(billingClient == null) return false; 
	            result = billingClient.isReady();
			}
			catch(Exception e) 
			{          
				e.printStackTrace(); 
				// If the readiness check throws, the user is alerted and the method reports that
				// billing is not supported.
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "There was an error connecting to the Google Play app. Please try again."); 
				return false;          
			}
	            
			return result;
	 	}
	 
	 
	 	/////////////////////////////////////////////////////////////////////////////
	 	//
	 	// release 
	 	//    destroy the session 
	 	//
		public void release()
		{
			if (billingClient != null)
			{
				// The connection is ended, then the reference is dropped, so the next initialize
				// builds a new client.
				billingClient.endConnection();
				billingClient = null;
			}
		}
	
		Purchase.PurchasesResult getPurchases()
		{
			// Queries only in-app items, not subscriptions, and needs a non-null client; the
			// caller in this class checks isBillingSupported first.
			return billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		}

		/**
		 * Purchase updates are ignored here; within this class, purchases are sent for validation
		 * only from RefreshPurchasesFromGooglePlay.
		 */
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			
		}
	}
}
