/*
 * Shows the auto-reconnect choices as a radio list and saves the picked interval to native
 * settings through MainActivity.JniCall. Both a row tap and a radio-button toggle store the value
 * at that position and then mark that row as selected in the adapter.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsAutoReconnectActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Parallel arrays: the entry at index j of autoReconnectValues is labelled by index j of
	 * autoReconnectStrings, e.g. 60000 is "1 minute".
	 */
	final public static int[] autoReconnectValues = {0, 1, 1000, 30000, 60000, 120000, 180000, 240000, 300000, 600000};
	final public static String[] autoReconnectStrings = {"Never", "Startup", "Immediately", "30 seconds", "1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes", "10 minutes"};
	
	/**
	 * Returns the label for the stored interval, or the raw number when it is not in the table
	 * (e.g. 45000 gives "45000").
	 */
	final public static String getAutoReconnectString()
	{
		int interval = (Integer)MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_RECONNECT, null);
			
		for (int j=0; j<autoReconnectValues.length; j++)
		{
			if (interval == autoReconnectValues[j])
			{
				return SettingsAutoReconnectActivity.autoReconnectStrings[j];
			}
		}
		
		return "" + interval;
	}

	private ListView listView = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The action bar's home button behaves like Back.
			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}
				
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_plain);
			
		listView = (ListView) findViewById(R.id.list);
						
		PListAdapter adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
		
		if (MainActivity.USE_CARBON_BACKGROUND == true)
		{
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
		
		int interval = (Integer)MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_RECONNECT, null);
			
		// One radio row per table entry, in order, so a list position is also an index into both
		// arrays; the row equal to the stored interval starts checked.
		for (int i=0; i<autoReconnectValues.length; i++)
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, autoReconnectStrings[i], (interval == autoReconnectValues[i])));
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		saveSelection(position);
		
		PListAdapter adapter = (PListAdapter)listView.getAdapter();
		adapter.RadioSelected(position);		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The radio button's tag holds its row position, used the same way as a click position.
		int position = (Integer)buttonView.getTag();
		
		saveSelection(position);
				
		PListAdapter adapter = (PListAdapter)listView.getAdapter();
		adapter.RadioSelected(position);
	}

	/**
	 * Writes the interval at the given table index to native settings.
	 */
	private void saveSelection(int position)
	{
		int interval = autoReconnectValues[position];
		
		MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_RECONNECT, new Integer[]
				{ 
					new Integer(interval)
				});
	}
}
