/*
 * Shows the account screen in one of three forms, rebuilt by Layout on every resume from the
 * shared MainActivity.s_accountCallApi state: a logged-in list, a reconnect button, or a
 * logged-out page with login, create-account and forgot-password buttons plus a price list. Each
 * setup method calls setContentView, so the previous form is replaced entirely, and the row_
 * fields are reassigned together with the list they describe. Row taps are matched against those
 * fields to open the purchase, redeem, manage or logout flows. Logging out calls Layout again,
 * which moves the screen to another form straight away.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AccountActivity extends PPE_Activity 
                             implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	/**
	 * Positions of each row in the logged-in list, shifted by one when the evaluation header
	 * occupies row 0; row_eval_message is -1 when there is no header, so no click position ever
	 * matches it.
	 */
	private int	row_eval_message, 
			row_username,
			row_purchase,
			row_redeem,
			row_manage,
			row_done;
	/**
	 * Stops a second add-device prompt from stacking when Layout runs again, for example on
	 * another resume, while one is still open; the Add, Log out and cancel handlers each clear it.
	 */
	private boolean addDevicePrompt_isShowing = false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The manage-account row checks this flag in onItemClick, so each visit here requires a
		// fresh management login. Without the shared API no page can be built, so an error is
		// shown and OK finishes the activity.
		if (MainActivity.s_accountCallApi != null)
		{
			MainActivity.s_accountCallApi.setRequiresManagementLogin(true);
		}
		else
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setTitle("Error!");
			alertDialog.setMessage("Unable to load the account page. Please try again");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					AccountActivity.this.finish();
				}
			});
			alertDialog.show();
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Same null guard as onCreate, because Layout dereferences s_accountCallApi without
		// checking it.
		if (MainActivity.s_accountCallApi != null)
		{
			Layout();
		}
	}
	/**
	 * Precedence is logged in, then needs reconnect, then logged out. The add-device prompt is
	 * only considered after the logged-in list has been built.
	 */
	public void Layout()
	{
		if (MainActivity.s_accountCallApi.getIsLoggedIn())
		{
			setupLoggedInPage();
			ShowPromptToAddDevice();
		}
		else if (MainActivity.s_accountCallApi.getNeedsReconnect())
		{
			setupReconnectPage();
		}
		else
		{
			setupLoggedOutPage();
		}
		setStatusText();
	}
	private void LaunchAddDeviceActivity()
	{
		startActivity(new Intent(this, AccountAddDeviceActivity.class));
	}
	/**
	 * Returns early if the prompt is already up or the API reports that no prompt is needed.
	 * Choosing "Log out" or cancelling the dialog both log the user out and call Layout, so the
	 * logged-in list stays only if the user chooses to add the device.
	 */
	private void ShowPromptToAddDevice()
	{
		if (addDevicePrompt_isShowing)
			return;

		if (!MainActivity.s_accountCallApi.shouldPromptToAddDevice())
				return;

		addDevicePrompt_isShowing = true;

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle("Add device");
		alertDialog.setMessage("This device has not been added to your account. Would you like to add it now?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				LaunchAddDeviceActivity();
				addDevicePrompt_isShowing = false;
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Log out", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				addDevicePrompt_isShowing = false;
				MainActivity.s_accountCallApi.Logout();
				Layout();
			}
		} );
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				addDevicePrompt_isShowing = false;
				MainActivity.s_accountCallApi.Logout();
				Layout();
			}
		});
		alertDialog.show();
	}
	/**
	 * The adapter rows must line up with the row_ fields set here. For example, when the product
	 * is not purchased the header is row 0 and "Purchase" is row 2; once purchased there is no
	 * header and "Purchase" is row 1.
	 */
	private void setupLoggedInPage()
	{
		setContentView(R.layout.list_plain);
		PListAdapter listAdapter = new PListAdapter(this);

		ListView list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setAdapter(listAdapter);

		if (MainActivity.USE_CARBON_BACKGROUND)
		{
			list.setBackgroundResource(R.drawable.background_portrait_carbon);
		}

		if (MainActivity.globalMainActivity.m_isDashCommandPurchased == false)
		{
			row_eval_message = 0;
			row_username = 1;
			row_purchase = 2;
			row_redeem = 3;
			row_manage = 4;
			row_done = 5;
			String productName = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);
			listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, 
							productName + " is running in evaluation mode. Please purchase " + productName + " to unlock the features. Or you can redeem a coupon if you have a code.") );		
		}
		else
		{
			row_eval_message = -1;
			row_username = 0;
			row_purchase = 1;
			row_redeem = 2;
			row_manage = 3;
			row_done = 4;
		}

		// These five rows are added in the same order in both branches; reordering them means
		// updating both sets of row_ assignments above.
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Logged in as: " + MainActivity.s_accountCallApi.getUsername()));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Purchase"));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Redeem coupon"));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Manage account"));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Done"));
	}
	/**
	 * All three footer buttons share this activity's onClick, which tells them apart by view id.
	 * The page also asks the API to list purchasable features, which PurchaseableFeaturesReceived
	 * later places in the list.
	 */
	private void setupLoggedOutPage()
	{
		setContentView(R.layout.account_logged_out);
	        
		Button button1 = (Button)findViewById(R.id.footer_button1);
		button1.setOnClickListener(this);
        
		Button button2 = (Button)findViewById(R.id.footer_button2);
		button2.setOnClickListener(this);
		button2.setText(R.string.create_account);

		Button button3 = (Button)findViewById(R.id.footer_button3);
		button3.setOnClickListener(this);
		button3.setText(R.string.account_forgot_password);

		MainActivity.s_accountCallApi.ListPurchasableFeatures();

		TextView tv = (TextView)findViewById(R.id.message);
		String productName = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);
		tv.setText(getString(R.string.account_not_logged_in) + " An account is required to purchase " + productName + " or redeem a coupon code.");

		button1.setText(R.string.account_login);
	}
	private void setupReconnectPage()
	{
		setContentView(R.layout.account_reconnect);
		Button button = (Button)findViewById(R.id.button_reconnect);
		button.setOnClickListener(this);
	}
	/**
	 * Builds a new PriceListAdapter on every call, so repeated calls replace rather than append.
	 * Tapping any entry only shows a "log in to purchase" dialog, because this list appears on the
	 * logged-out page. The first group is expanded only when at least one group was added.
	 */
	public void PurchaseableFeaturesReceived()
	{
		ExpandableListView list = (ExpandableListView)findViewById(R.id.list);

		PriceListAdapter priceList = new PriceListAdapter(this);
		
		list.setAdapter(priceList);

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(AccountActivity.this).create();
				alertDialog.setMessage("Please log in to purchase");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
				alertDialog.show();
				return true;
			}
		});

		int i;
		int count;

		count = MainActivity.s_accountCallApi.getPurchasableFeaturesCount();
		for (i=0; i<count; ++i)
		{
			AccountCallAPI.PurchasableFeature feature = MainActivity.s_accountCallApi.getPurchasableFeatureAtPosition(i);
			// Only features whose type equals "Generic", ignoring case, are listed; every other
			// type is skipped.
			if (feature.feature_type.equalsIgnoreCase("Generic"))
			{
				priceList.addPriceInfo(
						feature.group_description,
						feature.feature_type,
						feature.model_years,
						feature.google_product_id,
						feature.description,
						feature.retail_price,
						false,
						true
				);
			}
		}
		
		priceList.notifyDataSetChanged();
		
		if (priceList.getGroupCount() > 0)
			list.expandGroup(0);
	}
	/**
	 * Handles buttons from both the logged-out and reconnect layouts; only one of those layouts is
	 * set at a time, so the ids do not collide in practice.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.footer_button1)
		{
			startActivity(new Intent(this, AccountLoginActivity.class));
		}
		else if (v.getId() == R.id.footer_button2)
		{
			startActivity(new Intent(this, AccountCreateActivity.class));
		}
		else if (v.getId() == R.id.footer_button3)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.getAccountServerBaseUrl() + "forgot-password.php")));
		}
		else if (v.getId() == R.id.button_reconnect)
		{
			// Reconnect logs in again using two strings read through JniCall, rather than asking
			// the user to type them.
			MainActivity.s_accountCallApi.Login((String)MainActivity.JniCall(62, null),
			(String)MainActivity.JniCall(63, null) );
		}
	}
	/**
	 * The default warning is replaced only when the account has at least one purchase and
	 * JniCall(51) returns 1. The positive button, labelled Cancel, just closes the dialog; only
	 * the negative button logs out.
	 */
	private void warnLogout()
	{
		int purchaseStatus = (Integer)MainActivity.JniCall(51, null);
		String msg = "You are about to log out.";

		if ((MainActivity.s_accountCallApi.getPurchaseCount() > 0) && (purchaseStatus == 1))
		{
			msg = "If you logout then DashCommand will be in evaluation mode.";
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("WARNING!");
		alertDialog.setMessage(msg);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", (DialogInterface.OnClickListener)null);

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Log out", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				logout();
			}
		} );
		alertDialog.show();
	}
	/**
	 * Logs out, then calls Layout so the page is rebuilt from the new login state at once instead
	 * of on the next resume.
	 */
	private void logout()
	{
		MainActivity.s_accountCallApi.Logout();
		Layout();
	}
	/**
	 * Compares against the row_ fields rather than constants, because row numbers depend on
	 * whether the header is present. A tap on the header row matches none of the fields and does
	 * nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
	{
		if (position == row_purchase)
		{
			// A private-label type of 4 selects a different purchase activity; all other values
			// use AccountPurchaseActivity.
			if (MainActivity.s_privateLabelType == 4)
				startActivity(new Intent(this, AccountPurchaseWelneRelActivity.class));
			else
				startActivity(new Intent(this, AccountPurchaseActivity.class));
		}
		else if (position == row_username)
		{
			warnLogout();
		}
		else if (position == row_redeem)
		{
			startActivity(new Intent(this, AccountRedeemActivity.class));
		}
		else if (position == row_manage)
		{
			// While a management login is still required, the login screen opens with LoginType 1
			// instead of the manage screen. onCreate sets this requirement on every entry to the
			// activity.
			if (MainActivity.s_accountCallApi.getRequiresManagementLogin())
			{
				Intent intent = new Intent(this, AccountLoginActivity.class);
				intent.putExtra("LoginType", 1);
				startActivity(intent);
			}
			else
			{
				startActivity(new Intent(this, AccountManageActivity.class));
			}
		}
		else if (position == row_done)
		{
			finish();
		}
	}
	/**
	 * A long press on the username row also offers logout, and returning true consumes the event;
	 * long presses on other rows return false and are not handled here.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,int position, long id) 
	{
		if (position == row_username)
		{
			warnLogout();
			return true;
		}
		return false;
	}
}
