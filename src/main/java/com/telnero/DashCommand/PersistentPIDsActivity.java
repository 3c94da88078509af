/*
 * Shows and edits the mandatory PID list, which is stored through MainActivity's logging calls.
 * The screen is rebuilt from that list in LayoutActivity on every resume and after each delete. A
 * checkbox turns the feature on or off and shows or hides the list. Add sends the current PID ids
 * to AddPidActivity, and the returned selection goes to native code through JniCall. Delete uses
 * rows the user has marked by tapping, and removes them after a confirmation dialog.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class PersistentPIDsActivity extends PPE_Activity implements CompoundButton.OnCheckedChangeListener, 
	View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	private ListView listView = null;
	private PListAdapter adapter = null;
	/**
	 * Parsed PID list, kept parallel to the adapter rows: row i holds pInfo[i-1], because row 0 is
	 * the header.
	 */
	PidInfo[] pInfo = null;

	/**
	 * Number of checked PID rows. It drives the delete button label and whether the confirmation
	 * dialog appears.
	 */
	int markedCount=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.persistent_pids);
	}
	
	private final int ROW_FIRST_PID = 1;
	
	/**
	 * Builds a new adapter each time, so every row starts unchecked and earlier marks are dropped.
	 * markedCount is reset to match.
	 */
	private void LayoutActivity()
	{
		TextView labelText = (TextView)findViewById(R.id.label_checkbox_text);
		labelText.setText("Persistent PIDs");
		
		listView = (ListView)findViewById(R.id.pids_list_view);
		adapter = new PListAdapter(this);
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER,"Choose the PIDs to monitor..."));
		// The list is read again from MainActivity, so changes made by add or delete show up here.
		pInfo=PidInfo.PidInfoCreator(MainActivity.Logging_GetMandatoryPidList());
		for (int i=0;i<pInfo.length; i++)
		{
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_PID_CHECKBOX,pInfo[i].PID,pInfo[i].PID_name, false));
		}
		
		int style=(Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null);
    	if (style==3) // 3=Carbon
    	{
    		// Set Background picture
    		listView.setBackgroundResource(R.drawable.background_portrait_carbon);
    	}
    		listView.setAdapter(adapter);
    		listView.setOnItemClickListener(this);
    		CheckBox cb=(CheckBox)findViewById(R.id.label_checkbox_check);
    		
    		boolean check_pids=MainActivity.Logging_GetEnableMandatoryPids();
    		cb.setChecked(check_pids);
    		ShowMandatoryPIDs(check_pids);
    		
    	// Attached only after setChecked, so setting the initial state does not call
    	// onCheckedChanged and write the setting back.
    	cb.setOnCheckedChangeListener(this);

    	Button button = (Button)findViewById(R.id.persistent_pids_button_add);
    	button.setOnClickListener(this);
    	
    	button = (Button)findViewById(R.id.persistent_pids_button_delete);
    	button.setOnClickListener(this);
    	markedCount = 0;
    	setDeleteButtonText();
    	

  }
	
	@Override
	public void onResume() 
	{
		super.onResume();		
		LayoutActivity();
	}
	
	private void ShowMandatoryPIDs(boolean show)
	{
		if (show)
		{
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.persistent_pids_footer).setVisibility(View.VISIBLE);
		}
		else
		{
			listView.setVisibility(View.INVISIBLE);
			findViewById(R.id.persistent_pids_footer).setVisibility(View.INVISIBLE);
		}
		
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores the setting before changing visibility. The list is hidden rather than cleared.
		MainActivity.Logging_SetEnableMandatoryPids(isChecked);
		ShowMandatoryPIDs(isChecked);
	}
	
	  @Override
	    protected Dialog onCreateDialog(int id) {
	            if (id != DIALOG_DELETE)
	                return super.onCreateDialog(id);
	       
	            // The Cancel button has a null listener and only dismisses the dialog. OK is the
	            // negative button and goes to onClick(DialogInterface, int), which deletes.
	            return new AlertDialog.Builder(MainActivity.currentActivity)
	                .setMessage("Are you sure?")
	                .setPositiveButton("Cancel", null)
	                .setNegativeButton("OK", this)
	                .setTitle("Delete PIDs")
	                .create();
	    }

	private final int DIALOG_DELETE=1;

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.persistent_pids_button_add)
		{
	    	// Reads the stored list again and passes only the PID ids. The screen's pInfo field is
	    	// not used here.
	    	PidInfo[] pInfo=PidInfo.PidInfoCreator(MainActivity.Logging_GetMandatoryPidList());
			String[] pidList= new String[pInfo.length];
			for (int i=0;i<pInfo.length;i++)
			{
				pidList[i]=pInfo[i].PID;
			}

			Intent intent = new Intent(this, AddPidActivity.class);
			intent.putExtra("selectedPids", pidList);
			startActivityForResult(intent, RESULT_ADD_PIDS);
		}
		else if (view.getId()==R.id.persistent_pids_button_delete)
		{
			
			if (markedCount>0)
				showDialog(DIALOG_DELETE);				
		 else 
				MainActivity.globalMainActivity.ShowAlertCallback("", "Please select a pid to delete");
			
		}
			
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		// The header row is ignored, so only PID rows can be marked.
		PListItem pitem = (PListItem) adapter.getItem(position);
		if (pitem.getType()==PListAdapter.ITEM_TYPE_PID_CHECKBOX)
		{
			if (pitem.checked)
			{
				pitem.checked=false;
				markedCount--;
			}
			else
			{
				pitem.checked=true;
				markedCount++;
			}
			
			adapter.notifyDataSetChanged();
	    	setDeleteButtonText();

		}
		
	}

	/**
	 * Keeps the button label in step with markedCount, for example "Delete PIDs (3)".
	 */
	private void setDeleteButtonText() {
		
    	Button button = (Button)findViewById(R.id.persistent_pids_button_delete);
    	button.setText("Delete PIDs ("+markedCount+")");
	}
	
	private final int RESULT_ADD_PIDS = 1;

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
           
            case RESULT_ADD_PIDS:
                // Cancelled returns change nothing. The rebuild in onResume then shows the new
                // list.
                if(resultCode==RESULT_OK){
                	
                	 Object[] oList = new Object[1];                   	
                	
                	 // The whole selection goes to native code as the single element of the
                	 // argument array.
                	 oList[0]= data.getStringArrayExtra("selectedPids");
            		 MainActivity.JniCall(JniCallObject.METHOD_SET_MANDATORY_PID_LIST, oList);
            		 
                }
                break;
        }
}


	public void DeletePIDs()
	{		
		// Starts at 1 to skip the header row, which is why the matching entry is pInfo[i-1].
		for (int i = 1; i<adapter.getCount(); i++)
		{
			PListItem pitem = (PListItem) adapter.getItem(i);
			if (pitem.getType()==PListAdapter.ITEM_TYPE_PID_CHECKBOX)
			{
				
				if (pitem.checked)
				{
					MainActivity.Logging_RemoveFromMandatoryPidList(pInfo[i-1].PID);					
				}
			}
		}
		
		// The rebuild shows the shortened list and clears the marks and the counter.
		LayoutActivity();
		
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
	  
		DeletePIDs();
		
	}

	
}
