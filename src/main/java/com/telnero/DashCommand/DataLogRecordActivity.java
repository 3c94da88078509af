/*
 * Lists the PIDs chosen for data logging with current, minimum, average and maximum values. Menus
 * start, stop or reset logging, open log file management, add or remove PIDs and switch a PID's
 * units. Layout rebuilds the list from MainActivity.DataLogging_GetPidList on each resume, while
 * onResume and onPause turn the native require-updates flag on and off. OnPidReceived and
 * loggingStateChanged post to RecordHandler, which updates row values and playback-control
 * visibility on the thread that ran onCreate. Each list change made here is written back to
 * MainActivity and followed by a scheduled data-logging restart on the render thread.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

public class DataLogRecordActivity extends PPE_Activity implements View.OnClickListener 
{
	ListView listView = null;
	PListDataRecordAdapter adapter = null;
	
	Button loggingOptionsButton = null;
	Button pidButton = null;
	RecordHandler handler = null;
	/**
	 * Row ids given to the options list. LoggingOptionsHandler compares the clicked row's id
	 * against these, so each must stay distinct.
	 */
	private final int ID_START_DATA_LOGGING = 1;
	private final int ID_STOP_DATA_LOGGING = 2;
	private final int ID_RESET_LOGGING = 3;
	private final int ID_LOG_FILE_MANAGEMENT = 4;
	private final int ID_ADD_PIDS = 5;
	private final int ID_REMOVE_PIDS = 6;
	private LoggingOptionsHandler m_loggingOptionsHandler = null;
	AlertDialog m_loggingOptionsDialog = null;
	PlaybackControls m_playbackControls = null;
	/**
	 * Row index captured when the context menu opens and used when one of its items is chosen;
	 * reset to -1 afterwards.
	 */
	private int selectedPosition = -1;
	private final int RESULT_ADD_PIDS = 1;
	/**
	 * The footer's original padding, taken from its left side in onCreate and restored on all four
	 * sides when playback controls are hidden.
	 */
	private int m_footerPadding = 0;
	// menu bar icon ids
	private final int MENU_ADD_PIDS = Menu.FIRST;
	private final int MENU_TOGGLE_LOGGING = Menu.FIRST + 1;
	private final int MENU_LOGGING_OPTIONS = Menu.FIRST + 2;

	/**
	 * Created in onCreate, so its messages are handled on the UI thread, where the list rows and
	 * footer may be changed.
	 */
	private class RecordHandler extends Handler
	{
		public final static int ACTION_UPDATE_PID = 1;
		public final static int ACTION_LOGGING_STATE = 2;
		
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case ACTION_UPDATE_PID:
				// msg.obj carries the flat string array from OnPidReceived, twelve strings per
				// PID.
				UpdatePids((String[])msg.obj);
				break;
			case ACTION_LOGGING_STATE:
				setPlaybackControlsVisibility();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The Add PIDs icon is always on the bar, Toggle Logging is added only with the hamburger
		// setting, and Logging Options stays in the overflow menu.
		MenuItem item = menu.add( 0, MENU_ADD_PIDS, 0, "Add PIDs").setIcon(R.drawable.icon_add_outline);
        
        // if use hamburger button
        MenuItem item1 = null;
        
        if(MainActivity.USE_HAMBURGER_BUTTON == true)
        	item1 = menu.add( 0, MENU_TOGGLE_LOGGING, 0, "Toggle Logging").setIcon(R.drawable.data_logging_icon_white);
        
        MenuItem item2 = menu.add( 0, MENU_LOGGING_OPTIONS, 0, "Logging Options");
        
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        if(MainActivity.USE_HAMBURGER_BUTTON == true)
        	MenuItemCompat.setShowAsAction(item1, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        MenuItemCompat.setShowAsAction(item2, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        
        tintMenuIcon(item, 0xFFFFFFFF);
        
        if(MainActivity.USE_HAMBURGER_BUTTON == true)
        {
	        // state 2 = logging
	        if (MainActivity.Logging_GetLoggingState() == 2)
	        	tintMenuIcon(item1, 0xFFFF0000);
	        else
	        	tintMenuIcon(item1, 0xFFFFFFFF);
        }
        
        return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// invalidateOptionsMenu from updateLoggingButton leads here, so the toggle icon turns red
		// while logging (state 2) and white otherwise. The same flag that added the item guards
		// findItem, so the item is not looked up when it is absent.
		if(MainActivity.USE_HAMBURGER_BUTTON == true)
		{
			// tint the logging icon red while logging
			if(MainActivity.Logging_GetLoggingState() == 2)
				tintMenuIcon(menu.findItem(MENU_TOGGLE_LOGGING), 0xFFFF0000);
			else
				tintMenuIcon(menu.findItem(MENU_TOGGLE_LOGGING), 0xFFFFFFFF);
		}
        
		return true;
	}
	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case MENU_ADD_PIDS:
			// bring up the Add PIDs window
			ShowLoggingOptions(true);

			return true;
		case MENU_TOGGLE_LOGGING:
			toggleLoggingState();
			
			return true;
		case MENU_LOGGING_OPTIONS:
			ShowLoggingOptions(false);

			return true;
		// The home button is drawn with the hamburger icon set in onCreate, but pressing it acts
		// as back.
		case android.R.id.home:
			onBackPressed();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.data_grid);
        
        listView = (ListView) findViewById(R.id.list);
		adapter = new PListDataRecordAdapter(this);
		listView.setAdapter(adapter);

		if(MainActivity.USE_CARBON_BACKGROUND == true)
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamburger_icon);
		
		m_playbackControls = new PlaybackControls(this);
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		// The padding is read before the controls are added, so hidePlaybackControls can put it
		// back after showPlaybackControls zeroes it.
		m_footerPadding = footer.getPaddingLeft();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		m_playbackControls.setLayoutParams(layoutParams);
		footer.addView(m_playbackControls);
		
		handler = new RecordHandler();
		
		registerForContextMenu(listView);
	}
    
	/**
	 * State 2 goes to 1, and any other state goes to 2, including the 3 and 4 for which playback
	 * controls are shown. Either way the menu is redrawn to retint the icon.
	 */
	public void toggleLoggingState()
	{
		// state 1 = stopped, state 2 = logging
		if (MainActivity.Logging_GetLoggingState() == 2)
		{
			MainActivity.Logging_SetLoggingState(1);
			updateLoggingButton();
		}
		else
		{
			MainActivity.Logging_SetLoggingState(2);
			updateLoggingButton();
		}
	}
	
	public void updateLoggingButton()
	{
		invalidateOptionsMenu();
	}

	public void onResume()
	{
		super.onResume();
        
        // Sets the native require-updates flag while this screen is in front; onPause sends false
        // to clear it.
        MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_SET_REQUIRE_UPDATES, new Object[] {new Boolean(true)});
        
		// The list is rebuilt on every resume, so PID changes made on other screens show up here.
		Layout();
		MainActivity.globalMainActivity.ShowEvalModeMessage("");
		setPlaybackControlsVisibility();
	}

	public void onPause()
	{
		super.onPause();
        MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_SET_REQUIRE_UPDATES, new Object[] {new Boolean(false)});
	}

	/**
	 * params[0] holds the unique ids and params[1] a unit flag for each id at the same index, so
	 * both arrays must be the same length. Each row starts from the strings GetPidRecordInfo
	 * returns.
	 */
	public void Layout()
	{
		adapter.Clear();

		Object params[] = MainActivity.DataLogging_GetPidList();
		
		String[] uniqueIds = (String[]) params[0];
		int[] useEnglish = (int[]) params[1];
		
		for(int i = 0; i < uniqueIds.length; i++)
		{
			String[] pidInfo = MainActivity.GetPidRecordInfo(uniqueIds[i]);
			PListDataRecordAdapter.PListDataRecordItem item = adapter.new  
					PListDataRecordItem(pidInfo, useEnglish[i], 0);
			adapter.addItem(item);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Each PID record takes twelve strings, the first being its unique id; for 24 strings the loop
	 * looks at offsets 0 and 12. A matching item's stored values are always updated, but its row
	 * on screen is redrawn only when it is visible.
	 */
	public void UpdatePids(String[] pidArray)
	{
		for(int i = 0; i < pidArray.length; i+=12)
		{
			PListDataRecordAdapter.PListDataRecordItem item = null;
			int itemIndex = 0;
			for(; itemIndex < adapter.getCount(); itemIndex++)
			{
				item = (PListDataRecordAdapter.PListDataRecordItem)adapter.getItem(itemIndex);
				
				if(item.strUniqueID.compareTo(pidArray[i+0]) == 0)
				{
					item.UpdateValues(pidArray, i);
					break;
				}
			}
			
			// no matching item in the list
			if(itemIndex >= adapter.getCount())
				itemIndex = -1;
			
			if(itemIndex != -1)
			{
				// Only visible rows have child views, indexed from the first visible position:
				// with rows 5 onward on screen, item 7 is child 2. A row off screen gives null and
				// is skipped here.
				int firstVisible = listView.getFirstVisiblePosition();
				View view = listView.getChildAt(itemIndex - firstVisible);
				if(view != null)
				{
					// Which four strings are shown follows the item's unit flag, which comes from
					// the saved list or the context menu.
					if(item.useEnglish == true)
					{
						((TextView)view.findViewById(R.id.value)).setText(item.strValueEnglish);
						((TextView)view.findViewById(R.id.value_min)).setText(item.strValueMinEnglish);
						((TextView)view.findViewById(R.id.value_average)).setText(item.strValueAvgEnglish);
						((TextView)view.findViewById(R.id.value_max)).setText(item.strValueMaxEnglish);						
					} else 
					{
						((TextView)view.findViewById(R.id.value)).setText(item.strValueMetric);
						((TextView)view.findViewById(R.id.value_min)).setText(item.strValueMinMetric);
						((TextView)view.findViewById(R.id.value_average)).setText(item.strValueAvgMetric);
						((TextView)view.findViewById(R.id.value_max)).setText(item.strValueMaxMetric);						
					}						
				}
			}
		}
	}

	public void OnPidReceived(String[] params)
	{
		Message msg = handler.obtainMessage();
		msg.what = RecordHandler.ACTION_UPDATE_PID;
		msg.obj = params;
		handler.sendMessage(msg);
	}

	/**
	 * Visibility of the controls is refreshed through the handler, while the controls' own state
	 * and the menu icon are updated straight away.
	 */
	public void loggingStateChanged(int state)
	{
		Message msg = handler.obtainMessage();
		msg.what = RecordHandler.ACTION_LOGGING_STATE;
		msg.arg1 = state;
		handler.sendMessage(msg);
		m_playbackControls.loggingStateChanged(state);
		updateLoggingButton();
	}
	
	private void setPlaybackControlsVisibility() 
	{
		// The native state is read afresh here: 3 and 4 show the playback controls, and every
		// other value hides them.
		Integer videoState = (Integer) MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_LOGGING_STATE, null);
		if (videoState == 3 || videoState == 4) 
		{
			showPlaybackControls();
		} else 
		{
			hidePlaybackControls();
		}
	}

    private void LaunchEditPidsActivity()
    {
		Intent launchIntent = new Intent(this, DataLogRecordEditActivity.class);
		this.startActivity(launchIntent);
    }
    
	private void LaunchAddPidsActivity()
    {
		// The current ids go to AddPidActivity under "selectedPids", the same key onActivityResult
		// reads the new selection from.
		Object params[] = MainActivity.DataLogging_GetPidList();
		String[] selectedPids = (String[]) params[0];
		
		Intent launchIntent = new Intent(this, AddPidActivity.class);
		launchIntent.putExtra("selectedPids", selectedPids);
		this.startActivityForResult(launchIntent, RESULT_ADD_PIDS);
    }
    
	/**
	 * A new list and dialog are built on each call, while one item-click handler is kept and
	 * reused. With addPids the menu offers add and remove. Otherwise state 1 offers start, log
	 * file management and reset, and any other state offers stop and log file management.
	 */
	private void ShowLoggingOptions(boolean addPids)
    {
		ListView view = new ListView(this);
		PListAdapter adapter = new PListAdapter(this);

		if(m_loggingOptionsHandler == null)
			m_loggingOptionsHandler = new LoggingOptionsHandler();

		view.setOnItemClickListener(m_loggingOptionsHandler);
		
		if(addPids == true)
		{
			adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Add PIDs"), ID_ADD_PIDS);
			adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Remove PIDs"), ID_REMOVE_PIDS);
		} 
		else 
		{
			// state 1 = stopped
			if (MainActivity.Logging_GetLoggingState() == 1)
			{
				adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Start Data Logging"), ID_START_DATA_LOGGING);
				adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Log File Management"), ID_LOG_FILE_MANAGEMENT);
				adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Reset Logging"), ID_RESET_LOGGING);
			} else 
			{
				adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Stop Data Logging"), ID_STOP_DATA_LOGGING);
				adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Log File Management"), ID_LOG_FILE_MANAGEMENT);
			}
		}
		
		adapter.Colorize = false;
		view.setAdapter(adapter);

		// Kept in a field so the click handler can dismiss it after an item is chosen.
		m_loggingOptionsDialog = new AlertDialog.Builder(this).setTitle(
				"Logging Options").setView(view).create();

		m_loggingOptionsDialog.show();
    }
    
	private class LoggingOptionsHandler implements AdapterView.OnItemClickListener 
	{
		/**
		 * Start sets state 2, stop sets 1 and reset sets 5, while the other ids open screens. The
		 * dialog is dismissed after every click, even one matching no id.
		 */
		public void onItemClick(AdapterView<?> a, View v, int i, long l) 
		{
			if (l == ID_START_DATA_LOGGING) 
			{
				MainActivity.Logging_SetLoggingState(2);
			} else if (l == ID_STOP_DATA_LOGGING) 
			{
				MainActivity.Logging_SetLoggingState(1);
			} else if (l == ID_RESET_LOGGING) 
			{
				MainActivity.Logging_SetLoggingState(5);
			} else if (l == ID_LOG_FILE_MANAGEMENT) 
			{
				LaunchDataLogVehicleActivity();
			} else if (l == ID_ADD_PIDS) 
			{
				LaunchAddPidsActivity();
			} else if (l == ID_REMOVE_PIDS) 
			{
				LaunchEditPidsActivity();
			}

			m_loggingOptionsDialog.dismiss();
		}
	}
	
	private void LaunchDataLogVehicleActivity()
	{
		Intent intent = new Intent(this, DataLogsVehiclesActivity.class);
		intent.putExtra("calling_activity", this.getClass().getName());
		this.startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Saved for onContextItemSelected, which gets a MenuItem without the row. Unit switching
		// is offered only when the PID's English and metric values differ. The titles added here
		// are matched by text when an item is chosen, so both places must stay identical.
		selectedPosition = info.position;
		PListDataRecordAdapter.PListDataRecordItem item = (PListDataRecordAdapter.PListDataRecordItem) adapter.getItem(info.position);
		menu.setHeaderTitle(item.strPidName);
		menu.add("Delete PID");
		if (!item.isSameEnglishAndMetric) {
			if (item.useEnglish) {
				menu.add("Show Metric");
			} else {
				menu.add("Show English");
			}
		}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals("Delete PID")) {
			int[] indices = {selectedPosition};
			// The native list and the adapter are trimmed at the same index so their orders stay
			// aligned.
			MainActivity.RemovePids(indices);
			adapter.RemoveItem(selectedPosition);
			// need to update DataLogger pid list
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DATALOGGING_RESTART_DATALOGGING, null);
		} else if (item.getTitle().equals("Show Metric")) {
			((PListDataRecordAdapter.PListDataRecordItem) adapter.getItem(selectedPosition)).useEnglish = false;
			// Changing units rewrites the whole list through SavePidList, which also restarts
			// logging.
			SavePidList();
		} else if (item.getTitle().equals("Show English")) {
			((PListDataRecordAdapter.PListDataRecordItem) adapter.getItem(selectedPosition)).useEnglish = true;
			SavePidList();
		}
		// Cleared after any choice so a stale position is not reused.
		selectedPosition = -1;
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Sends every row's id in list order with its unit flag. The array named isMetric holds 1 for
	 * rows showing English units, which is how Layout reads params[1] back as useEnglish.
	 */
	private void SavePidList() 
	{
		String[] uniqueIds = new String[adapter.getCount()];
		int[] isMetric = new int[adapter.getCount()];

		for (int i = 0; i < adapter.getCount(); i++) {
			PListDataRecordAdapter.PListDataRecordItem item = (PListDataRecordAdapter.PListDataRecordItem) adapter.getItem(i);
			uniqueIds[i] = item.strUniqueID;
			isMetric[i] = item.useEnglish ? 1 : 0;
		}
	
		MainActivity.DataLogging_SetPidList(uniqueIds, isMetric);
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DATALOGGING_RESTART_DATALOGGING, null);
	}
	
	/**
	 * Keeps the unit choice of PIDs already listed, matched by id ignoring case, and sets 0 for
	 * new ones: with savedPids A and B and only A listed in English, the flags are 1 and 0. Layout
	 * runs after the save, so the list is rebuilt from the new native list.
	 */
	private void SaveNewPidList(String[] savedPids) 
	{
		int[] isMetric = new int[savedPids.length];
		for (int i = 0; i < isMetric.length; i++) {
			isMetric[i] = 0;
		}
		for (int i = 0; i < savedPids.length; i++) {
			for (int j = 0; j < adapter.getCount(); j++) {
				PListDataRecordAdapter.PListDataRecordItem item = (PListDataRecordAdapter.PListDataRecordItem) adapter.getItem(j);
				if (item.strUniqueID.equalsIgnoreCase(savedPids[i])) {
					isMetric[i] = item.useEnglish ? 1 : 0;
					break;
				}
			}
		}
		MainActivity.DataLogging_SetPidList(savedPids, isMetric);
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DATALOGGING_RESTART_DATALOGGING, null);
		Layout();
	}
	
	@Override
	public void showPlaybackProgress(int fileOffset, int fileLength) 
	{
		m_playbackControls.showPlaybackProgress(fileOffset, fileLength);
	}

	@Override
	public void hidePlaybackControls()
	{
		m_playbackControls.hide();

		LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		footer.setPadding(m_footerPadding, m_footerPadding, m_footerPadding,
				m_footerPadding);
	}

	@Override
	public void showPlaybackControls()
	{
		m_playbackControls.show();
		LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		// While shown, the controls take the footer with no padding; hidePlaybackControls restores
		// the saved padding.
		footer.setPadding(0, 0, 0, 0);
	}

	@Override
	public void onClick(View v)
	{
		// The two buttons open the same two menus as the Logging Options and Add PIDs entries of
		// the options menu.
		if(v == loggingOptionsButton)
		{
			ShowLoggingOptions(false);
		} else if(v == pidButton)
		{
			ShowLoggingOptions(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_ADD_PIDS) 
		{
			// Only an OK result saves the new selection; a cancelled AddPidActivity leaves the
			// list unchanged.
			if (resultCode == RESULT_OK) 
			{
				SaveNewPidList(data.getStringArrayExtra("selectedPids"));
			} 
		}
	}

}
