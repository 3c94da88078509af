/*
 * Shows a login form whose username field is prefilled from the shared account API and whose
 * message names the product, then hands the typed username and password to that API's Login when
 * the button is pressed. The login type comes from the intent extra "LoginType" and is exposed
 * through getLoginType, but nothing else in this class reads it.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

///////////////////////////////////////////////////////////////////////////////
//
// AccountLoginActivity
//
/////////////////////////////////////////////////////////////////////////////// 
public class AccountLoginActivity extends PPE_Activity implements android.view.View.OnClickListener { 

	public static final int LOGIN_TYPE_ACCOUNT = 0; 
	public static final int LOGIN_TYPE_MANAGE = 1;
	
	/**
	 * Stays at account login when the intent has no extras; if extras exist but lack "LoginType",
	 * Bundle.getInt returns 0, which is also LOGIN_TYPE_ACCOUNT.
	 */
	private int m_loginType = LOGIN_TYPE_ACCOUNT;	
	public int getLoginType() { return m_loginType; }
	
	
	public void onCreate (Bundle savedInstanceState) 
	{  
		super.onCreate (savedInstanceState);  

	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) { 
	    	m_loginType = extras.getInt("LoginType");
	    } 
	    
		/////////////////
		// create our main linear layout.. and set it up styles
		setContentView(R.layout.account_login);
		// Views can only be found after setContentView has inflated the layout; before that,
		// findViewById returns null.
		Button btn = (Button)findViewById(R.id.button_login);
		btn.setOnClickListener(this);
				
		// give the username box the default user name
		EditText username = (EditText)findViewById(R.id.edittext_username);
		username.setText(MainActivity.s_accountCallApi.getUsername());
		
		// give the text message this accounts name
		String s_account_name = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);
		TextView tv_message = (TextView)findViewById(R.id.text_message);
		tv_message.setText(getString(R.string.account_enter_your_password,s_account_name));
		
	}
	
	public void onClick(View v) 
	{	
		// get the user name and password
		EditText tmp;
		tmp = (EditText)findViewById(R.id.edittext_username);
		String username = tmp.getText().toString();
		tmp = (EditText)findViewById(R.id.edittext_password);
		String password = tmp.getText().toString();

		// Both strings are passed exactly as typed, including empty ones, and this method neither
		// waits for nor inspects any result.
		MainActivity.s_accountCallApi.Login(username, password);
	}

	
	
	
}
