/*
 * Diagnostics menu with an engine-codes row and a readiness-monitors row, summarising the trouble
 * codes and monitor states held on MainActivity.globalMainActivity, plus footer buttons to read
 * and clear codes. Reads and clears go out through MainActivity.JniCall, and their results come
 * back through onCodesWereRead and onCodesWereCleared, which redraw the list or start a new read.
 * onCreate starts a read when connected, and onResume redraws from whatever codes are already
 * stored. Clearing is gated by the purchased flag, then a confirmation dialog, then a live
 * connection, in that order.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class DiagnosticsActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {
	PListAdapter adapter = null;
	/**
	 * The ROW_ values must match the order in which Layout adds rows; DIALOG_CLEAR_CODES also
	 * equals 1 but is only used as a showDialog id.
	 */
	private final int ROW_ENGINE_CODES = 0,
			          ROW_READINESS_MONITORS = 1,
                      DIALOG_CLEAR_CODES = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_with_two_button_footer);
        ListView listView = (ListView)findViewById(R.id.list);

        adapter = new PListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    	if(MainActivity.USE_CARBON_BACKGROUND)
    		listView.setBackgroundResource(R.drawable.background_portrait_carbon);

        Button footerButton;
        footerButton = (Button)findViewById(R.id.footer_button1);
        footerButton.setText(R.string.read_codes);
        footerButton.setOnClickListener(this);

        footerButton = (Button)findViewById(R.id.footer_button2);
        footerButton.setText(R.string.clear_codes);
        footerButton.setOnClickListener(this);

		if (MainActivity.IsConnected())
			MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
	}

    public void onResume() {
        super.onResume();
        Layout();
        MainActivity.globalMainActivity.ShowEvalModeMessage("");
    }

    /**
     * Only the stored-codes array is taken as the sign that a read has finished; Layout draws
     * nothing until it is set.
     */
    private boolean codesWereRead() {
        return(MainActivity.globalMainActivity.g_storedCodes != null);
    }

    private void Layout() {
        if(!codesWereRead())
            return;

        Object [] codes = MainActivity.globalMainActivity.g_storedCodes;
        // Each codes array keeps its code strings at index 0, so that array's length is the count;
        // a null array counts as zero.
        final int numStoredCodes = (codes == null) ? 0 : ((String [])codes[0]).length;
        codes = MainActivity.globalMainActivity.g_pendingCodes;
        final int numPendingCodes = (codes == null) ? 0 : ((String [])codes[0]).length;
        codes = MainActivity.globalMainActivity.g_permanentCodes;
        final int numPermanentCodes = (codes == null) ? 0 : ((String [])codes[0]).length;

        final int numReadinessMonitors = MainActivity.globalMainActivity.g_readinessMonitors.length;
        int numCompletedMonitors = 0;
        int numIncompleteMonitors = 0;
        // Monitor value 2 counts as complete and 3 as incomplete; any other value counts toward
        // neither total.
        for(int i = 0; i < numReadinessMonitors; ++i) {
            final int monitor = MainActivity.globalMainActivity.g_readinessMonitors[i];
            if(monitor == 2)
                numCompletedMonitors++;
            else if(monitor == 3)
                numIncompleteMonitors++;
        }

        adapter.Clear();

        int engineCodesIcon = R.drawable.checkmark_green;
        final boolean hasCodes = (numStoredCodes > 0 || numPendingCodes > 0 || numPermanentCodes > 0);

        // Green when there are no codes, yellow when only pending codes exist, red when any stored
        // or permanent code exists; for example 0 stored, 2 pending and 0 permanent gives yellow.
        if(!hasCodes)
        	;
        else if(numStoredCodes == 0 && numPermanentCodes == 0)
            engineCodesIcon = R.drawable.pending_yellow;
        else
            engineCodesIcon = R.drawable.attention_red;

        int readinessMonitorsIcon;
        // Yellow when no monitor reported either state, red when any monitor is incomplete, and
        // green when every reporting monitor is complete.
        if(numCompletedMonitors == 0 && numIncompleteMonitors == 0)
        	readinessMonitorsIcon = R.drawable.pending_yellow;
        else if(numIncompleteMonitors != 0)
            readinessMonitorsIcon = R.drawable.attention_red;
        else
        	readinessMonitorsIcon = R.drawable.checkmark_green;

        adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_4LABEL_RIGHTIMAGE, "Engine Codes",
                numStoredCodes + " stored codes found",
                numPendingCodes + " pending codes found",
                numPermanentCodes + " permanent codes found",
                engineCodesIcon));

        // Without the purchase the counts are hidden, but the icon still reflects them.
        if(MainActivity.globalMainActivity.m_isDashCommandPurchased)
            adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_3LABEL_RIGHTIMAGE, "Readiness Monitors",
                    numCompletedMonitors + " complete",
                    numIncompleteMonitors + " incomplete",
                    readinessMonitorsIcon));
        else
            adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_3LABEL_RIGHTIMAGE, "Readiness Monitors",
                    "Purchase DashCommand to view Readiness Monitors",
                    "",
                    readinessMonitorsIcon));

        adapter.notifyDataSetChanged();
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch(position) {
			case ROW_ENGINE_CODES:
				startActivity(new Intent(this, EngineCodesActivity.class));
				break;
			case ROW_READINESS_MONITORS:
				startActivity(new Intent(this, ReadinessMonitorsActivity.class));
				break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_CLEAR_CODES:
				return ShowClearCodesDialog();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Static so EngineCodesActivity can reuse it; both buttons report to
	 * MainActivity.currentActivity, which must implement DialogInterface.OnClickListener or the
	 * casts throw ClassCastException.
	 */
	public static Dialog ShowClearCodesDialog() {
		final AppCompatActivity owner = MainActivity.currentActivity;
		return(new AlertDialog.Builder(owner)
			.setTitle(owner.getString(R.string.clear_codes))
			.setMessage(owner.getString(R.string.clear_codes_warning))
			.setPositiveButton(owner.getString(R.string.ok), (DialogInterface.OnClickListener)owner)
			.setNegativeButton(owner.getString(R.string.cancel), (DialogInterface.OnClickListener)owner)
			.setIcon(R.drawable.ic_dialog_alert)
			.create());
	}

	public void ClearCodesDialogButtonClick(int index) {
    	// The cancel button passes -2 and does nothing; the connection is checked at click time,
    	// not when the dialog was opened.
    	if(index == -1) { // The OK button was clicked
			final MainActivity act = MainActivity.globalMainActivity;
    		if(!MainActivity.IsConnected())
				act.ShowAlertCallback("Error", "You must be connected to the vehicle to clear the codes.");
    		else
				MainActivity.JniCall(JniCallObject.METHOD_CLEAR_CODES, null);
    	}
    }
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.footer_button2:
				if(MainActivity.globalMainActivity.m_isDashCommandPurchased)
					showDialog(DIALOG_CLEAR_CODES);
				else
					MainActivity.globalMainActivity.ShowEvalModeMessage("You must purchase DashCommand to clear the codes.\n\n");
				break;
			 case R.id.footer_button1:
				 if(MainActivity.IsConnected()) {
					 MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
				 }
				 else
					 MainActivity.globalMainActivity.ShowAlertCallback("Error", "You must be connected to the vehicle to read the codes.");
				 break;
		}
	}

	/**
	 * Routes both dialog buttons into ClearCodesDialogButtonClick with the button constant.
	 */
	public void onClick(DialogInterface dialog, int which) {
		ClearCodesDialogButtonClick(which);
	}

	/**
	 * Redraws the rows from whatever code arrays are now stored.
	 */
	public void onCodesWereRead() {
		Layout();
	}

	// On success the codes are read again to refresh the list
	public void onCodesWereCleared(Boolean success){
		// success must not be null, because comparing it with true unboxes it.
		if (success == true){
			MainActivity.globalMainActivity.ShowAlertCallback("Success", "Codes cleared successfully!");
			MainActivity.JniCall(JniCallObject.METHOD_READ_CODES, null);
		}
		else{
			MainActivity.globalMainActivity.ShowAlertCallback("Error", "Failed to clear the codes");
		}
	}
}
