package com.telnero.DashCommand;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//=========================================================================================
// Handles displaying & controlling the app's console. The console displays various ongoing
// debug messages / cab check data as well as any responses to any commands the user sent
// (or that were sent by the app automatically).
//=========================================================================================
public class ConsoleActivity extends PPE_Activity
{
	
	//==========================================================================
	public class SendEmailThreadOld extends Thread
	{
		@Override
		public void run()
		{
			File txt = new File(MainActivity.GetConfigDirPath() + "/techlog.tr");
			byte [] data = MainActivity.GetLogfileData();

			try
			{
				// Only asks for deletion when the VM exits, so the file is still there while the
				// chosen mail app reads it.
				txt.deleteOnExit();
				FileOutputStream fOut = new FileOutputStream(txt);
				
				// With no log data the thread ends here after the file has already been opened; no
				// chooser is shown and no alert is raised.
				if (data == null)
					return;
				
				fOut.write(data);
			}
			catch (IOException e1)
			{
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "Could not create attachment");
				return;
			}

			// data cannot be null here, because the null case returned inside the try block.
			String sizeString = MainActivity.GetFilesizeString(data.length);
			String timeString = MainActivity.GetLocalTimeString();
			String apkVersion = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_VERSION_STRING, null);
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		    StrictMode.setVmPolicy(builder.build());

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DashCommand Techlog " + timeString);
			
