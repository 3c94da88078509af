/*
 * Lists a vehicle's emissions readiness monitors with a status icon for each and offers footer
 * buttons to read and clear diagnostic codes. Layout fills the list from MainActivity's shared
 * readiness array when DashCommand is purchased; otherwise it shows a purchase prompt. Reading and
 * clearing go through MainActivity.JniCall, and only when a vehicle connection is reported. The
 * callbacks onCodesWereRead and onCodesWereCleared let the list be rebuilt or a fresh read be
 * requested once the native side reports back.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class ReadinessMonitorsActivity extends PPE_Activity
								   implements View.OnClickListener,
								   			  DialogInterface.OnClickListener
{
	/**
	 * Created in onCreate, so Layout must not run before onCreate.
	 */
	private PListAdapter adapter = null;
	
	private final int DIALOG_CLEAR_CODES = 1;
	
	public ReadinessMonitorsActivity()
	{
		super();
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_two_button_footer);
		
		ListView mListView = (ListView)findViewById(R.id.list);
		adapter = new PListAdapter(this);
		mListView.setAdapter(adapter);
		Button button1 = (Button)findViewById(R.id.footer_button1);
		button1.setText(R.string.read_codes);
		button1.setOnClickListener(this);
		Button button2 = (Button)findViewById(R.id.footer_button2);
		button2.setText(R.string.clear_codes);
		button2.setOnClickListener(this);
	
		Layout();
	}

	private void Layout()
	{
		// Clearing first makes every call replace the rows instead of appending, which matters
		// because onCodesWereRead calls Layout again after each read.
		adapter.Clear();
		
		if (MainActivity.globalMainActivity.m_isDashCommandPurchased)
		{
			// Entries 0 through 11 are read, so the array must hold at least twelve status values.
			int[] readinessMonitors = MainActivity.globalMainActivity.g_readinessMonitors;
		
			addReadinessRow("Misfire monitoring",       readinessMonitors[0]);
		    addReadinessRow("Fuel system monitoring",   readinessMonitors[1]);
		    addReadinessRow("Comprehensive component",  readinessMonitors[2]);
		    addReadinessRow("Reserved monitoring",      readinessMonitors[3]);
		    addReadinessRow("Catalyst monitoring",      readinessMonitors[4]);
		    addReadinessRow("Heated catalyst",          readinessMonitors[5]);
		    addReadinessRow("Evaporative system",       readinessMonitors[6]);
		    addReadinessRow("Secondary air system",     readinessMonitors[7]);
		    addReadinessRow("AC system refrigerant",    readinessMonitors[8]);
		    addReadinessRow("Oxygen sensor",            readinessMonitors[9]);
		    addReadinessRow("Oxygen sensor heat",       readinessMonitors[10]);
		    addReadinessRow("EGR system monitoring",    readinessMonitors[11]);

		    // The legend reuses the status codes so its icons match the rows above: 2 is the green
		    // checkmark, 3 the red attention icon and 1 the yellow pending icon.
		    adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER,getString(R.string.legend)));
		    addReadinessRow("Complete",        2);
		    addReadinessRow("Incomplete",      3);
		    addReadinessRow("Unsupported",     1);			
		}
		else
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "", "Purchase DashCommand to view Readiness Monitors"));			
		}

		adapter.notifyDataSetChanged();
		return;		
	}
	
	private void addReadinessRow(String label, int readinessStatus)
	{
		// -1 marks "no icon": a status outside 0 to 3, such as 7, matches no case and adds no row,
		// so that monitor is left out of the list.
		int stateIcon = -1;
		switch (readinessStatus)
		{
		// Case 0 has no statements, so it falls through and takes the same yellow icon as case 1.
		case 0:          // N/A
// TODO: determine how to show N/A
		case 1:			 // Unsupported
			stateIcon = R.drawable.pending_yellow;
			break;
		case 2:			 // Complete
			stateIcon = R.drawable.checkmark_green;
			break;
		case 3:			 // Not completed
			stateIcon = R.drawable.attention_red;
			break;
		}
		
		if (stateIcon != -1)
		{
			PListItem item = new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTIMAGE,label, stateIcon);
			// Disabled so the rows show status only and do not respond as list selections.
			item.setEnabled(false);
			adapter.addItem(item);
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_CLEAR_CODES)
		{
			return DiagnosticsActivity.ShowClearCodesDialog();
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onClick(View v) {
		// The read button needs a connection but no purchase, while the clear button below needs a
		// purchase first.
		if (v.getId() == R.id.footer_button1)
		{
			if (MainActivity.IsConnected()) 
				MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
			else
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to read the codes.");
		}
		if (v.getId() == R.id.footer_button2)
		{
			if (MainActivity.globalMainActivity.m_isDashCommandPurchased)
			{
				// The connection is not checked here but only after the user confirms in the
				// dialog.
				showDialog(DIALOG_CLEAR_CODES);
			}
			else
			{
				MainActivity.globalMainActivity.ShowEvalModeMessage("You must purchase DashCommand to clear the codes.\n\n");
			}
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only BUTTON1 acts; any other button closes the dialog without clearing.
		if (which == DialogInterface.BUTTON1) // Yes
		{
			if (MainActivity.IsConnected()) 
				MainActivity.JniCall(JniCallObject.METHOD_CLEAR_CODES, null);
			else
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to clear the codes.");
		}
	}

	public void onCodesWereRead()
	{
		Layout();
	}

	/**
	 * On success the user sees the alert and a new read is requested; on failure only the error
	 * alert is shown.
	 */
	public void onCodesWereCleared(Boolean isSuccess) {
		if (isSuccess)
		{
			MainActivity.globalMainActivity.ShowAlertCallback("Success", "Codes cleared successfully!");
			MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
		}
		else
		{
			MainActivity.globalMainActivity.ShowAlertCallback("Error","Failed to clear the codes");
		}
		
	}

}
