/*
 * Collects a new password twice and sends it to the account API's ChangePassword only when both
 * entries match.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AccountChangePasswordActivity extends PPE_Activity
			implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_change_password);

		Button button = (Button)findViewById(R.id.button_save);
		button.setOnClickListener(this);
    }
	@Override
	public void onClick(View v) 
	{
		EditText p = (EditText) findViewById(R.id.edittext_password);
		String password = p.getText().toString();

		EditText cp = (EditText)findViewById(R.id.edittext_confirm_password);
		String confirm_password = cp.getText().toString();
		
		// The comparison is exact and case-sensitive, so "abc" against "abc " fails. On a mismatch
		// an alert is shown through MainActivity and nothing is sent. Two matching empty entries
		// pass this check.
		if (password.equals(confirm_password) == false)
		{
			MainActivity.globalMainActivity.ShowAlertCallback("Error", "The passwords do not match");
			return;
		}

		MainActivity.s_accountCallApi.ChangePassword(password);
	}
}
