// Stand-in for the partner's QuickLink web service that InnovaAccountClient calls: JSON over HTTPS on 127.0.0.1 under /v2/api, state kept in memory.
package servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps users, tickets, QuickLink serials with their owners, vehicles per user, the diagnostic
 * reports it builds from what a scan sends, and subscription plans with their vehicle slots. Every
 * answer comes from that state and the request. Plan purchases always refuse: plans come only from
 * grantPlan (the partner's own back office).
 */
public class PartnerServer implements HttpHandler {

	static final long DAY = 24L * 3600 * 1000;
	/** JSON as the client reads it: numbers as Long or Double, null members written, no HTML escapes. */
	static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls()
			.disableHtmlEscaping().create();

	/** The HTTPS server this handler answers on. */
	public HttpsServer https;

	final Map<String, String[]> users = new HashMap<>(); // e-mail (lower case) -> e-mail, password, first, last, zip
	final Map<String, Object[]> tickets = new HashMap<>(); // ticket -> {e-mail, expiry ms}
	final Map<String, String> devices = new HashMap<>(); // serial -> owner
	final List<Vehicle> vehicles = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	final List<Plan> plans = new ArrayList<>();
	int nextId = 1;

	static class Vehicle {
		String id, owner, vin, make, model, engine, transmission = "";
		int year, mileage;

		Map<String, Object> json() {
			return map("Id", id, "VIN", vin, "Year", year, "Make", make, "Model", model, "EngineType", engine,
					"ImageUrl", null, "Mileage", mileage, "TransmissionControlType", transmission);
		}
	}

	static class Plan {
		String id, owner;
		int type, allowed, days;
		Date start, end;
		final List<Vehicle> added = new ArrayList<>();

		boolean active() {
			return start != null && end.after(new Date());
		}

		Map<String, Object> json() {
			List<Object> slots = new ArrayList<>();
			for (Vehicle v : added)
				slots.add(map("Vin", v.vin, "Ymme", v.year + " " + v.make + " " + v.model + " " + v.engine));
			return map("SubscriptionPlanId", id, "Type", type, "TypeName", type == 1 ? "Vehicle Repair Plan" : "Vehicle Management Plan",
					"StartDate", start == null ? "" : date("M/d/yyyy", start), "EndDate", end == null ? "" : date("M/d/yyyy", end),
					"AllowedVehicleCount", allowed, "AddedVehicles", slots, "DurationDays", days);
		}
	}

	static class Report {
		String id, owner, vin, dtcType;
		List<String> stored;
		int number, type;
		Date date;
		Map<String, Object> json;
	}

	// ---- the server's own reference tables

	/** First eight VIN characters (maker and model section) -> make, model, engine. */
	static final String[][] VINS = {{"1FTFW1ET", "Ford", "F-150", "3.5L V6 EcoBoost"}, {"4T1BF1FK", "Toyota", "Camry", "2.5L I4"},
		{"1G1ZD5ST", "Chevrolet", "Malibu", "2.5L I4"}, {"2HGFB2F5", "Honda", "Civic", "1.8L I4"}};
	static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

	/** Code, description, fix, part, part price, labour hours, possible causes. */
	static final String[][] DTCS = {
		{"P0301", "Cylinder 1 Misfire Detected", "Replace ignition coil and spark plug, cylinder 1", "Ignition coil and spark plug", "102.48", "0.8",
			"Worn spark plug", "Failed ignition coil", "Leaking fuel injector"},
		{"P0420", "Catalyst System Efficiency Below Threshold (Bank 1)", "Replace catalytic converter, bank 1", "Catalytic converter", "649.00", "1.5",
			"Failed catalytic converter", "Faulty downstream oxygen sensor", "Exhaust leak"},
		{"P0171", "System Too Lean (Bank 1)", "Repair intake vacuum leak", "Intake manifold gasket", "24.99", "1.2",
			"Vacuum leak", "Dirty mass air flow sensor", "Weak fuel pump"}};
	static final double LABOR_RATE = 95;

	/** Make, category, OEM number, issue date, short description, related code. */
	static final String[][] TSBS = {
		{"Ford", "Engine", "13-1-5", "1/15/2014", "Misfire at idle: replace ignition coils", "P0301"},
		{"Ford", "Emissions", "14-0-2", "3/4/2014", "Catalyst monitor calibration update", "P0420"},
		{"Toyota", "Engine", "EG-011-12", "6/20/2012", "Lean condition at cold start", "P0171"}};
	/** Make, campaign, date, defect, consequence, remedy. */
	static final String[][] RECALLS = {
		{"Ford", "13V-500", "10/8/2013", "Fuel line may leak near the tank", "A fuel leak may cause a fire", "Dealers replace the fuel line"},
		{"Toyota", "12V-485", "10/10/2012", "Power window switch may overheat", "A fire may start in the door", "Dealers lubricate the switch"}};
	/** Interval in miles, service, labour, parts (whole dollars). */
	static final Object[][] MAINTENANCE = {{5000, "Change engine oil and filter", 30, 35}, {15000, "Replace engine air filter", 15, 25},
		{30000, "Replace spark plugs", 90, 60}};
	static final String[] MONITORS = {"MIL", "Misfire", "Fuel System", "Comprehensive Component", "Catalyst", "Heated Catalyst",
		"Evaporative System", "NMHC", "NOx Adsorber", "Secondary Air System", "Oxygen Sensor", "Oxygen Sensor Heater", "EGR System",
		"Boost Pressure", "Exhaust Gas Sensor", "PM Filter"};
	static final String[] MONITOR_STATUS = {"On", "Off", "Complete", "Not Complete", "Not Supported"};
	static final String[] FREEZE_FRAMES = {"", "", "DTC that caused the freeze frame", "Fuel system status", "Calculated load value",
		"Engine coolant temperature", "Short term fuel trim bank 1", "Long term fuel trim bank 1", "Short term fuel trim bank 2",
		"Long term fuel trim bank 2", "Fuel pressure", "Intake manifold pressure", "Engine RPM", "Vehicle speed"};

	/** Starts the server on 127.0.0.1 at this port (0 picks a free one). */
	public static PartnerServer start(int port) throws Exception {
		PartnerServer partner = new PartnerServer();
		partner.https = Tls.server(port);
		partner.https.createContext("/v2/api", partner);
		partner.https.start();
		return partner;
	}

	public int port() {
		return https.getAddress().getPort();
	}

	/** The base URL the app is given through the system property innova.server. */
	public String url() {
		return "https://127.0.0.1:" + port() + "/v2/api";
	}

	/** A user account, as registration makes it. */
	public synchronized void addUser(String email, String password, String first, String last, String zip) {
		users.put(email.toLowerCase(Locale.US), new String[]{email, password, first, last, zip});
	}

	/** A plan the partner grants outside the app (its own shop): type 1 repair, type 2 management with package 1, 2 or 3. */
	public synchronized String grantPlan(String email, int type, int packageType) {
		Plan plan = new Plan();
		plan.id = "P" + nextId++;
		plan.owner = email.toLowerCase(Locale.US);
		plan.type = type;
		plan.allowed = type == 1 ? 1 : new int[]{1, 1, 5, 10}[packageType];
		plan.days = type == 1 ? 31 : 365;
		plans.add(plan);
		return plan.id;
	}

	public synchronized void handle(HttpExchange exchange) {
		int status = 500;
		Object reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String path = exchange.getRequestURI().getPath().substring("/v2/api".length());
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&"))
				query.put(URLDecoder.decode(pair.substring(0, Math.max(pair.indexOf('='), 0)), "UTF-8"),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			Object[] answer = answer(exchange.getRequestMethod(), path, query, body.isEmpty() ? null : JSON.fromJson(body, Object.class),
					exchange.getRequestHeaders().getFirst("innova-auth-ticket"));
			status = (Integer)answer[0];
			reply = answer[1];
		} catch (Exception e) {
			reply = map("Message", "The request could not be read: " + e.getMessage());
			status = 400;
		}
		try {
			byte[] bytes = JSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	static Object[] reply(int status, Object body) {
		return new Object[]{status, body};
	}

	static Object[] message(int status, String message) {
		return reply(status, map("Message", message));
	}

	@SuppressWarnings("unchecked")
	Object[] answer(String method, String path, Map<String, String> query, Object body, String ticket) {
		Map<String, Object> in = body instanceof Map ? (Map<String, Object>)body : new HashMap<String, Object>();
		if (path.equals("/users/login"))
			return login(str(in, "Username"), str(in, "Password"));
		if (path.equals("/users/register"))
			return register(in);
		if (path.startsWith("/users/") && path.endsWith("/recover")) {
			String email = path.substring(7, path.length() - 8);
			if (!users.containsKey(email.toLowerCase(Locale.US)))
				return message(404, "No account uses this email.");
			return message(200, "Password reset instructions were sent to " + email + ".");
		}
		Object[] t = ticket == null ? null : tickets.get(ticket);
		String user = t != null && (Long)t[1] > System.currentTimeMillis() ? (String)t[0] : null;
		if (user == null) {
			Map<String, Object> refused = map("Message", "Your login has expired. Please log in again.");
			if (path.equals("/device/checkstatus"))
				refused.putAll(map("INVALID_SERIAL_NUMBER", false, "DEVICE_REGISTERED_TO_OTHER_USER", false,
						"DEVICE_NOT_REGISTERED", false, "DEVICE_REGISTERED_TO_CURRENT_USER", false));
			return reply(401, refused);
		}
		switch (path) {
		case "/device/checkstatus": {
			String serial = query.get("serialnumber"), owner = devices.get(serial);
			boolean valid = validSerial(serial);
			return reply(200, map("INVALID_SERIAL_NUMBER", !valid, "DEVICE_REGISTERED_TO_OTHER_USER", valid && owner != null && !owner.equals(user),
					"DEVICE_NOT_REGISTERED", valid && owner == null, "DEVICE_REGISTERED_TO_CURRENT_USER", user.equals(owner)));
		}
		case "/device/create": {
			String serial = str(in, "SerialNumber"), owner = devices.get(serial);
			if (!validSerial(serial))
				return message(400, "This is not a valid QuickLink serial number.");
			if (owner != null && !owner.equals(user))
				return message(409, "This QuickLink device is registered to another account.");
			devices.put(serial, user);
			return message(201, "Your QuickLink device is now registered to your account.");
		}
		case "/device/requesttransfer":
			return reply(200, map());
		case "/vehicle/list": {
			List<Object> list = new ArrayList<>();
			for (Vehicle v : vehicles)
				if (v.owner.equals(user))
					list.add(v.json());
			return reply(200, list);
		}
		case "/vehicle/register":
			return registerVehicle(user, in);
		case "/vehicle/AvailableSubscriptions": {
			List<Object> list = new ArrayList<>();
			for (Plan p : plans)
				if (p.owner.equals(user))
					list.add(p.json());
			return reply(200, list);
		}
		case "/vehicle/AddVehicleToSubscription":
			return addToPlan(user, str(in, "SubscriptionPlanId"), str(in, "VehicleId"));
		case "/vehicle/StatyingHealthy":
			return stayingHealthy(user, query.get("vehicleId"), query.get("mileage"));
		case "/vehicle/CreateNewSubscriptionPlanForAndroid":
			return message(403, "Plan purchases can't be validated, so no plan was created.");
		case "/report/ppereportv2":
			return buildReport(user, in);
		case "/report/ppereportdetail":
			for (Report r : reports)
				if (r.owner.equals(user) && r.id.equals(query.get("id")))
					return reply(200, r.json);
			return message(404, "Report not found.");
		case "/report/list":
			return reportList(user, query.get("vin"), query.get("page"));
		}
		if (path.startsWith("/vehicle/vehiclebyvin/")) {
			Vehicle v = decode(path.substring(22));
			return v == null ? message(404, "This VIN could not be decoded.") : reply(200,
					map("Year", v.year, "VIN", v.vin, "Make", v.make, "Model", v.model, "EngineType", v.engine, "ImageURL", null));
		}
		if (path.startsWith("/vehicle/delete/") && method.equals("DELETE")) {
			Vehicle v = vehicle(user, path.substring(16));
			if (v == null)
				return message(404, "Vehicle not found.");
			vehicles.remove(v);
			for (Plan p : plans)
				p.added.remove(v);
			return reply(200, map("Id", v.id));
		}
		return message(404, "Unknown request " + method + " " + path);
	}

	Object[] login(String email, String password) {
		String[] u = users.get(email.toLowerCase(Locale.US));
		if (u == null || !u[1].equals(password))
			return message(401, "Invalid email or password.");
		String ticket = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + DAY;
		tickets.put(ticket, new Object[]{email.toLowerCase(Locale.US), expiry});
		return reply(200, map("Ticket", ticket, "Expiration", date("M/d/yyyy H:m:s", new Date(expiry))));
	}

	Object[] register(Map<String, Object> in) {
		String email = str(in, "Email");
		for (String field : new String[]{"FirstName", "LastName", "Email", "Password", "Zip"})
			if (str(in, field).trim().isEmpty())
				return message(400, "Please fill in all of the fields.");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return message(400, "The email is not formatted correctly.");
		if (users.containsKey(email.toLowerCase(Locale.US)))
			return message(409, "An account already exists for this email.");
		addUser(email, str(in, "Password"), str(in, "FirstName"), str(in, "LastName"), str(in, "Zip"));
		return reply(201, map("Email", email));
	}

	static boolean validSerial(String serial) {
		return serial != null && serial.matches("\\d{10}");
	}

	Vehicle vehicle(String user, String id) {
		for (Vehicle v : vehicles)
			if (v.owner.equals(user) && (v.id.equals(id) || v.vin.equalsIgnoreCase(id)))
				return v;
		return null;
	}

	/** Model year from the tenth character, make, model and engine from the table; null if the VIN is not in it. */
	static Vehicle decode(String vin) {
		if (vin.length() != 17 || YEAR_CODES.indexOf(vin.charAt(9)) < 0)
			return null;
		for (String[] row : VINS)
			if (vin.toUpperCase(Locale.US).startsWith(row[0])) {
				Vehicle v = new Vehicle();
				v.vin = vin.toUpperCase(Locale.US);
				v.year = 1980 + YEAR_CODES.indexOf(vin.charAt(9)) + (Character.isLetter(vin.charAt(6)) ? 30 : 0);
				v.make = row[1];
				v.model = row[2];
				v.engine = row[3];
				return v;
			}
		return null;
	}

	Object[] registerVehicle(String user, Map<String, Object> in) {
		Vehicle v = vehicle(user, str(in, "VIN"));
		if (v == null) {
			if (str(in, "VIN").length() != 17 || str(in, "Make").isEmpty())
				return message(400, "A vehicle needs its 17-character VIN and its make.");
			v = new Vehicle();
			v.id = "V" + nextId++;
			v.owner = user;
			v.vin = str(in, "VIN").toUpperCase(Locale.US);
			v.make = str(in, "Make");
			v.model = str(in, "Model");
			v.engine = str(in, "engineType");
			v.year = Integer.parseInt(str(in, "Year").isEmpty() ? "0" : str(in, "Year"));
			vehicles.add(v);
		}
		v.transmission = str(in, "TransmissionControlType");
		return reply(201, v.json());
	}

	Plan activePlan(Vehicle v) {
		for (Plan p : plans)
			if (p.active() && p.added.contains(v))
				return p;
		return null;
	}

	Object[] addToPlan(String user, String planId, String vehicleId) {
		Vehicle v = vehicle(user, vehicleId);
		for (Plan p : plans)
			if (p.owner.equals(user) && p.id.equals(planId)) {
				if (v == null)
					return message(404, "Vehicle not found.");
				if (p.added.contains(v))
					return message(409, "This vehicle is already in this plan.");
				if (p.added.size() >= p.allowed)
					return message(409, "This plan has no free vehicle slots.");
				if (p.start == null) {
					p.start = new Date();
					p.end = new Date(p.start.getTime() + p.days * DAY);
				}
				p.added.add(v);
				return message(200, "Your " + v.year + " " + v.make + " " + v.model + " was added to your plan.");
			}
		return message(404, "Subscription plan not found.");
	}

	static String[] dtc(String code) {
		for (String[] d : DTCS)
			if (d[0].equals(code))
				return d;
		return new String[]{code, "Code not in the reference table", "", "", "0", "0"};
	}

	static String money(double d) {
		return String.format(Locale.US, "$%.2f", d);
	}

	static List<String> codes(String s) {
		List<String> codes = new ArrayList<>();
		for (String c : s.split(","))
			if (!c.trim().isEmpty())
				codes.add(c.trim());
		return codes;
	}

	/** The report: status from the MIL, the codes and the monitors; causes, fixes and TSBs from the tables; ReportType 1 for a vehicle in an active plan. */
	@SuppressWarnings("unchecked")
	Object[] buildReport(String user, Map<String, Object> in) {
		Vehicle v = vehicle(user, str(in, "VehicleId"));
		if (v == null)
			v = vehicle(user, str(in, "Vin"));
		if (v == null)
			return message(404, "Register this vehicle before sending a report.");
		int mileage;
		try {
			mileage = Integer.parseInt(str(in, "Mileage").trim());
		} catch (NumberFormatException e) {
			return message(400, "The mileage must be a whole number.");
		}
		v.mileage = mileage;
		v.transmission = str(in, "TransmissionType");
		List<String> stored = codes(str(in, "StoredDtcs")), pending = codes(str(in, "PendingDtcs"));
		boolean milOn = false, incomplete = false;
		List<Object> monitors = new ArrayList<>(), frames = new ArrayList<>();
		for (Object m : in.get("Monitors") instanceof List ? (List<Object>)in.get("Monitors") : new ArrayList<>()) {
			String[] ns = String.valueOf(m).split(":");
			int number = Integer.parseInt(ns[0]), state = Integer.parseInt(ns[1]);
			milOn |= number == 0 && state == 0;
			incomplete |= number != 0 && state == 3;
			monitors.add(map("Name", MONITORS[number], "Status", MONITOR_STATUS[state]));
		}
		for (Object f : in.get("FreezeFrames") instanceof List ? (List<Object>)in.get("FreezeFrames") : new ArrayList<>()) {
			String frame = String.valueOf(f);
			int item = Integer.decode(frame.substring(0, frame.indexOf(':')));
			frames.add(map("ParameterDescription", item < FREEZE_FRAMES.length ? FREEZE_FRAMES[item] : frame.substring(0, frame.indexOf(':')),
					"Results", frame.substring(frame.indexOf(':') + 1)));
		}
		boolean problem = milOn || !stored.isEmpty();
		String[] mil = dtc(stored.isEmpty() ? "" : stored.get(0));
		List<Object> others = new ArrayList<>(), fixes = new ArrayList<>(), articles = new ArrayList<>(), tsbs = new ArrayList<>();
		for (String c : stored.subList(Math.min(1, stored.size()), stored.size()))
			others.add(map("Code", c, "Description", dtc(c)[1]));
		for (String c : pending)
			others.add(map("Code", c, "Description", "Pending: " + dtc(c)[1]));
		double total = 0;
		for (String c : stored) {
			String[] d = dtc(c);
			if (d[2].isEmpty())
				continue;
			double parts = Double.parseDouble(d[4]), labor = Double.parseDouble(d[5]) * LABOR_RATE;
			total += parts + labor;
			fixes.add(map("Name", d[2], "FixRating", 4, "DiagnosticFee", 0.0, "FixPartList", Arrays.asList(map("Name", d[3], "Price", parts, "Quantity", 1)),
					"Labor", Double.parseDouble(d[5]), "LaborRateString", money(LABOR_RATE) + "/hr", "LaborCostString", money(labor),
					"AdditionalCostString", money(0), "EstimatedTotalCostString", money(parts + labor)));
			articles.add(map("Title", c + ": " + d[1], "ArticleTypeName", "Code Information",
					"Body", "<h3>" + html(c + " " + d[1]) + "</h3><p>" + html(String.join(", ", Arrays.asList(d).subList(6, d.length))) + "</p>"));
		}
		for (String[] tsb : TSBS)
			if (tsb[0].equals(v.make) && tsb[5].equals(mil[0]))
				tsbs.add(tsb(tsb));
		Report r = new Report();
		r.id = "R" + nextId++;
		r.owner = user;
		r.vin = v.vin;
		r.stored = stored;
		r.date = new Date();
		r.type = activePlan(v) != null ? 1 : 0;
		r.dtcType = !stored.isEmpty() ? "Stored" : !pending.isEmpty() ? "Pending" : "None";
		for (Report old : reports)
			r.number = old.owner.equals(user) ? Math.max(r.number, old.number) : r.number;
		r.number++;
		Map<String, Object> general = map("ReportId", r.id, "VIN", v.vin, "Year", v.year, "Make", v.make, "Model", v.model, "Engine", v.engine,
				"ReportNumber", r.number, "DateOfReport", date("M/d/yyyy h:mm:ss a", r.date), "Mileage", mileage, "VehicleImageUrl", null);
		general.putAll(counts(v, stored));
		r.json = map("ReportType", r.type, "Report", map(
				"GeneralInformation", general,
				"SystemStatus", map("EngineTransmissionStatus", problem ? "Red" : !pending.isEmpty() ? "Yellow" : "Green",
						"EmissionStatus", problem ? "Red" : incomplete ? "Yellow" : "Green",
						"MILDTC", map("Code", stored.isEmpty() ? "None" : mil[0], "Description", stored.isEmpty() ? "" : mil[1]),
						"StoredCodes", others),
				"DiagnosticInfo", map("PossibleCauses", Arrays.asList(mil).subList(Math.min(6, mil.length), mil.length),
						"FreezeFrames", frames, "Monitors", monitors),
				"TSBRelatedToMilDTCs", tsbs,
				"FixSummary", map("FixAvailable", !stored.isEmpty() && !mil[2].isEmpty(), "EstimatedTotalCostOfRepair", total),
				"Fixes", fixes, "RelatedArticles", articles, "RelatedVideos", new ArrayList<>()));
		reports.add(r);
		return reply(200, r.json);
	}

	static Map<String, Object> tsb(String[] t) {
		return map("ShortDescription", t[4], "FileUrl", "", "IssueDate", t[3], "OEMNumber", t[2], "TsbCategoryIDs", t[1], "TsbCategories", new ArrayList<>());
	}

	/** The vehicle's maintenance, TSBs, recalls and reported failures as the summary counts report them. */
	Map<String, Object> counts(Vehicle v, List<String> moreCodes) {
		Map<String, Object> d = healthData(v, moreCodes);
		double cost = 0;
		for (Object[] m : MAINTENANCE)
			cost += 60000 / (Integer)m[0] * ((Integer)m[2] + (Integer)m[3]);
		for (Object p : (List<?>)d.get("PDDReport"))
			cost += (Integer)((Map<?, ?>)p).get("EstimatedCost");
		return map("NumberOfScheduledMaintenance", ((List<?>)d.get("MaintenanceServices")).size(),
				"NumberOfFactoryTsb", ((List<?>)d.get("FactoryTSBs")).size(),
				"NumberOfFactoryRecall", ((List<?>)((Map<?, ?>)d.get("FactoryRecalls")).get("Data")).size(),
				"NumberOfNHTSARecall", ((List<?>)d.get("NHTSARecalls")).size(),
				"NumberOfPDDReported", ((List<?>)d.get("PDDReport")).size(), "FiveYearCTO", cost);
	}

	Map<String, Object> healthData(Vehicle v, List<String> moreCodes) {
		List<Object> maintenance = new ArrayList<>(), tsbs = new ArrayList<>(), recalls = new ArrayList<>(), nhtsa = new ArrayList<>(), pdd = new ArrayList<>();
		for (Object[] m : MAINTENANCE) {
			int interval = (Integer)m[0], labor = (Integer)m[2], parts = (Integer)m[3];
			maintenance.add(map("NextMileage", (v.mileage / interval + 1) * interval, "RecomendedService", m[1], "Labor", labor,
					"Parts", parts, "Additional", 0, "Total", labor + parts));
		}
		for (String[] t : TSBS)
			if (t[0].equals(v.make))
				tsbs.add(map("CategoryId", tsbs.size() + 1, "CategoryName", t[1], "TsbCount", 1, "Data", Arrays.asList(tsb(t))));
		for (String[] r : RECALLS)
			if (r[0].equals(v.make)) {
				recalls.add(map("ShortDescription", r[3], "FileUrl", "", "IssueDate", r[2], "OEMNumber", r[1], "TsbCategoryIDs", "Recall",
						"TsbCategories", new ArrayList<>()));
				nhtsa.add(map("RecordNumber", nhtsa.size() + 1, "CampaignNumber", r[1], "DefectDescription", r[3], "DefectConsequence", r[4],
						"DefectCorrectiveAction", r[5], "RecallDate", r[2]));
			}
		Set<String> failures = new LinkedHashSet<>();
		for (Report r : reports)
			if (r.owner.equals(v.owner) && r.vin.equals(v.vin))
				failures.addAll(r.stored);
		failures.addAll(moreCodes);
		for (String c : failures) {
			String[] d = dtc(c);
			if (!d[2].isEmpty())
				pdd.add(map("SystemFailure", d[1], "EstimatedCost", (int)Math.round(Double.parseDouble(d[4]) + Double.parseDouble(d[5]) * LABOR_RATE),
						"Priority", pdd.size() + 1));
		}
		return map("MaintenanceServices", maintenance, "FactoryTSBs", tsbs,
				"FactoryRecalls", map("CategoryId", 0, "CategoryName", "Factory Recalls", "TsbCount", recalls.size(), "Data", recalls),
				"NHTSARecalls", nhtsa, "PDDReport", pdd);
	}

	Object[] stayingHealthy(String user, String vehicleId, String mileage) {
		Vehicle v = vehicleId == null ? null : vehicle(user, vehicleId);
		if (v == null)
			return message(404, "Vehicle not found.");
		try {
			v.mileage = Integer.parseInt(mileage);
		} catch (NumberFormatException e) {
			return message(400, "The mileage must be a whole number.");
		}
		Map<String, Object> data = healthData(v, new ArrayList<String>());
		data.putAll(counts(v, new ArrayList<String>()));
		data.put("VehicleImageUrl", null);
		data.put("VehiclePhoto", null);
		return reply(200, map("IsSubscriber", activePlan(v) != null, "Data", data));
	}

	Object[] reportList(String user, String vin, String page) {
		List<Report> mine = new ArrayList<>();
		for (Report r : reports)
			if (r.owner.equals(user) && r.vin.equalsIgnoreCase(String.valueOf(vin)))
				mine.add(0, r);
		int first = (Math.max(1, Integer.parseInt(page == null ? "1" : page)) - 1) * 10;
		List<Object> list = new ArrayList<>();
		for (Report r : mine.subList(Math.min(first, mine.size()), Math.min(first + 10, mine.size())))
			list.add(map("Id", r.id, "Number", r.number, "Type", r.type, "Date", date("M/d/yyyy h:mm:ss a", r.date), "DtcType", r.dtcType));
		return reply(200, map("Reports", list));
	}

	static String str(Map<String, Object> in, String key) {
		Object v = in.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	static String date(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String)keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Text made safe inside HTML. */
	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
