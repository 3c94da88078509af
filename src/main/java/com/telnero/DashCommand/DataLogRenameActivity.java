/*
 * Lets the user rename one data log, chosen by the "logKey" intent extra, which stays 0 if no
 * extras are passed. Each onResume fills the field with the log's stored name. The save button
 * renames the log only when the trimmed text is non-empty, and then closes the screen.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class DataLogRenameActivity extends PPE_Activity implements View.OnClickListener {

	int mLogKey = 0;
	
	EditText editText = null;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_log_rename);

		Bundle extras = getIntent().getExtras();
		if( extras != null )
			mLogKey = extras.getInt("logKey");
 
		editText = (EditText) findViewById(R.id.file_name);
		// plain text without suggestions, to avoid the spell check popup
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		Button saveButton = (Button) findViewById(R.id.footer_button1);
		saveButton.setText(R.string.save);
		saveButton.setOnClickListener(this);
		
    	// show keyboard when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override public void onResume() {
		super.onResume();		
		// Field 0 of the log information is the log's name, so every resume resets any unsaved
		// edit to the stored name.
		String[] logFileInfo = MainActivity.GetLogFileInformation(mLogKey);
		editText.setText(logFileInfo[0]);
	}
	
	public void RenameDataLog() {
		// Trimming means input made only of spaces counts as empty and leaves the name unchanged.
		String newName = editText.getText().toString().trim();
		if( !newName.equals("") )
			MainActivity.RenameVehicleLogFile(mLogKey, newName);
	}

	@Override public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.footer_button1) {
			RenameDataLog();
			// The screen closes even when no rename happened.
			finish();
		}
		
	}
}
