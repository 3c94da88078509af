package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Coupon entry. The server's answer comes back through AccountCallAPI: its messages are shown
 * there, and any result except Failure closes this screen. Nothing is unlocked here; a redeemed
 * coupon arrives as a purchase from the server.
 */
public class AccountRedeemActivity extends PPE_Activity 
		implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_text_field_activity);
		setTitle("Redeem coupon");

		Button button = (Button)findViewById(R.id.button_save);
		button.setText("Redeem");
		button.setOnClickListener(this);
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);

		TextView description = (TextView)findViewById(R.id.description);
		description.setText("Enter your coupon code.");
	}
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.button_save)
		{
			EditText editText = (EditText)findViewById(R.id.edit_field);
			String coupon = editText.getText().toString();
			MainActivity.s_accountCallApi.RedeemCoupon(coupon);
		}
		else if (v.getId() == R.id.button_cancel)
		{
			finish();
		}
	}
}
