// Stand-in for the native engine (not rebuilt): quick gauges by handle, their pages, and a plain rendering of each gauge.
package com.telnero.DashCommand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Xml;

import com.telnero.QuickGaugeView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps each quick gauge's configuration in memory as a map under an integer handle and answers
 * the gauge engine ids from call with reads and writes on that map; an unknown handle gets a fresh
 * empty map, so values set on it are lost. The style and type tables fix each gauge's PID slots,
 * colour names, default colours and aspect. Pages are saved as copies of each gauge's map plus its
 * placement, either in the engine settings or as XML, and are rebuilt with new handles. Rendering
 * draws only an oval or rectangle with the label and first PID reading into the caller's pixel
 * buffer. Polling re-posts itself every 500 ms and stops once a newer PID list is set or its
 * screen leaves the front.
 */
class NativeEngineGauges {

	/** A type of a gauge style: its PID slots, its colours (the first fills the shape, the last writes the text). */
	static final class Type {
		final int id; final String name; final String[] slots; final String[] colorNames; final int[] colors;
		final double aspect; final boolean lormeRix;
		Type(int id, String name, String[] slots, String[] colorNames, int[] colors, double aspect, boolean lormeRix) {
			this.id = id; this.name = name; this.slots = slots; this.colorNames = colorNames; this.colors = colors;
			this.aspect = aspect; this.lormeRix = lormeRix;
		}
	}

	static final String[] NEEDLE = {"Needle"}, FACE = {"Face", "Needle", "Text"}, BAR = {"Background", "Bar", "Text"};
	static final int[] DARK = {0xFF000000, 0xFFFF0000, 0xFFFFFFFF}, LORMERIX = {0xFFFFFFFF, 0xFFFF0000, 0xFF0000FF};
	static final int[] STYLE_IDS = {1, 2, 3, 4};
	static final String[] STYLE_NAMES = {"Round", "Bar", "Digital", "LormeRix"};
	static final Type[][] TYPES = {
		{new Type(1, "Single needle", NEEDLE, FACE, DARK, 1.0, false),
			new Type(2, "Dual needle", new String[]{"Needle", "Needle 2"}, new String[]{"Face", "Needle", "Needle 2", "Text"},
				new int[]{0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFFFFFFFF}, 1.0, false)},
		{new Type(1, "Horizontal", new String[]{"Bar"}, BAR, DARK, 3.0, false),
			new Type(2, "Vertical", new String[]{"Bar"}, BAR, DARK, 1 / 3.0, false)},
		{new Type(1, "Single value", new String[]{"Value"}, new String[]{"Background", "Text"}, new int[]{0xFF000000, 0xFF00FF00}, 2.0, false),
			new Type(2, "Two values", new String[]{"Value", "Value 2"}, new String[]{"Background", "Text"}, new int[]{0xFF000000, 0xFF00FF00}, 2.0, false)},
		{new Type(1, "Tachometer", NEEDLE, FACE, LORMERIX, 1.0, true),
			new Type(50, "Custom", NEEDLE, FACE, LORMERIX, 1.0, true)}};

