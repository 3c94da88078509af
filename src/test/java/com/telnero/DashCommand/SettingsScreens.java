package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowDialog;

/** Follows the Settings screen and the screens it opens, reading what their rows show. */
abstract class SettingsScreens extends AppTest {

	Settings settings() {
		return openFromHub("Settings", Settings.class);
	}

	/** The screen's list. */
	static ListView list(Activity screen) {
		return find(screen.getWindow().getDecorView(), ListView.class);
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View v, Class<V> type) {
		if (type.isInstance(v) && !(v instanceof ExpandableListView && type == ListView.class))
			return (V)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				V found = find(((ViewGroup)v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static void texts(View v, List<String> out) {
		if (v instanceof TextView && !(v instanceof CompoundButton))
			out.add(((TextView)v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				texts(((ViewGroup)v).getChildAt(i), out);
	}

	static View row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (label.equals(rowLabel(list, i)))
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no row " + label + " in " + rowLabels(list));
	}

	/** The value a row shows beside or below its label. */
	static String value(ListView list, String label) {
		List<String> t = new ArrayList<>();
		texts(row(list, label), t);
		return t.get(1);
	}

	static boolean checked(ListView list, String label) {
		return find(row(list, label), CompoundButton.class).isChecked();
	}

	/** The screen finishes; the one below gets its result and comes back to the front. */
	static void back(Activity below, Activity screen) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(below);
		if (screen.isFinishing() && shadowOf(screen).getResultIntent() != null)
			shadowOf(below).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		system.callActivityOnResume(below);
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the item of the latest dialog's list with this text. */
	static void choose(String item) {
		ListView items = ((androidx.appcompat.app.AlertDialog)dialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** The message of the latest dialog. */
	static String message() {
		return ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Types into the latest dialog's field and presses its button. */
	static void enter(String text, int which) {
		find(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText(text);
		button(dialog(), which);
	}

	static void button(Dialog d, int which) {
		((androidx.appcompat.app.AlertDialog)d).getButton(which).performClick();
		idle();
	}

	/** Taps the PID's row in the picker (expanding its group). */
	static void pick(AddPidActivity picker, String pid) {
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

	/** The PIDs the picker lists, group by group ("group: PID PID ..."). */
	static List<String> pids(AddPidActivity picker) {
		ExpandableListView list = (ExpandableListView)picker.findViewById(R.id.list);
		PidInfoAdapter adapter = (PidInfoAdapter)list.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> t = new ArrayList<>();
			texts(adapter.getGroupView(g, true, null, list), t);
			StringBuilder s = new StringBuilder(t.isEmpty() ? "" : t.get(0)).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				s.append(' ').append(((PidInfo)adapter.getChild(g, c)).PID);
			groups.add(s.toString());
		}
		return groups;
	}

	static void assertRow(ListView list, String label, String shown) {
		assertEquals(label, shown, value(list, label));
	}
}
