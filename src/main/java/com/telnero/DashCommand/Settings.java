/*
 * Shows the app's settings as one scrolling list of header rows, checkbox rows and rows that open
 * other screens. onCreate builds every row once under a fixed integer id, reading current values
 * from MainActivity statics and native JniCall queries. onResume rewrites the sublabels of the
 * rows that open other screens, so edits made there show on return. Checkbox changes, from a tap
 * on the row or on the box itself, all pass through HandleCheckbox, which updates the row and
 * writes the setting back. Other taps start child activities, open web pages or show dialogs; the
 * aux input picker and the manual viewer report back through onActivityResult, keyed by the row id
 * used as request code.
 */
package com.telnero.DashCommand;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

/**
 * Acts as both the list's row-click listener and the checkbox listener that the adapter forwards
 * to, so all user input on the list lands in this class.
 */
public class Settings extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Row ids passed to addItemWithId and compared against in the switch statements; because they
	 * are compile-time constants used as case labels, two ids sharing a value would fail to
	 * compile, so each must stay distinct.
	 */
	private final int ID_SEPARATOR_CONSOLE = 0;
	private final int ID_CONSOLE = 1;
	
	private final int ID_SEPARATOR_GENERAL = 2;
	/**
	 * A negative id, so it can never clash with the ids 0 and up; HandleCheckbox and onItemClick
	 * accept it even though onCreate adds no row with it.
	 */
	private final int ID_PLAY_STARTUP_VIDEO = -1;
	private final int ID_START_IN_DASHBOARDS = 3;
	private final int ID_SHOW_STATUS_BAR = 4;
	private final int ID_FULLSCREEN = 5;
	private final int ID_ENABLE_DEMO_MODE = 6;
	private final int ID_LOOP_PLAYBACK = 7;
	private final int ID_SCREEN_ORIENTATION = 8;
	private final int ID_ENABLE_GPS = 9;
	private final int ID_ENABLE_ACCELEROMETER = 10;
	private final int ID_THEME_COLOR = 11;
	
	private final int ID_SEPARATOR_DASHBOARDS = 12;
	private final int ID_SELECT_DASHBOARD = 13;
	private final int ID_DASHBOARD_RESOLUTION = 14;
	
	private final int ID_SEPARATOR_CONNECTION = 15;
	private final int ID_RECONNECT = 16;
	private final int ID_OBDII_INTERFACE = 17;
	private final int ID_OBDII_DATAPORT  = 18;
	private final int ID_AUX_INPUT_TYPE = 19;
	private final int ID_AUX_DATAPORT = 20;
	private final int ID_AUX_INPUT_ONLY = 21;
	
	private final int ID_SEPARATOR_SETUP = 22;
	private final int ID_DATE_TIME = 23;
	private final int ID_CURRENCY_SYMBOL = 24;
	private final int ID_UNITS = 25;
	
	private final int ID_SEPARATOR_PARAMETERS = 26;
	private final int ID_PERSISTENT_PIDS = 27;
	private final int ID_MANAGE_PID_SCRIPTS = 28;
	private final int ID_GPSTRACK_PID = 29;
	private final int ID_AUTOLOGGING_PID = 30;
	private final int ID_ALARM_PID = 31;

	private final int ID_SEPARATOR_ABOUT = 32;
	private final int ID_VERSION = 33;
	private final int ID_MANUAL = 34;
	private final int ID_RAND_FAQ = 35;
	private final int ID_CONTACT = 36;
	private final int ID_PRIVACY_POLICY = 37;
	private final int ID_RATE = 38;

	/**
	 * Ids 39 to 44 are matched in onItemClick only; a row must be added with one of these ids
	 * before a tap can reach those cases.
	 */
	private final int ID_INNOVA_ACCOUNT = 39;
	private final int ID_MY_INNOVA_ACCOUNT = 40;
	private final int ID_INNOVA_DEVICE_SERIAL = 41;
	private final int ID_ONLINE_HELP = 42;
	private final int ID_REPORT_PROBLEM = 43;
	private final int ID_TERMS_OF_USE = 44;

	/**
	 * The same asset name is used to create the temporary PDF and later to delete it in
	 * onActivityResult, so both calls must keep using this constant.
	 */
	private final String MANUAL_ASSET = "DashCommand_User_Manual.pdf";
	
	/**
	 * Assigned in onCreate; onResume, HandleCheckbox and onCheckedChanged read the adapter back
	 * through it, so they rely on onCreate having run first.
	 */
	ListView listView = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        // The action bar's home arrow behaves exactly like the system back button.
	        case android.R.id.home:
				this.onBackPressed();
				return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings);
		
    	listView = (ListView) findViewById(R.id.settings_list_view);
        
        listView.setOnItemClickListener(this);
        
        // The adapter receives this activity as its checkbox listener before any rows are added,
        // so toggles on checkbox rows call onCheckedChanged.
        PListAdapter adapter = new PListAdapter(this);
        
        adapter.SetOnCheckedChangeListener(this);
        
        // JniCall selectors and PListItem row kinds are raw codes shared with the native side
        int privateLabelType = ((Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null)).intValue();

        if (MainActivity.USE_CARBON_BACKGROUND)
        {
            listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
        
        // Both values are cast to Boolean and unboxed when the rows are built, so these native
        // calls are expected to return a Boolean for these selectors.
        Boolean gps_enabled = (Boolean)MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_ENABLE_GPS, null);
        Boolean accelerometer_enabled = (Boolean)MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_ENABLE_ACCELEROMETER, null);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "General"), ID_SEPARATOR_GENERAL);
        // Checkbox rows take their starting state from the stored setting here; later changes go
        // through HandleCheckbox rather than being re-read in onResume, except for Aux input only.
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Start in dashboards", MainActivity.Settings_GetStartInDashboards()), ID_START_IN_DASHBOARDS);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Show status bar", MainActivity.Settings_GetShowStatusBar()), ID_SHOW_STATUS_BAR);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Fullscreen mode", MainActivity.Settings_GetFullScreenMode()), ID_FULLSCREEN);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable demo mode", MainActivity.Settings_GetEnableDemoMode()), ID_ENABLE_DEMO_MODE);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Loop playback", MainActivity.Logging_GetLoopPlayback()), ID_LOOP_PLAYBACK);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable GPS", gps_enabled.booleanValue()), ID_ENABLE_GPS);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable Accelerometer", accelerometer_enabled.booleanValue()), ID_ENABLE_ACCELEROMETER);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Screen orientation", MainActivity.Settings_GetScreenOrientation()), ID_SCREEN_ORIENTATION);
        // Theme Color appears only for label type 3, the same type that hides Select dashboard,
        // the OBD-II rows and the user manual below.
        if (privateLabelType == 3)
	    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Theme Color"), ID_THEME_COLOR);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Dashboards"), ID_SEPARATOR_DASHBOARDS);
        if (privateLabelType != 3)
        	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Select dashboard", ""), ID_SELECT_DASHBOARD);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Dashboard resolution", ""), ID_DASHBOARD_RESOLUTION);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Connection"), ID_SEPARATOR_CONNECTION);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Auto reconnect", ""), ID_RECONNECT);
        if (privateLabelType != 3)
        {
	        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "OBD-II interface type", ""), ID_OBDII_INTERFACE);
	        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "OBD-II dataport", ""), ID_OBDII_DATAPORT);
        }
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Aux input type", ""), ID_AUX_INPUT_TYPE);
        // Starts unchecked; onResume overwrites the checked state from Obdii_GetAuxInputOnly
        // before the list is shown.
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Aux input only", false), ID_AUX_INPUT_ONLY);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Setup"), ID_SEPARATOR_SETUP);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Date & time"), ID_DATE_TIME);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Currency symbol", ""), ID_CURRENCY_SYMBOL);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Units"), ID_UNITS);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Parameters"), ID_SEPARATOR_PARAMETERS);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Persistent PIDs", ""), ID_PERSISTENT_PIDS);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Manage PID scripts"), ID_MANAGE_PID_SCRIPTS);
        // The three PID rows show the native PID strings now and again in onResume, so a PID
        // edited in a child screen shows on return.
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "GPS Track Color PID", (String)MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_PID, null)), ID_GPSTRACK_PID);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Automatic Logging PID", (String)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_PID, null)), ID_AUTOLOGGING_PID);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Alarm PID", (String)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_PID, null)), ID_ALARM_PID);
        
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "About"), ID_SEPARATOR_ABOUT);
        String version = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME, null);
		String sub_version = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_VERSION_STRING, null);
        // The version row uses the product name as its main label and the software version string
        // as its sublabel; taps on it do nothing.
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, version, sub_version), ID_VERSION);
        if (privateLabelType != 3)
        	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "User manual"), ID_MANUAL);
        if (privateLabelType == 4)
	        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "FAQ"), ID_RAND_FAQ);
        String support_email = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_VENDOR_SUPPORT_EMAIL, null);
        // The contact row's label includes the vendor support address returned by native code,
        // joined after the word Contact.
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Contact " + support_email), ID_CONTACT);
        adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Privacy Policy"), ID_PRIVACY_POLICY);

        String rate_app = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_APP_REVIEW_URL, null);
        // The rate row is added only when native code returns a non-empty review URL; onItemClick
        // queries the URL again when the row is tapped.
        if (!rate_app.equals(""))
        	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Rate this application"), ID_RATE);

		listView.setAdapter(adapter);
	}
	
	@Override
	public void onResume()
	{
        // Runs on first show and on every return from a child screen; all sublabel refreshes
        // happen before notifyDataSetChanged so the list redraws once.
        PListAdapter adapter = (PListAdapter)listView.getAdapter();

        int privateLabelType = ((Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null)).intValue();

		int currentResolution = ((Integer)MainActivity.JniCall(JniCallObject.METHOD_GET_DASHBOARD_RESOLUTION, null)).intValue();
		
		PListItem item = (PListItem)adapter.getItemById(ID_SCREEN_ORIENTATION);
		item.label2Text = MainActivity.Settings_GetScreenOrientation();

		// Same condition as in onCreate: the dashboard and OBD-II rows exist only when the label
		// type is not 3, so looking them up otherwise would find no row.
		if (privateLabelType != 3)
		{
	        item = (PListItem)adapter.getItemById(ID_SELECT_DASHBOARD);
	        item.label2Text = MainActivity.Dashboard_GetSkinSetTitle();

			boolean switching_to_usb = false;
			String obdii_input_type_value = MainActivity.GetObdiiInputType();
			// Native code returns two parallel arrays, stored values at index 0 and display titles
			// at index 1; the false argument is passed through as the only parameter.
			Object [] objects = (Object [])MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_OBDII_INTERFACE_STRINGS, new Object [] {switching_to_usb});
			String [] values = (String [])objects[0];
			String [] titles = (String [])objects[1];
			// Finds the stored input type among the values and shows the title at the same index,
			// e.g. a match at index 2 shows titles[2]; with no match the sublabel keeps its
			// earlier text.
			for (int i = 0; i < values.length; ++i)
			{
				if (values[i].equals(obdii_input_type_value))
				{
					item = (PListItem)adapter.getItemById(ID_OBDII_INTERFACE);
					item.label2Text = titles[i];
				}
			}
			item = (PListItem)adapter.getItemById(ID_OBDII_DATAPORT);
			item.label2Text = SettingsObdiiDataportActivity.getDataportUserString();
		}
		item = (PListItem)adapter.getItemById(ID_AUX_INPUT_ONLY);
		// Refreshed on each resume because the aux input only state can also change elsewhere,
		// unlike the other checkbox rows.
		item.checked = MainActivity.Obdii_GetAuxInputOnly();
		
		item = (PListItem)adapter.getItemById(ID_AUX_INPUT_TYPE);
		item.label2Text = MainActivity.GetTextForAuxInputType();

		item = (PListItem)adapter.getItemById(ID_DASHBOARD_RESOLUTION);
		// The native resolution is an integer percentage, so 75 is shown as "75%".
		item.label2Text = currentResolution + "%";
		
		item = (PListItem)adapter.getItemById(ID_RECONNECT);
		item.label2Text = SettingsAutoReconnectActivity.getAutoReconnectString();
		
		item = (PListItem)adapter.getItemById(ID_CURRENCY_SYMBOL);
		item.label2Text = MainActivity.GetSettingCurrentValue("Currency symbol");
		
		item = (PListItem)adapter.getItemById(ID_PERSISTENT_PIDS);
		// The persistent PIDs row shows a plain On or Off derived from the logging setting rather
		// than a list of PIDs.
		item.label2Text = MainActivity.Logging_GetEnableMandatoryPids() ? "On" : "Off";
		
		item = (PListItem)adapter.getItemById(ID_GPSTRACK_PID);
		item.label2Text = (String)MainActivity.JniCall(JniCallObject.METHOD_GPS_GET_PID, null);
		
		item = (PListItem)adapter.getItemById(ID_AUTOLOGGING_PID);
		item.label2Text = (String)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_PID, null);
		
		item = (PListItem)adapter.getItemById(ID_ALARM_PID);
		item.label2Text = (String)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_PID, null);

		adapter.notifyDataSetChanged();

		// The base class's onResume runs last, after the row values have been refreshed.
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Sets a checkbox row's state and saves it to the matching setting; when update_on_item_click
	 * is true the passed checked value is ignored and the stored state is flipped instead.
	 */
	public void HandleCheckbox(long id, boolean checked, boolean update_on_item_click)
	{
        PListAdapter adapter = (PListAdapter)listView.getAdapter();
        PListItem item = (PListItem)adapter.getItemById(id);

        // Row taps pass false with the toggle flag, so a row whose stored state is false becomes
        // true: item.checked is set to true, the list redraws, and the setter receives true.
        if (update_on_item_click)
        	checked = !item.checked;
        item.checked = checked;
        
        // Redraw happens before the setting is written, so the box shows the new state even if the
        // write below is slow.
        adapter.notifyDataSetChanged();

        // The id is narrowed to int to match the case labels; ids of rows that are not checkboxes
        // fall through the switch without effect.
        switch((int)id)
        {
        	case ID_PLAY_STARTUP_VIDEO:
        		MainActivity.Settings_SetShowStartupVideo(checked);
        		break;
        	
        	case ID_START_IN_DASHBOARDS:
        		MainActivity.Settings_SetStartInDashboards(checked);
        		break;

        	case ID_SHOW_STATUS_BAR:
        		MainActivity.Settings_SetShowStatusBar(checked);
        		break;
        		
        	case ID_FULLSCREEN:
        		MainActivity.Settings_SetFullScreenMode(checked);
        		// After the stored mode changes, SwitchFullScreenMode applies it to the screen
        		// right away.
        		SwitchFullScreenMode();
        		break;
        		
        	case ID_ENABLE_DEMO_MODE:
        		MainActivity.Settings_SetEnableDemoMode(checked);
        		break;
        		
        	case ID_LOOP_PLAYBACK:
        		MainActivity.Logging_SetLoopPlayback(checked);
        		break;
        	
        	case ID_ENABLE_GPS:
        		// The native setting is written first, then the main activity starts or stops
        		// location updates to match the new state.
        		MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_ENABLE_GPS, new Object [] {checked});
        		if (checked)
        			MainActivity.globalMainActivity.RegisterLocationListener();
        		else
        			MainActivity.globalMainActivity.UnregisterLocationListener();
        		break;
        		
        	case ID_ENABLE_ACCELEROMETER:
        		// Same order as GPS: store the setting natively, then register or unregister the
        		// accelerometer listener on the main activity.
        		MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_ENABLE_ACCELEROMETER, new Object [] {checked});
        		if (checked)
        			MainActivity.globalMainActivity.RegisterAccelerometerListener();
        		else
        			MainActivity.globalMainActivity.UnregisterAccelerometerListener();
        		break;
       		
        	case ID_AUX_INPUT_ONLY:
        		MainActivity.Obdii_SetAuxInputOnly(checked);
        		break;
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked)
	{
		// The row position is read from the button's tag, cast to Integer, and mapped back to its
		// list item to get the row id.
		int position = ((Integer)buttonView.getTag()).intValue();
        PListAdapter adapter = (PListAdapter)listView.getAdapter();
        PListItem item = (PListItem)adapter.getItem(position);
              
        // For the fullscreen row the box's reported value is discarded and the stored state
        // toggled instead; every other row saves the value the box reports.
        HandleCheckbox(item.id, checked, item.id == ID_FULLSCREEN);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The id argument is the adapter's id for the tapped row, matched against the ID_
		// constants; unknown ids share the no-op default with the header rows.
		switch((int)id)
		{
			default:
			case ID_SEPARATOR_CONSOLE:
			case ID_SEPARATOR_GENERAL:
			case ID_SEPARATOR_DASHBOARDS:
			case ID_SEPARATOR_CONNECTION:
			case ID_SEPARATOR_SETUP:
			case ID_SEPARATOR_PARAMETERS:
			case ID_SEPARATOR_ABOUT:
				break;
			case ID_PLAY_STARTUP_VIDEO:
			case ID_START_IN_DASHBOARDS:
			case ID_SHOW_STATUS_BAR:
			case ID_FULLSCREEN:
			case ID_ENABLE_DEMO_MODE:
			case ID_LOOP_PLAYBACK:
			case ID_ENABLE_GPS:
			case ID_ENABLE_ACCELEROMETER:
			case ID_AUX_INPUT_ONLY:
				// A row tap flips the stored state through HandleCheckbox; false is only a
				// placeholder since the toggle flag makes it ignored.
				HandleCheckbox(id, false, true);
				break;
			case ID_SCREEN_ORIENTATION:
				startActivity(new Intent(this, SettingsScreenOrientationActivity.class));
				break;
			case ID_THEME_COLOR:
				startActivity(new Intent(this, SettingsThemeColorActivity.class));
				break;
			case ID_SELECT_DASHBOARD:
				startActivity(new Intent(this, SelectedDashboard.class));
				break;
			case ID_DASHBOARD_RESOLUTION:
				startActivity(new Intent(this, SettingsDashboardResolutionActivity.class));
				break;
			case ID_RECONNECT:
				startActivity(new Intent(this, SettingsAutoReconnectActivity.class));
				break;
			case ID_OBDII_DATAPORT:
				startActivity(new Intent(this, SettingsObdiiDataportActivity.class));
				break;
			case ID_OBDII_INTERFACE:
				startActivity(new Intent(this, SettingsObdiiInterfaceActivity.class));
				break;
			case ID_AUX_INPUT_TYPE:
	    		// The aux input picker is a generic list screen given a title, the choice names
	    		// and the currently selected name as extras.
	    		Intent intent = new Intent(this, ListViewWithSelection.class);
	    		intent.putExtra("title", "Aux Input Type");
	    		String [] values = null;
	    		// Label type 3 gets only the first two choices, so the picker can return index 0
	    		// or 1 there and 0 to 2 otherwise.
	    		if (MainActivity.s_privateLabelType == 3)
	    			values = new String[] { "None", "ZalleVel SensorTap"};
	    		else
	    			values = new String[] { "None", "ZalleVel SensorTap", "PLX iMFD"};
	    		intent.putExtra("values", values);
	    		intent.putExtra("selectedValue", MainActivity.GetTextForAuxInputType());
	    		// The row id doubles as the request code, which onActivityResult matches to save
	    		// the choice.
	    		startActivityForResult(intent, ID_AUX_INPUT_TYPE);
				break;
			case ID_AUX_DATAPORT:
				startActivity(new Intent(this, SettingsAuxDataportActivity.class));
				break;
			case ID_DATE_TIME:
			case ID_UNITS:
				Intent intent_category_settings = new Intent(this, CategorySettingsActivity.class);
				// Date & time and Units share one category screen; the category extra carries the
				// row's own label so the screen knows which group to list.
				if (id == ID_DATE_TIME)
					intent_category_settings.putExtra("category", "Date & time");
				else
					intent_category_settings.putExtra("category", "Units");
				startActivity(intent_category_settings);
				break;
			case ID_CURRENCY_SYMBOL:
				startActivity(new Intent(this, CurrencyActivity.class));
				break;
			case ID_PERSISTENT_PIDS:
				startActivity(new Intent(this, PersistentPIDsActivity.class));
				break;
			case ID_MANAGE_PID_SCRIPTS:
				startActivity(new Intent(this, ManagePidScriptsActivity.class));
				break;
			case ID_GPSTRACK_PID:
				startActivity(new Intent(this, SettingsGpsEditPidActivity.class));
				break;
			case ID_AUTOLOGGING_PID:
				startActivity(new Intent(this, SettingsAutoLoggingEditPidActivity.class));
				break;
			case ID_ALARM_PID:
				startActivity(new Intent(this, SettingsAlarmEditPidActivity.class));
				break;
			case ID_CONSOLE:
				startActivity(new Intent(this, ConsoleActivity.class));
				break;
			case ID_VERSION:
				break;
			case ID_MANUAL:
				// The manual is copied from the app's assets into a temporary file; a null result
				// means the copy failed and the alert below is shown instead.
				File pdfFile = MainActivity.globalMainActivity.CreateTempFileFromAsset(MANUAL_ASSET);
				if (pdfFile != null)
				{
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				    StrictMode.setVmPolicy(builder.build());
					 
				    Uri path = Uri.fromFile(pdfFile);
				    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				    pdfIntent.setDataAndType(path, "application/pdf");
				     
				    try
				    {
				        // Started for result with ID_MANUAL so that onActivityResult deletes the
				        // temporary PDF once the viewer returns.
				        startActivityForResult(pdfIntent, ID_MANUAL);
				    }
				    catch (ActivityNotFoundException e)
				    {
				    	AlertDialog show = new AlertDialog.Builder(this).create();
				    	show.setTitle("Error");
				    	show.setMessage("You must install a PDF reader to read the manual.\nThe manual is also available online at\nwww.app-vendor.example");
				    	show.show();
				    }
				}
				else
					MainActivity.globalMainActivity.ShowAlertCallback("Error", "There was an error accessing the user manual. A current version of the manual is posted on www.app-vendor.example.");
				break;
			case ID_RAND_FAQ:
				Uri uri_rand = Uri.parse("http://www.partner-maps.example/dashcommand-support"); 
				Intent faqintent = new Intent(Intent.ACTION_VIEW, uri_rand);
				startActivity(faqintent);
				break;
			case ID_CONTACT:
				startActivity(new Intent(this, ContactActivity.class));
				break;
			case ID_PRIVACY_POLICY:
				Uri uri_pp = Uri.parse("http://www.partner-gauges.example/privacy-policy-cookie-restriction-mode"); 
				Intent ppintent = new Intent(Intent.ACTION_VIEW, uri_pp);
				startActivity(ppintent);
				break;
			case ID_RATE:
				// While the head-unit connection check returns true, the review link is not opened
				// and an alert is shown instead.
				if (MainActivity.globalMainActivity.IsPioneerAppRadioConnected())
					MainActivity.globalMainActivity.ShowAlertCallback("", "This feature is disabled while connected to the Pioneer head unit.");
				else
				{
					// The review URL is fetched again at tap time rather than kept from onCreate.
					String url = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_APP_REVIEW_URL, null);
					Uri uri = Uri.parse(url); 
					Intent rate_intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(rate_intent);
				}
				break;
			case ID_ONLINE_HELP:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://partner-diag.example/en-US/Product/Detail/46050e63-5366-4dfd-b9de-2e0fa6e7fcd3")));
	    		break;
			case ID_REPORT_PROBLEM:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner-diag.example/en-US/Support/ContactForm")));
				break;
			case ID_TERMS_OF_USE:
				showTermsAndConditions();
				break;
		}
	}
	
    /**
     * Shows the terms text from native code; its only button, Next, opens the EULA dialog, so the
     * two dialogs always appear in that order.
     */
    private void showTermsAndConditions()
    {
    	String tos = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_TERMS_AND_CONDITIONS_TEXT, null);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {       
            	showEula();
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(tos);
        builder.setPositiveButton("Next", dialogClickListener);
        builder.setTitle("Terms and Conditions");
        AlertDialog alert = builder.create();
        alert.show();
    }
	
    /**
     * Shows the EULA text from native code in a dialog whose OK button just closes it.
     */
    private void showEula()
    {
		String eula_string = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_EULA_TEXT, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(eula_string);
        builder.setPositiveButton("OK", null);
        builder.setTitle("EULA");
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		// Request codes are the row ids that started the child activity, ID_MANUAL or
		// ID_AUX_INPUT_TYPE; other codes are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case ID_MANUAL:
				// Runs for any result code, so the temporary manual file is removed however the
				// viewer closed.
				MainActivity.globalMainActivity.DeleteTempFile(MANUAL_ASSET);
				break;
			case ID_AUX_INPUT_TYPE:
				// The choice is saved only when the picker reports RESULT_OK; a cancel leaves the
				// aux input type unchanged.
				if (resultCode == RESULT_OK)
				{
					// The selection arrives as an index into the values array sent to the picker,
					// defaulting to 0 if the extra is absent.
					int selected = data.getIntExtra("SelectedValue", 0);
					
					MainActivity.SaveAuxInputType(selected);
					
					// After saving, index 1 opens the sensor selector and index 2 the aux dataport
					// screen; index 0 needs no follow-up screen.
					switch (selected)
					{
						case 1:
							startActivity(new Intent(this, SettingsSensorTapSelectorActivity.class));
							break;
						case 2:
							startActivity(new Intent(this, SettingsAuxDataportActivity.class));
							break;
					}
				}
				break;
		}
	}
}
