/*
 * Lists stored, pending and permanent trouble codes with their descriptions, each under its own
 * heading, and offers footer buttons to read or clear codes. Layout rebuilds the whole list from
 * the code arrays on MainActivity.globalMainActivity, both at creation and when onCodesWereRead
 * reports a new read. Clearing reuses the shared confirmation dialog from DiagnosticsActivity and,
 * on success, issues a fresh read so the list refreshes.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class EngineCodesActivity extends PPE_Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	private PListAdapter adapter = null;
	private final int DIALOG_CLEAR_CODES = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_two_button_footer);

		ListView listView = (ListView)findViewById(R.id.list);
		adapter = new PListAdapter(this);
		listView.setAdapter(adapter);

		Button footerButton;
		footerButton = (Button)findViewById(R.id.footer_button1);
		footerButton.setText(R.string.read_codes);
		footerButton.setOnClickListener(this);

		footerButton = (Button)findViewById(R.id.footer_button2);
		footerButton.setText(R.string.clear_codes);
		footerButton.setOnClickListener(this);

		Layout();
	}

	// codesArray holds the codes at index 0 and their descriptions at index 1
	private void ShowCodes(Object[] codesArray, String codeTypeHeading) {
		boolean hasCodes = false;
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, codeTypeHeading));
		// A null array, or one with zero codes, falls through to a single "No … found." row, such
		// as "No pending codes found." under the Pending codes heading.
		if(codesArray != null) {
			final String [] codes = (String [])codesArray[0];
			// Descriptions are matched to codes by index, so the array at index 1 must be at least
			// as long as the codes array.
			final String [] translation = (String [])codesArray[1];
			if(codes.length > 0) {
				hasCodes = true;
				for(int i = 0; i < codes.length; ++i)
					adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, codes[i], translation[i]));
			}
		}

		if(!hasCodes)
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "No " + codeTypeHeading.toLowerCase() + " found."));
	}

	private void Layout() {
		adapter.Clear();
		MainActivity act = MainActivity.globalMainActivity;

		// Without the main activity the list is left empty and the problem is logged through a JNI
		// call instead.
		if(act != null) {
			ShowCodes(act.g_storedCodes, "Stored codes");
			ShowCodes(act.g_pendingCodes, "Pending codes");
			ShowCodes(act.g_permanentCodes, "Permanent codes");
		}
		else
			MainActivity.JniCall(JniCallObject.METHOD_LOG_INFO_STRING, new Object [] { "Error getting codes: globalMainActivity is null" });

		adapter.notifyDataSetChanged();
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CLEAR_CODES:
			// The shared dialog sends its button clicks to MainActivity.currentActivity as the
			// listener, not to this instance directly.
			return DiagnosticsActivity.ShowClearCodesDialog();
		}
		return super.onCreateDialog(id);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.footer_button1:
				if(MainActivity.IsConnected())
					MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
				else
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to read the codes.");
				break;
			case R.id.footer_button2:
				// The purchase is checked before the dialog opens, while the connection is checked
				// only after OK is pressed.
				if(MainActivity.globalMainActivity.m_isDashCommandPurchased)
					showDialog(DIALOG_CLEAR_CODES);
				else
					MainActivity.globalMainActivity.ShowEvalModeMessage("You must purchase DashCommand to clear the codes.\n\n");
				break;
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		// The connection is checked at click time, not when the dialog was opened.
		if(which == -1) { // The OK button was clicked
			final MainActivity act = MainActivity.globalMainActivity;
			if(!MainActivity.IsConnected())
				act.ShowAlertCallback("Error", "You must be connected to the vehicle to clear the codes.");
			else
				MainActivity.JniCall(JniCallObject.METHOD_CLEAR_CODES, null);
		}
	}

	public void onCodesWereRead() {
		Layout();
	}

	public void onCodesWereCleared(Boolean success) {
		// On success the codes are read again to refresh the list
		if (success) {
			MainActivity.globalMainActivity.ShowAlertCallback("Success", "Codes cleared successfully!");
			MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
		} else
			MainActivity.globalMainActivity.ShowAlertCallback("Error", "Failed to clear the codes");
	}
}
