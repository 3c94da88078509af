/*
 * Starts the app and checks that the hub lists its ten screens in this order and that start sets
 * up the account API and the app bridge. It then checks that the hub's Settings row opens a
 * Settings screen that lists the demo mode row.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void hubListsTheScreensAndOpensSettings() {
		start();
		ListView hub = (ListView)main.findViewById(R.id.settings_list_view);
		assertEquals(Arrays.asList("Quick gauges", "Diagnostics", "Data logging", "Vehicles", "Settings", "Account",
				"Console", "Partner account", "Diagnostic report", "My Garage"), rowLabels(hub));
		assertNotNull(MainActivity.s_accountCallApi);
		assertNotNull(main.getInnovaAppBridge());

		Settings settings = openFromHub("Settings", Settings.class);
		assertTrue(rowLabels((ListView)settings.findViewById(R.id.settings_list_view)).contains("Enable demo mode"));
	}
}
