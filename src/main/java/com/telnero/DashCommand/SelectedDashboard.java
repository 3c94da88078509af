/*
 * Shows the dashboards on the device as a radio list and lets the user pick one, open the download
 * screen or delete a dashboard. Each onResume starts a background thread that merges the default
 * skins with those found in the config directory's dashxl folder into three parallel arrays (name,
 * title, path). The thread posts them to a Handler, which stores them on the UI thread and
 * rebuilds the list. List positions map to array indexes by subtracting the three fixed rows at
 * the top. Deletion runs in this order: long press, then context menu, then confirmation dialog,
 * then file delete, then list reload. The pending deletion is saved with the instance state.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public class SelectedDashboard extends PPE_Activity 
						  	   implements CompoundButton.OnCheckedChangeListener, 
						  	   			  AdapterView.OnItemClickListener, 
						  	   			  AdapterView.OnItemLongClickListener
{
	private PListAdapter listAdapter = null;

	private String[] skinsetNameArray = null;
	private String[] skinsetTitleArray = null;
	private String[] dashboardPathArray = null;
	private SelectedDashboardHandler handler = null;
	
	/**
	 * Holds an array index (list position minus DASHBOARD_ITEMS_START), set when the context menu
	 * opens. Title and path are copied when Delete is chosen, so the dialog and the delete use the
	 * same entry.
	 */
	private int deletingPosition = -1;
	private String deletingTitle = "";
	private String deletingPath = "";
	
	/**
	 * Rows 0 to 2 are the "Download" header, the download row and the "My Dashboards" header, so
	 * dashboards start at row 3.
	 */
	private final int ROW_DOWNLOAD_DASHBOARDS = 1;
	private final int DASHBOARD_ITEMS_START = 3;

	private final int DIALOG_DELETE = 1;
	
	public SelectedDashboard()
	{
		super();
	}

	// The Home/Up button goes back to the previous screen.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores a pending deletion so the confirmation dialog still has its title and path
		// after the activity is recreated.
		if (savedInstanceState != null) {
			deletingPosition = savedInstanceState.getInt("deletingPosition");
			deletingTitle = savedInstanceState.getString("deletingTitle");
			deletingPath = savedInstanceState.getString("deletingPath");
		}
		
		// Created here on the UI thread, so messages sent from the loader thread are handled on
		// the UI thread.
		handler = new SelectedDashboardHandler();
		setContentView(R.layout.list_plain);
		
		ListView listView = (ListView)findViewById(R.id.list);
		listAdapter = new PListAdapter(this);
		listAdapter.SetOnCheckedChangeListener(this);
		if (MainActivity.USE_CARBON_BACKGROUND)
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this); 
		// Long presses on dashboard rows open the context menu; onItemLongClick decides which rows
		// reach it.
		registerForContextMenu(listView); 
	}	

	@Override
	public void onResume()
	{
		// Reloading on every resume makes dashboards fetched on the download screen show up on
		// return.
		GetLocalDashboards();
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		// The native call returns an Integer view number; when it is 1, a load of the installed
		// dashboard is scheduled on the render thread before pausing.
		if ( ((Integer) MainActivity.JniCall(JniCallObject.METHOD_GET_CURRENT_VIEW, null)) == 1) 
// TODO: What if tablet/phone locked up & didn't pause app? Should we close dashboard up front on startup?
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_LOAD_INSTALLED_DASHBOARD, null);	// close currently open dashboard
		super.onPause();
	}

	//---------------------------------------------------------------------------------------
