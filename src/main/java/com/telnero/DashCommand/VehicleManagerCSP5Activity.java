/*
 * Lets the user choose one of five tunes with radio rows and sends the choice as a native request.
 * The request is queued on the render thread, and a busy indicator stays up until
 * onSendCSP5RequestFinished reports back. That callback records the new tune only on response code
 * 0, and offers a purchase page on 503. It always hides the indicator and rebuilds the list
 * through a Handler, so the radio ticks end up showing whichever tune is recorded.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class VehicleManagerCSP5Activity extends PPE_Activity implements
        AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {
	
	// Our current CSP5 tune.
	private int m_currentTune = 0;
	
	/**
	 * The adapter holds the five radio rows, in tune order, and routes the radio buttons' check
	 * events back to this activity.
	 */
	PListAdapter m_listAdapter = null;
	
	/**
	 * This handler is created in onCreate, so it runs list refreshes on that thread's looper, the
	 * UI thread, whichever thread reports the request result.
	 */
	CSP5Handler m_handler = null;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_plain);
        
        // Get the intent and extract needed data.
        Bundle extras = getIntent().getExtras(); 
        
        if (extras != null) {
        	// The tune arrives as 1 to 5. If it is absent, it stays 0, and no radio row starts
        	// ticked.
        	m_currentTune = extras.getInt("currentTune");
        }
        
        setTitle("Select Tune");
        ListView listview = (ListView) this.findViewById(R.id.list);
    	m_listAdapter = new PListAdapter(this);
    	m_listAdapter.SetOnCheckedChangeListener(this);
    	
    	if (MainActivity.USE_CARBON_BACKGROUND) {
    		listview.setBackgroundResource(R.drawable.background_portrait_carbon);
    	}
    	
    	SetListItems();
    	listview.setAdapter(m_listAdapter);
    	listview.setOnItemClickListener(this);
    	
    	m_handler = new CSP5Handler();
	}
    
    private void SetListItems() {
    	m_listAdapter.Clear();
        
        // The tune n row sits at position n-1, which is why positionSelected adds 1. With
        // m_currentTune 3, only the third row is ticked.
        m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "Tune 1", (m_currentTune == 1)));
        m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "Tune 2", (m_currentTune == 2)));
        m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "Tune 3", (m_currentTune == 3)));
        m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "Tune 4", (m_currentTune == 4)));
        m_listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "Tune 5", (m_currentTune == 5)));
        
    	m_listAdapter.notifyDataSetChanged();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		positionSelected(position);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Programmatic unticking, and the old radio being cleared, also fire this listener, so
		// only a newly ticked button counts as a choice.
		if (!isChecked) {
			return;
		}
		// The tag is read as the row position boxed as an Integer. A tag of 2 therefore requests
		// tune 3.
		int position = (Integer)buttonView.getTag();
		positionSelected(position);
	}
	
	/**
	 * Both a row tap and a ticked box end here.
	 */
	private void positionSelected(int position) {
		// Tunes are numbered from 1.
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_OBDII_CSP5_REQUEST, new Object[]{position+1});
		
    	// The indicator stays until onSendCSP5RequestFinished hides it, so one result call is
    	// expected per request.
    	ShowBusyIndicatorInActivity("Sending tune switch request");
	}
	
	public void onSendCSP5RequestFinished(int responseCode, int currentTune) {
    	// Only code 0 changes the recorded tune. For any other code, the rebuild below moves the
    	// tick back to the previous tune, undoing the user's pick on screen.
    	if (responseCode == 0) {
    		m_currentTune = currentTune;
    	}
    	else if (responseCode == 503) {
    		// Code 503 shows a non-cancelable yes/no prompt. Yes opens the purchase page for a
    		// fixed id string and the current vehicle's year.
    		AlertDialog purchase = new AlertDialog.Builder(this).create();
			purchase.setTitle("");
			purchase.setMessage(getString(R.string.csp5_purchase_message));
			purchase.setCancelable(false);
			purchase.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String pid = "EFILIVE";
					
					MainActivity.globalMainActivity.LaunchPurchasePidPage(pid, MainActivity.GetVehicleYear(MainActivity.GetCurrentVehicleKey()));
				}
			});
			// A null listener on No just lets the button dismiss the dialog.
			purchase.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener)null);
			purchase.show();
    	}
    	
    	HideBusyIndicatorInActivity();
    	
    	// The rebuild is posted rather than called directly, so SetListItems runs on the handler's
    	// UI thread.
    	m_handler.sendEmptyMessage(CSP5Handler.HANDLER_REFRESH_LIST);
	}
	
	private class CSP5Handler extends Handler {	
		public static final int HANDLER_REFRESH_LIST      = 1;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This is the only message the handler handles, and any other code is ignored.
			case HANDLER_REFRESH_LIST:
				SetListItems();
			}
		}
	}
}
