/*
 * Logs in to a remote account server, keeps an auth ticket and its expiry, and sends vehicle,
 * device, report and subscription requests as JSON over HTTP. Most public call* methods first
 * check getIsLoggedIn. If the ticket is valid they call the matching make* method; otherwise they
 * save their arguments in the m_param fields and start an auto-login that carries their function
 * id as the stored function. Each request runs on its own RequestThread, which posts the status
 * code and body to RequestHandler on the thread that built the client. handleResponse then shows
 * any server message, applies login, device-check and subscription results, notifies the delegate,
 * and replays the stored function, which now finds the ticket set.
 */
package com.pelrino.quicklink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.DashCommand.JniCallObject;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the login state, the deferred request arguments and the display
 * activity, so all screens see the same ticket. The host app supplies stored credentials, vehicle
 * data and disconnect actions through the app bridge, which must be set before auto-login,
 * getUsername, logout or any login response.
 */
public class InnovaAccountClient 
{
	// Product ids of the Innova subscription plans.
	public static final String INNOVA_PLAN_REPAIR = "970006";
	/**
	 * callVehicleCreateNewSubscriptionPlan compares its incoming id with these four by exact
	 * string equality to pick the subscription and package types it sends.
	 */
	public static final String INNOVA_PLAN_MANAGE_1 = "970007";
	public static final String INNOVA_PLAN_MANAGE_5 = "970008";
	public static final String INNOVA_PLAN_MANAGE_10 = "970009";
	
	// Single instance of this class for shared access
	private static InnovaAccountClient s_sharedInstance = null;
	
	// Useful values for when contacting the server
	private static int MESSAGE_CALL_FINISHED = 0;
	/**
	 * RequestThread posts MESSAGE_CALL_FINISHED after a response. It also posts it with arg1 0
	 * after a connection failure, and RequestHandler skips response handling for that case.
	 * MESSAGE_DISPLAY_ALERT carries a String that RequestHandler shows in a dialog.
	 */
	private static int MESSAGE_DISPLAY_ALERT = 1;
	
	// Type of request to make for a given URL
	public static final int INNOVA_FUNCTION_NONE = 0;
	/**
	 * Each request carries one of these ids as its function. An auto-login carries a second id as
	 * the stored function, which loadStoredFunction replays once the login response sets the
	 * ticket.
	 */
	public static final int INNOVA_FUNCTION_LOGIN = 1;
	public static final int INNOVA_FUNCTION_AUTO_LOGIN = 2;
	public static final int INNOVA_FUNCTION_QUICK_TEST_REPORT = 4;
	public static final int INNOVA_FUNCTION_PPE_REPORT = 5;
	public static final int INNOVA_FUNCTION_PPE_REPORT_DETAIL = 6;
	public static final int INNOVA_FUNCTION_REGISTER = 7;
	public static final int INNOVA_FUNCTION_RECOVER_PASSWORD = 8;
	public static final int INNOVA_FUNCTION_REGISTER_NEW_VEHICLE = 9;
	public static final int INNOVA_FUNCTION_GET_VEHICLE_BY_VIN = 10;
	public static final int INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER = 11;
	public static final int INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST = 12;
	public static final int INNOVA_FUNCTION_GET_MAKES = 13;
	public static final int INNOVA_FUNCTION_GET_YEARS = 14;
	public static final int INNOVA_FUNCTION_GET_MODELS = 15;
	public static final int INNOVA_FUNCTION_GET_ENGINES = 16;
	public static final int INNOVA_FUNCTION_UPDATE_VEHICLE_INFO = 17;
	public static final int INNOVA_FUNCTION_CHECK_DEVICE_SERIAL = 18;
	public static final int INNOVA_FUNCTION_REGISTER_DEVICE_SERIAL = 19;
	public static final int INNOVA_FUNCTION_FREE_SUBSCRIPTION = 20;
	public static final int INNOVA_FUNCTION_REQUEST_TRANSFER = 21;
	public static final int INNOVA_FUNCTION_VEHICLE_DELETE = 22;
	public static final int INNOVA_FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS = 23;
	public static final int INNOVA_FUNCTION_VEHICLE_ADD_TO_SUBSCRIPTION = 24;
	public static final int INNOVA_FUNCTION_VEHICLE_STAYING_HEALTHY = 25;
	public static final int INNOVA_FUNCTION_VEHICLE_CREATE_NEW_SUBSCRIPTION = 26;
	
	// Monitor info used for a report
	public static final int EMonitorInfo_MILCheckEngineLight = 0;
	public static final int EMonitorInfo_MisfireMonitoring = 1;
	public static final int EMonitorInfo_FuelSystemMonitoring = 2;
	public static final int EMonitorInfo_ComprehensiveComponentMonitoring = 3;
	public static final int EMonitorInfo_CatalystMonitoring = 4;
	public static final int EMonitorInfo_HeatedCatalystMonitoring = 5;
	public static final int EMonitorInfo_EvaporativeSystemMonitoring = 6;
	public static final int EMonitorInfo_NMHCMonitoring = 7;
	public static final int EMonitorInfo_NOxAdsorberMonitoring = 8;
	public static final int EMonitorInfo_SecondaryAirSystemMonitoring = 9;
	public static final int EMonitorInfo_OxygenSensorMonitoring = 10;
	public static final int EMonitorInfo_OxygenSensorHeaterMonitoring = 11;
	public static final int EMonitorInfo_EGRSystemMonitoring = 12;
	public static final int EMonitorInfo_BoostPressureSystemMonitoring = 13;
	public static final int EMonitorInfo_ExhaustGasSensorMonitoring = 14;
	public static final int EMonitorInfo_PMFilterMonitoring = 15;
	
	// Status of monitors used for a report
	public static final int EMonitorStatus_On = 0;
	public static final int EMonitorStatus_Off = 1;
	public static final int EMonitorStatus_Complete = 2;
	public static final int EMonitorStatus_NotCompleted = 3;
	public static final int EMonitorStatus_NotSupported = 4;
	
	/**
	 * Holds the credentials adopted after a successful login, or the values loadUsername and
	 * loadPassword returned for the latest auto-login attempt.
	 */
	private String m_username;
	private String m_password;
	/**
	 * Makes getUsername read from the bridge only once; after that it returns m_username as set by
	 * login, auto-login or logout.
	 */
	private boolean m_didLoadUsername;
	/**
	 * On its own this flag does not mean logged in: getIsLoggedIn reports it only while
	 * m_ticketTimeout lies in the future.
	 */
	private boolean m_isLoggedIn;
	/**
	 * Credentials of the login that is in flight. handleResponseLogin copies them into m_username
	 * and m_password only when the response carries both Ticket and Expiration.
	 */
	private String m_tryingUsername;
	private String m_tryingPassword;
	
	// These parameters are passed along in a request for the auto-login loop.
	private Innova_ParamsPPEReport m_paramsPPEReport;
	/**
	 * The call* methods that defer to auto-login store their arguments in these fields, and
	 * loadStoredFunction reads them back. A second deferred call made before the login response
	 * arrives overwrites the first call's values.
	 */
	private String m_paramSerialNumber = "";
	private String m_paramPurchase = "";
	/**
	 * Shared by the vehicle report list and vehicle delete, so the stored function decides which
	 * request the value feeds.
	 */
	private String m_paramVin = "";
	private String m_paramReportId = "";
	private int m_paramPageNumber = 0;
	/**
	 * Shared by add-to-subscription and staying-healthy. callVehicleStayingHealthy stores a VIN
	 * here, which is then sent as the vehicleId query value.
	 */
	private String m_paramVehicleId = "";
	private String m_paramPlanId = "";
	private Innova_ParamsRegister m_paramsRegister;
	private String m_paramMake;
	private String m_paramYear;
	private String m_paramModel;
	private Innova_ParamsVehicleInfo m_paramsVehicleInfo;
	private String m_paramsGetVehicleByVin;
	private Innova_ParamsUpdateVehicle m_paramsUpdateVehicle;
	private String m_paramStorePurchaseData = "";
	private String m_paramStoreSignature = "";
	private int m_paramSubscriptionType = 0;
	private int m_paramPackageType = 0;
	private String m_paramMileage = "";
	
