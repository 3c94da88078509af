/*
 * Helpers shared by the settings tests. settings() opens the Settings screen from the hub, and the
 * static readers pull text out of list rows and dialogs. row() finds a row by its label and has
 * the adapter build a new view for it, which texts(), value() and checked() then search. Every
 * read therefore reflects the adapter's current data rather than the views on screen. choose() and
 * message() work on the latest dialog, and persistentPicker() and pids() reach and read the PID
 * picker.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Follows the Settings screen and the screens it opens, reading what their rows show. */
abstract class SettingsScreens extends AppTest {

	Settings settings() {
		return openFromHub("Settings", Settings.class);
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text in layout order. Compound
	 * buttons are skipped because check boxes and radio buttons are TextViews too. Their text
	 * would shift the label and value positions that value() depends on.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView && !(v instanceof CompoundButton))
			out.add(((TextView)v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				texts(((ViewGroup)v).getChildAt(i), out);
	}

	/**
	 * Compares the label with rowLabel at each adapter position and builds a new view at the first
	 * match, so a duplicate label further down is never reached.
	 */
	static View row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(rowLabel(list, i)))
				return list.getAdapter().getView(i, null, list);
		// Listing every label in the failure shows a misspelled label directly in the test report.
		throw new AssertionError("no row " + label + " in " + rowLabels(list));
	}

	/** The value a row shows beside or below its label. */
	static String value(ListView list, String label) {
		List<String> t = new ArrayList<>();
		texts(row(list, label), t);
		// Index 0 is the label. A row that holds only one text throws IndexOutOfBoundsException
		// here instead of returning an empty value.
		return t.get(1);
	}

	static boolean checked(ListView list, String label) {
		// Reads the checked state of the compound button in the row's newly built view, that is,
		// the state the adapter holds now.
		return find(row(list, label), CompoundButton.class).isChecked();
	}

	static Dialog dialog() {
		// Can be null when no dialog has been shown.
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the item of the latest dialog's list with this text. */
	static void choose(String item) {
		// Works only when the latest dialog is an androidx AlertDialog; any other dialog fails
		// this cast.
		ListView items = ((androidx.appcompat.app.AlertDialog)dialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				// Position and id are both i. idle() lets the dialog's click handler and any
				// posted work finish before the caller reads rows.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** The message of the latest dialog. */
	static String message() {
		return message(dialog());
	}

	/** Persistent PIDs from Settings, and its picker. */
	AddPidActivity persistentPicker(Settings s) {
		// Settings opens the PID list, and that list's add button opens the picker; each next()
		// call takes the screen that the one before it started.
		tapRow(s, list(s), "Persistent PIDs");
		PersistentPIDsActivity pids = next(s, PersistentPIDsActivity.class);
		pids.findViewById(R.id.persistent_pids_button_add).performClick();
		return next(pids, AddPidActivity.class);
	}

	/** The PIDs the picker lists, group by group ("group: PID PID ..."). */
	static List<String> pids(AddPidActivity picker) {
		ExpandableListView list = (ExpandableListView)picker.findViewById(R.id.list);
		PidInfoAdapter adapter = (PidInfoAdapter)list.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> t = new ArrayList<>();
			texts(adapter.getGroupView(g, true, null, list), t);
			// The group header is the first text in the group view, or empty if the view has none.
			// For example, header H with children P1 and P2 gives "H: P1 P2", and a group without
			// children gives "H:".
			StringBuilder s = new StringBuilder(t.isEmpty() ? "" : t.get(0)).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				s.append(' ').append(((PidInfo)adapter.getChild(g, c)).PID);
			groups.add(s.toString());
		}
		return groups;
	}

	static void assertRow(ListView list, String label, String shown) {
		// The label doubles as the assertion message, so a failure names the row.
		assertEquals(label, shown, value(list, label));
	}
}
