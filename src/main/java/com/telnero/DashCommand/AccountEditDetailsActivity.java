/*
 * An account details screen. On every resume, Layout fills read-only username and email fields
 * plus editable name, company, address, phone and opt-in from the account API. Save sends the
 * edited fields back through EditDetails, and two other buttons open separate screens for changing
 * the password and the email. Because Layout runs in onResume, edits that have not been saved are
 * overwritten with the API's values each time the screen returns.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class AccountEditDetailsActivity extends PPE_Activity
			implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_edit_details);

		Button button;
		
		button = (Button)findViewById(R.id.button_change_password);
		button.setOnClickListener(this);

		button = (Button)findViewById(R.id.button_change_email);
		button.setOnClickListener(this);
    	
		button = (Button)findViewById(R.id.button_save);
		button.setOnClickListener(this);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		Layout();
	}
	/**
	 * Username and email are plain TextViews that the save button does not send; the email changes
	 * only through the change-email screen.
	 */
	public void Layout()
	{
		TextView text = (TextView)findViewById(R.id.text_username);
		text.setText(MainActivity.s_accountCallApi.getUsername());

		text = (TextView)findViewById(R.id.text_email);
		text.setText(MainActivity.s_accountCallApi.getEmail());

		EditText editText;
		
		editText = (EditText)findViewById(R.id.edittext_name);
		editText.setText(MainActivity.s_accountCallApi.getName());
		
		editText = (EditText)findViewById(R.id.edittext_company);
		editText.setText(MainActivity.s_accountCallApi.getCompany());
		
		editText = (EditText)findViewById(R.id.edittext_address);
		editText.setText(MainActivity.s_accountCallApi.getAddress());
		
		editText = (EditText)findViewById(R.id.edittext_phone);
		editText.setText(MainActivity.s_accountCallApi.getPhone());

		CheckBox optin = (CheckBox)findViewById(R.id.checkbox_optin);
		optin.setChecked(MainActivity.s_accountCallApi.getOptin());
	}
	/**
	 * Reads the four text fields and the checkbox when the button is pressed and sends them
	 * unvalidated; username and email are not part of this call.
	 */
	private void EditDetailsButtonPressed()
	{
		EditText field;

		field = (EditText)findViewById(R.id.edittext_name);
		String name = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_company);
		String company = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_address);
		String address = field.getText().toString();
		
		field = (EditText)findViewById(R.id.edittext_phone);
		String phone = field.getText().toString();
		
		CheckBox cb = (CheckBox)findViewById(R.id.checkbox_optin);
		boolean optin_bool = cb.isChecked();

		MainActivity.s_accountCallApi.EditDetails(name, company, address, phone, optin_bool);
	}
	/**
	 * Tells the three buttons apart by view id: password and email each open their own activity,
	 * while save sends the details and stays on this screen.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.button_change_password)
		{
			Intent intentChangePassword = new Intent(this, AccountChangePasswordActivity.class);
			startActivity(intentChangePassword);
		}
		else if (v.getId() == R.id.button_change_email)
		{
			Intent intentChangeEmail = new Intent(this, AccountChangeEmailActivity.class);
			startActivity(intentChangeEmail);
		}
		else if (v.getId() == R.id.button_save)
		{
			EditDetailsButtonPressed();			
		}
	}
}
