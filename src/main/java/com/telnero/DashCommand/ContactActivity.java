/*
 * Lists ways to contact support and acts on the tapped row. onCreate adds a single row, Email
 * support, using ID_EMAIL for both its item key and the id given to addItemWithId. onItemClick
 * narrows the clicked row's id to int and switches on the ID_ constants: the email case starts
 * ContactEmailThread, which opens a mail chooser, and the other cases open a URL obtained through
 * JniCall. Every tap is refused with an alert while MainActivity reports the head-unit connection.
 */
package com.telnero.DashCommand;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

//================================================================================================
// Displays the list of ways the user can contact support.
//================================================================================================
public class ContactActivity extends PPE_Activity implements
AdapterView.OnItemClickListener
{
	ListView listView = null;
	
	// These allow us to track which 'contact' option corresponds to which listview ID
	private final int ID_EMAIL = 1;
	private final int ID_FORUM = 2;
	/**
	 * A negative id keeps this option apart from the positive ids; the switch below matches on the
	 * row id alone.
	 */
	private final int ID_USER_SURVEY = -1;
	
    @Override
   	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.list_plain);
        
        int privateLabelType = (Integer)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null);
        listView = (ListView)findViewById(R.id.list); 
        listView.setOnItemClickListener(this);
              
        PListAdapter adapter = new PListAdapter(this); 
        
        adapter.addItemWithId(new PListItem(ID_EMAIL, "Email support"), ID_EMAIL);
        
        listView.setAdapter(adapter);
    }

    
	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id)
	{
		// Checked before the id is looked at, so all options are blocked in this state, not only
		// email.
		if(MainActivity.globalMainActivity.IsPioneerAppRadioConnected())
		{
			MainActivity.globalMainActivity.ShowAlertCallback("", "This feature is disabled while connected to the Pioneer head unit.");
			return;
		}

		// Works because the private final ints are compile-time constants, which case labels
		// require; the match relies on the adapter reporting the id given to addItemWithId.
		int mappedId = (int)id;
		
		switch(mappedId)
		{
			case ID_EMAIL:
				
				new ContactEmailThread().start();
				
				break;
				
			case ID_FORUM:
				
				// The URL string comes from the native side and is opened with whatever app
				// handles ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_FORUM_URL, null))));
				break;
				
			case ID_USER_SURVEY:
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_USER_SURVEY_URL, null))));
				break;
		}
	}
	
	//==========================================================================
	public class ContactEmailThread extends Thread
	{
		/**
		 * Builds a mail intent with a prefilled body and no attachment; the subject is the product
		 * name and local time, and the recipient comes from JniCall.
		 */
		@Override
		public void run()
		{
			String timeString = MainActivity.GetLocalTimeString();
			String apkVersion = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_VERSION_STRING, null);
			String appName = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);
			String destEmail = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_VENDOR_SUPPORT_EMAIL, null);

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{destEmail});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " " + timeString);

			String PreloadEmailText = "If you have a comment or question, we'd love to hear from you." +
									  "\n\nIf you require technical support, please provide a description of the issue " +
									  "you're experiencing, your device type, operating system, brand and model of "+
									  "OBD-II hardware, and any screenshots that may assist in identifying and resolving " +
									  "the issue." +
									  "\n\nSent from " + appName + " " + apkVersion + " on my " + Build.MODEL + ".\n\n";
			
			emailIntent.putExtra(Intent.EXTRA_TEXT, PreloadEmailText);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
}
