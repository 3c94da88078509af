// Stand-in for the native engine (not rebuilt): the vehicles, and the simulated vehicle's codes, monitors and scan.
package com.telnero.DashCommand;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps vehicles in an insertion-ordered map under keys from nextKey, each a map of field name to
 * {value, units}; setting returns a copy, or {"", ""} for an unknown key or field, and setSetting
 * ignores an unknown key. The simulated vehicle's codes and monitors share the storedCodes lock
 * and are filled by resetCodes when the class loads. Request 202 empties the codes and turns
 * monitors at 2 into 3, and readCodes copies codes and monitors into MainActivity before firing
 * its callback. Years, makes, models and types come from a small fixed table whatever the year,
 * and readReportData sends one scanned value per report PID.
 */
class NativeEngineVehicles {

	/** Each vehicle's fields and settings by name, as {value, units}. */
	static final Map<Integer, Map<String, String[]>> vehicles = new LinkedHashMap<>();
	static final Map<Integer, Bitmap> photos = new HashMap<>();
	static int currentKey = -1;
	static int nextKey = 1;

	/** The simulated vehicle: its VIN, codes and readiness monitors (2 complete, 3 incomplete, 1 not supported). */
	static final String SIMULATED_VIN = "1FTFW1ET5DFC10312";
	static final List<String[]> storedCodes = new ArrayList<>();
	static final List<String[]> pendingCodes = new ArrayList<>();
	static final List<String[]> permanentCodes = new ArrayList<>();
	static final int[] monitors = new int[12];
	static {
		resetCodes();
	}

	static void resetCodes() {
		synchronized (storedCodes) {
			storedCodes.clear();
			pendingCodes.clear();
			permanentCodes.clear();
			System.arraycopy(new int[]{2, 2, 2, 1, 3, 2, 3, 1, 1, 2, 3, 2}, 0, monitors, 0, 12);
			storedCodes.add(new String[]{"P0301", "Cylinder 1 Misfire Detected"});
			storedCodes.add(new String[]{"P0420", "Catalyst System Efficiency Below Threshold (Bank 1)"});
			storedCodes.add(new String[]{"P0442", "Evaporative Emission System Leak Detected (Small Leak)"});
			pendingCodes.add(new String[]{"P0171", "System Too Lean (Bank 1)"});
			pendingCodes.add(new String[]{"P0135", "O2 Sensor Heater Circuit Malfunction (Bank 1, Sensor 1)"});
			permanentCodes.add(new String[]{"P0301", "Cylinder 1 Misfire Detected"});
			permanentCodes.add(new String[]{"P0420", "Catalyst System Efficiency Below Threshold (Bank 1)"});
		}
	}

	/** The engine's own small table of vehicles to choose from, the same for every year: make, model, types. */
	private static final String[][] TABLE = {
		{"Ford", "F-150", "3.5L V6", "5.0L V8"}, {"Ford", "Focus", "2.0L I4"},
		{"Toyota", "Camry", "2.5L I4", "3.5L V6"}, {"Toyota", "Corolla", "1.8L I4"},
		{"Chevrolet", "Silverado 1500", "5.3L V8", "6.2L V8"}, {"Honda", "Civic", "1.5L I4 Turbo", "2.0L I4"}};

	static String[] years() {
		String[] years = new String[2025 - 1996 + 1];
		for (int i = 0; i < years.length; i++)
			years[i] = "" + (2025 - i);
		return years;
	}

	static String[] makes(String year) {
		List<String> makes = new ArrayList<>();
		for (String[] row : TABLE)
			if (!makes.contains(row[0]))
				makes.add(row[0]);
		return makes.toArray(new String[0]);
	}

	static String[] models(String year, String make) {
		List<String> models = new ArrayList<>();
		for (String[] row : TABLE)
			if (row[0].equals(make))
				models.add(row[1]);
		return models.toArray(new String[0]);
	}

