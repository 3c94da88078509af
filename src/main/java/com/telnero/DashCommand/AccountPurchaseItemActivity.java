/*
 * Shows one purchasable in-app item, lists the vehicle parameters (PIDs) it unlocks, and runs the
 * purchase through the Google Play Billing Library. onCreate reads the item from the intent
 * extras, lays out the screen, and starts a billing connection that loads the item's SKU details
 * in the background. The Buy button may first show a warning, then checks the premium state
 * through native code and launches the billing flow; results come back in onPurchasesUpdated,
 * which acknowledges each purchase and passes it to MainActivity for server validation. A separate
 * path validates PIDs on the render thread and relays completion through a Handler that redraws
 * the PID list.
 */
package com.telnero.DashCommand;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountPurchaseItemActivity extends PPE_Activity implements android.view.View.OnClickListener
{
    /**
     * Created in onCreate only when still null, and released in onDestroy; every billing call in
     * this activity goes through it.
     */
    MyBillingLibary mBilling;
    
    String  m_productId;
    String  m_featureType;
    String  m_description;
    String  m_price;
    /**
     * Read from the extras but not used anywhere in this class.
     */
    boolean m_isPurchased;
    /**
     * Starts true, so the Buy button asks for confirmation first; it is cleared for the generic
     * device and whenever layoutPidList finds available PIDs to show.
     */
    boolean m_showPurchaseWarning = true;
  
    /**
     * These values match the Play Billing response codes, and showBillingError compares the raw
     * BillingResult code against them. Code 2 has no constant here, so showBillingError displays
     * nothing for it.
     */
    final int BILLING_RESPONSE_RESULT_OK                 = 0;
    final int BILLING_RESPONSE_RESULT_USER_CANCELED      = 1;
    final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE= 3;
    final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE   = 4;
    final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR    = 5;
    final int BILLING_RESPONSE_RESULT_ERROR              = 6;
    final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED     = 8;
    
    Button m_buttonBuy = null;
  
    /**
     * Moves the end of PID validation back onto the thread that built the handler.
     * onValidatePidsFinished may be called from another thread, and layoutPidList and the dialog
     * must only be touched from the UI thread.
     */
    private class PurchaseItemHandler extends Handler
    {
        public static final int HANDLER_VALIDATION_FINISHED = 1;
        
        @Override
        public void handleMessage(Message msg)
        {
            // Any other message code is ignored.
            if (msg.what == HANDLER_VALIDATION_FINISHED)
            {
                layoutPidList();
                hideBusyIndicator();
            }
        }
    };
    
    /**
     * Created in onCreate, on the UI thread, so its messages are handled there.
     */
    PurchaseItemHandler m_handler = null;
    /**
     * Set only by onValidatePidsFinished. layoutPidList uses it to choose between offering the
     * Validate button and reporting that validation found no PIDs.
     */
    boolean             m_didValidatePids = false;
    
    /**
     * Holds the most recent dialog from showBusyIndicator; hideBusyIndicator dismisses it but
     * leaves the reference set.
     */
    ProgressDialog m_busyDialog = null;
    
    PListAdapter m_listAdapter = null;  // The adapter for the list of product IDs.

    
    /**
     * Wraps one BillingClient for a single SKU. The expected order is initialize, then wait until
     * hasSkuDetails is true, then launchBillingFlow, and finally release. Purchase results come
     * back to this object through onPurchasesUpdated.
     */
    public class MyBillingLibary implements PurchasesUpdatedListener {
        /**
         * Null before initialize and after release; isBillingSupported depends on that.
         */
        private BillingClient billingClient = null;
        /**
         * Filled asynchronously by queryDetailsForSku and required by launchBillingFlow.
         */
        private SkuDetails itemSkuDetails = null;
        private String itemSku = null;


        /**
         * Builds the client with pending purchases enabled and this object as the purchase
         * listener, then connects asynchronously. The detail query is issued only from the setup
         * callback, so itemSkuDetails stays null until the connection is up and the query answers.
         */
        public void initialize( String sku )
        {
            billingClient = BillingClient.newBuilder(AccountPurchaseItemActivity.this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
    
            itemSku=sku;
    
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Queries even when the setup result is not OK; in that case the response is
                    // not OK either and the details stay unset. A disconnect does nothing, so no
                    // reconnect is tried.
                    queryDetailsForSku( itemSku );
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

        /**
         * Called by the billing library after a purchase flow. A null list means no purchases, and
         * the response code alone is reported; USER_CANCELED shows nothing. A non-OK code that
         * comes with a non-null list is ignored.
         */
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int resultCode = billingResult.getResponseCode();

            if ( purchases == null ) {
                showBillingError( resultCode );
                return;
            }
            if (resultCode == BillingClient.BillingResponseCode.OK) {

                for ( int i=0; i < purchases.size(); i++ ) {
                    String data = purchases.get(i).getOriginalJson();
                    String sign = purchases.get(i).getSignature();
                    // Always true at this point, since the enclosing branch already requires an OK
                    // response code.
                    if (resultCode == 0) {
                        // Server validation needs both the signed JSON and its signature. Stopping
                        // here also skips any later purchases in the same list.
                        if (data == null || sign == null) {
                            new AlertDialog.Builder(AccountPurchaseItemActivity.this).setMessage("Google Play sent back invalid information. Please try again. If the error persists, contact Northwind Gauges support.").setPositiveButton("OK", null).setTitle("Error").show();
                            return;
                        }

                        // The acknowledgement result is not checked; the empty listener only
                        // satisfies the API.
                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                                new AcknowledgePurchaseResponseListener() {
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    }
                                };
                        // Only completed purchases that are not yet acknowledged are acknowledged.
                        // Pending ones are still forwarded for validation below, because the
                        // forwarding does not depend on this check.
                        if ( purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchases.get(i).isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchases.get(i).getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }

                        //Send the data to the server for validation.
                        MainActivity.globalMainActivity.ValidatePurchase(data, sign);
                    } else {
                        showBillingError(resultCode);
                    }
                }

            }

        }

        /**
         * False before initialize, after release, or while the client is not connected. Any
         * exception is logged, reported to the user through MainActivity, and treated as
         * unsupported.
         */
        public boolean isBillingSupported()
        {
            try
            {
                if ( billingClient == null ) return false;

                return billingClient.isReady();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                MainActivity.globalMainActivity.ShowAlertCallback( "Error", "There was an error connecting to the Google Play app. Please try again." );
                return false;
            }
        }
        
        /**
         * False until the asynchronous detail query has matched itemSku, and again after release.
         */
        public boolean hasSkuDetails()
        {
            return itemSkuDetails != null;
        }

        /**
         * Ends the billing connection and clears the cached item.
         */
        public void release() {
    
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
    
            if ( itemSku != null ) {
                itemSku = null;
            }
    
            if ( itemSkuDetails != null ) {
                itemSkuDetails = null;
            }
        }
    
        /**
         * Returns the in-app purchases cached by the client. It needs a live client, so it must
         * not be called before initialize or after release.
         */
        Purchase.PurchasesResult getPurchases() {
            return billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        }
        
        /**
         * Requests the details of the given in-app item and caches them when they match the item being purchased.
         */
        void queryDetailsForSku(String sku) {
            
            // Asks for a single in-app SKU; subscriptions are not looked up.
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        public void onSkuDetailsResponse(BillingResult responseBillingResult, List<SkuDetails> skuDetailsList) {
    
                            int responseCode = responseBillingResult.getResponseCode();
                            // When the response is not OK or has no list, the cached details are
                            // left as they were.
                            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
    
                                for ( SkuDetails details : skuDetailsList ) {
                                    final String epsku = details.getSku();
                                    final String price = details.getPrice();
                                    // Only an exact, case-sensitive match with itemSku is kept.
                                    // The comparison uses the field, not the sku argument, and if
                                    // several entries match, the last one wins.
                                    if (epsku.compareTo(itemSku) == 0) {
                                        itemSkuDetails = details;
                                    }
    
                                }
    
                            }

                        }
                    });

        }
    
        /**
         * Opens the purchase UI for the cached details and returns the library's response code at
         * once. The purchase outcome arrives later in onPurchasesUpdated. initiatePurchase treats
         * any code other than 0 as failure.
         */
        int launchBillingFlow()
        {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(itemSkuDetails)
                    .build();
            
            BillingResult responseException = billingClient.launchBillingFlow(AccountPurchaseItemActivity.this, billingFlowParams);

            return responseException.getResponseCode();
        }
    }
  
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Expects product_id, feature_type, description and price as strings and is_purchased as a
        // boolean; a missing boolean reads as false.
        Bundle b = getIntent().getExtras();
        if ( b != null )
        {
            m_productId   = b.getString( "product_id" );
            m_featureType = b.getString( "feature_type" );
            m_isPurchased = b.getBoolean( "is_purchased" );
            m_description = b.getString( "description" );
            m_price       = b.getString( "price" );
        }
        
        // All four strings are required; if any is absent, the activity asks to be finished.
        if ( m_productId == null || m_featureType == null || m_description == null || m_price == null )
        {
            Log.v( "PPE", "Error: There was an internal error presenting this Activity." );
            finish();
        }
        
        // Set our custom view.
        setContentView( R.layout.account_purchase_item );
        
        // Look up the necessary controls.
        int        currentVehicleKey   = MainActivity.GetCurrentVehicleKey();
        TextView   itemTitle           = (TextView)findViewById( R.id.text_item_title );
        TextView   itemInfo            = (TextView)findViewById( R.id.text_item_information );
        TextView   itemPrice           = (TextView)findViewById( R.id.text_item_price );
        TextView   pidsSupported       = (TextView)findViewById( R.id.text_pids_supported );
        Button     validateButton      = (Button)  findViewById( R.id.button_validate_pids );
        m_buttonBuy                    = (Button)  findViewById( R.id.button_buy );
        // Both must exist before layoutPidList runs, since it fills m_listAdapter and
        // onValidatePidsFinished posts to m_handler.
        m_handler            = new PurchaseItemHandler();
        m_listAdapter        = new PListAdapter(this);
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter( m_listAdapter );
        
        // Display the information from the extras.
        itemTitle.setText( m_description );
        itemPrice.setText( m_price );
        
        // Lay out the screen.
        if ( m_featureType.equalsIgnoreCase( "generic" ) ) {
          
            // This is the generic device.
            String nameStr = (String)MainActivity.JniCall( 42, null );
            // For the generic device, no PID list is shown; the text combines the account username
            // with a string built around the native name value, used twice.
            String descriptionStr = getString(R.string.account);
            descriptionStr += ": "+MainActivity.s_accountCallApi.getUsername()+"\n\n";
            descriptionStr += getString( R.string.account_generic, nameStr, nameStr );
            pidsSupported.setText( descriptionStr );
            validateButton.setVisibility( View.GONE );
            
            // Set to false so that the generic device is bought without the confirmation dialog.
            m_showPurchaseWarning = false;
        }
        else
        {
            // This is an extended parameter set.
            String informationStr = getString( R.string.account_information_extended_parameters );
            // Only these two types get the extra hardware note, with the feature type inserted
            // between the two string resources.
            if ( m_featureType.equalsIgnoreCase( "Subaru" ) || m_featureType.equalsIgnoreCase( "Toyota" ) )
            {
                // Add some information for Subaru and Toyota vehicles regarding PIDs.
                informationStr += "\n\n";
                informationStr += getString( R.string.account_information_hardware_no_pids1 );
                informationStr += " "+m_featureType+" ";
                informationStr += getString( R.string.account_information_hardware_no_pids2 );
            }
            itemInfo.setText( informationStr );
            itemInfo.setBackgroundColor( 0xff222222 ); // ARGB, very dark gray.
    
            // MainActivity reports -1 when no vehicle is selected; PIDs cannot be listed or
            // validated then.
            if ( currentVehicleKey == -1 ) {
                pidsSupported.setText( R.string.account_no_vehicle_selected );
                validateButton.setVisibility( View.GONE );
            }
            else {
                // Get the actual list of PIDs supported. This method does the layout itself since it is also called after the PIDs are validated.
                layoutPidList();
            }
        }

        m_buttonBuy.setOnClickListener(this);

        // Details load asynchronously after the screen is laid out. Until they arrive,
        // hasSkuDetails() is false. A store variant has set its own library.
        if ( mBilling == null ) mBilling = new MyBillingLibary();
        // Starts the connection last, so the screen is already laid out when details arrive. Until
        // they do, a Buy tap reaches launchBillingFlow without cached details.
        mBilling.initialize(m_productId);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Ends the billing connection so the client does not outlive the activity.
        mBilling.release();
    }

    /**
     * Joins year, make, model and engine of the current vehicle with single spaces, for example
     * "2015 Make Model Engine".
     */
    private String getVehicleDescription()
    {
        String description;
        
        int    vehicleKey   = MainActivity.GetCurrentVehicleKey();
        String year         = MainActivity.GetVehicleYear( vehicleKey );
        String make         = MainActivity.GetVehicleMake( vehicleKey );
        String model        = MainActivity.GetVehicleModel( vehicleKey );
        String engine       = MainActivity.GetVehicleType( vehicleKey );
        description = year+" "+make+" "+model+" "+engine;
        return description;
    }
    
    /**
     * Rebuilds the adapter from getPidList and chooses one of three displays. An empty list means
     * the vehicle has no PIDs of this type, so the wrong-vehicle text is shown. A non-empty list
     * with none available offers validation, or, once validation has run, says none were found.
     * Otherwise the available PIDs are listed. Only available PIDs enter the adapter, so its count
     * can be zero while pidList is not. Called from onCreate and again from the handler after
     * validation.
     */
    private void layoutPidList()
    {
        ArrayList<PidInfo> pidList;
        
        // Get the actual list of PIDs supported.
        pidList = getPidList();
  
        // Do the layout. Set up the list view.
        m_listAdapter.Clear();  // Remove all items from the list.
        // Each row shows the PID with its units as the title and the PID's name below; the 3 is
        // passed on to PListItem unchanged.
        for ( int i = 0; i < pidList.size(); i++ )
        {
            PidInfo pid = pidList.get( i );
            if ( pid.available )
            {
                // The PID is available. Add it to the list.
                m_listAdapter.addItem( new PListItem( 3, pid.PID+" "+pid.unitsStr, pid.PID_name ) );
            }
        }
        
        TextView pidsSupported       = (TextView)findViewById( R.id.text_pids_supported );
        Button   validateButton      = (Button)findViewById( R.id.button_validate_pids );
        ListView listView            = (ListView)findViewById( R.id.list );
        
        // Set the visibility to gone while we determine what, if anything, should be displayed.
        validateButton.setVisibility( View.GONE );
        listView.setVisibility( View.GONE );
        
        // Both views were hidden above, so each branch only turns on what it needs.
        if ( pidList.size() == 0 )
        {
            // The user selected the wrong vehicle.
            String nameStr = (String)MainActivity.JniCall( 42, null );
            pidsSupported.setText( getString( R.string.account_no_pids_supported ) + "\n" + getVehicleDescription() + "\n\n" + getString( R.string.account_wrong_vehicle_name, nameStr ) );
        }
        else if ( m_listAdapter.getCount() == 0 )
        {
            // The user selected the correct vehicle, but none of the PIDs are available.
            if ( m_didValidatePids == false )
            {
                // The PIDs have not been validated yet. Show the Validate Now button.
                validateButton.setVisibility( View.VISIBLE );
                validateButton.setOnClickListener( this );
    
                pidsSupported.setText( getString( R.string.account_no_pids_supported ) + "\n" + getVehicleDescription() + "\n\n" + getString( R.string.account_validate_pids ) );
            }
            else
            {
                // The user selected the correct vehicle, validated the PIDs, but no PIDs were found.
                pidsSupported.setText( getString( R.string.account_no_pids_supported ) + "\n" + getVehicleDescription() );
            }
        }
        else
        {
            // The user selected the correct vehicle, has validated the PIDs, and there are PIDs. Just show them.
            pidsSupported.setText( getString( R.string.account_pids_supported ) + "\n" + getVehicleDescription() );
            listView.setVisibility( View.VISIBLE );
            // Once supported PIDs are listed, buying no longer asks for confirmation.
            m_showPurchaseWarning = false;
        }
        
        // The adapter was cleared and refilled above, so the list must be told to redraw.
        m_listAdapter.notifyDataSetChanged();
    }
    
    /**
     * Only schedules the work; the caller shows the busy dialog, and the layout is refreshed when
     * onValidatePidsFinished arrives.
     */
    private void validatePids()
    {
        // Schedule the PID validation for the current vehicle; onValidatePidsFinished() is called when it completes.
        int vehicleKey = MainActivity.GetCurrentVehicleKey();
        // Runs on the render thread with the vehicle key and false as arguments, so it does not
        // block the UI thread.
        MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( 105, new Object[]{vehicleKey, false} );
    }
  
    /**
     * @return the PIDs belonging to this feature type, sorted by PID.
     */
    private ArrayList<PidInfo> getPidList()
    {
        // Parses every PID from MainActivity's PID string, keeps those whose PID begins with this
        // feature's prefix, and returns them in ascending order.
        ArrayList<PidInfo> pidList;
        PidInfo[] pidArray;
        
        pidList = new ArrayList<PidInfo>();
        pidArray = PidInfo.PidInfoCreator( MainActivity.GetPidString() );
        
        // The featureType is really the device type.
        String amendedFeatureType;
        // The prefix is the feature type itself, except that these two names map to other
        // prefixes. The prefix match ignores case.
        if ( m_featureType.equalsIgnoreCase( "Generic" ) )
        {
            // Generic OBD2 PIDs use the SAE prefix.
            amendedFeatureType = "SAE";
        }
        else if ( m_featureType.equalsIgnoreCase( "Chrylser" ) )
        {
            amendedFeatureType = "FCA";
        }
        else
        {
            amendedFeatureType = m_featureType;
        }
      
        // A PID shorter than the prefix is skipped before substring is called, so substring cannot
        // run past its end. With prefix "SAE", the PID "SA" is skipped, and "sae1" matches.
        int substrLimit = amendedFeatureType.length();
        for ( int pidIndex = 0; pidIndex < pidArray.length; pidIndex++ )
        {
            // A PID belongs to this feature if its name starts with the feature type's prefix.
            if ( pidArray[pidIndex].PID.length() >= substrLimit && amendedFeatureType.equalsIgnoreCase( pidArray[pidIndex].PID.substring( 0, substrLimit ) ) )
            {
                // It has a match for this feature type.
                // Sort the PIDs as they are added.
                boolean added = false;
                // Insertion sort by plain String.compareTo: the new PID goes in front of the first
                // entry that compares larger. Inserting "SAE2" into [SAE1, SAE3] stops at index 1
                // and gives [SAE1, SAE2, SAE3]. Equal PIDs are never larger, so a duplicate goes
                // after the earlier copy.
                for ( int i=0; i<pidList.size(); i++ )
                {
                    // Is the current item larger than the PID? If so, insert the PID at this index. Otherwise keep searching.
                    if ( pidList.get( i ).PID.compareTo( pidArray[pidIndex].PID ) > 0 )
                    {
                        // It is larger than an insert point. Insert the PID at this index.
                        pidList.add( i, pidArray[pidIndex] );
                        added = true;
                        break;
                    }
                }
                // No entry was larger, so this PID is the largest so far, or the list was empty.
                if ( added == false )
                {
                    // We didn't find an index larger than it, so it must go on the end.
                    pidList.add( pidArray[pidIndex] );
                }
            }
        }
        
        return pidList;
    }
    
    /**
     * Not cancelable, so the user cannot leave the dialog before the handler dismisses it.
     */
    private void showBusyIndicator()
    {
        m_busyDialog = new ProgressDialog(this);
        m_busyDialog.setCancelable(false);
        m_busyDialog.setMessage( "Validating PIDs..." );
        m_busyDialog.show();
    }
    
    /**
     * Dismisses the latest dialog when one was ever shown; the reference is kept afterwards.
     */
    private void hideBusyIndicator()
    {
        if ( m_busyDialog != null )
        {
            m_busyDialog.dismiss();
        }
    }
    
    /**
     * A buyer who has not bought the main app cannot buy anything except the generic item. The
     * check is case-sensitive, so only feature type "Generic" exactly is exempt.
     */
    private void initiatePurchase()
    {
        // Unless this is the generic device, make sure the user has purchased DashCommand.
        Object e = MainActivity.JniCall( 66, null );
        
        // The native call must return a Boolean here, because the cast unboxes it.
        boolean purchasedPremium = (boolean)e;
        if ( purchasedPremium == false && !m_featureType.equals( "Generic" ) )
        {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "You must purchase DashCommand before you can purchase this item." ).setPositiveButton("OK", null).setTitle("").show();
            return;
        }
  
        // Not used after this assignment; the SKU comes from the details cached in mBilling.
        String amendedSku = m_productId;

        // A zero return means only that the purchase UI opened; the result arrives later in
        // onPurchasesUpdated.
        int res = mBilling.launchBillingFlow();

        if ( res != 0 )
        {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Failed to initiate purchase, please try again." ).setPositiveButton("OK", null).setTitle("ERROR").show();
            return;
        }
    
    }
    
    /**
     * When the warning is pending, the purchase starts only after the user taps Yes; Cancel simply
     * closes the dialog.
     */
    private void buyButtonPressed()
    {
        if ( m_showPurchaseWarning )
        {
            String nameStr = (String)MainActivity.JniCall( 42, null );
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( getString( R.string.account_warning_before_purchase, nameStr ) ).setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    initiatePurchase();
                }
            }).setNegativeButton("Cancel", null).setTitle( getString( R.string.warning ) ).show();
        }
        else
        {
            initiatePurchase();
        }
    }
    
    /**
     * This function is invoked by the MainActivity when the validation request has completed.
     */
    public void onValidatePidsFinished()
    {
        // Set before posting, so the handler's layoutPidList takes the validated branch.
        m_didValidatePids = true;
        // May be called off the UI thread; the handler performs the layout and dismisses the
        // dialog on its own thread.
        m_handler.sendEmptyMessage( PurchaseItemHandler.HANDLER_VALIDATION_FINISHED );
    }
    
    /**
     * Called when a purchase has been validated on the server.
     */
    public void onPurchaseValidated()
    {
        // Closes the activity only when the user taps OK.
        new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Item purchased." ).setPositiveButton( "OK", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                finish();
            }
        }).setTitle( "Done" ).show();
    }

    /** Called when the user taps a button. */
    public void onClick(View view)
    {
        // The validate button gets this listener only in layoutPidList, when it offers validation.
        if ( view.getId() == R.id.button_validate_pids )
        {
            // The request is scheduled first, then the blocking dialog is shown until the handler
            // dismisses it.
            validatePids();
            showBusyIndicator();
        }
        else if ( view.getId() == R.id.button_buy )
        {
            buyButtonPressed();
        }
    }

    /**
     * Shows one alert for each known failure code. USER_CANCELED and any code without a branch,
     * including 0 and 2, show nothing.
     */
    private void showBillingError(int billingResponse){
        if ( billingResponse == BILLING_RESPONSE_RESULT_USER_CANCELED ) {
            // Nothing to display.
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to purchase item. Your version of DashCommand may be incorrect." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to purchase item. Billing is not available." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to purchase item. This item is not available." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_ERROR ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to purchase item. Please try again." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to purchase item. This item has already been purchased on your Google Play account. You might be logged into DashCommand as the incorrect user." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
        else if ( billingResponse == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED ) {
            new AlertDialog.Builder( AccountPurchaseItemActivity.this ).setMessage( "Unable to consume item. This item must be purchased before it can be consumed." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
    }
  
}
