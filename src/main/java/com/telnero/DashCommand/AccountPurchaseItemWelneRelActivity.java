package com.telnero.DashCommand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnerel.sam.manager.inapp.InAppHelper;
import com.welnerel.sam.manager.inapp.ListResult;
import com.welnerel.sam.manager.inapp.Purchase;
import com.welnerel.sam.manager.inapp.PurchasesListResult;

import java.util.ArrayList;

/**
 * One item of the SAM store (label type 4). Buy starts the store's purchase; once the store reports
 * it, the purchase is sent to the server, and only the server's validation unlocks it.
 */
public class AccountPurchaseItemWelneRelActivity extends PPE_Activity implements android.view.View.OnClickListener, InAppHelper.InAppHelperCallback
{
    InAppHelper m_inAppHelper;
    
    String  m_productId;
    String  m_featureType;
    String  m_description;
    String  m_price;
    boolean m_isPurchased;
    boolean m_showPurchaseWarning = true;
    
    Button m_buttonBuy = null;
  
    /**
     * Created in onCreate, so this handler runs on the main thread. onValidatePidsFinished posts
     * to it, and the list layout and dialog dismissal then run on that thread.
     */
    private class PurchaseItemHandler extends Handler
    {
        public static final int HANDLER_VALIDATION_FINISHED = 1;
        
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == HANDLER_VALIDATION_FINISHED)
            {
                layoutPidList();
                hideBusyIndicator();
            }
        }
    };
    
    PurchaseItemHandler m_handler = null;
    boolean             m_didValidatePids = false;
    
    ProgressDialog m_busyDialog = null;
    
    PListAdapter m_listAdapter = null;  // The adapter for the list of product IDs.

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // product_id, feature_type, description and price must all be present. is_purchased is
        // false when absent.
        Bundle b = getIntent().getExtras();
        if ( b != null )
        {
            m_productId   = b.getString( "product_id" );
            m_featureType = b.getString( "feature_type" );
            m_isPurchased = b.getBoolean( "is_purchased" );
            m_description = b.getString( "description" );
            m_price       = b.getString( "price" );
        }
        
        if ( m_productId == null || m_featureType == null || m_description == null || m_price == null )
        {
            Log.v( "PPE", "Error: There was an internal error presenting this Activity." );
            finish();
            return;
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
            String descriptionStr = getString(R.string.account);
            descriptionStr += ": "+MainActivity.s_accountCallApi.getUsername()+"\n\n";
            descriptionStr += getString( R.string.account_generic, nameStr, nameStr );
            pidsSupported.setText( descriptionStr );
            validateButton.setVisibility( View.GONE );
            
            m_showPurchaseWarning = false;
        }
        else
        {
            // This is an extended parameter set.
            String informationStr = getString( R.string.account_information_extended_parameters );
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
    
            // A key of -1 means no vehicle is selected, so no PID list is built.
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

        // Bind the SAM store. Until it is ready, Buy cannot start a purchase.
        m_inAppHelper = new InAppHelper().create(this, this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Unbinds the store so the connection does not outlive the activity.
        if ( m_inAppHelper != null )
        {
            m_inAppHelper.destroy();
        }
    }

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
     * Called from onCreate and again through the handler after validation. Three outcomes: no PIDs
     * of this type for the vehicle, matching PIDs with none available, or some available PIDs that
     * are listed.
     */
    private void layoutPidList()
    {
        ArrayList<PidInfo> pidList;
        
        // Get the actual list of PIDs supported.
        pidList = getPidList();
  
        // Do the layout. Set up the list view.
        m_listAdapter.Clear();  // Remove all items from the list.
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
            // Once PIDs are listed, the purchase goes ahead without the warning dialog.
            m_showPurchaseWarning = false;
        }
        
        m_listAdapter.notifyDataSetChanged();
    }
    
    private void validatePids()
    {
        // Schedule the PID validation for the current vehicle; onValidatePidsFinished() is called when it completes.
        int vehicleKey = MainActivity.GetCurrentVehicleKey();
        MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( 105, new Object[]{vehicleKey, false} );
    }
  
    /**
     * @return the PIDs belonging to this feature type, sorted by PID.
     */
    private ArrayList<PidInfo> getPidList()
    {
        ArrayList<PidInfo> pidList;
        PidInfo[] pidArray;
        
        pidList = new ArrayList<PidInfo>();
        pidArray = PidInfo.PidInfoCreator( MainActivity.GetPidString() );
        
        // The featureType is really the device type.
        String amendedFeatureType;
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
      
        // The length check keeps substring from throwing on PIDs shorter than the prefix.
        int substrLimit = amendedFeatureType.length();
        for ( int pidIndex = 0; pidIndex < pidArray.length; pidIndex++ )
        {
            // A PID belongs to this feature if its name starts with the feature type's prefix.
            if ( pidArray[pidIndex].PID.length() >= substrLimit && amendedFeatureType.equalsIgnoreCase( pidArray[pidIndex].PID.substring( 0, substrLimit ) ) )
            {
                // Sort the PIDs as they are added.
                boolean added = false;
                for ( int i=0; i<pidList.size(); i++ )
                {
                    if ( pidList.get( i ).PID.compareTo( pidArray[pidIndex].PID ) > 0 )
                    {
                        pidList.add( i, pidArray[pidIndex] );
                        added = true;
                        break;
                    }
                }
                if ( added == false )
                {
                    pidList.add( pidArray[pidIndex] );
                }
            }
        }
        
        return pidList;
    }
    
    /**
     * Not cancelable, so the user stays on this screen while validation runs. hideBusyIndicator
     * dismisses it when the handler message arrives.
     */
    private void showBusyIndicator()
    {
        m_busyDialog = new ProgressDialog(this);
        m_busyDialog.setCancelable(false);
        m_busyDialog.setMessage( "Validating PIDs..." );
        m_busyDialog.show();
    }
    
    private void hideBusyIndicator()
    {
        if ( m_busyDialog != null )
        {
            m_busyDialog.dismiss();
        }
    }
    
    private void initiatePurchase()
    {
        // Unless this is the generic device, make sure the user has purchased DashCommand.
        Object e = MainActivity.JniCall( 66, null );
        
        boolean purchasedPremium = (boolean)e;
        if ( purchasedPremium == false && !m_featureType.equals( "Generic" ) )
        {
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( "You must purchase DashCommand before you can purchase this item." ).setPositiveButton("OK", null).setTitle("").show();
            return;
        }

        if ( m_inAppHelper.isIapReady() == false )
        {
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( "Failed to initiate purchase, please try again." ).setPositiveButton("OK", null).setTitle("ERROR").show();
            return;
        }

        // The account name travels with the purchase; the outcome arrives in onActivityResult.
        m_inAppHelper.purchase( MainActivity.s_accountCallApi.getUsername(), m_productId );
    }
    
    private void buyButtonPressed()
    {
        // Shown unless this is the generic device or PIDs are already listed. Yes proceeds to the
        // purchase; Cancel does nothing.
        if ( m_showPurchaseWarning )
        {
            String nameStr = (String)MainActivity.JniCall( 42, null );
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( getString( R.string.account_warning_before_purchase, nameStr ) ).setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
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
    
    /**
     * This function is invoked by the MainActivity when the validation request has completed.
     */
    public void onValidatePidsFinished()
    {
        // Set before posting, so layoutPidList sees the flag when the message is handled.
        m_didValidatePids = true;
        m_handler.sendEmptyMessage( PurchaseItemHandler.HANDLER_VALIDATION_FINISHED );
    }
    
    /**
     * Called when a purchase has been validated on the server.
     */
    public void onPurchaseValidated()
    {
        new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( "Item purchased." ).setPositiveButton( "OK", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                finish();
            }
        }).setTitle( "Done" ).show();
    }

    /** Called when the user taps a button. */
    public void onClick(View view)
    {
        if ( view.getId() == R.id.button_validate_pids )
        {
            validatePids();
            showBusyIndicator();
        }
        else if ( view.getId() == R.id.button_buy )
        {
            buyButtonPressed();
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
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage("The store sent back invalid information. Please try again. If the error persists, contact Northwind Gauges support.").setPositiveButton("OK", null).setTitle("Error").show();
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
        if ( error == InAppHelper.IapError.PURCHASE )
        {
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( "Failed to initiate purchase, please try again." ).setPositiveButton("OK", null).setTitle("ERROR").show();
        }
        else
        {
            new AlertDialog.Builder( AccountPurchaseItemWelneRelActivity.this ).setMessage( "Unable to purchase item. Please try again." ).setPositiveButton("OK", null).setTitle("Error").show();
        }
    }
}
