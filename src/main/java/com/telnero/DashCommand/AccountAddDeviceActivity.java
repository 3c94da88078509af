/*
 * Lets the user name this device and asks the shared account API to add it, with the name field
 * prefilled. onCapacity and didRemoveDevice are called from outside this class. onCapacity opens a
 * dialog for picking an existing account device to remove. didRemoveDevice repeats the add request
 * using the field's current text.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class AccountAddDeviceActivity extends PPE_Activity 
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_add_device);

		Button button;

		button = (Button)findViewById(R.id.button_add_device);
		button.setOnClickListener(this);

		EditText editText = (EditText)findViewById(R.id.edittext_device_name);

		// The default name is the model followed by the product in brackets; for example, model
		// "ABC-1" with product "abc" gives "ABC-1 [abc]".
		editText.setText(Build.MODEL + " [" + android.os.Build.PRODUCT +"]");
	}
	@Override
	public void onClick(View v) 
	{
		addDevice();
	}
	/**
	 * Reads the field when it is called, so a retry from didRemoveDevice sends whatever the user
	 * has typed since the first attempt.
	 */
	private void addDevice()
	{
		EditText editText;
		editText = (EditText)findViewById(R.id.edittext_device_name);
		String description = editText.getText().toString();

		MainActivity.s_accountCallApi.AddDevice(description);
	}
	private ListView devicesList = null;

	AlertDialog devicesDialog = null;
	
	/**
	 * Builds a radio list with one row per account device, in the API's order, so a row position
	 * can index the device list directly. OK starts disabled and only deviceRowSelected enables
	 * it, so selectedDevicePosition has been set before OK uses it. Cancel and back finish the
	 * activity recorded in MainActivity.currentActivity.
	 */
	public void onCapacity()
	{
		devicesList = new ListView(this);
		
		PListAdapter adapter = new PListAdapter(this);

		adapter.SetOnCheckedChangeListener(this);
		
		for (int i=0; i<MainActivity.s_accountCallApi.getDeviceCount(); ++i)
		{
			AccountCallAPI.AccountDevice accountDevice = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(i);

			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, accountDevice.description, false) );
		}
		
		devicesList.setAdapter(adapter);
		

		devicesList.setOnItemClickListener(this);
		
		devicesDialog = new AlertDialog.Builder(this)
		.setTitle("Select a device to remove")
		.setView(devicesList)
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				MainActivity.currentActivity.finish();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				MainActivity.currentActivity.finish();
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				AccountCallAPI.AccountDevice ad = MainActivity.s_accountCallApi.getAccountDeviceAtPosition(selectedDevicePosition);
				
				MainActivity.s_accountCallApi.RemoveDevice(ad.id);

				dialog.dismiss();
			}
		}).create();
		devicesDialog.show();

		// stays disabled until a device is selected
		Button button = devicesDialog.getButton(DialogInterface.BUTTON_POSITIVE);

		button.setEnabled(false);
	}
	public void didRemoveDevice()
	{
		addDevice();
	}
    /**
     * Stays -1 until a row is chosen in the removal dialog.
     */
    private int selectedDevicePosition = -1;
    
	/**
	 * Both row taps and radio checks end up here, so either way the radio is marked, the position
	 * is saved and OK is enabled.
	 */
	private void deviceRowSelected(int position)
	{
		PListAdapter adapter = (PListAdapter)devicesList.getAdapter();
		adapter.RadioSelected(position);
		selectedDevicePosition = position;

		devicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}
	/**
	 * Unchecks are ignored. The button's tag is cast to Integer and used as the row position.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if (isChecked == false)
			return;
		Integer tag = (Integer)buttonView.getTag();
		deviceRowSelected(tag);		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		deviceRowSelected(position);
	}
}
