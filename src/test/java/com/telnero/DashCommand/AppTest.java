package com.telnero.DashCommand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: a fresh engine for each test, the app started from MainActivity, and the
 * screens it opens followed as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final String LABEL_TYPE = System.getProperty("privatelabel.type");

	protected MainActivity main;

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

	/** Starts the app as the launcher does. */
	protected MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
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
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("expected " + screen.getSimpleName() + " but started " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller.get();
	}

	/** The hub's row opens its screen. */
	protected <T extends Activity> T openFromHub(String row, Class<T> screen) {
		if (main == null)
			start();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), row);
		return next(main, screen);
	}
}
