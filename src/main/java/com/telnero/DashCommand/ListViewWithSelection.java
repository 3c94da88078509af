/*
 * Shows a single-choice list built from the string array passed in the launching intent, marks the
 * row equal to the passed current value, and returns the chosen row's position before closing.
 * onCreate reads the extras, and AddListItems turns them into radio rows. Both row clicks and
 * radio-button changes end in positionSelected, which sets the result and finishes.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

//A list view that also contains checked/radio icons, and returns the result to the parent activity

public class ListViewWithSelection  extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{
	
	private ListView listView = null;

	String selectedValue = null;
	private String [] values = null;
    
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_plain);
         
        // Without extras, values and selectedValue stay null, so AddListItems logs an error and
        // leaves the list empty.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	values = extras.getStringArray("values");
        	selectedValue  = extras.getString("selectedValue");
        	String title = extras.getString("title");
        	if(null != title) {
        		setTitle(title);
        	}
        }
        
        listView =  (ListView) findViewById(R.id.list);
        
        PListAdapter adapter = new PListAdapter(this);
        adapter.SetOnCheckedChangeListener(this);
        
        if(MainActivity.USE_CARBON_BACKGROUND)
        {
        	//Carbon fiber background
	        listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }        
        
        AddListItems(adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    }
	
	private void AddListItems(PListAdapter adapter) {
		
		// Both inputs are required, because the loop calls selectedValue.equals and indexes
		// values; if either is missing, the adapter gets no rows.
		if((null == values) || (null == selectedValue)) {
			Log.v("PPE", "Error: No values or selectedValue not set in ListViewWithSelection");
			return;
		}
		
		for(int i = 0; i < values.length; i++) {
			// Every entry equal to selectedValue is marked checked, so duplicate strings in values
			// produce more than one checked row.
			PListItem item = new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, values[i], selectedValue.equals(values[i]));
			adapter.addItem(item);
		}		
	}
	
	private void SetResult(int which) {
		Intent intent = new Intent();
		// Returns the int position, not the string, under the key "SelectedValue" with a capital
		// S, which differs from the "selectedValue" input key. For example, with values
		// {"A","B","C"}, tapping B returns 1.
		intent.putExtra("SelectedValue", which);
		setResult(RESULT_OK, intent);
		
	}

	/**
	 * Called when clicking on a row
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		positionSelected(position);
	}
	
	/** 
	 * Called when clicking on the check box
	 */	
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The callback learns which row changed only from the button's tag, which is read as the
		// row position and must therefore hold an Integer.
		positionSelected((Integer) view.getTag());
	}
	
	private void positionSelected(int which) {		 
		// The result is set before finish() so that it is in place when the activity closes and
		// the result goes back to the caller.
		SetResult(which);
		((PListAdapter)listView.getAdapter()).RadioSelected(which); //Make sure the radio button becomes checked
		finish();
		
	}
	
	
}
