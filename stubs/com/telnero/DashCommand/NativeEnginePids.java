// Stand-in for the native engine (not rebuilt): the PID catalogue, the simulated vehicle's PID values, PID scripts, and the alarm, automatic-logging and GPS-track PIDs.
package com.telnero.DashCommand;

import android.os.SystemClock;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a fixed catalogue of PID rows that find looks up by id, and records flattens the listed
 * ids into '~'-separated fields with availability and licence flags added. metricValue derives a
 * reading from a sine of the uptime in seconds. value converts it only when the requested units
 * equal the row's English units and those differ from the metric ones, so asking for "km/h" on
 * SAE.VSS gives the metric number. call dispatches numbered requests, most of which read or write
 * settings through NativeEngine.get and set under keys built from the request number, so 701 reads
 * "Units700"; 400 downloads a script on a new thread.
 */
class NativeEnginePids {

	/** id, name, category, English units, metric units, description, parameter type, manufacturer. */
	static final String[][] CATALOGUE = {
		{"SAE.RPM", "Engine RPM", "Engine", "rpm", "rpm", "Engine speed", "Generic", "Generic"},
		{"SAE.VSS", "Vehicle speed", "Vehicle", "mph", "km/h", "Vehicle speed sensor", "Generic", "Generic"},
		{"SAE.ECT", "Engine coolant temperature", "Engine", "\u00b0F", "\u00b0C", "Engine coolant temperature", "Generic", "Generic"},
		{"SAE.IAT", "Intake air temperature", "Engine", "\u00b0F", "\u00b0C", "Intake air temperature", "Generic", "Generic"},
		{"SAE.LOAD_PCT", "Calculated load value", "Engine", "%", "%", "Calculated engine load", "Generic", "Generic"},
		{"SAE.MAP", "Intake manifold pressure", "Engine", "psi", "kPa", "Intake manifold absolute pressure", "Generic", "Generic"},
		{"SAE.MAF", "Mass air flow rate", "Engine", "lb/min", "g/s", "Air flow rate from the mass air flow sensor", "Generic", "Generic"},
		{"SAE.FRP", "Fuel rail pressure", "Fuel", "psi", "kPa", "Fuel rail pressure", "Generic", "Generic"},
		{"SAE.SHRTFT1", "Short term fuel trim bank 1", "Fuel", "%", "%", "Short term fuel trim, bank 1", "Generic", "Generic"},
		{"SAE.LONGFT1", "Long term fuel trim bank 1", "Fuel", "%", "%", "Long term fuel trim, bank 1", "Generic", "Generic"},
		{"SAE.SHRTFT2", "Short term fuel trim bank 2", "Fuel", "%", "%", "Short term fuel trim, bank 2", "Generic", "Generic"},
		{"SAE.LONGFT2", "Long term fuel trim bank 2", "Fuel", "%", "%", "Long term fuel trim, bank 2", "Generic", "Generic"},
		{"SAE.FUELSYS1", "Fuel system 1 status", "Fuel", "", "", "Fuel system 1 loop status", "Generic", "Generic"},
		{"SAE.MIL", "Malfunction indicator lamp", "Status", "", "", "MIL on or off", "Generic", "Generic"},
		{"SAE.DTCFRZF", "DTC that caused the freeze frame", "Status", "", "", "Trouble code stored with the freeze frame", "Generic", "Generic"},
		{"CALC.FUEL_ECONOMY", "Fuel economy", "Calculated", "mpg (US)", "l/100km", "Instant fuel economy", "Calc PID", "Generic"},
		{"FCA.TRANS_TEMP", "Transmission temperature", "Transmission", "\u00b0F", "\u00b0C", "Transmission fluid temperature", "Enhanced", "FCA"},
		{"FORD.OIL_TEMP", "Engine oil temperature", "Engine", "\u00b0F", "\u00b0C", "Engine oil temperature", "Enhanced", "Ford"},
		{"GM.KNOCK_RETARD", "Knock retard", "Engine", "\u00b0", "\u00b0", "Spark retard from knock", "Enhanced", "GM"}};

	static final List<ObdiiPidScriptInfo> scripts = new ArrayList<>();
	/** PIDs found on the connected vehicle by the last validation. */
	static final List<String> validated = new ArrayList<>();

	static String[] find(String id) {
		for (String[] pid : CATALOGUE)
			if (pid[0].equals(id))
				return pid;
		return null;
	}

	static boolean available(String[] pid) {
		return pid[6].equals("Generic") || pid[6].equals("Calc PID") || validated.contains(pid[0]);
	}

	/** The given PIDs as '~'-separated records of 10 fields. */
	static String records(List<String> ids) {
		StringBuilder s = new StringBuilder();
		String year = MainActivity.GetVehicleYear(MainActivity.GetCurrentVehicleKey());
		for (String id : new ArrayList<>(ids)) {
			String[] p = find(id);
			if (p != null)
				s.append(p[0]).append('~').append(p[1]).append('~').append(p[2]).append('~').append(p[3]).append('~')
					.append(p[4]).append('~').append(p[5]).append('~').append(available(p) ? "1" : "0").append('~')
					.append(NativeEngine.isLicensed(p[7], year) ? "1" : "0").append('~').append(p[6]).append('~').append(p[7]).append('~');
		}
		return s.toString();
	}