	static String[] types(String year, String make, String model) {
		for (String[] row : TABLE)
			if (row[0].equals(make) && row[1].equals(model))
				return java.util.Arrays.copyOfRange(row, 2, row.length);
		return new String[0];
	}

	static int[] keys() {
		synchronized (vehicles) {
			int[] keys = new int[vehicles.size()];
			int i = 0;
			for (Integer k : vehicles.keySet())
				keys[i++] = k;
			return keys;
		}
	}

	static int add(String year, String make, String model, String type) {
		Map<String, String[]> v = new HashMap<>();
		for (String[] f : new String[][]{{"Year", year}, {"Make", make}, {"Model", model}, {"Type", type}, {"VIN", ""},
				{"Owner", ""}, {"IsoKwpKeepAlive", "2000"}, {"ObdiiResponseTimeout", "200"}, {"MinimumBusIdleTime", "50"},
				{"DisableMode09", "false"}, {"Transmission", ""}})
			v.put(f[0], new String[]{f[1], ""});
		synchronized (vehicles) {
			vehicles.put(nextKey, v);
			return nextKey++;
		}
	}

	static String field(int k, String name) {
		return setting(k, name)[0];
	}

	static void setField(int k, String name, String value) {
		setSetting(k, name, value, "");
	}

	static String[] setting(int k, String name) {
		synchronized (vehicles) {
			Map<String, String[]> v = vehicles.get(k);
			String[] s = v == null ? null : v.get(name);
			return s == null ? new String[]{"", ""} : s.clone();
		}
	}

	static void setSetting(int k, String name, String value, String units) {
		synchronized (vehicles) {
			Map<String, String[]> v = vehicles.get(k);
			if (v != null)
				v.put(name, new String[]{value, units});
		}
	}

