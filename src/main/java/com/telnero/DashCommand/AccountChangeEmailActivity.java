/*
 * Shows the account's current email in an editable field and, when Save is pressed, sends the
 * field's text to the account API's ChangeEmail; unlike account creation, no format check is done
 * here.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AccountChangeEmailActivity extends PPE_Activity 
		implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_change_email);

		Button button = (Button)findViewById(R.id.button_save);
		button.setOnClickListener(this);

		EditText editText = (EditText)findViewById(R.id.edittext_email);
		editText.setText(MainActivity.s_accountCallApi.getEmail());
	}
	@Override
	public void onClick(View v) 
	{
		EditText editText = (EditText)findViewById(R.id.edittext_email);
		String newEmail = editText.getText().toString();
		MainActivity.s_accountCallApi.ChangeEmail(newEmail);
	}
}