	static String catalogue() {
		List<String> ids = new ArrayList<>();
		for (String[] pid : CATALOGUE)
			ids.add(pid[0]);
		return records(ids);
	}

	/** Validation finds every PID of the catalogue on the simulated vehicle. */
	static void validate() {
		if (!NativeEngine.isConnected())
			return;
		synchronized (validated) {
			validated.clear();
			for (String[] pid : CATALOGUE)
				validated.add(pid[0]);
		}
	}

	/** The simulated vehicle's metric value of a PID, changing with the time since start. */
	static double metricValue(String id) {
		double t = SystemClock.uptimeMillis() / 1000.0;
		double wave = Math.sin(t / 3.0);
		switch (id) {
		case "SAE.RPM": return Math.round(1800 + 900 * wave);
		case "SAE.VSS": return Math.round(60 + 30 * wave);
		case "SAE.ECT": return Math.round(88 + 4 * wave);
		case "SAE.IAT": return Math.round(30 + 3 * wave);
		case "SAE.MAP": return Math.round(45 + 20 * wave);
		case "SAE.MAF": return Math.round(12 + 6 * wave);
		case "SAE.FRP": return Math.round(350 + 40 * wave);
		case "SAE.MIL": return 1;
		case "CALC.FUEL_ECONOMY": return Math.round(80 + 20 * wave) / 10.0;
		default: return Math.round(20 + 10 * wave);
		}
	}

	/** The value in the given units: the PID's English units convert, anything else is metric. */
	static double value(String id, String units) {
		double metric = metricValue(id);
		String[] pid = find(id);
		if (pid == null || !units.equals(pid[3]) || pid[3].equals(pid[4]))
			return metric;
		switch (units) {
		case "mph": return Math.round(metric / 1.609344 * 10) / 10.0;
		case "\u00b0F": return Math.round((metric * 9 / 5 + 32) * 10) / 10.0;
		case "psi": return Math.round(metric * 0.145038 * 10) / 10.0;
		case "lb/min": return Math.round(metric * 0.132277 * 100) / 100.0;
		case "mpg (US)": return Math.round(235.215 / metric * 10) / 10.0;
		default: return metric;
		}
	}

	static String[] units(String id) {
		String[] pid = find(id);
		if (pid == null || pid[3].equals(""))
			return new String[0];
		return pid[3].equals(pid[4]) ? new String[]{pid[3]} : new String[]{pid[3], pid[4]};
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 400: // a download, so not on the main thread the scheduled calls run on
			new Thread() { public void run() { addScript((String)a[0]); } }.start();
			return null;
		// alarm (700-708) and automatic logging (720-728) share one layout
		case 700: case 720: return NativeEngine.get("Pid" + id, "");
		case 701: case 721: return NativeEngine.get("Units" + (id - 1), "");
		case 702: case 722: return NativeEngine.get("Operator" + (id - 2), 0);
		case 703: case 723: return NativeEngine.get("Value" + (id - 3), 0.0);
		case 704: case 724: case 742: return units((String)a[0]);
		case 705: case 725: case 755: {
			int base = id == 755 ? 740 : id - 5;
			NativeEngine.set("Pid" + base, a[0]);
			String[] units = units((String)a[0]);
			NativeEngine.set("Units" + base, units.length > 0 ? units[0] : "");
			return null;
		}
		case 706: case 726: NativeEngine.set("Units" + (id - 6), a[0]); return null;
		case 707: case 727: NativeEngine.set("Operator" + (id - 7), a[0]); return null;
		case 708: case 728: NativeEngine.set("Value" + (id - 8), a[0]); return null;
		case 740: return NativeEngine.get("Pid740", "");
		case 741: return NativeEngine.get("Units740", "");
		case 756: NativeEngine.set("Units740", a[0]); return null;
		// GPS track colours: values 743/745/747 set by 749/751/753, colours 744/746/748 set by 750/752/754
		case 743: case 745: case 747: return NativeEngine.get("Gps" + id, 0.0);
		case 744: return NativeEngine.get("Gps744", 0xFF00FF00);
		case 746: return NativeEngine.get("Gps746", 0xFFFFFF00);
		case 748: return NativeEngine.get("Gps748", 0xFFFF0000);
		case 749: case 750: case 751: case 752: case 753: case 754:
			NativeEngine.set("Gps" + (id - 6), a[0]);
			return null;
		}
		return null;
	}

	/** Reads the script at the URL; its file name is the script's name. */
	static void addScript(String url) {
		try (InputStream in = new URL(url).openStream()) {
			while (in.read() >= 0) {}
			String name = url.substring(url.lastIndexOf('/') + 1);
			synchronized (scripts) {
				scripts.add(new ObdiiPidScriptInfo(url, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, "Custom"));
			}
		} catch (Exception e) {
			MainActivity.globalMainActivity.ShowAlertCallback("PID Scripts", "Unable to download the PID script from " + url);
		}
	}
}