	// The URL prefix for the Innova server: the system property innova.server, else the default
	private static final String INNOVA_SERVER_PREFIX = System.getProperty("innova.server", "https://api.vendor.example/v2/api");
	
	// General URLs
	private static final String URL_LOGIN = INNOVA_SERVER_PREFIX + "/users/login";
	private static final String URL_REGISTER = INNOVA_SERVER_PREFIX + "/users/register";
	private static final String URL_REGISTER_DEVICE = INNOVA_SERVER_PREFIX + "/device/create";
	private static final String URL_RECOVER_PASSWORD = INNOVA_SERVER_PREFIX + "/users";
	private static final String URL_PPEREPORT = INNOVA_SERVER_PREFIX + "/report/ppereportv2";
	/**
	 * Values are concatenated onto these strings as given. The URLs ending in '=' or '?' expect
	 * the caller to append the value immediately after that character.
	 */
	private static final String URL_PPEREPORT_DETAIL = INNOVA_SERVER_PREFIX + "/report/ppereportdetail?id=";
	private static final String URL_GET_VEHICLE_REPORT_LIST = INNOVA_SERVER_PREFIX + "/report/list";
	private static final String URL_GET_VEHICLE_LIST_BY_USER = INNOVA_SERVER_PREFIX + "/vehicle/list";
	private static final String URL_GET_VEHICLE_BY_VIN = INNOVA_SERVER_PREFIX + "/vehicle/vehiclebyvin";
	private static final String URL_REGISTER_NEW_VEHICLE = INNOVA_SERVER_PREFIX + "/vehicle/register";
	private static final String URL_GET_MAKES = INNOVA_SERVER_PREFIX + "/vehicle/makes";
	private static final String URL_GET_YEARS = INNOVA_SERVER_PREFIX + "/vehicle/years";
	private static final String URL_GET_MODELS = INNOVA_SERVER_PREFIX + "/vehicle/models";
	private static final String URL_GET_ENGINES = INNOVA_SERVER_PREFIX + "/vehicle/engines";
	private static final String URL_UPDATE_VEHICLE_INFO = INNOVA_SERVER_PREFIX + "/vehicle/save";
	private static final String URL_CHECK_DEVICE = INNOVA_SERVER_PREFIX + "/device/checkstatus?serialnumber=";
	private static final String URL_REQUEST_TRANSFER = INNOVA_SERVER_PREFIX + "/device/requesttransfer?serialnumber=";
	private static final String URL_FREE_SUBSCRIPTION = INNOVA_SERVER_PREFIX + "/device/freesubscription";
	private static final String URL_VEHICLE_DELETE = INNOVA_SERVER_PREFIX + "/vehicle/delete";
	private static final String URL_VEHICLE_AVAILABLE_SUBSCRIPTIONS = INNOVA_SERVER_PREFIX + "/vehicle/AvailableSubscriptions";
	private static final String URL_VEHICLE_ADD_TO_SUBSCRIPTION = INNOVA_SERVER_PREFIX + "/vehicle/AddVehicleToSubscription";
	/**
	 * Ends with '?', so makeVehicleStayingHealthy appends "vehicleId=...&mileage=..." with no
	 * extra separator.
	 */
	private static final String URL_VEHICLE_STAYING_HEALTHY = INNOVA_SERVER_PREFIX + "/vehicle/StatyingHealthy?";
	private static final String URL_VEHICLE_CREATE_NEW_SUBSCRIPTION_PLAN = INNOVA_SERVER_PREFIX + "/vehicle/CreateNewSubscriptionPlanForAndroid";
	
	// Members used for the main application to bridge calls to the Innova account and pull
	// data from the device when necessary.
	private InnovaAccountAppBridge m_appBridge;
	
	/**
	 * innovaServerDidRespond runs on the handler thread with the function id, the HTTP status and
	 * whichever of object or array parsed; the other one is null. innovaServerDidError is called
	 * from the request thread with the stored function id when one was set.
	 */
	public interface InnovaAccountClientDelegate
	{
		public void innovaServerDidRespond(int function, int code, JSONObject response, JSONArray arrayResponse);
		public void innovaServerDidError(int function);
	};
	
	/**
	 * Called only after a create-subscription request returns a 2xx status and both
	 * SubscriptionPlanId and PurchaseToken are present in the body.
	 */
	public interface InnovaOnSubscriptionAddedDelegate
	{
		public void onSubscriptionAdded(String planId, String purchaseToken);
	}
	
	/**
	 * callRegister sends only firstName, lastName, email, password and zip. The remaining fields
	 * are carried in the object but not put in the request.
	 */
	public class Innova_ParamsRegister
	{
		String email;
		String password;
		String firstName;
		String lastName;
		String address1;
		String address2;
		String city;
		String state;
		String zip;
		String country;
		String whereBuy;
		String secretQuestion;
		String secretAnswer;
	}
	
	/**
	 * makeUpdateVehicleInfo sends every field. Mileage is an int, so it goes out as a JSON number
	 * while the others go out as strings.
	 */
	public class Innova_ParamsUpdateVehicle
	{
		public String VIN;
		public String transmissionControlType;
		public String Make;
		public String Year;
		public String Model;
		public String IsPrimary;
		public int Mileage;
	}
	
	/**
	 * makeRegisterNewVehicle sends make, year, model, engineType, transmissionType and VIN;
	 * mileage and vehicleId are not included in that request.
	 */
	public class Innova_ParamsVehicleInfo
	{
		public String VIN;
		public String transmissionType;
		public String mileage;
		public String make;
		public String model;
		public String vehicleId;
		public String year;
		public String engineType;
	}
	
	/**
	 * The fields are package-private, so callers in this package fill them in before calling
	 * callRequestPPEReport. The two JSON arrays are built by the setters below.
	 */
	public class Innova_ParamsPPEReport
	{
		String vin;
		String vehicleId;
		String mileage;
		String deviceSerialNumber;
		String storedDTCs;
		String pendingDTCs;
		JSONArray monitors;
		String transmissionType;
		JSONArray freezeFrames;
		
		/**
		 * Replaces any earlier monitors array and adds each id as a JSON string in list order; an
		 * empty list gives an empty array.
		 */
		public void setMonitors(ArrayList<String> monitorIds)
		{
			this.monitors = new JSONArray();
			for (String idString : monitorIds)
			{
				this.monitors.put(idString);
			}
		}
		
		/**
		 * Works the same way as setMonitors: the old array is discarded and each id is added as a
		 * string.
		 */
		public void setFreezeFrames(ArrayList<String> freezeFrameIds)
		{
			this.freezeFrames = new JSONArray();
			for (String idString : freezeFrameIds)
			{
				this.freezeFrames.put(idString);
			}
		}
	}
	
	/**
	 * Implemented by the host application. The client calls it for stored credentials, for vehicle
	 * disconnect when device validation fails, for the switch-user screen and for the
	 * verified-connection callback.
	 */
	public interface InnovaAccountAppBridge
	{
		public void setCurrentVehicleTransmission(String transmissionType);
		public void setCurrentVehicleMileage(String mileage);
		public String getDeviceSerialNumber();
		public String getCurrentVehicleVIN();
		public String getCurrentVehicleTransmission();
		public String getCurrentVehicleMileage();
		public Innova_ParamsVehicleInfo getInnovaVehicleInfoParamsForCurrentVehicle();
		public Innova_ParamsUpdateVehicle getParametersForInnovaUpdateVehicle(int engineListId);
		public String loadUsername();
		public String loadPassword();
		public void saveUsernameAndPassword(String username, String password);
		public void saveTransmissionMileageVIN(String transmission, String mileage, String VIN);
		public void vehicleDisconnect();
		public void showSwitchUsers();
		public void onVehicleConnectionVerified();
		public String[] getTransmissionAndMileageForVIN(String VIN);
		public String getMode9VIN();
		public String getEulaText();
	}
	
