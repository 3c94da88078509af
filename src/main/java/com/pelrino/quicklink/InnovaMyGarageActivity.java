/*
 * Offers two menu rows, My Vehicles and Subscriptions. The first fetches the user's vehicle list
 * from the remote account server and mirrors it into the local vehicle store before opening
 * VehicleSelectedActivity; the second opens InnovaSubscriptionActivity. The server reply arrives
 * through innovaServerDidRespond, and receivedVehicleList matches server vehicles to local ones by
 * VIN. It adds any that are missing, overwrites mileage, transmission and server id on each, then
 * deletes every local vehicle whose key was not collected. Local vehicle data is read and written
 * through MainActivity's static helpers and JniCall.
 */
package com.pelrino.quicklink;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnero.DashCommand.InnovaAppBridge;
import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.PListAdapter;
import com.telnero.DashCommand.PListItem;
import com.telnero.DashCommand.PPE_Activity;
import com.telnero.DashCommand.R;
import com.telnero.DashCommand.VehicleSelectedActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnovaMyGarageActivity extends PPE_Activity implements ListView.OnItemClickListener, InnovaAccountClient.InnovaAccountClientDelegate
{
    /**
     * Row positions; they match the order in which onCreate adds the two labels.
     */
    public static final int ROW_MY_VEHICLES = 0;
    public static final int ROW_SUBSCRIPTIONS = 1;
    PListAdapter m_adapter = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_plain);
        ListView list = (ListView) findViewById(R.id.list);
        m_adapter = new PListAdapter(this);
        list.setAdapter(m_adapter);
        // Added in ROW_MY_VEHICLES then ROW_SUBSCRIPTIONS order; swapping the two adds would send
        // taps to the wrong screen.
        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "My Vehicles"));
        m_adapter.addItem(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Subscriptions"));
        list.setOnItemClickListener(this);
    }


    private void displayBadServerResponseAlert()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Invalid information received from server. Please try again.")
                .setPositiveButton("OK", null)
                .setTitle("Error")
                .create();
        dialog.show();
    }


    private int addVehicleFromInnovaServer(JSONObject vehicleObject)
    {
        // Returns the new local key, or -1 when any of the six fields is missing, in which case
        // nothing is added.
        int vehicleKey = -1;
        String year;
        String make;
        String model;
        String eng;
        String vin;
        String imageURL;

        try
        {
            year = vehicleObject.getString("Year");
            make = vehicleObject.getString("Make");
            model = vehicleObject.getString("Model");
            eng = vehicleObject.getString("EngineType");
            vin = vehicleObject.getString("VIN");
            // ImageUrl is read before the vehicle is created, so a server vehicle without it is
            // rejected with -1.
            imageURL = vehicleObject.getString("ImageUrl");	// We don't use this

            // Only year, make, model and engine type create the vehicle. VIN and the displacement
            // derived from the engine type are stored afterwards as settings on the returned key.
            vehicleKey = (Integer) MainActivity.JniCall(JniCallObject.METHOD_ADD_VEHICLE, new Object[]{year, make, model, eng});

            // Set some settings
            String strEngineDisplacement = InnovaAppBridge.findDisplacementFromEngineType(eng);
            MainActivity.SetVehicleSetting(vehicleKey, "Engine displacement", "l", strEngineDisplacement);
            // Fuel type is set to Gasoline whatever the server sends.
            MainActivity.SetVehicleSetting(vehicleKey, "Fuel type", "", "Gasoline");
            MainActivity.SetVehicleVIN(vehicleKey, vin);
        }
        catch (JSONException e)
        {
            vehicleKey = -1;
        }

        return vehicleKey;
    }


    private void receivedVehicleList(JSONArray vehicleArray)
    {
        // A null array changes nothing locally.
        if (vehicleArray != null)
        {
            ArrayList<Integer> serverVehicleKeyList = new ArrayList<Integer>();

            // Loop through vehicles on server
            for (int i = 0; i < vehicleArray.length(); i++)
            {
                JSONObject vehicleObject;
                String vin;
                try
                {
                    vehicleObject = vehicleArray.getJSONObject(i);
                    // The VIN is used as the key between the local and Innova vehicles.
                    vin = vehicleObject.getString("VIN");
                }
                catch (JSONException e)
                {
                    // Invalid string from server
                    displayBadServerResponseAlert();
                    // Returning here skips the deletion pass, so a malformed entry leaves every
                    // local vehicle in place, including ones just added from earlier entries.
                    return;
                }
                int vehicleKey;
                {
                    Integer objVehicleKey;
                    objVehicleKey = (Integer) MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_KEY_BY_VIN, new Object[]{vin});
                    // A null key means no local vehicle has this VIN.
                    if (objVehicleKey == null)
                    {
                        // Not stored locally yet. Add it now.
                        vehicleKey = addVehicleFromInnovaServer(vehicleObject);
                    }
                    else
                    {
                        // Already exists, keep track of it
                        vehicleKey = objVehicleKey;
                    }
                }
                // A failed add yields -1, which is not recorded.
                if (vehicleKey != -1)
                {
                    // Add the vehicle key to our list of acceptable keys
                    // This list will be used to delete old vehicles that are not on the server
                    serverVehicleKeyList.add(vehicleKey);

                    // Process settings on Innova server that we want to override locally
                    try
                    {
                        // All three values are read before any is written, so if one is missing,
                        // none of the overrides is applied.
                        String mileage = vehicleObject.getString("Mileage");
                        String transmission = vehicleObject.getString("TransmissionControlType");
                        String vehicleInnovaId = vehicleObject.getString("Id");

                        MainActivity.SetVehicleSetting(vehicleKey, "Mileage", "", mileage);
                        MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_SET_TRANSMISSION, new Object[]{vehicleKey, transmission});
                        MainActivity.SetVehicleSetting(vehicleKey, "InnovaVehicleId", "", vehicleInnovaId);
                    }
                    catch (JSONException e)
                    {
                        // Server did not send some info
                    }
                }
            }

            // All vehicles from the server are added.
            // If there are any vehicles stored in the local DB that are not on the server, delete it.
            int[] vehicleKeyList = MainActivity.GetVehicleKeyList();
            // For example, with local keys 3, 5 and 8 and server vehicles mapped to 3 and 8, only
            // 5 is deleted. An empty server array deletes every local vehicle.
            for (int vehicleKey : vehicleKeyList)
            {
                if (!serverVehicleKeyList.contains(vehicleKey))
                {
                    MainActivity.JniCall(JniCallObject.METHOD_DELETE_VEHICLE, new Object[]{vehicleKey, true});
                }
            }
        }
    }


    private void launchVehicleManager()
    {
        Intent vehiclesIntent = new Intent(this, VehicleSelectedActivity.class);
        startActivity(vehiclesIntent);
    }


    private void launchSubscriptions()
    {
        // Start next activity
        Intent subscriptionIntent = new Intent(this, InnovaSubscriptionActivity.class);
        startActivity(subscriptionIntent);
    }


    // ListView.OnItemClickListener
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (position)
        {
            case ROW_SUBSCRIPTIONS:
                launchSubscriptions();
                break;

            case ROW_MY_VEHICLES:
                // Request vehicle list from innova server
                InnovaAccountClient.sharedInstance().setDelegate( this);
                InnovaAccountClient.sharedInstance().setDisplayActivity(this);
                InnovaAccountClient.sharedInstance().callGetVehicleListByUser();
                break;
        }
    }


    // InnovaAccountClientDelegate
    //
    public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray)
    {
        // 11: vehicle list of the user
        if (function == InnovaAccountClient.INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER && status == 200)
        {
            // Only a 200 status syncs. The vehicle screen opens after the sync even when
            // receivedVehicleList stopped early at a malformed entry or got a null array.
            receivedVehicleList(jsonResponseArray);
            launchVehicleManager();
        }
    }


    /**
     * A failed vehicle-list request leaves this screen as it is and opens nothing.
     */
    public void innovaServerDidError(int function)
    {
        // Errors are not handled here.
    }
}
