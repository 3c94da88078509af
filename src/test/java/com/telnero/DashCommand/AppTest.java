package com.telnero.DashCommand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests: a fresh engine for each test, the app started from MainActivity, and the
 * screens it opens followed as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final String LABEL_TYPE = System.getProperty("privatelabel.type");

	protected MainActivity main;
	/** The hub's controller, to play coming back to it. */
	protected ActivityController<MainActivity> hub;
	/** The account server stand-in's base URL, once a test has started it. */
	protected String accountUrl;
	private HttpsServer accountServer;

	static {
		// The app trusts the stand-in servers' certificate only through the trust store, which the
		// JVM reads at its first HTTPS connection and keeps, so it is set before any test runs.
		try {
			System.setProperty("javax.net.ssl.trustStore", servers.Tls.trustStore().getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetEngine() {
		// The label type the run was started with (the start example takes it from the command line).
		if (LABEL_TYPE == null)
			System.clearProperty("privatelabel.type");
		else
			System.setProperty("privatelabel.type", LABEL_TYPE);
		NativeEngine.settings.clear();
		NativeEngine.licences.clear();
		NativeEngine.clearConsole();
		NativeEngine.techLog.setLength(0);
		NativeEngine.sequentialWritingPath = null;
		NativeEngineVehicles.vehicles.clear();
		NativeEngineVehicles.currentKey = -1;
		NativeEngineVehicles.photos.clear();
		NativeEnginePids.validated.clear();
		NativeEngineVehicles.resetCodes();
		NativeEngineLogging.loggedPids.clear();
		NativeEngineLogging.mandatoryPids.clear();
		NativeEngineLogging.logs.clear();
		NativeEngineLogging.loggingState = 1;
		NativeEngineLogging.reset();
		NativeEnginePids.scripts.clear();
		NativeEngineGauges.gauges.clear();
		NativeEngineGauges.shown.clear();
		System.clearProperty("dashboard.library");
		NativeEngineDashboards.current = NativeEngineDashboards.defaultSkins()[0];
		NativeEngineDashboards.counts.clear();
		NativeEnginePorts.obdPort = null;
		NativeEnginePorts.auxPort = null;
		NativeEnginePorts.status = "";
		NativeEnginePorts.opening.set(0);
		MainActivity.currentActivity = null;
		com.android.billingclient.api.BillingClient.purchases.clear();
		com.android.billingclient.api.BillingClient.skuDetails.clear();
		// FileProvider keeps the roots it read, with the first test's data directory, across tests.
		((java.util.Map<?, ?>)org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
	}

	@After
	public void stopAccountServer() {
		if (accountServer != null)
			accountServer.stop(0);
		System.clearProperty("account.server");
	}

	/** Starts the account server stand-in on a free port and points the app at it. */
	protected void startAccountServer() throws Exception {
		accountServer = servers.AccountServer.start(0);
		accountUrl = "https://127.0.0.1:" + accountServer.getAddress().getPort() + "/";
		System.setProperty("account.server", accountUrl);
	}

	/** Sends a form to the account server as another phone would; returns its reply. */
	protected String post(String form) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection)new URL(accountUrl + "api.php").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Starts the app as the launcher does. */
	protected MainActivity start() {
		hub = Robolectric.buildActivity(MainActivity.class).setup();
		main = hub.get();
		idle();
		return main;
	}

	/** Starts the partner-maps variant (label type 4), which opens its getting-started screen first. */
	protected RandMcNallyGettingStarted startLabel4() {
		System.setProperty("privatelabel.type", "4");
		start();
		return next(main, RandMcNallyGettingStarted.class);
	}

	/**
	 * Runs what is due on the main looper and lets 3 s of posted time pass, while the app's own
	 * worker threads (requests, photos, e-mail) finish.
	 */
	protected static void idle() {
		awaitAppThreads();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		awaitAppThreads();
	}

	private static void awaitAppThreads() {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				String name = t.getClass().getName();
				running |= t.isAlive() && (name.startsWith("com.telnero.") || name.startsWith("com.pelrino."))
						&& !name.endsWith("WorkerService$WorkerThread");
			}
			// A thread that ended after the idle may have posted its result: that runs first.
			if (!running && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("an app thread did not finish");
	}

	/** Taps the row of a list with this label. */
	protected static void tapRow(Activity screen, ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(rowLabel(list, i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + rowLabels(list));
	}

	protected static String rowLabel(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return row instanceof TextView ? ((TextView)row).getText().toString() : firstText(row);
	}

	private static String firstText(View v) {
		if (v instanceof TextView)
			return ((TextView)v).getText().toString();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
				String s = firstText(((android.view.ViewGroup)v).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}

	protected static List<String> rowLabels(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(rowLabel(list, i));
		return labels;
	}

	/** Opens the screen the last tap started, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		return following(from, screen).get();
	}

	/** Opens the screen the last tap started, keeping its controller. */
	protected static <T extends Activity> ActivityController<T> following(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("expected " + screen.getSimpleName() + " but started " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	/** Hands a finished screen's result to the screen that started it, which comes back in front. */
	protected static void returnTo(ActivityController<? extends Activity> caller, Activity finished) {
		if (!finished.isFinishing())
			throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
		shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		caller.pause().resume();
		idle();
	}

	/** The screen comes back to the front, as after Back from a screen it opened. */
	protected static void back(Activity screen) {
		back(screen, null);
	}

	/** The screen in front is left; the one below gets its result, if it finished with one, and comes back to the front. */
	protected static void back(Activity below, Activity screen) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(below);
		if (screen != null && screen.isFinishing() && shadowOf(screen).getResultIntent() != null)
			shadowOf(below).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		system.callActivityOnResume(below);
		idle();
	}

	/** The first list of the screen. */
	protected static ListView list(Activity screen) {
		return find(screen.getWindow().getDecorView(), ListView.class);
	}

	protected static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int field, String text) {
		((EditText)screen.findViewById(field)).setText(text);
	}

	protected static String message(Dialog dialog) {
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}

	protected static void press(Dialog dialog, int button) {
		((AlertDialog)dialog).getButton(button).performClick();
		idle();
	}

	/** Types into the latest dialog's field and presses its button. */
	protected static void enter(String text, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		press(dialog, button);
	}

	/** Taps the PID's row in the picker (expanding its group). */
	protected static void pick(AddPidActivity picker, String pid) {
		ExpandableListView list = (ExpandableListView)picker.findViewById(R.id.list);
		PidInfoAdapter adapter = (PidInfoAdapter)list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View child = adapter.getChildView(g, c, false, null, list);
				if (((TextView)child.findViewById(R.id.label_text)).getText().toString().startsWith(pid + " ")) {
					list.expandGroup(g);
					list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					idle();
					return;
				}
			}
		throw new AssertionError("no PID " + pid);
	}

	/** The first view of that type in the tree. */
	protected static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			V found = find(((ViewGroup)v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The hub's row opens its screen. */
	protected <T extends Activity> T openFromHub(String row, Class<T> screen) {
		if (main == null)
			start();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), row);
		return next(main, screen);
	}
}
