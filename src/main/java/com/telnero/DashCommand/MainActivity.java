/*
 * Sets up the app's shared state and serves as the hub screen. onCreate reads the label type from
 * the engine, creates the account API and partner bridge, starts the worker service and the engine
 * ports, then fills a list whose row ids index HUB_SCREENS. Other screens reach this object
 * through its static fields; the purchase screens, for example, go through s_accountCallApi. Most
 * static methods forward directly to the NativeEngine classes. Dialogs and busy indicators are
 * posted to the UI thread and drawn on whichever activity currentActivity holds when they run. GPS
 * and accelerometer readings are pushed into the engine by listeners that are registered at most
 * once and removed in onDestroy.
 */
package com.telnero.DashCommand;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrino.quicklink.InnovaAccountActivity;
import com.pelrino.quicklink.InnovaAccountClient;
import com.pelrino.quicklink.InnovaDiagnosticHomeActivity;
import com.pelrino.quicklink.InnovaMyGarageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * The launcher. It starts the engine, the account and partner bridges and the worker service, and
 * shows the list of screens the engine's menu used to draw. Its engine methods forward to the
 * native engine (here its stand-in, NativeEngine).
 */
public class MainActivity extends PPE_Activity implements AdapterView.OnItemClickListener {

	/**
	 * Assigned first thing in onCreate, before super.onCreate, so static helpers such as
	 * GetConfigDirPath and Logging_SetLoggingState can use it; GetConfigDirPath dereferences it
	 * without a check, so it must not run before onCreate.
	 */
	public static MainActivity globalMainActivity = null;
	/**
	 * The screen that receives alerts, busy indicators and revert requests. Every use in this
	 * class checks it for null first, and onCreate sets it to this hub before SilentLogin runs.
	 */
	public static PPE_Activity currentActivity = null;
	/**
	 * Created once in onCreate; the purchase screens send validation and list requests through it.
	 */
	public static AccountCallAPI s_accountCallApi = null;
	/**
	 * Recomputed in onCreate and true only when the label type is 3; the hub list then gets the
	 * carbon background.
	 */
	public static boolean USE_CARBON_BACKGROUND = false;
	public static final int CARBON_TEXT_COLOR = 0xFFFFFFFF;
	public static final boolean USE_HAMBURGER_BUTTON = true;
	public static int s_appOrientation = 4; // ActivityInfo.SCREEN_ORIENTATION_SENSOR
	/**
	 * Holds 3 only until onCreate overwrites it with the engine's answer. A value of 4 sends
	 * LaunchPurchasePidPage to the SAM store list and opens the getting-started screen at startup.
	 */
	public static int s_privateLabelType = 3;

	/**
	 * False while the hub lives and set true at the start of onDestroy, before the listeners are
	 * removed.
	 */
	public boolean s_appIsClosing = false;
	/**
	 * Set by onItemClick when the Vehicles row is opened while the vehicle list is empty.
	 */
	public boolean m_isCreatingNewVehicle = false;
	/**
	 * Set only by SetIsDashCommandPurchased; while true, ShowEvalModeMessage shows nothing.
	 */
	public boolean m_isDashCommandPurchased = false;
	public Object[] g_storedCodes = null;
	public Object[] g_pendingCodes = null;
	public Object[] g_permanentCodes = null;
	/**
	 * One slot per readiness monitor, 12 in all.
	 */
	public int[] g_readinessMonitors = new int[12];
	public WorkerHandler workerHandler = null;

	/**
	 * Becomes true near the end of onCreate, after the list and the sensor listeners are in place
	 * but before the silent login is sent.
	 */
	private boolean m_isInitialized = false;
	/**
	 * The class name that CheckRevertToActivity should stop at; null means no revert is pending.
	 */
	private String m_revertToActivity = null;
	private InnovaAppBridge m_innovaAppBridge = null;
	private LocationListener m_locationListener = null;
	private SensorEventListener m_accelerometerListener = null;

