/*
 * Drives the Diagnostics screens through Robolectric and checks what each screen and dialog shows
 * by turning views into plain text. texts turns a view tree into one string, rows does this for
 * every adapter row, and dialogText does it for the showing dialog, so each assertion compares
 * strings such as "Error|...|OK|". openDiagnostics sets the licence and the connection before the
 * hub opens the screen, and open goes one screen deeper from its list. Every click is followed by
 * idle() so that posted work has run before anything is read.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Diagnostics from the hub: read codes, the codes and monitors screens, clear codes, the evaluation check. */
public class DiagnosticsTest extends AppTest {

	/**
	 * Text that every evaluation dialog carries after its "Evaluation Mode" title; the clear-codes
	 * variant puts MUST_PURCHASE and a blank line before it.
	 */
	private static final String EVAL = "You are using DashLink in evaluation mode.";
	private static final String MUST_PURCHASE = "You must purchase DashCommand to clear the codes.";

	/**
	 * Walks the tree depth-first. A visible TextView with text gives its text plus "|", and an
	 * ImageView with a drawable gives that drawable's resource entry name in brackets. A group
	 * joins its children's results, and anything else gives nothing. A row with two labels and an
	 * icon reads "Engine Codes|3 stored codes found|[attention_red]". Buttons are TextViews, so
	 * dialog buttons appear as "OK|".
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return v.getVisibility() == View.VISIBLE && ((TextView)v).length() > 0 ? ((TextView)v).getText() + "|" : "";
		if (v instanceof ImageView && ((ImageView)v).getDrawable() != null)
			return "[" + v.getResources().getResourceEntryName(shadowOf(((ImageView)v).getDrawable()).getCreatedFromResId()) + "]";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				s += texts(((ViewGroup)v).getChildAt(i));
		return s;
	}

	/** Every row of the screen's list, its visible texts joined. */
	private static List<String> rows(PPE_Activity screen) {
		// Each row view is built fresh from the adapter with no view to reuse, so rows that would
		// lie off screen are read too. An empty adapter gives an empty list, which the
		// not-connected test relies on.
		ListView list = (ListView)screen.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The dialog in front, or null. */
	private static AlertDialog dialog() {
		// The latest dialog can be one that has already closed, hence the isShowing check; the
		// cast expects every dialog here to be an AlertDialog.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog)d : null;
	}

	private static String dialogText() {
		// Needs a showing dialog; with none, dialog() is null and this throws.
		return texts(dialog().getWindow().getDecorView());
	}

	private static void press(int button) {
		// Clicks the showing dialog's button, then idles so whatever the click posts has run
		// before the next read.
		dialog().getButton(button).performClick();
		idle();
	}

	private static void tap(PPE_Activity screen, int button) {
		screen.findViewById(button).performClick();
		idle();
	}

	/** Opens Diagnostics from the hub; only a test sets the licence to paid. */
	private DiagnosticsActivity openDiagnostics(boolean connected, boolean paid) {
		start();
		// Licensing comes before the connection flag and before the screen opens, so Diagnostics
		// sees the paid state from its first read; paid runs show no evaluation dialog.
		if (paid) {
			MainActivity.JniCall(64, new Object[]{"Generic", "", 0L});
			main.SetIsDashCommandPurchased();
		}
		// The connected flag goes straight into the demo-mode setting; only with it on are there
		// codes to read or clear.
		MainActivity.Settings_SetEnableDemoMode(connected);
		return openFromHub("Diagnostics", DiagnosticsActivity.class);
	}

	private <T extends PPE_Activity> T open(DiagnosticsActivity diagnostics, String row, Class<T> screen) {
		// Taps the Diagnostics row whose text matches and returns the screen it started, cast to
		// the given class.
		tapRow(diagnostics, (ListView)diagnostics.findViewById(R.id.list), row);
		return next(diagnostics, screen);
	}

	@Test
	public void openingDiagnosticsReadsTheCodesAndShowsTheEvaluationMessage() {
		// Connected and unpaid, opening reads the codes at once. The first row counts each kind of
		// code with a red icon, while the monitors row only asks for a purchase.
		DiagnosticsActivity diagnostics = openDiagnostics(true, false);
		assertEquals(Arrays.asList("Engine Codes|3 stored codes found|2 pending codes found|2 permanent codes found|[attention_red]",
				"Readiness Monitors|Purchase DashCommand to view Readiness Monitors|[attention_red]"), rows(diagnostics));
		assertTrue(dialogText(), dialogText().startsWith("Evaluation Mode|" + EVAL));
	}

	@Test
	public void notConnectedReadsNothingAndSaysSo() {
		// Not connected, the list stays empty after the evaluation dialog closes, and
		// footer_button1 (read) gives an error instead of rows.
		DiagnosticsActivity diagnostics = openDiagnostics(false, false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows(diagnostics).isEmpty());
		tap(diagnostics, R.id.footer_button1);
		assertEquals("Error|You must be connected to the vehicle to read the codes.|OK|", dialogText());
		assertTrue(rows(diagnostics).isEmpty());
	}

	@Test
	public void engineCodesListsEachCodeAndSaysWhenAListIsEmpty() {
		// Emptying the pending list before the screen opens makes that section show its empty-list
		// row, while the other two sections list one row per code under a header row.
		NativeEngineVehicles.pendingCodes.clear();
		EngineCodesActivity codes = open(openDiagnostics(true, false), "Engine Codes", EngineCodesActivity.class);
		assertEquals(Arrays.asList("Stored codes|", "P0301|Cylinder 1 Misfire Detected|",
				"P0420|Catalyst System Efficiency Below Threshold (Bank 1)|",
				"P0442|Evaporative Emission System Leak Detected (Small Leak)|",
				"Pending codes|", "No pending codes found.|",
				"Permanent codes|", "P0301|Cylinder 1 Misfire Detected|",
				"P0420|Catalyst System Efficiency Below Threshold (Bank 1)|"), rows(codes));
	}

	@Test
	public void unpaidReadinessMonitorsShowOnlyThePurchaseRow() {
		ReadinessMonitorsActivity monitors = open(openDiagnostics(true, false), "Readiness Monitors", ReadinessMonitorsActivity.class);
		assertEquals(Arrays.asList("Purchase DashCommand to view Readiness Monitors|"), rows(monitors));
	}

	@Test
	public void unpaidClearShowsTheEvaluationMessageOnEachScreenAndTheCodesStay() {
		DiagnosticsActivity diagnostics = openDiagnostics(true, false);
		// The evaluation dialog is closed first so the summary and each screen's rows are read
		// with no dialog in front.
		press(AlertDialog.BUTTON_POSITIVE);
		List<String> summary = rows(diagnostics);
		// Both deeper screens are opened from Diagnostics, so the loop tries the clear button on
		// all three screens in turn.
		PPE_Activity[] screens = {diagnostics, open(diagnostics, "Engine Codes", EngineCodesActivity.class),
				open(diagnostics, "Readiness Monitors", ReadinessMonitorsActivity.class)};
		for (PPE_Activity screen : screens) {
			List<String> before = rows(screen);
			tap(screen, R.id.footer_button2);
			// Unpaid, footer_button2 (clear) shows the evaluation dialog with the purchase notice
			// in front, and OK leaves the rows as they were.
			assertTrue(dialogText(), dialogText().startsWith("Evaluation Mode|" + MUST_PURCHASE + "\n\n" + EVAL));
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(before, rows(screen));
		}
		// A fresh read after the attempts gives the same summary, and the stored list still holds
		// its three codes.
		tap(diagnostics, R.id.footer_button1);
		assertEquals(summary, rows(diagnostics));
		assertEquals(3, NativeEngineVehicles.storedCodes.size());
	}

	@Test
	public void paidDiagnosticsShowsTheMonitorsAndAClearEmptiesTheCodesAndReadsAgain() {
		DiagnosticsActivity diagnostics = openDiagnostics(true, true);
		// Paid, no evaluation dialog appears, and the monitors row counts 6 complete and 3
		// incomplete.
		assertEquals(null, dialog());
		assertEquals("Readiness Monitors|6 complete|3 incomplete|[attention_red]", rows(diagnostics).get(1));

		tap(diagnostics, R.id.footer_button2);
		// The confirmation flattens in order: alert icon, title, warning text, then Cancel and OK.
		assertEquals("[ic_dialog_alert]Clear Codes|" + diagnostics.getString(R.string.clear_codes_warning) + "|Cancel|OK|", dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Success|Codes cleared successfully!|OK|", dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		// After OK and closing the success dialog, the summary shows 0 for all three counts with a
		// green icon, and all 9 monitors (6 + 3 before) are incomplete.
		assertEquals(Arrays.asList("Engine Codes|0 stored codes found|0 pending codes found|0 permanent codes found|[checkmark_green]",
				"Readiness Monitors|0 complete|9 incomplete|[attention_red]"), rows(diagnostics));
	}

	@Test
	public void paidReadinessMonitorsShowEachMonitorAndAClearReadsThemAgain() {
		ReadinessMonitorsActivity monitors = open(openDiagnostics(true, true), "Readiness Monitors", ReadinessMonitorsActivity.class);
		// Icon names for complete, unsupported and incomplete, matching the legend rows at the
		// end.
		String g = "[checkmark_green]", y = "[pending_yellow]", r = "[attention_red]";
		// Twelve monitor rows, each with its state icon, followed by four legend rows.
		assertEquals(Arrays.asList("Misfire monitoring|" + g, "Fuel system monitoring|" + g, "Comprehensive component|" + g,
				"Reserved monitoring|" + y, "Catalyst monitoring|" + r, "Heated catalyst|" + g, "Evaporative system|" + r,
				"Secondary air system|" + y, "AC system refrigerant|" + y, "Oxygen sensor|" + g, "Oxygen sensor heat|" + r,
				"EGR system monitoring|" + g, "Legend|", "Complete|" + g, "Incomplete|" + r, "Unsupported|" + y), rows(monitors));

		tap(monitors, R.id.footer_button2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Success|Codes cleared successfully!|OK|", dialogText());
		// The rows are read while the success dialog is still open. None of the twelve monitors is
		// complete any more, and the one at index 10, incomplete before, stays so.
		assertFalse(rows(monitors).subList(0, 12).toString().contains(g));
		assertEquals("Oxygen sensor heat|" + r, rows(monitors).get(10));
	}

	@Test
	public void paidClearFromEngineCodesChecksTheConnectionWhenOkIsPressed() {
		EngineCodesActivity codes = open(openDiagnostics(true, true), "Engine Codes", EngineCodesActivity.class);
		List<String> before = rows(codes);

		tap(codes, R.id.footer_button2);
		// Demo mode goes off after the confirmation is already open, so the error shows that the
		// connection is checked when OK is pressed, not when clear is tapped.
		MainActivity.Settings_SetEnableDemoMode(false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error|You must be connected to the vehicle to clear the codes.|OK|", dialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(before, rows(codes));

		MainActivity.Settings_SetEnableDemoMode(true);
		tap(codes, R.id.footer_button2);
		// Cancel leaves the codes alone; OK with the connection back clears them, and each section
		// shows its empty-list row.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, rows(codes));
		tap(codes, R.id.footer_button2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Success|Codes cleared successfully!|OK|", dialogText());
		assertEquals(Arrays.asList("Stored codes|", "No stored codes found.|", "Pending codes|", "No pending codes found.|",
				"Permanent codes|", "No permanent codes found.|"), rows(codes));
	}
}
