/*
 * Shows one vehicle's details as an editable list and sends the user's changes back through
 * MainActivity and render-thread JNI calls. Each resume reads the stored values and rebuilds the
 * list; on first show the photo loads on a worker thread that signals VehicleEditHandler to lay
 * out the screen. Tapping a row opens an editor activity chosen by the row's id, and choices from
 * the fuel type and transmission pickers return through onActivityResult. The footer buttons
 * delete the vehicle after two confirmations or start PID validation, with a long press asking for
 * the aggressive form. The pickingImage flag makes the resume after the gallery skip reloading, so
 * the new photo set in onActivityResult is kept.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleEditActivity extends PPE_Activity implements View.OnClickListener,
																 AdapterView.OnItemClickListener,
																 View.OnLongClickListener {

	/**
	 * Runs off the UI thread, so both failure messages are posted with runOnUiThread. When media
	 * permission is granted it opens the gallery picker, and the chosen image comes back to
	 * onActivityResult under SELECT_IMAGE.
	 */
	public class PhotoPickerThread extends Thread {

		public void run() {

            if(MainActivity.globalMainActivity.getMediaPermission()) {
                try {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, SELECT_IMAGE);
                } catch (ActivityNotFoundException e) {

                    // dialogs have to be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(MainActivity.currentActivity)
                                    .setMessage("Unable to find an app to choose an image. Is the Gallery app installed?")
                                    .setPositiveButton("OK", null).setTitle("Error!").setCancelable(true).show();
                        }
                    });
                }
            } else {
                // toasts have to be shown on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Please allow photos and media permission to select image from gallery.", Toast.LENGTH_LONG).show();
                    }
                });
            }
		}
	}

	/**
	 * Reuses the cached bmp if it is set and fetches the photo only otherwise. The message is sent
	 * even when the fetch returns null, so the list is still built, just without an image.
	 */
	public class GetVehiclePhotoThread extends Thread {

		public void run() {

			if(bmp == null) {
				bmp = MainActivity.GetVehiclePhoto(mVehicleKey);
			}

			handler.sendEmptyMessage(VehicleEditHandler.ACTION_GET_PHOTO);
		}
	}

	/**
	 * Created in onCreate with the no-argument constructor, so it runs on the UI thread's looper
	 * and LayoutScreen can touch the adapter safely from here.
	 */
	public class VehicleEditHandler extends Handler {
		public final static int ACTION_GET_PHOTO = 1;

		@Override
	    public void handleMessage(Message msg) {

			if(msg.what == ACTION_GET_PHOTO) {

				LayoutScreen();
			}
		}
	}

	/**
	 * Setting codes passed to VehicleEditFieldActivity under "setting". VM_FUEL_TYPE (21),
	 * VM_MILEAGE (24) and VM_TRANSMISSION (25) also serve as request codes, so they must not match
	 * SELECT_IMAGE (0), whose value is shared only with VM_OWNER, which is never used as a request
	 * code.
	 */
	public static final int VM_OWNER = 0;
	public static final int VM_VIN = 1;
	public static final int VM_ISOKWP_KEEP_ALIVE = 2;
	public static final int VM_OBDII_RESPONSE_TIMEOUT = 3;
	public static final int VM_MINIMUM_VEHICLE_BUS_IDLE_TIME = 4;
	public static final int VM_FUEL_TANK_CAPACITY = 5;
	public static final int VM_ENGINE_DISPLACEMENT = 6;
	public static final int VM_VOLUMETRIC_EFFICIENCY = 7;
	public static final int VM_MAF_PID = 8;
	public static final int VM_MAP_PID = 9;
	public static final int VM_LAMBDA_ACTUAL_PID = 10;
	public static final int VM_LAMBDA_COMMANDED_PID = 11;
	public static final int VM_TIRE_SIZE_SPECIFICATION = 12;
	public static final int VM_FINAL_DRIVE_RATIOS = 13;
	public static final int VM_CURB_WEIGHT = 14;
	public static final int VM_ADDITIONAL_WEIGHT = 15;
	public static final int VM_DRAG_COEFFICIENT = 16;
	public static final int VM_FRONTAL_AREA = 17;
	public static final int VM_MAXIMUM_ENGINE_SPEED = 18;
	public static final int VM_MINIMUM_ENGINE_SPEED = 19;
	public static final int VM_SHIFT_POINT = 20;
	public static final int VM_FUEL_TYPE = 21;
	public static final int VM_SPEED_CORRECTION = 22;
	public static final int VM_BRAKE_SPECIFIC_FUEL_CONSUMPTION = 23;
	public static final int VM_MILEAGE = 24;
	public static final int VM_TRANSMISSION = 25;


	/**
	 * Server callbacks are accepted here and ignored.
	 */
	public void innovaServerDidError(int serverCallID) {

	}

	public void innovaServerDidRespond(int serverCallID,int status, JSONObject jObject, JSONArray jArray) {

	}


	/**
	 * Row ids given to the adapter through addItemWithId and compared against the id argument in
	 * onItemClick, so a new row needs a value not used by any other entry.
	 */
	public static final int ID_DESCRIPTION = 0;
	public static final int ID_OWNER = 1;
	public static final int ID_VIN = 3;
	public static final int ID_ENGINE_DISPLACEMENT = 4;
	public static final int ID_FUEL_TYPE = 5;

	public static final int ID_OBDII_SETTINGS = 6;
	public static final int ID_ADVANCED_SETTINGS = 7;
	public static final int ID_MILEAGE = 8;
	public static final int ID_TRANSMISSION = 9;


	public static final int ID_CSP5 = 10;


	/**
	 * Target bounds for the downsampling in saveVehicleImageFromUri, not an exact output size.
	 */
	private static final int photoWidth = 640;
	private static final int photoHeight = 480;

	private ListView listView = null;
	private PListAdapter adapter = null;
	private static final int SELECT_IMAGE = 0;
	/**
	 * Set just before the gallery opens and cleared at the end of onResume, so only the single
	 * resume that follows the picker skips reloading.
	 */
	private boolean pickingImage = false;
	private VehicleEditHandler handler = null;
	private int mVehicleKey = 0;
	private String year = null;
	private String make = null;
	private String model = null;
	private String type = null;
	private String owner = null;
	/**
	 * Each array from GetFirstVehicleSetting is read as value at index 0 and units at index 1, so
	 * it must be non-null with at least two entries before LayoutScreen or onItemClick read it.
	 */
	private String mileage[] = null;
	private String transmission = null;
	private String vin = null;
	private String engineDisplacement[] = null;
	private String fuelType[] = null;
	/**
	 * The picker returns an index into this array, so the order of the entries decides which
	 * string gets stored.
	 */
	private String fuelTypeChoices[] = { "Gasoline", "Diesel", "E85", "E100" };
	private String transmissionChoices[] = { "Automatic", "Standard"} ;
	private Bitmap bmp = null;

	public static final int DESCRIPTION_ROW = 0;
	public static final int ID_ROW = 2;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_edit_activity);

        final Button button = (Button) findViewById(R.id.footer_button1);
        button.setText(R.string.delete);
        button.setOnClickListener(this);

        final Button button2 = (Button) findViewById(R.id.footer_button2);
        button2.setText(R.string.validate_pids);
        // The same button has both listeners: a short tap validates at once, while a long press
        // asks about aggressive validation.
        button2.setOnLongClickListener(this);
        button2.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Without extras the key stays 0.
			mVehicleKey = extras.getInt("vehicleKey");
		}

		// Must exist before onResume starts GetVehiclePhotoThread, which posts to it.
		handler = new VehicleEditHandler();

		listView = (ListView) findViewById(R.id.list);
		adapter = new PListAdapter(this);

		if(MainActivity.USE_CARBON_BACKGROUND) {

			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		}
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

	@Override
	public void onResume() {

		// Values are reloaded on every normal resume, so edits saved by child activities show up
		// when the user returns.
		if(!pickingImage) {

			ReadValuesFromDatabase();

			// The first resume fetches the photo asynchronously, and later resumes reuse the
			// cached bitmap and lay out at once.
			if(bmp == null){

				(new GetVehiclePhotoThread()).start();
			} else {

				LayoutScreen();
			}
		}

		// Cleared only after the check, so the next resume reloads normally.
		pickingImage = false;

		super.onResume();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode,
    		Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == VM_FUEL_TYPE) {
			if(resultCode == RESULT_OK) {
				// If the extra is missing, index 0 is used, which selects "Gasoline" or
				// "Automatic".
				int index = data.getIntExtra("SelectedValue", 0);
				// The list is not rebuilt here; onActivityResult runs before onResume, and with
				// pickingImage false that resume rereads the setting and shows it.
				MainActivity.SetVehicleSetting(mVehicleKey, "Fuel type", "", fuelTypeChoices[index]);
			}
		} else if(requestCode == VM_TRANSMISSION) {
			if(resultCode == RESULT_OK) {
				int index = data.getIntExtra("SelectedValue", 0);
				MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_SET_TRANSMISSION,
						new Object[] { new Integer(mVehicleKey), transmissionChoices[index] });
			}
		}

        // A separate if rather than part of the chain above; the request codes differ, so at most
        // one branch runs.
        if(requestCode == SELECT_IMAGE) {

	        if(resultCode == RESULT_OK) {

	        	Uri selectedImageUri = data.getData();

	        	Bitmap tempBitmap = saveVehicleImageFromUri(mVehicleKey, selectedImageUri);
                // On a failed decode the current bitmap and the list stay as they are.
                if (tempBitmap == null)
                    return;

	        	if(bmp != null) {
					// The old bitmap is recycled before it is replaced, so nothing may still draw
					// it after this point.
					bmp.recycle();
				}

				bmp = tempBitmap;

				// Position 0 is the description row, because LayoutScreen always adds it first.
				// The list is patched directly because the resume that follows the picker skips
				// LayoutScreen.
				PListItem item = (PListItem) adapter.getItem(0);
				item.image = bmp;
				adapter.notifyDataSetChanged();
	        }
		}
    }

	/**
	 * Decodes the image at the Uri in two passes, bounds first and then a downsampled bitmap. It
	 * hands the pixels to the render thread for saving and returns the bitmap, or null if the file
	 * cannot be opened or decoded.
	 */
	public static Bitmap saveVehicleImageFromUri(int vehicleKey, Uri imageUri) {

		AssetFileDescriptor astfd = null;

		try {

			astfd = MainActivity.globalMainActivity.getContentResolver()
    				.openAssetFileDescriptor(imageUri, "r");
		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
			return null;
		}

		BitmapFactory.Options options=new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFileDescriptor(astfd.getFileDescriptor(), null, options);
    	// The sample size is the larger of the height and width ratios, using integer division.
    	// For a 4000x3000 image both ratios are 6, and BitmapFactory rounds that down to the power
    	// of two 4, giving 1000x750.
    	options.inSampleSize = Math.max(options.outHeight / photoHeight,
    			options.outWidth / photoWidth);

    	// Any image smaller than 640x480 gives a ratio of 0, which is raised to 1 so it decodes at
    	// full size.
    	if(options.inSampleSize < 1) options.inSampleSize = 1;

        options.inJustDecodeBounds = false;
    	Bitmap bmp = BitmapFactory.decodeFileDescriptor(astfd.getFileDescriptor(), null, options);
    	try {
    		astfd.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

        if (bmp == null) {
            // The dialog is built on the UI thread, which is where onActivityResult, the caller
            // shown here, runs.
            new AlertDialog.Builder(MainActivity.currentActivity)
                    .setMessage("Unable to select image")
                    .setPositiveButton("OK", null).setTitle("Error!").setCancelable(true).show();
            return null;
        }

    	int bmpWidth = bmp.getWidth();
    	int bmpHeight = bmp.getHeight();
		// Pixels are copied row-major with a stride of bmpWidth, and the width and height travel
		// with them so the receiver can rebuild the image.
		int[] vehicleImagePixels = new int[bmpWidth * bmpHeight];
		bmp.getPixels(vehicleImagePixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_SAVE_VEHICLE_PHOTO, new Object[] {
				vehicleKey, vehicleImagePixels, bmpWidth, bmpHeight });

		return bmp;
	}

	/**
	 * Fills every field used by LayoutScreen and onItemClick. The transmission comes from a JNI
	 * call whose result is cast to String.
	 */
	private void ReadValuesFromDatabase() {

		year = MainActivity.GetVehicleYear(mVehicleKey);
		make = MainActivity.GetVehicleMake(mVehicleKey);
		model = MainActivity.GetVehicleModel(mVehicleKey);
		type = MainActivity.GetVehicleType(mVehicleKey);
		owner = MainActivity.GetVehicleOwnerName(mVehicleKey);
		vin = MainActivity.GetVehicleVIN(mVehicleKey);

		mileage = MainActivity.GetFirstVehicleSetting(mVehicleKey, "Mileage");
		transmission = (String) MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_TRANSMISSION,
				new Object[] { new Integer(mVehicleKey) });
		engineDisplacement = MainActivity.GetFirstVehicleSetting(mVehicleKey,
				"Engine displacement");
		fuelType = MainActivity.GetFirstVehicleSetting(mVehicleKey,
				"Fuel type");
	}

	/**
	 * Clears the adapter and rebuilds every row, so the rows' order and ids come from here alone.
	 * The description row must stay first because onActivityResult updates position 0.
	 */
	private void LayoutScreen() {

		adapter.Clear();

		PListItem item = new PListItem(PListAdapter.ITEM_TYPE_VEHICLE_DESCRIPTION, year, make, model, type, true);
		item.image = bmp;

		adapter.addItem(item);

		// Headers are added without ids because they only group the rows below them.
		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "Identification"));

		adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Owner",
				owner, "Owner"), ID_OWNER);

		adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "VIN (automatically filled if left blank)",
				vin, "VIN"), ID_VIN);

		adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "specifications"));

		adapter.addItemWithId(new PListItem(
				PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, getString(R.string.newvehicle_engine),
				GetSettingString(engineDisplacement),
				getString(R.string.newvehicle_engine)), ID_ENGINE_DISPLACEMENT);

		adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL_SUBLABEL_HINT, "Fuel type",
				GetSettingString(fuelType), "Fuel type"), ID_FUEL_TYPE);

		adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "OBD-II settings"), ID_OBDII_SETTINGS);
		adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Advanced settings"), ID_ADVANCED_SETTINGS);

		// isCSP5_Capable returns false, so the EFI Live section is not added.
		if (isCSP5_Capable()) {
			adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_HEADER, "EFI Live"));
			adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "CSP5 Tune"), ID_CSP5);
		}

        adapter.notifyDataSetChanged();
	}

	/**
	 * Joins value and unit with a space and trims the result. For example {"5.7", "L"} gives "5.7
	 * L" and {"5.7", ""} gives "5.7".
	 */
	private String GetSettingString(String setting[]) {

		return (setting[0] + " " + setting[1]).trim();
	}

	/**
	 * Ids for showDialog; onCreateDialog builds the matching dialog the first time each id is
	 * shown.
	 */
	private final int DIALOG_DELETE1 = 1;
	private final int DIALOG_DELETE2 = 2;
	private final int DIALOG_VALIDATE_AGGRESSIVE = 3;

    @Override
	protected Dialog onCreateDialog(int dialog) {

		switch (dialog) {

		case(DIALOG_DELETE1):
			return new AlertDialog.Builder(MainActivity.currentActivity).setMessage(
				getString(R.string.vehicleselected_delete_dialog1)).setPositiveButton(
				"Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Deletion needs two confirmations: "Yes" here only opens the second
						// dialog.
						showDialog(DIALOG_DELETE2);
					}
				}).setNegativeButton(
				"No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setTitle("Delete Vehicle").create();

		case(DIALOG_DELETE2):
			return new AlertDialog.Builder(MainActivity.currentActivity).setMessage(
				getString(R.string.vehicleselected_delete_dialog2)).setPositiveButton(
				"Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Both answers in the second dialog schedule the delete call, passing true
						// for Yes and false for No, then close this screen.
						MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DELETE_VEHICLE,
							new Object[]{ new Integer(mVehicleKey), new Boolean(true) });
						VehicleEditActivity.this.finish();
					}
				}).setNegativeButton(
				"No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DELETE_VEHICLE,
								new Object[]{ new Integer(mVehicleKey), new Boolean(false) });
						VehicleEditActivity.this.finish();
					}
				})
				.setTitle("Delete Vehicle").create();

		case(DIALOG_VALIDATE_AGGRESSIVE):
			return new AlertDialog.Builder(MainActivity.currentActivity).setMessage(
					"Do you wish to perform an aggressive PID validation on this " +
					"vehicle?").setPositiveButton(
					"Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// The flag must be set before start, since run reads it only once.
							ValidatePidsThread vThread = new ValidatePidsThread(mVehicleKey);
							vThread.makeAggressive();
							vThread.start();
						}
					}).setNegativeButton(
					"No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.setTitle("Aggressive PID validation").create();
		}

		return super.onCreateDialog(dialog);
	}

	public void onClick(View v) {

		if(v.getId() == R.id.footer_button1) {

			// Opens the two-step delete confirmation.
			showDialog(DIALOG_DELETE1);
		} else if(v.getId() == R.id.footer_button2) {

			ValidatePidsThread vThread = new ValidatePidsThread(mVehicleKey);
			vThread.start();
		} else if(v.getId() == R.id.vehicle_image) {

			// Set before the picker thread starts, so the resume on return keeps the bitmap that
			// onActivityResult installs.
			pickingImage = true;
			(new PhotoPickerThread()).start();
		}
	}

	/**
	 * Does nothing unless success is 0. Otherwise it stores the current tune, then asks for the
	 * password if one is still required and keySetup is not 0, or opens the CSP5 screen directly.
	 */
	public void onSendCSP5RequestFinished(int success, int keySetup, int currentTune)
	{

		if (success == 0)
		{
			m_csp5CurrentTune = currentTune;
			if (m_csp5RequiresPassword && (keySetup != 0))
			{
				m_csp5Password = keySetup;
				showCSP5Password(false);
			}
			else
			{
				launchCSP5Activity();
			}
		}
	}

	private boolean m_csp5RequiresPassword = true;
	private int m_csp5CurrentTune = 0;
	private int m_csp5Password = 0;

	private void showCSP5Password(final boolean showError)
	{

		String title = "Enter Password";

		if (showError)
			title = "Incorrect Password";

		final TextView messageText = new TextView(VehicleEditActivity.this);
		messageText.setText(getString(R.string.csp5_password_message));

		final EditText keyText = new EditText(VehicleEditActivity.this);
		// 2 is the value of InputType.TYPE_CLASS_NUMBER, so the field takes digits.
		keyText.setInputType(2);

		LinearLayout layout = new LinearLayout(VehicleEditActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(messageText);
		layout.addView(keyText);

		android.app.Dialog dialog = new AlertDialog.Builder(MainActivity.currentActivity)
		.setTitle(title)
		.setView(layout)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
   			public void onClick(android.content.DialogInterface dialog, int which) {

   				String key = keyText.getText().toString();

   				int keyValue = 0;
   				// An empty entry counts as 0.
   				if (!key.equalsIgnoreCase(""))
   					keyValue = Integer.valueOf(key);

   				if (keyValue != m_csp5Password)
   				{
   				 	// A wrong entry reopens the dialog with the "Incorrect Password" title, and
   				 	// this repeats until the entry matches or the user cancels.
   				 	showCSP5Password(true);
   				}
   				else
   				{
            			launchCSP5Activity();
   				}
   			}
   		})
   		.setNegativeButton(getString(R.string.cancel), null)
   		.create();

   		dialog.show();
	}

	private boolean isCSP5_Capable() {
		return false;
	}

	private void launchCSP5Activity() {
		// Once the screen is launched, later CSP5 requests from this activity instance skip the
		// password prompt.
		m_csp5RequiresPassword = false;
		Intent i = new Intent(VehicleEditActivity.this, VehicleManagerCSP5Activity.class);
		i.putExtra("currentTune", m_csp5CurrentTune);
		startActivity(i);
	}

	/**
	 * Chooses the screen to open from the row id. Picker rows and mileage start for a result and
	 * return early, while the other rows fall through to the shared field editor below.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent setting = null;

		if(id == ID_CSP5)
		{
			// Schedules the CSP5 request on the render thread and returns at once without opening
			// a screen.
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_OBDII_CSP5_REQUEST, new Object[] { 6 });
			return;
		}
		else if(id == ID_DESCRIPTION) {

			setting = new Intent(this, VehicleDescriptionActivity.class);
			setting.putExtra("vehicleKey", mVehicleKey);
			setting.putExtra("year", year);
			setting.putExtra("make", make);
			setting.putExtra("model", model);
			setting.putExtra("type", type);
		} else if(id == ID_FUEL_TYPE) {

			setting = new Intent(this, ListViewWithSelection.class);
			setting.putExtra("title", "Fuel Type");
			setting.putExtra("values", fuelTypeChoices);
			// The current stored value is passed so the picker can mark it as selected.
			setting.putExtra("selectedValue", fuelType[0]);

			startActivityForResult(setting, VM_FUEL_TYPE);

			return;
		} else if(id == ID_TRANSMISSION) {

			setting = new Intent(this, ListViewWithSelection.class);
			setting.putExtra("title", "Transmission");
			setting.putExtra("values", transmissionChoices);
			setting.putExtra("selectedValue", transmission);

			startActivityForResult(setting, VM_TRANSMISSION);

			return;
		} else if(id == ID_OBDII_SETTINGS) {

			setting = new Intent(this, VehicleManagerObdiiSettingsActivity.class);
			setting.putExtra("vehicleKey", mVehicleKey);
		} else if(id == ID_ADVANCED_SETTINGS) {

			setting = new Intent(this, VehicleManagerAdvancedSettingsActivity.class);
			setting.putExtra("vehicleKey", mVehicleKey);
		} else if(id == ID_MILEAGE) {

			setting = new Intent(this, VehicleEditFieldActivity.class);
			setting.putExtra("key", mVehicleKey);
			setting.putExtra("value", this.mileage[0]);
			setting.putExtra("units", this.mileage[1]);
			setting.putExtra("keyboard", InputType.TYPE_CLASS_NUMBER);
			setting.putExtra("title", "Mileage");
			setting.putExtra("setting", VehicleEditActivity.VM_MILEAGE);

			startActivityForResult(setting, VehicleEditActivity.VM_MILEAGE);

			return;
		} else {
			setting = new Intent(this, VehicleEditFieldActivity.class);
			setting.putExtra("key", mVehicleKey);
		}

		// Fills in the per-field extras for rows that share VehicleEditFieldActivity. It is
		// started without a result because onResume rereads every value when the user returns.
		switch(((int) id)) {

			case(ID_OWNER):

				setting.putExtra("value", owner);
				setting.putExtra("units", "");
				// Owner and VIN use a text keyboard with word capitals and no suggestions, while
				// engine displacement below takes decimal numbers.
				setting.putExtra("keyboard",
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
						InputType.TYPE_TEXT_FLAG_CAP_WORDS |
						InputType.TYPE_CLASS_TEXT);
				setting.putExtra("title", "Owner");
				setting.putExtra("setting", VM_OWNER);
			break;
			case(ID_VIN):
				setting.putExtra("value", vin);
				setting.putExtra("units", "");
				setting.putExtra("keyboard",
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
						InputType.TYPE_TEXT_FLAG_CAP_WORDS |
						InputType.TYPE_CLASS_TEXT);
				setting.putExtra("title", "VIN");
				setting.putExtra("setting", VM_VIN);
			break;
			case(ID_ENGINE_DISPLACEMENT):

				setting.putExtra("value", engineDisplacement[0]);
				setting.putExtra("units", engineDisplacement[1]);
				setting.putExtra("keyboard",
						InputType.TYPE_NUMBER_FLAG_DECIMAL |
						InputType.TYPE_CLASS_NUMBER);
				setting.putExtra("title", "Engine Displacement");
				setting.putExtra("setting", VM_ENGINE_DISPLACEMENT);
			break;
		}

		startActivity(setting);
	}

	public boolean onLongClick(View v) {

		if(v.getId() == R.id.footer_button2) {
			// Returning true uses up the long press, so the click listener does not also start a
			// normal validation.
			showDialog(DIALOG_VALIDATE_AGGRESSIVE);
			return true;
		}

		return false;
	}

	/**
	 * Schedules a PID validation for one vehicle key on the render thread, normal by default or
	 * aggressive after makeAggressive.
	 */
	class ValidatePidsThread extends Thread {

		int key = 0;


		boolean m_aggressive = false;

		ValidatePidsThread(int key) {

			this.key = key;
		}

		public void makeAggressive() {
			m_aggressive  = true;
		}

		public void run() {

			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(
					JniCallObject.METHOD_VALIDATE_PIDS,
							new Object[] { new Integer(key), new Boolean(m_aggressive) });
		}
	}
}
