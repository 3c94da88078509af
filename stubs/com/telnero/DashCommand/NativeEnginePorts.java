// Stand-in for the native engine (not rebuilt): the OBD-II interface, dataports, aux input and SensorTap scaling.
package com.telnero.DashCommand;

import java.util.Arrays;

class NativeEnginePorts {

	static final String[] INTERFACE_KEYS = {"ELM327", "OBDLINK", "DASHLOGIC"};
	static final String[] INTERFACE_NAMES = {"ELM327 compatible", "OBDLink", "DashLogic"};
	static final String[] INTERFACE_FOOTERS = {"Generic ELM327 Bluetooth, Wi-Fi and USB adapters",
		"OBDLink adapters with the STN chip", "DashLogic Bluetooth adapters"};
	static final String[] AUX_INPUT_TYPES = {"None", "ZalleVel SensorTap", "PLX iMFD"};

	static Object call(int id, Object[] a) {
		switch (id) {
		case 25: return NativeEngine.get("AuxDataPort", "OBDII_HW");
		case 26: NativeEngine.set("AuxDataPort", a[0]); return null;
		case 46: return new Object[]{INTERFACE_KEYS.clone(), INTERFACE_NAMES.clone(), INTERFACE_FOOTERS.clone()};
		case 800: NativeEngine.set("AuxPort1", a[0]); return null;
		case 802: return NativeEngine.get("AuxPort1", "");
		case 0x444C0000: return new String[0];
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
}
