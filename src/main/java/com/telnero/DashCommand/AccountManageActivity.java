/*
 * Shows a two-row account menu: one row opens the device list and shows the current device count,
 * and the other opens account editing. The rows are rebuilt on every resume, so the count is
 * refreshed after the user returns from a child screen. Click positions are mapped to screens
 * through the ROW_ constants.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

///////////////////////////////////////////////////////////////////////////////
//
//   AccountManageActivty
//
/////////////////////////////////////////////////////////////////////////////// 
public class AccountManageActivity extends PPE_Activity implements AdapterView.OnItemClickListener { 
	PListAdapter listAdapter = null;

	/**
	 * Each constant must equal the index at which Layout adds its row; if the addItem calls are
	 * reordered without updating these, clicks open the wrong screen.
	 */
	private final int ROW_MANAGE_DEVICES = 0;
	private final int ROW_EDIT_ACCOUNT_INFO = 1;
	
	
	
	   
	public void onCreate (Bundle savedInstanceState) 
	{ 
		super.onCreate (savedInstanceState); 
		
		setContentView(R.layout.list_plain);
		 
		listAdapter = new PListAdapter(this);
		
		ListView list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(listAdapter);
		if(MainActivity.USE_CARBON_BACKGROUND) list.setBackgroundResource(R.drawable.background_portrait_carbon);
	} 
	
	@Override
	public void onResume()
	{
		// Runs on every resume, including the first one after onCreate, so the device count is
		// read again each time the menu comes back into view.
		Layout();
		super.onResume();
	}
	
	public void Layout()
	{
		// Clearing first keeps repeated resumes from appending a duplicate pair of rows.
		listAdapter.Clear();   
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Manage Devices", (MainActivity.s_accountCallApi.getDeviceCount()) + " devices added to your account" ));
			
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Edit Account Info", "Change password" ));

		// Without this notification, the ListView keeps drawing the rows it had before the
		// rebuild.
		listAdapter.notifyDataSetChanged(); 
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) 
	{
		Intent i = null;
		
		// Any position other than the two row constants starts nothing.
		switch(position)
		{
		// Manage Devices
		case ROW_MANAGE_DEVICES:
			// The child screen is started from MainActivity.currentActivity rather than from this
			// instance.
			i = new Intent(MainActivity.currentActivity, AccountDevicesActivity.class);
			MainActivity.currentActivity.startActivity(i);
			break;

		// Edit Account Info
		case ROW_EDIT_ACCOUNT_INFO: 
			i = new Intent(MainActivity.currentActivity, AccountEditDetailsActivity.class);
			MainActivity.currentActivity.startActivity(i);
			break;
		
		}
	}
}
