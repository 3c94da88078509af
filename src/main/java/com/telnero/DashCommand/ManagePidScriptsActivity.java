/*
 * Lists the installed PID scripts as checkbox rows, counts the checked rows on the delete button,
 * and deletes the checked scripts after a confirmation dialog. setLayout rebuilds the list from
 * MainActivity.GetPidScripts on every onResume, so scripts added in AddPidScriptsActivity appear
 * on return. Row positions are used as script indexes, which holds because setLayout adds exactly
 * one row per script, in array order.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class ManagePidScriptsActivity extends PPE_Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	
	ListView listView;
	PListAdapter adapter;
	/**
	 * Tracks the number of checked rows. setLayout resets it to 0 because it rebuilds every row
	 * unchecked.
	 */
	int markedCount = 0;
	
	private final int DIALOG_DELETE = 1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_pid_scripts);
        listView = (ListView) findViewById(R.id.scripts_list);
        
        if(MainActivity.USE_CARBON_BACKGROUND)
        {
	        listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
        
        ((Button)findViewById(R.id.manage_pid_scripts_button_add)).setOnClickListener((android.view.View.OnClickListener) this);
        ((Button)findViewById(R.id.manage_pid_scripts_button_delete)).setOnClickListener((android.view.View.OnClickListener) this);
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
    	setLayout();
    	super.onResume();
    }

    private void setLayout() {
    	ObdiiPidScriptInfo[] pidScripts = MainActivity.GetPidScripts();
    	
    	markedCount = 0;
    	setDeleteButtonText();
    	
        adapter = new PListAdapter(this);
    	
        for(int i = 0; i < pidScripts.length; i++)
        {
        	adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_PID_CHECKBOX, pidScripts[i].name, pidScripts[i].manufacturer, false));
        }

        listView.setAdapter(adapter);
        return;
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {

		switch(id) {
		case DIALOG_DELETE:
			// The button labelled OK is registered as the negative button with this activity as
			// its listener. The button labelled Cancel has no listener, so it only dismisses the
			// dialog.
			return new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage("Are you sure?") 
			.setPositiveButton("Cancel", null)
			.setNegativeButton("OK", this) 
			.setTitle("Delete PIDs") 
			.create(); 	
		default:
			return super.onCreateDialog(id);
		}			
	}
		
	public void onClick(View v) {
		if (v.getId() == R.id.manage_pid_scripts_button_add ) {
			Intent intent = new Intent(this, AddPidScriptsActivity.class);
			this.startActivity(intent);
		} else if(v.getId() == R.id.manage_pid_scripts_button_delete) {
			// With nothing checked, the delete button does nothing.
			if(markedCount > 0) {
				showDialog(DIALOG_DELETE);
			}
		}
	}
	
	private void setDeleteButtonText() {
	   	((Button)findViewById(R.id.manage_pid_scripts_button_delete)).setText("Delete scripts (" + markedCount + ")");
	}

	public void onItemClick(AdapterView<?> list, View view, int position, long id) {

		PListItem item = (PListItem) adapter.getItem(position);
		
		if(item.getType() != PListAdapter.ITEM_TYPE_PID_CHECKBOX) {
			return;
		}
		
		// The count is adjusted from the old state before the flip: an unchecked row raises the
		// count by one and then becomes checked.
		if(item.checked) {
			markedCount--;
		} else {
			markedCount++;
		}
		
		item.checked = ! item.checked;
		adapter.notifyDataSetChanged();

    	setDeleteButtonText();
	}
	
	//Delete the PID scripts that are checked.
	public void DeleteScripts() {
		// Walking from the last row down means each deletion uses an index below every index
		// already deleted. If a removal shifts later scripts down, the indexes still to be used
		// keep their meaning. For example, with rows 1 and 3 checked, 3 is deleted first, then 1.
		for(int i = adapter.getCount() - 1; i >= 0; i--) {
			PListItem item = (PListItem) adapter.getItem(i);
			if(item.getType() != PListAdapter.ITEM_TYPE_PID_CHECKBOX) {
				continue;
			}
			if(item.checked) {
				MainActivity.DeletePidScriptByIndex(i); 
			}
		}
		
		MainActivity.globalMainActivity.ShowAlertCallback("", "scripts deleted");  
		markedCount = 0;
		// Rebuilding reloads the script list, clears every check and resets the count shown on the
		// button.
		setLayout();
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// This runs only from the confirm dialog's OK button, the one button given this listener,
		// and `which` is not examined.
		DeleteScripts();		 
	}

}
