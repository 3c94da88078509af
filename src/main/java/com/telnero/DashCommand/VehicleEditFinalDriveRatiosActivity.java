/*
 * Edits a vehicle's gear ratios and axle ratio, storing the ratios as one semicolon-separated
 * string of overall drive ratios, each gear multiplied by the axle ratio.
 * parseFinalDriveRatiosString splits the stored string and divides each part by the axle so the
 * seven fields show per-gear ratios; getFinalDriveRatiosString reverses this from the fields. Save
 * writes both settings through MainActivity.SetVehicleSetting, and onBackPressed compares the
 * rebuilt string with the original to decide whether to ask about saving.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class VehicleEditFinalDriveRatiosActivity extends PPE_Activity implements View.OnClickListener {
	private int mKey = -1;
	private String m_strFinalDriveRatios = "";
	private String m_strAxleRatio = "";
	/**
	 * Per-gear ratio text shown in the seven gear fields, always MAX_GEARS entries long after
	 * parsing, with "" for gears that have no value.
	 */
	private String[] m_strGearRatio = null;
	private final int MAX_GEARS = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_edit_final_drive_ratios);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mKey = extras.getInt("key");
			m_strFinalDriveRatios = extras.getString("value");
			m_strAxleRatio = extras.getString("axle");
		}
		
		// Must run before setupEditTexts, which reads all seven entries of m_strGearRatio.
		parseFinalDriveRatiosString(); // this method will populate m_strGearRatio[] array for easy manipulation.
		
		((Button)findViewById(R.id.vehicle_edit_field_save)).setOnClickListener(this);
		((Button)findViewById(R.id.vehicle_edit_field_cancel)).setOnClickListener(this);
		setupEditTexts();
		
	}

	private void setupEditTexts() {
		((EditText)findViewById(R.id.axle_edit)).setText(m_strAxleRatio);
		((EditText)findViewById(R.id.first_gear_edit)).setText(m_strGearRatio[0]);
		((EditText)findViewById(R.id.second_gear_edit)).setText(m_strGearRatio[1]);
		((EditText)findViewById(R.id.third_gear_edit)).setText(m_strGearRatio[2]);
		((EditText)findViewById(R.id.fourth_gear_edit)).setText(m_strGearRatio[3]);
		((EditText)findViewById(R.id.fifth_gear_edit)).setText(m_strGearRatio[4]);
		((EditText)findViewById(R.id.sixth_gear_edit)).setText(m_strGearRatio[5]);
		((EditText)findViewById(R.id.seventh_gear_edit)).setText(m_strGearRatio[6]);
	}

	// Convert a string into a double, if it is a number. Else it will return 0.
	private double convertRatioFromStringToDouble(String ratio){
		// Text that is empty or not a number gives 0, which callers either replace (for the axle)
		// or store as a 0.00 ratio.
		double dReturn = 0;
		try{
			dReturn = Double.parseDouble(ratio);
		}catch(NumberFormatException e){
			dReturn = 0;
		}
		return dReturn;
	}
	
	// Method to parse Final drive ratios String into individual gear ratios
	private void parseFinalDriveRatiosString() {
		String[] result;
		if (m_strFinalDriveRatios.equals("")) {
			result = new String[0];
		}
		else {
			result = m_strFinalDriveRatios.split(";");
		}
		
		double dAxle = convertRatioFromStringToDouble(m_strAxleRatio);
		// A missing, zero or negative axle ratio is treated as 1, so the stored values are shown
		// unchanged instead of being divided by zero.
		if(dAxle <=0)
			dAxle = 1;
		
		m_strGearRatio = new String[MAX_GEARS];
		for (int nGear = 0; nGear < MAX_GEARS; nGear++) {
			if(nGear >= result.length)
				m_strGearRatio[nGear] = "";
			else {
				// For example, a stored "12.30;7.50" with axle "4.10" shows 3.00 and 1.83 (7.50 /
				// 4.10 is about 1.829), and the remaining five fields are left empty.
				double dRatio = convertRatioFromStringToDouble(result[nGear]) / dAxle;
				m_strGearRatio[nGear] = String.format(Locale.US, "%.2f", dRatio); 
			}
		}
	}//parseFinalDriveRatiosString
	
	/**
	 * Rebuilds the stored form from the fields. When bCheckErrorCondition is true, it returns null
	 * and shows an alert if a gear is larger than the gear before it.
	 */
	private String getFinalDriveRatiosString(boolean bCheckErrorCondition){
		String strReturn = "";
		String strAxle = ((EditText)findViewById(R.id.axle_edit)).getText().toString();
		String[] input = new String[MAX_GEARS];
		input[0] = ((EditText)findViewById(R.id.first_gear_edit)).getText().toString().trim();
		input[1] = ((EditText)findViewById(R.id.second_gear_edit)).getText().toString().trim();
		input[2] = ((EditText)findViewById(R.id.third_gear_edit)).getText().toString().trim();
		input[3] = ((EditText)findViewById(R.id.fourth_gear_edit)).getText().toString().trim();
		input[4] = ((EditText)findViewById(R.id.fifth_gear_edit)).getText().toString().trim();
		input[5] = ((EditText)findViewById(R.id.sixth_gear_edit)).getText().toString().trim();
		input[6] = ((EditText)findViewById(R.id.seventh_gear_edit)).getText().toString().trim();
		double dAxle = convertRatioFromStringToDouble(strAxle);
		if(dAxle <=0)
			dAxle = 1;
		
		// Starting at the largest double means the first gear can never fail the ordering check;
		// equal neighbouring gears are also accepted.
		double dPrev = Double.MAX_VALUE;
		for (int i = 0; i < input.length; i++) {
			// The first empty gear field ends the list, so values typed in any later fields are
			// ignored.
			if (input[i].equalsIgnoreCase("")) {
				break;
			}
			
			if (i != 0) { 
				strReturn += ";"; // only add separator characters if there will be a proceeding value.
			}

			double dCurr = convertRatioFromStringToDouble(input[i]);
			
			if(bCheckErrorCondition && dCurr > dPrev){
				new AlertDialog.Builder(MainActivity.currentActivity)
				.setMessage("Gear " + (i+1) + " should be smaller than gear " + i)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setTitle("Error").create().show();
				return null;
			}
			// Multiplies back by the axle: 3.00 and 1.83 with axle 4.10 give "12.30;7.50" (1.83 *
			// 4.10 is about 7.503).
			strReturn += String.format(Locale.US, "%.2f", dCurr * dAxle);
			dPrev = dCurr;
		}
		return strReturn;
	}//getFinalDriveRatiosString
	
	private boolean Save() {
		String _ret = getFinalDriveRatiosString(true);
		if(_ret != null){
			MainActivity.SetVehicleSetting(mKey,"Final drive ratios", "", _ret );
			String strAxle = ((EditText)findViewById(R.id.axle_edit)).getText().toString();
			// When no gear ratios remain, the axle ratio is cleared too, so both settings become
			// empty together.
			if(_ret.equalsIgnoreCase("")){
				strAxle = "";
			}
			MainActivity.SetVehicleSetting(mKey,"Axle ratio", "", strAxle );
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vehicle_edit_field_save) {
			if (Save()) {
				finish();
			}
		} else if (v.getId() == R.id.vehicle_edit_field_cancel) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		
		// Checking is off here, so the comparison never triggers the ordering alert while the user
		// is leaving.
		String strFinalDrive = getFinalDriveRatiosString(false);
		String strAxle = ((EditText)findViewById(R.id.axle_edit)).getText().toString();
		boolean bDirty = (!m_strFinalDriveRatios.equals(strFinalDrive));
		bDirty = bDirty || !m_strAxleRatio.equals(strAxle);
		if (bDirty) {
			new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage(getString(R.string.save_your_changes))
			.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					if(Save()){
						finish();
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setTitle("").create().show();
		} else {
			finish();
		}
	}

}
