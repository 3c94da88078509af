package com.telnero.DashCommand;

import android.content.Intent;

import com.pelrino.quicklink.InnovaAccountActivity;
import com.pelrino.quicklink.InnovaAccountClient;
import com.pelrino.quicklink.InnovaMyGarageActivity;
import com.pelrino.quicklink.InnovaVehicleActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

//This file contains the 'bridge' between the Pal-Elm (Com) framework and the Innova Server framework.
//The JNI native code makes the decisions on how to handle things like who's logged in to the app.  This class provides
//the JNI calls that Innova sdk needs to do it's job while the native code decides what to use.

//Bridge class to connect Innova communication code with Pal-Elm native code
public class InnovaAppBridge implements
  InnovaAccountClient.InnovaAccountAppBridge,
  InnovaAccountClient.InnovaAccountClientDelegate{

    /**
     * -1 means no destination is pending. Only 10 and 5 cause a switch.
     */
    private int destinationView = -1;

    /**
     * -1 means no recording vehicle is set, and exitDashboard then does nothing but reset it.
     */
    private int m_ccrecordingVehicleKey = -1;

    /**
     * Returns the first displacement such as "3.5" found in the engine type text, or "3.0" when
     * there is none. A null argument throws from matcher().
     */
    public static String findDisplacementFromEngineType(String innovaEngineTypeString){
        //RegEx for displacement.  First character is a digit, then a period, then another digit, then a capital 'L'
        String strPattern = "\\d\\.\\dL";

        // Create a Pattern object
        Pattern pattern = Pattern.compile(strPattern);

        // Now create matcher object.
        Matcher matcher = pattern.matcher(innovaEngineTypeString);

        String s;

        // Only the first match is used, and it may sit inside a longer number. "12.5L" matches
        // "2.5L", and "V6 3.5L DOHC" yields "3.5".
        if (matcher.find()) {
            // A match is always exactly four characters, so the cut below always applies.
            s = matcher.group();

            //Keep only the number, dropping the trailing 'L'
            if (s.length() > 3)
                s = s.substring(0, 3);

        } else {
            s = "3.0";
        }

        return s;
    }

    public void setDestinationView(int newDestinationView){
        destinationView = newDestinationView;
    }

    //Switches to the pending destination view, if any, and clears it
    public void checkDestinationView(){

        // Values other than 10 and 5 are dropped without switching.
        if (destinationView == 10)
        {
            // Jump right into our VehicleSelected View
            MainActivity.globalMainActivity.ViewSwitched(11, 10);
        }
        else if (destinationView == 5)
        {
            // Jump to our VehicleLog List View
            MainActivity.globalMainActivity.ViewSwitched(11,5);
        }

        // Cleared unconditionally so the same destination is not applied twice.
        destinationView = -1;
    }

    //region InnovaAccountAppBridge

    // Saves the username and password.  This pass-through lets the native code decide
    // how to save the account.
    @Override
    public void saveUsernameAndPassword(String username, String password){
        //Pass-thru to JNI
        MainActivity.JniCall(JniCallObject.METHOD_INNOVA_SAVE_USERNAME_PASSWORD, new Object[]{username, password});
    }

    @Override
    public String loadUsername(){
        //Pass-thru to JNI
        String username = (String)MainActivity.JniCall(JniCallObject.METHOD_INNOVA_GET_USERNAME, null);

        return username;
    }


    @Override
    public String loadPassword(){
        //Pass-thru to JNI
        String password = (String)MainActivity.JniCall(JniCallObject.METHOD_INNOVA_GET_PASSWORD, null);

        return password;
    }



    @Override
    public InnovaAccountClient.Innova_ParamsVehicleInfo getInnovaVehicleInfoParamsForCurrentVehicle(){
        // Always returns null.
        return null;
    }

    @Override
    public String getEulaText(){

        // Always returns an empty string.
        return "";
    }

    @Override
    public String getDeviceSerialNumber(){

        //Pass-thru to JNI
        return (String)MainActivity.JniCall(JniCallObject.METHOD_GET_INTERFACE_SERIAL_NUMBER, null);
    }

    @Override
    public String getMode9VIN(){
        //Get the last VIN that we got back from mode 9

        //Pass-thru to JNI
        return (String)MainActivity.JniCall(JniCallObject.METHOD_GET_LAST_SCANNED_VIN, null);

    }

    //Gets the current vehicle VIN from the database
    @Override
    public String getCurrentVehicleVIN(){

        // Uses the vehicle currently selected in the app, not the one reporting the mode 9 VIN.
        int vehicleKey = MainActivity.GetCurrentVehicleKey();
        return MainActivity.GetVehicleVIN(vehicleKey);

    }

    @Override
    public String getCurrentVehicleMileage(){

        int currentVehicleKey = MainActivity.GetCurrentVehicleKey();

        String mileage = MainActivity.GetFirstVehicleSetting(currentVehicleKey, "Mileage")[0];

        //Returned to the server without parsing
        return mileage;
    }

    @Override
    public String getCurrentVehicleTransmission(){

        //Get the current vehicle and retrieve its transmission control type
        int currentVehicleKey = MainActivity.GetCurrentVehicleKey();

        //Pass-thru to JNI
        String transmission = (String)MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_TRANSMISSION, new Object[]{new Integer(currentVehicleKey)});

        return transmission;
    }

    //Used to retrieve the pre-requisite data for updating an Innova vehicle
    @Override
    public InnovaAccountClient.Innova_ParamsUpdateVehicle getParametersForInnovaUpdateVehicle(int vehicleKey){

        // Innova_ParamsUpdateVehicle is an inner class, so it is created through the shared client
        // instance.
        InnovaAccountClient.Innova_ParamsUpdateVehicle currentVehicleParams = InnovaAccountClient.sharedInstance().new Innova_ParamsUpdateVehicle();

        String strMileage = MainActivity.GetFirstVehicleSetting(vehicleKey, "Mileage")[0];

        currentVehicleParams.VIN =  MainActivity.GetVehicleVIN(vehicleKey);
        currentVehicleParams.transmissionControlType = (String)MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_TRANSMISSION, new Object[]{vehicleKey});
        currentVehicleParams.Make = MainActivity.GetVehicleMake(vehicleKey);
        currentVehicleParams.Year = MainActivity.GetVehicleYear(vehicleKey);
        currentVehicleParams.Model = MainActivity.GetVehicleModel(vehicleKey);

        // Every vehicle sent through this method is marked primary.
        currentVehicleParams.IsPrimary = "true";


        // A null, empty or non-integer setting, such as "12.5", throws NumberFormatException here,
        // after the other fields are already set.
        currentVehicleParams.Mileage = Integer.valueOf(strMileage);

        return currentVehicleParams;
    }

    @Override
    public String[] getTransmissionAndMileageForVIN(String strVIN){

        //Find the vehicle, if possible, from the VIN

        //Pass-thru to JNI
        Object objMatchingVehicleKey = MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_KEY_BY_VIN, new Object[]{strVIN});

        // A null key means no vehicle matched the VIN, and the caller gets null instead of an
        // array.
        if (objMatchingVehicleKey != null){

            Integer vehicleKey = (Integer)objMatchingVehicleKey;

            String strTransmission = (String)MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_GET_TRANSMISSION, new Object[]{vehicleKey});

            String strMileage = MainActivity.GetFirstVehicleSetting(vehicleKey, "Mileage")[0];

            // Order is fixed: transmission first, then mileage.
            return new String[]{strTransmission, strMileage};

        }else{

            return null;
        }
    }


    //Not implemented
    @Override
    public void saveTransmissionMileageVIN(String transmission, String mileage, String VIN){

    }

    @Override
    public void setCurrentVehicleMileage(String mileage){

    }
    @Override
    public void setCurrentVehicleTransmission(String transmission){

    }

    @Override
    public void vehicleDisconnect() {
        //No longer connected to the vehicle
        //Pass-thru to JNI
        MainActivity.JniCall(JniCallObject.METHOD_VEHICLE_DISCONNECT, null);

    };


    /**
     * Must be called before exitDashboard for that method to rebuild the page stack.
     */
    public void setCCRecordingVehicleKey(int vehicleKey){
        m_ccrecordingVehicleKey = vehicleKey;
    }

    //Puts us back on the app path by constructing the logical path of activities, ending with the vehicle's log page.
    public void exitDashboard(){

        //Only execute if we have set a vehicle key to exit the dashboard earlier.
        if (m_ccrecordingVehicleKey != -1) {

            //First put us back on the app 'path', with the InnovaMyGarageActivity as the 'start' of the app path
            Intent intentInnovaMyGarage = new Intent(MainActivity.globalMainActivity, InnovaMyGarageActivity.class);

            // Flag 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION, and setFlags replaces any other
            // flags, so these intermediate pages are stacked without transitions.
            intentInnovaMyGarage.setFlags(65536);
            MainActivity.globalMainActivity.startActivity(intentInnovaMyGarage);

            //Place us in the 'selected vehicle' page
            Intent intentVehicleSelected = new Intent(MainActivity.globalMainActivity, VehicleSelectedActivity.class);

            intentVehicleSelected.setFlags(65536);
            MainActivity.globalMainActivity.startActivity(intentVehicleSelected);

            //Place us in our current Innova Activity
            Intent intentInnova = new Intent(MainActivity.globalMainActivity, InnovaVehicleActivity.class);
            intentInnova.putExtra("vehicleKey", m_ccrecordingVehicleKey);
            intentInnova.setFlags(65536);
            MainActivity.globalMainActivity.startActivity(intentInnova);

            //Place us in the Vehicle Log page for this vehicle
            Intent intentDataLogsVehicleLogs = new Intent(MainActivity.globalMainActivity, DataLogsVehicleLogsActivity.class);
            intentDataLogsVehicleLogs.putExtra("vehicleKey", m_ccrecordingVehicleKey);
            // Only this last page is started without the no-animation flag, so only its transition
            // is seen. Because it is started last it sits on top, and Back walks down through the
            // pages started before it.
            MainActivity.globalMainActivity.startActivity(intentDataLogsVehicleLogs);
        }

        //Be sure to clear back out so the default path is used next time
        m_ccrecordingVehicleKey = -1;
    };

    //endregion  end InnovaAccountAppBridge

    //region InnovaAccountClientDelegate
    @Override
    public void onVehicleConnectionVerified(){
        //Vehicle connection is verified
        //Pass-thru to JNI

        boolean foundVehicle = (Boolean)MainActivity.JniCall(JniCallObject.METHOD_AUTO_SELECT_VEHICLE, null);
        //The only time we want to search for a vehicle is when the JNI-layer HasFoundVehicle was False

        if (foundVehicle == false)
        {
            // The unboxing above throws if the JNI result is null rather than a Boolean.
            Intent intent = new Intent(MainActivity.globalMainActivity, VehicleSelectedActivity.class);
            intent.putExtra("isSelectingVehicle",true);	//To clearly indicate to the user that the 'current vehicle' is being selected
            MainActivity.globalMainActivity.startActivity(intent);
        }

    }
    //endregion  end InnovaAccountClientDelegate

    @Override
    public void showSwitchUsers(){

        Intent intent = new Intent(MainActivity.globalMainActivity, InnovaAccountActivity.class);
        MainActivity.globalMainActivity.startActivity(intent);

    }


    //region InnovaAccountClient Callback Functions

    @Override
    public void innovaServerDidError(int function) {

    }

    @Override
    public void innovaServerDidRespond(int function, int status, JSONObject jsonResponseObject, JSONArray jsonResponseArray){

    }


    public void vehicleDidConnect(){

        //Check if the device is registered

        checkDeviceRegistration();

    }

    private void checkDeviceRegistration(){

        // An empty username means nobody is logged in, so no serial check is made and the delegate
        // is left unchanged.
        if (InnovaAccountClient.sharedInstance().getUsername().equals("")){
            return;
        }
        // The serial comes from the JNI layer through getDeviceSerialNumber.
        String serialNumber = getDeviceSerialNumber();

        InnovaAccountClient.sharedInstance().callCheckDeviceSerial(serialNumber);

        //Set the delegate and the activity used to display any dialogs or user errors
        InnovaAccountClient.sharedInstance().setDelegate(InnovaAppBridge.this);
        // The activity is read at call time, so dialogs attach to whichever activity was current
        // when the vehicle connected.
        InnovaAccountClient.sharedInstance().setDisplayActivity(MainActivity.currentActivity);

    }

    //endregion



}
