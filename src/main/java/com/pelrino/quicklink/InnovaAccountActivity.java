/*
 * Shows either a logged-in page with a logout button or a logged-out page with login,
 * create-account and forgot-password buttons, depending on whether the shared InnovaAccountClient
 * reports a username. The choice is made in onResume, so coming back from any screen launched here
 * rebuilds the page. A successful login closes this screen and asks the main activity's bridge to
 * check the destination view.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

public class InnovaAccountActivity extends Activity implements View.OnClickListener
{
	final int VIEW_LOGGED_IN = 0;
	final int VIEW_LOGGED_OUT = 1;
	
	/**
	 * This is used as a switch case label, so it must stay a constant: final, with a literal
	 * initializer.
	 */
	final int ACTION_LOGIN = 1;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	@Override
	protected void onResume( )
	{
		super.onResume( );
		layout( );
	}
	
	private void layout( )
	{
		// An empty username counts as logged out.
		if( InnovaAccountClient.sharedInstance( ).getUsername( ).equalsIgnoreCase( "" ) )
			setupLoggedOutPage( );
		else
			setupLoggedInPage( );
	}
	
	void setupLoggedInPage( )
	{
		// setContentView replaces the whole view tree, so each page setup looks up its buttons
		// again and re-attaches this listener.
		setContentView( R.layout.innova_account_logged_in );
		
		TextView message = (TextView) findViewById( R.id.message1 );
		message.setText( getString( R.string.innova_logged_in_as ) + " " + InnovaAccountClient.sharedInstance( ).getUsername( ) );
		
		Button logoutButton = (Button) findViewById( R.id.button_logout );
		logoutButton.setOnClickListener( this );
	}
	
	void setupLoggedOutPage( )
	{
		setContentView( R.layout.innova_account_logged_out );
		
        Button loginButton = (Button) findViewById( R.id.button_login );
        loginButton.setOnClickListener( this );
        
        Button createButton = (Button) findViewById( R.id.button_create );
        createButton.setOnClickListener( this );
        
        Button forgotButton = (Button) findViewById( R.id.button_forgot_password );
        forgotButton.setOnClickListener( this );
	}

	@Override
	public void onClick( View view )
	{
		// Login button clicked
		if( view.getId( ) == R.id.button_login )
		{
			Intent loginIntent = new Intent( this, InnovaAccountLoginActivity.class );
    		startActivityForResult( loginIntent, ACTION_LOGIN );
		}
		else if( view.getId( ) == R.id.button_create )
		{
			Intent createIntent = new Intent( this, InnovaAccountCreateActivity.class );
			startActivity( createIntent );
		}
		// Forgot button clicked
		else if( view.getId( ) == R.id.button_forgot_password )
		{
			Intent forgotIntent = new Intent( this, InnovaAccountForgotPasswordActivity.class );
			startActivity( forgotIntent );
		}
		// Logout button clicked
		else if( view.getId( ) == R.id.button_logout )
		{
			InnovaAccountClient.sharedInstance( ).logout( );
			// The page is rebuilt here because a logout tap does not pass through onResume.
			layout( );
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	    super.onActivityResult( requestCode, resultCode, data );
	    switch( requestCode ) { 
	    case ACTION_LOGIN:
	        if( resultCode == RESULT_OK )
	        {
	            // finish only schedules the close, so the bridge call below still runs in this
	            // method.
	            finish( );
	            MainActivity.globalMainActivity.getInnovaAppBridge( ).checkDestinationView( );
	        }
	        break;
	    }
	}
}
