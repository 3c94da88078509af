/*
 * Robolectric tests for the settings screens that choose PIDs: persistent PIDs, PID scripts, the
 * GPS track colour PID, the automatic logging PID, the alarm PID, and the PID picker's search,
 * sorting and licence prompt. Each test opens Settings and moves between screens with next() and
 * back() from SettingsScreens, then checks the rows a list shows with assertRow, rowLabels and
 * checked.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsPidsTest extends SettingsScreens {

	@Test
	public void persistentPidsAreSwitchedOnAddedAndDeleted() {
		Settings s = settings();
		assertRow(list(s), "Persistent PIDs", "Off");
		tapRow(s, list(s), "Persistent PIDs");
		PersistentPIDsActivity p = next(s, PersistentPIDsActivity.class);
		((CheckBox)p.findViewById(R.id.label_checkbox_check)).performClick();
		assertEquals(View.VISIBLE, list(p).getVisibility());
		p.findViewById(R.id.persistent_pids_button_add).performClick();
		AddPidActivity picker = next(p, AddPidActivity.class);
		pick(picker, "SAE.RPM");
		pick(picker, "SAE.VSS");
		picker.onBackPressed();
		back(p, picker);
		// The first row is always the prompt row, followed by the picked PIDs in order.
		assertEquals(Arrays.asList("Choose the PIDs to monitor...", "SAE.RPM", "SAE.VSS"), rowLabels(list(p)));

		Button delete = (Button)p.findViewById(R.id.persistent_pids_button_delete);
		delete.performClick();
		idle();
		// Delete with nothing selected only shows a message.
		assertEquals("Please select a pid to delete", message());
		tapRow(p, list(p), "SAE.RPM");
		// Selecting a row puts the count of selected PIDs in the Delete button's label.
		assertEquals("Delete PIDs (1)", delete.getText().toString());
		delete.performClick();
		idle();
		assertEquals("Are you sure?", message());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE); // OK
		assertEquals(Arrays.asList("Choose the PIDs to monitor...", "SAE.VSS"), rowLabels(list(p)));
		back(s, p);
		assertRow(list(s), "Persistent PIDs", "On");
	}

	@Test
	public void pidScriptIsAddedFromAUrlAndDeleted() throws Exception {
		// A small script file in the cache lets the add step read it through a file URI.
		File script = new File(RuntimeEnvironment.getApplication().getCacheDir(), "FordEnhanced.xml");
		try (FileOutputStream out = new FileOutputStream(script)) {
			out.write("<pids/>".getBytes());
		}
		Settings s = settings();
		tapRow(s, list(s), "Manage PID scripts");
		ManagePidScriptsActivity m = next(s, ManagePidScriptsActivity.class);
		m.findViewById(R.id.manage_pid_scripts_button_add).performClick();
		AddPidScriptsActivity add = next(m, AddPidScriptsActivity.class);
		for (String url : new String[]{script.toURI() + ".missing", script.toURI().toString()}) {
			((EditText)add.findViewById(R.id.edit_text)).setText(url);
			add.findViewById(R.id.add_pid_scripts_button).performClick();
			idle();
		}
		// Only the missing URL fails; the message read after the second add is still the failure
		// message from the first.
		assertTrue(message().startsWith("Unable to download the PID script"));
		add.finish();
		back(m, add);
		// The row is named after the file without its .xml extension.
		assertEquals(Collections.singletonList("FordEnhanced"), rowLabels(list(m)));

		tapRow(m, list(m), "FordEnhanced");
		m.findViewById(R.id.manage_pid_scripts_button_delete).performClick();
		idle();
		press(dialog(), DialogInterface.BUTTON_NEGATIVE); // OK
		assertEquals("scripts deleted", message());
		assertEquals(0, list(m).getAdapter().getCount());
	}

	@Test
	public void gpsTrackPidUnitsValuesAndColors() {
		Settings s = settings();
		tapRow(s, list(s), "GPS Track Color PID");
		SettingsGpsEditPidActivity g = next(s, SettingsGpsEditPidActivity.class);
		tapRow(g, list(g), ""); // the empty name row
		AddPidActivity picker = next(g, AddPidActivity.class);
		pick(picker, "SAE.VSS"); // this picker takes one PID and returns at once
		back(g, picker);
		assertTrue(checked(list(g), "Enable custom GPS track colors"));
		tapRow(g, list(g), "mph");
		choose("km/h");
		assertTrue(rowLabels(list(g)).contains("km/h"));

		for (String typed : new String[]{"35", "abc"}) {
			tapRow(g, list(g), "Low Value");
			enter(typed, DialogInterface.BUTTON_POSITIVE);
		}
		// "abc" is not a number, so Low Value keeps 35.0.
		assertRow(list(g), "Low Value", "35.0");

		for (int ok = 1; ok >= 0; ok--) {
			tapRow(g, list(g), "High Color");
			ColorPickerActivity colors = next(g, ColorPickerActivity.class);
			((EditText)colors.findViewById(R.id.edittext_red)).setText("" + (200 + ok));
			colors.findViewById(ok == 1 ? R.id.button_ok : R.id.button_cancel).performClick();
			back(g, colors);
			// Only the pass with OK stores a colour: red 201 is 0xC9, which gives 0xFFC90000, and
			// the cancelled pass that typed 200 leaves it unchanged.
			assertEquals(0xFFC90000, ((ColorDrawable)row(list(g), "High Color").findViewById(R.id.image).getBackground()).getColor());
		}
		back(s, g);
		assertRow(list(s), "GPS Track Color PID", "SAE.VSS");
	}

	@Test
	public void automaticLoggingPidAndCondition() {
		Settings s = settings();
		tapRow(s, list(s), "Automatic Logging PID");
		SettingsAutoLoggingEditPidActivity a = next(s, SettingsAutoLoggingEditPidActivity.class);
		tapRow(a, list(a), "");
		AddPidActivity picker = next(a, AddPidActivity.class);
		pick(picker, "SAE.RPM");
		back(a, picker);
		assertTrue(checked(list(a), "Enable display"));
		tapRow(a, list(a), ">");
		choose("Greater than or equal to ( >= )");
		for (String typed : new String[]{"3000", "x"}) {
			// The first pass taps the row still showing 0.0; the second taps the row now showing
			// 3000.0, and "x" leaves it as it is.
			tapRow(a, list(a), typed.equals("x") ? "3000.0" : "0.0");
			enter(typed, DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(rowLabels(list(a)).contains("(rpm) >= 3000.0"));
		back(s, a);
		assertRow(list(s), "Automatic Logging PID", "SAE.RPM");
	}

	@Test
	public void alarmPidUnitsAndCondition() {
		Settings s = settings();
		tapRow(s, list(s), "Alarm PID");
		SettingsAlarmEditPidActivity a = next(s, SettingsAlarmEditPidActivity.class);
		tapRow(a, list(a), "");
		AddPidActivity picker = next(a, AddPidActivity.class);
		pick(picker, "SAE.ECT");
		back(a, picker);
		assertTrue(checked(list(a), "Enable display"));
		tapRow(a, list(a), "\u00b0F");
		choose("\u00b0C");
		tapRow(a, list(a), ">");
		choose("Less than ( < )");
		tapRow(a, list(a), "0.0");
		enter("110", DialogInterface.BUTTON_POSITIVE);
		assertTrue(rowLabels(list(a)).contains("(\u00b0C) < 110.0"));
		back(s, a);
		assertRow(list(s), "Alarm PID", "SAE.ECT");

		tapRow(s, list(s), "Alarm PID");
		a = next(s, SettingsAlarmEditPidActivity.class);
		// Turning the display off clears the alarm PID, so Settings shows an empty value.
		tapRow(a, list(a), "Enable display");
		back(s, a);
		assertRow(list(s), "Alarm PID", "");
	}

	@Test
	public void pickerSearchesSortsAndShowsAllPids() {
		AddPidActivity picker = persistentPicker(settings());
		// PIDs are grouped by category, and within each group they are sorted.
		assertEquals(Arrays.asList("Calculated: CALC.FUEL_ECONOMY", "Engine: SAE.ECT SAE.IAT SAE.LOAD_PCT SAE.MAF SAE.MAP SAE.RPM",
				"Fuel: SAE.FRP SAE.FUELSYS1 SAE.LONGFT1 SAE.LONGFT2 SAE.SHRTFT1 SAE.SHRTFT2", "Status: SAE.DTCFRZF SAE.MIL",
				"Vehicle: SAE.VSS"), pids(picker));
		EditText search = (EditText)picker.findViewById(R.id.search_text);
		search.setText("Coolant");
		// The search matches SAE.ECT, whose row shows an empty group label.
		assertEquals(Collections.singletonList(": SAE.ECT"), pids(picker));
		search.setText("");
		shadowOf(picker).clickMenuItem(R.id.menu_show_pids);
		shadowOf(picker).clickMenuItem(R.id.menu_sort_pids);
		press(dialog(), DialogInterface.BUTTON_NEUTRAL); // Manufacturer
		assertEquals(Arrays.asList("FCA: FCA.TRANS_TEMP", "Ford: FORD.OIL_TEMP", "GM: GM.KNOCK_RETARD"), pids(picker).subList(0, 3));
		// Sorting by manufacturer puts the manufacturer groups before the generic SAE group.
		assertTrue(pids(picker).get(3).startsWith("Generic: SAE."));
	}

	@Test
	public void lockedPidIsRefusedUntilLicensed() {
		Settings s = settings();
		AddPidActivity picker = persistentPicker(s);
		shadowOf(picker).clickMenuItem(R.id.menu_show_pids);
		for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			pick(picker, "FCA.TRANS_TEMP"); // asked on each tap
			assertTrue(dialog().isShowing());
			assertEquals("FCA.TRANS_TEMP is not licensed. Would you like to purchase this PID?", message());
			press(dialog(), answer);
		}
		// Answering yes starts the account screen from the hub activity.
		assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		picker.onBackPressed();
		// A refused PID is never selected, so the result carries an empty array.
		assertEquals(0, shadowOf(picker).getResultIntent().getStringArrayExtra("selectedPids").length);

		// After this engine call the same PID is accepted without a prompt.
		MainActivity.JniCall(64, new Object[]{"FCA", "", 0L});
		picker = persistentPicker(s);
		shadowOf(picker).clickMenuItem(R.id.menu_show_pids);
		pick(picker, "FCA.TRANS_TEMP");
		picker.onBackPressed();
		assertEquals("FCA.TRANS_TEMP", shadowOf(picker).getResultIntent().getStringArrayExtra("selectedPids")[0]);
	}
}
