// Stand-in for the native engine (not rebuilt): the OBD-II interface, dataports, aux input and SensorTap scaling.
package com.telnero.DashCommand;

import android.bluetooth.BluetoothDevice;

import com.zallevel.pdataport.AndroidAccessoryDataport;
import com.zallevel.pdataport.AutomaticBluetooth;
import com.zallevel.pdataport.BluetoothLowEnergy;
import com.zallevel.pdataport.ZalleVelBle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The dataports that have a Java driver are opened as the native engine opened them: the OBD-II
 * dataport androidble:// (BluetoothLowEnergy) or androidautomatic:// (AutomaticBluetooth), and the
 * SensorTap aux port dashlogicble:// (ZalleVelBle). On a worker thread the engine creates the
 * driver, lists its devices, opens the chosen one and waits for the connection; a failure is shown
 * as an alert on the screen in front. A port is opened when it is chosen, and at start unless Auto
 * reconnect is Never. The engine drove AUTO, tcp://, androidbluetooth:// and USB itself, with no
 * Java part; the simulated vehicle of demo mode is separate from all of them.
 */
class NativeEnginePorts {

	static final String[] INTERFACE_KEYS = {"ELM327", "OBDLINK", "DASHLOGIC"};
	static final String[] INTERFACE_NAMES = {"ELM327 compatible", "OBDLink", "DashLogic"};
	static final String[] INTERFACE_FOOTERS = {"Generic ELM327 Bluetooth, Wi-Fi and USB adapters",
		"OBDLink adapters with the STN chip", "DashLogic Bluetooth adapters"};
	static final String[] AUX_INPUT_TYPES = {"None", "ZalleVel SensorTap", "PLX iMFD"};

	/** The open drivers of the OBD-II dataport and of the aux port. */
	static AndroidAccessoryDataport obdPort = null, auxPort = null;
	/** The connection part of the status line, "" when no driver port is open or opening. */
	static volatile String status = "";
	/** The number of ports being opened. */
	static final AtomicInteger opening = new AtomicInteger();

	static Object call(int id, Object[] a) {
		switch (id) {
		case 25: return NativeEngine.get("AuxDataPort", "OBDII_HW");
		case 26: NativeEngine.set("AuxDataPort", a[0]); return null;
		case 46: return new Object[]{INTERFACE_KEYS.clone(), INTERFACE_NAMES.clone(), INTERFACE_FOOTERS.clone()};
		case 800: NativeEngine.set("AuxPort1", a[0]); open(true); return null;
		case 802: return NativeEngine.get("AuxPort1", "");
		case 0x444C0000: return detectSensorTaps();
		case 0x444C0001: return NativeEngine.get("ScalingType" + a[0], 1);
		case 0x444C0002: return NativeEngine.get("LinearScaling" + a[0], new String[]{"V", "1", "0", "V", "1", "0"});
		case 0x444C0003:
			NativeEngine.set("LinearScaling" + a[0], Arrays.copyOfRange(a, 1, 7, String[].class));
			NativeEngine.set("ScalingType" + a[0], 1);
			return null;
		case 0x444C0004: return NativeEngine.get("TableScaling" + a[0], new String[]{"V", "0"});
		case 0x444C0005:
			NativeEngine.set("TableScaling" + a[0], Arrays.copyOfRange(a, 1, a.length, String[].class));
			NativeEngine.set("ScalingType" + a[0], 2);
			return null;
		}
		return null;
	}

	/** 0x444C0000: the SensorTaps a ZalleVelBle scan finds, as [port, description, ...]. */
	private static String[] detectSensorTaps() {
		List<String> ports = new ArrayList<>();
		for (BluetoothDevice device : deviceList(new ZalleVelBle(MainActivity.globalMainActivity))) {
			ports.add("dashlogicble://" + device.getAddress());
			ports.add(device.getName() != null ? device.getName() : "SensorTap");
		}
		return ports.toArray(new String[0]);
	}

	/** A driver's device list; a driver that throws (no adapter, Bluetooth off) lists none. */
	private static BluetoothDevice[] deviceList(AndroidAccessoryDataport driver) {
		try {
			return driver.GetDeviceList();
		} catch (RuntimeException e) {
			return new BluetoothDevice[0];
		}
	}

	static void setObdiiDataPort(String port) {
		NativeEngine.set("ObdiiDataPort", port);
		open(false);
	}

	/** At start the engine connects unless Auto reconnect is Never. */
	static void start() {
		if (((Integer)NativeEngine.call(21, null)).intValue() != 0) {
			open(false);
			if (NativeEngine.get("AuxInputType", 0) == 1)
				open(true);
		}
	}

	/** The driver of a dataport, or null for one the engine drives with no Java part. */
	private static AndroidAccessoryDataport driver(String port) {
		if (port.startsWith("androidble://"))
			return new BluetoothLowEnergy(MainActivity.globalMainActivity);
		if (port.startsWith("androidautomatic://"))
			return new AutomaticBluetooth(MainActivity.globalMainActivity);
		if (port.startsWith("dashlogicble://"))
			return new ZalleVelBle(MainActivity.globalMainActivity);
		return null;
	}

	/** Closes the OBD-II dataport or the aux port, then opens the one now chosen. */
	private static synchronized void open(final boolean aux) {
		AndroidAccessoryDataport old = aux ? auxPort : obdPort;
		if (old != null)
			old.ClosePort();
		if (aux)
			auxPort = null;
		else
			obdPort = null;
		final String port = aux ? NativeEngine.get("AuxPort1", "") : MainActivity.GetObdiiDataPort();
		final AndroidAccessoryDataport driver = driver(port);
		if (driver == null)
			return;
		final String address = port.substring(port.indexOf("://") + 3);
		status = "Connecting to " + driver.GetDisplayName() + "...";
		opening.incrementAndGet();
		new Thread(new Runnable() { public void run() {
			boolean found = false;
			for (BluetoothDevice device : deviceList(driver))
				found |= device.getAddress().equalsIgnoreCase(address);
			boolean connected = false;
			if (found) {
				driver.OpenPort(address);
				connected = driver.WaitForConnection();
				if (!connected)
					driver.ClosePort();
			}
			synchronized (NativeEnginePorts.class) {
				if (connected) {
					if (aux)
						auxPort = driver;
					else
						obdPort = driver;
				}
				status = connected ? "Connected to " + driver.GetDisplayName() : "";
			}
			if (!connected)
				MainActivity.globalMainActivity.ShowAlertCallback("Connection failed", found
						? "Could not connect to " + address + " through " + driver.GetDisplayName()
							+ (driver.GetErrorCode() != 0 ? " (error " + driver.GetErrorCode() + ")." : ".")
						: driver.GetDisplayName() + " did not find " + address + ".");
			opening.decrementAndGet();
		}}).start();
	}

	/** The status line when the simulated vehicle is not connected. */
	static String statusText() {
		return status.equals("") ? "Not connected" : status;
	}
}