			// The recipient address comes from the native side through JniCall, as do the version
			// string above and the product details.
			String destEmail = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_VENDOR_SUPPORT_EMAIL, null);
				
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{destEmail});
			emailIntent.putExtra(Intent.EXTRA_TEXT, "DashCommand Techlog" +
													"\nSize: " + sizeString +
													"\nDate/Time: " + timeString +
													"\n\nSent from DashCommand " + apkVersion + " on my " + Build.MODEL + ".");
			
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + MainActivity.GetConfigDirPath() + "/techlog.tr")); 
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}

	//==========================================================================
	public class SendEmailThread extends Thread
	{
		/**
		 * Follows the same steps as SendEmailThreadOld, but closes the stream in a finally block
		 * and attaches the log through a FileProvider content URI.
		 */
		@Override
		public void run()
		{
			File txt = new File(MainActivity.GetConfigDirPath() + "/techlog.tr");
			byte [] data = MainActivity.GetLogfileData();

			try{
				txt.deleteOnExit();
				FileOutputStream fOut = new FileOutputStream(txt);
				// The finally block closes the stream on every exit, including the early return
				// for null data and a failed write; an IOException from write or close still
				// reaches the outer catch and shows the alert.
				try {
				
				if (data == null)
					return;
				
				fOut.write(data);
				} finally {
					fOut.close();
				}
			}
			catch (IOException e1){
				MainActivity.globalMainActivity.ShowAlertCallback("Error", "Could not create attachment");
				return;
			}
			
			String sizeString = MainActivity.GetFilesizeString(data.length);
			String timeString = MainActivity.GetLocalTimeString();
			String apkVersion = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_VERSION_STRING, null);

			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		    StrictMode.setVmPolicy(builder.build());

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DashCommand Techlog " + timeString);
			
			String destEmail = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_VENDOR_SUPPORT_EMAIL, null);
				
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{destEmail});
			emailIntent.putExtra(Intent.EXTRA_TEXT, "DashCommand Techlog" +
													"\nSize: " + sizeString +
													"\nDate/Time: " + timeString +
													"\n\nSent from DashCommand " + apkVersion + " on my " + Build.MODEL + ".");
             // The authority must match a FileProvider declared for the running package, so the
             // label type picks which one; only type 3 uses the second authority.
             String authority = "com.telnero.DashCommand.FileProvider";
             if(MainActivity.s_privateLabelType == 3)
                 authority = "com.lormerix.DashLink.FileProvider";

            // getUriForFile maps txt to a content URI and throws IllegalArgumentException if the
            // file is not under a path configured for that provider.
            Uri  contentUri = FileProvider.getUriForFile(ConsoleActivity.this, authority, txt);

            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			// Lets the app that receives the intent open the content URI without holding storage
			// permission itself.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
	
	//==========================================================================
	boolean WasDebuggingOnScreenOpen = false;
	
	//--------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
       	super.onCreate(savedInstanceState);
       	setContentView(R.layout.console);
       	
       	//----------------------------------------------------------------------
       	// Update the displayed text
       	//----------------------------------------------------------------------
       	ShowText();
       	
       	// Taken only here, so toggling debug mode from this screen's menu does not change it; the
       	// screen must be reopened before the send action accepts the log.
       	WasDebuggingOnScreenOpen = MainActivity.GetConsoleDebugMode();
    }
	

	//----------------------------------------------------------------------
	private void ShowText()
	{
		String consoleText = MainActivity.GetConsoleOutputString();
        TextView text = (TextView)findViewById(R.id.console_text);
		text.setText(consoleText);	
	}
	
	
    //----------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	//------------------------------------------------------------------
    	// Update the debug option text to either read "Enable debugging" or
    	// "Disable debugging" as required.
    	//------------------------------------------------------------------
    	MenuItem menuItem = menu.findItem(R.id.menu_console_debug);
    	
    	// Runs each time the menu is prepared, so the title follows any toggle made since it was
    	// last shown.
    	if(MainActivity.GetConsoleDebugMode() == true)
    		menuItem.setTitle(R.string.console_menu_title1_);
    	else
    		menuItem.setTitle(R.string.console_menu_title1);
        
        return true;
    }

	
	//--------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.console_menu, menu);
		return true;
	}
	
	
	//--------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    if (item.getItemId() == R.id.menu_console_debug)
	    {
	    	// Flips the mode held by MainActivity; the menu title picks up the new state on its
	    	// next preparation.
	    	MainActivity.ToggleConsoleDebugMode();
	    	
	    	//----------------------------------------------------------------------
	        // Update displayed text to reflect destination of new outgoing debug
	    	// data.
	    	//----------------------------------------------------------------------
	    	ShowText();
	        
	        return true;
	    }
	    
	    //--------------------------------------------------------------------------
	    // Send the tech log via e-mail. First, create the tech log file - if we
	    // can't, alert the user.
	    //--------------------------------------------------------------------------
	    if (item.getItemId() == R.id.menu_console_send)
	    {
	    	// Example: debug off, so this error; enable it from this menu, so
	    	// WasDebuggingOnScreenOpen is still false and the second error shows; leave, reproduce
	    	// the issue, reopen the console, and the thread starts.
	    	if(MainActivity.GetConsoleDebugMode() == false)
	    	{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("Debugging must be enabled before generating a tech log!\nPlease enable debugging, and then " +
	        					   "reproduce your concern or issue.");
	        	builder.setTitle("Error");
	        	builder.setPositiveButton("OK", null);
	       	 	builder.setCancelable(true);
	       	 	builder.create().show();
	    		return true;
	    	}
	    	else if(WasDebuggingOnScreenOpen == false)
	    	{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("Please reproduce your concern and then return the the Console to generate a tech log.");
	        	builder.setTitle("Error");
	        	builder.setPositiveButton("OK", null);
	       	 	builder.setCancelable(true);
	       	 	builder.create().show();
	    		return true;
	    	}
	    	else
	    	{
	    		// Writing the file and building the intent run off the UI thread; each tap that
	    		// reaches here starts a new thread.
	    		new SendEmailThread().start();
	    		return true;
	    	}
	    }
	    
	    //--------------------------------------------------------------------------
	    // Handle console clear action
	    //--------------------------------------------------------------------------    
	    if (item.getItemId() == R.id.menu_console_clear)
	    {
	    	// Clears MainActivity's stored strings first, so ShowText then draws the now-empty
	    	// console.
	    	MainActivity.ClearConsoleOutputStrings();
	    	ShowText();
	    	return true;
	    }
	    
	    //--------------------------------------------------------------------------
	    // Handle sequential logging option
	    //--------------------------------------------------------------------------
	    if (item.getItemId() == R.id.menu_console_sequential_logging)
	    {
	    	SequentialLoggingMenuItemSelected();
	    	return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	

	//----------------------------------------------------------------------
	// SequentialLoggingMenuItemSelected()
	//
	// Handle user selecting the Sequential Logging option in the menu.
	//----------------------------------------------------------------------
	private void SequentialLoggingMenuItemSelected()
	{
    	AlertDialog.Builder seqLogDialog = new AlertDialog.Builder(this);
        seqLogDialog.setTitle("Sequential Writing");
        seqLogDialog.setMessage("Set filename:");
 		LayoutInflater inflater  = getLayoutInflater();
 		View theView = inflater.inflate(R.layout.dialog_input_view, null);
        final EditText input = (EditText)theView.findViewById(R.id.edittext);
        // Prefills a file in the root of external storage; the user may replace it with any path.
        input.setText(Environment.getExternalStorageDirectory().getPath() + "/DashCommand_debug.tr");
        seqLogDialog.setView(theView);
        
        seqLogDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              String url = input.getText().toString();
              // The text is passed on as typed, with no check that it is empty or a usable path.
              MainActivity.SetDebugSequentialWriting(url);
            }
        });
        
        seqLogDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	// Don't do anything.
            }
        });
        
        seqLogDialog.show();
	}
}
