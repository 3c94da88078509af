/*
 * Shows four radio rows for the dashboard render scale under a help header and writes the picked
 * percentage to the native layer at once. The current value from MainActivity.JniCall checks the
 * matching row. Row clicks and radio toggles both call saveSelection and then move the check.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

public class SettingsDashboardResolutionActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String STR_HELP = "Lowering the resolution will increase performance and lower picture quality.";
	private final int ROW_100 = 1;
	private final int ROW_75 = 2;
	private final int ROW_50 = 3;
	private final int ROW_25 = 4;
	private ListView listView = null;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
	    {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_plain);
	    listView = (ListView) findViewById(R.id.list);
	    
	    PListAdapter mListAdapter =  new PListAdapter(this);
	    mListAdapter.SetOnCheckedChangeListener(this);
		 
	    if( MainActivity.USE_CARBON_BACKGROUND )
	    	listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		 
	    // Only 100, 75, 50 and 25 check a row; any other stored value leaves every row unchecked.
	    int currentResolution = (Integer) MainActivity.JniCall(JniCallObject.METHOD_GET_DASHBOARD_RESOLUTION, null);
    	mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER,STR_HELP));
    	mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,"100%", currentResolution==100));
    	mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,"75%", currentResolution==75));
    	mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,"50%", currentResolution==50));
    	mListAdapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO,"25%", currentResolution==25));
    	
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
    	saveSelection(position);    	
    	((PListAdapter) listView.getAdapter()).RadioSelected(position);
    }
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = (Integer) buttonView.getTag();
    	saveSelection(id);
    	
    	((PListAdapter) listView.getAdapter()).RadioSelected(id);
	}
    
    /**
     * Maps a row to a percent: row 2 gives 75, row 3 gives 50, row 4 gives 25, and any other row
     * gives 100. For row 3, the first test fails, the second passes and the else is skipped,
     * giving 50.
     */
    private void saveSelection(int id) {
    	int percent = 100;
    	
    	if(id == ROW_75) percent = 75;
    	if(id == ROW_50) percent = 50;
    	else if(id == ROW_25) percent = 25;
    	
    	MainActivity.JniCall(JniCallObject.METHOD_SET_DASHBOARD_RESOLUTION,
    		new Object[]{ percent } );
		
	}
}
