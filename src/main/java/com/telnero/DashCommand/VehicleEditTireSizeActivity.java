/*
 * Edits a tire size in the form width/profileRdiameter as three separate fields. onCreate splits
 * the stored value into the fields, getTireSizeString joins them back, Save stores the result
 * through MainActivity.SetVehicleSetting, and onBackPressed asks whether to save when the joined
 * text differs from the original.
 */
package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class VehicleEditTireSizeActivity extends PPE_Activity implements View.OnClickListener {
	private int m_key = -1;
	private String m_strTireSize = null;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_edit_tire_size);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_key = extras.getInt("key");
			m_strTireSize = extras.getString("value");
		}
		
		((Button) findViewById(R.id.vehicle_edit_field_save)).setOnClickListener(this);
		((Button) findViewById(R.id.vehicle_edit_field_cancel)).setOnClickListener(this);
		((TextView)findViewById(R.id.text_slash)).setText("/");
		((TextView)findViewById(R.id.text_r)).setText("R");
		
		// Splits on either "/" or "R", so "205/55R16" becomes 205, 55 and 16; a value that does
		// not yield exactly three parts leaves all the fields empty.
		String[] segments = m_strTireSize.split("[/R]");
		if (segments.length == 3) {
			((EditText) findViewById(R.id.edit_width)).setText(segments[0]);
			((EditText) findViewById(R.id.edit_profile)).setText(segments[1]);
			((EditText) findViewById(R.id.edit_diameter)).setText(segments[2]);
		}
	}
	
	private String getTireSizeString() {
		String strWidth = ((EditText) findViewById(R.id.edit_width)).getText().toString().trim();
		String strProfile = ((EditText) findViewById(R.id.edit_profile)).getText().toString().trim();
		String strDiameter = ((EditText) findViewById(R.id.edit_diameter)).getText().toString().trim();
		// If any of the three parts is blank, the size is treated as empty, so a partly filled
		// entry saves as an empty setting.
		if (strWidth.equals("") || strProfile.equals("") || strDiameter.equals("")){
			return "";
		}
		
		return strWidth + "/" + strProfile + "R" + strDiameter;
	}

	/**
	 * Never rejects input, so save and the yes answer always close the screen.
	 */
	private boolean Save() {
		String _ret = getTireSizeString();
		MainActivity.SetVehicleSetting(m_key,"Tire size specification", "", _ret);
		return true;
	}
	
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

		String strTireSize = getTireSizeString();
		// Any difference from the value the screen opened with prompts the user; matching text
		// closes directly.
		if (!m_strTireSize.equals(strTireSize)) {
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
			}

			).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			}).setTitle("").create().show();
		} else {
			finish();
		}
	}
}
