package com.pelrino.quicklink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.telnero.DashCommand.AppTest;
import com.telnero.DashCommand.DataLogRecordActivity;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import servers.PartnerServer;

/** Partner screens against the partner server stand-in in-process: fresh server (same port) and client per test. */
@RunWith(PartnerTest.Runner.class)
public abstract class PartnerTest extends AppTest {

	/** Takes org.apache.http from the class path (httpclient first), not android-all's misfit copies. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	static final String ANN = "ann@example.com", BOB = "bob@example.com";
	static final String F150 = "1FTFW1ET5DFC10312", CAMRY = "4T1BF1FK5CU123456";
	static PartnerServer server;
	static int port;

	@Before
	public void startPartnerServer() throws Exception {
		if (server != null)
			server.https.stop(0);
		server = PartnerServer.start(port);
		port = server.port();
		System.setProperty("innova.server", server.url());
		forgetPartnerClient();
		server.addUser(ANN, "ann-pw", "Ann", "Lee", "90210");
		server.addUser(BOB, "bob-pw", "Bob", "Ray", "10001");
	}

	/** The client is one per process: its login must not reach later tests, partner or not. */
	@After
	public void forgetPartnerClient() throws Exception {
		java.lang.reflect.Field client = InnovaAccountClient.class.getDeclaredField("s_sharedInstance");
		client.setAccessible(true);
		client.set(null, null);
	}

	/** Taps the hub's row and builds the screen it starts. */
	<T extends Activity> ActivityController<T> fromHub(String row, Class<T> screen) {
		if (main == null)
			start();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), row);
		return following(main, screen);
	}

	/** The partner account the app keeps after a login; the client logs in with it by itself. */
	static void signedIn(String email, String password) {
		MainActivity.JniCall(601, new Object[]{email, password});
	}

	void startSignedIn() {
		start();
		signedIn(ANN, "ann-pw");
	}

	/** Taps the row of the screen's list with this label. */
	static void tap(Activity screen, String label) {
		tapRow(screen, (ListView)screen.findViewById(R.id.list), label);
	}

	/** A vehicle in the app's own store. */
	static int localVehicle(String year, String make, String model, String engine, String vin) {
		int key = (Integer)MainActivity.JniCall(101, new Object[]{year, make, model, engine});
		MainActivity.SetVehicleVIN(key, vin);
		return key;
	}

	/** A vehicle registered on the partner server as the report flow does; returns its partner id. */
	static String serverVehicle(String vin, String year, String make, String model, String engine) {
		InnovaAccountClient client = InnovaAccountClient.sharedInstance();
		InnovaAccountClient.Innova_ParamsVehicleInfo params = client.new Innova_ParamsVehicleInfo();
		params.VIN = vin;
		params.year = year;
		params.make = make;
		params.model = model;
		params.engineType = engine;
		params.transmissionType = "Automatic";
		final String[] id = {null};
		client.setDelegate(new InnovaAccountClient.InnovaAccountClientDelegate() {
			public void innovaServerDidRespond(int function, int code, JSONObject response, JSONArray array) {
				id[0] = function == 9 ? response.optString("Id") : id[0];
			}
			public void innovaServerDidError(int function) {}
		});
		client.callRegisterNewVehicle(params);
		idle();
		client.setDelegate(null);
		return id[0];
	}

	/** Records a log in the dashboard (Data logging) for this vehicle, then comes back to the hub. */
	void recordAndLeaveDashboard(int vehicleKey) {
		MainActivity.JniCall(100, new Object[]{vehicleKey});
		DataLogRecordActivity dashboard = fromHub("Data logging", DataLogRecordActivity.class).get();
		dashboard.toggleLoggingState();
		dashboard.toggleLoggingState();
		hub.pause().resume();
		idle();
	}

	/** The partner hub of a vehicle, as leaving the dashboard after its recording opens it. */
	ActivityController<InnovaVehicleActivity> vehicleHub(int vehicleKey) {
		recordAndLeaveDashboard(vehicleKey);
		shadowOf(main).getNextStartedActivity();
		ActivityController<InnovaVehicleActivity> vehicle = following(main, InnovaVehicleActivity.class);
		shadowOf(main).clearNextStartedActivities();
		return vehicle;
	}

	/** Calls a method of the page on a thread of its own, as the web view's bridge does. */
	static void fromBridge(Runnable call) throws InterruptedException {
		Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		bridge.start();
		bridge.join();
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
		idle();
	}

	/** Every method the page's buttons call (Activity.name in its script) is open to the page. */
	static void assertBridged(Activity screen) {
		Matcher calls = Pattern.compile("Activity\\.(\\w+)\\(").matcher(page(screen));
		int n = 0;
		while (calls.find())
			for (Method m : screen.getClass().getMethods())
				if (m.getName().equals(calls.group(1))) {
					n++;
					assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
				}
		assertTrue(n > 0);
	}

	/** The messages of the alert dialogs shown so far, oldest first. */
	static List<String> messages() {
		List<String> texts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && shadowOf((AlertDialog)d).getMessage() != null)
				texts.add(shadowOf((AlertDialog)d).getMessage().toString());
		return texts;
	}

	static String lastMessage() {
		List<String> texts = messages();
		return texts.isEmpty() ? null : texts.get(texts.size() - 1);
	}

	/** Taps a button of the newest alert dialog. */
	static void press(int which) {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	/** The page the screen's WebView shows. */
	static String page(Activity screen) {
		return shadowOf((WebView)screen.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}
}
