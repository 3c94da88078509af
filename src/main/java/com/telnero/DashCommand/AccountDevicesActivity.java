/*
 * Lists the account's devices, marking the one whose uuid equals this system's identifier string,
 * and offers "Remove device" from a long-press context menu. Layout clears and refills the list on
 * every resume.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AccountDevicesActivity extends PPE_Activity
{
	PListAdapter listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_plain);
		
		listAdapter = new PListAdapter(this);

		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(listAdapter);

		registerForContextMenu(list);
	}
	 
	@Override
	public void onResume()
	{
		super.onResume();
		Layout();
	}
	public void Layout()
	{
		listAdapter.Clear();
		
		String myUUID = (String)MainActivity.JniCall(JniCallObject.METHOD_GET_SYSTEM_IDENTIFIER_STRING, null);
		
		for (int i=0; i<MainActivity.s_accountCallApi.getDeviceCount(); ++i)
		{
			AccountCallAPI.AccountDevice accountDevice = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(i);
			if (accountDevice.uuid.equals(myUUID))
			{
				listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, accountDevice.description, "This is your device.") );
			}
			else
			{
				listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, accountDevice.description) );
			}
		}

		listAdapter.notifyDataSetChanged();
	}
	/**
	 * Set when the context menu opens and used to index the API's device list directly. This works
	 * because Layout adds exactly one row per device, in the API's order.
	 */
	int menuPosition = -1;
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		menuPosition = info.position;

		menu.add("Remove device");
    }
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Matches on the menu title, so this string must equal the text added in
		// onCreateContextMenu. Returns true for every item.
		if (item.getTitle().equals("Remove device") )
		{
			AccountCallAPI.AccountDevice ad = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(menuPosition);
			MainActivity.s_accountCallApi.RemoveDevice(ad.id);
		}
		return true;
	}
}
