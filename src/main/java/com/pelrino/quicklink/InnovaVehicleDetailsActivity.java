/*
 * Displays a vehicle's VIN, make, year, model and engine type, passed in as intent extras, as a
 * read-only list with Confirm and Cancel buttons. The result is preset to RESULT_CANCELED in
 * onCreate, so Cancel and the back button both report cancel, while Confirm replaces it with
 * RESULT_OK before finishing.
 */
package com.pelrino.quicklink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telnero.DashCommand.PListAdapter;
import com.telnero.DashCommand.PListItem;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;

// ------------------------------------------
public class InnovaVehicleDetailsActivity extends PPE_Activity implements View.OnClickListener
// ------------------------------------------
{
	/**
	 * Defaults to empty, but a missing extra key overwrites it with null, because Bundle.getString
	 * returns null for absent keys.
	 */
	private String m_VIN = "";
	private String m_model = "";
	private String m_year = "";
	private String m_make = "";
	private String m_engineType = "";

	PListAdapter m_adapter = null;

	// ------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	// ------------------------------------------
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			setTitle(extras.getString("title"));
			m_VIN = extras.getString("vin");
			m_model = extras.getString("model");
			m_year = extras.getString("year");
			m_make = extras.getString("make");
			m_engineType = extras.getString("engineType");
		}

		// set layout
		setContentView(R.layout.list_with_two_button_footer);
		
		// get handle to the screen components
		ListView list = (ListView) findViewById(R.id.list);
		m_adapter = new PListAdapter(this);
		list.setAdapter(m_adapter);

    	Button confirmButton = (Button) findViewById(R.id.footer_button1);
    	Button cancelButton = (Button) findViewById(R.id.footer_button2);

    	// set labels for buttons
    	confirmButton.setText("Confirm");
    	cancelButton.setText("Cancel");

    	// set listener for both buttons
    	confirmButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	
    	// setup result code
   		Intent resultIntent = new Intent();
   		
   		// The default result is set up front, so leaving by any route other than Confirm reads as
   		// cancelled to the caller.
   		setResult(RESULT_CANCELED, resultIntent);
	}

	// ------------------------------------------
	@Override
	protected void onResume()
	// ------------------------------------------
	{
		super.onResume();

		// The list is rebuilt on every resume; layout clears the adapter first so rows are not
		// duplicated.
		layout();
	}

	// ------------------------------------------
	@Override
	protected void onPause()
	// ------------------------------------------
	{
		super.onPause();

        // Clears the shared client's delegate and display activity only when this screen is
        // closing.
        if (isFinishing())
        {
        	InnovaAccountClient.sharedInstance().setDelegate(null);
    		InnovaAccountClient.sharedInstance().setDisplayActivity(null);
        }
	}

	// ------------------------------------------
	private void layout()
	// ------------------------------------------
	{
		m_adapter.Clear();

		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "VIN", m_VIN));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Make", m_make));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Year", m_year));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Model", m_model));
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL, "Engine Type", m_engineType));
		
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
   		if (v.getId() == R.id.footer_button1)
    	{
   			Intent resultIntent = new Intent();
   			
   			// Returns an empty result intent, so the caller only learns that the shown values were
   			// accepted.
   			setResult(RESULT_OK, resultIntent);
    		finish();
    	}
    	else if (v.getId() == R.id.footer_button2)
    	{
    		finish();
    	}	
	}
}
