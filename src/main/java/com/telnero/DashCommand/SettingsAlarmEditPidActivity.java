/*
 * Edits one alarm condition: which PID it watches, its units, a comparison operator and a
 * threshold value. State lives in native code and is reached only through MainActivity.JniCall;
 * onCreate and layout() read it, and each edit writes it straight back through a setter and then
 * calls layout() to rebuild the whole list from native state. Row clicks are routed by row id in
 * onItemClick to a PID picker activity or to one of four managed dialogs, each built by
 * onCreateDialog and discarded with removeDialog after a choice.
 */
package com.telnero.DashCommand;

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

public class SettingsAlarmEditPidActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog switches on them to build the matching
	 * dialog.
	 */
	private static final int DIALOG_UNITS = 1;
	private static final int DIALOG_VALUES = 2;
	private static final int DIALOG_OPERATORS = 3;
	private static final int DIALOG_ALARM_VALUE = 4;

	private PListAdapter m_adapter = null;
	
	/**
	 * Row ids given to addItemWithId and returned as the id argument of onItemClick. ID_PID_NAME
	 * doubles as the request code for the PID picker, so onActivityResult matches on it.
	 */
	private final int ID_PID_USE = 1;
	private final int ID_PID_NAME = 2;
	private final int ID_PID_UNITS = 3;
	private final int ID_PID_VALUE = -1;
	private final int ID_PID_OPERATION = 4;
	private final int ID_PID_OPERATION_VALUE = 5;
	
	/**
	 * Operator codes 0 to 4 are stored natively and also double as list positions in
	 * createOperatorsDialog, so their order must match the order of operatorNames there.
	 */
	private final int DASHCOMMAND_OPERATOR_GREATERTHAN = 0;
	private final int DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL = 1;
	private final int DASHCOMMAND_OPERATOR_EQUAL = 2;
	private final int DASHCOMMAND_OPERATOR_LESSTHANOREQUAL = 3;
	private final int DASHCOMMAND_OPERATOR_LESSTHAN = 4;	

	private String m_pidName = null;
	private String m_pidUnits = null;
	
	private int m_pidUnitSystem = 0;
	private int m_pidValueType = 0;
	
	/**
	 * Derived in onCreate from whether the stored PID name is empty; drives the checkbox state in
	 * layout().
	 */
	private boolean m_usePID = true;
	
	private int m_alarmOperator = DASHCOMMAND_OPERATOR_GREATERTHAN;
	private double m_alarmValue = 0.0;
	
	/**
	 * Value-type codes 4 to 7, mapped to list positions 0 to 3 in createValuesDialog and to labels
	 * in getValueTypeString.
	 */
	private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE = 4;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN = 5;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX = 6;
    private final int DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE = 7;
	
    /**
     * Each getter and setter below is a thin typed wrapper over MainActivity.JniCall; the casts
     * assume native code returns the matching type for each method code.
     */
    private String JniGetAlarmPid() {
    	return (String)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_PID, null);
    }
    
    private String JniGetAlarmUnits() {
    	return (String)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_PID_UNITS, null);
    }
    
    private Integer JniGetAlarmOperator() {
    	return (Integer)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_OPERATOR, null);
    }
    
    private Double JniGetAlarmValue() {
    	return (Double)MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_VALUE, null);
    }
    
    /**
     * Asks for the unit names available to the current m_pidName, so m_pidName must be set before
     * the units dialog is built.
     */
    private String[] JniGetAlarmPidUnitsArray() {
    	return (String[])MainActivity.JniCall(JniCallObject.METHOD_ALARM_GET_PID_UNIT_ARRAY, new Object[]{m_pidName});
    }
    
    private void JniSetAlarmPid(String pid) {
    	MainActivity.JniCall(JniCallObject.METHOD_ALARM_SET_PID, new Object[]{pid});
    }
    
    private void JniSetAlarmUnits(String units) {
    	MainActivity.JniCall(JniCallObject.METHOD_ALARM_SET_PID_UNITS, new Object[]{units});
    }
    
    private void JniSetAlarmOperator(int operator) {
    	MainActivity.JniCall(JniCallObject.METHOD_ALARM_SET_OPERATOR, new Object[]{operator});
    }
    
    private void JniSetAlarmValue(double value) {
    	MainActivity.JniCall(JniCallObject.METHOD_ALARM_SET_VALUE, new Object[]{value});
    }
    
	/**
	 * Builds the summary row text from the stored units, the short operator symbol and the stored
	 * value. Example: units "km/h", operator 0 and value 100.0 give "(km/h) > 100.0"; the double
	 * is concatenated as Java formats it, so 100 shows as "100.0".
	 */
	private String getConditionString() {
		String pidEquation = "";
		String units = JniGetAlarmUnits();
		String operator = getOperatorStringShort(m_alarmOperator);
		String value = "" + JniGetAlarmValue();
		pidEquation += "(" + units + ") " + operator + " " + value; 
		return pidEquation;
	}		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_pidName = JniGetAlarmPid();
		m_pidUnits = JniGetAlarmUnits();
		m_alarmOperator = JniGetAlarmOperator();
		m_alarmValue = JniGetAlarmValue();
		
		// An empty name means no PID is assigned, so the display starts disabled; any non-empty
		// name enables it.
		m_usePID = m_pidName.compareToIgnoreCase("") == 0 ? false : true; 
		ListView listView = new ListView(this);
		m_adapter = new PListAdapter(this);
		m_adapter.SetOnCheckedChangeListener(this);
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(this);
		
		if (MainActivity.USE_CARBON_BACKGROUND) {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
		
		// layout() fills the adapter before the list is shown, so the first frame already has all
		// rows.
		layout();		
		setContentView(listView);
	}

	/**
	 * Rebuilds every row from scratch: clears the adapter, rereads the PID name and units from
	 * native code so rows reflect what was stored, then appends rows in fixed order and notifies
	 * the adapter.
	 */
	private void layout() {
		m_adapter.Clear();

		m_pidName = JniGetAlarmPid();
		m_pidUnits = JniGetAlarmUnits();
		
		// item types: 0 = title, 1 = button, 2 = checkbox
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_CHECKBOX, "Enable display", m_usePID), ID_PID_USE);
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Name"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidName), ID_PID_NAME);

		// The units header and row appear only when the stored units are non-empty, so a PID
		// without units shows no unit row and cannot open the units dialog.
		if (!m_pidUnits.equals("")) {
			m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Unit System"));
			m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, m_pidUnits), ID_PID_UNITS);
		}
				
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "OPERATION"));
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, getOperatorStringShort(m_alarmOperator)), ID_PID_OPERATION);
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "" + JniGetAlarmValue()), ID_PID_OPERATION_VALUE);
		
		m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "CONDITION"));
		// Id 0 matches no branch in onItemClick, so tapping the condition row does nothing.
		m_adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, getConditionString()), 0);
		
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Maps m_pidValueType to a label; any code outside 4 to 7 falls back to "Current Value".
	 */
	private String getValueTypeString() {
		String valueTypeString = "Current Value"; 
		switch(m_pidValueType) {
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE:
			valueTypeString = "Current Value";
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
			valueTypeString = "Minimum Value";
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
			valueTypeString = "Maximum Value";
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
			valueTypeString = "Average Value";
			break;
		}
		return valueTypeString;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatches on the row id rather than the position, because the units row may be absent
		// and shift positions.
		if (id == ID_PID_USE) {
			setUsePid(m_usePID ? false : true);
		} else if (id == ID_PID_NAME) {			
			// The picker starts with nothing preselected and a limit of one PID; its answer
			// arrives in onActivityResult under request code ID_PID_NAME.
			String[] selectedPids = new String[0];
			int maxPids = 1;
			Intent pidSelectIntent = new Intent(this, AddPidActivity.class);
			pidSelectIntent.putExtra("selectedPids", selectedPids);
			pidSelectIntent.putExtra("maxPids", maxPids);
			startActivityForResult(pidSelectIntent, ID_PID_NAME);
		} else if (id == ID_PID_UNITS) {
			showDialog(DIALOG_UNITS);
		} else if (id == ID_PID_VALUE) {
			showDialog(DIALOG_VALUES);
		} else if (id == ID_PID_OPERATION) {
			showDialog(DIALOG_OPERATORS);
		} else if (id == ID_PID_OPERATION_VALUE) {
			showDialog(DIALOG_ALARM_VALUE);
		}				
	}
	
	/**
	 * Preselects the unit whose name matches the current units ignoring case; with no match the
	 * first entry stays checked.
	 */
	private Dialog createUnitsDialog() {
		String[] unitNames = JniGetAlarmPidUnitsArray();
		int selectedUnits = 0;
		for(int i = 0; i < unitNames.length; i++) {
			if (unitNames[i].equalsIgnoreCase(m_pidUnits)) {
				selectedUnits = i;
				break;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Units");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// removeDialog discards the cached dialog so the next showDialog builds a fresh
				// one with the current selection checked.
				removeDialog(DIALOG_UNITS);
			}
		});
		builder.setSingleChoiceItems(unitNames, selectedUnits, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choosing an item commits at once, with no OK button: the field, native state and
				// list are all updated in this handler.
				m_pidUnits = unitNames[item];
				removeDialog(DIALOG_UNITS);
				JniSetAlarmUnits(m_pidUnits);
				layout();
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Turns the current value-type code into a checked position, 4 to 7 giving 0 to 3 and anything
	 * else 0.
	 */
	private Dialog createValuesDialog() {
		String[] unitNames = {
				"Current Value", "Minimum Value", 
				"Maximum Value", "Average Value" };
		int selectedValues = 0;
		switch(m_pidValueType) {
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE:
			selectedValues = 0;
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MIN:
			selectedValues = 1;
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_MAX:
			selectedValues = 2;
			break;
		case DASHXL_OBDIIVALUETYPE_NUMBER_VALUE_AVERAGE:
			selectedValues = 3;
			break;
		default:
			selectedValues = 0;
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Value Type");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_VALUES);
			}
		});
		builder.setSingleChoiceItems(unitNames, selectedValues, new DialogInterface.OnClickListener() {
			// The chosen value type is kept only in m_pidValueType; no native setter is called, so
			// it does not survive a new activity instance.
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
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
		AlertDialog dialog = builder.create();
		return dialog;
	}
	
	private Dialog createOperatorsDialog() {
		String[] operatorNames = {
				getOperatorString(DASHCOMMAND_OPERATOR_GREATERTHAN),
				getOperatorString(DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL),
				getOperatorString(DASHCOMMAND_OPERATOR_EQUAL),
				getOperatorString(DASHCOMMAND_OPERATOR_LESSTHANOREQUAL),
				getOperatorString(DASHCOMMAND_OPERATOR_LESSTHAN) };
		// The stored operator code is used directly as the checked position, relying on codes 0 to
		// 4 matching the list order above.
		int selectedOperator = m_alarmOperator;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Operator");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_OPERATORS);
			}
		});
		builder.setSingleChoiceItems(operatorNames, selectedOperator, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case DASHCOMMAND_OPERATOR_GREATERTHAN:
					m_alarmOperator = DASHCOMMAND_OPERATOR_GREATERTHAN;
					break;
				case DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL:
					m_alarmOperator = DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL;
					break;
				case DASHCOMMAND_OPERATOR_EQUAL:
					m_alarmOperator = DASHCOMMAND_OPERATOR_EQUAL;
					break;
				case DASHCOMMAND_OPERATOR_LESSTHANOREQUAL:
					m_alarmOperator = DASHCOMMAND_OPERATOR_LESSTHANOREQUAL;
					break;
				case DASHCOMMAND_OPERATOR_LESSTHAN:
					m_alarmOperator = DASHCOMMAND_OPERATOR_LESSTHAN;
					break;
				default:
					break;
				}
				// Writes the operator natively before layout(), since the condition row reads back
				// the stored values.
				removeDialog(DIALOG_OPERATORS);				
				JniSetAlarmOperator(m_alarmOperator);
				layout();
			}
		});
		AlertDialog dialog = builder.create();		
		return dialog;
	}
	
	/**
	 * Collects a signed decimal threshold from a text field. This dialog is never passed to
	 * removeDialog, so showDialog reuses the same instance and the field keeps the last typed
	 * text.
	 */
	private Dialog createAlarmValueDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter Condition Value");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String valueString = input.getText().toString();
					// Text that does not parse, such as an empty field or a lone "-", throws here;
					// the catch leaves both the field and native value unchanged.
					m_alarmValue = Double.parseDouble(valueString);
					JniSetAlarmValue(m_alarmValue);
					layout();
				} catch (NumberFormatException e) {
					// don't do anything
					}
				}});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		return alert.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog only when no cached dialog exists for the id; unknown ids go to the
		// base activity.
		switch(id) {
		case DIALOG_UNITS:
			return createUnitsDialog();
		case DIALOG_VALUES:
			return createValuesDialog();
		case DIALOG_OPERATORS:
			return createOperatorsDialog();
		case DIALOG_ALARM_VALUE:
			return createAlarmValueDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case ID_PID_NAME: // pid select 
			// Any result other than RESULT_OK, such as the user backing out, leaves the PID
			// unchanged.
			if (resultCode == RESULT_OK) {
				String[] pidNames = data.getStringArrayExtra("selectedPids");
				// should be only 1 pid
				if (pidNames.length == 1) {
					m_pidName = pidNames[0];
					JniSetAlarmPid(m_pidName);
					m_usePID = true;
					layout();
				}
			}
			break;
		}
	}
	
	/**
	 * Disabling clears the name both locally and natively, which is how "no PID" is stored.
	 * Enabling only sets the flag, so the name row shows whatever native code still holds until a
	 * PID is picked.
	 */
	private void setUsePid(boolean use) {
		if (use) {
			m_usePID = true;
		} else {
			m_usePID = false;
			m_pidName = "";
			JniSetAlarmPid(m_pidName);
		}
		layout();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		setUsePid(isChecked);
	}
	
	/**
	 * Long labels for the operator dialog; codes outside 0 to 4 give "Unknown".
	 */
	private String getOperatorString(int operator) {
		String operatorString = "Unknown";
		switch(operator) {
		case DASHCOMMAND_OPERATOR_GREATERTHAN:
			operatorString = "Greater than ( > )"; 
			break;
		case DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL:
			operatorString = "Greater than or equal to ( >= )";
			break;
		case DASHCOMMAND_OPERATOR_EQUAL:
			operatorString = "Equal to ( == )";
			break;
		case DASHCOMMAND_OPERATOR_LESSTHANOREQUAL:
			operatorString = "Less than or equal to ( <= )";
			break;
		case DASHCOMMAND_OPERATOR_LESSTHAN:
			operatorString = "Less than ( < )";
			break;
		}
		
		return operatorString;
	}
	
	/**
	 * Short symbols for the operation and condition rows; equality is shown as "=" here though the
	 * long label shows "==", and unknown codes give "?".
	 */
	private String getOperatorStringShort(int operator) {
		String operatorString = "?";
		switch(operator) {
		case DASHCOMMAND_OPERATOR_GREATERTHAN:
			operatorString = ">"; 
			break;
		case DASHCOMMAND_OPERATOR_GREATERTHANOREQUAL:
			operatorString = ">=";
			break;
		case DASHCOMMAND_OPERATOR_EQUAL:
			operatorString = "=";
			break;
		case DASHCOMMAND_OPERATOR_LESSTHANOREQUAL:
			operatorString = "<=";
			break;
		case DASHCOMMAND_OPERATOR_LESSTHAN:
			operatorString = "<";
			break;
		}
		
		return operatorString;
	}	
	
}
