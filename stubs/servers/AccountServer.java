// Stand-in for the app's own account server (POST api.php, XML replies): accounts and their devices in memory; it licenses and sells nothing.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the functions AccountCallAPI sends, from the form it was sent and the accounts it keeps:
 * one compact XML line, HTTP 200, ResponseData where the client reads it, a UserMessage on
 * failures. It stands for a licence server too, so the purchase list is empty and every purchase,
 * order and coupon is refused.
 */
public class AccountServer {

	/** Devices one account may hold. */
	static final int CAPACITY = 2;

	static class Device {
		int id;
		String uuid, description;
	}

	static class Account {
		String username, password, email, name, company, address, phone, optin;
		final List<Device> devices = new ArrayList<>();
	}

	/**
	 * Features for sale: feature type, group, Play product id, model years, description, price. The
	 * application's own name, as the request gives it, stands for "%s". A maker's enhanced PIDs are
	 * sold one model year a package, as the app matches a vehicle's year to a package's model years.
	 */
	static final String[][] CATALOGUE = catalogue();

	private static String[][] catalogue() {
		List<String[]> c = new ArrayList<>();
		c.add(new String[]{"Generic", "%s", "generic", "", "%s full version", "$9.99"});
		for (String maker : new String[]{"Ford", "GM"})
			for (int year = 2020; year >= 2008; year--)
				c.add(new String[]{maker, maker + " enhanced PIDs", "pids_" + maker.toLowerCase() + "_" + year, "" + year, year + " " + maker + " enhanced PIDs", "$4.99"});
		return c.toArray(new String[0][]);
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private int nextDeviceId = 1;

	/** Starts the server on 127.0.0.1 (port 0 picks a free one). */
	public static HttpsServer start(int port) throws Exception {
		HttpsServer server = Tls.server(port);
		AccountServer state = new AccountServer();
		server.createContext("/api.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply;
			synchronized (state) {
				reply = state.answer(form(body));
			}
			send(exchange, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply);
		});
		server.createContext("/forgot-password.php", exchange -> send(exchange, "text/html; charset=utf-8",
				"<html><body><p>Passwords are reset by whoever runs this local account server.</p></body></html>"));
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, String type, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	String answer(Map<String, String> f) {
		String function = f.getOrDefault("function", "");
		String user = f.getOrDefault("username", "");
		Account account = accounts.get(user);
		boolean authorised = account != null && account.password.equals(f.get("password"));
		switch (function) {
		case "login":
			if (!authorised)
				return reply(function, false, "", "1".equals(f.get("isauto")) ? null : message("Invalid username or password."));
			return reply(function, true, "<AccountDetails>" + el("username", account.username) + el("email", account.email)
					+ el("name", account.name) + el("company", account.company) + el("address", account.address)
					+ el("phone", account.phone) + el("optin", account.optin) + "</AccountDetails>",
					"<UserAction Action=\"RefreshDevices\"/><UserAction Action=\"RefreshPurchases\"/>");
		case "createaccount": {
			String password = f.getOrDefault("password", ""), email = f.getOrDefault("email", "");
			String problem = user.trim().isEmpty() || password.isEmpty() ? "The username and password cannot be blank."
					: accounts.containsKey(user) ? "The username " + user + " is already taken." : emailProblem(email, null);
			if (problem != null)
				return reply(function, false, "", message(problem));
			account = new Account();
			account.username = user;
			account.password = password;
			account.email = email;
			accounts.put(user, account);
			details(account, f);
			return reply(function, true, "", null);
		}
		case "listpurchasablefeatures": {
			StringBuilder features = new StringBuilder("<purchasable_features>");
			String application = f.getOrDefault("application", "");
			for (String[] c : CATALOGUE)
				features.append("<feature>").append(el("feature_type", c[0])).append(el("group_description", c[1].replace("%s", application)))
						.append(el("google_product_id", c[2])).append(el("model_years", c[3]))
						.append(el("subscription_length", "0")).append(el("subscription_units", ""))
						.append(el("description", c[4].replace("%s", application))).append(el("retail_price", c[5])).append("</feature>");
			return reply(function, true, features.append("</purchasable_features>").toString(), null);
		}
		}
		// The device and purchase lists are asked for only when a reply says so, also after a
		// logout has cleared the password: no message for those.
		if (!authorised)
			return reply(function, false, "", function.startsWith("list") ? null : message("Invalid username or password."));
		switch (function) {
		case "editdetails":
			details(account, f);
			return reply(function, true, "", null);
		case "changepassword": {
			String password = f.getOrDefault("new_password", "");
			if (password.isEmpty())
				return reply(function, false, "", message("The password cannot be blank."));
			account.password = password;
			return reply(function, true, "", message("Your password has been changed."));
		}
		case "changeemail": {
			String email = f.getOrDefault("email", ""), problem = emailProblem(email, account);
			if (problem != null)
				return reply(function, false, "", message(problem));
			account.email = email;
			return reply(function, true, "", message("Your email has been changed to " + email + "."));
		}
		case "listdevices": {
			StringBuilder devices = new StringBuilder("<devices>");
			for (Device d : account.devices)
				devices.append(device(d));
			return reply(function, true, devices.append("</devices>").toString(), null);
		}
		case "adddevice": {
			String uuid = f.getOrDefault("device_uuid", "");
			if (uuid.isEmpty())
				return reply(function, false, "", message("The device has no identifier."));
			for (Device d : account.devices)
				if (d.uuid.equals(uuid))
					return reply(function, true, device(d), null);
			if (account.devices.size() >= CAPACITY)
				return reply(function, false, el("capacity", "" + CAPACITY), null);
			Device d = new Device();
			d.id = nextDeviceId++;
			d.uuid = uuid;
			d.description = f.getOrDefault("description", "");
			account.devices.add(d);
			return reply(function, true, device(d), null);
		}
		case "removedevice":
			for (Device d : account.devices)
				if (("" + d.id).equals(f.get("device_id"))) {
					account.devices.remove(d);
					return reply(function, true, el("device_id", "" + d.id), null);
				}
			return reply(function, false, "", message("That device is not on your account."));
		case "listpurchases":
			return reply(function, true, "<purchases/>", null);
		case "validatepurchase":
		case "validateslidemepurchase":
		case "addpurchase":
			return reply(function, false, "", message("This server can't validate or record purchases."));
		case "redeemcoupon":
			return reply(function, false, "", message("The coupon " + f.getOrDefault("coupon", "") + " can't be redeemed."));
		default:
			return reply(function, false, "", message("Unknown function"));
		}
	}

	private static void details(Account account, Map<String, String> f) {
		account.name = f.getOrDefault("name", "");
		account.company = f.getOrDefault("company", "");
		account.address = f.getOrDefault("address", "");
		account.phone = f.getOrDefault("phone", "");
		account.optin = "1".equals(f.get("optin")) ? "1" : "0";
	}

	/** Null for a usable address that no other account holds, else why not. */
	private String emailProblem(String email, Account self) {
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}"))
			return "The email " + email + " is not a valid address.";
		for (Account a : accounts.values())
			if (a != self && a.email.equalsIgnoreCase(email))
				return "The email " + email + " is already used by another account.";
		return null;
	}

	private static String device(Device d) {
		return "<device>" + el("id", "" + d.id) + el("uuid", d.uuid) + el("description", d.description) + "</device>";
	}

	/** One compact reply: always ResponseData, then the messages or actions. */
	private static String reply(String function, boolean success, String data, String rest) {
		return "<PPE ApiResponse=\"" + esc(function) + "\" Result=\"" + (success ? "Success" : "Failure") + "\">"
				+ (data.isEmpty() ? "<ResponseData/>" : "<ResponseData>" + data + "</ResponseData>") + (rest == null ? "" : rest) + "</PPE>";
	}

	private static String message(String text) {
		return "<UserMessage Message=\"" + esc(text) + "\"/>";
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
				.replace("\n", "&#10;").replace("\r", "");
	}
}
