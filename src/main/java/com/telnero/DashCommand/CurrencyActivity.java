/*
 * Lets the user pick the "Currency symbol" setting from a radio list of predefined values or type
 * a custom one. The list rows take positions 0 to count-1, and the custom radio is tagged with
 * count, so CurrencySelected can treat any position of count or more as the custom text. Row
 * clicks, checked radios and edits to the custom text all route to CurrencySelected, which stores
 * the value in MainActivity right away and moves the radio check. Listeners are attached only
 * after the starting text and check are set, so building the screen does not store a value.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

//================================================================================================
// Manages the currency units activity.
//================================================================================================
public class CurrencyActivity extends PPE_Activity implements AdapterView.OnItemClickListener, 
															  CompoundButton.OnCheckedChangeListener, 
															  TextWatcher
{
	ListView listView = null;
	PListAdapter adapter = null;
	String [] valuesArray = null;
	EditText customEdit = null;
	RadioButton customRadio = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_with_list_and_custom);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		listView = (ListView)findViewById(R.id.list_view);
		adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
        

        //--------------------------------------------------------------------------------------
        // Set the activity's custom background image if required...
        //--------------------------------------------------------------------------------------
        if(MainActivity.USE_CARBON_BACKGROUND)
        {
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }

		String currentValue;
        // Custom stays checked unless some predefined value equals the stored setting exactly; a
        // stored value that matches none is shown in the custom box.
        boolean customChecked = true;
        valuesArray = MainActivity.GetSettingValueList("Currency symbol");
        currentValue = MainActivity.GetSettingCurrentValue("Currency symbol");
        String customText = currentValue;
        
		for(int i = 0; i < valuesArray.length; i++)
		{
			boolean isChecked = false;
			
			// If the stored value appears more than once in the list, each matching row is
			// checked.
			if(valuesArray[i].equals(currentValue))
			{
				customChecked = false;  // No checkbox on custom since setting matches
				customText = "";
				isChecked = true;
			}
			
			// 6 is the radio button item type
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, valuesArray[i], isChecked));
		}
		
        listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
        
        customEdit = (EditText)findViewById(R.id.edittext);
        // Set before the TextWatcher is added, so this initial text does not trigger
        // afterTextChanged and save the setting.
        customEdit.setText(customText);
        customEdit.addTextChangedListener(this);
        
		customRadio = (RadioButton)findViewById(R.id.radio);
		// Example: with 5 predefined values the rows take positions 0 to 4 and the custom radio
		// gets tag 5, which CurrencySelected reads as the custom choice.
		customRadio.setTag(new Integer(adapter.getCount()));
		adapter.RadioSetExtra(customRadio);
		// Checked before its listener is attached, so the initial state does not fire
		// onCheckedChanged.
		customRadio.setChecked(customChecked);

		customRadio.setOnCheckedChangeListener(this);
		
		TextView headerText = (TextView)findViewById(R.id.custom_header);
		headerText.setText("Custom");
		headerText = (TextView)findViewById(R.id.standard_header);
		headerText.setText("Predefined");
    }

    
	//----------------------------------------------------------------------------------------------
	// Stores the selected currency symbol; positions past the predefined list select the custom
	// value from the edit text.
	//----------------------------------------------------------------------------------------------
    public void CurrencySelected(int position)
    {
		// Positions at or past the row count read the custom edit text, which may be empty.
		String newValue = position < adapter.getCount() ? valuesArray[position] : customEdit.getText().toString(); 
		MainActivity.SetSettingCurrentValue("Currency symbol", newValue);
		adapter.RadioSelected(position);
		adapter.notifyDataSetChanged();	// Necessary to redraw RadioButton checks
    }
    
    
	//----------------------------------------------------------------------------------------------
	// Implements OnItemClickListener interface
	//----------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		CurrencySelected(position);
	}

	
	//----------------------------------------------------------------------------------------------
	// Implements OnCheckedChangeListener interface
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Unchecking also fires this callback; only the button that became checked selects a
		// value. Any button routed here needs an Integer tag, or the cast fails.
		if(isChecked)
			CurrencySelected((Integer)buttonView.getTag());
	}


	//----------------------------------------------------------------------------------------------
	// Implements the TextWatcher interface. Define callbacks for before, on and after text
	// change callbacks.
	//----------------------------------------------------------------------------------------------
	@Override
	public void afterTextChanged(Editable editable)
	{
		// Every edit, even one that clears the box, selects custom and stores the current text at
		// once.
		CurrencySelected(adapter.getCount());
	}


	@Override public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
}
