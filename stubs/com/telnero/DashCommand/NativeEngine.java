// Stand-in for the app's native C++ engine (not rebuilt): keeps its state in memory and answers MainActivity's engine calls.
package com.telnero.DashCommand;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's core: settings, private-label strings, licences, console and the dispatch of
 * engine ids to the areas (NativeEngineVehicles, NativeEngineLogging, NativeEnginePids,
 * NativeEngineGauges, NativeEngineDashboards, NativeEnginePorts). Calls that the app schedules on
 * the engine's render thread run on the main looper; results that screens expect as callbacks are
 * posted there too and delivered to the screen that asked.
 */
public class NativeEngine {

	static final Map<String, Object> settings = new ConcurrentHashMap<>();
	/** Licences: feature type, model years, expiry (UTC seconds, 0 = none). */
	static final List<Object[]> licences = new ArrayList<>();
	static final StringBuilder console = new StringBuilder();
	static final StringBuilder techLog = new StringBuilder();
	static String sequentialWritingPath = null;
	static final String systemId = UUID.randomUUID().toString();
	static Location location = null;
	static float[] acceleration = null;
	private static Handler mainHandler = null;
	/** True while a scheduled call runs: some ids answer a scheduled call with a callback. */
	static boolean scheduled = false;

	/** Getter ids answered from the value their setter id stored, with the getter's default. */
	private static final Map<Integer, Object[]> PAIRS = new HashMap<>();
	private static void pair(int getter, int setter, Object def) { PAIRS.put(getter, new Object[]{setter, def}); }
	static {
		pair(21, 22, 1); pair(28, 29, false); pair(30, 31, false); pair(32, 33, 100);
		pair(62, 60, ""); pair(63, 61, "");
		pair(760, 762, false); pair(761, 763, 0xFF2196F3);
	}

	static <T> T get(String key, T def) {
		@SuppressWarnings("unchecked") T value = (T)settings.get(key);
		return value == null ? def : value;
	}

	static void set(String key, Object value) {
		if (value == null)
			settings.remove(key);
		else
			settings.put(key, value);
	}

	static int labelType() {
		return Integer.getInteger("privatelabel.type", 3);
	}

	public static Object call(int id, Object[] a) {
		if (get("ConsoleDebugMode", false) && id != 250 && id != 251)
			log("Engine call " + id);
		if (PAIRS.containsKey(id))
			return get("id" + PAIRS.get(id)[0], PAIRS.get(id)[1]);
		switch (id) {
		case 22: case 29: case 31: case 33: case 60: case 61: case 762: case 763:
			set("id" + id, a[0]);
			return null;
		case 2: return 0; // the native dashboard view (1) is not rebuilt
		case 5: set("OptionsMenuShown", !get("OptionsMenuShown", false)); return null;
		case 6: return get("OptionsMenuShown", false);
		case 9: return isConnected() ? "Connected (demo mode)" : NativeEnginePorts.statusText();
		case 10: return false;
		case 40: return product() + "\u2122";
		case 41: return "2.3.11";
		case 42: return product();
		case 43: return "release";
		case 44: return "http://www.vendor.example/compatible-hardware";
		case 45: return "market://details?id=com.lormerix.DashLink";
		case 47: return "Where to buy a compatible adapter";
		case 48: return "7139";
		case 49: return "http://www.vendor.example/survey";
		case 50: return "http://www.vendor.example/forum";
		case 51: return labelType();
		case 52: return "End User License Agreement: " + product() + " is licensed, not sold, for use with your own vehicles.";
		case 53: return "Terms and Conditions: vehicle reports are provided for information only.";
		case 54: return "support@vendor.example";
		case 55: return "Telnero";
		case 64: synchronized (licences) { licences.add(a); } return null;
		case 65: synchronized (licences) { licences.clear(); } return null;
		case 66: return isLicensed("Generic", "");
		case 67: case 69: return null;
		case 68: return false;
		case 70: return systemId;
		case 71: return Locale.getDefault().getLanguage();
		case 250: case 251:
			log((String)a[0]);
			return null;
		}
		if ((id >= 100 && id <= 121) || id == 200 || id == 202 || id == 204 || (id >= 600 && id <= 603))
			return NativeEngineVehicles.call(id, a);
		if (id == 400 || (id >= 700 && id <= 756))
			return NativeEnginePids.call(id, a);
		if ((id >= 150 && id <= 151) || (id >= 370 && id <= 411))
			return NativeEngineLogging.call(id, a);
		if (id >= 450 && id <= 507)
			return NativeEngineGauges.call(id, a);
		if (id == 27 || (id >= 300 && id <= 303))
			return NativeEngineDashboards.call(id, a);
		return NativeEnginePorts.call(id, a);
	}

