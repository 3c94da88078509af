/*
 * Generic editor for one text value. The caller passes "value", "keyboard" (an input type),
 * "title" and "description" extras. Save returns the edited text under "value" with RESULT_OK, and
 * Cancel returns RESULT_CANCELED. Back finishes at once when the text is unchanged; otherwise it
 * asks whether to save first and then takes the save or cancel path.
 */
package com.telnero.DashCommand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class SingleTextFieldActivity extends PPE_Activity implements View.OnClickListener {
	
	/**
	 * Original value, used by onBackPressed to detect an edit. It stays "" when no extras arrive.
	 */
	String m_value = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// force keyboard display
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setContentView(R.layout.single_text_field_activity);
		
		Bundle bundle = getIntent().getExtras();

		// These defaults apply when the activity starts without extras, and in that case the title
		// is left unchanged.
		int mKeyboard = 0;
		String mTitle = "";
		String mDescription = "";
		if (bundle != null) {
			m_value = bundle.getString("value");
			mKeyboard = bundle.getInt("keyboard");
			mTitle = bundle.getString("title");
			mDescription = bundle.getString("description");
			setTitle(mTitle);
		}
		
		((Button)findViewById(R.id.button_save)).setOnClickListener(this);
		((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);

		EditText mEditField = (EditText)findViewById(R.id.edit_field);
		// The keyboard extra is applied directly as the input type, and 0 when it is absent.
		mEditField.setInputType(mKeyboard);
		mEditField.setText(m_value);

		TextView mDescriptionView = (TextView)findViewById(R.id.description);
		mDescriptionView.setText(mDescription);
	}
	
	private void save() {
		EditText mEditField = (EditText)findViewById(R.id.edit_field);
		
		// The result holds only the current text. The caller tells save from cancel by the result
		// code.
		Intent resultIntent = new Intent(); 
		resultIntent.putExtra("value", mEditField.getText().toString());
        setResult(Activity.RESULT_OK, resultIntent); 
        
        // Finish the edit pane
        finish();
	}

	private void cancel() {
        // cancel entire request, do not pass new value, call finish
        setResult(Activity.RESULT_CANCELED, new Intent()); 
        finish();
	}

	@Override
	public void onClick(View v) {
        if (v.getId() == R.id.button_save) {
        	save();
        } else if (v.getId() == R.id.button_cancel) {
        	cancel();
        }
	}
	
	@Override
	public void onBackPressed() {
		EditText mEditField = (EditText)findViewById(R.id.edit_field);
		String newVal = mEditField.getText().toString();

		// The dialog appears only when the text differs from the original. Yes goes through save
		// and No through cancel, and either one finishes the activity.
		if (!m_value.equals(newVal)) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.save_your_changes))
			.setPositiveButton(getString(R.string.yes) , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel();
				}
			})
			.setTitle("")
			.create();
			dialog.show();
		} else {
			// just finish this activity.
			finish();
		}
	}


}
