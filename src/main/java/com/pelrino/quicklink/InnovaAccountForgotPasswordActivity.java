/*
 * Collects an email address and, when the submit button is tapped, asks the shared
 * InnovaAccountClient singleton to start password recovery for it. Before that call the activity
 * registers itself as the client's display activity and delegate, so replies come back to this
 * instance. When the activity is finishing, onPause clears both so the singleton keeps no
 * reference to it. An empty field is rejected on the spot with an error dialog and no request is
 * sent.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnero.DashCommand.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to control a screen for recovering an Innova account password.
 *
 */
public class InnovaAccountForgotPasswordActivity extends Activity implements  View.OnClickListener, InnovaAccountClient.InnovaAccountClientDelegate
{
	//----------------------------------------------------------------------------------
	// @Override: Activity
	//----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.innova_forgot_password);

		Button btn;

		btn = (Button) findViewById(R.id.button_submit);
		// The activity itself handles the click, and onClick dispatches on the view id.
		btn.setOnClickListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing happens only when the screen is really closing, not on every pause, so a screen
		// that returns to the front still gets the client's callbacks.
		if ( this.isFinishing())
		{
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}

	//----------------------------------------------------------------------------------
	// Imps
	//----------------------------------------------------------------------------------

	private void submitRequest()
	{
		String email;

		EditText    et;
		et = (EditText) findViewById(R.id.edittext_email);
		email = et.getText().toString();

		// Only an exactly empty string is caught here; a field holding only spaces passes and is
		// sent.
		if (email.equals(""))
		{
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("Error");
			dialog.setMessage("You must provide your email address.");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
			dialog.show();
		}
		else
		{
			// Both registrations must come before the call so that any response reaches this
			// instance.
			InnovaAccountClient.sharedInstance().setDisplayActivity(this);
			InnovaAccountClient.sharedInstance().setDelegate(this);
			InnovaAccountClient.sharedInstance().callRecoverUserPassword(email);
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
			case R.id.button_submit:
			{
				this.submitRequest();
				break;
			}
		}
	}

	//----------------------------------------------------------------------------------
	// @Implementation: InnovaAccountClientDelegate
	//----------------------------------------------------------------------------------

	public void innovaServerDidRespond(final int function, final int responseCode, final JSONObject jsonResponseObject, final JSONArray jsonResponseArray)
	{
	}

	public void innovaServerDidError(final int function)
	{
	}
}
