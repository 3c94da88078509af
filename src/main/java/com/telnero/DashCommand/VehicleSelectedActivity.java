/*
 * Shows the stored vehicles as a list, either to pick the current vehicle or to open a vehicle's
 * edit screen, chosen by the "isSelectingVehicle" intent extra. Each resume rebuilds the list from
 * MainActivity's vehicle keys and starts a background thread that fills in each row's photo, then
 * posts ACTION_PHOTO so the adapter redraws on the UI thread. Choosing a row schedules a select
 * call on MainActivity's render thread. Deleting goes through a context menu and two confirmation
 * dialogs that share the key held in selectionKey.
 */
package com.telnero.DashCommand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

public class VehicleSelectedActivity extends PPE_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Vehicle keys in list order: adapter row i belongs to vehicleKeyList[i]. Layout replaces both
	 * together.
	 */
	private int[] vehicleKeyList = null;
	PListAdapter adapter = null;
	/**
	 * Key of the vehicle whose context menu was last opened. The delete dialogs read it, and it is
	 * saved and restored so a recreated activity keeps targeting the same vehicle.
	 */
	private int selectionKey = -1;
	private final int ACTION_DELETE = 1;
	private final int ACTION_PHOTO = 2;
	private final int DIALOG_DELETE1 = 1;
	private final int DIALOG_DELETE2 = 2;
	private final int ITEM_VIEW = Menu.FIRST;
	private final int ITEM_DELETE = Menu.FIRST + 1;
	private final int ID_VIN = Menu.FIRST;
	private VehicleSelectedHandler handler = null;
	/**
	 * When true, row taps select instead of edit, and back is refused while no vehicle is current.
	 */
	private boolean m_isSelectingVehicle = false;

    /**
     * Shares its value with ITEM_VIEW, which works because this id is only in the options menu and
     * ITEM_VIEW only in the context menu, each handled by its own callback.
     */
    private final int MENU_ADD_VEHICLE = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_ADD_VEHICLE, Menu.NONE, "Add New Vehicle")
            .setIcon(R.drawable.icon_add_outline);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        tintMenuIcon(item, Color.WHITE);

        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch(item.getItemId()) {
        case MENU_ADD_VEHICLE:
            // add a new vehicle
	    	Intent i = new Intent(this, VehicleDescriptionActivity.class);
	    	startActivity(i);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new VehicleSelectedHandler();

        // assume nothing selected
		if (savedInstanceState != null)
		{
			// restore selection
			selectionKey = savedInstanceState.getInt("selectionKey");
		}
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Missing extras or a missing key leave the default false, which gives edit mode.
			m_isSelectingVehicle = bundle.getBoolean("isSelectingVehicle", false);
		}
		
        setContentView(R.layout.list_with_one_button_footer);
        Button footerButton = (Button)findViewById(R.id.footer_button1);
        footerButton.setOnClickListener(this);
        footerButton.setText(R.string.vehicleselected_add);
        // The footer button stays hidden, so adding goes through the options-menu item, which
        // starts the same screen as the footer click handler.
        footerButton.setVisibility(View.GONE);

        if (m_isSelectingVehicle)
        {
        	setTitle("Select Vehicle");
        }
    }

    @Override
    public void onResume()
    {
    	// Rebuilding on every resume rather than once in onCreate lets vehicles added or edited in
    	// the launched screens show up on return.
    	Layout();
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	this.isFinishing();
    }
    
    @Override
	public void onBackPressed() 
	{
    	if (m_isSelectingVehicle)
    	{
    		// A key of -1 means no current vehicle. The dialog keeps the activity open instead of
    		// finishing.
    		if (MainActivity.GetCurrentVehicleKey() == -1)
    		{
    			new AlertDialog.Builder(this).setMessage(getString(R.string.must_select_vehicle))
    				.setPositiveButton("OK", null).create().show();
    			return;
    		}
    	}
		finish();
	}
    
    private void Layout()
    {
    	// lay-out the vehicles
        int selectedVehicleKey = MainActivity.GetCurrentVehicleKey();
        vehicleKeyList = MainActivity.GetVehicleKeyList();
        ListView listView = (ListView)findViewById(R.id.list);
        if (MainActivity.USE_CARBON_BACKGROUND)
        {
            listView.setBackgroundResource(R.drawable.background_portrait_carbon);
        }
		adapter = new PListAdapter(this);
		adapter.SetOnCheckedChangeListener(this);
        for (int vehicleKey : vehicleKeyList)
        {
        	String year = MainActivity.GetVehicleYear(vehicleKey);
        	String make = MainActivity.GetVehicleMake(vehicleKey);
        	String model = MainActivity.GetVehicleModel(vehicleKey);
        	String type = MainActivity.GetVehicleType(vehicleKey);
        	
            // Only the row whose key equals MainActivity's current key starts checked.
            boolean selected = (vehicleKey == selectedVehicleKey);
            PListItem item = new PListItem(PListAdapter.ITEM_TYPE_VEHICLE_SELECTION, year, make, model, type, selected);
            adapter.addItem(item);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        // A new thread per Layout. It copies the array and adapter when it is constructed, so a
        // later Layout does not change which rows this run fills.
        GetVehiclePhotosThread getVehiclePhotosThread = new GetVehiclePhotosThread();
        getVehiclePhotosThread.start();
    }

	/**
	 * Rebuilds the list from MainActivity's current keys so the removed vehicle's row disappears.
	 */
	public void onVehicleDeleted() 
	{
		// reload the vehicle list
		Layout();
	}

    private class GetVehiclePhotosThread extends Thread
    {        
    	/**
    	 * These initializers run in the constructor, keeping keys and items paired with each other
    	 * even if Layout replaces the fields afterwards.
    	 */
    	private final int[] keys = vehicleKeyList;
    	private final PListAdapter items = adapter;
    	
        @Override
        public void run()
        {
        	// Relies on the adapter holding one item per key in the same order, which Layout
        	// ensures by adding one item per key in loop order.
        	for (int i = 0, len = keys.length; i < len; i++)
        	{
        		PListItem item = (PListItem)items.getItem(i);
        		// Photos load off the UI thread and are written straight into the item. The list
        		// is only told to redraw afterwards.
        		item.image = MainActivity.GetVehiclePhoto(keys[i]);
        	}
            // The handler was created in onCreate on the UI thread, so the refresh runs there,
            // where adapter notifications belong.
            handler.sendEmptyMessage(ACTION_PHOTO);
        }
    }

	class VehicleSelectedHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) 
        {
            if (msg.what == ACTION_PHOTO)
            {
            	adapter.notifyDataSetInvalidated();
            }
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selectionKey", selectionKey);
	}

	private String GetVehicleDescription(int vehicleKey) {
		return MainActivity.GetVehicleYear(vehicleKey) + " " + MainActivity.GetVehicleMake(vehicleKey) + " " + MainActivity.GetVehicleModel(vehicleKey);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Unchecking is ignored. Only the newly checked radio, whose tag holds its row position,
		// triggers a selection.
		if (isChecked)
		{
			// set the current vehicle
			vehicleSelected((Integer)buttonView.getTag());
		}
	}

	/**
	 * Takes a list position, not a key; the key comes from vehicleKeyList.
	 */
	private void vehicleSelected(int position) 
	{ 
		adapter.RadioSelected(position);
		adapter.notifyDataSetChanged();
		MainActivity.globalMainActivity.ShowBusyIndicator("Selecting vehicle...");
		// The key goes in a one-element argument array. The call runs later on the render thread,
		// so the current vehicle changes only after it executes, and this method does not wait for
		// it.
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_SELECT_VEHICLE, new Object[] {new Integer(vehicleKeyList[position])});
	}

	/**
	 * Managed dialogs are built once per id and reused. The listeners read selectionKey at click
	 * time, so a reused dialog still acts on the vehicle last chosen in the context menu.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alert;
		
		switch (id)
		{
		case DIALOG_DELETE1:
			alert = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.vehicleselected_delete_dialog1))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// confirm the delete of the vehicle's associated data
					showDialog(DIALOG_DELETE2);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			})
			.setTitle("Delete Vehicle").create();
			break;
		case DIALOG_DELETE2:
	    	alert = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.vehicleselected_delete_dialog2))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// delete the vehicle and the associated data
					MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DELETE_VEHICLE, new Object[] {new Integer(selectionKey), new Boolean(true)});
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// just delete the vehicle
					MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_DELETE_VEHICLE, new Object[] {new Integer(selectionKey), new Boolean(false)});
				}
			})
			.setTitle("Delete Vehicle").create();
	    	break;
	    	default:
	    		return super.onCreateDialog(id);
		}
		return alert;
	}

	private void LaunchEditVehicle(int vehicleKey)
	{
		Intent intent = new Intent(this, VehicleEditActivity.class);
		intent.putExtra("vehicleKey", vehicleKey);
		startActivity(intent);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Edit mode opens the edit screen for the row's key. Selection mode selects the row just
		// as checking its radio does.
		if (!m_isSelectingVehicle)
		{
			// Launch edit page
			LaunchEditVehicle(vehicleKeyList[position]);
		}
		else
		{
			vehicleSelected(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo listMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Stores the long-pressed row's key before any item is picked, because the menu handler
		// and the delete dialogs read only selectionKey.
		selectionKey = vehicleKeyList[listMenuInfo.position];

		menu.add(0, ITEM_VIEW, 1, "View details");
		menu.add(0, ITEM_DELETE, 2, "Delete vehicle");
		menu.setHeaderTitle(GetVehicleDescription(selectionKey));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
		case ITEM_VIEW:
			LaunchEditVehicle(selectionKey);
			break;
		case ITEM_DELETE:
			showDialog(DIALOG_DELETE1);
			break;
		}
		// Returns true for every id, consuming even items not handled above.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.footer_button1:
	    	Intent i = new Intent(this, VehicleDescriptionActivity.class);
	    	startActivity(i);
			break;
		}
    }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
	   super.onActivityResult(requestCode, resultCode, data);
	   
	   switch(requestCode) 
	   { 
	   // For request code 1 with RESULT_OK, forwards the returned vehicle fields to a new
	   // VehicleDescriptionActivity. Other codes and results do nothing.
	   case 1:
		   if (resultCode != RESULT_OK) 
		   {
		        return;
		   }
		   
		   // A missing year defaults to 0 and is passed on as the string "0".
		   int year = data.getIntExtra("Year", 0);
		   String vin = data.getStringExtra("VIN");
		   String make = data.getStringExtra("Make");
		   String model = data.getStringExtra("Model");
		   String type = data.getStringExtra("EngineType");
		   String imageURL = data.getStringExtra("ImageURL");

			Intent i = new Intent(this, VehicleDescriptionActivity.class);
			i.putExtra("vehicleKey", -1);
			i.putExtra("year", Integer.toString(year));
			i.putExtra("make", make);
			i.putExtra("model", model);
			i.putExtra("type", type);
			i.putExtra("VIN", vin);
			i.putExtra("ImageURL", imageURL);
			startActivity(i);
	
		   break;
	   }
   }

}
