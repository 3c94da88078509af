/*
 * Shows a text field prefilled with a URL prefix. When the button is pressed, the entered text
 * goes to MainActivity, which queues a render-thread JNI call to add a PID script from that URL.
 */
package com.telnero.DashCommand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddPidScriptsActivity extends PPE_Activity implements android.view.View.OnClickListener 
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_pid_scripts);
		
		EditText editText = (EditText)findViewById(R.id.edit_text);
		editText.setText("http://www.forum.example/forum/index.php?action=dlattach;topic=");
		
		Button button = (Button)findViewById(R.id.add_pid_scripts_button);
		button.setOnClickListener(this);
	} 


	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch(id)
		{
		case R.id.add_pid_scripts_button:
			String scriptURL = ((EditText)findViewById(R.id.edit_text)).getText().toString();
			// The call is only scheduled here, and the text is passed exactly as typed.
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_PID_SCRIPT_ADD_FROM_URL, new Object[] {scriptURL});
			break;
		}
	}
}