// LOCAL DASHBOARDS -- get list of all dashboards on the device
	//---------------------------------------------------------------------------------------
	private void GetLocalDashboards()
	{
		// Each call starts a new thread. When several run, the list shows whichever result the
		// handler receives last.
		GetLocalDashboardsThread thread = new GetLocalDashboardsThread();
		thread.start();
	}
	
	public class GetLocalDashboardsThread extends Thread {
		public void run() {
// Add Default dashboards
			SkinsetInfo[] defaultSkinset = MainActivity.AddDefaultSkins();

// Add new dashboards that people have downloaded
// We don't do this on the UI thread because it may be slow.
			SkinsetInfo[] newRemoteSkinset = MainActivity.AddSkinsFromDirectory(MainActivity.GetConfigDirPath() + "/dashxl");
		
	    	// Default skins take the first indexes and downloaded ones follow. For example, 2
	    	// defaults and 3 downloads give size 5, with the downloads at indexes 2 to 4. The same
	    	// index refers to the same dashboard in all three arrays.
	    	int skinsetArraySize = defaultSkinset.length + newRemoteSkinset.length;
	    	String[] skinsetNameArray = new String[skinsetArraySize];
	    	String[] skinsetTitleArray = new String[skinsetArraySize];
	    	String[] dashboardPathArray = new String[skinsetArraySize];
			int i = 0;
			for (int k = 0; k < defaultSkinset.length; i++, k++)
			{
				skinsetNameArray[i] = defaultSkinset[k].name;
				skinsetTitleArray[i] = defaultSkinset[k].title;
				dashboardPathArray[i] = defaultSkinset[k].filepath;
			}
			for (int k = 0; k < newRemoteSkinset.length; i++, k++)
			{
				skinsetNameArray[i] = newRemoteSkinset[k].name;
				skinsetTitleArray[i] = newRemoteSkinset[k].title;
				dashboardPathArray[i] = newRemoteSkinset[k].filepath;
			}

			// The arrays travel in the message, so this thread never writes the activity's fields;
			// they are replaced only on the UI thread.
			Message message = handler.obtainMessage();
			message.what = SelectedDashboardHandler.ACTION_GET_LOCAL_DASHBOARDS;
			message.obj = new String[][] { skinsetNameArray, skinsetTitleArray, dashboardPathArray };
			handler.sendMessage(message);
		}
	}
	
	
	class SelectedDashboardHandler extends Handler {
    	public static final int ACTION_GET_LOCAL_DASHBOARDS = 1;
		public void handleMessage(Message msg) 
    	{
        	if (msg.what == ACTION_GET_LOCAL_DASHBOARDS)
        	{
        		// The order in arrays[] must match the order packed by the loader thread: names,
        		// titles, paths.
        		String[][] arrays = (String[][]) msg.obj;
        		skinsetNameArray = arrays[0];
        		skinsetTitleArray = arrays[1];
        		dashboardPathArray = arrays[2];
        		ListDashboards();
        	}
    	}  
    } 

	private void ListDashboards()
	{
		// The three fixed rows added here must stay in step with DASHBOARD_ITEMS_START and
		// ROW_DOWNLOAD_DASHBOARDS.
		listAdapter.Clear();

		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER,"Download"));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,getString(R.string.download_dashboards)));
		listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "My Dashboards"));
		
		String currentSkinsetName = MainActivity.Dashboard_GetSkinSetName();
		for (int i = 0; i < skinsetNameArray.length; i++)
		{
			// A radio is checked when the skin set name (not the title) equals the name currently
			// in use.
			listAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,skinsetTitleArray[i], currentSkinsetName.equals(skinsetNameArray[i])));
		}
		listAdapter.notifyDataSetChanged();
	}

	//---------------------------------------------------------------------------------------
	/** Saves the state of a pending dashboard deletion. */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("deletingPosition", deletingPosition);
		savedInstanceState.putString("deletingTitle", deletingTitle);
		savedInstanceState.putString("deletingPath", deletingPath);
	}
	
	public void SetSelectedDashboard(int tag) 
	{
		// The tag is a list position, so tag 4 becomes array index 1.
		int positionInSkinsetAry = getDashboardNumber(tag);
		// The install is scheduled on the render thread with path, name and title, in that order.
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_SETTINGS_INSTALL_SKINSET, 
															  new Object[] { dashboardPathArray[positionInSkinsetAry], skinsetNameArray[positionInSkinsetAry], skinsetTitleArray[positionInSkinsetAry] });
		listAdapter.RadioSelected(tag);	// select the new radio button
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is built once and reused by showDialog, so the message is set again each time
		// to name the dashboard now pending.
		if (id == DIALOG_DELETE)
		{
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage("Are you sure you want to delete "+ deletingTitle + "?");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_DELETE)
		{
			// The positive button is labelled "Cancel" and does nothing. The negative button is
			// labelled "OK" and performs the delete.
			return new AlertDialog.Builder(this)
    			.setMessage("")
    			.setPositiveButton("Cancel",
    				new DialogInterface.OnClickListener() {
				 		public void onClick(DialogInterface di, int id) {
				 			// do nothing
				 		}
				 	}
				 )
				 .setNegativeButton("OK",
						 new DialogInterface.OnClickListener() {	// continue
					 		public void onClick(DialogInterface di, int id) {
					 			DeleteDashboard();
					 		}
					 	}
				)
				.setTitle(getString(R.string.confirm_delete))
				.create();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu only reaches dashboard rows, because onItemLongClick consumes long presses on
		// the first three rows.
		deletingPosition = getDashboardNumber(info.position);
		menu.setHeaderTitle(skinsetTitleArray[deletingPosition]);
		String[] menuItems = new String[]{getString(R.string.delete_dashboard)};
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(menuItems[i]);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item is recognised by its title text.
		String menuString = item.getTitle().toString();
		if (menuString.equals(getString(R.string.delete_dashboard)))
		{
			deletingPath = dashboardPathArray[deletingPosition];
			deletingTitle = skinsetTitleArray[deletingPosition];
			// Only paths starting with "/" get the confirmation dialog; any other path is refused
			// with an error alert.
			String firstChar = deletingPath.substring(0, 1);
			if (firstChar.equals("/"))
			{
				showDialog(DIALOG_DELETE);
			}
			else
			{
				MainActivity.globalMainActivity.ShowAlertCallback("Delete Dashboard", "Error: This dashboard cannot be deleted.");
			}
		}
		return true;
	}

	private void DeleteDashboard() {
		String alertMessage;		
		// The prefix is checked again, so a path without a leading "/" is never passed to File.
		String firstChar = deletingPath.substring(0, 1);
		if (firstChar.equals("/"))
		{
			File dash = new File(deletingPath);
			// File.delete reports failure by returning false, which picks the error message.
			if (dash.delete())
				alertMessage = "Dashboard " + deletingTitle + " was deleted";
			else
				alertMessage = "Error: This dashboard cannot be deleted.";
		}
		else
		{
			alertMessage = "Error: This dashboard cannot be deleted.";
		}
		MainActivity.globalMainActivity.ShowAlertCallback("Delete Dashboard", alertMessage);
		// Reloads in the background so the deleted entry leaves the list.
		GetLocalDashboards();
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Assumes the adapter tagged the button with its list position as an Integer.
		int tag = (Integer) buttonView.getTag();
		SetSelectedDashboard(tag);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position == ROW_DOWNLOAD_DASHBOARDS)
		{
			startActivity(new Intent(this, DownloadDashboards.class));
		}
		else if (position >= DASHBOARD_ITEMS_START)
		{
			// Only radio rows select a dashboard; header rows at these positions are ignored.
			int type = ((PListItem)listAdapter.getItem(position)).getType();
			if (type == PListAdapter.ITEM_TYPE_LABEL_RADIO)
			{
				SetSelectedDashboard(position);
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private int getDashboardNumber(int position)
	{
		// For example, list position 5 maps to dashboard index 2.
		return position - DASHBOARD_ITEMS_START;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Returning true consumes the long press on the header and download rows so no context
		// menu opens for them. Returning false lets dashboard rows open it.
		if (position < DASHBOARD_ITEMS_START)
			return true;
		return false;
	}
	
}
