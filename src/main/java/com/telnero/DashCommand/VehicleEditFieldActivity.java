/*
 * Edits one vehicle setting, chosen by the setting id passed in the intent, as a single text field
 * with an optional unit. onCreate reads the extras into the fields, then Layout fills in the text,
 * picks a hint through GetHintResourceId, and shows no unit, a fixed unit or a unit spinner
 * depending on what CreateUnitsArray builds. Save reads the text and the unit from getUnitString,
 * checks three integer settings against their ranges, and hands the value to the MainActivity
 * setter for that setting, keyed by mKey. The save button, or answering yes when leaving with
 * changes, finishes with RESULT_OK only if Save succeeds; cancel and discarding finish with
 * RESULT_CANCELED.
 */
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

public class VehicleEditFieldActivity extends PPE_Activity implements View.OnClickListener, TextWatcher {

	/**
	 * Unit labels for the current setting, built by CreateUnitsArray: null means the setting has
	 * no unit, one entry is a fixed unit, and more entries fill the spinner.
	 */
	private String[] unitsArray = null;

	/**
	 * Which setting is being edited, compared against the VehicleEditActivity constants to choose
	 * the hint, the units and the setter used by Save.
	 */
	private int mSettingId = 0;
	private int mKey = 0;
	/**
	 * The value and unit the screen opened with, kept so onBackPressed can tell whether the user
	 * changed anything.
	 */
	private String mValue = "";
	private String mUnits = "";

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.vehicle_edit_field);

		// Stays 0 when no extras arrive, and is then applied to the text field as its input type.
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

		// Layout runs only after mSettingId has been read, because both the hint and the unit
		// choices depend on it.
		Layout(mValue, mUnits);

		((Button) findViewById(R.id.vehicle_edit_field_save))
				.setOnClickListener(this);
		((Button) findViewById(R.id.vehicle_edit_field_cancel))
				.setOnClickListener(this);

		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.addTextChangedListener(this);
		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.setInputType(inputType);

		// Cancelled is the default result, so any way of closing that does not save reports
		// cancellation.
		setResult(Activity.RESULT_CANCELED);
	}

	private void Layout(String val, String units) {

		((EditText) findViewById(R.id.vehicle_edit_field_value))
				.setText(val);
		// Shows the setting's hint text in the description view; unknown settings get the blank
		// string.
		int stringId = GetHintResourceId();
		((TextView) findViewById(R.id.vehicle_edit_field_desc))
				.setText(stringId);

		CreateUnitsArray();
		// Exactly one of three unit displays remains visible: none when the setting has no unit,
		// the static label for a single unit, or the spinner for several.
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
			// Preselects the unit passed in; if no entry matches, the first entry stays selected.
			// For example, fuel tank capacity with units "l" selects index 2.
			int selectionIndex = 0;
			for (int i = 0; i < unitsArray.length; i++) {
				adapter.add(unitsArray[i]);
				if (unitsArray[i].equals(units)) {
					selectionIndex = i;
				}
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(selectionIndex);
		}
	}

	/**
	 * Maps mSettingId to the string resource shown as the field's description, falling back to
	 * R.string.blank for ids not listed.
	 */
	private int GetHintResourceId() {
		switch (mSettingId) {
		case VehicleEditActivity.VM_OWNER:
			return R.string.vehicle_owner_hint;
		case VehicleEditActivity.VM_VIN:
			return R.string.vehicle_vin_hint;
		case VehicleEditActivity.VM_ISOKWP_KEEP_ALIVE:
			return R.string.vehicle_isokwp_keep_alive_hint;
		case VehicleEditActivity.VM_OBDII_RESPONSE_TIMEOUT:
			return R.string.vehicle_obdii_response_timeout_hint;
		case VehicleEditActivity.VM_MINIMUM_VEHICLE_BUS_IDLE_TIME:
			return R.string.vehicle_minimum_bus_idle_time_hint;
		case VehicleEditActivity.VM_FUEL_TANK_CAPACITY:
			return R.string.vehicle_fuel_tank_capacity_hint;
		case VehicleEditActivity.VM_ENGINE_DISPLACEMENT:
			return R.string.vehicle_engine_displacement_hint;
		case VehicleEditActivity.VM_VOLUMETRIC_EFFICIENCY:
			return R.string.vehicle_volumetric_efficiency_hint;
		case VehicleEditActivity.VM_MAF_PID:
			return R.string.vehicle_maf_pid_hint;
		case VehicleEditActivity.VM_MAP_PID:
			return R.string.vehicle_map_pid_hint;
		case VehicleEditActivity.VM_LAMBDA_ACTUAL_PID:
			return R.string.vehicle_lambda_actual_pid_hint;
		case VehicleEditActivity.VM_LAMBDA_COMMANDED_PID:
			return R.string.vehicle_lambda_commanded_pid_hint;
		case VehicleEditActivity.VM_CURB_WEIGHT:
			return R.string.vehicle_curb_weight_hint;
		case VehicleEditActivity.VM_ADDITIONAL_WEIGHT:
			return R.string.vehicle_additional_weight_hint;
		case VehicleEditActivity.VM_DRAG_COEFFICIENT:
			return R.string.vehicle_drag_coefficient_hint;
		case VehicleEditActivity.VM_FRONTAL_AREA:
			return R.string.vehicle_frontal_area_hint;
		case VehicleEditActivity.VM_MAXIMUM_ENGINE_SPEED:
			return R.string.vehicle_maximum_engine_speed_hint;
		case VehicleEditActivity.VM_MINIMUM_ENGINE_SPEED:
			return R.string.vehicle_minimum_engine_speed_hint;
		case VehicleEditActivity.VM_SHIFT_POINT:
			return R.string.vehicle_shift_point_hint;
		case VehicleEditActivity.VM_SPEED_CORRECTION:
			return R.string.vehicle_speed_correction_hint;
		case VehicleEditActivity.VM_BRAKE_SPECIFIC_FUEL_CONSUMPTION:
			return R.string.vehicle_brake_specific_fuel_consumption_hint;
		case VehicleEditActivity.VM_MILEAGE:
			return R.string.vehicle_mileage;

		default:
			return R.string.blank;
		}
	}

	/**
	 * Sets unitsArray only for settings that have units; for any other id the field is left
	 * unchanged, so it stays null and no unit is shown or saved.
	 */
	private void CreateUnitsArray() {
		switch (mSettingId) {
		case VehicleEditActivity.VM_FUEL_TANK_CAPACITY:
			unitsArray = new String[3];
			unitsArray[0] = "gal (US)";
			unitsArray[1] = "gal (UK)";
			unitsArray[2] = "l";
			break;
		case VehicleEditActivity.VM_ENGINE_DISPLACEMENT:
			unitsArray = new String[4];
			unitsArray[0] = "in³";
			unitsArray[1] = "cc";
			unitsArray[2] = "l";
			unitsArray[3] = "ml";
			break;
		case VehicleEditActivity.VM_VOLUMETRIC_EFFICIENCY:
			unitsArray = new String[1];
			unitsArray[0] = "%";
			break;
		case VehicleEditActivity.VM_CURB_WEIGHT:
		case VehicleEditActivity.VM_ADDITIONAL_WEIGHT:
			unitsArray = new String[2];
			unitsArray[0] = "lb";
			unitsArray[1] = "kg";
			break;
		case VehicleEditActivity.VM_FRONTAL_AREA:
			unitsArray = new String[2];
			unitsArray[0] = "ft²";
			unitsArray[1] = "m²";
			break;
		case VehicleEditActivity.VM_MAXIMUM_ENGINE_SPEED:
		case VehicleEditActivity.VM_MINIMUM_ENGINE_SPEED:
		case VehicleEditActivity.VM_SHIFT_POINT:
			unitsArray = new String[1];
			unitsArray[0] = "rpm";
			break;
		case VehicleEditActivity.VM_BRAKE_SPECIFIC_FUEL_CONSUMPTION:
			unitsArray = new String[1];
			unitsArray[0] = "lb/(hp*h)";
			break;
		}
	}

	/**
	 * Returns the unit to store: empty when there is no unit, the single fixed unit, or the
	 * spinner's current choice.
	 */
	private String getUnitString() {
		if (unitsArray == null)
			return "";
		else if (unitsArray.length == 1)
			return unitsArray[0];
		else {
			int selectionIndex = ((Spinner) findViewById(R.id.vehicle_edit_field_units_choice))
					.getSelectedItemPosition();
			return unitsArray[selectionIndex]; 
		}
	}

	/**
	 * Turns text that is empty or not an integer into Integer.MIN_VALUE, which is below every
	 * lower bound that Save checks. For example, "" gives MIN_VALUE, which is less than 1000, so
	 * the keep-alive check rejects it.
	 */
	private static int parseIntOrMin(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Returns false only when a range check fails, after showing an alert; the caller then keeps
	 * the screen open so the user can correct the value.
	 */
	private boolean Save() {
		String val = ((EditText) findViewById(R.id.vehicle_edit_field_value))
				.getText().toString();
		String units = getUnitString();
		// A cleared value is stored without a unit, so the setting is emptied completely.
		if (val.equals(""))
			units = "";
		switch (mSettingId) {
		case VehicleEditActivity.VM_OWNER:
			MainActivity.SetVehicleOwnerName(mKey, val);
			break;
		case VehicleEditActivity.VM_VIN:
			MainActivity.SetVehicleVIN(mKey, val);
			break;
		case VehicleEditActivity.VM_ISOKWP_KEEP_ALIVE:
			int v = parseIntOrMin(val);
			// Only the three integer settings are range-checked; all other settings pass the raw
			// text to SetVehicleSetting under a fixed setting name.
			if (v < 1000 || v > 5000) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 1000 and 5000");
				return false;
			}
			MainActivity.SetVehicleIsoKwpKeepAliveInterval(mKey, v);
			break;
		case VehicleEditActivity.VM_OBDII_RESPONSE_TIMEOUT:
			v = parseIntOrMin(val);
			if (v < 50 || v > 1000) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 50 and 1000");
				return false;
			}
			MainActivity.SetVehicleObdiiResponseTimeout(mKey, v);
			break;
		case VehicleEditActivity.VM_MINIMUM_VEHICLE_BUS_IDLE_TIME:
			v = parseIntOrMin(val);
			if (v < 0 || v > 300) {
				MainActivity.globalMainActivity.ShowAlertCallback("Error",
						"Must be between 0 and 300");
				return false;
			}
			MainActivity.SetVehicleMinimumBusIdleTime(mKey, v);
			break;
		case VehicleEditActivity.VM_FUEL_TANK_CAPACITY:
			MainActivity.SetVehicleSetting(mKey, "Fuel tank capacity", units,
					val);
			break;
		case VehicleEditActivity.VM_ENGINE_DISPLACEMENT:
			MainActivity.SetVehicleSetting(mKey, "Engine displacement", units,
					val);
			break;
		case VehicleEditActivity.VM_VOLUMETRIC_EFFICIENCY:
			MainActivity.SetVehicleSetting(mKey, "Volumetric efficiency",
					units, val);
			break;
		case VehicleEditActivity.VM_MAF_PID:
			MainActivity.SetVehicleSetting(mKey, "MAF PID", units, val);
			break;
		case VehicleEditActivity.VM_MAP_PID:
			MainActivity.SetVehicleSetting(mKey, "MAP PID", units, val);
			break;
		case VehicleEditActivity.VM_LAMBDA_ACTUAL_PID:
			MainActivity
					.SetVehicleSetting(mKey, "Lambda (actual) PID", units, val);
			break;
		case VehicleEditActivity.VM_LAMBDA_COMMANDED_PID:
			MainActivity.SetVehicleSetting(mKey, "Lambda (commanded) PID",
					units, val);
			break;
		case VehicleEditActivity.VM_CURB_WEIGHT:
			MainActivity.SetVehicleSetting(mKey, "Curb weight", units, val);
			break;
		case VehicleEditActivity.VM_ADDITIONAL_WEIGHT:
			MainActivity.SetVehicleSetting(mKey, "Additional weight", units,
					val);
			break;
		case VehicleEditActivity.VM_DRAG_COEFFICIENT:
			MainActivity
					.SetVehicleSetting(mKey, "Drag coefficient", units, val);
			break;
		case VehicleEditActivity.VM_FRONTAL_AREA:
			MainActivity.SetVehicleSetting(mKey, "Frontal area", units, val);
			break;
		case VehicleEditActivity.VM_MAXIMUM_ENGINE_SPEED:
			MainActivity.SetVehicleSetting(mKey, "Maximum engine speed", units,
					val);
			break;
		case VehicleEditActivity.VM_MINIMUM_ENGINE_SPEED:
			MainActivity.SetVehicleSetting(mKey, "Minimum engine speed", units,
					val);
			break;
		case VehicleEditActivity.VM_SHIFT_POINT:
			MainActivity.SetVehicleSetting(mKey, "Shift point", units, val);
			break;
		case VehicleEditActivity.VM_SPEED_CORRECTION:
			MainActivity.SetVehicleSetting(mKey,
					"Vehicle speed correction factor", units, val);
			break;
		case VehicleEditActivity.VM_BRAKE_SPECIFIC_FUEL_CONSUMPTION:
			MainActivity.SetVehicleSetting(mKey,
					"Brake specific fuel consumption", units, val);
			break;
		case VehicleEditActivity.VM_MILEAGE:
			MainActivity.SetVehicleSetting(mKey,
					"Mileage", units, val);
		default:
		}
		return true;
	}

	/**
	 * Save leaves the screen open when it rejects the value; cancel always closes.
	 */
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

	/**
	 * Required by TextWatcher; takes no action.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onBackPressed(){
		String val = ((EditText) findViewById(R.id.vehicle_edit_field_value))
				.getText().toString();
		String units = getUnitString();
		// The screen counts as changed when the text differs, or when the unit differs from an
		// original unit that was not empty. For example, with an original unit of "" and the
		// spinner set to "kg", an unchanged value closes without asking.
		boolean bDirty = (!mValue.equals(val) || (!mUnits.equals(units) && !mUnits.equals("")));
		if (bDirty) {
			// Asks whether to save. Yes runs Save and closes only if it succeeds; No discards the
			// changes and closes as cancelled.
			new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage(getString(R.string.save_your_changes))
			.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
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
