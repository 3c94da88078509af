/*
 * Edits a vehicle's year, make, model and type, shown as four label rows, either for an existing
 * vehicle given by a "vehicleKey" extra or for a new one. Tapping a row schedules a render-thread
 * call that asks for the value lists, and launchEditDescriptionActivity then opens a picker whose
 * result updates the field and redraws the rows. Saving an existing vehicle writes each field
 * through MainActivity and finishes. Saving a new one schedules an add call; VehicleAddedCallback
 * then stores default settings and opens the engine displacement editor. mAddVehiclePhase carries
 * that progress into onResume, which next shows a welcome dialog or moves on to the full vehicle
 * editor.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class VehicleDescriptionActivity extends PPE_Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * These request codes are also sent as the picker's "subclass" extra, and onActivityResult
	 * matches on them to decide which field the returned value replaces.
	 */
	private static final int ACTION_CHOOSE_YEAR = 1;
	private static final int ACTION_CHOOSE_MAKE = 2;
	private static final int ACTION_CHOOSE_MODEL = 3;
	private static final int ACTION_CHOOSE_TYPE = 4;
	private String m_strYear = "";
	private String m_strMake = "";
	private String m_strModel = "";
	private String m_strType ="";
	private String m_strVin = null;
	private String m_imageUrl = null;
	/**
	 * Row indexes; they must match the order in which Layout adds the rows, because onItemClick
	 * stores the tapped position and launchEditDescriptionActivity compares it against these.
	 */
	private int POSITION_YEAR = 0;
	private int POSITION_MAKE = 1;
	private int POSITION_MODEL = 2;
	private int POSITION_TYPE = 3;
	private PListAdapter adapter = null;
	/**
	 * -1 means a new vehicle is being described; onClick branches on it, and VehicleAddedCallback
	 * replaces it with the key of the added vehicle.
	 */
	private int mVehicleKey = -1;
	private int mEditingRow = -1;
	/**
	 * Starts at -1, which equals none of the phase constants, so onResume does nothing until
	 * VehicleAddedCallback sets the engine displacement phase.
	 */
	private int mAddVehiclePhase = -1;
	private static final int PHASE_ADD_NONE = 0;
	private static final int PHASE_ADD_DESCRIPTION = 1;
	private static final int PHASE_ADD_ENGINE_DISPLACEMENT = 2;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Without a key the four fields stay empty strings and saving adds a new vehicle
			// instead of editing one.
			if (extras.containsKey("vehicleKey"))
			{
				// editing existing vehicle
				mVehicleKey = extras.getInt("vehicleKey");
				m_strYear = extras.getString("year");
				m_strMake = extras.getString("make");
				m_strModel = extras.getString("model");
				m_strType = extras.getString("type");
				m_strVin = extras.getString("VIN");
				m_imageUrl = extras.getString("ImageURL");
			}
		}
		setContentView(com.telnero.DashCommand.R.layout.vehicle_description);
	    ListView lv_desc = (ListView) findViewById(com.telnero.DashCommand.R.id.vehicle_desc_list);
	    adapter = new PListAdapter(this);
		lv_desc.setAdapter(adapter);
		lv_desc.setOnItemClickListener(this);
	    if (MainActivity.USE_CARBON_BACKGROUND)
	    {
	    	lv_desc.setBackgroundResource(com.telnero.DashCommand.R.drawable.background_portrait_carbon);
	    }
		
		Button button = (Button) findViewById(com.telnero.DashCommand.R.id.vehicle_desc_save);
		button.setOnClickListener(this);
		button = (Button) findViewById(com.telnero.DashCommand.R.id.vehicle_desc_cancel);
		button.setOnClickListener(this);

		Layout();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// onResume also runs on first display, but the phase only reaches this value in
		// VehicleAddedCallback, so this branch runs when the user comes back from the engine
		// displacement editor.
		if (mAddVehiclePhase == PHASE_ADD_ENGINE_DISPLACEMENT)
		{
			if (MainActivity.globalMainActivity.m_isCreatingNewVehicle)
			{
				// Cleared before the dialog is shown so the welcome message appears once.
				MainActivity.globalMainActivity.m_isCreatingNewVehicle = false;
				new AlertDialog.Builder(this)
			    .setMessage("Congratulations! Now that you have added your vehicle, you are ready to connect. Plug your hardware interface into your vehicle's OBD-II port and press the Connect button in the main menu.")
			    .setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	MainActivity.globalMainActivity.RevertToActivity("com.telnero.DashCommand.MainActivity");
			        }
					})
			    .setCancelable(false)
					.setTitle("Vehicle Added")
					.show();
			}
			else
			{
				LaunchEditActivity();
			}
			// Reset so later resumes do not repeat the dialog or the jump to the vehicle editor.
			mAddVehiclePhase = PHASE_ADD_NONE;
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		this.isFinishing();
	}
	
	public void Layout()
	{
        // Rebuilds all rows from the current fields in year, make, model, type order, and
        // re-enables the save button that onClick disables while an add is pending.
        adapter.Clear();
		PListItem item = new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_strYear, "year");
		adapter.addItem(item);
		item = new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_strMake, "make");
		adapter.addItem(item);
		item = new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_strModel, "model");
		adapter.addItem(item);
		item = new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_strType, "type");
		adapter.addItem(item);
		adapter.notifyDataSetChanged();
		Button button = (Button) findViewById(com.telnero.DashCommand.R.id.vehicle_desc_save);
		button.setEnabled(true);
	}
	/**
	 * Passes all four current fields to the add call; VehicleAddedCallback is the method here that
	 * continues the add flow once a key comes back.
	 */
	private void SaveVehicle()
	{
		// 101: add a vehicle with this description
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_ADD_VEHICLE, new Object [] { new String(m_strYear), new String(m_strMake), new String(m_strModel), new String(m_strType) });
	}
	public void onClick(View view)
	{
		if (view.getId() == com.telnero.DashCommand.R.id.vehicle_desc_save)
		{
			// A key of -1 means a new vehicle, so it is added instead of updated.
			if (mVehicleKey == -1)
			{
				mAddVehiclePhase = PHASE_ADD_DESCRIPTION;
				SaveVehicle();
				Button button = (Button) findViewById(com.telnero.DashCommand.R.id.vehicle_desc_save);
				// Disabled so a second tap cannot schedule another add before the first one is
				// answered.
				button.setEnabled(false);
			}
			else
			{
				// editing an existing vehicle
				MainActivity.SetVehicleYear(mVehicleKey, m_strYear);
				MainActivity.SetVehicleMake(mVehicleKey, m_strMake);
				MainActivity.SetVehicleModel(mVehicleKey, m_strModel);
				MainActivity.SetVehicleType(mVehicleKey, m_strType);
				
				// Only the vehicle currently in use needs reloading for the new description to
				// take effect.
				if (MainActivity.GetCurrentVehicleKey() == mVehicleKey)
				{
					// 100: reload the current vehicle
					MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_SELECT_VEHICLE, new Object [] { new Integer(mVehicleKey) });
				}
				finish();
			}
		}
		else if (view.getId() == com.telnero.DashCommand.R.id.vehicle_desc_cancel)
		{
			finish();
		}
	}
	public void onItemClick(AdapterView<?> l,View v, int position, long id)
	{
		// The tapped position decides which list launchEditDescriptionActivity shows; all four
		// current values are sent with the request.
		mEditingRow = position;
		// 104: request the value lists; the answer comes back through launchEditDescriptionActivity
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_GET_YEAR_MAKE_MODEL_LIST, new Object [] { new String(m_strYear), new String(m_strMake), new String(m_strModel), new String(m_strType) });
	}
	/**
	 * Chooses the list, current value and request code from mEditingRow; for example, tapping row
	 * 1 shows makes with m_strMake preselected and uses ACTION_CHOOSE_MAKE (2) as both request
	 * code and subclass.
	 */
	public void launchEditDescriptionActivity(String [] years, String [] makes, String [] models, String [] types)
	{
		String selectedValue;
		int actionCode;
		final String [] values;
		
		if (mEditingRow == POSITION_YEAR)
		{
			selectedValue = m_strYear;
			values = years;
			actionCode = ACTION_CHOOSE_YEAR;
		}
		else if (mEditingRow == POSITION_MAKE)
		{
			selectedValue = m_strMake;
			values = makes;
			actionCode = ACTION_CHOOSE_MAKE;
		}
		else if (mEditingRow == POSITION_MODEL)
		{
			selectedValue = m_strModel;
			values = models;
			actionCode = ACTION_CHOOSE_MODEL;
		}
		else if (mEditingRow == POSITION_TYPE)
		{
			selectedValue = m_strType;
			values = types;
			actionCode =  ACTION_CHOOSE_TYPE;
		}
		else
		{
			// A row outside 0 to 3 logs and opens nothing.
			Log.v("PPE", "Error: Bad value for launchEditDescriptionActivity");
			return;
		}
		Intent intent = new Intent(this, VehicleDescEditActivity.class);
		intent.putExtra("subclass", actionCode);
		intent.putExtra("selectedValue", selectedValue);
		intent.putExtra("values", values);
		startActivityForResult(intent, actionCode);
	}
	public void VehicleAddedCallback(Integer key)
	{
		// Stores defaults of 3.0 l engine displacement and gasoline fuel before the editor opens,
		// so it has a value to show.
		mVehicleKey = (int) key;
		MainActivity.SetVehicleSetting(mVehicleKey, "Engine displacement", "l", "3.0");
		MainActivity.SetVehicleSetting(mVehicleKey, "Fuel type", "", "Gasoline");
		mAddVehiclePhase = PHASE_ADD_ENGINE_DISPLACEMENT;
		LaunchEngineDisplacementActivity();
	}
	private void LaunchEngineDisplacementActivity()
	{
		// Index 0 of the returned setting is passed as the value and index 1 as the units.
		String [] setting = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Engine displacement");
		Intent intent = new Intent(this, VehicleEditFieldActivity.class);
		intent.putExtra("key", mVehicleKey);
		intent.putExtra("value", setting[0]);
		intent.putExtra("units", setting[1]);
		// Numeric keyboard with a decimal point, so values such as 3.0 can be entered.
		intent.putExtra("keyboard", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		intent.putExtra("title", "Engine Displacement");
		intent.putExtra("setting", VehicleEditActivity.VM_ENGINE_DISPLACEMENT);
		startActivity(intent);
	}
	private void LaunchEditActivity()
	{
		Intent intent = new Intent(this, VehicleEditActivity.class);
		intent.putExtra("vehicleKey", mVehicleKey);
		startActivity(intent);
		// Finishing here means going back from the vehicle editor does not return to this
		// description screen.
		finish();
	}
	private String [] convertJSONArrayToStringArray(JSONArray arr)
	{
		String [] stringArray = new String[arr.length()];
		for (int i=0; i<arr.length(); i++)
		{
			try
			{
				stringArray[i] = arr.getString(i);
			}
			catch (JSONException e)
			{
				Log.v("PPE", "ERROR: Found a bad array value");
			}
		}
		return stringArray;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker leaves every field unchanged and skips the redraw.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == ACTION_CHOOSE_YEAR)
		{
			m_strYear = intent.getStringExtra("value");
		}
		else if (requestCode == ACTION_CHOOSE_MAKE)
			m_strMake = intent.getStringExtra("value");
		else if (requestCode == ACTION_CHOOSE_MODEL)
			m_strModel = intent.getStringExtra("value");
		else if (requestCode == ACTION_CHOOSE_TYPE)
			m_strType = intent.getStringExtra("value");
		// Redraws the rows so the chosen value appears in its row.
		Layout();
	}
}
