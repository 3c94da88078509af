/*
 * Lists four OBD-II communication settings for one vehicle. Three are numbers edited on a separate
 * screen, and the Mode $09 switch is a checkbox saved the moment it changes. onResume reads all
 * four values through MainActivity and rebuilds the list, so edits made in
 * VehicleEditFieldActivity appear on return. Row positions double as the checkbox tag and adapter
 * index, so they must match the addItem order in LayoutScreen.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class VehicleManagerObdiiSettingsActivity extends PPE_Activity implements
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
	
	/**
	 * These are list positions in LayoutScreen's order. Row 2 is the checkbox row, and onItemClick
	 * treats it differently from the three number rows.
	 */
	public static final int ISOKWP_KEEP_ALIVE_ROW = 0;
	public static final int OBDII_RESPONSE_TIMEOUT_ROW = 1;
	public static final int DISABLE_MODE_09_ROW = 2;
	public static final int MINIMUM_VEHICLE_BUS_IDLE_TIME_ROW = 3;
	
	/**
	 * These are cached values from the last onResume. onItemClick passes them to the editor as
	 * starting text.
	 */
	private int mVehicleKey = 0;
	private PListAdapter m_adapter = null;
	private int isokwpKeepAlive = 0;
	private int obdiiResponseTimeout = 0;
	private boolean disableMode09 = false;
	private int minimumVehicleBusIdleTime = 0;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_plain);
        
        // Get the intent and extract needed data.
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras(); 
        
        if (extras != null) {
        	mVehicleKey = extras.getInt("vehicleKey");
        }

    	ListView listview = (ListView) this.findViewById(R.id.list);
    	m_adapter = new PListAdapter(this);
    	m_adapter.SetOnCheckedChangeListener(this);
    	
    	// The carbon background is applied only when the native label-type query returns 3.
    	if (((Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null)) == 3) {
    		listview.setBackgroundResource(R.drawable.background_portrait_carbon);
    	}
    	listview.setAdapter(m_adapter);
    	listview.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Re-reading on every resume keeps the cached fields and rows current after an editor
    	// closes.
    	ReadValuesFromDatabase();
		LayoutScreen();
    }
    
    private void ReadValuesFromDatabase()
    {
    	isokwpKeepAlive = MainActivity.GetVehicleIsoKwpKeepAliveInterval(mVehicleKey);
		obdiiResponseTimeout = MainActivity.GetVehicleObdiiResponseTimeout(mVehicleKey);
		disableMode09 = MainActivity.GetVehicleDisableMode09Support(mVehicleKey);
		minimumVehicleBusIdleTime = MainActivity.GetVehicleMinimumBusIdleTime(mVehicleKey);
    }
    
    private void LayoutScreen()
    {
    	m_adapter.Clear();
    	
		// The int values are shown as text, so a timeout of 200 displays as "200". These rows pass
		// an empty hint.
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "ISO/KWP Keep Alive Interval (milliseconds)", isokwpKeepAlive + "", ""));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "OBD-II Response Timeout (milliseconds)", obdiiResponseTimeout + "", ""));
		// The checkbox starts from the stored Mode $09 flag.
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Disable OBD-II Mode $09 Support", disableMode09));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Minimum Bus Idle Time", minimumVehicleBusIdleTime + "", ""));
    	
		m_adapter.notifyDataSetChanged();
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is read as the row position boxed as an Integer, and it is also used below as
		// the adapter item index.
		int id = (Integer)buttonView.getTag();
		
		switch (id) {
		case DISABLE_MODE_09_ROW:
			// The change is saved at once. Writing it into the list item as well keeps the row's
			// stored state matching the box without a full re-layout.
			MainActivity.SetVehicleDisableMode09Support(mVehicleKey, isChecked);
			((PListItem)m_adapter.getItem(id)).checked = isChecked;
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the checkbox row flips the box in that row's view instead of saving here, which
		// leaves the saving to onCheckedChanged.
		if (position == DISABLE_MODE_09_ROW) {
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.label_checkbox_check);
			checkbox.setChecked(!checkbox.isChecked());
		} else {
			Intent startIntent = new Intent(this, VehicleEditFieldActivity.class);
				
			startIntent.putExtra("key", mVehicleKey);
			
			switch (position) {
			case(ISOKWP_KEEP_ALIVE_ROW):
				// Every number row opens the generic editor with the value as text, empty units
				// and an integer keyboard. A keep-alive of 1000 is sent as "1000".
				startIntent.putExtra("value", isokwpKeepAlive + "");
				startIntent.putExtra("units", "");
				startIntent.putExtra("keyboard", InputType.TYPE_CLASS_NUMBER);
				startIntent.putExtra("title", "ISO/KWP Keep Alive Interval (milliseconds)");
				startIntent.putExtra("setting", VehicleEditActivity.VM_ISOKWP_KEEP_ALIVE);
				break;
				
			case(OBDII_RESPONSE_TIMEOUT_ROW):
				startIntent.putExtra("value", obdiiResponseTimeout + "");
				startIntent.putExtra("units", "");
				startIntent.putExtra("keyboard", InputType.TYPE_CLASS_NUMBER);
				startIntent.putExtra("title", "OBD-II Response Timeout (milliseconds)");
				startIntent.putExtra("setting", VehicleEditActivity.VM_OBDII_RESPONSE_TIMEOUT);
				break;
				
			case(MINIMUM_VEHICLE_BUS_IDLE_TIME_ROW):
				startIntent.putExtra("value", minimumVehicleBusIdleTime + "");
				startIntent.putExtra("units", "");
				startIntent.putExtra("keyboard", InputType.TYPE_CLASS_NUMBER);
				startIntent.putExtra("title", "Minimum Bus Idle Time");
				startIntent.putExtra("setting", VehicleEditActivity.VM_MINIMUM_VEHICLE_BUS_IDLE_TIME);
				break;
			}
			
			startActivity(startIntent);
		}
	}
}
