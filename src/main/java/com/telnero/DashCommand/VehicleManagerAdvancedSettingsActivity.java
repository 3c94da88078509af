/*
 * Shows one vehicle's advanced settings as a 17-row list and opens an editor for the row the user
 * taps. onCreate reads the vehicle key and wires up the list. Each onResume fetches every setting
 * through MainActivity.GetFirstVehicleSetting and then rebuilds the rows, so a value changed in an
 * editor shows up when this screen returns. onItemClick picks the editor class and fills its
 * extras from the arrays fetched on the last resume. The row constants, the order of addItem calls
 * in LayoutScreen and the cases in onItemClick must all agree.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class VehicleManagerAdvancedSettingsActivity extends PPE_Activity implements
        AdapterView.OnItemClickListener {
	
	/**
	 * Each constant is the list position of a row as LayoutScreen adds it, and onItemClick
	 * switches on that position. Brake specific fuel consumption is added second, after fuel tank
	 * capacity, so it is 1 rather than sitting with the other fuel rows. Adding or moving a row
	 * means renumbering these constants to match.
	 */
	public final static int FUEL_TANK_CAPACITY_ROW = 0;
	public final static int BRAKE_SPECIFIC_FUEL_CONSUMPTION_ROW = 1;
	public final static int VOLUMETRIC_EFFICIENCY_ROW = 2;
	public final static int MAF_PID_ROW = 3;
	public final static int MAP_PID_ROW = 4;
	public final static int LAMBDA_ACTUAL_PID_ROW = 5;
	public final static int LAMBDA_COMMANDED_PID_ROW = 6;
	public static final int TIRE_SIZE_SPECIFICATION_ROW = 7;
	public static final int FINAL_DRIVE_RATIOS_ROW = 8;
	public static final int CURB_WEIGHT_ROW = 9;
	public static final int ADDITIONAL_WEIGHT_ROW = 10;
	public static final int DRAG_COEFFICIENT_ROW = 11;
	public static final int FRONTAL_AREA_ROW = 12;
	public static final int MAXIMUM_ENGINE_SPEED_ROW = 13;
	public static final int MINIMUM_ENGINE_SPEED_ROW = 14;
	public static final int SHIFT_POINT_ROW = 15;
	public static final int SPEED_CORRECTION_ROW = 16;
	
	/**
	 * The vehicle whose settings are shown. It comes from the "vehicleKey" extra, stays 0 when the
	 * intent has no extras, and is passed on to every editor as "key".
	 */
	private int mVehicleKey = 0;
	private PListAdapter m_adapter = null;
	/**
	 * Each array holds a value at [0] and a unit at [1], as read by GetSettingString and
	 * onItemClick, so each must have at least two elements. All stay null until the first onResume
	 * fills them.
	 */
	private String[] fuelTankCapacity = null;
	private String[] volumetricEfficiency = null;
	private String[] mafPID = null;
	private String[] mapPID = null;
	private String[] lambdaActualPID = null;
	private String[] lambdaCommandedPID = null;
	private String[] tireSizeSpecification = null;
	private String[] finalDriveRatios = null;
	/**
	 * The axle ratio has no row of its own. Its [0] only travels to the final drive ratios editor
	 * as the "axle" extra.
	 */
	private String[] axleRatio = null;
	private String[] curbWeight = null;
	private String[] additionalWeight = null;
	private String[] dragCoefficient = null;
	private String[] frontalArea = null;
	private String[] maximumEngineSpeed = null;
	private String[] minimumEngineSpeed = null;
	private String[] shiftPoint = null;
	private String[] speedCorrection = null;
	private String[] brakeSpecificFuelConsumption = null;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_plain);
        
        // Get the intent and extract needed data.
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras(); 
        
        if (extras != null) {
        	// Bundle.getInt returns 0 when the key is missing, so a bundle without "vehicleKey"
        	// also leaves the key at 0.
        	mVehicleKey = extras.getInt("vehicleKey");
        }

    	ListView listview = (ListView) findViewById(R.id.list);
    	m_adapter = new PListAdapter(this);
    	
    	// This is a compile-time switch in MainActivity, whereas the OBD-II settings screen
    	// decides the same background through a JNI label-type query.
    	if (MainActivity.USE_CARBON_BACKGROUND) {
    		listview.setBackgroundResource(R.drawable.background_portrait_carbon);
    	}
    	listview.setAdapter(m_adapter);
    	listview.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		
    	// The read must come before the layout because LayoutScreen formats the arrays. Doing both
    	// here, not in onCreate, refreshes the rows each time an editor closes.
    	ReadValuesFromDatabase();
		LayoutScreen();
    }
    
    private void ReadValuesFromDatabase()
    {
		// Each lookup is keyed by the vehicle and a setting name string, and the result's meaning
		// comes from the field it is stored in. The "Vehicle speed correction factor" name feeds
		// the row labelled "Speed correction".
		fuelTankCapacity = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Fuel tank capacity");
		volumetricEfficiency = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Volumetric efficiency");
		mafPID = MainActivity.GetFirstVehicleSetting(mVehicleKey, "MAF PID");
		mapPID = MainActivity.GetFirstVehicleSetting(mVehicleKey, "MAP PID");
		lambdaActualPID = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Lambda (actual) PID");
		lambdaCommandedPID = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Lambda (commanded) PID");
		tireSizeSpecification = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Tire size specification");
		finalDriveRatios = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Final drive ratios");
		axleRatio = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Axle ratio");
		curbWeight =	MainActivity.GetFirstVehicleSetting(mVehicleKey, "Curb weight");
		additionalWeight = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Additional weight");
		dragCoefficient = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Drag coefficient");
		frontalArea = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Frontal area");
		maximumEngineSpeed = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Maximum engine speed");
		minimumEngineSpeed = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Minimum engine speed");
		shiftPoint = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Shift point");
		speedCorrection = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Vehicle speed correction factor");
		brakeSpecificFuelConsumption = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Brake specific fuel consumption");
    }
    
    private void LayoutScreen()
    {
    	// Clearing first stops each resume from appending a second set of rows. Adding them back
    	// in exact row-constant order keeps positions aligned with onItemClick.
    	m_adapter.Clear();
    	// The last argument is the hint text, which here always repeats the label. A few labels
    	// come from string resources and the rest are literal text.
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, getString(R.string.newvehicle_fuel), GetSettingString(fuelTankCapacity), getString(R.string.newvehicle_fuel)));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Brake specific fuel consumption", GetSettingString(brakeSpecificFuelConsumption), "Brake specific fuel consumption"));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, getString(R.string.newvehicle_volume), GetSettingString(volumetricEfficiency), getString(R.string.newvehicle_volume)));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, getString(R.string.newvehicle_maf), GetSettingString(mafPID), getString(R.string.newvehicle_maf)));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "MAP PID", GetSettingString(mapPID), "MAP PID"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Lambda (actual) PID", GetSettingString(lambdaActualPID), "Lambda (actual) PID"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Lambda (commanded) PID", GetSettingString(lambdaCommandedPID), "Lambda (commanded) PID"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Tire size specification", GetSettingString(tireSizeSpecification), "Tire size specification"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Final drive ratios", GetSettingString(finalDriveRatios), "Final drive ratios"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Curb weight", GetSettingString(curbWeight), "Curb weight"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Additional weight", GetSettingString(additionalWeight), "Additional weight"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Drag coefficients", GetSettingString(dragCoefficient), "Drag coefficients"));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Frontal area", GetSettingString(frontalArea), "Frontal area"));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Maximum engine speed", GetSettingString(maximumEngineSpeed), "Maximum engine speed"));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Minimum engine speed", GetSettingString(minimumEngineSpeed), "Minimum engine speed"));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Shift point", GetSettingString(shiftPoint), "Shift point"));
    	m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Speed correction", GetSettingString(speedCorrection), "Speed Correction"));
    	
		// Without this notification the ListView keeps drawing the rows it had before Clear.
		m_adapter.notifyDataSetChanged();
    }
    
    private String GetSettingString(String[] setting)
    {
    	// Joins the value and unit with a space, then trims so that a missing part leaves no stray
    	// space. For example, {"15", "gal"} gives "15 gal", {"0.85", ""} gives "0.85", and {"",
    	// ""} gives an empty sublabel.
    	return (setting[0] + " " + setting[1]).trim();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent startIntent;
		
		// The first switch only chooses which editor class to open. Tire size and final drive
		// ratios have dedicated screens, and every other row shares the generic field editor.
		switch (position) {
		case TIRE_SIZE_SPECIFICATION_ROW:
			startIntent = new Intent(this, VehicleEditTireSizeActivity.class);
			break;
		case FINAL_DRIVE_RATIOS_ROW:
			startIntent = new Intent(this, VehicleEditFinalDriveRatiosActivity.class);
			break;
		default:
			startIntent = new Intent(this, VehicleEditFieldActivity.class);
			break;
		}

		// Every editor, whichever class it is, receives the vehicle key under "key".
		startIntent.putExtra("key", mVehicleKey);

		// Decimal input goes to fractional quantities such as capacity, drag coefficient, frontal
		// area and speed correction. Plain integer input goes to volumetric efficiency, weights,
		// engine speeds and shift point.
		final int decimalKeyboard = InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		final int integerKeyboard = InputType.TYPE_CLASS_NUMBER;
		// PIDs are entered as text, e.g. "$10".
		final int numericKeyboard = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS;

		// The second switch fills the extras for the chosen row. Most rows send value, units,
		// keyboard, title and a VehicleEditActivity setting id that tells the editor which field
		// it changes.
		switch (position) 
		{
			case(FUEL_TANK_CAPACITY_ROW): 
				startIntent.putExtra("value",
						fuelTankCapacity[0]);
				startIntent.putExtra("units",
						fuelTankCapacity[1]);
				startIntent.putExtra("keyboard", decimalKeyboard);
				startIntent.putExtra("title", "Fuel Tank Capacity");
				startIntent.putExtra("setting", VehicleEditActivity.VM_FUEL_TANK_CAPACITY);
				break;
	
			case(BRAKE_SPECIFIC_FUEL_CONSUMPTION_ROW): 
				startIntent.putExtra("value",
						brakeSpecificFuelConsumption[0]);
				startIntent.putExtra("units",
						brakeSpecificFuelConsumption[1]);
				startIntent.putExtra("keyboard", decimalKeyboard);
				startIntent.putExtra("title", "Brake Specific Fuel Consumption");
				startIntent.putExtra("setting", VehicleEditActivity.VM_BRAKE_SPECIFIC_FUEL_CONSUMPTION);
				break;

			case (VOLUMETRIC_EFFICIENCY_ROW):
				startIntent.putExtra("value", volumetricEfficiency[0]);
				startIntent.putExtra("units", volumetricEfficiency[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Volumetric Efficiency");
				startIntent.putExtra("setting", VehicleEditActivity.VM_VOLUMETRIC_EFFICIENCY);
				break;		

			case (MAF_PID_ROW):
				startIntent.putExtra("value", mafPID[0]);
				startIntent.putExtra("units", mafPID[1]);
				// The text keyboard chosen above is used for all four PID rows and for the final
				// drive ratios row.
				startIntent.putExtra("keyboard", numericKeyboard);
				startIntent.putExtra("title", "MAF PID");
				startIntent.putExtra("setting", VehicleEditActivity.VM_MAF_PID);
				break;		

			case (MAP_PID_ROW):
				startIntent.putExtra("value", mapPID[0]);
				startIntent.putExtra("units", mapPID[1]);
				startIntent.putExtra("keyboard", numericKeyboard);
				startIntent.putExtra("title", "MAP PID");
				startIntent.putExtra("setting", VehicleEditActivity.VM_MAP_PID);
				break;		

			case (LAMBDA_ACTUAL_PID_ROW):
				startIntent.putExtra("value", lambdaActualPID[0]);
				startIntent.putExtra("units", lambdaActualPID[1]);
				startIntent.putExtra("keyboard", numericKeyboard);
				startIntent.putExtra("title", "Lambda (Actual) PID");
				startIntent.putExtra("setting", VehicleEditActivity.VM_LAMBDA_ACTUAL_PID);
				break;
								
			case (LAMBDA_COMMANDED_PID_ROW):
				startIntent.putExtra("value",
						lambdaCommandedPID[0]);
				startIntent.putExtra("units", lambdaCommandedPID[1]);
				startIntent.putExtra("keyboard", numericKeyboard);
				startIntent.putExtra("title", "Lambda (Commanded) PID");
				startIntent.putExtra("setting",
						VehicleEditActivity.VM_LAMBDA_COMMANDED_PID);
				break;		

			// The tire size editor gets only the current value, with no units, keyboard, title or
			// setting id.
			case (TIRE_SIZE_SPECIFICATION_ROW):
				startIntent.putExtra("value", tireSizeSpecification[0]);
				break;

			case (FINAL_DRIVE_RATIOS_ROW):
				startIntent.putExtra("value", finalDriveRatios[0]);
				startIntent.putExtra("units", finalDriveRatios[1]);
				// Final drive ratios also carry the separately fetched axle ratio, so that one
				// screen shows both.
				startIntent.putExtra("axle", axleRatio[0]);
				startIntent.putExtra("keyboard", numericKeyboard);
				startIntent.putExtra("title", "Final Drive Ratios");
				startIntent.putExtra("setting", VehicleEditActivity.VM_FINAL_DRIVE_RATIOS);
				break;
			
			case (CURB_WEIGHT_ROW):
				startIntent.putExtra("value", curbWeight[0]);
				startIntent.putExtra("units", curbWeight[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Curb Weight");
				startIntent.putExtra("setting", VehicleEditActivity.VM_CURB_WEIGHT);
				break;		
			
			case (ADDITIONAL_WEIGHT_ROW):
				startIntent.putExtra("value", additionalWeight[0]);
				startIntent.putExtra("units", additionalWeight[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Additional Weight");
				startIntent.putExtra("setting", VehicleEditActivity.VM_ADDITIONAL_WEIGHT);
				break;		
			
			case (DRAG_COEFFICIENT_ROW):
				startIntent.putExtra("value", dragCoefficient[0]);
				startIntent.putExtra("units", dragCoefficient[1]);
				startIntent.putExtra("keyboard", decimalKeyboard);
				startIntent.putExtra("title", "Drag Coefficient");
				startIntent.putExtra("setting", VehicleEditActivity.VM_DRAG_COEFFICIENT);
				break;		
			
			case (FRONTAL_AREA_ROW):
				startIntent.putExtra("value", frontalArea[0]);
				startIntent.putExtra("units", frontalArea[1]);
				startIntent.putExtra("keyboard", decimalKeyboard);
				startIntent.putExtra("title", "Frontal Area");
				startIntent.putExtra("setting", VehicleEditActivity.VM_FRONTAL_AREA);
				break;		
			
			case (MAXIMUM_ENGINE_SPEED_ROW):
				startIntent.putExtra("value", maximumEngineSpeed[0]);
				startIntent.putExtra("units", maximumEngineSpeed[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Max Engine Speed");
				startIntent.putExtra("setting", VehicleEditActivity.VM_MAXIMUM_ENGINE_SPEED);
				break;
				
			case (MINIMUM_ENGINE_SPEED_ROW):
				startIntent.putExtra("value", minimumEngineSpeed[0]);
				startIntent.putExtra("units", minimumEngineSpeed[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Min Engine Speed");
				startIntent.putExtra("setting", VehicleEditActivity.VM_MINIMUM_ENGINE_SPEED);
				break;
				
			case (SHIFT_POINT_ROW):
				startIntent.putExtra("value", shiftPoint[0]);
				startIntent.putExtra("units", shiftPoint[1]);
				startIntent.putExtra("keyboard", integerKeyboard);
				startIntent.putExtra("title", "Shift Point");
				startIntent.putExtra("setting", VehicleEditActivity.VM_SHIFT_POINT);
				break;
						
			case (SPEED_CORRECTION_ROW):
				startIntent.putExtra("value", speedCorrection[0]);
				startIntent.putExtra("units", speedCorrection[1]);
				startIntent.putExtra("keyboard", decimalKeyboard);
				startIntent.putExtra("title", "Speed Correction");
				startIntent.putExtra("setting", VehicleEditActivity.VM_SPEED_CORRECTION);
				break;
		}

		// The editor is started without expecting a result. The updated value is picked up by the
		// re-read in onResume instead.
		startActivity(startIntent);
	}
}
