/*
 * Shows a list of vehicles that have data logs, led by an "All vehicles" row, and opens the log
 * list for the tapped row. onCreate reads the optional calling_activity extra and wires up the
 * list. onResume rebuilds the rows from MainActivity each time the screen comes back, filling
 * vehicleKeys in row order. onItemClick maps the tapped row back to a key through that array and
 * passes the key and the calling activity on to DataLogsVehicleLogsActivity.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DataLogsVehiclesActivity extends PPE_Activity implements AdapterView.OnItemClickListener {
	PListAdapter adapter = null;
	/**
	 * Vehicle keys in display order, offset by one from the rows because row 0 is the all-vehicles
	 * row; refilled on every resume.
	 */
	int[] vehicleKeys = null;
	String m_callingActivity = null;
	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Intent i = getIntent();
    	Bundle b = i.getExtras();
		if(b!=null)
		{
			m_callingActivity = b.getString("calling_activity");
		}
		
    	setContentView(R.layout.list_plain);
    	ListView listView = (ListView)findViewById(R.id.list);
        adapter = new PListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    	
    	if(MainActivity.USE_CARBON_BACKGROUND)
    		listView.setBackgroundResource(R.drawable.background_portrait_carbon);
    }
    
	public void onResume() {
		super.onResume();

		adapter.Clear();
		// Key -1 stands for all vehicles, so this counts every log file; only the count is shown
		// in the label.
		int n = MainActivity.GetVehicleLogFileKeyList(-1).length;
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "All vehicles (" + n + ")"));
		vehicleKeys = MainActivity.GetVehicleKeyList();
		for(int vehicleKey : vehicleKeys) {
			String label = MainActivity.GetVehicleYear(vehicleKey) + " " +
					MainActivity.GetVehicleMake(vehicleKey) + " " +
					MainActivity.GetVehicleModel(vehicleKey) + " (" +
					MainActivity.GetVehicleLogFileKeyList(vehicleKey).length + ")";
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, label));
		}
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Row 0 is "All vehicles", identified by key -1
		int vehicleKey = (position == 0) ? -1 : vehicleKeys[position - 1];
		Intent intent = new Intent(this, DataLogsVehicleLogsActivity.class);
		intent.putExtra("vehicleKey", vehicleKey);
		intent.putExtra("calling_activity",m_callingActivity);
		startActivity(intent);
	}
}
