/*
 * Lets the user type a 17-character VIN, asks the shared InnovaAccountClient to decode it, and
 * returns the decoded vehicle to the calling activity. onCreate wires the footer buttons and
 * pre-fills the field from an optional "VIN" extra. onClick checks the length and starts the
 * server call with this activity as delegate. innovaServerDidRespond either turns the JSON reply
 * into result extras and finishes, or shows an error and stays open; Cancel finishes with
 * RESULT_CANCELED.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterVinActivity extends PPE_Activity implements View.OnClickListener, InnovaAccountClient.InnovaAccountClientDelegate
{
	/**
	 * Request code passed with the camera intent to startActivityForResult.
	 */
	private static final int SELECT_IMAGE = 0;
	/**
	 * Replacement view ids that onCreate gives the footer buttons; onClick compares against these
	 * values, not the layout's R.id values.
	 */
	private static int ID_OK = 10;
	private static int ID_CANCEL = 11;
	private static int ID_SCAN_VIN = 12;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView (R.layout.enter_vin);
		
		Button okButton = (Button) findViewById( R.id.footer_button1 );
		// The layout id is overwritten here, so from now on this button is matched only by ID_OK.
		okButton.setId( ID_OK );
		okButton.setOnClickListener( this );
		
		Button cancelButton = (Button) findViewById( R.id.footer_button2 );
		cancelButton.setId( ID_CANCEL );
		cancelButton.setOnClickListener( this );
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		ImageView vinImage = (ImageView) findViewById( R.id.vin_image );
		// The image takes half the display height; for example, a 1920-pixel-tall display gives
		// 960 pixels.
		vinImage.getLayoutParams().height = display.getHeight() / 2;
		
		// Extras are optional: without them, or without a "VIN" string, the field keeps its layout
		// default.
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			EditText vinField = (EditText) findViewById( R.id.edittext_vin );
			String strVin = extras.getString( "VIN" );
			if( strVin != null )
			{
				vinField.setText( strVin );
			}
		}
	}
	
	@Override
	public void onClick( View v )
	{
		if( v.getId() == ID_OK )
		{       
	        EditText vinField = (EditText) findViewById( R.id.edittext_vin );
	        String strVIN = vinField.getText().toString();
	        
	        // Only the length is checked, so any 17 characters pass; a 16-character entry shows
	        // the error dialog and sends no request.
	        if( strVIN.length() != 17 )
	        {
	        	// The dialog is built on MainActivity.currentActivity rather than on this
	        	// activity.
	        	AlertDialog dialog = new AlertDialog.Builder( MainActivity.currentActivity ).create();
	    	    dialog.setTitle( "Error" );
	    	    dialog.setMessage( "The VIN must have 17 digits." );
	    	    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) {
	    	            dialog.cancel();
	    	        }
	    	    });
	    	    dialog.show();
	        }
	        else
	        {
	        	// The delegate and display activity are set before the call so that the reply
	        	// comes back to innovaServerDidRespond below.
	        	InnovaAccountClient.sharedInstance().setDelegate( this );
	        	InnovaAccountClient.sharedInstance().setDisplayActivity( this );
	        	InnovaAccountClient.sharedInstance().callGetVehicleByVIN( strVIN );
	        }
		}
		
		if( v.getId() == ID_CANCEL )
		{
			// The result intent carries no extras, so the caller sees only RESULT_CANCELED.
			Intent resultIntent = new Intent();
			setResult( Activity.RESULT_CANCELED, resultIntent );
	        finish();
		}
		
		if( v.getId() == ID_SCAN_VIN )
		{
			new ScanVinThread().start();
		}
	}
	
	/**
	 * Opens the platform image-capture screen with request code SELECT_IMAGE; if no app handles
	 * that intent, it shows an error dialog instead.
	 */
	public class ScanVinThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE" );
				startActivityForResult( intent, SELECT_IMAGE );
			}
			catch( ActivityNotFoundException exc )
			{
				AlertDialog dialog = new AlertDialog.Builder( MainActivity.currentActivity ).create();
			    dialog.setTitle( "Error" );
			    dialog.setMessage( "Unable to launch the scanner. Your Android device does not support this function." );
			    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick( DialogInterface dialog, int which ) {
			        	dialog.cancel();
			        }
			    });
			    dialog.show();
			}
		}
	}
	
	@Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		super.onActivityResult( requestCode, resultCode, data );
    }
	
	@Override
	public void innovaServerDidRespond( int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray )
	{
		// Response to the get-vehicle-by-VIN call
		if( function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_BY_VIN )
		{
			// These defaults mark a field as missing: year 0 and null strings fail the check
			// below.
			int year = 0;
			String vin = null;
			String make = null;
			String model = null;
			String type = null;
			String imageUrl = null;
			
			if( jsonResponseObject != null )
			{
				// getInt and getString throw on the first absent key, so every field after it
				// keeps its default; for example, a reply without "Make" keeps vin set but leaves
				// make, model, type and imageUrl null, which leads to the error dialog.
				try
				{
					year = jsonResponseObject.getInt( "Year" );
					vin = jsonResponseObject.getString( "VIN" );
					make = jsonResponseObject.getString( "Make" );
					model = jsonResponseObject.getString( "Model" );
					type = jsonResponseObject.getString( "EngineType" );
					imageUrl = jsonResponseObject.getString( "ImageURL" );
				}
				catch( JSONException exc )
				{
					// Do nothing
				}
			}
			
			// ImageURL is not required here; it is passed on as read, possibly null.
			if( vin != null && year != 0 && make != null && model != null && type != null )
			{
				Intent resultIntent = new Intent();
				// The extras keys match the JSON keys, so the caller reads "Year", "VIN", "Make",
				// "Model", "EngineType" and "ImageURL".
				resultIntent.putExtra( "Year", year );
				resultIntent.putExtra( "VIN", vin );
				resultIntent.putExtra( "Make", make );
				resultIntent.putExtra( "Model", model );
				resultIntent.putExtra( "EngineType", type );
				resultIntent.putExtra( "ImageURL", imageUrl );
				
				setResult( Activity.RESULT_OK, resultIntent );
		        finish();
			}
			else
			{
				// With a null listener, OK only dismisses the dialog and leaves the activity open
				// for another try.
				new AlertDialog.Builder( this )
		        .setMessage( "This VIN could not be decoded. Please check your VIN and try again." )
		        .setPositiveButton( "OK", null )
		        .setTitle( "Error" )
                .create().show();
			}
		}
	}
	
	@Override
	public void innovaServerDidError( int function )
	{
		
	}
}
