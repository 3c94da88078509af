/*
 * Lets the user pick the auxiliary dataport, which is where the native layer reads auxiliary data
 * from: the OBD-II hardware, a Bluetooth device or a USB serial adapter. The current setting
 * string comes from MainActivity.JniCall. getDataportType classifies it by its prefix, and
 * getDataportUserString turns it into a label. AddListItems rebuilds the radio list from these on
 * every resume. Choosing OBD-II writes the setting at once, and choosing Bluetooth hands off to
 * SettingsBluetoothActivity in aux mode. Choosing USB opens a dialog of attached supported
 * devices, and its OK button writes a setting string built from the vendor and product ids.
 */
package com.telnero.DashCommand;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SettingsAuxDataportActivity extends PPE_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Type codes returned by getDataportType; 0 means the setting matched none of the known forms.
	 */
	public static final int DATAPORT_TYPE_OBDII = 2;
	public static final int DATAPORT_TYPE_BLUETOOTH = 3;
	public static final int DATAPORT_TYPE_FTDI_USB = 4;
	public static final int DATAPORT_TYPE_PROLIFIC_USB = 5;
	/**
	 * The exact OBD-II setting value and the prefixes that mark each other dataport kind; the two
	 * USB prefixes are also used by createUsbDialog to build new settings.
	 */
	private static String obdiiHardware = "OBDII_HW";
	private static String bluetoothPrefix = "androidbluetooth://";
	private static String usbFtdiPrefix = "androidusbftdi://";
	private static String usbProlificPrefix = "androidusbprolific://";
	private ListView listView = null;
	private AlertDialog usbPortDialog = null;
	private ListView usbList = null;
	/**
	 * Row positions in the main list, matching the order in which AddListItems adds rows; the USB
	 * row exists only when MainActivity.checkSdkSupportsUsb() is true.
	 */
	private final int ROW_OBDII = 0;
	private final int ROW_BLUETOOTH = 1;
	private final int ROW_USB = 2;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
	    {
	        // The action bar's up button behaves like the back key.
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		 setContentView(R.layout.list_plain);
		 listView = (ListView) findViewById(R.id.list);
		 // The activity listens both to radio toggles, through the adapter, and to row clicks, and
		 // both end in rowSelected.
		 PListAdapter mListAdapter =  new PListAdapter(this);
		 mListAdapter.SetOnCheckedChangeListener(this);
		 
		 if( MainActivity.USE_CARBON_BACKGROUND )
			 listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		 
		 listView.setAdapter(mListAdapter);
		 listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		// The list is rebuilt on every resume, so a choice saved by SettingsBluetoothActivity
		// shows up when the user comes back here.
		AddListItems((PListAdapter) listView.getAdapter());
		super.onResume();
	}

	/**
	 * True when string starts with substring and has at least one more character, so a bare prefix
	 * on its own does not count as a match; the comparison is case-sensitive.
	 */
	private static boolean stringMatchesSubstring(String string, String substring)
	{
		return string.length( ) > substring.length() && string.substring(0,substring.length()).equals(substring);
	}
	
	/**
	 * Classifies the stored setting: first a case-insensitive exact match of the OBD-II value,
	 * then each prefix in turn; anything else yields 0.
	 */
	private static int getDataportType() {
		int dataport_type = 0;
		String dataport = (String) MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_AUX_DATAPORT, null);
		
		if(dataport.equalsIgnoreCase(obdiiHardware))
			dataport_type = DATAPORT_TYPE_OBDII;
		else if(stringMatchesSubstring(dataport, bluetoothPrefix))
			dataport_type = DATAPORT_TYPE_BLUETOOTH;
		else if(stringMatchesSubstring(dataport, usbFtdiPrefix))
			dataport_type = DATAPORT_TYPE_FTDI_USB;
		else if(stringMatchesSubstring(dataport, usbProlificPrefix))
			dataport_type = DATAPORT_TYPE_PROLIFIC_USB;
		
		return dataport_type;
	}
	
	/**
	 * Builds the text shown under the selected row; it is empty when the setting matches no known
	 * type.
	 */
	public static String getDataportUserString() {
		String name = "";
		String dataport = (String) MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_GET_AUX_DATAPORT, null);
		int dataport_type = getDataportType();
		
		if(dataport_type == DATAPORT_TYPE_OBDII)
			name = "With OBD-II Data";
		else if(dataport_type == DATAPORT_TYPE_BLUETOOTH)
			name = SettingsBluetoothActivity.GetDeviceName(dataport);
		else if(dataport_type == DATAPORT_TYPE_FTDI_USB || dataport_type == DATAPORT_TYPE_PROLIFIC_USB)
		{
			// Parses ids out of a string like VID_1a2b&PID_0c3d&DevInst_0. The VID digits run from
			// just after VID_ up to the next &, and the PID digits from just after PID_ up to the
			// following &, so the setting must keep a field after the PID. Both are read as hex,
			// here 0x1a2b = 6699 and 0x0c3d = 3133.
			int start_vid = dataport.indexOf("VID_") + 4;
			int end_vid = dataport.indexOf("&", start_vid);
			int start_pid = dataport.indexOf("PID_", end_vid) + 4;
			int end_pid = dataport.indexOf("&", start_pid);
			String vid_str = dataport.substring(start_vid, end_vid);
			String pid_str = dataport.substring(start_pid, end_pid);
			Integer vid = Integer.valueOf(vid_str, 16);
			Integer pid = Integer.valueOf(pid_str, 16);
			name = MainActivity.getUsbSupportedDeviceDescription(vid, pid);
			// A device that the lookup does not recognise still gets a label.
			if (name == null)
				name = "Unknown USB Device";
		}
		
		return name;
	}
	
	private void AddListItems(PListAdapter mListAdapter) {
		String dataport_user_string = getDataportUserString();
		int dataport_type = getDataportType();
		// Holds the sublabel for whichever row is selected, so only the selected row shows the
		// device name.
		String bluetoothString = "";

		if(dataport_type == DATAPORT_TYPE_BLUETOOTH)
			bluetoothString = dataport_user_string;

		// Clearing first keeps the row positions equal to ROW_OBDII, ROW_BLUETOOTH and ROW_USB.
		mListAdapter.Clear();
		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,"With OBD-II Data", dataport_type == DATAPORT_TYPE_OBDII));
		mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,"AUX Only Bluetooth",bluetoothString,dataport_type==DATAPORT_TYPE_BLUETOOTH));
		
		if (MainActivity.checkSdkSupportsUsb()) {
			boolean selected = (dataport_type == DATAPORT_TYPE_FTDI_USB ||
					dataport_type == DATAPORT_TYPE_PROLIFIC_USB);
			// The same variable is reused as the USB row's sublabel.
			if (selected)
				bluetoothString = dataport_user_string;
			else
				bluetoothString  = "";
			mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,"AUX Only USB",bluetoothString,selected));
		}
		
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the OBD-II row commits immediately. Bluetooth and USB choices are saved later, by
	 * SettingsBluetoothActivity or by the USB dialog's OK button, and the list shows them once
	 * AddListItems runs again.
	 */
	private void rowSelected(int rowId) {
		if(rowId == ROW_OBDII) {
			MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_AUX_DATAPORT,new Object[]{ new String(obdiiHardware)});
			PListAdapter adapter = ((PListAdapter) listView.getAdapter());
			// Moves the radio check to the chosen row.
			adapter.RadioSelected(rowId);
		} else if(rowId == ROW_BLUETOOTH) {
			Intent i = new Intent(SettingsAuxDataportActivity.this, SettingsBluetoothActivity.class);
			// The aux type makes the Bluetooth screen read and write the aux dataport setting
			// instead of the OBD-II one.
			i.putExtra("dataPortType", SettingsBluetoothActivity.DATAPORT_TYPE_AUX);
			i.putExtra("dataPortMode", SettingsBluetoothActivity.DATAPORT_MODE_BLUETOOTH);
	    	startActivity(i);
		} else if(rowId == ROW_USB) {
			usbPortDialog = createUsbDialog();
			usbPortDialog.show();
		}
	}
	
	/**
	 * Tags carry the row position; uncheck events are ignored so that only a newly checked radio
	 * acts.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if( isChecked == false)
			return;
		
		int id = (Integer) buttonView.getTag();
		// Row 0 (OBD-II) keeps its check because rowSelected saves it right away.
		if(id != 0)
		{
			// Not committed until the selection is confirmed
			PListAdapter adapter = ((PListAdapter) listView.getAdapter());
			adapter.setChecked(id, false);
		}
		rowSelected(id);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		rowSelected(position);
	}
	
	/**
	 * Setting strings for the supported devices in the USB dialog, in the same order as its radio
	 * rows, so a row position indexes straight into this vector.
	 */
	Vector<String> m_usbSettingStrings = new Vector<String>();
	UsbClickListener m_usbClickListener = null;
	
	/**
	 * Handles picks in the USB dialog and holds the chosen setting string until the OK button
	 * calls Save.
	 */
	private class UsbClickListener implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{
		private PListAdapter m_adapter= null;
		private String m_settingString = null;
		
		UsbClickListener(PListAdapter adapter) {
			m_adapter=adapter;
		}
		
		/**
		 * OK is enabled only here, after m_settingString is set, so Save runs with a picked
		 * device.
		 */
		private void deviceSelected(int position) {
			m_adapter.RadioSelected(position);
			
			m_settingString = m_usbSettingStrings.get(position);
			usbPortDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			if( isChecked == false)
				return;
			
			int id = (Integer) buttonView.getTag();
			deviceSelected(id);
		}
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			deviceSelected(position);
		}
		
		/**
		 * Writes the chosen setting and refreshes the main list so that the USB row shows as
		 * selected, with the device label.
		 */
		public void Save() {
			MainActivity.JniCall(JniCallObject.METHOD_SETTINGS_SET_AUX_DATAPORT,new Object[]{ new String(m_settingString)});
			AddListItems((PListAdapter) listView.getAdapter());
		}
	}
	
	
	/**
	 * Lists attached USB devices that MainActivity.getUsbSupportedDeviceDescription recognises. An
	 * unrecognised device adds no row but still sets device_found, which chooses between the two
	 * message rows: nothing attached at all, or only unsupported devices attached.
	 */
	private AlertDialog createUsbDialog() {
		usbList = new ListView(this);
		PListAdapter adapter = new PListAdapter(this);
		m_usbClickListener = new UsbClickListener(adapter);
		adapter.SetOnCheckedChangeListener(m_usbClickListener);
		
		UsbManager mUsbManager =(UsbManager)(MainActivity.globalMainActivity.getSystemService(Context.USB_SERVICE));
		HashMap<String, UsbDevice> device_list = mUsbManager.getDeviceList();
		Iterator<UsbDevice> device_iterator= device_list.values().iterator();
		
		boolean device_found = false;
		Vector<String> description_strings = new Vector<String>();
		// Cleared so that positions from an earlier dialog do not mix with this one.
		m_usbSettingStrings.removeAllElements();
		
		while(device_iterator.hasNext()){
			UsbDevice device = device_iterator.next();
			
			String description = MainActivity.getUsbSupportedDeviceDescription(device.getVendorId(), device.getProductId());
			if (description != null) {
				description_strings.add(description);
			
				String setting_string;
				
				if(device.getVendorId() == 0x067b) { // Prolific
					String vid = String.format("%04x",device.getVendorId());
					String pid = String.format("%04x",device.getProductId());
					setting_string = usbProlificPrefix + "VID_" + vid + "&PID_" + pid + "&DevInst_0";
				} else {
					String vid = String.format("%04x",device.getVendorId());
					String pid = String.format("%04x",device.getProductId());
					setting_string = usbFtdiPrefix + "VID_" + vid + "&PID_" + pid + "&DevInst_0";
				}
				
				// Added only together with its description, so both vectors keep the same length
				// and order.
				m_usbSettingStrings.add( setting_string );
			}
			
			device_found = true;
		}
		
		if( device_found == false )
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,"Please plug in a supported OBD-II adpater before selecting a USB dataport."));
		else if( device_found && description_strings.size()==0 )
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL,"The usb device that is connected is not supported. Please plug in a supported OBD-II adpater before selecting a USB dataport."));
		else {
		
			for(int i=0; i<description_strings.size(); ++i) {
				adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,description_strings.elementAt(i),false));
			}
			
			// Row clicks are wired up only when there are device rows to pick.
			usbList.setOnItemClickListener(m_usbClickListener);
		}
		
		usbList.setAdapter(adapter);
		
		usbPortDialog=new AlertDialog.Builder(this)
	    	.setTitle("Select hardware interface")
	    	.setView(usbList)
	    	.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public void onCancel(DialogInterface dialog) { 
					dialog.dismiss(); 
				}
			})
	    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss(); 

				}
			}).create();
		
		// The OK button is added only when something can be selected, and it is set before show()
		// so that it appears.
		if( description_strings.size() > 0)
			usbPortDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					m_usbClickListener.Save();
				}			
			});

		usbPortDialog.show();
		// The dialog's buttons can be fetched only once it is shown; OK starts disabled until
		// UsbClickListener.deviceSelected enables it.
		Button buttonbar = usbPortDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		buttonbar.setEnabled(false);
		
		return usbPortDialog;
	}
}
