/*
 * A form for creating an account. It prefills the email from a Google account on the device and
 * checks the fields locally, stopping at the first failed check with an error dialog. When all
 * checks pass it hands every field, plus the opt-in flag, to CreateAccount on the shared account
 * API.
 */
package com.telnero.DashCommand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AccountCreateActivity extends PPE_Activity
	implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_create);

		Button button;
        
		button = (Button)findViewById(R.id.button_create_account);
		button.setOnClickListener(this);
        
		String email = getAndroidAccountEmail();
		EditText edittext_email = (EditText)findViewById(R.id.edittext_email);
		edittext_email.setText(email);

		String productName = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);		
		TextView purpose = (TextView)findViewById(R.id.text_purpose);
		
		purpose.setText(getString(R.string.account_purpose, productName) );
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// enable the status bar
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	private boolean validateEmail(String email)
	{
		int atAt = email.indexOf("@");

		int dotDot = email.lastIndexOf(".");

		if ( (atAt < 1) || 
	    		 (dotDot < atAt + 2) || 
	    		 (dotDot + 2 >= email.length()) )
		{
			return false;
		}
	   
		return true;
	}
	/**
	 * The checks run in this order: blank username or password, then password mismatch, then email
	 * format. Only username and password must be non-empty; name, company, address and phone may
	 * be left blank. The error dialogs are built on MainActivity.currentActivity.
	 */
	private void createAccount()
	{
		EditText field;
		field = (EditText)findViewById(R.id.edittext_username);
		String username = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_password);
		String password = field.getText().toString();

		field = (EditText)findViewById(R.id.edittext_verify_password);
		String verify_password = field.getText().toString();

		field = (EditText)findViewById(R.id.edittext_email);
		String email = field.getText().toString();
	
		field = (EditText)findViewById(R.id.edittext_name);
		String name = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_company);
		String company = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_address);
		String address = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_phone);
		String phone = field.getText().toString();
		
		CheckBox optin = (CheckBox)findViewById(R.id.checkbox_optin);
		boolean optin_bool = optin.isChecked();

		if (username.equals("") || password.equals(""))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();

			alertDialog.setTitle("Error");
			alertDialog.setMessage("The username and password cannot be blank.");
			alertDialog.show();
			return;
		}

		if (!password.equals(verify_password))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();

			alertDialog.setTitle("Error");
			alertDialog.setMessage("The passwords do not match.");
			alertDialog.show();
			return;
		}
		
		if (validateEmail(email) == false)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.currentActivity).create();

			alertDialog.setTitle("Error");
			alertDialog.setMessage("The email is not formatted correctly.");
			alertDialog.show();
			return;
		}

		MainActivity.s_accountCallApi.CreateAccount(username, password, email, 
				name, company, address, phone, optin_bool);
	}
	/**
	 * Returns the first account whose name contains "@" and whose type equals "com.google",
	 * ignoring case. Returns "" when no account matches or when any exception is thrown, so the
	 * email field is then left empty.
	 */
	private String getAndroidAccountEmail()
	{
		try
    	{
    		AccountManager manager = AccountManager.get(this);
    		Account[] accounts = manager.getAccounts();

    		for (Account account : accounts)
    		{
    			String possibleEmail = account.name;
    			String accountType = account.type;

    			if (possibleEmail.indexOf("@") != -1)
    			{
    				if (accountType.compareToIgnoreCase("com.google") == 0)
    				{
    					return possibleEmail;
    				}
    			}
    		}

    		return "";
    	}
    	catch (Exception e)
    	{
    		return "";
    	}    
	}
	@Override
	public void onClick(View v) 
	{
		createAccount();
	}
}
