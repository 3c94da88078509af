package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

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
// Purchases only count once the server has validated them.
//
/////////////////////////////////////////////////////////////////////////////// 
public class AccountPurchaseWelneRelActivity extends PPE_Activity implements ExpandableListView.OnChildClickListener, android.view.View.OnClickListener, InAppHelper.InAppHelperCallback { 

	/**
	 * The SAM product type of the app's in-app items.
	 */
	static final String SAM_PRODUCT_TYPE = "inapp";
	
	private ExpandableListView list = null;
	private PriceListAdapter m_listAdapter = null;
	private String m_preSelectedFeature = null;
	private String m_preSelectedYear = null; 
	/**
	 * Counts server validation requests still outstanding. The feature list is refetched once,
	 * when this reaches zero.
	 */
	private int m_countWaitPurchaseResponse = 0;
	
	private InAppHelper m_inAppHelper = null;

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
		
		// set up the "refresh" button
		Button b = (Button)findViewById(R.id.refresh_button);
		b.setOnClickListener(this);
		
		// wait text
		TextView tv_message = (TextView)findViewById(R.id.text_message);
		tv_message.setText(R.string.account_purchase_wait);
		
		// bind the SAM store; without it (or with a version too old) the helper tells the user
		m_inAppHelper = new InAppHelper().create(this, this);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// onDestroy()
	// 
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_inAppHelper.destroy();
	}

	
	////////////////////////////////////////////////////////////////////////////
	//
	// onResume()
	// 
	@Override
	public void onResume()
	{
		super.onResume();
		
		// get new data from the server
		MainActivity.s_accountCallApi.ListPurchasableFeatures();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// ReceivedPurchasableFeatures()
	// 
	public void ReceivedPurchasableFeatures()
	{
		Layout();
		// The preselection is applied at most once. With no match, the screen shows an error
		// and closes.
		if(m_preSelectedFeature != null && m_preSelectedYear != null)
		{
			// Automatically open the preselected package, if possible. 
			PriceListAdapter.PriceInfo pi = findFeature(m_preSelectedFeature, m_preSelectedYear);
			if(pi != null)
			{
				featureSelected(pi); 
				m_preSelectedFeature = null;
				m_preSelectedYear = null;
			}
			else
			{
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
		// Each validation response decrements the count, and only the last one triggers a refresh.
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
		
		// Unless licensed, only features whose type equals "generic", ignoring case, are listed.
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
	// RefreshPurchasesFromStore()
	// 
	private void RefreshPurchasesFromStore()
	{
		// Returns silently while the store is not bound.
		if (m_inAppHelper.isIapReady() != true) return;
	
		// the purchases arrive in onPurchasesLoaded
		m_inAppHelper.loadPurchases(SAM_PRODUCT_TYPE);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// findFeature()
	// 
	private PriceListAdapter.PriceInfo findFeature(String feature, String yearString) 
	{
		// The first match wins. Feature type and model years are both compared ignoring case.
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
	private void featureSelected(PriceListAdapter.PriceInfo pi)
	{
		// Does nothing when the store is not bound or the item is already owned.
		if (m_inAppHelper.isIapReady() != true) return;
		
		// already purchased?
		if(pi.getIsPurchased() == true) return;
		
		// open the purchase screen for this item
		Intent i = new Intent(this, AccountPurchaseItemWelneRelActivity.class);  					
		i.putExtra("product_id", pi.getProductId());
		i.putExtra("feature_type", pi.getFeatureType());
		i.putExtra("is_purchased", pi.getIsPurchased());						
		i.putExtra("description", pi.getDescription());
		i.putExtra("price", pi.getPrice());
		startActivity(i);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// showStoreError()
	// 
	private void showStoreError(String message)
	{
		// present the error dialog to the user 
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(message); 
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				return;  
			} 
		});
		alertDialog.setTitle("ERROR");  
		alertDialog.show();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	// OnChildClickListener
	///////////////////////////////////////////////////////////////////////////////////////
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
	{
		PriceListAdapter.PriceInfo pi = m_listAdapter.getChildPriceInfo(groupPosition, childPosition);
		featureSelected(pi);
		// Returning true marks the click as handled.
		return true; 
	}
    
	
	///////////////////////////////////////////////////////////////////////////////////////
	// onClick() refresh button
	///////////////////////////////////////////////////////////////////////////////////////
	 public void onClick(View v) 
	 {
	        if (v.getId() == R.id.refresh_button) 
	        {
	        	RefreshPurchasesFromStore();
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
		for (int i=0; i < result.purchaseData.size(); ++i)
		{
			Purchase purchase = result.purchaseData.get(i);
			String signature = result.getSignatureFor(purchase.iapId);

			// ask the server to validate the item
			MainActivity.s_accountCallApi.ValidateWelneRelPurchase(purchase.toString(), signature);
		}
		
		//if there was nothing to validate, we should refresh now
		if(m_countWaitPurchaseResponse == 0)
		{
			// get new data from the server
			MainActivity.s_accountCallApi.ListPurchasableFeatures();
		}
	}

	public void onPurchaseConsumed(int result)
	{
	}

	public void onIapError(InAppHelper.IapError error)
	{
		showStoreError("Failed to gather your purchase information from the store. Please try again.");
	}
}
