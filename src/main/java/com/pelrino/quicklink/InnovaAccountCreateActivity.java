/*
 * Registers a new account through the shared InnovaAccountClient. The first tap on the create
 * button leads through a terms dialog and then an EULA dialog, whose texts come from
 * MainActivity.JniCall. Accepting the EULA sets a flag and submits, and later taps submit
 * directly. Submission checks the form locally, then makes this activity the client's delegate and
 * display activity. A 201 reply shows a confirmation whose dismissal finishes the activity, and
 * onPause clears the client's references once the activity is finishing.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class InnovaAccountCreateActivity extends Activity implements View.OnClickListener, InnovaAccountClient.InnovaAccountClientDelegate
{
	/**
	 * Set only by the EULA "Yes" button; declining leaves it false, so the next tap shows both
	 * dialogs again.
	 */
	private boolean m_didAcceptEula = false;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.innova_account_create );
		
		Button createButton = (Button)  findViewById( R.id.button_create_account );
		createButton.setOnClickListener( this );
	}

	@Override
	protected void onPause( )
	{
		super.onPause( );
		
		// The client's references are cleared only when the activity is going away for good; a
		// pause that does not finish leaves them in place.
		if( isFinishing( ) )
		{
			InnovaAccountClient.sharedInstance( ).setDisplayActivity( null );
			InnovaAccountClient.sharedInstance( ).setDelegate( null );
		}
	}
	
	private boolean validateEmail( String email )
	{
		int atpos = email.indexOf( "@" );
        int dotpos = email.lastIndexOf( "." );
        
        boolean oFinalVerificationResult = true;
        
        if( atpos < 1 || ( dotpos - atpos < 2 ) || dotpos + 2 >= email.length( ) )
        {
        	oFinalVerificationResult = false;
        }
        
        return oFinalVerificationResult;
	}
	
	private void showTermsAndConditions( )
	{
		// Terms and conditions text
		String butt = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_TERMS_AND_CONDITIONS_TEXT, null );
		new AlertDialog.Builder( this )
        .setMessage( butt )
        .setPositiveButton( "Next", new DialogInterface.OnClickListener( )
        {
        	@Override
        	public void onClick( DialogInterface dialog, int whichButton )
        	{
        		showEula( );
        	}
        } )
        .setTitle( "Terms and Conditions" )
        .create( ).show( );
	}
	
	private void showEula( )
	{
		// EULA text
		String eulaMessage = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_EULA_TEXT, null );
		String butt = eulaMessage;
		new AlertDialog.Builder( this )
        .setMessage( butt )
        .setPositiveButton( "Yes", new DialogInterface.OnClickListener( )
        {
        	@Override
        	public void onClick( DialogInterface dialog, int whichButton )
        	{
        		// The flag is set before submitting, so a later validation error does not send the
        		// user through the dialogs again.
        		m_didAcceptEula = true;
        		createAccount( );
        	}
        } )
        .setNegativeButton( "No", new DialogInterface.OnClickListener( )
        {
        	@Override
        	public void onClick( DialogInterface dialog, int whichButton )
        	{
        		// Do nothing
        	}
        } )
        .setTitle( "EULA" )
        .create( ).show( );
	}
	
	private void createAccount( )
	{
		// Innova_ParamsRegister is an inner class of the client, so it is created through the
		// shared instance.
		InnovaAccountClient.Innova_ParamsRegister params = InnovaAccountClient.sharedInstance( ).new Innova_ParamsRegister( );
		params.password = ( (EditText) findViewById( R.id.edittext_password ) ).getText( ).toString( );
		String verifyPassword = ( (EditText) findViewById( R.id.edittext_verify_password ) ).getText( ).toString( );
		params.email = ( (EditText) findViewById( R.id.edittext_email ) ).getText( ).toString( );
		params.firstName = ( (EditText) findViewById( R.id.edittext_firstname ) ).getText( ).toString( );
		params.lastName = ( (EditText) findViewById( R.id.edittext_lastname ) ).getText( ).toString( );
		params.zip = ( (EditText) findViewById( R.id.edittext_zip ) ).getText( ).toString( );
		
		// Checks run in this order: empty fields, password match, email format. The first one that
		// fails shows its dialog and returns without a request. The verify field is not checked
		// for empty, but an empty one fails the match check whenever the password is filled.
		if( params.zip.equals( "" ) || params.password.equals( "" ) || params.email.equals( "" ) || params.firstName.equals( "" ) || params.lastName.equals( "" ) )
		{
			AlertDialog dialog = new AlertDialog.Builder( this ).create( );
		    dialog.setTitle( "Error" );
		    dialog.setMessage( "Please fill in all of the fields." );
		    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null );
		    dialog.show( );
		    
		    return;
		}
		
		if( !params.password.equals( verifyPassword ) )
		{
			AlertDialog dialog = new AlertDialog.Builder( this ).create( );
		    dialog.setTitle( "Error" );
		    dialog.setMessage( "The passwords do not match." );
		    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null );
		    dialog.show( );
		    return;
		}
		if( !validateEmail( params.email ) )
		{
			AlertDialog dialog = new AlertDialog.Builder( this ).create( );
		    dialog.setTitle( "Error" );
		    dialog.setMessage( "The email is not formatted correctly." );
		    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null );
		    dialog.show( );
		    return;
		}
		
		// The delegate and display activity are set just before the call so that the reply reaches
		// innovaServerDidRespond.
		InnovaAccountClient.sharedInstance( ).setDisplayActivity( this );
		InnovaAccountClient.sharedInstance( ).setDelegate( this );
		InnovaAccountClient.sharedInstance( ).callRegister( params );
	}
	
	@Override
	public void onClick( View view )
	{
		if( view.getId( ) == R.id.button_create_account )
		{
			// If user hasn't seen the terms and conditions and EULA, show them:
			if( !m_didAcceptEula )
			{
				showTermsAndConditions( );
			}
			// Else, create account:
			else
			{
				createAccount( );
				return;
			}
		}
	}
	
	@Override
	public void innovaServerDidRespond( int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray )
	{
		// If account created successfully:
		if( status == 201 )
		{
			AlertDialog dialog = new AlertDialog.Builder( this ).create( );
		    dialog.setTitle( "Thank you" );
		    dialog.setMessage( "You have been registered. Please check your email to confirm your account before logging in." );
		    dialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null );
		    // The OK button has no listener and only dismisses, which triggers this listener and
		    // finishes the activity.
		    dialog.setOnDismissListener( new DismissAccountCreated( ) );
		    dialog.show( );
		}
	}
	
	@Override
	public void innovaServerDidError( int function )
	{
		
	}
	
	private class DismissAccountCreated implements DialogInterface.OnDismissListener
	{
		@Override
		public void onDismiss( DialogInterface dialog )
		{
		    finish( );
		}
	}
}
