/*
 * A start screen with four buttons: two open web pages in the browser, one leads to purchase and
 * one closes the screen. setup() inflates the layout and wires the buttons. It runs again on
 * configuration changes, so the layout resource matching the new configuration is used.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class RandMcNallyGettingStarted extends AppCompatActivity implements View.OnClickListener
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setup();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setup();
	}
	
	private void setup()
	{
		setContentView(R.layout.rand_mcnally_getting_started);
		
		Button learnMoreButton = (Button)findViewById(R.id.button_learn_more);
		Button buyDongleButton = (Button)findViewById(R.id.button_buy_dongle);
		Button buyButton = (Button)findViewById(R.id.button_buy);
		Button continueButton = (Button)findViewById(R.id.button_continue);
		
		learnMoreButton.setOnClickListener(this);
		buyDongleButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		continueButton.setOnClickListener(this);
	}
	
	/**
	 * Logged-in users go to the purchase activity with feature "generic" and an empty year; others
	 * go to AccountActivity. In both cases this screen finishes.
	 */
	public void LaunchPurchasePage()
	{
		Intent intent;
		if (MainActivity.s_accountCallApi.getIsLoggedIn())
		{
			intent = new Intent(this, AccountPurchaseWelneRelActivity.class);
			intent.putExtra("feature", "generic");
			intent.putExtra("year", "");
			startActivity(intent);
		}
		else
		{
			intent = new Intent(this, AccountActivity.class);
			startActivity(intent);
		}
		
	    finish();
	}
	
	/**
	 * All four buttons share this listener and are told apart by view id.
	 */
	public void onClick(View view)
	{
		if (view.getId() == R.id.button_learn_more)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/support"));
			startActivity(browserIntent);
		}
		else if (view.getId() == R.id.button_buy_dongle)
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/buy-adapter"));
			startActivity(browserIntent);
		}
		else if (view.getId() == R.id.button_buy)
		{
			LaunchPurchasePage();
		}
		else if (view.getId() == R.id.button_continue)
		{
			finish();
		}

	}
}
