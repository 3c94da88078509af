/*
 * Runs the login screen. A tap on the login button checks that email and password are both filled
 * in, then asks the shared InnovaAccountClient to log in, with this activity registered as its
 * display activity and delegate. When the client reports a login reply with HTTP 200, the activity
 * shows the terms and conditions and then the EULA, each fetched as text through
 * MainActivity.JniCall. Accepting the EULA finishes the activity with RESULT_OK. Declining logs
 * the client out and leaves the screen open. Any other way out returns the RESULT_CANCELED that
 * onCreate sets up front.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Activity to control a screen for the Innova account log in.
 *
 */
public class InnovaAccountLoginActivity extends Activity implements View.OnClickListener, InnovaAccountClient.InnovaAccountClientDelegate
{
	//----------------------------------------------------------------------------------
	// @Override: Activity
	//----------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.innova_account_login);
		
		Button btn;
		btn = (Button) findViewById(R.id.button_login);
		btn.setOnClickListener(this);
		
		Intent resultIntent = new Intent();
		// This is set as the default so that leaving by back, or before accepting the EULA,
		// reports cancellation to the caller; returnSuccessfulLoginResult overwrites it.
		setResult(Activity.RESULT_CANCELED, resultIntent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The singleton's references are cleared only when the screen is really closing, so a
		// login reply that arrives after a temporary pause still reaches it.
		if ( this.isFinishing())
		{
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}
	
	//----------------------------------------------------------------------------------
	// Imps
	//----------------------------------------------------------------------------------

	private void showTermsAndConditions()
	{
		//Get the terms and conditions.
		final String terms = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_TERMS_AND_CONDITIONS_TEXT, null);

		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this)
				.setMessage( terms )
				.setPositiveButton("Next", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The terms are only the first step, so the flow goes on to the EULA
						// rather than finishing here.
						InnovaAccountLoginActivity.this.showEula();
					}
				}
				)
				.setTitle("Terms and Conditions")
				.create()
				;
		dialog.show();
	}
	
	private void showEula()
	{
		//Get the EULA.
		final String eula = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_EULA_TEXT, null);
		
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this)
		.setMessage( eula )
		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//They have accepted the EULA.
						InnovaAccountLoginActivity.this.returnSuccessfulLoginResult();
					}
				}
				)
		.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					// Declining undoes the login on the client side. The activity stays open with
					// RESULT_CANCELED still set, so the user can try again.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//They haven't accepted the EULA.
						InnovaAccountClient.sharedInstance().logout();
					}
				}
				)
		.setTitle("EULA")
		.create()
		;
		dialog.show();
	}

	private void doLogin()
	{
		EditText etEmail = (EditText) findViewById(R.id.edittext_email);
		EditText etPass = (EditText) findViewById(R.id.edittext_password);

		// Comparing with equalsIgnoreCase against an empty string works as a plain emptiness test,
		// so input of only spaces is still sent.
		if( (!etEmail.getText().toString().equalsIgnoreCase("")) && (!etPass.getText().toString().equalsIgnoreCase("")) )
		{
			// Registering before callLogin makes sure the reply is delivered to
			// innovaServerDidRespond on this instance.
			InnovaAccountClient.sharedInstance().setDisplayActivity(this);
			InnovaAccountClient.sharedInstance().setDelegate(this);
			InnovaAccountClient.sharedInstance().callLogin(etEmail.getText().toString(), etPass.getText().toString());
		}
		else
		{
			AlertDialog dialog;
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.innova_error_email_password_empty)
				.setPositiveButton("OK", null)
				.setTitle("Error")
				.create()
				;
			dialog.show();
		}
	}

	//----------------------------------------------------------------------------------
	// @Override: View.OnClickListener
	//----------------------------------------------------------------------------------
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
			case R.id.button_login:
			{
				this.doLogin();
				break;
			}
		}
	}

	//----------------------------------------------------------------------------------
	// Imps
	//----------------------------------------------------------------------------------

	private void returnSuccessfulLoginResult()
	{
		Intent resultIntent = new Intent();
		// This replaces the RESULT_CANCELED placed in onCreate, and finish then hands the result
		// back to the activity that started this one.
		setResult(Activity.RESULT_OK, resultIntent);
		this.finish();
	}
	
	//----------------------------------------------------------------------------------
	// @Override: InnovaAccountClientDelegate
	//----------------------------------------------------------------------------------

	@Override
	public void innovaServerDidRespond(int function, int responseCode, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
	{
		//Function 1 is the login request.
		if ( function == InnovaAccountClient.INNOVA_FUNCTION_LOGIN )
		{
			// Only a 200 reply to the login function starts the terms and EULA sequence; any other
			// code leaves the screen as it is.
			if ( responseCode == HttpURLConnection.HTTP_OK )
			{
				this.showTermsAndConditions();
			}
		}
	}

	@Override
	public void innovaServerDidError(int function)
	{

	}
}