	/**
	 * Single listener; setDelegate replaces it. handleResponse skips the callback when it is null.
	 */
	private InnovaAccountClientDelegate m_delegate;
	private InnovaOnSubscriptionAddedDelegate m_subscriptionDelegate;
	/**
	 * Built in the constructor with the no-argument Handler constructor, so it binds to the Looper
	 * of the thread that creates the client, and all responses are handled there.
	 */
	private RequestHandler m_requestHandler = null;
	/**
	 * Sent as the auth ticket header on every request once a login response has supplied it;
	 * logout clears it.
	 */
	private String m_ticket = null;
	/**
	 * Parsed from the login response's Expiration. While it is null, getIsLoggedIn returns false.
	 */
	private Date m_ticketTimeout = null;
	/**
	 * Owner of the busy dialog, the server-message alerts and the purchase prompt. When it is
	 * null, the busy indicator and server messages are not shown.
	 */
	private Activity m_displayActivity = null;
	/**
	 * Only the most recent busy dialog is kept. A new request dismisses it before creating a
	 * replacement.
	 */
	private ProgressDialog m_busyDialog = null;
	
	public InnovaAccountClient()
	{
		m_requestHandler = new RequestHandler();
		m_isLoggedIn = false;
		m_didLoadUsername = false;
	}
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards. The thread
	 * that makes the first call is therefore the thread that handles every response.
	 */
	public static InnovaAccountClient sharedInstance()
	{
		if (s_sharedInstance == null)
		{
			s_sharedInstance = new InnovaAccountClient();
		}
		return s_sharedInstance;
	}
	
	public void setAppBridge(InnovaAccountAppBridge appBridge)
	{
		m_appBridge = appBridge;
	}
	
	public InnovaAccountAppBridge getAppBridge()
	{
		return m_appBridge;
	}
	
	public Innova_ParamsPPEReport getParamsPPEReport()
	{
		return m_paramsPPEReport;
	}
	
	// Set whether the user is logged in or out
	public void setIsLoggedIn(boolean loggedIn) { m_isLoggedIn = loggedIn; }
	
	// Get whether the user is logged in to an account
	public boolean getIsLoggedIn()
	{
		// The stored flag counts only while the ticket expiry is later than now. For example, an
		// expiry one minute past now yields m_isLoggedIn, an expiry one second ago yields false,
		// and no ticket at all yields false.
		if (m_ticketTimeout != null)
		{
			if (m_ticketTimeout.after(new Date()))
			{
				return m_isLoggedIn;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	// Get the logged in username
	public String getUsername()
	{
		// Reads the saved username through the bridge on the first call only. Later calls return
		// m_username as changed by login, auto-login or logout.
		if (!m_didLoadUsername)
		{
			m_username = m_appBridge.loadUsername();
			m_didLoadUsername = true;
		}
		return m_username;
	}
	
	// Log out of the application
	public void logout()
	{
		// Saving empty strings through the bridge means a later callAutoLogin loads empty
		// credentials and sends nothing.
		MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Innova - The user was logged out"});
		m_username = "";
		m_password = "";
		m_appBridge.saveUsernameAndPassword("", "");
		m_ticket = null;
		m_ticketTimeout = null;
		setIsLoggedIn(false);
	}
	
	// This function initiates a login attempt before eventually passing on the storedFunction
	public void callAutoLogin(int storedFunction)
	{
		// Reloads the credentials from the bridge on every call, so a username saved by an earlier
		// login is picked up here.
		m_username = m_appBridge.loadUsername();
		m_password = m_appBridge.loadPassword();
		
		// When either value is empty, no request is made: the stored function never runs and
		// neither delegate method is called.
		if (!m_username.equalsIgnoreCase("") && !m_password.equalsIgnoreCase(""))
		{
			m_tryingUsername = m_username;
			m_tryingPassword = m_password;
			// The build string must parse as a decimal int, because Integer.valueOf converts it so
			// that "Build" goes out as a JSON number.
			String build = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_BUILD_NUMBER_STRING, null);
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("Username", m_username);
				jsonObject.put("Password", m_password);
				jsonObject.put("Build", Integer.valueOf(build).intValue());
			}
			catch (JSONException e)
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Json Exception in AutoLogin"});
				return;
			}
			// The caller's function id travels through the request thread and back to
			// handleResponse, which passes it to loadStoredFunction after the ticket is set.
			sendPostRequest(jsonObject, URL_LOGIN, INNOVA_FUNCTION_AUTO_LOGIN, storedFunction);
		}
	}
	
