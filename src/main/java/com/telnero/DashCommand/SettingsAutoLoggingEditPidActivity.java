/*
 * Lets the user edit the auto-logging trigger: which PID to watch, its unit system, a comparison
 * operator and a threshold value. Every setting is read from and written to native code through
 * MainActivity.JniCall. The screen is one ListView backed by a PListAdapter, and layout() rebuilds
 * it from the native values after each change. Row clicks go through onItemClick, which either
 * opens the PID picker activity (its result comes back in onActivityResult) or shows a managed
 * dialog built in onCreateDialog. Each dialog's handler saves the choice through JNI and then
 * calls layout() again.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class SettingsAutoLoggingEditPidActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
	private PListAdapter m_adapter = null;
	
	/**
	 * Row ids passed to addItemWithId and matched in onItemClick; ID_PID_NAME is also the request
	 * code for the PID picker.
	 */
	final private int ID_PID_USE = 1;
	final private int ID_PID_NAME = 2;
	final private int ID_PID_UNITS = 3;
	final private int ID_PID_VALUE = -1;
	final private int ID_PID_OPERATION = 4;
	final private int ID_PID_OPERATION_VALUE = 5;
	
	/**
	 * Ids for showDialog/onCreateDialog, one per dialog builder below.
	 */
	final private static int DIALOG_UNITS = 1;
	final private static int DIALOG_VALUES = 2;
	final private static int DIALOG_OPERATORS = 3;
	final private static int DIALOG_AUTOLOGGING_VALUE = 4;
	
    /**
     * Operator codes 0..4 double as positions in the operator dialog's list, so a code can be used
     * directly as a list index and the reverse.
     */
    final private int DASHCOMMAND_OPERATOR_GREATERTHAN = 0;
    final private int DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL = 1;
    final private int DASHCOMMAND_OPERATOR_EQUAL = 2;
    final private int DASHCOMMAND_OPERATOR_LESSTHANOREQUAL = 3;
    final private int DASHCOMMAND_OPERATOR_LESSTHAN = 4;
	
    private String		m_pidName = null;
    private String		m_pidUnits = null;
    private int			m_pidUnitSystem = 0;
    private int			m_pidValueType = 0;
    /**
     * Derived in onCreate from whether the stored PID is non-empty, so "enabled" is kept in native
     * code only as a non-empty PID name.
     */
    private boolean		m_usePID = true;
    private int			m_autoLoggingOperator = DASHCOMMAND_OPERATOR_GREATERTHAN;
    private double		m_autoLoggingValue = 0;
    
    /**
     * Value-type codes 4..7 map to choice positions 0..3 in createValuesDialog; any other code is
     * treated as the current value.
     */
    final private int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE = 4;
    final private int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN = 5;
    final private int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX = 6;
    final private int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE = 7;
	
    private String JniGetAutoLoggingPid()
    {
    	return (String)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_PID, null);
    }
    
    private String JniGetAutoLoggingUnits()
    {
    	return (String)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_PID_UNITS, null);
    }
    
    private Integer JniGetAutoLoggingOperator()
    {
    	return (Integer)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_OPERATOR, null);
    }
    
    private Double JniGetAutoLoggingValue()
    {
    	return (Double)MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_VALUE, null);
    }
    
    private String[] JniGetAutoLoggingPidUnitsArray()
    {
    	return (String[])MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_GET_PID_UNIT_ARRAY, new Object[]
							    		   { 
							    			   m_pidName 
							    		   });
    }

    private void JniSetAutoLoggingPid(String pid)
    {
    	MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_SET_PID, new Object[]
    					  { 
    						  pid 
    					  });
    }
    
    private void JniSetAutoLoggingUnits(String units)
    {
    	MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_SET_PID_UNITS, new Object[]
    					  { 
    						  units 
    					  });
    }
    
    private void JniSetAutoLoggingOperator(int operator)
    {
    	MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_SET_OPERATOR, new Object[]
    					  { 
    						  operator 
    					  });
    }
    
    private void JniSetAutoLoggingValue(double value)
    {
    	MainActivity.JniCall(JniCallObject.METHOD_AUTOLOGGING_SET_VALUE, new Object[]
    					  { 
    						  value 
    					  });
    }

	/**
	 * Builds the summary row text as "(units) op value"; for example, units "km/h", operator 0 and
	 * value 55.0 give "(km/h) > 55.0". Units and value come fresh from JNI; only the operator
	 * comes from the field.
	 */
	private String getConditionString()
	{
		String A = JniGetAutoLoggingUnits();
		String B = getOperatorStringShort(m_autoLoggingOperator);
		String C = "" + JniGetAutoLoggingValue();
		
		return "(" + A + ") " + B + " " + C;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_pidName = JniGetAutoLoggingPid();
		m_pidUnits = JniGetAutoLoggingUnits();
		m_autoLoggingOperator = JniGetAutoLoggingOperator();
		m_autoLoggingValue = JniGetAutoLoggingValue();
		
		// An empty PID name means the feature is off.
		m_usePID = (m_pidName.compareToIgnoreCase("") != 0);
		
		ListView listView = new ListView(this);
	
		m_adapter = new PListAdapter(this);
		m_adapter.SetOnCheckedChangeListener(this);
		
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(this);

		if (MainActivity.USE_CARBON_BACKGROUND == true)
		{
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
				
		layout();
		
		setContentView(listView);
	}
	
	/**
	 * Rebuilds every row from scratch, re-reading the PID and units from native code so the list
	 * always shows what was last stored. The threshold row also reads its value from JNI rather
	 * than from m_autoLoggingValue.
	 */
	private void layout()
	{
		m_adapter.Clear();
		
		m_pidName = JniGetAutoLoggingPid();
		m_pidUnits = JniGetAutoLoggingUnits();
		
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable display", m_usePID), ID_PID_USE);
	
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Name"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidName), ID_PID_NAME);
	
		// Units section is shown only when native code reports non-empty units.
		if (m_pidUnits.equals("") == false)
		{
			m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Unit System"));
			m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidUnits), ID_PID_UNITS);
		}
		
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "OPERATION"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, getOperatorStringShort(m_autoLoggingOperator)), ID_PID_OPERATION);
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "" + JniGetAutoLoggingValue()), ID_PID_OPERATION_VALUE);
		
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "CONDITION"));
		// Condition row gets id 0, which matches no branch in onItemClick, so it is display-only.
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, getConditionString()), 0);
		
		m_adapter.notifyDataSetChanged();
	}
		
	/**
	 * Maps m_pidValueType to its label; unrecognised codes fall back to "Current Value".
	 */
	private String getValueTypeString()
	{
		switch (m_pidValueType)
		{
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE:
				return "Current Value";
			
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
				return "Minimum Value";
				
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
				return "Maximum Value";
		
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
				return "Average Value";
		
			default:
				return "Current Value";
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (id == ID_PID_USE)
		{
			setUsePid(!m_usePID);
		}
		else if (id == ID_PID_NAME)
		{
			// The picker starts with nothing preselected and is limited to one PID.
			String preselected[] = new String[0];			
			
			Intent i = new Intent(this, AddPidActivity.class);
			i.putExtra("selectedPids", preselected);
		    i.putExtra("maxPids", 1);
		    
			startActivityForResult(i, ID_PID_NAME);
		}
		else if (id == ID_PID_UNITS)
		{
			showDialog(DIALOG_UNITS);
		}
		else if (id == ID_PID_VALUE)
		{
			showDialog(DIALOG_VALUES);
		}
		else if (id == ID_PID_OPERATION)
		{
			showDialog(DIALOG_OPERATORS);
		}
		else if (id == ID_PID_OPERATION_VALUE)
		{
			showDialog(DIALOG_AUTOLOGGING_VALUE);
		}
	}	
	
	/**
	 * Offers the unit choices native code returns for the current m_pidName, preselecting the one
	 * matching m_pidUnits case-insensitively; with no match the first entry is preselected.
	 */
	private Dialog createUnitsDialog()
	{
		final String[] choices = JniGetAutoLoggingPidUnitsArray();
		int defaultIndex = 0;
		
		for (int i=0; i<choices.length; i++)
		{
			String v = choices[i];
			
			if (v.equalsIgnoreCase(this.m_pidUnits) == true)
			{
				defaultIndex = i;
				break;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Units");
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// showDialog caches a dialog per id after its first creation; removing it forces a
				// rebuild next time, so the choices and preselection reflect the current state.
				removeDialog(DIALOG_UNITS);
			}
	    });	    
	    builder.setSingleChoiceItems(choices, defaultIndex, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int item)
	        {
	        	m_pidUnits = choices[item];
	        	
	           	// Removed before saving, for the same reason as on cancel, so the next open
	           	// rebuilds with the new selection.
	           	removeDialog(DIALOG_UNITS);
	        	JniSetAutoLoggingUnits(m_pidUnits);
	        	
	        	layout();
	        }
	    });
	    
	    AlertDialog alertDialog = builder.create();
	    
	    return alertDialog;
	}

	/**
	 * Lets the user pick a value type. The choice updates only the m_pidValueType field and
	 * refreshes the list; no JNI setter is called.
	 */
	private Dialog createValuesDialog()
	{
		final String[] choices = new String[] {"Current Value", "Minimum Value", "Maximum Value", "Average Value"};
		int defaultIndex = 0;
		
		switch (m_pidValueType)
		{
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE:
			default:
				defaultIndex = 0;
				break;
			
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
				defaultIndex = 1;
				break;
				
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
				defaultIndex = 2;
				break;
		
			case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
				defaultIndex = 3;
				break;
		
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Value Type");
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(DIALOG_VALUES);
			}
	    });	    
	    builder.setSingleChoiceItems(choices, defaultIndex, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int item)
	        {
	        	switch (item)
	        	{
	        		case 0:
	        			m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE;
	        			break;
	        			
	        		case 1:
	        			m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN;
	        			break;
	        			
	        		case 2:
	        			m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX;
	        			break;
	        			
	        		case 3:
	        			m_pidValueType = DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE;
	        			break;
	        	}       	
				
	           	removeDialog(DIALOG_VALUES);	        	
	        	layout();
	        }
	    });
	    
	    AlertDialog alertDialog = builder.create();
	    
	    return alertDialog;
	}
	
	/**
	 * Choice positions equal operator codes, so the current operator is the default index and the
	 * tapped position is stored as the new operator.
	 */
	private Dialog createOperatorsDialog()
	{
		final String[] choices = new String[]{
												getOperatorString(DASHCOMMAND_OPERATOR_GREATERTHAN),
												getOperatorString(DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL),
												getOperatorString(DASHCOMMAND_OPERATOR_EQUAL),
												getOperatorString(DASHCOMMAND_OPERATOR_LESSTHANOREQUAL),
												getOperatorString(DASHCOMMAND_OPERATOR_LESSTHAN)
											 };
		int defaultIndex = m_autoLoggingOperator;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Operator");
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(DIALOG_OPERATORS);
			}
	    });	    
	    builder.setSingleChoiceItems(choices, defaultIndex, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int item)
	        {
	        	m_autoLoggingOperator = item;
	        	
	           	removeDialog(DIALOG_OPERATORS);
	        	JniSetAutoLoggingOperator(m_autoLoggingOperator);
	        	
	        	layout();
	        }
	    });
	    
	    AlertDialog alertDialog = builder.create();
	    
	    return alertDialog;
	}
	
	
	/**
	 * Prompts for a signed decimal threshold. For example, "-12.5" is parsed to -12.5, saved
	 * through JNI and shown after layout(). Text that fails to parse leaves the stored value and
	 * the list unchanged.
	 */
	private Dialog createAutoLoggingValueDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter Condition Value");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);		
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					String valueString = input.getText().toString();
					double valueDouble = Double.parseDouble(valueString);
					
					m_autoLoggingValue = valueDouble;
					JniSetAutoLoggingValue(m_autoLoggingValue);
					
					layout();
				}
				catch (NumberFormatException e)
				{
					
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			    dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
	    
	    return alertDialog;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
	    switch (id)
	    {
	    	case DIALOG_UNITS:
	    		dialog = createUnitsDialog();
	    		break;
	    		
	    	case DIALOG_VALUES:
	    		dialog = createValuesDialog();
	    		break;
	    		
	    	case DIALOG_OPERATORS:
	    		dialog = createOperatorsDialog();
	    		break;
	    		
	    	case DIALOG_AUTOLOGGING_VALUE:
	    		dialog = createAutoLoggingValueDialog();
	    		break;
	    		
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;    		
	    }
		
	    return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ID_PID_NAME)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Only a result with exactly one PID is applied; any other count is ignored.
				// Choosing a PID also turns the feature back on.
				String selectedPids[] = data.getStringArrayExtra("selectedPids");
				
				if (selectedPids.length == 1)
				{
					m_pidName = selectedPids[0];
					
					JniSetAutoLoggingPid(m_pidName);
					
					m_usePID = true;
					
					layout();
				}
			}                      
		}
	}

	/**
	 * Turning off clears the stored PID to an empty string, which is how the off state persists.
	 * Turning on only sets the flag, so the PID stays empty until one is picked.
	 */
	private void setUsePid(boolean on)
	{
		if (on)
		{
			m_usePID = true;
		}
		else
		{
			m_usePID = false;
			
			m_pidName = "";
			
			JniSetAutoLoggingPid(m_pidName);
		}		
		
		layout();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Fired by the checkbox on the "Enable display" row; the result matches tapping the row.
		setUsePid(isChecked);
	}
	
	/**
	 * Long labels for the operator dialog, listed in operator-code order.
	 */
	private String getOperatorString(int operator)
	{
		switch (operator)
		{
			case DASHCOMMAND_OPERATOR_GREATERTHAN:
				return "Greater than ( > )";
				
			case DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL:
				return "Greater than or equal to ( >= )";
						
			case DASHCOMMAND_OPERATOR_EQUAL:
				return "Equal to ( == )";
								
			case DASHCOMMAND_OPERATOR_LESSTHANOREQUAL:
				return "Less than or equal to ( <= )";
										
			case DASHCOMMAND_OPERATOR_LESSTHAN:
				return "Less than ( < )";
												
			default:
				return "Unknown";
		}
	}
	
	/**
	 * Symbols for the operation and condition rows; an unknown code shows "?".
	 */
	private String getOperatorStringShort(int operator)
	{
		switch (operator)
		{
			case DASHCOMMAND_OPERATOR_GREATERTHAN:
				return ">";
				
			case DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL:
				return ">=";
						
			case DASHCOMMAND_OPERATOR_EQUAL:
				return "=";
								
			case DASHCOMMAND_OPERATOR_LESSTHANOREQUAL:
				return "<=";
										
			case DASHCOMMAND_OPERATOR_LESSTHAN:
				return "<";
												
			default:
				return "?";
		}
	}
	
   
}
