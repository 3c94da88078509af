/*
 * Edits one data slot of a quick gauge, addressed by the gauge handle and slot index from the
 * launching intent. On creation it reads the slot's name, units, unit system and value type
 * through MainActivity.JniCall. layout() then rebuilds a single list of rows from those fields.
 * Tapping a row toggles the slot, opens AddPidActivity to pick a new name, or shows a
 * single-choice dialog. Each change is written back through JniCall at once and the list is
 * rebuilt, so these fields track what the native side holds.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class QuickGaugesEditPidActivity extends PPE_Activity implements android.widget.AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	
	private PListAdapter m_adapter = null;
	
	/**
	 * Row ids given to addItemWithId; onItemClick compares the clicked row's id against them.
	 * ID_PID_NAME also serves as the request code for the name picker.
	 */
	private final int ID_PID_USE = 1;
	private final int ID_PID_NAME = 2;
	private final int ID_PID_UNITS = 3;
	private final int ID_PID_VALUE = 4;
	
	/**
	 * Filled from the "gaugeHandle" and "pidIndex" extras, and left at 0 if the intent has no
	 * extras. Every JniCall here passes this pair to address the slot.
	 */
	private int m_gaugeHandle;
	private int m_pidIndex;
	
	private String m_pidName = null;
	private String m_pidUnits = null;
	private int m_pidUnitSystem = 0;
	private int m_pidValueType = 0;
	
	/**
	 * False when the slot's name is empty; it drives the "Enable display" checkbox.
	 */
	private boolean m_usePID = true;

	/**
	 * Value-type codes exchanged with the native side. Any code other than 5, 6 or 7 is shown as
	 * "Current Value", and choosing that option writes 4.
	 */
	private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE = 4;
	private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN = 5;
	private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX = 6;
	private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE = 7;
	/**
	 * Ids for showDialog and onCreateDialog.
	 */
	private static final int DIALOG_UNITS = 1;
	private static final int DIALOG_VALUES = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			m_gaugeHandle = extras.getInt("gaugeHandle");
			m_pidIndex = extras.getInt("pidIndex");
		}
		
		// These reads must come before layout(), which dereferences m_pidName and m_pidUnits. Each
		// cast assumes the call returns that type.
		m_pidName = (String)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID, new Object[]{m_gaugeHandle, m_pidIndex});
		m_pidUnits = (String)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNITS, new Object[]{m_gaugeHandle, m_pidIndex});
		m_pidUnitSystem = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNIT_SYSTEM, new Object[]{m_gaugeHandle, m_pidIndex});
		m_pidValueType = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_VALUE_TYPE, new Object[]{m_gaugeHandle, m_pidIndex});
		// An empty name is how a slot is stored as switched off.
		m_usePID = m_pidName.compareToIgnoreCase("") != 0;

		ListView lv = new ListView(this);

		m_adapter = new PListAdapter(this);
		m_adapter.SetOnCheckedChangeListener(this);
		lv.setAdapter(m_adapter);
		lv.setOnItemClickListener(this);
		
		// Fills the adapter that is already attached to lv.
		layout();
	    if (MainActivity.USE_CARBON_BACKGROUND)
	        lv.setBackgroundResource(R.drawable.background_portrait_carbon);
	    
		setContentView(lv);
	}
	
	/**
	 * Clears the adapter and refills it from the current fields, so every change just calls this
	 * instead of editing single rows. Row order is: optional enable checkbox, Name, optional Unit
	 * System, Value Type.
	 */
	private void layout()
	{
		m_adapter.Clear();

		// Slot 0 gets no enable checkbox, so it cannot be switched off from this screen.
		if (m_pidIndex != 0)
			m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable display", m_usePID), ID_PID_USE);

		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Name"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidName), ID_PID_NAME);
		
		// An empty units string hides the units row, so the units dialog cannot be opened for that
		// slot.
		if (!m_pidUnits.equals(""))
		{
			m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Unit System"));
			m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidUnits), ID_PID_UNITS);
		}
		
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Value Type"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, getValueTypeString()), ID_PID_VALUE);
		
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Turns the value-type code into its row label. For example, 6 gives "Maximum Value", and 4 or
	 * any unknown code gives "Current Value".
	 */
	private String getValueTypeString()
	{
		String valueString = "Current Value";
		switch(m_pidValueType)
		{
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX: 		valueString = "Maximum Value"; break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:		valueString = "Minimum Value"; break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:	valueString = "Average Value"; break;
		}
		return valueString;
	}
	
	/**
	 * Dispatches on the row id rather than the position, because positions shift when the checkbox
	 * or units rows are left out.
	 */
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id)
	{
		if (id == ID_PID_USE)
		{
			setUsePid(!m_usePID);
		}
		else if (id == ID_PID_NAME)
		{
			// The picker opens with nothing preselected and a limit of one. Its result arrives in
			// onActivityResult under ID_PID_NAME.
			String [] selectedPids = new String [0];
			Intent intent = new Intent(this,AddPidActivity.class);
			intent.putExtra("selectedPids", selectedPids);
			intent.putExtra("maxPids", 1);
			startActivityForResult(intent, ID_PID_NAME);
		}
		else if (id == ID_PID_UNITS)
		{	
			// showDialog caches a dialog per id. The dialog builders call removeDialog on every
			// choice and on cancel, so the next open rebuilds from the current fields.
			showDialog(DIALOG_UNITS);
		}
		else if (id == ID_PID_VALUE)
		{
			showDialog(DIALOG_VALUES);
		}
	}
	
	private Dialog createUnitsDialog()
	{
		// The choices come from the native side for this slot. The entry matching the current
		// units, ignoring case, is preselected; if none matches, the first entry is preselected.
		final String [] choices = (String [])MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNIT_ARRAY, new Object[]{m_gaugeHandle, m_pidIndex});
		int selectedChoice = 0;
		for (int i=0; i<choices.length; i++)
		{
			if (choices[i].equalsIgnoreCase(m_pidUnits))
			{
				selectedChoice = i;
				break;
			}	
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Units");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(DIALOG_UNITS);
			}
		});
		builder.setSingleChoiceItems(choices, selectedChoice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the choice locally, drops the cached dialog, writes the units to native
				// and rebuilds the rows.
				m_pidUnits = choices[which];
				removeDialog(DIALOG_UNITS);
				MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_PID_UNITS, new Object[]{m_gaugeHandle, m_pidIndex, m_pidUnits});
				layout();			
			}
		});
		
		return builder.create();
	}
	
	private Dialog createValuesDialog()
	{
		// The label order must match both switches below: 0 current, 1 minimum, 2 maximum, 3
		// average.
		final String [] choices = {"Current Value", "Minimum Value", "Maximum Value", "Average Value"};
		int selectedChoice = 0;
		
		switch(m_pidValueType)
		{
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX: 		selectedChoice = 2; break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:		selectedChoice = 1; break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:	selectedChoice = 3; break;
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Value Type");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(DIALOG_VALUES);
			}
		});
		builder.setSingleChoiceItems(choices, selectedChoice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case 0:	m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE; break;
				case 1:	m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN; break;
				case 2:	m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX; break;
				case 3:	m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE; break;
				}
				
				removeDialog(DIALOG_VALUES);
				MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_PID_VALUE_TYPE, new Object[]{m_gaugeHandle, m_pidIndex, m_pidValueType});
				layout();			
			}
		});
		
		return builder.create();
	}
	
	
	
	/**
	 * Runs when showDialog needs a dialog for an id with none cached. Unknown ids go to the base
	 * class.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_UNITS:
			return createUnitsDialog();
		case DIALOG_VALUES:
			return createValuesDialog();
		}
		
		return super.onCreateDialog(id);
	}
	
	
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
	      super.onActivityResult(requestCode, resultCode, data);
	      switch(requestCode) 
	      { 
	        case (ID_PID_NAME) : 
	          if (resultCode == RESULT_OK) 
	          { 
	          	String [] selected = data.getStringArrayExtra("selectedPids");
	          	// Any result other than exactly one pick is ignored and leaves the slot unchanged.
	          	if (selected.length == 1)
	          	{
		          	m_pidName = selected[0];
		          	MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_PID, new Object[]{m_gaugeHandle, m_pidIndex, m_pidName});
		
		          	// After the new name is written, units, unit system and value type are read
		          	// again, so the rows show what the native side now reports for that name.
		          	m_pidUnits = (String)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNITS, new Object[]{m_gaugeHandle, m_pidIndex});
		          	m_pidUnitSystem = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_UNIT_SYSTEM, new Object[]{m_gaugeHandle, m_pidIndex});
		          	m_pidValueType = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_PID_VALUE_TYPE, new Object[]{m_gaugeHandle, m_pidIndex});
		          	// Picking a name re-enables the slot.
		          	m_usePID = true;
		          	layout();
	          	}
	          }
	          break;
	      }
  }
  	
	/**
	 * Enabling only sets the flag; the name stays empty until one is picked. Disabling also clears
	 * the name and writes the empty name to native.
	 */
	private void setUsePid(boolean value)
	{
		if (value)
		{
			m_usePID = true;
		}
		else
		{ 
			m_usePID = false;
			m_pidName = "";
        	MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_PID, new Object[]{m_gaugeHandle, m_pidIndex, m_pidName});
		}
		layout();
	}
	/**
	 * Checkbox changes take the same path as tapping the row.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		setUsePid(isChecked);
	}
}
