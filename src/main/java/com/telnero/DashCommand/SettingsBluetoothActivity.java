/*
 * Lists Bluetooth devices and stores the one the user picks as a dataport setting made of a mode
 * prefix plus the device address. Launch extras decide whether the OBD-II or the aux dataport is
 * written, and whether paired classic devices or a BLE scan fill the list. onCreate reads the
 * current setting to preselect a row, and then setupScreen builds the rows. Whenever devices are
 * listed, row 0 is a header, so deviceSelected maps row n to m_deviceList entry n-1. A BLE scan
 * runs for a fixed time, adds rows as results arrive and rewrites the header when it ends.
 */
package com.telnero.DashCommand;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class SettingsBluetoothActivity extends PPE_Activity implements CompoundButton.OnCheckedChangeListener {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    
    /**
     * Prefixes stored in front of a device address, one per mode; onCreate copies the matching one
     * into m_prefix.
     */
    public static String s_bluetoothPrefix = "androidbluetooth://";
    public static String s_blePrefix = "androidble://";
    public static String s_automaticPrefix = "androidautomatic://";
	
	/**
	 * Values of the dataPortType and dataPortMode extras: the type decides which setting is
	 * written, and the mode decides how devices are found and which prefix is used.
	 */
	public static final int DATAPORT_TYPE_OBDII = 0;
	public static final int DATAPORT_TYPE_AUX = 1;
	
	public static final int DATAPORT_MODE_BLUETOOTH = 1;
	public static final int DATAPORT_MODE_AUTOMATIC = 2;
	public static final int DATAPORT_MODE_BLE = 3;
    
    // Member fields
    private BluetoothAdapter mBtAdapter;
    private PListAdapter mListAdapter;
    /**
     * Devices in list order, starting at row ROW_DEVICE_START, so a row position maps to an entry
     * here.
     */
    private ArrayList<BluetoothDevice> m_deviceList;
    /**
     * Address part of the current setting, compared case-insensitively to preselect a row; it
     * stays empty when the setting has another prefix.
     */
    private String mSelectedDevice = "";
    /**
     * Request code matched in onActivityResult for the enable-Bluetooth prompt.
     */
    private int REQUEST_ENABLE_BT = 20;
    private int ROW_DEVICE_START = 1;
    private int m_dataPortType = DATAPORT_TYPE_OBDII;
    private int m_dataPortMode = DATAPORT_MODE_BLUETOOTH;
    private String m_prefix;
    /**
     * Count of devices added by the current scan, read when the scan timer fires to choose the
     * final header text.
     */
    private int m_numBleDevices = 0;
    
	/**
	 * Service UUIDs used as BLE scan filters; only devices advertising one of these show up.
	 */
	public static final String SERVICE_CARISTA_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
	public static final String SERVICE_GENERIC_UUID = "000018F0-0000-1000-8000-00805F9B34FB";
	public static final String SERVICE_KIWI3_UUID = "e47c8027-cca1-4e3b-981f-bdc47abeb5b5";

    
    /**
     * Looks up the device name from the text after the last '/', which for a prefixed setting is
     * the address. Returns the input unchanged when there is no Bluetooth adapter or no '/'.
     */
    public static String GetDeviceName(String str) {
		String name = str;
		
		if( BluetoothAdapter.getDefaultAdapter() != null ) {
			int index = str.lastIndexOf('/');
			if(index != -1)
			{
				String address = str.substring(index+1);
				BluetoothDevice mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
				name = mBluetoothDevice.getName();
			}
		}
		
		return name;
    }

    private void setupScreen() {
        
        // Relies on mBtAdapter, m_dataPortMode, m_prefix and mSelectedDevice having been set by
        // onCreate.
        mListAdapter = new PListAdapter(this);
        mListAdapter.SetOnCheckedChangeListener(this);
        
        setContentView(R.layout.list_plain);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mListAdapter);
        // Row clicks and radio toggles both lead to deviceSelected.
        lv.setOnItemClickListener(mDeviceClickListener);
        
        m_deviceList = new ArrayList<BluetoothDevice>();
        
        // Give notes
    	if ( m_dataPortMode == DATAPORT_MODE_BLUETOOTH)
    		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, 
    				"Only paired Bluetooth devices are listed here. If you do not see your device in the list, please go to the Android Bluetooth settings and make sure it is paired."));
    	else if( m_dataPortMode == DATAPORT_MODE_AUTOMATIC )
    		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, 
    				"Only paired Bluetooth devices are listed here. If you do not see your device in the list, please use the Automatic app to pair your device."));
	    	 
        // Ask the user to turn on Bluetooth
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // If the user declines, onActivityResult closes the activity.
            startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
        }
        
    	if ( m_dataPortMode == DATAPORT_MODE_BLUETOOTH || m_dataPortMode == DATAPORT_MODE_AUTOMATIC)	 {
    		// Paired devices are added in set order, each also appended to m_deviceList, so rows
    		// and entries line up after the header.
    		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	    	if (pairedDevices.size() > 0) {
	    		for (BluetoothDevice device : pairedDevices) {
	    			boolean selected = device.getAddress().equalsIgnoreCase(mSelectedDevice);
	    			mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,device.getName(),"paired", selected));
	    			m_deviceList.add(device);
	    		}
	    	} else {
	    		// This row follows the header, so deviceSelected finds no device for it.
	    		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,  "No devices have been paired"));
	    	}
    	}
    	else if(m_dataPortMode == DATAPORT_MODE_BLE) {
    		// Scans for 8000 ms (8 seconds). A result of 1 or 2 adds a message row instead of
    		// devices.
    		int rc = ScanForBLEDevices(8000);
    		if(rc == 1)
    			mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,  "Bluetooth Low Energy is not available on this device."));
    		else if(rc==2)
    			mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,  "Bluetooth is disabled on this device."));
    	}
    }
    
    /**
     * Called for each scan result; a device already listed under the same address, in any case, is
     * skipped because a scan can report one device many times.
     */
    private ScanCallback mDiscoveryCallback = new ScanCallback() {
    	 @Override
         public void onScanResult(int callbackType, ScanResult result) {
    		 super.onScanResult(callbackType, result);
              
             BluetoothDevice device = result.getDevice();
             
 			for (int i = 0; i < m_deviceList.size(); i++) {
				if( m_deviceList.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
					return;
				}
			}
             
     		boolean selected = device.getAddress().equalsIgnoreCase(mSelectedDevice);
     		// Appended after the header, keeping row n paired with m_deviceList entry n-1.
     		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,device.getName(),selected));
     		mListAdapter.notifyDataSetChanged();
     		m_deviceList.add(device);
     		
     		m_numBleDevices++;
     		
     		return;
         }
    };
    
    // returns 0 on success, 1 on platform error, 2 on initialization error, 3 when the scan fails
    // to start (told on row 0)
    private int ScanForBLEDevices(int timeout) {
    	// Platforms below API level 18 get code 1 and no scan.
    	if (Build.VERSION.SDK_INT < 18)
            return 1;
    	
    	if(mBtAdapter == null || !mBtAdapter.isEnabled())
    		return 2;
	
		m_numBleDevices = 0;
		// This header becomes row 0; the timer and the error path below rewrite its text.
		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER,  "Scanning for BLE devices..."));
		mListAdapter.notifyDataSetChanged();
		
		// The handler is created on the calling thread, so the stop runnable runs there after
		// timeout milliseconds, for example 8000 from setupScreen.
		final Handler handler = new Handler();
		handler.postDelayed( new Runnable(){
			    public void run(){
			    		// Stopping with the same callback object ends this scan; the header then
			    		// reports whether any device arrived.
			    		mBtAdapter.getBluetoothLeScanner().stopScan(mDiscoveryCallback);
			    		PListItem pli = (PListItem) mListAdapter.getItem(0);
			    		if(m_numBleDevices == 0)
			    			pli.labelText = "Scan Complete. No supported BLE adapters were found.";
			    		else
			    			pli.labelText = "Scan Complete";
			    		mListAdapter.notifyDataSetChanged();
			    	}
			    }, timeout);

		// Each filter matches one service UUID, and a result that passes any one filter is
		// reported.
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_KIWI3_UUID)).build());
		filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_CARISTA_UUID)).build());
		filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_GENERIC_UUID)).build());
		
		try {
			mBtAdapter.getBluetoothLeScanner().startScan(filters,new ScanSettings.Builder().build(), mDiscoveryCallback);
		}catch(Exception e) {
			// A scan that fails to start is reported on row 0 instead of the scan result.
			handler.removeCallbacksAndMessages(null);
			// The pending stop runnable is cancelled first, so it cannot overwrite this message.
			PListItem pli = (PListItem) mListAdapter.getItem(0);
			pli.labelText = "Unable to start the BLE scan: " + e.getMessage();
			mListAdapter.notifyDataSetChanged();
			return 3;
		}
		
		return 0;
    }

    /**
     * Extras are read first because the mode sets the title and prefix, and the type picks which
     * setting holds the current device.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Bundle.getInt gives 0 for a missing key.
        	m_dataPortType = extras.getInt("dataPortType");
        	m_dataPortMode = extras.getInt("dataPortMode");
        }
        
    	if ( m_dataPortMode == DATAPORT_MODE_BLUETOOTH) {
    		setTitle("Bluetooth Device");
    		m_prefix = s_bluetoothPrefix;
    	} else if( m_dataPortMode == DATAPORT_MODE_AUTOMATIC ) {
    		setTitle("Automatic Device");
    		m_prefix = s_automaticPrefix;
    	} else if ( m_dataPortMode == DATAPORT_MODE_BLE ) {
    		setTitle("Bluetooth Low Energy Device");
    		m_prefix = s_blePrefix;
    	}
 	 
    	String dataport;
    	if( m_dataPortType == DATAPORT_TYPE_OBDII )
        	dataport = MainActivity.GetObdiiDataPort();
    	else
    		dataport = (String) MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_AUX_DATAPORT, null);
        
    	// The setting belongs to this mode only if it is longer than the prefix and starts with
    	// it, ignoring case. With the Bluetooth prefix, for example, the address after it becomes
    	// mSelectedDevice.
    	if( dataport.length( ) > m_prefix.length() && dataport.substring(0,m_prefix.length()).equalsIgnoreCase(m_prefix) )
    		mSelectedDevice = dataport.substring(m_prefix.length());
        
        // Get the local Bluetooth adapter 
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Without an adapter the screen is not built, and OK or cancel on the dialog closes the
        // activity.
        if(mBtAdapter == null) {
        	new AlertDialog.Builder(this)
        		.setMessage("Bluetooth is not supported on this device")
        		.setPositiveButton("OK", new UnsupportedDialogHandler())
        		.setOnCancelListener(new UnsupportedDialogHandler())
        		.create()
        		.show();
        } else{
        	setupScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the enable prompt closes the screen; any other result leaves it as built.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
            	finish();
            }
        }
    }
    
    private void deviceSelected(int rowId) {
        mListAdapter.RadioSelected(rowId);

        int index = rowId - ROW_DEVICE_START;
        
        // Row 0 and rows after the devices, such as "No devices have been paired", are ignored.
        if(index >= 0 && index < m_deviceList.size())
        {
            BluetoothDevice device = m_deviceList.get(index);
            String info = m_prefix + device.getAddress();

            // The OBD-II type goes through MainActivity.SaveObdiiDataPort; the aux type goes to
            // the native setting, which SettingsAuxDataportActivity reads again on resume.
            if( m_dataPortType == DATAPORT_TYPE_OBDII )
            	MainActivity.SaveObdiiDataPort(info);
            else
            	MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_AUX_DATAPORT,new Object[]{ info });
        }
    }
    
    /**
     * The tag holds the row position; uncheck events are ignored.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if( isChecked == false)
    		return;
    	
		int id = (Integer) buttonView.getTag();
		deviceSelected(id);
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        	deviceSelected(position);
        }
    };
    
    /**
     * Closes the activity when the no-Bluetooth dialog is confirmed or cancelled.
     */
    private class UnsupportedDialogHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{

		public void onClick(DialogInterface dialog, int which){
			finish();
		}

		public void onCancel(DialogInterface dialog) {
			finish();
		}
    	
    }

}