	// This function initiates a login attempt.
	public void callLogin(String username, String password)
	{
		// The credentials are recorded before sending so that handleResponseLogin can adopt them.
		// The stored function is NONE, so nothing is replayed after a manual login.
		m_tryingUsername = username;
		m_tryingPassword = password;
		String build = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_BUILD_NUMBER_STRING, null);
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("Username", username);
			jsonObject.put("Password", password);
			jsonObject.put("Build", Integer.valueOf(build).intValue());
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling login"});
			return;
		}
		sendPostRequest(jsonObject, URL_LOGIN, INNOVA_FUNCTION_LOGIN, INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * Unlike the other getters, callGetMakes has no login check and always sends directly, with or
	 * without a ticket.
	 */
	private void makeGetMakes()
	{
		sendGetRequest(URL_GET_MAKES, INNOVA_FUNCTION_GET_MAKES, INNOVA_FUNCTION_NONE);
	}
	
	public void callGetMakes()
	{
		makeGetMakes();
	}
	
	public void makeGetYearsForMake(String make)
	{
		String urlString = URL_GET_YEARS;
		// For example, a make of Ford gives ".../vehicle/years?make=Ford".
		urlString += "?make=" + make;
		sendGetRequest(urlString, INNOVA_FUNCTION_GET_YEARS, INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * Sends now while the ticket is valid. Otherwise it saves the make for loadStoredFunction and
	 * logs in with GET_YEARS as the stored function.
	 */
	public void callGetYearsForMake(String make)
	{
		if (getIsLoggedIn())
		{
			makeGetYearsForMake(make);
		}
		else
		{
			m_paramMake = make;
			callAutoLogin(INNOVA_FUNCTION_GET_YEARS);
		}
	}
	
	public void makeGetModelsForMake(String make, String year)
	{
		String urlString = URL_GET_MODELS;
		// For example, make "Ford" and year "2010" give "?year=2010&make=Ford"; year comes first
		// here, while the engines URL puts make first.
		urlString += "?year=" + year + "&make=" + make;
		sendGetRequest(urlString, INNOVA_FUNCTION_GET_MODELS, INNOVA_FUNCTION_NONE);
	}
	
	public void callGetModelsForMake(String make, String year)
	{
		if (getIsLoggedIn())
		{
			makeGetModelsForMake(make, year);
		}
		else
		{
			m_paramMake = make;
			m_paramYear = year;
			callAutoLogin(INNOVA_FUNCTION_GET_MODELS);
		}
	}
	
	public void makeGetEnginesForMake(String make, String year, String model)
	{
		String urlString = URL_GET_ENGINES;
		// The parameters are concatenated in make, year, model order with no encoding.
		urlString += "?make=" + make + "&year=" + year + "&model=" + model;
		sendGetRequest(urlString, INNOVA_FUNCTION_GET_ENGINES, INNOVA_FUNCTION_NONE);
	}
	
	public void callGetEnginesForMake(String make, String year, String model)
	{
		if (getIsLoggedIn())
		{
			makeGetEnginesForMake(make, year, model);
		}
		else
		{
			m_paramMake = make;
			m_paramYear = year;
			m_paramModel = model;
			callAutoLogin(INNOVA_FUNCTION_GET_ENGINES);
		}
	}
	
	/**
	 * Serialises all seven fields and posts them. A JSONException is logged and ends the call
	 * without sending or notifying the delegate.
	 */
	public void makeUpdateVehicleInfo(Innova_ParamsUpdateVehicle params)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("VIN", params.VIN);
			jsonObject.put("TransmissionControlType", params.transmissionControlType);
			jsonObject.put("Make", params.Make);
			jsonObject.put("Year", params.Year);
			jsonObject.put("Model", params.Model);
			jsonObject.put("IsPrimary", params.IsPrimary);
			jsonObject.put("Mileage", params.Mileage);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling makeRegisterDeviceSerial"});
			return;
		}
		sendPostRequest(jsonObject, URL_UPDATE_VEHICLE_INFO, INNOVA_FUNCTION_UPDATE_VEHICLE_INFO, INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * Keeps the params object itself, not a copy, so changes the caller makes before the login
	 * response are what gets sent.
	 */
	public void callUpdateVehicleInfo(Innova_ParamsUpdateVehicle params)
	{
		if (getIsLoggedIn())
		{
			makeUpdateVehicleInfo(params);
		}
		else
		{
			m_paramsUpdateVehicle = params;
			callAutoLogin(INNOVA_FUNCTION_UPDATE_VEHICLE_INFO);
		}
	}
	
	private void makeCheckDeviceSerialNumber(String serialNumber) 
	{
		// The serial number is appended directly after "serialnumber=".
		String urlString = URL_CHECK_DEVICE + serialNumber;
		sendGetRequest(urlString, INNOVA_FUNCTION_CHECK_DEVICE_SERIAL, INNOVA_FUNCTION_NONE);
	}

	public void callCheckDeviceSerial(String serialNumber)
	{
		// Stored before the login check in both branches, because the transfer and
		// purchase-location dialogs later read m_paramSerialNumber after this check has finished.
		m_paramSerialNumber = serialNumber;
		if (getIsLoggedIn())
		{
			makeCheckDeviceSerialNumber(serialNumber);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_CHECK_DEVICE_SERIAL);
		}
	}
	
	private void makeRegisterDeviceSerial(String serialNumber, String purchaseFrom)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("SerialNumber", serialNumber);
			jsonObject.put("BuyFrom", purchaseFrom);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling makeRegisterDeviceSerial"});
			return;
		}
		// The response reaches the delegate; handleResponse has no dedicated branch for it.
		sendPostRequest(jsonObject, URL_REGISTER_DEVICE, INNOVA_FUNCTION_REGISTER_DEVICE_SERIAL, INNOVA_FUNCTION_NONE);
	}
	
	public void callRegisterDeviceSerial(String serialNumber, String purchaseFrom)
	{
		// Both values are saved in every case, so a deferred replay and the purchase-prompt path
		// use the same fields.
		m_paramSerialNumber = serialNumber;
		m_paramPurchase = purchaseFrom;
		if (getIsLoggedIn())
		{
			makeRegisterDeviceSerial(serialNumber, purchaseFrom);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_REGISTER_DEVICE_SERIAL);
		}
	}
	
	private void makeFreeSubscriptionForSerial(String serialNumber, String reportId)
	{
		String urlString = URL_FREE_SUBSCRIPTION;
		// For example, serial "A1" and report "7" give "?serialNumber=A1&reportId=7".
		urlString += "?serialNumber=" + serialNumber + "&reportId=" + reportId;
		sendGetRequest(urlString, INNOVA_FUNCTION_FREE_SUBSCRIPTION, INNOVA_FUNCTION_NONE);
	}
	
	public void callFreeSubscriptionForSerial(String serialNumber, String reportId)
	{
		// Saved before the check; m_paramReportId is also the field the PPE report detail replay
		// reads.
		m_paramSerialNumber = serialNumber;
		m_paramReportId = reportId;
		if (getIsLoggedIn())
		{
			makeFreeSubscriptionForSerial(serialNumber, reportId);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_FREE_SUBSCRIPTION);
		}
	}
	
	/**
	 * The serial number is appended directly after the "serialnumber=" prefix in
	 * URL_REQUEST_TRANSFER; the response triggers the confirmation alert in
	 * handleResponseRequestTransfer.
	 */
	private void makeRequestTransfer(String serialNumber)
	{
		String urlString = URL_REQUEST_TRANSFER;
		urlString += serialNumber;
		sendGetRequest(urlString, INNOVA_FUNCTION_REQUEST_TRANSFER, INNOVA_FUNCTION_NONE);
	}
	
	public void callRequestTransfer(String serialNumber)
	{
		m_paramSerialNumber = serialNumber;
		if (getIsLoggedIn())
		{
			makeRequestTransfer(serialNumber);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_REQUEST_TRANSFER);
		}
	}
	
	/**
	 * Sends the VIN as a path segment of an HTTP DELETE, for example ".../vehicle/delete/VIN123".
	 */
	private void makeVehicleDelete(String vehicleVIN)
	{
		String urlString = URL_VEHICLE_DELETE;
		urlString += "/" + vehicleVIN;
		sendDeleteRequest(urlString, INNOVA_FUNCTION_VEHICLE_DELETE, INNOVA_FUNCTION_NONE);
	}
	
	public void callVehicleDelete(String vehicleVIN)
	{
		// Shares m_paramVin with the report list, so whichever deferred call came last decides the
		// VIN that is replayed.
		m_paramVin = vehicleVIN;
		if (getIsLoggedIn())
		{
			makeVehicleDelete(vehicleVIN);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_VEHICLE_DELETE);
		}
	}
	
	/**
	 * Takes no arguments, so a deferred call needs nothing stored before auto-login.
	 */
	private void makeVehicleAvailableSubscriptions()
	{
		String urlString = URL_VEHICLE_AVAILABLE_SUBSCRIPTIONS;
		sendGetRequest(urlString, INNOVA_FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS, INNOVA_FUNCTION_NONE);
	}
	
	public void callVehicleAvailableSubscriptions()
	{
		if (getIsLoggedIn())
		{
			makeVehicleAvailableSubscriptions();
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS);
		}
	}
	
	/**
	 * Posts the plan id and vehicle id as strings under SubscriptionPlanId and VehicleId.
	 */
	private void makeVehicleAddToSubscription(String vehicleId, String planId)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("SubscriptionPlanId", planId);
			jsonObject.put("VehicleId", vehicleId);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling makeRequestPPEReport"});
			return;
		}
		sendPostRequest(jsonObject, URL_VEHICLE_ADD_TO_SUBSCRIPTION, INNOVA_FUNCTION_VEHICLE_ADD_TO_SUBSCRIPTION,
				INNOVA_FUNCTION_NONE);
	}
	
	public void callVehicleAddToSubscription(String vehicleId, String planId)
	{
		if (getIsLoggedIn())
		{
			makeVehicleAddToSubscription(vehicleId, planId);
		}
		else
		{
			m_paramVehicleId = vehicleId;
			m_paramPlanId = planId;
			callAutoLogin(INNOVA_FUNCTION_VEHICLE_ADD_TO_SUBSCRIPTION);
		}
	}
	
	/**
	 * Posts the two type numbers together with the store purchase data and signature. The response
	 * is checked in handleResponseCreateNewSubscription before the subscription delegate is told.
	 */
	private void makeVehicleCreateNewSubscriptionPlan(String purchaseData, String signature, int subscriptionType, int packageType)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("SubscriptionType", subscriptionType);
			jsonObject.put("PackageType", packageType);
			jsonObject.put("InApp_Purchase_Data", purchaseData);
			jsonObject.put("InApp_Data_Signature", signature);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling makeRequestPPEReport"});
			return;
		}
		sendPostRequest(jsonObject, URL_VEHICLE_CREATE_NEW_SUBSCRIPTION_PLAN, INNOVA_FUNCTION_VEHICLE_CREATE_NEW_SUBSCRIPTION,
				INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * Maps the plan id to the numbers the server expects. For example, INNOVA_PLAN_MANAGE_5 gives
	 * subscriptionType 2 and packageType 2, and an id matching none of the four sends 0 and 0.
	 */
	public void callVehicleCreateNewSubscriptionPlan(String googleSKU, String purchaseData, String signature)
	{
		int subscriptionType = 0;
		int packageType = 0;
		if (googleSKU.equals(INNOVA_PLAN_REPAIR))
		{
			subscriptionType = 1;
			packageType = 1;
		}
		else if (googleSKU.equals(INNOVA_PLAN_MANAGE_1))
		{
			subscriptionType = 2;
			packageType = 1;
		}
		else if (googleSKU.equals(INNOVA_PLAN_MANAGE_5))
		{
			subscriptionType = 2;
			packageType = 2;
		}
		else if (googleSKU.equals(INNOVA_PLAN_MANAGE_10))
		{
			subscriptionType = 2;
			packageType = 3;
		}
		if (getIsLoggedIn())
		{
			makeVehicleCreateNewSubscriptionPlan(purchaseData, signature, subscriptionType, packageType);
		}
		else
		{
			// All four derived values are stored so that loadStoredFunction can replay the exact
			// request after login.
			m_paramStorePurchaseData = purchaseData;
			m_paramStoreSignature = signature;
			m_paramSubscriptionType = subscriptionType;
			m_paramPackageType = packageType;
			callAutoLogin(INNOVA_FUNCTION_VEHICLE_CREATE_NEW_SUBSCRIPTION);
		}
	}
	
	private void makeVehicleStayingHealthy(String vin, String mileage)
	{
		String urlString = URL_VEHICLE_STAYING_HEALTHY;
		// For example, VIN "V1" and mileage "5000" give
		// "...StatyingHealthy?vehicleId=V1&mileage=5000".
		urlString += "vehicleId=" + vin + "&mileage=" + mileage;
		sendGetRequest(urlString, INNOVA_FUNCTION_VEHICLE_STAYING_HEALTHY, INNOVA_FUNCTION_NONE);
	}
	
	public void callVehicleStayingHealthy(String vin, String mileage)
	{
		if (getIsLoggedIn())
		{
			makeVehicleStayingHealthy(vin, mileage);
		}
		else
		{
			m_paramVehicleId = vin;
			m_paramMileage = mileage;
			callAutoLogin(INNOVA_FUNCTION_VEHICLE_STAYING_HEALTHY);
		}
	}
	
	/**
	 * The params object is saved only after the JSON is built, so getParamsPPEReport returns the
	 * last report that was actually sent or is waiting for login.
	 */
	private void makeRequestPPEReport(Innova_ParamsPPEReport params)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("DeviceSerialNumber", params.deviceSerialNumber);
			jsonObject.put("Mileage", params.mileage);
			jsonObject.put("TransmissionType", params.transmissionType);
			jsonObject.put("VehicleId", params.vehicleId);
			jsonObject.put("Vin", params.vin);
			jsonObject.put("StoredDtcs", params.storedDTCs);
			jsonObject.put("PendingDtcs", params.pendingDTCs);
			jsonObject.put("Monitors", params.monitors);
			jsonObject.put("FreezeFrames", params.freezeFrames);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"JSONException while calling makeRequestPPEReport"});
			return;
		}
		m_paramsPPEReport = params;
		sendPostRequest(jsonObject, URL_PPEREPORT, INNOVA_FUNCTION_PPE_REPORT, INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * In the deferred branch the params are saved before login, and loadStoredFunction passes the
	 * same object to makeRequestPPEReport.
	 */
	public void callRequestPPEReport(Innova_ParamsPPEReport params)
	{
		if (getIsLoggedIn())
		{
			makeRequestPPEReport(params);
		}
		else
		{
			m_paramsPPEReport = params;
			callAutoLogin(INNOVA_FUNCTION_PPE_REPORT);
		}
	}
	
	/**
	 * Package-private, like the caller below; the report id is appended directly after "?id=".
	 */
	void makeGetPPEReportDetail(String reportId)
	{
		String urlString = URL_PPEREPORT_DETAIL + reportId;
		sendGetRequest(urlString, INNOVA_FUNCTION_PPE_REPORT_DETAIL, INNOVA_FUNCTION_NONE);
	}
	
	void callGetPPEReportDetail(String reportId)
	{
		m_paramReportId = reportId;
		if (getIsLoggedIn())
		{
			makeGetPPEReportDetail(reportId);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_PPE_REPORT_DETAIL);
		}
	}
	
	/**
	 * Needs no ticket and sends immediately. The build number is sent as an int, and the params
	 * are kept in m_paramsRegister only after the JSON has been built.
	 */
	public void callRegister(Innova_ParamsRegister params)
	{
		String build = (String)MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_SOFTWARE_BUILD_NUMBER_STRING, null);
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("Build", Integer.valueOf(build).intValue());
			jsonObject.put("FirstName", params.firstName);
			jsonObject.put("LastName", params.lastName);
			jsonObject.put("Email", params.email);
			jsonObject.put("Password", params.password);
			jsonObject.put("Zip", params.zip);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Json Exception in callRegister"});
			return;
		}
		m_paramsRegister = params;
		sendPostRequest(jsonObject, URL_REGISTER, INNOVA_FUNCTION_REGISTER, INNOVA_FUNCTION_NONE);
	}
	
	public void callRecoverUserPassword(String email)
	{
		String urlString = URL_RECOVER_PASSWORD;
		urlString += "/" + email + "/recover";
		sendPostRequest(null, urlString, INNOVA_FUNCTION_RECOVER_PASSWORD, INNOVA_FUNCTION_NONE);
	}
	
	/**
	 * Builds the vehicle registration body from six fields of the params. A JSONException is
	 * logged and nothing is sent.
	 */
	public void makeRegisterNewVehicle(Innova_ParamsVehicleInfo params)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("Make", params.make);
			jsonObject.put("Year", params.year);
			jsonObject.put("Model", params.model);
			jsonObject.put("engineType", params.engineType);
			jsonObject.put("TransmissionControlType", params.transmissionType);
			jsonObject.put("VIN", params.VIN);
		}
		catch (JSONException e)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Json Exception in callRegister"});
			return;
		}
		sendPostRequest(jsonObject, URL_REGISTER_NEW_VEHICLE, INNOVA_FUNCTION_REGISTER_NEW_VEHICLE, INNOVA_FUNCTION_NONE);
	}
	
	public void callRegisterNewVehicle(Innova_ParamsVehicleInfo params)
	{
		if (getIsLoggedIn())
		{
			makeRegisterNewVehicle(params);
		}
		else
		{
			m_paramsVehicleInfo = params;
			callAutoLogin(INNOVA_FUNCTION_REGISTER_NEW_VEHICLE);
		}
	}
	
	/**
	 * Sends the VIN as a path segment after URL_GET_VEHICLE_BY_VIN.
	 */
	public void makeGetVehicleByVIN(String vin)
	{
		String urlString = URL_GET_VEHICLE_BY_VIN;
		urlString += "/" + vin;
		sendGetRequest(urlString, INNOVA_FUNCTION_GET_VEHICLE_BY_VIN, INNOVA_FUNCTION_NONE);
	}
	
	public void callGetVehicleByVIN(String vin)
	{
		if (getIsLoggedIn())
		{
			makeGetVehicleByVIN(vin);
		}
		else
		{
			m_paramsGetVehicleByVin = vin;
			callAutoLogin(INNOVA_FUNCTION_GET_VEHICLE_BY_VIN);
		}
	}
	
	/**
	 * Relies on the ticket header alone to identify the user; the URL takes no parameters.
	 */
	public void makeGetVehicleListByUser()
	{
		sendGetRequest(URL_GET_VEHICLE_LIST_BY_USER, INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER, INNOVA_FUNCTION_NONE);
	}
	
	public void callGetVehicleListByUser()
	{
		if (getIsLoggedIn())
		{
			makeGetVehicleListByUser();
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER);
		}
	}
	
	void makeGetVehicleReportList(String vin, int pageNumber)
	{
		String urlString = URL_GET_VEHICLE_REPORT_LIST;
		// For example, page 2 and VIN "V1" give "?page=2&vin=V1".
		urlString += "?page=" + pageNumber + "&vin=" + vin;
		sendGetRequest(urlString, INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST, INNOVA_FUNCTION_NONE);
	}
	
	void callGetVehicleReportList(String vin, int pageNumber)
	{
		// Both values are saved in every case and replayed together by loadStoredFunction.
		m_paramVin = vin;
		m_paramPageNumber = pageNumber;
		if (getIsLoggedIn())
		{
			makeGetVehicleReportList(vin, pageNumber);
		}
		else
		{
			callAutoLogin(INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST);
		}
	}
	
	/**
	 * Returns as soon as the thread starts; the result arrives later through RequestHandler. Each
	 * call builds a new HttpClient, so no connection state is shared between requests.
	 */
	public void sendGetRequest(String urlString, int callFunction, int storedFunction)
	{
		// Dismisses any dialog left by an earlier request before showBusyIndicator replaces the
		// m_busyDialog reference.
		hideBusyIndicator();
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(urlString);
		MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Sending Innova GET request: " + urlString});
		httpget.setHeader("Accept", "application/json");
		httpget.setHeader("Content-type", "application/json");
		
		// Requests sent before the first successful login go out without the ticket header.
		if (m_ticket != null)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Adding ticket"});
			httpget.setHeader("innova-auth-ticket", m_ticket);
		}
		
		RequestThread request = new RequestThread(httpclient, httpget, callFunction, storedFunction);
		request.start();
		
		showBusyIndicator();
	}
	
	/**
	 * Follows the same steps as sendGetRequest, but with an HTTP DELETE and no body.
	 */
	public void sendDeleteRequest(String urlString, int callFunction, int storedFunction)
	{
		hideBusyIndicator();
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpDelete httpdelete = new HttpDelete(urlString);
		MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Sending Innova DELETE request: " + urlString});
		httpdelete.setHeader("Accept", "application/json");
		httpdelete.setHeader("Content-type", "application/json");
		
		if (m_ticket != null)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Adding ticket"});
			httpdelete.setHeader("innova-auth-ticket", m_ticket);
		}
		
		RequestThread request = new RequestThread(httpclient, httpdelete, callFunction, storedFunction);
		request.start();
		
		showBusyIndicator();
	}
	
	/**
	 * Logs, sets headers and starts the request thread like the GET path, and also attaches the
	 * JSON body when one is given.
	 */
	public void sendPostRequest(JSONObject jsonObject, String urlString, int callFunction, int storedFunction)
	{
		hideBusyIndicator();

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlString);
		MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Sending Innova Post request: " + urlString});
		
		if (jsonObject != null)
		{
			// Bodies for login and auto-login are not logged, so the username and password stay
			// out of the debug log.
			if (callFunction != INNOVA_FUNCTION_LOGIN && callFunction != INNOVA_FUNCTION_AUTO_LOGIN)
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{jsonObject.toString()});
			}
			else
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Login - Details omitted"});
			}
			
			try
			{
				httppost.setEntity(new StringEntity(jsonObject.toString()));
			}
			catch (UnsupportedEncodingException e)
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"UnsupportedEncodingException while sending post request"});
				// Returning here starts no thread, shows no busy dialog and calls no delegate, so
				// the caller gets no callback at all.
				return;
			}
		}
		
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		
		if (m_ticket != null)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Adding ticket"});
			httppost.setHeader("innova-auth-ticket", m_ticket);
		}
		
		RequestThread request = new RequestThread(httpclient, httppost, callFunction, storedFunction);
		request.start();
		
		showBusyIndicator();
	}
	
	/**
	 * The order matters: the login handler sets the ticket before the delegate runs and before
	 * loadStoredFunction, so getIsLoggedIn is already true when the stored request is replayed.
	 */
	public void handleResponse(int code, int function, int storedFunction, JSONObject responseObject, JSONArray responseArray)
	{	
		// Runs for every response, so a non-empty Message from the server appears before any
		// function-specific dialog.
		handleResponseMessage(responseObject);
		
		switch (function)
		{
		case INNOVA_FUNCTION_LOGIN:
		case INNOVA_FUNCTION_AUTO_LOGIN:
			handleResponseLogin(responseObject);
			break;
		case INNOVA_FUNCTION_CHECK_DEVICE_SERIAL:
			handleResponseCheckDeviceSerial(responseObject);
			break;
		case INNOVA_FUNCTION_REQUEST_TRANSFER:
			handleResponseRequestTransfer();
			break;
		// After this call control falls into default and leaves the switch, so the delegate is
		// still notified.
		case INNOVA_FUNCTION_VEHICLE_CREATE_NEW_SUBSCRIPTION:
			handleResponseCreateNewSubscription(code, responseObject);
		default:
			break;
		}
		
		if (m_delegate != null)
		{
			m_delegate.innovaServerDidRespond(function, code, responseObject, responseArray);
		}
		
		// Only login responses carry a stored function other than NONE; for every other request
		// this does nothing.
		loadStoredFunction(storedFunction);
	}
	
	/**
	 * Shows the response's Message field when it is neither "" nor the text "null". A missing key
	 * throws JSONException, which is ignored, so nothing is shown.
	 */
	private void handleResponseMessage(JSONObject responseObject)
	{
		if (responseObject != null && m_displayActivity != null)
		{
			try
			{
				String message = responseObject.getString("Message");
				if (!message.equals("") && !message.equals("null"))
				{
					new AlertDialog.Builder(m_displayActivity).setMessage(message).
							setPositiveButton("OK", null).create().show();
				}
			}
			catch (JSONException e)
			{ }
		}
	}
	
	/**
	 * A response without both Ticket and Expiration leaves the previous login state unchanged, so
	 * the stored function is not replayed unless an earlier ticket is still valid.
	 */
	private void handleResponseLogin(JSONObject responseObject)
	{
		MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Innova handle response login"});
		if (responseObject == null)
		{
			MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: No JSON response object"});
		}
		else
		{
			String ticket;
			String expiration;
			try
			{
				ticket = responseObject.getString("Ticket");
				expiration = responseObject.getString("Expiration");
			}
			catch (JSONException e)
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: Invalid response for login"});
				return;
		    }
			m_ticket = ticket;
			// Expects month/day/year and hour:minute:second in UTC, without zero padding. Pattern
			// letter k reads hours from 1 to 24.
			SimpleDateFormat formatter =  new SimpleDateFormat("M/d/yyyy k:m:s", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// If parsing fails, the expiry stays at the moment of parsing, so getIsLoggedIn
			// reports false from then on even though the ticket and flag are set.
			m_ticketTimeout = new Date();
			try
			{
				m_ticketTimeout = formatter.parse(expiration);
			}
			catch (ParseException e)
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ERROR: Invalid date format"});
			}
			setIsLoggedIn(true);
			m_username = m_tryingUsername;
			m_password = m_tryingPassword;
			// The credentials are saved through the bridge only after a ticket arrives, so a
			// failed login does not replace the stored ones.
			m_appBridge.saveUsernameAndPassword(m_username, m_password);
		}
	}
	
	private void handleResponseCheckDeviceSerial(JSONObject responseObject) 
	{
		// invalidSerialNumber starts out true. If the first key is missing, the device is treated
		// as invalid. A missing later key leaves the flags already read in place and the rest
		// false.
		boolean invalidSerialNumber = true;
		boolean deviceRegisteredToOtherUser = false;
		boolean deviceNotRegistered = false;
		boolean deviceRegisteredToCurrentUser = false;
		
		try 
		{
			invalidSerialNumber = responseObject.getBoolean("INVALID_SERIAL_NUMBER");
			deviceRegisteredToOtherUser = responseObject.getBoolean("DEVICE_REGISTERED_TO_OTHER_USER");
			deviceNotRegistered = responseObject.getBoolean("DEVICE_NOT_REGISTERED");
			deviceRegisteredToCurrentUser = responseObject.getBoolean("DEVICE_REGISTERED_TO_CURRENT_USER");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// The checks run in a fixed order, so invalid wins over not-registered, which wins over
		// other-user, which wins over current-user. If all four flags are false, nothing happens.
		if (invalidSerialNumber)
		{
			new AlertDialog.Builder(MainActivity.currentActivity).setMessage("This device is not a valid QuickLink device. The vehicle " + 
					"connection will now close.").setPositiveButton("OK", null).setTitle("Error").create().show();
			// Disconnects right after showing the alert; the OK button has no action of its own.
			m_appBridge.vehicleDisconnect();
		}
		else if (deviceNotRegistered)
		{
			showRegisterCongratulations();
		}
		else if (deviceRegisteredToOtherUser)
		{
			showRegisterWrongAccount();
		}
		else if (deviceRegisteredToCurrentUser)
		{
			// Only this branch tells the app that the device belongs to the logged-in user.
			m_appBridge.onVehicleConnectionVerified();
		}
	}
	
	private void handleResponseRequestTransfer() 
	{
		new AlertDialog.Builder(MainActivity.currentActivity).setMessage("Transfer request sent. You will receive an email within 5 days with the result."
				).setPositiveButton("OK", null).create().show();
	}
	
	/**
	 * A status from 200 to 299 counts as success. For example, 201 reports the new subscription,
	 * while 400 does nothing here, and the delegate still receives the response.
	 */
	private void handleResponseCreateNewSubscription(int code, JSONObject responseObject)
	{
		// Only report the new subscription if the purchase was successful.
		if (code >= 200 && code <= 299)
		{
			String subscriptionPlanId = "";
			String purchaseToken = "";
			try
			{
				subscriptionPlanId = responseObject.getString("SubscriptionPlanId");
				purchaseToken = responseObject.getString("PurchaseToken");
			}
			catch (JSONException e)
			{
				// Shown when either key is missing, and the subscription delegate is then not
				// called.
				new AlertDialog.Builder(m_displayActivity).setTitle("Error!").setMessage("We received an invalid response "
					+ "from the server. Please check your list of subscriptions to ensure your purchase was processed.")
					.setPositiveButton("OK", null).create().show();
				return;
			}
			if (m_subscriptionDelegate != null)
			{
				m_subscriptionDelegate.onSubscriptionAdded(subscriptionPlanId, purchaseToken);
			}	
		}
	}
	
	/**
	 * Replays the deferred request with the arguments saved in the m_param fields. If the login
	 * did not produce a valid ticket, the stored request is dropped without a callback.
	 */
	private void loadStoredFunction(int storedFunction)
	{
		// Only perform the stored function if the user is logged in.
		if (getIsLoggedIn())
		{
			switch (storedFunction)
			{
			case INNOVA_FUNCTION_GET_VEHICLE_REPORT_LIST:
				makeGetVehicleReportList(m_paramVin, m_paramPageNumber);
				break;
			case INNOVA_FUNCTION_GET_VEHICLE_LIST_BY_USER:
				makeGetVehicleListByUser();
				break;
			case INNOVA_FUNCTION_GET_VEHICLE_BY_VIN:
				makeGetVehicleByVIN(m_paramsGetVehicleByVin);
				break;
			case INNOVA_FUNCTION_REGISTER_NEW_VEHICLE:
				makeRegisterNewVehicle(m_paramsVehicleInfo);
				break;
			case INNOVA_FUNCTION_PPE_REPORT:
				makeRequestPPEReport(m_paramsPPEReport);
				break;
			case INNOVA_FUNCTION_PPE_REPORT_DETAIL:
				makeGetPPEReportDetail(m_paramReportId);
				break;
			case INNOVA_FUNCTION_GET_MAKES:
				makeGetMakes();
				break;
			case INNOVA_FUNCTION_GET_MODELS:
				makeGetModelsForMake(m_paramMake, m_paramYear);
				break;
			case INNOVA_FUNCTION_GET_YEARS:
				makeGetYearsForMake(m_paramMake);
				break;
			case INNOVA_FUNCTION_GET_ENGINES:
				makeGetEnginesForMake(m_paramMake, m_paramYear, m_paramModel);
				break;
			case INNOVA_FUNCTION_CHECK_DEVICE_SERIAL:
				makeCheckDeviceSerialNumber(m_paramSerialNumber);
				break;
			case INNOVA_FUNCTION_REGISTER_DEVICE_SERIAL:
				makeRegisterDeviceSerial(m_paramSerialNumber, m_paramPurchase);
				break;
			case INNOVA_FUNCTION_REQUEST_TRANSFER:
				makeRequestTransfer(m_paramSerialNumber);
				break;
			case INNOVA_FUNCTION_UPDATE_VEHICLE_INFO:
				makeUpdateVehicleInfo(m_paramsUpdateVehicle);
				break;
			case INNOVA_FUNCTION_VEHICLE_DELETE:
				makeVehicleDelete(m_paramVin);
				break;
			case INNOVA_FUNCTION_VEHICLE_AVAILABLE_SUBSCRIPTIONS:
				makeVehicleAvailableSubscriptions();
				break;
			case INNOVA_FUNCTION_VEHICLE_ADD_TO_SUBSCRIPTION:
				makeVehicleAddToSubscription(m_paramVehicleId, m_paramPlanId);
				break;
			case INNOVA_FUNCTION_VEHICLE_CREATE_NEW_SUBSCRIPTION:
				makeVehicleCreateNewSubscriptionPlan(m_paramStorePurchaseData, m_paramStoreSignature, m_paramSubscriptionType, m_paramPackageType);
				break;
			case INNOVA_FUNCTION_VEHICLE_STAYING_HEALTHY:
				makeVehicleStayingHealthy(m_paramVehicleId, m_paramMileage);
				break;
			case INNOVA_FUNCTION_FREE_SUBSCRIPTION:
				makeFreeSubscriptionForSerial(m_paramSerialNumber, m_paramReportId);
				break;
			default:
				break;
			}
		}
		return;
	}
	
	public void setDelegate(InnovaAccountClientDelegate delegate)
	{
		m_delegate = delegate;
	}
	
	/**
	 * Replaces the single subscription listener; handleResponseCreateNewSubscription skips the
	 * callback when it is null.
	 */
	public void setSupscriptionDelegate(InnovaOnSubscriptionAddedDelegate delegate)
	{
		m_subscriptionDelegate = delegate;
	}
	
	public void setDisplayActivity(Activity activity)
	{
		m_displayActivity = activity;
	}
	
	/**
	 * Continue leads to the purchase-location prompt, which then registers the device under
	 * m_paramSerialNumber.
	 */
	private void showRegisterCongratulations()
	{
		new AlertDialog.Builder(MainActivity.currentActivity).setMessage("Congratulations on your purchase of QuickLink."
				).setPositiveButton("Continue", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialogInterface, int i) 
			{
				showPromptUserForPurchaseInfo();
			}
		}).create().show();
	}
	
	/**
	 * Builds a dialog in code with four buttons and disconnects the vehicle as soon as it is
	 * shown, whichever button the user later picks.
	 */
	private void showRegisterWrongAccount()
	{
		final Dialog dialog = new Dialog(MainActivity.currentActivity);
		
		TextView message = new TextView(MainActivity.currentActivity);
		message.setText("Sorry, the QuickLink device you are using is registered to another account.");
		message.setTextSize(18);
		message.setPadding(20, 10, 20, 10);
		message.setGravity(Gravity.CENTER);
		
		Button cancel = new Button(MainActivity.currentActivity);
		Button login = new Button(MainActivity.currentActivity);
		Button transfer = new Button(MainActivity.currentActivity);
		Button buy = new Button(MainActivity.currentActivity);
		
		cancel.setText("Cancel");
		login.setText("LOGIN AS DIFFERENT USER");
		transfer.setText("REQUEST TOOL TRANSFER");
		buy.setText("BUY NEW TOOL");
		
		cancel.setOnClickListener(new Button.OnClickListener() 
				{
			public void onClick(View view) 
			{
				dialog.dismiss();
			}
		});
		login.setOnClickListener(new Button.OnClickListener() 
				{
			public void onClick(View view) 
			{
				m_appBridge.showSwitchUsers();
				dialog.dismiss();
			}
		});
		transfer.setOnClickListener(new Button.OnClickListener() 
				{
			public void onClick(View view) 
			{
				new AlertDialog.Builder(MainActivity.currentActivity).setMessage("Your request has been submitted. " +
						"The approval process may take up to 5 days.").setNegativeButton("Cancel", null).setPositiveButton("CONTINUE", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Uses the serial saved by callCheckDeviceSerial, since
										// this dialog only appears after a device check response.
										callRequestTransfer(m_paramSerialNumber);
									}
				
				}).create().show();
				dialog.dismiss();
			}
		});
		buy.setOnClickListener(new Button.OnClickListener() 
				{
			public void onClick(View view) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, 
					      Uri.parse("https://www.vendor.example/en-US/Product/Detail/3211"));
				MainActivity.currentActivity.startActivity(intent);
				dialog.dismiss();
			}
		});
		
		LinearLayout layout = new LinearLayout(MainActivity.currentActivity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(message);
		layout.addView(cancel);
		layout.addView(login);
		layout.addView(transfer);
		layout.addView(buy);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.show();
		
		// Runs right after the dialog is shown, without waiting for the user's choice.
		m_appBridge.vehicleDisconnect();
	}
	
	/**
	 * Needs m_displayActivity to be set, because the builder and the layout inflater both come
	 * from it. The text entered becomes the BuyFrom value of the device registration.
	 */
	private void showPromptUserForPurchaseInfo()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(m_displayActivity);
		alert.setMessage("Please tell us where you made your purchase");
		final View dialogView = m_displayActivity.getLayoutInflater().inflate(R.layout.dialog_input_view, null);
		final EditText input = (EditText)dialogView.findViewById(R.id.edittext);
		alert.setView(dialogView);
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				String purchaseText = input.getText().toString();
				// The registration goes through the login check again, so it can itself be
				// deferred behind an auto-login.
				callRegisterDeviceSerial(m_paramSerialNumber, purchaseText);
			}
		});
		alert.show();
	}
		
	/**
	 * Shown only when a display activity is set; with no activity, requests run without any busy
	 * dialog.
	 */
	private void showBusyIndicator()
	{
		if (m_displayActivity != null)
		{
			m_busyDialog = new ProgressDialog(m_displayActivity);
			// Cancelling only closes the dialog. The request thread keeps running and its response
			// is still handled.
			m_busyDialog.setCancelable(true);
			m_busyDialog.setMessage("Contacting server...");
			m_busyDialog.setOnCancelListener(new BusyIndicatorCancel());
			m_busyDialog.show();
		}
	}
	
	private void hideBusyIndicator()
	{
		if (m_busyDialog != null)
		{
			m_busyDialog.dismiss();
		}
	}
	
	private class BusyIndicatorCancel implements DialogInterface.OnCancelListener
	{
		
		/**
		 * Intentionally empty: cancelling the dialog does not stop the request.
		 */
		public void onCancel(DialogInterface dialog)
		{
		}
		
	}
	
	/**
	 * Runs on the Looper the client was created on, so dialogs and callbacks started from here run
	 * on that thread.
	 */
	private class RequestHandler extends Handler
	{
		
		public void handleMessage(Message m)
		{
			if (m.what == MESSAGE_CALL_FINISHED)
			{
				hideBusyIndicator();
				
				RequestObject requestObject = (RequestObject)m.obj;
				int code = m.arg1;
				
				// A code of 0 marks the connection-error message, which carries no RequestObject,
				// so only the busy indicator is hidden.
				if (code != 0)
				{
					if (requestObject.responseData != null)
					{
						JSONArray jsonArray = null;
						
						JSONObject jsonObject = null;
						// Tries a JSON object first and then a JSON array. If the body is neither,
						// both are null, but handleResponse still runs so the delegate and any
						// stored function proceed.
						try
						{
							jsonObject = new JSONObject(requestObject.responseData);
						}
						catch (JSONException e)
						{
							try
							{
								jsonArray = new JSONArray(requestObject.responseData);
							}
							catch (JSONException e2)
							{ }
						}
						handleResponse(code, requestObject.function, requestObject.storedFunction, jsonObject, jsonArray);
					}
				}
			}
			else if (m.what == MESSAGE_DISPLAY_ALERT)
			{
				new AlertDialog.Builder(m_displayActivity).setMessage((String)m.obj).setPositiveButton("OK", null).create().show();
			}
		}
		
	}
	
	/**
	 * Carries the function ids and raw response body from the request thread to RequestHandler;
	 * the status code travels separately in arg1.
	 */
	private class RequestObject
	{
		int function;
		int storedFunction;
		String responseData;
	}
	
	/**
	 * Executes one prepared request off the handler thread. It reports either a finished message
	 * with the status and body, or an alert plus a finished message with code 0.
	 */
	private class RequestThread extends Thread
	{
		HttpClient m_httpClient = null;
		HttpRequestBase m_httpRequest = null;
		int m_function = INNOVA_FUNCTION_NONE;
		int m_storedFunction = INNOVA_FUNCTION_NONE;
		
		public RequestThread(HttpClient httpClient, HttpRequestBase httpRequest, int function, int storedFunction)
		{
			m_httpClient = httpClient;
			m_httpRequest = httpRequest;
			m_function = function;
			m_storedFunction = storedFunction;
		}
		
		public void run()
		{
			HttpResponse response;
			try
			{
				response = m_httpClient.execute(m_httpRequest);
			    
			    // The whole entity is read into a String with EntityUtils before anything is
			    // posted, so the handler never touches the network stream.
			    HttpEntity entity = response.getEntity();
			    
			    // Read the contents of an entity
			    
			    String responseData = EntityUtils.toString(entity);
			    
			    // Generate a response.
			    
			    RequestObject requestObj = new RequestObject();
			    requestObj.responseData = responseData;
			    requestObj.function = m_function;
			    requestObj.storedFunction = m_storedFunction;
			    
			    Message m = Message.obtain();
			    m.what = MESSAGE_CALL_FINISHED;
			    // Any status code is passed along, including 4xx and 5xx; only a thrown exception
			    // takes the error path.
			    m.arg1 = response.getStatusLine().getStatusCode();
			    m.obj = requestObj;
			    m_requestHandler.sendMessage(m);
			    MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Received response: " + m.arg1});
			    // As in sendPostRequest, login response bodies stay out of the log because they
			    // contain the ticket.
			    if (m_function != INNOVA_FUNCTION_LOGIN && m_function != INNOVA_FUNCTION_AUTO_LOGIN)
			    {
			    	MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{responseData});
			    }
			    else
			    {
			    	MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"Login - Details omitted"});
			    }
			}
			catch (ClientProtocolException e) 
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"ClientProtocolException calling Innova server."});
				handleConnectionError(m_function, m_storedFunction);
			} 
			catch (IOException e) 
			{
				MainActivity.JniCall(JniCallObject.METHOD_LOG_DEBUG_STRING, new Object[]{"IOException calling Innova server. " + e.getMessage()});
				handleConnectionError(m_function, m_storedFunction);
			}
		}
		
		/**
		 * Picks the id to report, shows the matching alert through the handler, notifies the
		 * delegate directly from this thread, and then posts a finished message so the busy dialog
		 * is hidden.
		 */
		private void handleConnectionError(int function, int storedFunction)
		{
			// When a stored function is set, the failure is reported as that function. For
			// example, an auto-login made for CHECK_DEVICE_SERIAL that cannot connect is handled
			// as a failed device check and disconnects the vehicle.
			if (m_storedFunction != INNOVA_FUNCTION_NONE)
			{
				function = storedFunction;
			}
			
			// A device that could not be validated must not stay connected to the vehicle
			
			if (function == INNOVA_FUNCTION_CHECK_DEVICE_SERIAL)
			{
				Message alert = Message.obtain();
				alert.what = MESSAGE_DISPLAY_ALERT;
				alert.obj = "ERROR: We were unable to connect to the Innova server to validate your device. " +
						"Your device must be validated to connect to the vehicle.";
				m_requestHandler.sendMessage(alert);
				
				m_appBridge.vehicleDisconnect();
			}
			else
			{
				Message alert = Message.obtain();
				alert.what = MESSAGE_DISPLAY_ALERT;
				alert.obj = "ERROR: Failed to connect to the Innova server. Please check your Internet " +
						"connection and try again.";
				m_requestHandler.sendMessage(alert);
			}
			m_delegate.innovaServerDidError(function);
			
			// Now finish off the asynchronous process
			Message m = Message.obtain();
			m.what = MESSAGE_CALL_FINISHED;
			// arg1 0 tells RequestHandler to skip parsing. This message has no obj, so the handler
			// must not read it in that case.
			m.arg1 = 0;
			m_requestHandler.sendMessage(m);
		}
	}
}
