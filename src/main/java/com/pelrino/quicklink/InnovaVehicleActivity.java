/*
 * Shows one stored vehicle as a list menu: a description row with the vehicle photo, a separator,
 * then four labelled rows that open other screens by position. Vehicle text fields are read from
 * the app database on resume. The photo is loaded on a background thread whose handler message
 * triggers LayoutScreen on the UI thread. Tapping the vehicle image opens the gallery picker; the
 * chosen picture is downsampled, shown in row 0 and passed as pixels to the render thread for
 * saving. The delete button runs two confirmation dialogs and asks the Innova server to delete the
 * vehicle, and only a 200 reply schedules the local delete and closes the screen.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telnero.DashCommand.DataLogsVehicleLogsActivity;
import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PListAdapter;
import com.telnero.DashCommand.PListItem;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;
import com.telnero.DashCommand.VehicleDescriptionActivity;
import com.telnero.DashCommand.VehicleEditActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

//------------------------------------------
public class InnovaVehicleActivity extends PPE_Activity implements AdapterView.OnItemClickListener, View.OnClickListener, InnovaAccountClient.InnovaAccountClientDelegate
//------------------------------------------
{
	/**
	 * Row positions must match the order in which LayoutScreen adds items. Position 1 is the
	 * separator header, so no constant uses it.
	 */
	public static final int DESCRIPTION_ROW = 0;
	public static final int VEHICLE_DETAILS_ROW = 2;
	public static final int DIAGNOSTIC_REPORT_HISTORY_ROW = 3;
	public static final int COMMAND_CENTER_ROW = 4;
	public static final int VEHICLE_SETTINGS_ROW = 5;

	/**
	 * Request code for the gallery picker, matched in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 0;
	/**
	 * Target bounds used to choose the downsampling factor for a picked photo.
	 */
	private static final int photoHeight = 480;
	private static final int photoWidth = 640;

	private ListView listView = null;
	private PListAdapter adapter = null;
	private VehicleEditHandler handler = null;
	/**
	 * Current vehicle photo. GetVehiclePhotoThread and onActivityResult write it, and LayoutScreen
	 * reads it.
	 */
	private Bitmap bmp = null;
	private int m_vehicleKey = 0;
	private String year = null;
	private String make = null;
	private String model = null;
	private String type = null;
	private String vin = null;
	/**
	 * Server-side vehicle id. It is reread from the vehicle's settings on every resume and sent
	 * with the delete request and to the detail and report screens.
	 */
	private String m_innovaVehicleId = "";
	
	/**
	 * True while the photo picker is open, so the resume that follows the picker does not rebuild
	 * the list.
	 */
	private boolean pickingImage = false;


	//------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	//------------------------------------------
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_one_button_footer);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Without a vehicleKey extra the key stays 0.
			m_vehicleKey = extras.getInt("vehicleKey");
		}

		// create a background handler
		handler = new VehicleEditHandler();

		// Get a handle to the list view and initialize it
		listView = (ListView) findViewById(R.id.list);
		// Create the list adapter for the list and attach it to the list view
		adapter = new PListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Setup delete vehicle button
		Button deleteButton = (Button) findViewById(R.id.footer_button1);
		deleteButton.setText(R.string.delete);
		deleteButton.setOnClickListener(this);
	}

	//------------------------------------------
	@Override
	public void onResume()
	//------------------------------------------
	{
		// Takes the first value of the InnovaVehicleId setting. It is refreshed on each resume, so
		// a changed id is picked up after returning from another screen.
		m_innovaVehicleId = MainActivity.GetFirstVehicleSetting(m_vehicleKey, "InnovaVehicleId")[0];
		
		// When the picker returns, onActivityResult runs before this resume and has already put
		// the new photo in row 0. The database read and layout are skipped for that one resume.
		if (pickingImage == false)
		{
			ReadValuesFromDatabase();

			// get the photo if needed
			if (bmp == null)
			{
				// The stored photo is loaded off the UI thread. The list stays empty until the
				// thread's handler message lays out the screen.
				new GetVehiclePhotoThread().start();
			}
			else
			{
				// The photo is already in memory, so the list can be rebuilt at once.
				LayoutScreen();
			}
		}

		pickingImage = false;

		super.onResume();
	}

    //----------------------------------------
    @Override
    protected void onPause()
    //----------------------------------------
    {
        super.onPause();

        // Client references are cleared only when the activity is going away; a pause for a child
        // screen keeps them.
        if (isFinishing())
        {
        	InnovaAccountClient.sharedInstance().setDelegate(null);
    		InnovaAccountClient.sharedInstance().setDisplayActivity(null);
        }
    }
    
	//------------------------------------------
    private void deleteVehicleFromInnovaServer()
	//------------------------------------------
    {
    	// Registers this activity before the call so that the delete reply is delivered to
    	// innovaServerDidRespond.
    	InnovaAccountClient.sharedInstance().setDelegate(this);
		InnovaAccountClient.sharedInstance().setDisplayActivity(this);
    	InnovaAccountClient.sharedInstance().callVehicleDelete(m_innovaVehicleId);
    }
	
	//------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	//------------------------------------------
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case SELECT_IMAGE:
			if (resultCode == RESULT_OK)
			{
				// get image uri
				Uri selectedImage = data.getData();
				AssetFileDescriptor fd = null;

				try
				{
					fd = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return;
				}

				// resize the image
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only fills outWidth and outHeight, without allocating pixels,
				// so the sampling factor can be computed.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

				// Integer division per axis, and the larger factor wins. A 4000x3000 photo gives
				// 3000/480 = 6 and 4000/640 = 6, so inSampleSize is 6. A 320x240 photo gives 0 on
				// both axes and is clamped to 1 below. The decoder may round the factor down to a
				// power of two, so the result can exceed 640x480.
				int hRatio = options.outHeight / photoHeight;
				int wRatio = options.outWidth / photoWidth;
				options.inSampleSize = Math.max(hRatio, wRatio);

				if (options.inSampleSize < 1)
					options.inSampleSize = 1;

				options.inJustDecodeBounds = false;

				// The previous bitmap is kept until the new decode succeeds and is recycled only
				// then.
				Bitmap old_bmp = this.bmp;
				this.bmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

				try
				{
					fd.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// A null result means the picture could not be decoded; the error dialog appears
				// and the list row is not changed.
				if (this.bmp == null)
				{
					new AlertDialog.Builder(MainActivity.currentActivity)
					.setMessage("Unable to select image")
					.setPositiveButton("OK", null)
					.setTitle("Error!")
					.setCancelable(true)
					.show();
				}
				else
				{
					if (old_bmp != null)
						old_bmp.recycle();

					// pass the pixel data to the jni global object renderer
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					// Holds one int per pixel, copied row by row with a stride equal to the width;
					// a 640x480 bitmap gives 307200 entries.
					int[] pixels = new int[width * height];
					bmp.getPixels(pixels, 0, width, 0, 0, width, height);

					// The save runs on the render thread, with the vehicle key, the pixel array,
					// width and height passed in that order.
					MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_SAVE_VEHICLE_PHOTO, new Object[]{m_vehicleKey, pixels, width, height});

					// update the list adapter
					((PListItem)adapter.getItem(0)).image = bmp;
					// Row 0 is the description item that LayoutScreen always adds first, so its
					// image is replaced in place.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//------------------------------------------
	private void ReadValuesFromDatabase()
	//------------------------------------------
	{
		year = MainActivity.GetVehicleYear(m_vehicleKey);
		make = MainActivity.GetVehicleMake(m_vehicleKey);
		model = MainActivity.GetVehicleModel(m_vehicleKey);
		type = MainActivity.GetVehicleType(m_vehicleKey);
		vin = MainActivity.GetVehicleVIN(m_vehicleKey);
	}

	//------------------------------------------
	private void LayoutScreen()
	//------------------------------------------
	{
		// Clearing first keeps repeated calls from resume and from the photo handler from stacking
		// duplicate rows.
		adapter.Clear();

		PListItem DescriptionItem = new PListItem(PListAdapter.ITEM_TYPE_VEHICLE_DESCRIPTION, year, make, model, type, true);

		// try to get the photo
		DescriptionItem.image = bmp;

		// layout the screen
		adapter.addItem(DescriptionItem);
		// The separator sits at position 1, which is why the row constants jump from 0 to 2.
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "")); // add Separator
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Vehicle Details"));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Diagnostic Report History"));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Command Center Recordings"));
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Vehicle Settings"));

		adapter.notifyDataSetChanged();
	}

	//------------------------------------------
	public class GetVehiclePhotoThread extends Thread
	//------------------------------------------
	{
		public void run()
		{
			// The check lets a photo already set by onActivityResult survive. ACTION_GET_PHOTO is
			// sent even when no stored photo exists, so the list is laid out either way.
			if (bmp == null)
			{
				bmp = MainActivity.GetVehiclePhoto(m_vehicleKey);
			}

			handler.sendEmptyMessage(VehicleEditHandler.ACTION_GET_PHOTO);
		}
	}

	//------------------------------------------
	public class PhotoPickerThread extends Thread
	//------------------------------------------
	{
		public void run()
		{
			// Opens the gallery on external storage; the result comes back to onActivityResult
			// with request code SELECT_IMAGE.
			Intent photoPickerIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			startActivityForResult(photoPickerIntent, SELECT_IMAGE);
		}
	}

	//------------------------------------------
	public class VehicleEditHandler extends Handler
	//------------------------------------------
	{
		public static final int ACTION_GET_PHOTO = 1;

		/**
		 * The handler is constructed in onCreate on the UI thread, so this runs on that thread and
		 * can touch the adapter.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ACTION_GET_PHOTO:
				LayoutScreen();
				break;
			}
		}
	}

	//------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id)
	//------------------------------------------
	{
		if (pos == DESCRIPTION_ROW)
		{
			Intent intent = new Intent(this, VehicleDescriptionActivity.class);

			// send along some extras to be used in the next window
			intent.putExtra("vehicleKey", m_vehicleKey);
			intent.putExtra("year", year);
			intent.putExtra("make", make);
			intent.putExtra("model", model);
			intent.putExtra("type", type);

			startActivity(intent);
		}
		// Vehicle Details selected
		else if (pos == VEHICLE_DETAILS_ROW)
		{
			Intent intent = new Intent(this, InnovaStayingHealthyActivity.class);
			// send along a few extras to be used in the next window
			intent.putExtra("promptMileage", true);
			intent.putExtra("vehicleKey", m_vehicleKey);
			intent.putExtra("innovaVehicleId", m_innovaVehicleId);
			
			startActivity(intent);
		}
		// Diagnostic Report History selected
		else if (pos == DIAGNOSTIC_REPORT_HISTORY_ROW)
		{
			// The report history is keyed by VIN, so an empty VIN stops here with an error instead
			// of opening it.
			if (vin.equalsIgnoreCase("") == true)
			{
				new AlertDialog.Builder(MainActivity.currentActivity)
					.setMessage("This vehicle does not have a VIN defined. Please recreate your vehicle.")
					.setPositiveButton("OK", null)
					.setTitle("Error!")
					.setCancelable(true)
					.show();
			}
			else
			{
				// open the report history
				Intent intent = new Intent(this, InnovaDiagnosticReportHistoryActivity.class);
				// The title is year, make and model joined by spaces.
				intent.putExtra("title", year + " " + make + " " + model);
				intent.putExtra("VIN", vin);
				intent.putExtra("innovaVehicleId", m_innovaVehicleId);
				startActivity(intent);
			}
		}
		else if (pos == COMMAND_CENTER_ROW)
		{
			// open command center
			Intent intent = new Intent(this, DataLogsVehicleLogsActivity.class);
			intent.putExtra("vehicleKey", m_vehicleKey);
			startActivity(intent);
		}
		else if (pos == VEHICLE_SETTINGS_ROW)
		{
			Intent intent = new Intent(this, VehicleEditActivity.class);
			intent.putExtra("vehicleKey", m_vehicleKey);
			startActivity(intent);
		}
	}

	//------------------------------------------
	private final int DIALOG_DELETE1 = 1;
	private final int DIALOG_DELETE2 = 2;

	private boolean shouldDeleteData;
	//------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id)
	//------------------------------------------
	{
		Dialog dialog;

		switch(id)
		{
		// First confirmation: Yes opens the second dialog, and No closes with no change.
		case DIALOG_DELETE1:
			dialog = new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage(getString(R.string.vehicleselected_delete_dialog1))
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
					{
				//------------------------------------------
				public void onClick(DialogInterface dialog, int whichButton)
				//------------------------------------------
				{
					showDialog(DIALOG_DELETE2);
				}
					}
					)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener()
							{
						//------------------------------------------
						public void onClick(DialogInterface dialog, int whichButton)
						//------------------------------------------
						{
							// do nothing
						}
							}
							)
							.setTitle("Delete Vehicle")
							.create();
		break;

		// Either answer in this second dialog goes on to delete the vehicle from the server. The
		// answer only sets shouldDeleteData, which is later passed with the vehicle key to the
		// local delete.
		case DIALOG_DELETE2:
			dialog = new AlertDialog.Builder(MainActivity.currentActivity)
			.setMessage(getString(R.string.vehicleselected_delete_dialog2))
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener()
					{
				//------------------------------------------
				public void onClick(DialogInterface dialog, int whichButton)
				//------------------------------------------
				{
					shouldDeleteData = true;
					deleteVehicleFromInnovaServer();
				}
					}
					)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener()
							{
						//------------------------------------------
						public void onClick(DialogInterface dialog, int whichButton)
						//------------------------------------------
						{
							shouldDeleteData = false;
							deleteVehicleFromInnovaServer();
						}
							}
							)
							.setTitle("Delete Vehicle")
							.create();
		break;

		default:
			// Unknown ids fall back to the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	//------------------------------------------
	@Override
	public void onClick(View v)
	//------------------------------------------
	{
		if (v.getId() == R.id.footer_button1)
		{
			// Starts the two-step delete confirmation.
			showDialog(DIALOG_DELETE1);
		}
		else if (v.getId() == R.id.vehicle_image)
		{
			// Choose a picture to use
			pickingImage = true;
			// The flag is set before the picker starts so that the next onResume skips the
			// rebuild.
			new PhotoPickerThread().start();
		}
	}

	//------------------------------------------
	@Override
	public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
	//------------------------------------------
	{
		// 22: vehicle delete request
		if (function == InnovaAccountClient.INNOVA_FUNCTION_VEHICLE_DELETE)
		{
			// Only a 200 reply removes the vehicle locally and closes the screen; any other status
			// leaves both as they are.
			if (status == 200)
			{
				// Send the delete vehicle request to the application engine
				MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DELETE_VEHICLE, new Object[]{m_vehicleKey, shouldDeleteData});
				finish();
			}
		}
	}

	/**
	 * Errors from any client request are ignored, and the screen stays open.
	 */
	@Override
	public void innovaServerDidError(int function) {}
}
