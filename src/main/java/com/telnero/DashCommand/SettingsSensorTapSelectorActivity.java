/*
 * Shows the connected SensorTap device and the scaling of its four analog ports, all read through
 * MainActivity.JniCall each time layout runs, which is on create and on every resume. Tapping the
 * device row starts device detection on a background thread, which stores the result in Ports and
 * then shows DIALOG_DEVICE on the UI thread. The dialog turns Ports into choices, and a pick
 * writes the identifier back and rebuilds the list. Tapping a port row opens
 * SettingsSensorTapScalingEditorActivity with the zero-based port index in the "Port" extra. Ports
 * is kept in saved instance state so that a recreated dialog can rebuild its choices.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class SettingsSensorTapSelectorActivity extends PPE_Activity implements AdapterView.OnItemClickListener{

    ListView listView = null;
    PListAdapter adapter = null;
    
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final int DIALOG_DEVICE = 1;
    
    /**
     * Row ids are passed to addItemWithId and come back as the id argument of onItemClick. The
     * header ids have no case there, so tapping a header does nothing.
     */
    private final int ID_SEPERATOR_DEVICE = 0;
	private final int ID_DEVICE = 1;
    
    private final int ID_SEPERATOR_SCALING = 2;
    private final int ID_SCALING1 = 3;
    private final int ID_SCALING2 = 4;
    private final int ID_SCALING3 = 5;
    private final int ID_SCALING4 = 6;
    
    /**
     * Flat array of pairs: an even index holds a device identifier and the next odd index holds
     * its description. It is null until the first detection, is written by the detection thread,
     * and is read by CreateDeviceDialog and the choice listener.
     */
    private String[] Ports = null;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restoring Ports lets a dialog that the system recreates after a configuration change
        // find its data; otherwise CreateDeviceDialog would read the length of a null array.
        if (savedInstanceState != null) {
            Ports = savedInstanceState.getStringArray("Ports");
        }
        
        Bundle b = getIntent().getExtras();
        
        setTitle("SensorTap Configuration");
        
        setContentView(R.layout.list_plain);
        listView = (ListView) findViewById(R.id.list);
        
        adapter = new PListAdapter(this);
        
        // Rows are filled before the adapter is attached, so the first draw already has content.
        layout();
        
        ((Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE,null)).intValue();

            if (MainActivity.USE_CARBON_BACKGROUND) {
                listView.setBackgroundResource(R.drawable.background_portrait_carbon);
            }
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
    public void onResume() {
    	super.onResume();
        
    	// Rebuilding on resume shows a scaling that was changed in the editor activity as soon as
    	// the user returns.
    	layout();
    }

    
    public void onSaveInstanceState(Bundle savedInst) {
    	super.onSaveInstanceState(savedInst);
    	savedInst.putStringArray("Ports", Ports);
    }
    
    
    
    
    
    
    
    
    
    public void layout()
    {
    	adapter.Clear();
    	
    	String connectedDevice = (String)MainActivity.JniCall(JniCallObject.METHOD_AUXINPUT_GETDATAPORT1, null);
    	
    	/// first get the mappings of the 4 sensors 
    	
    	String[] analog1Scalings = getCurrentScaling(0);
    	String[] analog2Scalings = getCurrentScaling(1);
    	String[] analog3Scalings = getCurrentScaling(2);
    	String[] analog4Scalings = getCurrentScaling(3);
    	
    	// show both entries [0] and [3] when they differ
    	String analog1Text = analog1Scalings[0].compareTo(analog1Scalings[3])==0?analog1Scalings[0]:(analog1Scalings[0] + " | " + analog1Scalings[3]);
    	String analog2Text = analog2Scalings[0].compareTo(analog2Scalings[3])==0?analog2Scalings[0]:(analog2Scalings[0] + " | " + analog2Scalings[3]);
    	String analog3Text = analog3Scalings[0].compareTo(analog3Scalings[3])==0?analog3Scalings[0]:(analog3Scalings[0] + " | " + analog3Scalings[3]);
    	String analog4Text = analog4Scalings[0].compareTo(analog4Scalings[3])==0?analog4Scalings[0]:(analog4Scalings[0] + " | " + analog4Scalings[3]);
    	
    	
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "SensorTap Device"), ID_SEPERATOR_DEVICE);
    	// The device label falls back to the prefix "SensorTap P4" when the identifier has no
    	// scheme; see displayNameForSensorTapDevice.
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Device", displayNameForSensorTapDevice(connectedDevice, "SensorTap P4")), ID_DEVICE);
    	
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Sensor Scaling"), ID_SEPERATOR_SCALING);
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Analog Port 1", analog1Text), ID_SCALING1);
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Analog Port 2", analog2Text), ID_SCALING2);
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Analog Port 3", analog3Text), ID_SCALING3);
    	adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RIGHTLABEL, "Analog Port 4", analog4Text), ID_SCALING4);
    	
    	
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Binds the SensorTap raw device identifier to a user-friendly name for display
     */
    private static String displayNameForSensorTapDevice(String deviceIdentifier, String prefixName)
    {
    	if (deviceIdentifier.startsWith("dashlogicble://")){
    		final int urlPrefixLength = "dashlogicble://".length();
    		return prefixName + " " + deviceIdentifier.substring(urlPrefixLength).replace(":", "").substring(0, 4);
    	}
    	else {
    		// Identifiers without the scheme get the fixed "SensorTap P4 " label, whatever
    		// prefixName is.
    		return "SensorTap P4 " + deviceIdentifier;
    	}
    }
    
    public String[] getCurrentScaling(int analogRef){    	
    	// analogRef is the zero-based port index, 0 to 3, and is boxed into the argument array.
    	return (String[])MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_GETLINEARSCALING, new Object[]{analogRef});
    }
    
    public void setScaling(int analogRef, String sensorFamily, String dialUnit, String dialTitle, String maxVal, String minVal, String dashColorUpper){
    	MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_SENSORTAP_SETLINEARSCALING, new Object[]{analogRef, sensorFamily, dialUnit, dialTitle, maxVal, minVal, dashColorUpper});
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	// The id is the one given to addItemWithId in layout, so the cases match on row ids, not
    	// on list positions.
    	switch ((int)id) {
    	
    	case ID_DEVICE:
    		PrepareDeviceDialog();
			break;
    	// Port rows 1 to 4 map to the zero-based "Port" extra, 0 to 3, which the editor uses as
    	// its analogRef.
    	case ID_SCALING1:
    	{
    		Intent i = new Intent(this, SettingsSensorTapScalingEditorActivity.class);
    		i.putExtra("Port", 0);
		  	startActivity(i);
		  	break;
    	}
    	case ID_SCALING2:
    	{
    		Intent i = new Intent(this, SettingsSensorTapScalingEditorActivity.class);
    		i.putExtra("Port", 1);
		  	startActivity(i);
		  	break;
    	}
    	case ID_SCALING3:
    	{
    		Intent i = new Intent(this, SettingsSensorTapScalingEditorActivity.class);
    		i.putExtra("Port", 2);
		  	startActivity(i);
		  	break;
    	}
    	case ID_SCALING4:
    	{
    		Intent i = new Intent(this, SettingsSensorTapScalingEditorActivity.class);
    		i.putExtra("Port", 3);
		  	startActivity(i);
		  	break;
    	}
    		
    	}
    }

    /*
     * goes and looks for all SensorTap devices
     */
    private void PrepareDeviceDialog()
    {
    	// The busy indicator stays up until CreateDeviceDialog hides it, which covers the time
    	// detection takes.
    	ShowBusyIndicatorInActivity("Searching for SensorTap devices...");
    	
    	final SettingsSensorTapSelectorActivity self = this;
    	
    	// Detection runs off the UI thread. Ports is assigned before the dialog is posted, so the
    	// dialog sees the new list.
    	new Thread(new Runnable() { public void run() {
    		Ports = (String[])MainActivity.JniCall(JniCallObject.METHOD_ZALLEVEL_DETECT_DEVICE_LIST,null);
    		
    		
    		// showDialog must run on the UI thread, so it is posted back from the worker.
    		self.runOnUiThread(new Runnable() {
    			public void run() {
    				self.showDialog(self.DIALOG_DEVICE);
       			}
    		});
    		
    	}}).start();
    }
    private Dialog CreateDeviceDialog(){
    	HideBusyIndicatorInActivity();
    	
    	// Each pair in Ports becomes one device, so 4 entries give 2 devices and 3 choices with
    	// Cancel. If the length is odd, the last unpaired entry is dropped.
    	String ports[] = new String[Ports.length/2];
    	String descriptions[] = new String[Ports.length/2];
    	
    	String _choices[] = new String[ports.length+1];
    	
    	
		for (int i=0; i < ports.length;i++){
			ports[i] = Ports[i*2+0];
			descriptions[i] = Ports[i*2+1];
	
			_choices[i] = displayNameForSensorTapDevice(ports[i], descriptions[i]);
	
			Log.v("DashCommand", "Found device: " + descriptions[i] + " " + ports[i]);
		}
		Log.v("DashCommand", "Total devices: " + ports.length);
		
		
		
		final String choices[] = _choices;
		
		// Cancel is always the last choice, at index ports.length. The click listener relies on
		// this position.
		_choices[ports.length] = "Cancel";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose SensorTap Device");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Removing the dialog, instead of only dismissing it, makes the next showDialog
				// call onCreateDialog again, so the choices come from fresh detection results.
				removeDialog(DIALOG_DEVICE);
			}
		});
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				// Choice index item maps to Ports[item*2]. The last index is Cancel, which writes
				// nothing but still rebuilds the list and discards the dialog.
				if (item != choices.length-1){
					MainActivity.JniCall(JniCallObject.METHOD_AUXINPUT_SETDATAPORT1, new Object[]{Ports[item * 2 + 0]}); 
					}
				layout();
	    		removeDialog(DIALOG_DEVICE);
				
			} // end of listener
		}); // end of item chooser setting
		return builder.create();
    }
    
    
    protected Dialog onCreateDialog(int id) {
    	switch (id){
    	case DIALOG_DEVICE:
    		return CreateDeviceDialog();
    	}
    	return super.onCreateDialog(id);
    }

}