	/** A call the app queues on the engine's render thread. */
	public static void schedule(final int id, final Object[] a) {
		main().post(() -> {
			scheduled = true;
			try {
				call(id, a);
			} finally {
				scheduled = false;
			}
		});
	}

	/** A message to the render thread: 10 renders every gauge, 9 re-renders the menu. */
	public static void message(int what, Object o1) {
		main().post(() -> NativeEngineGauges.message(what));
	}

	static Handler main() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * Calls the named method on the screen in front that has it, with that many arguments. A
	 * screen that asks in onCreate is not in front yet, so the call waits for it (two seconds at
	 * most).
	 */
	static void callback(final String method, final Object... args) {
		callback(method, args, 40);
	}

	private static void callback(final String method, final Object[] args, final int tries) {
		main().postDelayed(() -> {
			Object screen = MainActivity.currentActivity;
			for (java.lang.reflect.Method m : screen == null ? new java.lang.reflect.Method[0] : screen.getClass().getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					try {
						m.invoke(screen, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
					return;
				}
			}
			if (tries > 0)
				callback(method, args, tries - 1);
		}, tries == 40 ? 0 : 50);
	}

	static String product() {
		return labelType() == 3 ? "DashLink" : "DashCommand";
	}

	/** True when an unexpired licence for this feature covers the year ("" for any year). */
	static boolean isLicensed(String feature, String year) {
		long now = System.currentTimeMillis() / 1000;
		synchronized (licences) {
			for (Object[] licence : licences) {
				long expiry = ((Long)licence[2]).longValue();
				String years = (String)licence[1];
				if (((String)licence[0]).equalsIgnoreCase(feature) && (expiry == 0 || expiry > now)
						&& (year.equals("") || years.equals("") || years.contains(year)))
					return true;
			}
		}
		return false;
	}

	// ---- the simulated vehicle is connected while demo mode is on

	static boolean isConnected() {
		return get("EnableDemoMode", false);
	}

	static void setDemoMode(boolean on) {
		boolean was = isConnected();
		set("EnableDemoMode", on);
		if (on && !was && MainActivity.globalMainActivity != null)
			main().post(() -> MainActivity.globalMainActivity.getInnovaAppBridge().vehicleDidConnect());
	}

	/** The stand-in asks the user no questions (ShowUserChoiceInActivity), so no answer is awaited. */
	static void userChoiceMade(int choice) {
	}

	static void setLocation(Location l) {
		location = l;
	}

	static void setAcceleration(float[] values) {
		acceleration = values.clone();
	}

	// ---- units, date & time, currency

	private static final String[][] CATEGORIES = {
		{"Units", "Distance", "Speed", "Temperature", "Pressure", "Volume", "Fuel economy"},
		{"Date & time", "Date format", "Time format", "Start of day"}};
	private static final String[][] SETTING_VALUES = {
		{"Distance", "mi", "km"}, {"Speed", "mph", "km/h"}, {"Temperature", "\u00b0F", "\u00b0C"},
		{"Pressure", "psi", "kPa", "bar"}, {"Volume", "gal (US)", "gal (UK)", "l"},
		{"Fuel economy", "mpg (US)", "mpg (UK)", "l/100km", "km/l"},
		{"Date format", "MM/DD/YYYY", "DD/MM/YYYY", "YYYY-MM-DD"}, {"Time format", "12 hour", "24 hour"},
		{"Start of day", "12:00 AM"}, {"Currency symbol", "$", "\u20ac", "\u00a3", "\u00a5"}};

	static String[] categorySettings(String category) {
		for (String[] c : CATEGORIES)
			if (c[0].equals(category))
				return java.util.Arrays.copyOfRange(c, 1, c.length);
		return new String[0];
	}

	static String[] settingValues(String setting) {
		for (String[] s : SETTING_VALUES)
			if (s[0].equals(setting))
				return java.util.Arrays.copyOfRange(s, 1, s.length);
		return new String[0];
	}

	static String settingValue(String setting) {
		String[] values = settingValues(setting);
		return get("Setting." + setting, values.length > 0 ? values[0] : "");
	}

	// ---- console and technician log

	static void log(String line) {
		synchronized (console) {
			console.append(line).append('\n');
			if (get("ConsoleDebugMode", false))
				techLog.append(line).append('\n');
		}
		if (sequentialWritingPath != null) {
			try (FileOutputStream out = new FileOutputStream(sequentialWritingPath, true)) {
				out.write((line + "\n").getBytes());
			} catch (Exception e) {
				sequentialWritingPath = null;
			}
		}
	}

	static String consoleOutput() {
		synchronized (console) {
			return console.toString();
		}
	}

	static void clearConsole() {
		synchronized (console) {
			console.setLength(0);
		}
	}

	static void setSequentialWriting(String path) {
		sequentialWritingPath = path;
	}

	static byte[] logfileData() {
		synchronized (console) {
			return techLog.toString().getBytes();
		}
	}
}
