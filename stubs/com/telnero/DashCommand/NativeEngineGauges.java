// Stand-in for the native engine (not rebuilt): quick gauges by handle, their pages, and a plain rendering of each gauge.
package com.telnero.DashCommand;

import java.util.HashMap;
import java.util.Map;

class NativeEngineGauges {

	static final int[] STYLE_IDS = {1, 2, 3};
	static final String[] STYLE_NAMES = {"Round", "Bar", "Digital"};
	static final int[] TYPE_IDS = {1, 2};
	static final String[] TYPE_NAMES = {"Single", "Dual"};
	static final String[] COLOR_NAMES = {"Face", "Needle", "Text"};

	/** Each live gauge's configuration by handle. */
	static final Map<Integer, Map<String, Object>> gauges = new HashMap<>();
	static int nextHandle = 1;

	static Map<String, Object> gauge(Object handle) {
		synchronized (gauges) {
			Map<String, Object> g = gauges.get((Integer)handle);
			return g != null ? g : new HashMap<String, Object>();
		}
	}

	static int create(Map<String, Object> config) {
		synchronized (gauges) {
			gauges.put(nextHandle, new HashMap<>(config));
			return nextHandle++;
		}
	}

	static Map<String, Object> defaults() {
		Map<String, Object> g = new HashMap<>();
		g.put("style", 1); g.put("type", 1); g.put("label", "");
		g.put("low", 0.0); g.put("high", 100.0); g.put("mult", 1.0); g.put("lowWarn", 0.0); g.put("highWarn", 100.0);
		g.put("warnType", 1); g.put("lowAlert", 0.0); g.put("highAlert", 100.0); g.put("alertType", 1);
		g.put("pid0", "SAE.RPM"); g.put("units0", "rpm"); g.put("system0", 0); g.put("valueType0", 4);
		g.put("color0", 0xFF000000); g.put("color1", 0xFFFF0000); g.put("color2", 0xFFFFFFFF);
		return g;
	}

	static int slots(Map<String, Object> g) {
		return (Integer)g.get("type") == 2 ? 2 : 1;
	}

	static Object get(Map<String, Object> g, String key, Object def) {
		Object v = g.get(key);
		return v == null ? def : v;
	}

	static Object call(int id, Object[] a) {
		Map<String, Object> g = a != null && a.length > 0 && a[0] instanceof Integer ? gauge(a[0]) : null;
		switch (id) {
		case 450: case 451: case 498: return null;
		case 452: return create(defaults());
		case 453: synchronized (gauges) { gauges.remove((Integer)a[0]); } return null;
		case 454: return new Object[]{STYLE_IDS.clone(), STYLE_NAMES.clone()};
		case 455: return new Object[]{TYPE_IDS.clone(), TYPE_NAMES.clone()};
		case 456: return get(g, "style", 1);
		case 457: return get(g, "type", 1);
		case 458:
			g.put("style", a[1]);
			g.put("type", (Integer)a[2] == 0 ? TYPE_IDS[0] : a[2]);
			return null;
		case 459: return slots(g);
		case 460: return COLOR_NAMES.length;
		case 461: return get(g, "pid" + a[1], "");
		case 462: return (Integer)a[1] == 0 ? "Needle" : "Needle " + ((Integer)a[1] + 1);
		case 463: return get(g, "units" + a[1], "");
		case 464: return get(g, "system" + a[1], 0);
		case 465: return get(g, "valueType" + a[1], 4);
		case 466: return get(g, "label", "");
		case 467: return get(g, "low", 0.0);
		case 468: return get(g, "high", 100.0);
		case 469: return get(g, "mult", 1.0);
		case 470: return get(g, "lowWarn", 0.0);
		case 471: return get(g, "highWarn", 100.0);
		case 472: return get(g, "color" + a[1], 0xFF000000);
		case 473: return COLOR_NAMES[(Integer)a[1] % COLOR_NAMES.length];
		case 474: g.put("low", a[1]); return null;
		case 475: g.put("high", a[1]); return null;
		case 476: g.put("mult", a[1]); return null;
		case 477: g.put("lowWarn", a[1]); return null;
		case 478: g.put("highWarn", a[1]); return null;
		case 479: return 1.0;
		case 480: {
			g.put("pid" + a[1], a[2]);
			String[] units = NativeEnginePids.units((String)a[2]);
			g.put("units" + a[1], units.length > 0 ? units[0] : "");
			g.put("system" + a[1], 0);
			g.put("valueType" + a[1], 4);
			return null;
		}
		case 481: return NativeEnginePids.units((String)get(g, "pid" + a[1], ""));
		case 482: g.put("units" + a[1], a[2]); return null;
		case 483: g.put("valueType" + a[1], a[2]); return null;
		case 484: g.put("label", a[1]); return null;
		case 485: case 486: case 489: case 491: case 492: return null;
		case 490: g.put("color" + a[1], a[2]); return null;
		case 493: NativeEngine.set("GaugeBackground", a[0]); return null;
		case 494: return NativeEngine.get("GaugeBackground", "");
		case 495: return NativeEngine.get("GaugePage", 0);
		case 496: NativeEngine.set("GaugePage", a[0]); return null;
		case 497: return create(g);
		case 499: return false;
		case 500: return get(g, "warnType", 1);
		case 501: return get(g, "lowAlert", 0.0);
		case 502: return get(g, "highAlert", 100.0);
		case 503: return get(g, "alertType", 1);
		case 504: g.put("warnType", a[1]); return null;
		case 505: g.put("lowAlert", a[1]); return null;
		case 506: g.put("highAlert", a[1]); return null;
		case 507: g.put("alertType", a[1]); return null;
		}
		return null;
	}

	/** Render-thread messages: 10 renders every gauge, 9 re-renders the menu. */
	static void message(int what) {
		if (MainActivity.currentActivity instanceof QuickGaugesActivity) {
			if (what == 10)
				((QuickGaugesActivity)MainActivity.currentActivity).renderGauges(null);
			else if (what == 9)
				((QuickGaugesActivity)MainActivity.currentActivity).onShouldRenderMenu();
		}
	}
}
