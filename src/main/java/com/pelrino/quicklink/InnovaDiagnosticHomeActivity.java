package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.PidValue;
import com.telnero.DashCommand.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The UI standpoint of the central diagnostic logic. The tableview here 
// basically indicates the user what to do. Most of the logic is performed
// on the back end, aside from requesting the Innova CodeFix report.
// See InnovaDiagnosticFixActivity for more information. 
public class InnovaDiagnosticHomeActivity extends PPE_Activity implements InnovaAccountClient.InnovaAccountClientDelegate, View.OnClickListener {
	
	// Monitor status indicators corresponding to the DS2 spec.
	private static final int OBDII_MONITORSTATUS_NOTAVAILABLE = 0;
	private static final int OBDII_MONITORSTATUS_NOTSUPPORTED = 1;
	private static final int OBDII_MONITORSTATUS_COMPLETE = 2;
	private static final int OBDII_MONITORSTATUS_INCOMPLETE = 3;
	private boolean didLaunchFixView = false;
	
	// Request codes for startActivityForResult() intents.
	private static final int REQUEST_CODE_CONFIRM_VEHICLE = 1;
	private static final int REQUEST_CODE_ENTER_VIN = 2;
	// Did the VIN entry screen get cancelled?
	private boolean m_userCancelledVIN = false;
	// Are we confirming the vehicle / VIN?
	private boolean m_confirmingVIN = false;
	// If no VIN, are we currently showing the dialog asking the user
	// where they can find the VIN?
	private boolean m_isShowingWhereVIN = false;
	// Is the done button being processed?
	private boolean m_processingDonePress = false;
	
	// Do we have codes and MIL status yet? The data needs to be
	// completely scanned prior to sending a report.
	private boolean m_haveCodes = false;
	private boolean m_haveMonitors = false;
	private int m_numberPidsScanned = 0;
	
	// The findings of the scanner, which will be packaged into
	// PPE diagnostic request.
	private String m_VIN = "";
	private String m_model = "";
	private String m_year = "";
	private String m_make = "";
	private String m_engineType = "";
	private String m_innovaVehicleId = "";
	private String m_storedCodes;
	private String m_pendingCodes;
	private ArrayList<String> m_monitors = new ArrayList<String>();
	private ArrayList<String> m_freezeFrames = new ArrayList<String>();
	
	// Called when activity is first loaded into the view.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ensure that the soft keyboard doesn't open unless the user touches it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    setContentView(R.layout.innova_diagnostic_home);
	    Button doneButton = (Button)findViewById(R.id.button_done);
	    // Stays disabled until codes, monitors and all 13 PID callbacks have arrived.
	    doneButton.setEnabled(false);
	    doneButton.setOnClickListener(this);
	    TextView message = (TextView)findViewById(R.id.message);
	    message.setText(getString(R.string.innova_diagnostic_page_prompt));
	    
	    // Offer the transmission choices; selection stays enabled.
		Spinner transmissionSpinner = (Spinner) findViewById(R.id.spinner_transmission);
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add("Automatic");
		spinnerArray.add("Standard");
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transmissionSpinner.setAdapter(spinnerArrayAdapter);
		transmissionSpinner.setEnabled(true);
		