	/** Each live gauge's configuration by handle. */
	static final Map<Integer, Map<String, Object>> gauges = new HashMap<>();
	static int nextHandle = 1;
	/** What each gauge's last rendered frame shows: its label and its first PID's value. */
	static final Map<Integer, String> shown = new ConcurrentHashMap<>();
	/** Placement of a gauge on its page, saved beside its configuration. */
	static final List<String> PLACEMENT = Arrays.asList("centerX", "centerY", "size", "relativeSize");
	/** Counts the PID lists set by 489: only the latest one keeps polling. */
	static int pollCount = 0;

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
		setColors(g, type(1, 1));
		return g;
	}

	static Type[] types(Object style) {
		for (int i = 0; i < STYLE_IDS.length; i++)
			if (STYLE_IDS[i] == (Integer)style)
				return TYPES[i];
		return TYPES[0];
	}

	/** The style's type with that id, or its first type. */
	static Type type(Object style, Object id) {
		for (Type t : types(style))
			if (t.id == (Integer)id)
				return t;
		return types(style)[0];
	}

	static Type type(Map<String, Object> g) {
		return type(get(g, "style", 1), get(g, "type", 1));
	}

	static void setColors(Map<String, Object> g, Type t) {
		for (int i = 0; i < t.colors.length; i++)
			g.put("color" + i, t.colors[i]);
	}

	static Object get(Map<String, Object> g, String key, Object def) {
		Object v = g.get(key);
		return v == null ? def : v;
	}

	static Object call(int id, Object[] a) {
		Map<String, Object> g = a != null && a.length > 0 && a[0] instanceof Integer ? gauge(a[0]) : null;
		switch (id) {
		case 450: case 498: render((Integer)a[0], a[1], (Integer)a[2], (Integer)a[3]); return null;
		case 451: return null;
		case 452: return create(defaults());
		case 453: synchronized (gauges) { gauges.remove((Integer)a[0]); } shown.remove((Integer)a[0]); return null;
		case 454: return new Object[]{STYLE_IDS.clone(), STYLE_NAMES.clone()};
		case 455: {
			Type[] types = types(a[0]);
			int[] ids = new int[types.length];
			String[] names = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				ids[i] = types[i].id;
				names[i] = types[i].name;
			}
			return new Object[]{ids, names};
		}
		case 456: return get(g, "style", 1);
		case 457: return get(g, "type", 1);
		case 458: {
			Type t = type(a[1], a[2]);
			g.put("style", a[1]);
			g.put("type", t.id);
			for (int i = t.slots.length; g.containsKey("pid" + i); i++)
				g.keySet().removeAll(Arrays.asList("pid" + i, "units" + i, "system" + i, "valueType" + i));
			for (int i = t.colors.length; g.containsKey("color" + i); i++)
				g.remove("color" + i);
			setColors(g, t);
			return null;
		}
		case 459: return type(g).slots.length;
		case 460: return type(g).colors.length;
		case 461: return get(g, "pid" + a[1], "");
		case 462: {
			String[] slots = type(g).slots;
			return (Integer)a[1] < slots.length ? slots[(Integer)a[1]] : "PID " + ((Integer)a[1] + 1);
		}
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
		case 473: {
			String[] names = type(g).colorNames;
			return names[(Integer)a[1] % names.length];
		}
		case 474: g.put("low", a[1]); return null;
		case 475: g.put("high", a[1]); return null;
		case 476: g.put("mult", a[1]); return null;
		case 477: g.put("lowWarn", a[1]); return null;
		case 478: g.put("highWarn", a[1]); return null;
		case 479: return type(g).aspect;
		case 480: {
			g.put("pid" + a[1], a[2]);
			String[] units = NativeEnginePids.units((String)a[2]);
			g.put("units" + a[1], units.length > 0 ? units[0] : "");
			g.put("system" + a[1], 0);
			g.put("valueType" + a[1], 4);
			return null;
		}
		case 481: return NativeEnginePids.units((String)get(g, "pid" + a[1], ""));
		case 482: {
			String[] units = NativeEnginePids.units((String)get(g, "pid" + a[1], ""));
			g.put("units" + a[1], a[2]);
			g.put("system" + a[1], units.length > 1 && units[1].equals(a[2]) ? 1 : 0);
			return null;
		}
		case 483: g.put("valueType" + a[1], a[2]); return null;
		case 484: g.put("label", a[1]); return null;
		case 485: {
			List<List<Map<String, Object>>> pages = NativeEngine.get("QuickGaugePages", new ArrayList<List<Map<String, Object>>>());
			for (List<Map<String, Object>> page : pages)
				addPage((QuickGaugesActivity)a[0], page);
			return null;
		}
		case 486: {
			List<List<Map<String, Object>>> pages = new ArrayList<>();
			for (Object page : (Object[])a[0])
				pages.add(placed((QuickGaugesView)page));
			NativeEngine.set("QuickGaugePages", pages);
			return null;
		}
		case 489: poll((QuickGaugesView)a[0], ++pollCount); return null;
		case 490: g.put("color" + a[1], a[2]); return null;
		case 491: exportPage((String)a[0], ((QuickGaugesView[])a[1])[0]); return null;
		case 492: importPage((String)a[0], (QuickGaugesActivity)a[1]); return null;
		case 493: NativeEngine.set("GaugeBackground", a[0]); return null;
		case 494: return NativeEngine.get("GaugeBackground", "");
		case 495: return NativeEngine.get("GaugePage", 0);
		case 496: NativeEngine.set("GaugePage", a[0]); return null;
		case 497: return create(g);
		case 499: return type(g).lormeRix;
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

	// ---- pages: each gauge is saved as a copy of its configuration with its placement

	static List<Map<String, Object>> placed(QuickGaugesView page) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < page.getGaugeCount(); i++) {
			QuickGaugeView view = page.getGaugeByIndex(i);
			Map<String, Object> p = new HashMap<>(gauge(view.getQuickObjectHandle()));
			p.put("centerX", view.getCenterX());
			p.put("centerY", view.getCenterY());
			p.put("size", view.getSizeWidth());
			p.put("relativeSize", view.getRelativeSize());
			list.add(p);
		}
		return list;
	}

	/** Adds a page through the activity and rebuilds its gauges with new handles. */
	static void addPage(QuickGaugesActivity activity, List<Map<String, Object>> gauges) {
		QuickGaugesView page = activity.addQuickGaugePage(false);
		for (Map<String, Object> p : gauges) {
			Map<String, Object> config = new HashMap<>(p);
			config.keySet().removeAll(PLACEMENT);
			QuickGaugeView view = new QuickGaugeView(activity, create(config));
			view.setSizeWidth((Double)p.get("size"));
			view.setRelativeSize((String)p.get("relativeSize"));
			view.setCenter((Double)p.get("centerX"), (Double)p.get("centerY"));
			page.addGauge(view);
		}
	}

	/** Writes the page as XML: one Gauge element a gauge, one Setting element a value. */
	static void exportPage(String filename, QuickGaugesView page) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "QuickGaugePage");
			for (Map<String, Object> p : placed(page)) {
				xml.startTag(null, "Gauge");
				for (Map.Entry<String, Object> e : p.entrySet()) {
					xml.startTag(null, "Setting").attribute(null, "name", e.getKey())
						.attribute(null, "type", e.getValue().getClass().getSimpleName());
					xml.text(e.getValue().toString()).endTag(null, "Setting");
				}
				xml.endTag(null, "Gauge");
			}
			xml.endTag(null, "QuickGaugePage");
			xml.endDocument();
		} catch (Exception e) {
			MainActivity.globalMainActivity.ShowAlertCallback("Export Page", "Unable to write " + filename);
		}
	}

	static void importPage(String filename, QuickGaugesActivity activity) {
		List<Map<String, Object>> page = new ArrayList<>();
		try {
			NodeList gaugeNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename))
				.getElementsByTagName("Gauge");
			for (int i = 0; i < gaugeNodes.getLength(); i++) {
				Map<String, Object> p = new HashMap<>();
				NodeList settings = ((Element)gaugeNodes.item(i)).getElementsByTagName("Setting");
				for (int j = 0; j < settings.getLength(); j++) {
					Element s = (Element)settings.item(j);
					String type = s.getAttribute("type"), text = s.getTextContent();
					p.put(s.getAttribute("name"), type.equals("Integer") ? Integer.valueOf(text)
						: type.equals("Double") ? (Object)Double.valueOf(text) : text);
				}
				if (p.keySet().containsAll(PLACEMENT))
					page.add(p);
			}
		} catch (Exception e) {
			MainActivity.globalMainActivity.ShowAlertCallback("Import Page", "Unable to read a page from " + filename);
			return;
		}
		addPage(activity, page);
	}

	// ---- rendering and polling the simulated vehicle

	/** The label and the current value of the first PID, in its units ("--" while not connected). */
	static String reading(Map<String, Object> g) {
		String pid = (String)get(g, "pid0", ""), units = (String)get(g, "units0", "");
		String value = "--";
		if (NativeEngine.isConnected() && !pid.equals(""))
			value = NativeEngineLogging.format(NativeEnginePids.value(pid, units)) + (units.equals("") ? "" : " " + units);
		return get(g, "label", "") + "\n" + value;
	}

	/** Draws the gauge into the buffer: its shape in its first colour, the reading in its last, as ARGB ints (B,G,R,A bytes). */
	static void render(int handle, Object buffer, int w, int h) {
		Map<String, Object> g = gauge(handle);
		Type t = type(g);
		String text = reading(g);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor((Integer)get(g, "color0", 0xFF000000));
		if (t.aspect == 1.0)
			canvas.drawOval(0, 0, w, h, paint);
		else
			canvas.drawRect(0, 0, w, h, paint);
		paint.setColor((Integer)get(g, "color" + (t.colors.length - 1), 0xFFFFFFFF));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(w, h) / 6f);
		String[] lines = text.split("\n");
		canvas.drawText(lines[0], w / 2f, h * 0.4f, paint);
		canvas.drawText(lines[1], w / 2f, h * 0.7f, paint);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		if (buffer instanceof int[])
			System.arraycopy(pixels, 0, (int[])buffer, 0, pixels.length);
		else {
			ByteBuffer bytes = ((ByteBuffer)buffer).duplicate();
			bytes.clear();
			bytes.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixels);
		}
		shown.put(handle, text);
	}

	/**
	 * Polls the page's PIDs twice a second while its screen is in front and the last PID list set
	 * is this one; when the simulated vehicle is connected, asks the screen to render the gauges
	 * whose reading changed.
	 */
	static void poll(final QuickGaugesView page, final int count) {
		if (count != pollCount || MainActivity.currentActivity != page.getContext())
			return;
		if (NativeEngine.isConnected()) {
			List<Integer> changed = new ArrayList<>();
			for (int i = 0; i < page.getGaugeCount(); i++) {
				int handle = page.getGaugeByIndex(i).getQuickObjectHandle();
				if (!reading(gauge(handle)).equals(shown.get(handle)))
					changed.add(handle);
			}
			int[] handles = new int[changed.size()];
			for (int i = 0; i < handles.length; i++)
				handles[i] = changed.get(i);
			if (handles.length > 0)
				((QuickGaugesActivity)page.getContext()).renderGauges(handles);
		}
		NativeEngine.main().postDelayed(() -> poll(page, count), 500);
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