	/** The screens of the hub, in the order they are listed. */
	private static final String[] HUB_ROWS = {"Quick gauges", "Diagnostics", "Data logging", "Vehicles", "Settings",
		"Account", "Console", "Partner account", "Diagnostic report", "My Garage"};
	/**
	 * Parallel to HUB_ROWS: row i opens HUB_SCREENS[i], so both arrays must stay the same length
	 * and in the same order. Adding a screen means adding to both.
	 */
	private static final Class<?>[] HUB_SCREENS = {QuickGaugesActivity.class, DiagnosticsActivity.class,
		DataLogRecordActivity.class, VehicleSelectedActivity.class, Settings.class, AccountActivity.class,
		ConsoleActivity.class, InnovaAccountActivity.class, InnovaDiagnosticHomeActivity.class, InnovaMyGarageActivity.class};

	/**
	 * Only o1 is forwarded by SendMessageToRenderThread; the int fields travel no further there.
	 */
	public class HandlerMessageObject {
		public int arg1, arg2, arg3, arg4;
		public Object o1;
	}

	/** Runs work posted to the worker service's thread. */
	public class WorkerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages whose obj is not a Runnable are ignored.
			if (msg.obj instanceof Runnable)
				((Runnable)msg.obj).run();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static reference and the closing flag are set before super.onCreate so anything it
		// triggers already sees this instance.
		globalMainActivity = this;
		s_appIsClosing = false;
		super.onCreate(savedInstanceState);

		// The engine must answer with an Integer; anything else fails the cast and stops startup.
		s_privateLabelType = ((Integer)JniCall(51, null)).intValue();
		USE_CARBON_BACKGROUND = (s_privateLabelType == 3);
		s_appOrientation = SettingsScreenOrientationActivity.GetOrientationFromSettings();

		s_accountCallApi = new AccountCallAPI();
		m_innovaAppBridge = new InnovaAppBridge();
		// The bridge is registered with the shared partner client before any partner screen can be
		// opened from the hub.
		InnovaAccountClient.sharedInstance().setAppBridge(m_innovaAppBridge);
		startService(new Intent(this, WorkerService.class));
		NativeEnginePorts.start();