	static Bitmap photo(int k) {
		synchronized (photos) {
			return photos.get(k);
		}
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 100:
			currentKey = (Integer)a[0];
			MainActivity.globalMainActivity.HideBusyIndicator();
			return null;
		case 101: {
			int key = add((String)a[0], (String)a[1], (String)a[2], (String)a[3]);
			if (NativeEngine.scheduled)
				NativeEngine.callback("VehicleAddedCallback", Integer.valueOf(key));
			return key;
		}
		case 102: {
			int key = (Integer)a[0];
			synchronized (vehicles) {
				vehicles.remove(key);
			}
			if (currentKey == key)
				currentKey = -1;
			if ((Boolean)a[1])
				NativeEngineLogging.delete(NativeEngineLogging.logKeys(key));
			if (NativeEngine.scheduled && MainActivity.currentActivity instanceof VehicleSelectedActivity)
				NativeEngine.callback("onVehicleDeleted");
			return null;
		}
		case 103: {
			Bitmap bitmap = Bitmap.createBitmap((int[])a[1], (Integer)a[2], (Integer)a[3], Bitmap.Config.ARGB_8888);
			synchronized (photos) {
				photos.put((Integer)a[0], bitmap);
			}
			return null;
		}
		case 104:
			NativeEngine.callback("launchEditDescriptionActivity", years(),
					makes((String)a[0]), models((String)a[0], (String)a[1]),
					types((String)a[0], (String)a[1], (String)a[2]));
			return null;
		case 105: {
			int key = (Integer)a[0];
			NativeEngine.log("Validating PIDs" + ((Boolean)a[1] ? " (aggressive)" : "") + " for " + field(key, "Year") + " "
					+ field(key, "Make") + " " + field(key, "Model"));
			NativeEnginePids.validate();
			NativeEngine.log(NativeEngine.isConnected() ? "PID validation finished" : "PID validation failed: no vehicle connected");
			NativeEngine.callback("onValidatePidsFinished");
			return null;
		}
		case 106: return NativeEngine.isConnected() ? SIMULATED_VIN : "";
		case 107: return "5001234567"; // the simulated interface's serial number
		case 108: NativeEngine.set("EnableDemoMode", false); return null;
		case 109: {
			Integer key = keyByVin(SIMULATED_VIN);
			if (key != null && NativeEngine.isConnected())
				currentKey = key;
			return key != null && NativeEngine.isConnected();
		}
		case 110: return keyByVin((String)a[0]);
		case 120: setField((Integer)a[0], "Transmission", (String)a[1]); return null;
		case 121: return field((Integer)a[0], "Transmission");
		case 200: readCodes("onCodesWereRead"); return null;
		case 202:
			// Clearing erases the codes and sets every supported monitor back to incomplete.
			if (NativeEngine.isConnected()) {
				synchronized (storedCodes) {
					storedCodes.clear();
					pendingCodes.clear();
					permanentCodes.clear();
					for (int i = 0; i < monitors.length; i++)
						if (monitors[i] == 2)
							monitors[i] = 3;
				}
			}
			NativeEngine.callback("onCodesWereCleared", Boolean.valueOf(NativeEngine.isConnected()));
			return null;
		case 600: readReportData(); return null;
		case 601: NativeEngine.set("InnovaUsername", a[0]); NativeEngine.set("InnovaPassword", a[1]); return null;
		case 602: return NativeEngine.get("InnovaUsername", "");
		case 603: return NativeEngine.get("InnovaPassword", "");
		}
		return null;
	}

	/** The PIDs the partner report reads from the simulated vehicle, in the order it reads them. */
	static final String[] REPORT_PIDS = {"SAE.MIL", "SAE.DTCFRZF", "SAE.FUELSYS1", "SAE.LOAD_PCT", "SAE.ECT", "SAE.SHRTFT1",
		"SAE.LONGFT1", "SAE.SHRTFT2", "SAE.LONGFT2", "SAE.FRP", "SAE.MAP", "SAE.RPM", "SAE.VSS"};

	/** 600: the codes, the monitors, then one scanned value for each report PID (the MIL is on while codes are stored). */
	static void readReportData() {
		if (!NativeEngine.isConnected())
			return;
		readCodes("onCodesWereRead");
		NativeEngine.callback("onMonitorsReceived");
		String firstCode;
		synchronized (storedCodes) {
			firstCode = storedCodes.isEmpty() ? null : storedCodes.get(0)[0];
		}
		for (String id : REPORT_PIDS) {
			PidValue value = new PidValue();
			String[] pid = NativeEnginePids.find(id);
			value.MetricValue = NativeEnginePids.metricValue(id);
			value.EnglishValue = NativeEnginePids.value(id, pid[3]);
			value.EnglishValueString = id.equals("SAE.MIL") ? (firstCode != null ? "On" : "Off")
				: id.equals("SAE.DTCFRZF") ? (firstCode != null ? firstCode : "P0000")
				: id.equals("SAE.FUELSYS1") ? "Closed loop" : value.EnglishValue + " " + pid[3];
			NativeEngine.callback("onPidValueScanned", id, Boolean.TRUE, value);
		}
	}

	static Integer keyByVin(String vin) {
		synchronized (vehicles) {
			for (Map.Entry<Integer, Map<String, String[]>> v : vehicles.entrySet())
				if (v.getValue().get("VIN")[0].equalsIgnoreCase(vin))
					return v.getKey();
		}
		return null;
	}

	private static Object[] codes(List<String[]> list) {
		String[] codes = new String[list.size()], descriptions = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			codes[i] = list.get(i)[0];
			descriptions[i] = list.get(i)[1];
		}
		return new Object[]{codes, descriptions};
	}

	/** Copies the simulated vehicle's codes and monitors to MainActivity, then tells the screen. */
	static void readCodes(String callback) {
		if (!NativeEngine.isConnected())
			return;
		MainActivity main = MainActivity.globalMainActivity;
		synchronized (storedCodes) {
			main.g_storedCodes = codes(storedCodes);
			main.g_pendingCodes = codes(pendingCodes);
			main.g_permanentCodes = codes(permanentCodes);
			main.g_readinessMonitors = monitors.clone();
		}
		NativeEngine.callback(callback);
	}
}
