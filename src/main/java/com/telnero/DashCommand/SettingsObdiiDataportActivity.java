package com.telnero.DashCommand;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SettingsObdiiDataportActivity extends PPE_Activity implements TextWatcher, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener 
{

	// Data port types
	static public final int DATAPORT_TYPE_AUTO = 1;
	static public final int DATAPORT_TYPE_TCP = 2;
	static public final int DATAPORT_TYPE_BLUETOOTH = 3;
	static public final int DATAPORT_TYPE_AUTOMATIC = 4;
	static public final int DATAPORT_TYPE_BLE = 5;
	static public final int DATAPORT_TYPE_FTDI_USB = 6;
	static public final int DATAPORT_TYPE_PROLIFIC_USB = 7;
	static public final int DATAPORT_TYPE_CH34X_USB = 8;

	// Data port strings
	private static String tcpPrefix = "tcp://";
	/**
	 * getDataportType tests each prefix against the start of the saved port in the order tcp,
	 * bluetooth, automatic, ble, ftdi, prolific, ch34x. A string matching none of them, including
	 * the plain "AUTO" that rowSelected writes, counts as DATAPORT_TYPE_AUTO.
	 */
	private static String bluetoothPrefix = "androidbluetooth://";
	private static String automaticPrefix = "androidautomatic://";
	private static String blePrefix = "androidble://";
	private static String usbFtdiPrefix = "androidusbftdi://";
	private static String usbProlificPrefix = "androidusbprolific://";
	private static String usbCh34xPrefix = "androidusbch34x://";

	private ListView listView = null;
	private EditText ip_editText = null;
	private EditText port_editText = null;
	private Button save_button = null;
	private Dialog customPortDialog = null;
	private AlertDialog usbPortDialog = null;
	private ListView usbList = null;

	/**
	 * Row positions must follow the order in which AddListItems adds items: AUTO 0, Bluetooth 1,
	 * BLE 2, Custom IP 3, then USB 4 when onCreate assigns it.
	 */
	private int ROW_AUTO = 0;
	private int ROW_BLUETOOTH = ROW_AUTO + 1;
	private int ROW_AUTOMATIC = (-1);
	private int ROW_BLE = ROW_BLUETOOTH + 1;
	private int ROW_CUSTOM = ROW_BLE + 1;
	private int ROW_LAST_ROW = ROW_CUSTOM;

	/**
	 * Stays -1 when the SDK check in onCreate fails, and AddListItems then leaves out the USB row.
	 */
	private int ROW_USB = (-1);

	/**
	 * Holds the data port strings of the supported USB devices found by createUsbDialog, in the
	 * same order as that dialog's rows, so a row index picks its string.
	 */
	Vector<String> m_usbSettingStrings = new Vector<String>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MenuItem hideItem = item;
		int id = hideItem.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_plain);

		{
			// ROW_USB must be set before the first AddListItems call in onResume, because that
			// call adds the USB row only when ROW_USB is not -1.
			if (MainActivity.checkSdkSupportsUsb())
			{
				// The SDK supports USB so add ROW_USB to the list
				ROW_USB = ROW_LAST_ROW + 1;
				ROW_LAST_ROW = ROW_USB;
			}
		}

		listView = (ListView) findViewById(R.id.list);

		PListAdapter adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);

		if (MainActivity.USE_CARBON_BACKGROUND) {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void onResume() {
		// Rebuilding here rather than only in onCreate makes the list show a port saved by
		// SettingsBluetoothActivity once the user comes back to this screen.
		PListAdapter adapter = (PListAdapter) listView.getAdapter();
		AddListItems(adapter);
		super.onResume();
	}

	// Methods

	static private boolean stringMatchesSubstring(String str, String subStr) {
		boolean bMatches = false;
		if (str.length() > subStr.length()) {
			String substring = str.substring(0, subStr.length());
			if (substring.equals(subStr)) {
				bMatches = true;
			}
		}
		return bMatches;
	}

	static private int getDataportType() {
		String dataPort = MainActivity.GetObdiiDataPort();

		// Check which type of string it is
		if (stringMatchesSubstring(dataPort, tcpPrefix)) {
			return DATAPORT_TYPE_TCP;
		} else if (stringMatchesSubstring(dataPort, bluetoothPrefix)) {
			return DATAPORT_TYPE_BLUETOOTH;
		} else if (stringMatchesSubstring(dataPort, automaticPrefix)) {
			return DATAPORT_TYPE_AUTOMATIC;
		} else if (stringMatchesSubstring(dataPort, blePrefix)) {
			return DATAPORT_TYPE_BLE;
		} else if (stringMatchesSubstring(dataPort, usbFtdiPrefix)) {
			return DATAPORT_TYPE_FTDI_USB;
		} else if (stringMatchesSubstring(dataPort, usbProlificPrefix)) {
			return DATAPORT_TYPE_PROLIFIC_USB;
		} else if (stringMatchesSubstring(dataPort, usbCh34xPrefix)) {
			return DATAPORT_TYPE_CH34X_USB;
		} else {
			return DATAPORT_TYPE_AUTO;
		}
	}

	public static String getDataportUserString() {
		String userString;

		String dataPort = MainActivity.GetObdiiDataPort();
		final int dataPortType = getDataportType();

		if (dataPortType == DATAPORT_TYPE_TCP) {
			// The UI wants to show a string like: 192.168.1.1:34567
			userString = dataPort.substring(tcpPrefix.length());
		}
		else if (dataPortType == DATAPORT_TYPE_BLUETOOTH
				|| dataPortType == DATAPORT_TYPE_AUTOMATIC
				|| dataPortType == DATAPORT_TYPE_BLE) 
		{
			// The UI shows the device name taken from the data port string
			userString = SettingsBluetoothActivity.GetDeviceName(dataPort);
		}
		else if (dataPortType == DATAPORT_TYPE_FTDI_USB
				|| dataPortType == DATAPORT_TYPE_PROLIFIC_USB
				|| dataPortType == DATAPORT_TYPE_CH34X_USB)
		{
			// Extract VID and PID from the dataport string.
			//	androidusbprolific://VID_xxxx&PID_yyyy&DevInst_0
			//  androidusbftdi://VID_xxxx&PID_yyyy&DevInst_0
			//  androidusbch34x://VID_xxxx&PID_yyyy&DevInst_0
			int vidStart = (dataPort.indexOf("VID_") + 4);
			int vidEnd = dataPort.indexOf("&", vidStart);
			int pidStart = (dataPort.indexOf("PID_", vidEnd) + 4);
			int pidEnd = dataPort.indexOf("&", pidStart);
			String vidString = dataPort.substring(vidStart, vidEnd);
			String pidString = dataPort.substring(pidStart, pidEnd);

			userString = MainActivity.getUsbSupportedDeviceDescription(Integer.valueOf(vidString, 16), Integer.valueOf(pidString, 16));
			// A vendor/product pair that MainActivity has no description for still gets a label
			// instead of null.
			if (userString == null)
			{
				userString = "Unknown USB Device";
			}
		}
		else {
			// Default to "AUTO"
			userString = "AUTO";
		}

		return userString;
	}

	private void AddListItems(PListAdapter adapter) {
		// Only the sublabel of the saved port type gets the port's display text. The other rows
		// keep an empty sublabel unless a permission note below replaces it.
		final String dataPortAsString = getDataportUserString();
		final int dataPortType = getDataportType();

		String customDataPortString = "";
		String bluetoothAddress = "";
		String bleDataPortString = "";
		
		// TCP: "192.168.1.1:1234"
		if (dataPortType == DATAPORT_TYPE_TCP) {
			customDataPortString = dataPortAsString;
		}
		// BT: device name
		else if (dataPortType == DATAPORT_TYPE_BLUETOOTH) {
			bluetoothAddress = dataPortAsString;
		}
		// BLE: device name
		else if (dataPortType == DATAPORT_TYPE_BLE) {
			bleDataPortString = dataPortAsString;
		}
		
		
		// Select the appropriate string to display based on permissions granted
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From API level S, BLE scanning and Bluetooth connecting are separate runtime
            // permissions, so each row gets its own note. These notes replace any device name set
            // above.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                bleDataPortString = "Nearby Devices Permission required for BLE";
            }
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                bluetoothAddress = "Bluetooth Nearby Devices Permission required for BT";
            }
		} else {
			// check permissions before displaying data port options
			if((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
					|| (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
					|| (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			{
				// On older releases, any one of the three permissions missing puts notes on both
				// Bluetooth rows.
				bluetoothAddress = "Missing required permissions for BT";
				bleDataPortString = "Location permission required for BLE";
			}
		}
		
		// The list is cleared and refilled in ROW_ order every time, so each item's position
		// equals its ROW_ constant and the radio marks the row of the saved type.
		adapter.Clear();
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, "AUTO",
				dataPortType == DATAPORT_TYPE_AUTO));

		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,
				"Bluetooth Device", bluetoothAddress,
				dataPortType == DATAPORT_TYPE_BLUETOOTH));

		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,
				"Bluetooth Low Energy Device", bleDataPortString,
				dataPortType == DATAPORT_TYPE_BLE));

		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO, "Custom IP",
				customDataPortString, dataPortType == DATAPORT_TYPE_TCP));

		// Only add this if the SDK version supports USB devices.
		if (ROW_USB != (-1))
		{
			// The three USB types share one row, and its sublabel shows the device description
			// only when a USB port is the saved one.
			boolean bIsSelected = ((dataPortType == DATAPORT_TYPE_FTDI_USB)
					|| (dataPortType == DATAPORT_TYPE_PROLIFIC_USB)
					|| (dataPortType == DATAPORT_TYPE_CH34X_USB));
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_RADIO,
					"USB Device", (bIsSelected ? dataPortAsString : ""), bIsSelected));
		}
		
		adapter.notifyDataSetChanged();
	}

	private void SaveCustomDataPort() {
		// Create the data port string (TCP format)
		String dataPortString = tcpPrefix + ip_editText.getText().toString() + ":"
				+ port_editText.getText().toString();

		MainActivity.SaveObdiiDataPort(dataPortString);
		PListAdapter adapter = (PListAdapter) listView.getAdapter();
		adapter.RadioSelected(ROW_CUSTOM);
		PListItem customItem = (PListItem) adapter.getItem(ROW_CUSTOM);
		customItem.labelText = dataPortString;
		// Rebuilding from the saved port brings the radio and the Custom IP sublabel in line with
		// the string just stored.
		AddListItems((PListAdapter) listView.getAdapter());

	}

	public void afterTextChanged(Editable s) {
		SetSaveButtonEnabled();
	}

	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.footer_button1) // CANCEL
		{
			customPortDialog.dismiss();
		} else if (id == R.id.footer_button2) // SAVE
		{
			// Save can only be pressed while both fields hold text, as set by
			// SetSaveButtonEnabled.
			SaveCustomDataPort();
			customPortDialog.dismiss();
		}
	}

	private void rowSelected(int row)
	{
		{
			// Select this row
			if (row == ROW_AUTO) {
				// Save the data port
				MainActivity.SaveObdiiDataPort("AUTO");

				// Only AUTO is saved at once. The other rows open another screen or a dialog that
				// saves later.
				PListAdapter adapter = (PListAdapter) listView.getAdapter();
				adapter.RadioSelected(row);
			} else if (row == ROW_BLUETOOTH) {
				Intent intent = new Intent(this,
						SettingsBluetoothActivity.class);
				// dataPortMode 1, 2 and 3 go with the Bluetooth, Automatic and BLE rows. The port
				// chosen there shows once onResume rebuilds this list.
				intent.putExtra("dataPortType", 0);
				intent.putExtra("dataPortMode", 1);
				startActivity(intent);
			} else if (row == ROW_AUTOMATIC) {
				Intent intent = new Intent(this,
						SettingsBluetoothActivity.class);
				intent.putExtra("dataPortType", 0);
				intent.putExtra("dataPortMode", 2);
				startActivity(intent);
			} else if (row == ROW_BLE) {
				Intent intent = new Intent(this,
						SettingsBluetoothActivity.class);
				intent.putExtra("dataPortType", 0);
				intent.putExtra("dataPortMode", 3);
				startActivity(intent);
			} else if (row == ROW_CUSTOM) {
				// A new dialog is built each time, so its fields are refilled from the current
				// saved port.
				customPortDialog = createDataPortDialog();
				customPortDialog.show();
			} else if (row == ROW_USB) {
				// Open a dialog with the list of devices
				usbPortDialog = createUsbDialog();
				// createUsbDialog has already shown this dialog, so this call shows the same
				// instance again.
				usbPortDialog.show();
			}
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked)
		// Do nothing if an item was unselected
		{
			return;
		}
		
		{
			// The view tag is used as the row position and compared against the ROW_ constants in
			// rowSelected.
			int row = (Integer) buttonView.getTag();
			rowSelected(row);
		
			// The radio is put back on the row of the saved port regardless of the row tapped. A
			// new selection shows once it is saved, on save or on resume.
	
			// Rebuild the list from the saved port
			PListAdapter adapter = (PListAdapter) listView.getAdapter();
			AddListItems(adapter);
		}
	}
	
	
	

	public void onItemClick(AdapterView<?> parent, View view, int row, long id) 
	{
		// A tap on the row body takes the same path as checking its radio, but without the rebuild
		// that onCheckedChanged does.
		rowSelected(row);
	}

	private void SetSaveButtonEnabled() {
		// Save stays disabled while either field is empty; whitespace counts as text.
		boolean firstCheck = ip_editText.getText().toString().equals("");
		boolean secondCheck = port_editText.getText().toString().equals("");
		if (firstCheck || secondCheck) {
			save_button.setEnabled(false);
		} else {
			save_button.setEnabled(true);
		}
	}

	// Create the dialog for a custom data port
	private Dialog createDataPortDialog() {

		// inflate the layout
		LayoutInflater factory = getLayoutInflater();
		final View for_alertDialog = factory.inflate(
				R.layout.obdii_data_port_custom_dialog, null);

		ip_editText = (EditText) for_alertDialog
				.findViewById(R.id.ip_edittext);
		port_editText = (EditText) for_alertDialog
				.findViewById(R.id.port_edittext);
		ip_editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		port_editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		ip_editText.setHint("ip address");
		port_editText.setHint("port number");

		String dataPort = MainActivity.GetObdiiDataPort();
		if (dataPort.length() > tcpPrefix.length() && dataPort.substring(0, tcpPrefix.length()).equals(tcpPrefix)) {
			final int colonPos = dataPort.indexOf(":", tcpPrefix.length());
			if (colonPos != (-1)) {
				ip_editText.setText(dataPort.substring(tcpPrefix.length(), colonPos));
				port_editText.setText(dataPort.substring(colonPos + 1));
			}
		}

		// Listeners are added after the prefill so that setText does not call SetSaveButtonEnabled
		// before save_button is looked up below.
		ip_editText.addTextChangedListener(this);
		port_editText.addTextChangedListener(this);

		save_button = (Button) for_alertDialog
				.findViewById(R.id.footer_button2);
		Button cancel_button = (Button) for_alertDialog
				.findViewById(R.id.footer_button1);
		// Sets the first enabled state of Save, since the prefill raised no text events.
		SetSaveButtonEnabled();

		save_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);

		AlertDialog.Builder for_builder = new AlertDialog.Builder(this)
				.setTitle("Custom Data Port").setView(for_alertDialog)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});

		return for_builder.create();
	}

	// Create the dialog for USB port
	private AlertDialog createUsbDialog()
	{
		usbList = new ListView(this);
		PListAdapter adapter = new PListAdapter(this);
		// A fresh listener is made for each dialog and holds that dialog's adapter. The OK button
		// handler reads it through this field.
		m_usbClickListener  = new UsbClickListener(adapter);
		adapter.SetOnCheckedChangeListener(m_usbClickListener );
		
		Vector<String> descriptions = new Vector<String>();
		int deviceCount = 0;
		
		// Cleared so that indices line up with this dialog's rows only.
		m_usbSettingStrings.removeAllElements();
		
		{
	        UsbManager usbManager = (UsbManager) MainActivity.globalMainActivity.getSystemService(Context.USB_SERVICE);
	        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
	
	        Iterator<UsbDevice> deviceIterator = devices.values().iterator();
	        while (deviceIterator.hasNext())
	        {
	        	// Counts every attached device, supported or not, so the messages below can tell
	        	// "nothing plugged in" apart from "nothing supported".
	        	deviceCount++;
	        	UsbDevice device = deviceIterator.next();
	        	
				// Returns null if it is not supported.
				String description = MainActivity.getUsbSupportedDeviceDescription(device.getVendorId(), device.getProductId());
				if (description != null)
				{
					// The USB device is known to work with the app.
					
					descriptions.add(description);
					
					// Create the data port string that would be used if this device is selected, and save it for later
					String dataPortString;
					if (device.getVendorId() == 0x067B)
					{
						dataPortString = String.format(usbProlificPrefix + "VID_%04x&PID_%04x&DevInst_0", device.getVendorId(), device.getProductId());
					}
					else if (device.getVendorId() == 0x0403)
					{
						dataPortString = String.format(usbFtdiPrefix + "VID_%04x&PID_%04x&DevInst_0", device.getVendorId(), device.getProductId());
					}
					else
					{
						dataPortString = String.format(usbCh34xPrefix + "VID_%04x&PID_%04x&DevInst_0", device.getVendorId(), device.getProductId());
					}
					
					m_usbSettingStrings.add(dataPortString);
				}
	        }
		}
        
		// Add the supported description items to the list view
		if (deviceCount == 0)
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Please plug in a supported OBD-II adpater before selecting a USB dataport."));
		}
		else if ((deviceCount != 0) && (descriptions.size() == 0))
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "The usb device that is connected is not supported. Please plug in a supported OBD-II adpater before selecting a USB dataport."));
		}
		else
		{
			// Rows are added in descriptions order, matching m_usbSettingStrings index for index.
			// Only in this case does a tap on a row reach the listener.
			for (int i = 0; i < descriptions.size(); i++)
			{
				adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, descriptions.elementAt(i), false));
			}
			// The OK button will get enabled when the user selects an item.
			usbList.setOnItemClickListener(m_usbClickListener);
		}
		
		usbList.setAdapter(adapter);

		usbPortDialog = (new AlertDialog.Builder(this)).setTitle("Select hardware interface").setView(usbList)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				})
				.create();
		
		// Set button only if the list contains items
		if (descriptions.size() > 0)
		{
			// When no supported device is attached, OK is never added and only Cancel is set.
			usbPortDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{ 
						// Save this setting
						m_usbClickListener.Save();
					}
				});
		}

		// Dialog buttons exist only once the dialog is shown, so show comes before getButton. OK
		// starts disabled until deviceSelected enables it.
		usbPortDialog.show();
		Button okButton = usbPortDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setEnabled(false);

		return usbPortDialog;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}
	
	/**
	 * Handles both radio checks and row taps in the USB dialog, and keeps the chosen device's port
	 * string until OK calls Save.
	 */
	private class UsbClickListener implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
	{
		private PListAdapter m_adapter = null;
		/**
		 * Stays null until a row is chosen. OK is enabled only in deviceSelected, which sets this
		 * first, so Save always has a chosen string.
		 */
		private String m_settingString = null;
		
		UsbClickListener(PListAdapter adapter)
		{
			m_adapter = adapter;
		}

		private void deviceSelected(int row)
		{
			m_adapter.RadioSelected(row);
			
			m_settingString = m_usbSettingStrings.get(row);
			
			// Enable the ok button now
			Button okButton = usbPortDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setEnabled(true);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (!isChecked)
			{
				return;
			}
			
			int row = (Integer)buttonView.getTag();
			deviceSelected(row);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int row, long id)
		{
			deviceSelected(row);
		}
		
		public void Save()
		{
			// Save this setting.  Update the list view
			MainActivity.SaveObdiiDataPort(m_settingString);
			// Refreshes the main list so the USB row shows as selected, with the device
			// description as its sublabel.
			AddListItems((PListAdapter) listView.getAdapter());
		}
	};

	/**
	 * Set by createUsbDialog and read by that dialog's OK handler when it is pressed.
	 */
	UsbClickListener m_usbClickListener = null;
}