		setContentView(R.layout.settings);
		ListView listView = (ListView)findViewById(R.id.settings_list_view);
		if (USE_CARBON_BACKGROUND)
			listView.setBackgroundResource(R.drawable.background_portrait_carbon);
		PListAdapter adapter = new PListAdapter(this);
		for (int i = 0; i < HUB_ROWS.length; i++)
			adapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, HUB_ROWS[i]), i);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Each sensor starts only when its engine setting is on; if GPS permission is missing, the
		// registration asks for it instead.
		if (((Boolean)JniCall(JniCallObject.METHOD_SETTINGS_GET_ENABLE_GPS, null)).booleanValue())
			RegisterLocationListener();
		if (((Boolean)JniCall(JniCallObject.METHOD_SETTINGS_GET_ENABLE_ACCELEROMETER, null)).booleanValue())
			RegisterAccelerometerListener();

		m_isInitialized = true;
		// The silent login's request hides the busy indicator of the screen in front: this one now.
		currentActivity = this;
		s_accountCallApi.SilentLogin();

		// On label type 4 the getting-started screen opens on top of the hub at every launch.
		if (s_privateLabelType == 4)
			startActivity(new Intent(this, RandMcNallyGettingStarted.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the dashboard: after a command-center recording, that vehicle's recordings in My Garage.
		m_innovaAppBridge.exitDashboard();
	}

	@Override
	protected void onDestroy() {
		// The flag is raised before the listeners are removed, so work that still runs during
		// teardown can check it.
		s_appIsClosing = true;
		UnregisterLocationListener();
		UnregisterAccelerometerListener();
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first vehicle the user adds from an empty list takes the new-vehicle path back here.
		if (HUB_SCREENS[(int)id] == VehicleSelectedActivity.class)
			m_isCreatingNewVehicle = GetVehicleKeyList().length == 0;
		// The id is the HUB_ROWS index, 0 to 9; for example, id 5 opens AccountActivity.
		startActivity(new Intent(this, HUB_SCREENS[(int)id]));
	}

	// ---- the native engine

	public static Object JniCall(int id, Object[] args) {
		// Synchronous: the caller gets the engine's return value and must cast it to the type it
		// expects.
		return NativeEngine.call(id, args);
	}

	public void ScheduleRenderThreadJniCall(int id, Object[] args) {
		// Unlike JniCall, it returns nothing; the call is handed to NativeEngine.schedule.
		NativeEngine.schedule(id, args);
	}

	public void SendMessageToRenderThread(int what, HandlerMessageObject o) {
		// A null message object becomes a null payload, so callers may pass null.
		NativeEngine.message(what, o == null ? null : o.o1);
	}

	// ---- activity tracking and navigation

	public static boolean IsCurrentClass(String simpleName) {
		// Compares simple names only, for example "AccountRedeemActivity", so two classes with the
		// same simple name in different packages would both match.
		return currentActivity != null && currentActivity.getClass().getSimpleName().equals(simpleName);
	}

	public void RevertToActivity(String className) {
		// A null name means the hub. If no screen is in front, the request waits in
		// m_revertToActivity until CheckRevertToActivity is next called.
		m_revertToActivity = className == null ? MainActivity.class.getName() : className;
		if (currentActivity != null)
			CheckRevertToActivity();
	}

	public void CheckRevertToActivity() {
		if (m_revertToActivity == null || currentActivity == null)
			return;
		// Each call finishes at most one screen. The target stays pending until a call finds that
		// class in front, and then it is cleared.
		if (currentActivity.getClass().getName().equals(m_revertToActivity))
			m_revertToActivity = null;
		else
			currentActivity.finish();
	}

	public void ViewSwitched(int from, int to) {
		// Only these two view numbers start a screen; every other switch does nothing here.
		if (to == 10)
			startActivity(new Intent(this, VehicleSelectedActivity.class));
		else if (to == 5)
			startActivity(new Intent(this, DataLogsVehiclesActivity.class));
	}

	public boolean IsInitialized() {
		return m_isInitialized;
	}

	public InnovaAppBridge getInnovaAppBridge() {
		return m_innovaAppBridge;
	}

	// ---- dialogs, on the screen in front

	public void ShowAlertCallback(final String title, final String msg) {
		// currentActivity is read when the runnable runs, not when it is posted, so the alert
		// lands on the screen in front at that moment, or nowhere if there is none.
		runOnUiThread(new Runnable() {
			public void run() {
				if (currentActivity != null)
					currentActivity.ShowAlertInActivity(title, msg);
			}
		});
	}

	public void ShowBusyIndicator(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (currentActivity != null)
					currentActivity.ShowBusyIndicatorInActivity(msg);
			}
		});
	}

	public void HideBusyIndicator() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (currentActivity != null)
					currentActivity.HideBusyIndicatorInActivity();
			}
		});
	}

	public void ShowEvalModeMessage(String prefix) {
		// Once the purchase flag is set, no evaluation notice is shown; otherwise the prefix is
		// put before the standard text.
		if (m_isDashCommandPurchased)
			return;
		String product = (String)JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_PRODUCT_NAME_NO_TRADEMARK, null);
		ShowAlertCallback("Evaluation Mode", prefix + "You are using " + product + " in evaluation mode. "
				+ "Log in to your account on the Account page to use the features you have purchased.");
	}

	// ---- purchases: the licences the engine holds come only from the account server

	public void SetIsDashCommandPurchased() {
		// The engine's answer is cached here; call this again after the server changes purchases,
		// or the flag goes stale.
		m_isDashCommandPurchased = ((Boolean)JniCall(66, null)).booleanValue();
	}

	public void ValidatePurchase(String signedData, String signature) {
		s_accountCallApi.ValidatePurchase(signedData, signature);
	}

	public void LaunchPurchasePidPage(String feature, String year) {
		// The intent is started from the screen in front when there is one, so the purchase list
		// opens above it.
		Intent intent = new Intent(currentActivity != null ? currentActivity : this,
				s_privateLabelType == 4 ? AccountPurchaseWelneRelActivity.class : AccountPurchaseActivity.class);
		intent.putExtra("feature", feature);
		intent.putExtra("year", year);
		// When the user is logged out, the intent is replaced by the account screen and the
		// feature and year extras are dropped.
		if (!s_accountCallApi.getIsLoggedIn())
			intent = new Intent(this, AccountActivity.class);
		startActivity(intent);
	}

	// ---- device and platform

	public boolean getMediaPermission() {
		// Android 13 (API 33) replaced broad storage reads with per-media permissions, so image
		// access needs READ_MEDIA_IMAGES there.
		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		// Returns false at once; the answer arrives later in the requesting activity's permission
		// callback, so the caller must ask again after the grant.
		ActivityCompat.requestPermissions(currentActivity != null ? currentActivity : this, new String[]{permission}, 0);
		return false;
	}

	public int getOrientationFromRotation() {
		// Maps the display rotation to 0 to 3 quarter turns; for example, ROTATION_270 gives 3 and
		// anything unlisted gives 0.
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: return 1;
		case Surface.ROTATION_180: return 2;
		case Surface.ROTATION_270: return 3;
		default: return 0;
		}
	}

	public boolean IsPioneerAppRadioConnected() {
		return false;
	}

	public File CreateTempFileFromAsset(String asset) {
		// Uses the external cache when it is available and the internal cache otherwise; any
		// failure returns null instead of throwing.
		File file = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), asset);
		try (InputStream in = getAssets().open(asset);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read reports no more bytes.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return file;
		} catch (Exception e) {
			return null;
		}
	}

	public void DeleteTempFile(String asset) {
		// Uses the same directory choice as CreateTempFileFromAsset so the same asset name
		// resolves to the same file.
		new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), asset).delete();
	}

	public void RegisterLocationListener() {
		// Safe to call repeatedly: a second call while a listener is registered does nothing.
		if (m_locationListener != null)
			return;
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		m_locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				NativeEngine.setLocation(location);
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};
		try {
			// Asks for GPS fixes at most once a second, with no minimum distance between them.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, m_locationListener);
		} catch (SecurityException e) {
			// The listener is cleared so a later call, after the permission is granted, can
			// register again.
			m_locationListener = null;
			ActivityCompat.requestPermissions(currentActivity != null ? currentActivity : this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
		}
	}

	public void UnregisterLocationListener() {
		if (m_locationListener == null)
			return;
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(m_locationListener);
		m_locationListener = null;
	}

	public void RegisterAccelerometerListener() {
		if (m_accelerometerListener != null)
			return;
		SensorManager manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		m_accelerometerListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				NativeEngine.setAcceleration(event.values);
			}
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
		// Readings arrive at the UI-rate delay and are passed to the engine unchanged.
		manager.registerListener(m_accelerometerListener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void UnregisterAccelerometerListener() {
		if (m_accelerometerListener == null)
			return;
		((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(m_accelerometerListener);
		m_accelerometerListener = null;
	}

	public static boolean checkSdkSupportsUsb() {
		// USB host support starts at API 12.
		return Build.VERSION.SDK_INT >= 12;
	}

	/** The USB serial adapters the dataports drive, or null for any other device. */
	public static String getUsbSupportedDeviceDescription(int vid, int pid) {
		// The choice depends on the vendor id alone; for example, vid 0x0403 returns a description
		// for any pid.
		if (vid == 0x067B)
			return "Prolific USB serial adapter";
		if (vid == 0x0403)
			return "FTDI USB serial adapter";
		if (vid == 0x1A86)
			return "CH34x USB serial adapter";
		return null;
	}

	public static String getAccountServerBaseUrl() {
		// A system property named account.server overrides the default base address.
		return System.getProperty("account.server", "https://account.vendor.example/");
	}

	// ---- files and formats

	public static String GetConfigDirPath() {
		return globalMainActivity.getFilesDir().getAbsolutePath();
	}

	public static boolean EnsureDirectoryExists(String path) {
		File dir = new File(path);
		// True when the directory already exists or mkdirs creates it, parents included.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static String FormatFileNameFromString(String s) {
		// Characters that file systems reject become underscores before trimming; for example,
		// "A/B:C " becomes "A_B_C".
		return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}

	public static String GetFilesizeString(int bytes) {
		// For example, 1536 bytes gives "1.5 KB", and 1048576 moves to MB. String.format uses the
		// default locale, so the decimal mark may be a comma.
		if (bytes < 1024)
			return bytes + " bytes";
		if (bytes < 1024 * 1024)
			return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	public static String GetLocalTimeString() {
		// Date and time in the device's default locale and time zone.
		return DateFormat.getDateTimeInstance().format(new Date());
	}

	// ---- engine state: connection and settings

	public static void UserChoiceMade(int choice) { NativeEngine.userChoiceMade(choice); }
	public static boolean IsConnected() { return NativeEngine.isConnected(); }
	public static boolean Settings_GetStartInDashboards() { return NativeEngine.get("StartInDashboards", false); }
	public static void Settings_SetStartInDashboards(boolean b) { NativeEngine.set("StartInDashboards", b); }
	public static boolean Settings_GetShowStatusBar() { return NativeEngine.get("ShowStatusBar", true); }
	public static void Settings_SetShowStatusBar(boolean b) { NativeEngine.set("ShowStatusBar", b); }
	public static boolean Settings_GetFullScreenMode() { return NativeEngine.get("FullScreenMode", false); }
	public static void Settings_SetFullScreenMode(boolean b) { NativeEngine.set("FullScreenMode", b); }
	public static boolean Settings_GetEnableDemoMode() { return NativeEngine.get("EnableDemoMode", false); }
	public static void Settings_SetEnableDemoMode(boolean b) { NativeEngine.setDemoMode(b); }
	public static void Settings_SetShowStartupVideo(boolean b) { NativeEngine.set("ShowStartupVideo", b); }
	public static String Settings_GetScreenOrientation() { return NativeEngine.get("ScreenOrientation", "Auto"); }
	public static void Settings_SetScreenOrientation(String s) { NativeEngine.set("ScreenOrientation", s); }
	public static boolean Logging_GetLoopPlayback() { return NativeEngine.get("LoopPlayback", false); }
	public static void Logging_SetLoopPlayback(boolean b) { NativeEngine.set("LoopPlayback", b); }

	// ---- units, date & time, currency

	public static String GetCategoryTranslation(String c) { return c; }
	public static String[] GetCategorySettingList(String c) { return NativeEngine.categorySettings(c); }
	public static String GetSettingTranslation(String s) { return s; }
	public static String GetSettingCurrentValue(String s) { return NativeEngine.settingValue(s); }
	public static String[] GetSettingValueList(String s) { return NativeEngine.settingValues(s); }
	/**
	 * Setting names are stored under a "Setting." prefix; GetSettingCurrentValue reads them
	 * through the engine's own lookup.
	 */
	public static void SetSettingCurrentValue(String s, String v) { NativeEngine.set("Setting." + s, v); }

	// ---- OBD-II interface, dataport and aux input

	public static String GetObdiiDataPort() { return NativeEngine.get("ObdiiDataPort", "AUTO"); }
	public static void SaveObdiiDataPort(String s) { NativeEnginePorts.setObdiiDataPort(s); }
	public static String GetObdiiInputType() { return NativeEngine.get("ObdiiInputType", NativeEnginePorts.INTERFACE_KEYS[0]); }
	public static void SaveObdiiInputType(String s) { NativeEngine.set("ObdiiInputType", s); }
	public static boolean Obdii_GetAuxInputOnly() { return NativeEngine.get("AuxInputOnly", false); }
	public static void Obdii_SetAuxInputOnly(boolean b) { NativeEngine.set("AuxInputOnly", b); }
	public static void SaveAuxInputType(int i) { NativeEngine.set("AuxInputType", i); }
	/**
	 * The stored index must lie within AUX_INPUT_TYPES; SaveAuxInputType does not check its
	 * argument.
	 */
	public static String GetTextForAuxInputType() { return NativeEnginePorts.AUX_INPUT_TYPES[NativeEngine.get("AuxInputType", 0)]; }

	// ---- vehicles

	public static int GetCurrentVehicleKey() { return NativeEngineVehicles.currentKey; }
	public static int[] GetVehicleKeyList() { return NativeEngineVehicles.keys(); }
	public static String GetVehicleYear(int k) { return NativeEngineVehicles.field(k, "Year"); }
	public static void SetVehicleYear(int k, String v) { NativeEngineVehicles.setField(k, "Year", v); }
	public static String GetVehicleMake(int k) { return NativeEngineVehicles.field(k, "Make"); }
	public static void SetVehicleMake(int k, String v) { NativeEngineVehicles.setField(k, "Make", v); }
	public static String GetVehicleModel(int k) { return NativeEngineVehicles.field(k, "Model"); }
	public static void SetVehicleModel(int k, String v) { NativeEngineVehicles.setField(k, "Model", v); }
	public static String GetVehicleType(int k) { return NativeEngineVehicles.field(k, "Type"); }
	public static void SetVehicleType(int k, String v) { NativeEngineVehicles.setField(k, "Type", v); }
	public static String GetVehicleVIN(int k) { return NativeEngineVehicles.field(k, "VIN"); }
	public static void SetVehicleVIN(int k, String v) { NativeEngineVehicles.setField(k, "VIN", v); }
	public static String GetVehicleOwnerName(int k) { return NativeEngineVehicles.field(k, "Owner"); }
	public static void SetVehicleOwnerName(int k, String v) { NativeEngineVehicles.setField(k, "Owner", v); }
	/**
	 * These integer getters parse the stored field and throw NumberFormatException if it is not a
	 * decimal number; the matching setters always store one.
	 */
	public static int GetVehicleIsoKwpKeepAliveInterval(int k) { return Integer.parseInt(NativeEngineVehicles.field(k, "IsoKwpKeepAlive")); }
	public static void SetVehicleIsoKwpKeepAliveInterval(int k, int v) { NativeEngineVehicles.setField(k, "IsoKwpKeepAlive", "" + v); }
	public static int GetVehicleObdiiResponseTimeout(int k) { return Integer.parseInt(NativeEngineVehicles.field(k, "ObdiiResponseTimeout")); }
	public static void SetVehicleObdiiResponseTimeout(int k, int v) { NativeEngineVehicles.setField(k, "ObdiiResponseTimeout", "" + v); }
	public static int GetVehicleMinimumBusIdleTime(int k) { return Integer.parseInt(NativeEngineVehicles.field(k, "MinimumBusIdleTime")); }
	public static void SetVehicleMinimumBusIdleTime(int k, int v) { NativeEngineVehicles.setField(k, "MinimumBusIdleTime", "" + v); }
	public static boolean GetVehicleDisableMode09Support(int k) { return Boolean.parseBoolean(NativeEngineVehicles.field(k, "DisableMode09")); }
	public static void SetVehicleDisableMode09Support(int k, boolean v) { NativeEngineVehicles.setField(k, "DisableMode09", "" + v); }
	public static String[] GetFirstVehicleSetting(int k, String name) { return NativeEngineVehicles.setting(k, name); }
	/**
	 * The call passes value before units, the reverse of this method's parameter order.
	 */
	public static void SetVehicleSetting(int k, String name, String units, String value) { NativeEngineVehicles.setSetting(k, name, value, units); }
	public static Bitmap GetVehiclePhoto(int k) { return NativeEngineVehicles.photo(k); }

	// ---- data logging, logs, PIDs

	public static int Logging_GetLoggingState() { return NativeEngineLogging.loggingState; }
	public static void Logging_SetLoggingState(int s) {
		NativeEngineLogging.setLoggingState(s);
		// A partner user's recording is a command-center recording of the current vehicle (see onResume).
		if (s == 2 && globalMainActivity != null && !JniCall(JniCallObject.METHOD_INNOVA_GET_USERNAME, null).equals(""))
			globalMainActivity.m_innovaAppBridge.setCCRecordingVehicleKey(GetCurrentVehicleKey());
	}
	public static boolean Logging_GetEnableMandatoryPids() { return NativeEngine.get("EnableMandatoryPids", false); }
	public static void Logging_SetEnableMandatoryPids(boolean b) { NativeEngine.set("EnableMandatoryPids", b); }
	public static String Logging_GetMandatoryPidList() { return NativeEnginePids.records(NativeEngineLogging.mandatoryPids); }
	public static void Logging_RemoveFromMandatoryPidList(String pid) { NativeEngineLogging.mandatoryPids.remove(pid); }
	public static Object[] DataLogging_GetPidList() { return NativeEngineLogging.pidList(); }
	public static void DataLogging_SetPidList(String[] ids, int[] flags) { NativeEngineLogging.setPidList(ids, flags); }
	public static void RemovePids(int[] idx) { NativeEngineLogging.removePids(idx); }
	public static String[] GetPidRecordInfo(String uid) { return NativeEngineLogging.pidRecord(uid); }
	public static int[] GetVehicleLogFileKeyList(int vehicleKey) { return NativeEngineLogging.logKeys(vehicleKey); }
	public static String[] GetLogFileInformation(int logKey) { return NativeEngineLogging.logInfo(logKey); }
	public static byte[] GetVehicleLogFileData(int logKey) { return NativeEngineLogging.logData(logKey); }
	public static void RenameVehicleLogFile(int logKey, String name) { NativeEngineLogging.rename(logKey, name); }
	public static String GetPidString() { return NativeEnginePids.catalogue(); }
	public static ObdiiPidScriptInfo[] GetPidScripts() { return NativeEnginePids.scripts.toArray(new ObdiiPidScriptInfo[0]); }
	/**
	 * Removes by position, not by object, so the index must come from the same GetPidScripts
	 * array.
	 */
	public static void DeletePidScriptByIndex(int i) { NativeEnginePids.scripts.remove(i); }

	// ---- dashboards

	public static String Dashboard_GetSkinSetName() { return NativeEngineDashboards.current.name; }
	public static String Dashboard_GetSkinSetTitle() { return NativeEngineDashboards.current.title; }
	public static SkinsetInfo[] AddDefaultSkins() { return NativeEngineDashboards.defaultSkins(); }
	public static SkinsetInfo[] AddSkinsFromDirectory(String dir) { return NativeEngineDashboards.skinsIn(dir); }
	public static void GetDashboardDetails(int fileId, DashboardStruct d) { NativeEngineDashboards.details(fileId, d); }

	// ---- console and technician log

	public static String GetConsoleOutputString() { return NativeEngine.consoleOutput(); }
	public static void ClearConsoleOutputStrings() { NativeEngine.clearConsole(); }
	public static boolean GetConsoleDebugMode() { return NativeEngine.get("ConsoleDebugMode", false); }
	/**
	 * Reads the current flag and writes back its opposite, so two calls restore the original
	 * value.
	 */
	public static void ToggleConsoleDebugMode() { NativeEngine.set("ConsoleDebugMode", !GetConsoleDebugMode()); }
	public static void SetDebugSequentialWriting(String path) { NativeEngine.setSequentialWriting(path); }
	public static byte[] GetLogfileData() { return NativeEngine.logfileData(); }
}
