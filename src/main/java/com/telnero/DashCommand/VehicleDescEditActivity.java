/*
 * List picker for one vehicle description field, chosen by the "subclass" extra as year, make,
 * model or type. Position 0 normally holds a "not listed" row, followed by one radio row per
 * received value. A previously chosen value that is not in the list is appended as an extra
 * selected radio row. Picking a listed value, or typing one into the text prompt, returns it under
 * "value" with RESULT_OK and finishes the activity. Cancelling the prompt leaves the list open.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Provides screen for editing vehicle description choices
 *
 */
public class VehicleDescEditActivity extends PPE_Activity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Holds one of the SUBCLASS_ constants from the extras. The default 0 matches none of them,
	 * which leaves the category empty.
	 */
	private int mSubclass = 0;
	public static final int SUBCLASS_YEAR = 1;
	public static final int SUBCLASS_MAKE = 2;
	public static final int SUBCLASS_MODEL = 3;
	public static final int SUBCLASS_TYPE = 4;

	/**
	 * Value to preselect. It comes from the "selectedValue" extra.
	 */
	private String selectedValue=""; // holds the value in the TextView
	private String m_strCategory=""; // Year, Make, Model, Type
	RadioButton customRadio = null;
	PListAdapter adapter = null;
	/**
	 * Choices from the "values" extra. Layout and ItemSelected read its length.
	 */
	private String[] valuesArray=null; // Can be Years, Makes, Models, etc

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We want to use the PList style.
		setContentView(R.layout.list_plain);

		// What subclass are we?
		Bundle b = getIntent().getExtras();

		if (b != null) {
			mSubclass = b.getInt("subclass");

			selectedValue = b.getString("selectedValue");
			valuesArray = b.getStringArray("values");

			// The category string becomes the title, part of the prompt text and the key for the
			// prompt's input type.
			switch (mSubclass) {
			case SUBCLASS_YEAR:
				m_strCategory = getString(R.string.vehicledescedit_year);
				break;
			case SUBCLASS_MAKE:
				m_strCategory = getString(R.string.vehicledescedit_make);
				setTitle(R.string.vehicledescedit_make);
				break;
			case SUBCLASS_MODEL:
				m_strCategory = getString(R.string.vehicledescedit_model);
				setTitle(R.string.vehicledescedit_model);
				break;
			case SUBCLASS_TYPE:
				m_strCategory = getString(R.string.vehicledescedit_type);
				break;
			default:
				break;
			}
		}

		// Update UI with options received from bundle
		setTitle(m_strCategory);

		ListView listview = (ListView) findViewById(R.id.list);

        if (MainActivity.USE_CARBON_BACKGROUND) {
            listview.setBackgroundResource(R.drawable.background_portrait_carbon);
        }

        adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		Layout();
	}

	public void onResume() {
		super.onResume();
		// nothing to pick from, go straight to the text prompt
		if (adapter.getCount() <= 1) {
			showTextEntryField();
		}
	}

	public void Layout(){
		// updates UI based on data

		adapter.Clear();
		// The "not listed" row is left out only when s_privateLabelType is 3 and there are no
		// values.
		if (!((MainActivity.s_privateLabelType == 3) && (valuesArray.length == 0))) {
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "My " + m_strCategory + " is not listed"));
		}
		int numValues = valuesArray.length;
		int customIndex = -1;
		// Value i sits at adapter position i+1, after the "not listed" row. customIndex becomes 0
		// once selectedValue is found among the values.
		for (int i=0; i < numValues; i++) {
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, valuesArray[i]));
			if (valuesArray[i].equals(selectedValue)) {
				customIndex = 0;
				adapter.RadioSelected(i+1);
			}
		}
		// For example, with values {"2019","2020"} and selectedValue "2018", the rows are "not
		// listed" (0), 2019 (1), 2020 (2) and 2018 (3), and row 3 is selected.
		if (customIndex != 0) {
			if (!selectedValue.equalsIgnoreCase("")) {
				adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL_RADIO, selectedValue));
				adapter.RadioSelected(numValues+1);
			}
		}
	}

	private void showTextEntryField()
	{
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Enter " + m_strCategory);
		if (MainActivity.s_privateLabelType != 3) {
			alertDialog.setMessage("Please enter your vehicle's " + m_strCategory + ". " + (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null) + " will work with your vehicle even though we do not have it listed.");
		} else {
			alertDialog.setMessage("Please enter your vehicle's " + m_strCategory + ".");
		}
		final EditText editText = new EditText(this);
		// The input type is chosen by comparing the category text case-insensitively with these
		// words. It applies only when the string resource text equals one of them.
		if (m_strCategory.equalsIgnoreCase("year")) {
			editText.setInputType(2);
		}
		if (m_strCategory.equalsIgnoreCase("make")) {
			editText.setInputType(532481);
		}
		if (m_strCategory.equalsIgnoreCase("model")) {
			editText.setInputType(532481);
		}
		if (m_strCategory.equalsIgnoreCase("type")) {
			editText.setInputType(528385);
		}

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the Enter key or the Done action returns the typed text at once.
				// Returning false lets the editor's default handling go on.
				if (((event != null )&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE) ){
					String strText = editText.getText()+"";
					valueSelected(strText);
				}
				return false;
			}});

		
	    alertDialog.setView(editText);
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE ,"Save", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		// The text is returned even when empty.
	    		dialog.cancel();
	    		String strText = editText.getText() + "";
				valueSelected(strText);
	    	}
	    });

	    // A null listener makes Cancel only close the dialog, so the user stays on the list.
	    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE ,"Cancel", (DialogInterface.OnClickListener)null);
	    alertDialog.show();
	}

	public void ItemSelected(int position){
		// Only positions 1 to valuesArray.length return a listed value. Position 0 and the
		// appended custom row both reopen the prompt. With two values, for example, position 3
		// opens the prompt.
		if (position != 0 && position <= valuesArray.length) { // must be 1 to valuesArray.length or we display the text prompt
			valueSelected(((PListItem)adapter.getItem(position)).labelText);
		} else {
			showTextEntryField();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ItemSelected(position);
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Only checked events act, so the radio being unchecked elsewhere is ignored. The tag is
		// read as an Integer row position.
		if (isChecked)
			ItemSelected((Integer)button.getTag());
	}

	private void valueSelected(String strValue){
		// The activity ends right after the result is set, whether the value came from the list or
		// from the prompt.
		Intent resultIntent = new Intent();
    	
    	resultIntent.putExtra("value", strValue);
    	setResult(Activity.RESULT_OK, resultIntent);

		finish();
	}
}
