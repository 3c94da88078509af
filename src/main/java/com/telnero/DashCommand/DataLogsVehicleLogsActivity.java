/*
 * Lists the data logs of one vehicle, or of all vehicles when vehicleKey is -1, and lets the user
 * mark logs to play, delete, rename, export or email. Layout rebuilds the rows from the log key
 * list in reverse order and restores marks saved across recreation. Row clicks toggle a checkbox
 * image and keep markedCount in step with it, and the footer buttons are enabled by that count.
 * Play, delete and export are scheduled as render-thread JNI calls. Emailing writes the logs into
 * the config directory, zipping them when there are several files or a csv file, and shares them
 * through a FileProvider URI with a chooser. onActivityResult later marks those temporary files
 * for deletion.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class DataLogsVehicleLogsActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	PListAdapter adapter = null;
	Button loadButton = null;
	Button moreButton = null;
	Button deleteButton = null;
	
	private final int ITEM_LOAD = 1;
	private final int ITEM_DELETE = 2;

	private final int ITEM_RENAME = 3;
	private final int ITEM_EMAIL_LGF = 4;
	private final int ITEM_EXPORT_LGF = 5;
	private final int ITEM_EXPORT_CSV = 6;
	private final int ITEM_EMAIL_CSV = 7;
	private final int ACTION_EMAIL = 1;
	
	/**
	 * -1 means all vehicles; it stays -1 only when the intent has no extras at all.
	 */
	int mVehicleKey = -1;
	/**
	 * Keys are held in the order MainActivity returns them, and rows show them reversed.
	 */
	int[] datalogKeys = null;
	/**
	 * Number of rows whose checkbox image is on; SetButtonsEnabled and GetSelectedLogKeys both
	 * depend on it being exact.
	 */
	int markedCount = 0;
	int selectedLogfileKey = 0;
	/**
	 * Log keys marked before the activity was recreated; Layout uses them once and then clears
	 * them.
	 */
	int[] savedSelections = null;
	private String m_callingActivity = null;

	/**
	 * Non-null only while a csv is being written for emailing; onSaveCsvFinished uses this to tell
	 * an email from a plain export.
	 */
	private File m_tempCsvFile = null;		// csv file we are creating to mail 
	/**
	 * Filled by SendEmailThread and read in onActivityResult once the chooser returns.
	 */
	private File[] m_tempFilesToDelete = null;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			mVehicleKey = extras.getInt("vehicleKey");
			m_callingActivity = extras.getString( "calling_activity" );
		}
		
		if( mVehicleKey == -1 )
			setTitle("All Vehicles");
		else
			setTitle( MainActivity.GetVehicleYear(mVehicleKey) + " " + MainActivity.GetVehicleMake(mVehicleKey) + " " + MainActivity.GetVehicleModel(mVehicleKey) );
		
		// Marks are restored by log key rather than by row position, so they still match if the
		// list order changes.
		if( savedInstanceState != null ) {
			savedSelections = savedInstanceState.getIntArray("selectedLogKeys");
			selectedLogfileKey = savedInstanceState.getInt("selectedLogfileKey");
		}
		
		setContentView(R.layout.list_with_three_button_footer);
		ListView listView = (ListView) this.findViewById(R.id.list);
		adapter = new PListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if( MainActivity.USE_CARBON_BACKGROUND )
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);

		loadButton = (Button) this.findViewById(R.id.footer_button1);
		moreButton = (Button) this.findViewById(R.id.footer_button2);
		deleteButton = (Button) this.findViewById(R.id.footer_button3);
		
		loadButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override public void onResume() {
		super.onResume();
		Layout();
	}
	
	public void Layout() {
		adapter.Clear();
		markedCount = 0;
		datalogKeys = MainActivity.GetVehicleLogFileKeyList(mVehicleKey);
		// Each row shows the log's name (field 0), date and time (field 1) and size (field 2).
		for( int i=0; i<GetDatalogKeyCount(); i++ ) {
			int logKey = GetDatalogKeyAtPosition(i);
			String[] logFileInfo = MainActivity.GetLogFileInformation(logKey);
			
			int checkboxId = R.drawable.checkbox_off_background;
			// A row starts checked only if its key was saved as a selection, and each match adds
			// one to markedCount.
			if( savedSelections != null ) {
				checkboxId = R.drawable.checkbox_off_background;
				for( int sk : savedSelections ) {
					if ( sk == logKey) {
						markedCount++;
						checkboxId = R.drawable.checkbox_on_background;
					}
				}
			}
			
			adapter.addItem( new PListItem(PListAdapter.ITEM_TYPE_DATA_LOG_OVERVIEW, logFileInfo[0], logFileInfo[1], logFileInfo[2], checkboxId) );
		}
		adapter.notifyDataSetChanged();
		
		// Labels are reset without a count suffix, matching markedCount, which is rebuilt from the
		// saved selections.
		loadButton.setText( getString(R.string.play) );
		moreButton.setText( getString(R.string.more) );
		deleteButton.setText( getString(R.string.delete) );
		SetButtonsEnabled();
		// Cleared so that later rebuilds, such as after a delete, start with nothing marked.
		savedSelections = null;
	}
	
	public void SetButtonsEnabled() {
		// Play and More act on one log, so they need exactly one mark; Delete works with any
		// number of marks above zero.
		if( markedCount == 0 ) {
			loadButton.setEnabled(false);
			moreButton.setEnabled(false);
			deleteButton.setEnabled(false);
		} else if( markedCount == 1 ) {
			loadButton.setEnabled(true);
			moreButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			loadButton.setEnabled(false);
			moreButton.setEnabled(false);
			deleteButton.setEnabled(true);
		}
	}

	// Dialog management
	private final int DIALOG_DELETE_ONE = 1;
	private final int DIALOG_DELETE_MULTIPLE = 2;
	@Override protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_DELETE_ONE:
			return new AlertDialog.Builder(MainActivity.currentActivity)
				   	.setMessage(getString(R.string.delete_log_warning))
			   	  	.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			   	  		public void onClick(DialogInterface dialog, int whichButton) {}
			   	  	}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
			   	  		public void onClick(DialogInterface dialog, int whichButton) { DeleteSelectedLog(); }
			   	  	}).setTitle(getString(R.string.confirm_delete)).create();
		case DIALOG_DELETE_MULTIPLE:
			return new AlertDialog.Builder(this)
	   			.setMessage(getString(R.string.delete_log_warning))
	   			.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int whichButton) {}
	   	  		}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
	   	  			public void onClick(DialogInterface dialog, int whichButton) { DeleteLogs(); }
	   	  		}).setTitle(getString(R.string.confirm_delete)).create();
		}

		return super.onCreateDialog(id);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PListItem eListItem = (PListItem) adapter.getItem(position);
		// The checkbox image resource itself is the row's selected state; there is no separate
		// flag.
		if(eListItem.imageResource == R.drawable.checkbox_off_background) {
			eListItem.imageResource = R.drawable.checkbox_on_background;
			markedCount++;
		} else {
			eListItem.imageResource = R.drawable.checkbox_off_background;
			markedCount--;
		}
		adapter.notifyDataSetChanged();
		
		// With 3 marked rows the labels read, for example, the delete string followed by "(3)".
		String appendText = (markedCount == 0) ? "" : "(" + markedCount + ")";
		loadButton.setText( getString(R.string.play) + appendText );
		moreButton.setText( getString(R.string.more) + appendText );
		deleteButton.setText( getString(R.string.delete) + appendText );
		SetButtonsEnabled();
	}
	
	public int[] GetSelectedLogKeys() {
    	
		// Keys are collected in displayed row order, and each row position is mapped back through
		// the reversed key list.
		int[] logKeys = new int[markedCount];
    	int markedIndex = 0;
		for( int i=0; i<adapter.getCount(); i++ ) {
			
			PListItem eListItem = (PListItem) adapter.getItem(i);
    		if( eListItem.imageResource == R.drawable.checkbox_on_background )
    			logKeys[markedIndex++] = GetDatalogKeyAtPosition(i);
		}
		return logKeys;
	}
	
	private int GetDatalogKeyCount() { return datalogKeys.length; }
	/**
	 * Rows show the newest end first: with keys {5, 8, 9}, position 0 returns 9 and position 2
	 * returns 5.
	 */
	private int GetDatalogKeyAtPosition(int position) { return datalogKeys[datalogKeys.length - 1 - position]; }
    
	private void showMoreDialog() {
		
		ListView lv = new ListView(this);		
		// This local adapter shadows the field and only feeds the options dialog.
		PListAdapter adapter = new PListAdapter(this); 					
		lv.setAdapter(adapter);

		// Each option is added with an ITEM_ id, which MoreOptionsListener compares with the row
		// id it receives.
		adapter.addItemWithId( new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Email .lgf (ScanXL file)"), ITEM_EMAIL_LGF );
		adapter.addItemWithId( new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Email .csv (spreadsheet file)"), ITEM_EMAIL_CSV );
		adapter.addItemWithId( new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Export .lgf (ScanXL file)"), ITEM_EXPORT_LGF );
		adapter.addItemWithId( new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Export .csv (spreadsheet file)"), ITEM_EXPORT_CSV );
		adapter.addItemWithId( new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Rename"), ITEM_RENAME );
		
		AlertDialog dialog = new AlertDialog.Builder(MainActivity.currentActivity).setView(lv).create();
	
		lv.setOnItemClickListener( new MoreOptionsListener(dialog) );
		dialog.show();		
	}
	
	public void LoadLog(int logKey) {
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_LOAD_VEHICLE_LOG_FILE, new Object[] {new Integer(logKey)} );
		// Returns to the activity named by the "calling_activity" extra after the load has been
		// scheduled.
		MainActivity.globalMainActivity.RevertToActivity(m_callingActivity);
	}


	// export .lgf
	private void ExportLgf(final int logKey) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Export .lgf");
		alert.setMessage("Set filename:");

		// Set an EditText view to get user input
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_input_view,null);
			
		String[] logFileInfo = MainActivity.GetLogFileInformation(logKey);
		final EditText input = (EditText) layout.findViewById(R.id.edittext);
		// The suggested path is the config directory plus the log name with a .lgf extension; the
		// user may edit it.
		input.setText( MainActivity.GetConfigDirPath() + "/" + logFileInfo[0] + ".lgf" );
		alert.setView(layout);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Whatever path is in the field when Ok is pressed is passed on unchecked.
				saveLgf( logKey, value );
			}
				
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		
		alert.show();		
	}
	
	private void saveLgf(int logKey, String filePath) {
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_DATALOG_EXPORT_LGF, new Object[] {new Integer(logKey), filePath} );
	}

	// email csv
	private void EmailCsv(int logKey) {

		String[] logFileInfo = MainActivity.GetLogFileInformation(logKey);
		// The name is passed through FormatFileNameFromString before it becomes the csv file name
		// in the config directory.
		String fileName = MainActivity.FormatFileNameFromString(logFileInfo[0]) + ".csv";
		m_tempCsvFile = new File( MainActivity.GetConfigDirPath(), fileName );
		// Only the save is scheduled here; the email is sent from onSaveCsvFinished once the csv
		// has been written.
		saveCsv( logKey, m_tempCsvFile.getPath() );
	}

	// exportCsv
	private void ExportCsv(final int logKey) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Export .csv");
		alert.setMessage("Set filename:");

		// Set an EditText view to get user input
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_input_view,null);
			
		String[] logFileInfo = MainActivity.GetLogFileInformation(logKey);
		final EditText input = (EditText) layout.findViewById(R.id.edittext);
		input.setText( MainActivity.GetConfigDirPath() + "/" + logFileInfo[0] + ".csv" );
		alert.setView(layout);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				saveCsv( logKey, value );
			}
				
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		
		alert.show();		
	}

	private void saveCsv(int logKey, String filePath) {
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_DATALOG_EXPORT_CSV, new Object[] {new Integer(logKey), filePath} );
	}
	
	public void onSaveCsvFinished( Boolean success ) {

		// if no csv file, we are exporting
		if( m_tempCsvFile == null ) {
			if(success)
				ShowAlertInActivity( "Export Finished", "The .csv file has been exported." );
			else
				ShowAlertInActivity( "ERROR", "The export failed." );
		} else {
			// email the csv file
			if(success) {
				int[] logKeys = GetSelectedLogKeys();
				SendEmailThread sett = new SendEmailThread( logKeys );
				sett.setUseCsvFile( m_tempCsvFile );
				// run() is called directly, so the email setup runs on the current thread, not on
				// a new thread.
				sett.run();
			} else {
				// delete temp file
				m_tempCsvFile.delete();
			}
			// Cleared in both cases so the next finished save is treated as an export unless
			// EmailCsv sets it again.
			m_tempCsvFile = null;
		}
	}

	public void onSaveLgfFinished( Boolean success ) {
		if(success)
			ShowAlertInActivity( "Export Finished", "The .lgf file has been exported." );
		else
			ShowAlertInActivity( "ERROR", "The export failed." );
	}

	public void DeleteSelectedLog() {
		// The delete call takes an array of keys, so the single key is wrapped in one.
		int[] logKeys = { selectedLogfileKey };
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_DELETE_VEHICLES_LOG_FILES, new Object[] {logKeys} );
	}

	public void DeleteLogs() {
		int[] logKeys = GetSelectedLogKeys();
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall( JniCallObject.METHOD_DELETE_VEHICLES_LOG_FILES, new Object[] {logKeys} );
	}
	
	public void onLogsDeleted() {
		// Rebuilding the list also sets markedCount back to zero and disables the buttons.
		Layout();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving keys rather than row positions lets Layout restore the marks even if the list has
        // changed.
        outState.putIntArray("selectedLogKeys", GetSelectedLogKeys());
        outState.putInt("selectedLogfileKey", selectedLogfileKey);
    }	
	
	@Override public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.footer_button1)
			LoadLog( GetSelectedLogKeys()[0] );
		else if(id == R.id.footer_button2)
			showMoreDialog();
		else if(id == R.id.footer_button3) {
			if( markedCount > 0 )
				showDialog(DIALOG_DELETE_MULTIPLE);
			else 
				MainActivity.globalMainActivity.ShowAlertCallback("", "Please select a log to delete");
		}
	}
	
	  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  // deleteOnExit only arranges deletion for when the VM shuts down; the files stay on disk
		  // until then.
		  if( requestCode == ACTION_EMAIL && m_tempFilesToDelete != null )
			  for( int i=0; i<m_tempFilesToDelete.length; i++ )
					 m_tempFilesToDelete[i].deleteOnExit();
	  }
	
	  
	  
	private class MoreOptionsListener implements AdapterView.OnItemClickListener {

		private AlertDialog m_dialog = null;
		
		MoreOptionsListener( AlertDialog dialog ) {
			m_dialog = dialog;
		}
		
        /**
         * Rename, export and csv email use only the first selected log, while .lgf email sends all
         * selected logs.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	
        	int[] keys = GetSelectedLogKeys();
        	if(id == ITEM_EMAIL_LGF) {
        		SendEmailThread sett = new SendEmailThread( keys );
        		sett.run();
        	} else if(id == ITEM_EMAIL_CSV)
        		EmailCsv( keys[0] );
        	else if(id == ITEM_EXPORT_CSV)
        		ExportCsv( keys[0] );
        	else if(id == ITEM_EXPORT_LGF)
        		ExportLgf( keys[0] );
        	else if(id == ITEM_RENAME) {
        		Intent i = new Intent(MainActivity.currentActivity, DataLogRenameActivity.class);
            	i.putExtra( "logKey", keys[0] );
            	MainActivity.currentActivity.startActivity(i);
        	}
        	
          	// The options dialog closes after any choice, including one that matches no option.
          	m_dialog.dismiss();
        }    
    }

	
	public class SendEmailThread extends Thread {

		int[] logKeys = null;
		File m_useCsvFile = null;	// set to create a temp csv file to email
		
		SendEmailThread( int[] logKeys ) { this.logKeys = logKeys; }
		void setUseCsvFile( File useCsvFile ) { m_useCsvFile = useCsvFile; }

		private String formatSize(long size) {
			if (size<1024)
				return size+" B";
            // z is the power of 1024 to divide by: for 1536 bytes the top bit is bit 10, so z = 10
            // / 10 = 1, giving "1.5 KB".
            int z = (63-Long.numberOfLeadingZeros(size))/10;
            return String.format("%.1f %sB", (double)size/(1L<<(z*10)), " KMGTPE".charAt(z));
		}
		
		public void run() {

			// The subject and body describe only the first log, even when several logs are
			// attached.
			String[] dataLogInfo = MainActivity.GetLogFileInformation(logKeys[0]);
			String version = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_VERSION_STRING, null );
			String appName = (String) MainActivity.JniCall( JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null );
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			// Installs a VM policy built with no checks, which replaces whatever StrictMode VM
			// policy was active.
			StrictMode.setVmPolicy( builder.build() );

			  Intent intent = new Intent(Intent.ACTION_SEND);
			  intent.setType("application/octet-stream");
			  intent.putExtra(Intent.EXTRA_SUBJECT, appName + " Log File " + dataLogInfo[0]);
			  
			  String fileSizeString = m_useCsvFile != null ? formatSize( m_useCsvFile.length() ) : dataLogInfo[2];
			  String bodyText = "Log File: " + dataLogInfo[0] + "\nSize: " + fileSizeString + "\nDate/Time: " + dataLogInfo[1] +
					  			"\n\nSent from " + appName + " " + version + " on my " + android.os.Build.MODEL + ".";
			  intent.putExtra(Intent.EXTRA_TEXT, bodyText);
			 
			  String[] filePaths = new String[logKeys.length];
			  // For example, 3 logs need 3 slots plus one for the zip, and one log with a csv
			  // needs 2 slots: the csv and the zip.
			  int tempFilesNeeded = logKeys.length + ( ( logKeys.length > 1 || m_useCsvFile != null) ? 1 : 0 );	// need a temp zip file if more than one file or a csv file
			  m_tempFilesToDelete = new File[tempFilesNeeded];

			  File singleFile = null;
			  for( int i=0; i<logKeys.length; i++ ) {
				  
				  String[] dataLogInfo1 = MainActivity.GetLogFileInformation(logKeys[i]);
				  String fileName = MainActivity.GetConfigDirPath() + "/" + MainActivity.FormatFileNameFromString(dataLogInfo1[0]) + ".lgf";

				  if( m_useCsvFile != null ) {
					  // In csv mode every slot points to the same csv file, whatever the number of
					  // keys.
					  filePaths[i] = m_useCsvFile.getPath();
					  m_tempFilesToDelete[i] = m_useCsvFile;
				  } else {
					  filePaths[i] = fileName;
					  File file = new File(fileName);
					  if( i==0 ) singleFile = file;
					  byte[] logFileData = MainActivity.GetVehicleLogFileData( logKeys[i] );
					  FileOutputStream fos;
					  try {
						  m_tempFilesToDelete[i] = file;
						  // The file is recorded for cleanup first; if the log data is null, the
						  // method returns without writing or showing the chooser.
						  if( logFileData == null )
							  return;
						  fos = new FileOutputStream(file);
						  try {
							  fos.write(logFileData);
						  } finally {
							  fos.close();
						  }
					  } catch (IOException e) {
						  MainActivity.globalMainActivity.ShowAlertCallback("Error", "Could not create attachment");
						  return;
					  }
				  }
			  }

			  // Create URI from file provider
			  String fileProvider = MainActivity.s_privateLabelType == 3 ? "com.lormerix.DashLink.FileProvider" : "com.telnero.DashCommand.FileProvider";
			  Uri uri;
			  
			  if( logKeys.length > 1 || m_useCsvFile != null ) {

				  // zip the files
				  Compress compressFile;
				  String zipFile;
				  // Slashes in the formatted date are replaced because they would act as path
				  // separators in the zip file name.
				  String timeStamp = DateFormat.getDateInstance().format(new Date()).replace('/', '-');
				  zipFile = MainActivity.GetConfigDirPath() + "/DataLogs-" + timeStamp + ".zip";
				  compressFile = new Compress(filePaths, zipFile);
				  compressFile.zip();

				  // attach zip to email
			      File file = new File(zipFile);
			      uri = FileProvider.getUriForFile(DataLogsVehicleLogsActivity.this, fileProvider, file);
			      // The zip always takes the last slot, which tempFilesNeeded reserved for it.
			      m_tempFilesToDelete[tempFilesNeeded-1] = file;
			  } else {
			      uri = FileProvider.getUriForFile(DataLogsVehicleLogsActivity.this, fileProvider, singleFile);
			  }

			  intent.putExtra(Intent.EXTRA_STREAM, uri);
			  // Grants the receiving app read access to the content URI, which it could not open
			  // otherwise.
			  intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			  
			  // Show email client
			  DataLogsVehicleLogsActivity.this.startActivityForResult( Intent.createChooser(intent, "Send mail..."), ACTION_EMAIL );
			  
		}
	}
}
