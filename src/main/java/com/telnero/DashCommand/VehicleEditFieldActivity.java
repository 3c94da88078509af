package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Edits one vehicle setting chosen by mSettingId. mKey is passed unchanged to the MainActivity
 * setters to say which vehicle is meant.
 */
public class VehicleEditFieldActivity extends PPE_Activity implements View.OnClickListener, TextWatcher {

	private String[] unitsArray = null;

	private int mSettingId = 0;
	private int mKey = 0;
	private String mValue = "";
	private String mUnits = "";

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.vehicle_edit_field);

		int inputType = 0;
		String title = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSettingId = extras.getInt("setting");
			mKey = extras.getInt("key");
			mValue = extras.getString("value");
			mUnits = extras.getString("units");
			inputType = extras.getInt("keyboard");
			title = extras.getString("title");
			setTitle(title);
		}

		Layout(mValue, mUnits);

		((Button) findViewById(R.id.vehicle_edit_field_save))
				.setOnClickListener(this);
		((Button) findViewById(R.id.vehicle_edit_field_cancel))
				.setOnClickListener(this);

		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.addTextChangedListener(this);
		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.setInputType(inputType);

		// The result defaults to cancelled, so any exit other than a successful save reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
	}

	private void Layout(String val, String units) {

		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.setText(val);
		// Setting ids without a case here get R.string.blank as their description.
		int stringId = GetHintResourceId();
		((TextView) findViewById(R.id.vehicle_edit_field_desc))
				.setText(stringId);

		// No units array means no unit is shown. One entry shows a fixed label, and two or more
		// show a spinner.
		CreateUnitsArray();
		if (unitsArray == null) {
			findViewById(R.id.vehicle_edit_field_units_choice).setVisibility(
					View.GONE);
			findViewById(R.id.vehicle_edit_field_units_static).setVisibility(
					View.GONE);
		} else if (unitsArray.length == 1) {
			findViewById(R.id.vehicle_edit_field_units_choice).setVisibility(
					View.GONE);
			((TextView) findViewById(R.id.vehicle_edit_field_units_static))
					.setText(unitsArray[0]);
		} else {
			findViewById(R.id.vehicle_edit_field_units_static).setVisibility(
					View.GONE);
			Spinner spinner = (Spinner) findViewById(R.id.vehicle_edit_field_units_choice);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			int selectionIndex = 0;
			for (int i = 0; i < unitsArray.length; i++) {
				adapter.add(unitsArray[i]);
				// Preselects the stored unit. If nothing matches, the first entry stays selected.
				if (unitsArray[i].equals(units)) {
					selectionIndex = i;
				}
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(selectionIndex);
		}
	}

	private int GetHintResourceId() {
		switch (mSettingId) {
		case 0:
			return R.string.vehicle_owner_hint;
		case 1:
			return R.string.vehicle_vin_hint;
		case 2:
			return R.string.vehicle_isokwp_keep_alive_hint;
		case 3:
			return R.string.vehicle_obdii_response_timeout_hint;
		case 4:
			return R.string.vehicle_minimum_bus_idle_time_hint;
		case 5:
			return R.string.vehicle_fuel_tank_capacity_hint;
		case 6:
			return R.string.vehicle_engine_displacement_hint;
		case 7:
			return R.string.vehicle_volumetric_efficiency_hint;
		case 8:
			return R.string.vehicle_maf_pid_hint;
		case 9:
			return R.string.vehicle_map_pid_hint;
		case 10:
			return R.string.vehicle_lambda_actual_pid_hint;
		case 11:
			return R.string.vehicle_lambda_commanded_pid_hint;
		case 14:
			return R.string.vehicle_curb_weight_hint;
		case 15:
			return R.string.vehicle_additional_weight_hint;
		case 16:
			return R.string.vehicle_drag_coefficient_hint;
		case 17:
			return R.string.vehicle_frontal_area_hint;
		case 18:
			return R.string.vehicle_maximum_engine_speed_hint;
		case 19:
			return R.string.vehicle_minimum_engine_speed_hint;
		case 20:
			return R.string.vehicle_shift_point_hint;
		case 22:
			return R.string.vehicle_speed_correction_hint;
		case 23:
			return R.string.vehicle_brake_specific_fuel_consumption_hint;
		case 24:
			return R.string.vehicle_mileage;

		default:
			return R.string.blank;
		}
	}

	/**
	 * Settings without a case leave unitsArray null. Entry order matters: the spinner is filled in
	 * this order and getUnitString indexes the array by spinner position.
	 */
	private void CreateUnitsArray() {
		switch (mSettingId) {
		case 5:
			unitsArray = new String[3];
			unitsArray[0] = "gal (US)";
			unitsArray[1] = "gal (UK)";
			unitsArray[2] = "l";
			break;
		case 6:
			unitsArray = new String[4];
			unitsArray[0] = "in³";
			unitsArray[1] = "cc";
			unitsArray[2] = "l";
			unitsArray[3] = "ml";
			break;
		case 7:
			unitsArray = new String[1];
			unitsArray[0] = "%";
			break;
		case 14:
		case 15:
			unitsArray = new String[2];
			unitsArray[0] = "lb";
			unitsArray[1] = "kg";
			break;
		case 17:
			unitsArray = new String[2];
			unitsArray[0] = "ft²";
			unitsArray[1] = "m²";
			break;
		case 18:
		case 19:
		case 20:
			unitsArray = new String[1];
			unitsArray[0] = "rpm";
			break;
		case 23:
			unitsArray = new String[1];
			unitsArray[0] = "lb/(hp*h)";
			break;
		}
	}

	private String getUnitString() {
		if (unitsArray == null)
			return "";
		else if (unitsArray.length == 1)
			return unitsArray[0];
		else {
			int selectionIndex = ((Spinner) findViewById(R.id.vehicle_edit_field_units_choice))
					.getSelectedItemPosition();
			// Spinner positions equal array indexes because Layout added the entries in array
			// order.
			return unitsArray[selectionIndex]; 
		}
	}

	private static int parseIntOrMin(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	private boolean Save() {
		String val = ((EditText) findViewById(R.id.vehicle_edit_field_value))
				.getText().toString();
		String units = getUnitString();
		// An empty value clears the units too, so the stored setting carries no stale unit.
		if (val.equals(""))
			units = "";
		switch (mSettingId) {
		case 0:
			MainActivity.SetVehicleOwnerName(mKey, val);
			break;
		case 1:
			MainActivity.SetVehicleVIN(mKey, val);
			break;
		// Settings 2 to 4 are whole numbers checked against a range. Out of range shows an alert
		// and returns false, so callers keep the screen open.
		case 2:
			int v = parseIntOrMin(val);
			if (v < 1000 || v > 5000) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 1000 and 5000");
				return false;
			}
			MainActivity.SetVehicleIsoKwpKeepAliveInterval(mKey, v);
			break;
		case 3:
			v = parseIntOrMin(val);
			if (v < 50 || v > 1000) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 50 and 1000");
				return false;
			}
			MainActivity.SetVehicleObdiiResponseTimeout(mKey, v);
			break;
		case 4:
			v = parseIntOrMin(val);
			if (v < 0 || v > 300) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 0 and 300");
				return false;
			}
			MainActivity.SetVehicleMinimumBusIdleTime(mKey, v);
			break;
		// All other settings are stored as raw text plus unit under a fixed setting name. No
		// validation happens here.
		case 5:
			MainActivity.SetVehicleSetting(mKey, "Fuel tank capacity", units,
					val);
			break;
		case 6:
			MainActivity.SetVehicleSetting(mKey, "Engine displacement", units,
					val);
			break;
		case 7:
			MainActivity.SetVehicleSetting(mKey, "Volumetric efficiency",
					units, val);
			break;
		case 8:
			MainActivity.SetVehicleSetting(mKey, "MAF PID", units, val);
			break;
		case 9:
			MainActivity.SetVehicleSetting(mKey, "MAP PID", units, val);
			break;
		case 10:
			MainActivity
					.SetVehicleSetting(mKey, "Lambda (actual) PID", units, val);
			break;
		case 11:
			MainActivity.SetVehicleSetting(mKey, "Lambda (commanded) PID",
					units, val);
			break;
		case 14:
			MainActivity.SetVehicleSetting(mKey, "Curb weight", units, val);
			break;
		case 15:
			MainActivity.SetVehicleSetting(mKey, "Additional weight", units,
					val);
			break;
		case 16:
			MainActivity
					.SetVehicleSetting(mKey, "Drag coefficient", units, val);
			break;
		case 17:
			MainActivity.SetVehicleSetting(mKey, "Frontal area", units, val);
			break;
		case 18:
			MainActivity.SetVehicleSetting(mKey, "Maximum engine speed", units,
					val);
			break;
		case 19:
			MainActivity.SetVehicleSetting(mKey, "Minimum engine speed", units,
					val);
			break;
		case 20:
			MainActivity.SetVehicleSetting(mKey, "Shift point", units, val);
			break;
		case 22:
			MainActivity.SetVehicleSetting(mKey,
					"Vehicle speed correction factor", units, val);
			break;
		case 23:
			MainActivity.SetVehicleSetting(mKey,
					"Brake specific fuel consumption", units, val);
			break;
		case 24:
			MainActivity.SetVehicleSetting(mKey,
					"Mileage", units, val);
		default:
		}
		return true;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.vehicle_edit_field_save) {
			if (Save()) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (v.getId() == R.id.vehicle_edit_field_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		String val = s.toString();
		if (!val.equals(mValue) || !getUnitString().equals(mUnits)) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onBackPressed(){
		String val = ((EditText) findViewById(R.id.vehicle_edit_field_value))
				.getText().toString();
		String units = getUnitString();
		// A unit change alone counts as an edit only when a unit was passed in. For example, with
		// mUnits "" and the value unchanged, the spinner's unit does not make the screen dirty.
		boolean bDirty = (!mValue.equals(val) || (!mUnits.equals(units) && !mUnits.equals("")));
		if (bDirty) {
			new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage(getString(R.string.save_your_changes))
			.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Finishes only if Save accepted the value. After a range error the screen
					// stays open.
					if(Save()){
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}).setTitle("").create().show();
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