		// Touching the VIN field opens the VIN entry screen.
		EditText vinField = (EditText)findViewById(R.id.edit_vin);
		// Touching the field opens the VIN entry screen instead of editing in place.
		vinField.setOnClickListener(this);
	}
	
	// If the fix activity has been exited, also exit this activity
	// since we will start it over again after the CODEFIX has
	// been applied...
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the fix screen closes this one too.
		if (didLaunchFixView) {
			finish();
		}
		else if (!m_userCancelledVIN) {
			if (m_VIN.equals("")) {
				// Ask for the VIN.
				discoverVIN();
			}
		}	
	}
	
	@Override
	protected void onPause() {
		// Release the client's references to this activity when finishing.
		super.onPause();
		// The shared client keeps its references while only pausing; they are released only when
		// the activity is finishing.
		if (this.isFinishing()) {
			InnovaAccountClient.sharedInstance().setDisplayActivity(null);
			InnovaAccountClient.sharedInstance().setDelegate(null);
		}
	}
	
	// Attempt to discover the VIN, both with and without Mode09.
	// If we can't then prompt the user for VIN entry.
	private void discoverVIN() {
		String strVIN = InnovaAccountClient.sharedInstance().getAppBridge().getMode9VIN();
		// The Mode 9 VIN is tried first, then the stored vehicle VIN. If both are empty, only the
		// entry screen opens and no server call is made.
		if (strVIN.equals("")) {
			// Mode09 didn't work; try the current vehicle's VIN.
			strVIN = InnovaAccountClient.sharedInstance().getAppBridge().getCurrentVehicleVIN();
			if (strVIN.equals("")) {
				// Prompt the user to enter the VIN.
				launchInnovaWhereIsVIN();
			}
		}
		if (!strVIN.equals("")) {
			m_VIN = strVIN;
			// Contact the servers to get the data about this VIN.
			InnovaAccountClient.sharedInstance().setDelegate(this);
			InnovaAccountClient.sharedInstance().setDisplayActivity(this);
			InnovaAccountClient.sharedInstance().callGetVehicleByVIN(m_VIN);
		}
	}
	
	// Launch the vehicle confirmation dialog activity with the currently set
	// vehicle info data properties.
	private void launchInnovaVehicleDetails() {
		m_confirmingVIN = true;
		Intent vehicleDetailsIntent = new Intent(this, com.pelrino.quicklink.InnovaVehicleDetailsActivity.class);
		vehicleDetailsIntent.putExtra("title", "Confirm Vehicle");
		vehicleDetailsIntent.putExtra("vin", m_VIN);
		vehicleDetailsIntent.putExtra("model", m_model);
		vehicleDetailsIntent.putExtra("year", m_year);
		vehicleDetailsIntent.putExtra("make", m_make);
		vehicleDetailsIntent.putExtra("engineType", m_engineType);
		startActivityForResult(vehicleDetailsIntent, REQUEST_CODE_CONFIRM_VEHICLE);
	}
		
	// Explain to the user where they can find the VIN, and
	// prompt for VIN input.
	private void launchInnovaWhereIsVIN() {
		m_confirmingVIN = false;
		m_isShowingWhereVIN = true;
		Intent vinIntent = new Intent(this, com.pelrino.quicklink.EnterVinActivity.class);
		vinIntent.putExtra("VIN", m_VIN);
		startActivityForResult(vinIntent, REQUEST_CODE_ENTER_VIN);
	}
	
	// Registers the vehicle with the server. 
	// Contacts the server to register the new vehicle with the Quicklink server. 
	private void registerNewVehicle() {
		InnovaAccountClient.Innova_ParamsVehicleInfo params = InnovaAccountClient.sharedInstance().new Innova_ParamsVehicleInfo();
		params.make = m_make;
		params.year = m_year;
		params.model = m_model;
		params.engineType = m_engineType;
		params.VIN = m_VIN;
		params.transmissionType = getTransmission();
		params.mileage = getMileage();
		InnovaAccountClient.sharedInstance().callRegisterNewVehicle(params);
	}
	
	// Schedule the render thread to ask for data from the car, including
	// codes and the MIL lamp status.
	private void readVehicleData() {
		// Clears the previous scan so stale codes, monitors or PID counts cannot enable the done
		// button early.
		m_haveCodes = false;
		m_haveMonitors = false;
		m_numberPidsScanned = 0;
		m_monitors.clear();
		m_freezeFrames.clear();
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_INNOVA_READ_VEHICLE_DATA, null);
	}
	
	// Contacts the Innova server to fetch the list of all vehicles
	// registered under the given user.
	private void getInnovaData() {
		InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);
		InnovaAccountClient.sharedInstance().callGetVehicleListByUser();
	}
	
	// Send a report to the server, which will generate the CODEFIX
	// code and return information regarding the freeze frame data and codes.
	private void sendReport() {
		InnovaAccountClient.Innova_ParamsPPEReport parameters = InnovaAccountClient.sharedInstance().new Innova_ParamsPPEReport();
		parameters.deviceSerialNumber = InnovaAccountClient.sharedInstance().getAppBridge().getDeviceSerialNumber();
		parameters.mileage = getMileage();
		parameters.transmissionType = getTransmission();
		parameters.vehicleId = m_innovaVehicleId;
		// Sends the VIN field's text, not m_VIN.
		parameters.vin = getVIN();
		parameters.storedDTCs = m_storedCodes;
		parameters.pendingDTCs = m_pendingCodes;
		parameters.setMonitors(m_monitors);
		parameters.setFreezeFrames(m_freezeFrames);
		// Saves the values keyed by the VIN before the report request goes out.
		InnovaAccountClient.sharedInstance().getAppBridge().saveTransmissionMileageVIN(parameters.transmissionType, parameters.mileage, parameters.vin);
		InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);
		InnovaAccountClient.sharedInstance().callRequestPPEReport(parameters);
	}
	
	// Returns the text in the mileage box
	private String getMileage() {
		EditText mileageField = (EditText)findViewById(R.id.edit_mileage);
		return mileageField.getText().toString();
	}
	
	// Returns the text in the VIN box
	private String getVIN() {
		EditText vinField = (EditText)findViewById(R.id.edit_vin);
		return vinField.getText().toString();
	}
	
	// Returns the currently selected transmission
	private String getTransmission() {
		Spinner transControl = (Spinner) findViewById(R.id.spinner_transmission);
		String value = (String) transControl.getSelectedItem();
		return value;
	}
	
	// Launch the CODEFIX activity, passing along the dictionary of the response data
	private void launchDiagnosticFixActivity(JSONObject reportDictionary) {
		// The report is handed over through a static setter, not the intent.
		InnovaDiagnosticFixActivity.setReportDictionary(reportDictionary);
		Intent fixIntent = new Intent(this, InnovaDiagnosticFixActivity.class);
		fixIntent.putExtra("isNewReport", true);
		fixIntent.putExtra("innovaVehicleId", m_innovaVehicleId);
		startActivity(fixIntent);
		setTitle("Back");
		// Makes the next onResume finish this activity.
		didLaunchFixView = true;
	}
	
	// Find the given vehicle using the given VIN. If it is not
	// then register the new vehicle.
	private void onReceivedVehicleList(JSONArray vehicleArray) {
		boolean foundVehicle = false;
		try {
			for (int i = 0; i < vehicleArray.length(); i++) {
				JSONObject vehicleDictionary = vehicleArray.getJSONObject(i);
				String vin = vehicleDictionary.getString("VIN");
				// An empty m_VIN never matches. The comparison ignores case, and the first match
				// wins.
				if (!m_VIN.equals("") && vin.equalsIgnoreCase(m_VIN)) {
					foundVehicle = true;
					// These values are discarded, but a missing or mistyped field still throws and
					// shows the server error dialog.
					vehicleDictionary.getInt("Mileage");
					vehicleDictionary.getString("TransmissionControlType");
					String vehicleInnovaId = vehicleDictionary.getString("Id");
					m_innovaVehicleId = vehicleInnovaId;
					break;
				}
			}
			if (!foundVehicle) {
				// Register the new vehicle with the server.
				registerNewVehicle();
			} else {
				// Send the report data.
				sendReport();
			}
		}
		catch (JSONException e) {
			showServerErrorMessage();
		}
	}
	
	// The vehicle has been successfully registered. Further action is to send the report.
	private void onDidRegisterVehicle(JSONObject vehicleObject) {
		try {
			String innovaId = vehicleObject.getString("Id");
			m_innovaVehicleId = innovaId;
		}
		catch (JSONException e) {
			showServerErrorMessage();
			return;
		}
		// The button check runs again, although the scan flags decide the result, not the
		// registration.
		checkShouldEnableDoneButton();
		sendReport();
	}
	
	// The VIN has been decoded. Prompt for vehicle details.
	private void onDecodeVIN(JSONObject vehicleDetails) {
		try {
			int year = vehicleDetails.getInt("Year");
			String vin = vehicleDetails.getString("VIN");
			String make = vehicleDetails.getString("Make");
			String model = vehicleDetails.getString("Model");
			String engineType = vehicleDetails.getString("EngineType");
			
			// The server's VIN replaces the one that was looked up.
			m_VIN = vin;
			m_make = make;
			// The year is stored as text, so 2008 becomes "2008".
			m_year = "" + year;
			m_model = model;
			m_engineType = engineType;
			
			// Both branches open the confirmation screen; this one also clears the where-is-VIN
			// flag.
			if (m_isShowingWhereVIN) {
				m_isShowingWhereVIN = false;
				launchInnovaVehicleDetails();
			}
			else {
				launchInnovaVehicleDetails();
			}
		}
		catch (JSONException e) {
			showServerErrorMessage();
		}
	}
	
	// Fills in the vehicle description labels based on the currently set properties.
	private void onConfirmVehicleDetails() {
		EditText vinField = (EditText)findViewById(R.id.edit_vin);
		EditText mileageField = (EditText)findViewById(R.id.edit_mileage);
		Spinner transControl = (Spinner) findViewById(R.id.spinner_transmission);
		vinField.setText(m_VIN);
		// Check if the car has a stored transmission / mileage; if not
		// prompt for it.
		String[] transAndMileage = InnovaAccountClient.sharedInstance().getAppBridge().getTransmissionAndMileageForVIN(m_VIN);
		// With no stored record, the user picks the transmission and types the mileage.
		if (transAndMileage != null) {
			String vehicleTrans = transAndMileage[0];
			String vehicleMileage = transAndMileage[1];
			// An empty stored transmission leaves the spinner free. Any stored value locks it:
			// index 1 for "Standard", otherwise index 0 (Automatic).
			if (vehicleTrans.equals("")) {
				transControl.setEnabled(true);
			} else {
				transControl.setEnabled(false);
				transControl.setSelection(0, false);
				if (vehicleTrans.equals("Standard")) {
					transControl.setSelection(1, false);
				}
			}	
			// Stored mileage is filled in even when no transmission was saved.
			mileageField.setText(vehicleMileage);
		} else {
			transControl.setEnabled(true);
		}
		// Read the vehicle data.
		readVehicleData();
	}
	
	// The driver was queried by the scanner. We saved the codes and can send them
	// along in the report to the server.
	public void onCodesWereRead() {
		// Both strings are rebuilt from scratch on every call.
		m_haveCodes = true;
		m_storedCodes = "";
		m_pendingCodes = "";
		int numStoredCodes = 0;
		if (MainActivity.globalMainActivity.g_storedCodes == null) {
			numStoredCodes = 0;
		}
		else {
			// Slot 0 holds the code array. A null holder counts as zero codes.
			numStoredCodes = ((String[])MainActivity.globalMainActivity.g_storedCodes[0]).length;
		}
		
		int numPendingCodes = 0;
		if (MainActivity.globalMainActivity.g_pendingCodes == null) {
			numPendingCodes = 0;
		}
		else {
			numPendingCodes = ((String[])MainActivity.globalMainActivity.g_pendingCodes[0]).length;
		}
			
		String[] StoredCodes = null;
		String[] PendingCodes = null;

		if( numStoredCodes > 0 )
		{
			StoredCodes = (String []) MainActivity.globalMainActivity.g_storedCodes[0];
			StoredCodes = StoredCodes;
		}

		if( numPendingCodes > 0 )
		{
			PendingCodes = (String []) MainActivity.globalMainActivity.g_pendingCodes[0];
			PendingCodes = PendingCodes;
		}

			
		// Codes are comma-joined without spaces, so {"P0300","P0171"} becomes "P0300,P0171". No
		// codes gives "".
		for (int i = 0; i < numStoredCodes; i++)
		{
			if (i != 0) {
				m_storedCodes += ",";
			}
			m_storedCodes += StoredCodes[i];
		}

		for (int i = 0; i < numPendingCodes; i++)
		{
			if (i != 0) {
				m_pendingCodes += ",";
			}
			m_pendingCodes += PendingCodes[i];				
		}
		
		checkShouldEnableDoneButton();
	}
	
	// Retrieve the FMEM bytes to decide what the MIL status for each
	// monitor is. Transform this to the DS2 format for submission to the server.
	public void onMonitorsReceived() {
		m_haveMonitors = true;
		int[] readinessMonitors = MainActivity.globalMainActivity.g_readinessMonitors;
		
		for (int i = 0; i < readinessMonitors.length; i++) {
			int innovaMonitorNum = 0;
			int innovaMonitorValue = getInnovaMonitorValue(readinessMonitors[i]);
			// Scan index i maps to an Innova monitor number. Indices 3 and 8 add no entry, and
			// index 7 jumps to 9, so 7 and 8 are never sent. For example, readinessMonitors[7] ==
			// 2 gives "9:2". An index past 11 keeps number 0, the same number the MIL entry uses.
			switch (i) {
				case 0: {
					innovaMonitorNum = 1;
					break;
				}
				case 1: {
					innovaMonitorNum = 2;
					break;
				}
				case 2: {
					innovaMonitorNum = 3;
					break;
				}
				case 3: continue;
				case 4: {
					innovaMonitorNum = 4;
					break;
				}
				case 5: {
					innovaMonitorNum = 5;
					break;
				}
				case 6: {
					innovaMonitorNum = 6;
					break;
				}
				case 7: {
					innovaMonitorNum = 9;
					break;
				}
				case 8: continue;
				case 9: {
					innovaMonitorNum = 10;
					break;
				}
				case 10: {
					innovaMonitorNum = 11;
					break;
				}
				case 11: {
					innovaMonitorNum = 12;
					break;
				}
			}
			String valueString = "" + innovaMonitorNum + ":" + innovaMonitorValue;
			m_monitors.add(valueString);
		}

		checkShouldEnableDoneButton();
	}
	
	// Get the value of the monitor from the PPE scan to the DS2 server
	// code format.
	private int getInnovaMonitorValue(int ppeValue) {
		// Only scan values 2 and 3 map to a named status. Any other value, including 0 and 1,
		// yields 4.
		switch (ppeValue) {
			case 2: return OBDII_MONITORSTATUS_COMPLETE; 
			case 3: return OBDII_MONITORSTATUS_INCOMPLETE;
			default: break;
		}
		return 4;
	}

	// Check to see which required freeze frame items have been scanned,
	// and then also decide if the done button should be enabled, which will
	// occur when the codes and monitors are also scanned.
	public void onPidValueScanned(String PidName, Boolean success, PidValue pidValue) {
		m_numberPidsScanned++;
		// At most two fraction digits, so 12.3456 formats as "12.35". Pressure and speed use the
		// metric value; the other readings use the English value.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		if (success) {
			if (PidName.equals("SAE.MIL")) {
				// The MIL is sent as monitor 0 through m_monitors, alongside the readiness
				// entries: "0:0" when the lamp reads On (any case) and "0:1" otherwise.
				int monitorValue = 1;
				if (pidValue.EnglishValueString.equalsIgnoreCase("On")) {
					monitorValue = 0;
				}
				String value = "0:" + monitorValue;
				m_monitors.add(value);
			}
			else if (PidName.equals("SAE.DTCFRZF")) {
				// Freeze-frame entries are keyed by a hex item number, then ':' and the displayed
				// value with its unit.
				m_freezeFrames.add("0x02:" + pidValue.EnglishValueString);
			} 
			else if (PidName.equals("SAE.FUELSYS1")) {
				m_freezeFrames.add("0x03:" + pidValue.EnglishValueString);
			}
			else if (PidName.equals("SAE.LOAD_PCT")) {
				m_freezeFrames.add("0x04:" + df.format(pidValue.EnglishValue) + " %");
			}
			else if (PidName.equals("SAE.ECT")) {
				m_freezeFrames.add("0x05:" + df.format(pidValue.EnglishValue) + " \u00b0F");
			}
			else if (PidName.equals("SAE.SHRTFT1")) {
				m_freezeFrames.add("0x06:" + df.format(pidValue.EnglishValue) + " %");
			}
			else if (PidName.equals("SAE.LONGFT1")) {
				m_freezeFrames.add("0x07:" + df.format(pidValue.EnglishValue) + " %");
			}
			else if (PidName.equals("SAE.SHRTFT2")) {
				m_freezeFrames.add("0x08:" + df.format(pidValue.EnglishValue) + " %");
			}
			else if (PidName.equals("SAE.LONGFT2")) {
				m_freezeFrames.add("0x09:" + df.format(pidValue.EnglishValue) + " %");
			}
			else if (PidName.equals("SAE.FRP")) {
				m_freezeFrames.add("0x0A:" + df.format(pidValue.MetricValue) + " kPa");
			}
			else if (PidName.equals("SAE.MAP")) {
				m_freezeFrames.add("0x0B:" + df.format(pidValue.MetricValue) + " kPa");
			}
			else if (PidName.equals("SAE.RPM")) {
				m_freezeFrames.add("0x0C:" + df.format(pidValue.EnglishValue) + " rpm");
			}
			else if (PidName.equals("SAE.VSS")) {
				m_freezeFrames.add("0x0D:" + df.format(pidValue.MetricValue) + " km/h");
			}
		}
		checkShouldEnableDoneButton();
	}
	
	// Enables the done button and hides the busy indicator if all the required
	// freeze frame items are present and the codes / monitors are also present.
	// Must be called from GUI thread.
	private void checkShouldEnableDoneButton() {
		if (!m_haveCodes) return;
		if (!m_haveMonitors) return;
		// Every scan callback counts here, including failed scans and names not in the
		// freeze-frame list, so the button waits for exactly 13 callbacks. A 14th callback moves
		// the count past 13, and this check can then never pass again.
		if (m_numberPidsScanned != 13) return;
		Button doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setEnabled(true);
		MainActivity.globalMainActivity.HideBusyIndicator();
	}
	
	// Show an AlertDialog indicating that Innova's servers have returned
	// an invalid response.
	private void showServerErrorMessage() {
		new AlertDialog.Builder(this)
	    .setTitle("Error")
	    .setMessage("The Innova server returned an invalid response. Please try again.")
	    .setPositiveButton(getString(R.string.ok), null)
	    .create().show();
	}

	// We have received the activity result for an intent. Branch on request ID
	// to decide whether the intent was the user entering a VIN or confirming details.
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_CODE_CONFIRM_VEHICLE: {
				// User okayed the vehicle; fill in the stored transmission / mileage and read the vehicle data.
				if (resultCode == RESULT_OK) {
					onConfirmVehicleDetails();
				}
				break;
			}
			case REQUEST_CODE_ENTER_VIN: {
				if (resultCode == RESULT_OK) {
					// The user has entered a VIN. Now we can contact the server to
					// find the vehicle they are referring to.
					m_VIN = data.getStringExtra("VIN");
					InnovaAccountClient.sharedInstance().setDelegate(this);
					InnovaAccountClient.sharedInstance().setDisplayActivity(this);
					InnovaAccountClient.sharedInstance().callGetVehicleByVIN(m_VIN);
				} else {
					// No VIN.
					m_VIN = "";
					((EditText)findViewById(R.id.edit_vin)).setText("");
					// Keeps onResume from reopening VIN discovery after the user backs out.
					m_userCancelledVIN = true;
				}
				break;
			}
		}
	}

	// Callback for a server response. Branch on the server function that responded.
	@Override
	public void innovaServerDidRespond(int function, int status,
			JSONObject jsonResponseObject, JSONArray jsonResponseArray) {
		// Any non-2xx status drops the response silently, apart from releasing the done-button
		// guard.
		if (status < 200 || status > 299) {
			m_processingDonePress = false;
			return;
		}
		
		// Function 5's response opens the fix screen. 11 continues the done-press chain, 9 and 17
		// finish registration, and 10 fills in decoded vehicle details.
		if (function == InnovaAccountClient.INNOVA_FUNCTION_PPE_REPORT) {
			launchDiagnosticFixActivity(jsonResponseObject);
			m_processingDonePress = false;
		}
		else if (function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER) {
			onReceivedVehicleList(jsonResponseArray);
		}
		else if (function == InnovaAccountClient.INNOVA_FUNCTION_REGISTER_NEW_VEHICLE || function == InnovaAccountClient.INNOVA_FUNCTION_UPDATE_VEHICLE_INFO) {
			onDidRegisterVehicle(jsonResponseObject);
		}
		else if (function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_BY_VIN) {
			onDecodeVIN(jsonResponseObject);
		}
	}

	// A server request failed; allow the done button to be pressed again.
	@Override
	public void innovaServerDidError(int function) {
		if (function == InnovaAccountClient.INNOVA_FUNCTION_PPE_REPORT || function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER || function == InnovaAccountClient.INNOVA_FUNCTION_REGISTER_NEW_VEHICLE || function == InnovaAccountClient.INNOVA_FUNCTION_UPDATE_VEHICLE_INFO) {
			m_processingDonePress = false;
		}
	}
	
	// Assemble the request parameters and dispatch an asynchronous request to the server.
	// If params are invalid we'll let the user know in a alert dialog.
	private void doneButtonPressed() {
		// Blocks a second submission while the chain is running. The guard is released only by a
		// function 5 response, an error from any request in the chain, or a non-2xx response.
		if (m_processingDonePress) return;
		if (getMileage().equals("")) {
			new AlertDialog.Builder(this)
		    .setTitle("Error")
		    .setMessage("You must fill in your mileage.")
		    .setPositiveButton(getString(R.string.ok), null)
		    .create().show();
		} else if (getTransmission().equals("")) {
			new AlertDialog.Builder(this)
		    .setTitle("Error")
		    .setMessage("Please select the transmission.")
		    .setPositiveButton(getString(R.string.ok), null)
		    .create().show();
		} else if (getVIN().equals("") || getVIN().length() != 17) {
			// A VIN passes only if it is exactly 17 characters long.
			new AlertDialog.Builder(this)
		    .setTitle("Warning")
		    .setMessage("This vehicle has an invalid VIN. The VIN must be 17 digits.")
		    .setPositiveButton(getString(R.string.ok), null)
		    .create().show();
		} else {
			// Let the server reference the user information.
			m_processingDonePress = true;
			// Starts the chain: vehicle list, then register if the VIN is missing from it, then
			// send the report.
			getInnovaData();
		}
	}

	// Respond to button presses inside the main activity.
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_done) {
			doneButtonPressed();
		} else if (v.getId() == R.id.edit_vin) {
			launchInnovaWhereIsVIN();
		}
	}
}
