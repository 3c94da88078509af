package com.telnero.DashCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs V1-V11: the vehicle manager from the hub's Vehicles row. */
public class VehiclesTest extends AppTest {

	/** The open screens, the one in front on top, as the system keeps them. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

	private Activity top() {
		return stack.peek().get();
	}

	/** The hub's Vehicles row opens the vehicle list. */
	private VehicleSelectedActivity vehicles() {
		ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class).setup();
		main = hub.get();
		stack.push(hub);
		idle();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), "Vehicles");
		return open(VehicleSelectedActivity.class);
	}

	/** Opens the screen the one in front started, pausing the one in front. */
	private <T extends Activity> T open(Class<T> screen) {
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		stack.peek().pause();
		requestCodes.push(started.requestCode);
		ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
		stack.push(controller);
		idle();
		return controller.get();
	}

	/** Closes the finished screens in front, handing their results back and resuming the one below. */
	private void settle() {
		idle();
		while (stack.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			int requestCode = requestCodes.pop();
			done.pause();
			if (requestCode >= 0)
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
						shadowOf(done.get()).getResultIntent());
			stack.peek().resume();
			done.stop().destroy();
			idle();
		}
	}

	private static ListView list(Activity screen) {
		return (ListView)screen.findViewById(R.id.list);
	}

	private static void menu(Activity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				screen.onOptionsItemSelected(menu.getItem(i));
				idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void contextMenu(ListView rows, int position, String header, String item) {
		rows.showContextMenuForChild(rows.getChildAt(position));
		idle();
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(header, shadowOf(menu).getTitle().toString());
		ListView items = menu.getListView();
		tapRow(null, items, item);
	}

	private static AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** The latest dialog's title and message. */
	private static String shown() {
		AlertDialog d = dialog();
		return ((TextView)d.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": "
				+ ((TextView)d.findViewById(android.R.id.message)).getText();
	}

	private void answer(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup)v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText)screen.findViewById(id)).setText(text);
	}

	/** In the wizard, picks a listed value, or types one through "not listed". */
	private void choose(VehicleDescriptionActivity wizard, int row, String value, boolean typed) {
		ListView rows = (ListView)wizard.findViewById(R.id.vehicle_desc_list);
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		idle();
		VehicleDescEditActivity pick = open(VehicleDescEditActivity.class);
		if (typed) {
			if (list(pick).getAdapter().getCount() > 0)
				tapRow(pick, list(pick), "My " + pick.getTitle() + " is not listed");
			editText(dialog().getWindow().getDecorView()).setText(value);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else
			tapRow(pick, list(pick), value);
		settle();
	}

	private static List<String> descriptions(ListView rows) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			shown.add(((TextView)row.findViewById(R.id.year_make)).getText() + " "
					+ ((TextView)row.findViewById(R.id.model)).getText());
		}
		return shown;
	}

	/** The value a label/value row shows. */
	private static String value(ListView rows, String label) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (label.equals(rowLabel(rows, i)))
				return ((TextView)row.findViewById(R.id.sublabel_text)).getText().toString();
		}
		throw new AssertionError("no row " + label + " in " + rowLabels(rows));
	}

	/** Taps a row that opens the field editor, enters the value and saves. */
	private VehicleEditFieldActivity edit(Activity screen, String row, String text, String units) {
		tapRow(screen, list(screen), row);
		VehicleEditFieldActivity field = open(VehicleEditFieldActivity.class);
		type(field, R.id.vehicle_edit_field_value, text);
		if (units != null) {
			Spinner spinner = (Spinner)field.findViewById(R.id.vehicle_edit_field_units_choice);
			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).equals(units))
					spinner.setSelection(i);
		}
		field.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		return field;
	}

	private static int addVehicle(String year, String make, String model, String type) {
		return (Integer)MainActivity.JniCall(101, new Object[]{year, make, model, type});
	}

	/** The editor of the vehicle in that row of the list. */
	private VehicleEditActivity editor(VehicleSelectedActivity vehicles, int row) {
		list(vehicles).performItemClick(list(vehicles).getChildAt(row), row, row);
		idle();
		return open(VehicleEditActivity.class);
	}

	@Test
	public void firstVehicleAddedReturnsToTheHub() {
		VehicleSelectedActivity vehicles = vehicles();
		assertTrue(main.m_isCreatingNewVehicle);
		menu(vehicles, "Add New Vehicle");
		VehicleDescriptionActivity wizard = open(VehicleDescriptionActivity.class);
		choose(wizard, 0, "2014", false);
		choose(wizard, 1, "Ford", false);
		choose(wizard, 2, "Ranger", true);
		choose(wizard, 3, "2.3L I4", true);
		assertEquals(Arrays.asList("2014", "Ford", "Ranger", "2.3L I4"),
				rowLabels((ListView)wizard.findViewById(R.id.vehicle_desc_list)));
		wizard.findViewById(R.id.vehicle_desc_save).performClick();
		assertFalse(wizard.findViewById(R.id.vehicle_desc_save).isEnabled());
		idle();
		VehicleEditFieldActivity displacement = open(VehicleEditFieldActivity.class);
		assertEquals("3.0", ((EditText)displacement.findViewById(R.id.vehicle_edit_field_value)).getText().toString());
		type(displacement, R.id.vehicle_edit_field_value, "2.3");
		displacement.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		assertTrue(shown(), shown().startsWith("Vehicle Added: Congratulations!"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main, top());
		assertFalse(main.m_isCreatingNewVehicle);
		int key = MainActivity.GetVehicleKeyList()[0];
		assertEquals("2014 Ford Ranger 2.3L I4", MainActivity.GetVehicleYear(key) + " " + MainActivity.GetVehicleMake(key)
				+ " " + MainActivity.GetVehicleModel(key) + " " + MainActivity.GetVehicleType(key));
		assertArrayEquals(new String[]{"2.3", "l"}, MainActivity.GetFirstVehicleSetting(key, "Engine displacement"));
		assertArrayEquals(new String[]{"Gasoline", ""}, MainActivity.GetFirstVehicleSetting(key, "Fuel type"));
	}

	@Test
	public void listChoosesTheCurrentVehicleAndOpensOne() {
		int camry = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		int f150 = addVehicle("2014", "Ford", "F-150", "5.0L V8");
		VehicleSelectedActivity vehicles = vehicles();
		assertFalse(main.m_isCreatingNewVehicle);
		ListView rows = list(vehicles);
		assertEquals(Arrays.asList("2018 Toyota Camry", "2014 Ford F-150"), descriptions(rows));
		rows.getChildAt(1).findViewById(R.id.radio).performClick();
		idle();
		assertEquals(f150, MainActivity.GetCurrentVehicleKey());
		assertNull(shadowOf(vehicles).getDialogById(PPE_Activity.DIALOG_BUSYINDICATOR));
		assertTrue(((RadioButton)rows.getAdapter().getView(1, null, rows).findViewById(R.id.radio)).isChecked());
		assertFalse(((RadioButton)rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio)).isChecked());

		assertEquals(camry, editor(vehicles, 0).getIntent().getIntExtra("vehicleKey", -1));
		top().finish();
		settle();
		contextMenu(list(vehicles), 1, "2014 Ford F-150", "View details");
		assertEquals(f150, open(VehicleEditActivity.class).getIntent().getIntExtra("vehicleKey", -1));
	}

	private static void addLog(int vehicleKey) {
		NativeEngineLogging.Log log = new NativeEngineLogging.Log();
		log.vehicleKey = vehicleKey;
		NativeEngineLogging.logs.put(NativeEngineLogging.nextLogKey++, log);
	}

	/** Deletes with both confirmations; the second answers whether the logs go too. */
	private void confirmDelete(boolean withData) {
		assertEquals("Delete Vehicle: Are you sure you want to delete this vehicle?", shown());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Delete Vehicle: Do you also want to delete all data logs recorded for this vehicle?", shown());
		answer(withData ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void deleteFromTheListWithAndWithoutItsLogs() {
		int camry = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		int f150 = addVehicle("2014", "Ford", "F-150", "5.0L V8");
		int civic = addVehicle("2020", "Honda", "Civic", "2.0L I4");
		addLog(camry);
		addLog(f150);
		VehicleSelectedActivity vehicles = vehicles();
		list(vehicles).getChildAt(0).findViewById(R.id.radio).performClick();
		idle();
		contextMenu(list(vehicles), 0, "2018 Toyota Camry", "Delete vehicle");
		confirmDelete(true);
		assertEquals(Arrays.asList("2014 Ford F-150", "2020 Honda Civic"), descriptions(list(vehicles)));
		assertEquals(-1, MainActivity.GetCurrentVehicleKey());
		assertEquals(0, MainActivity.GetVehicleLogFileKeyList(camry).length);

		contextMenu(list(vehicles), 0, "2014 Ford F-150", "Delete vehicle");
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, descriptions(list(vehicles)).size());
		contextMenu(list(vehicles), 0, "2014 Ford F-150", "Delete vehicle");
		confirmDelete(false);
		assertEquals(Arrays.asList("2020 Honda Civic"), descriptions(list(vehicles)));
		assertEquals(1, MainActivity.GetVehicleLogFileKeyList(f150).length);
		assertArrayEquals(new int[]{civic}, MainActivity.GetVehicleKeyList());
	}

	@Test
	public void deleteFromTheEditorKeepsTheLogsOnNo() {
		int camry = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		addVehicle("2014", "Ford", "F-150", "5.0L V8");
		addLog(camry);
		VehicleSelectedActivity vehicles = vehicles();
		VehicleEditActivity editor = editor(vehicles, 0);
		editor.findViewById(R.id.footer_button1).performClick();
		confirmDelete(false);
		assertEquals(vehicles, top());
		assertEquals(Arrays.asList("2014 Ford F-150"), descriptions(list(vehicles)));
		assertEquals(1, MainActivity.GetVehicleLogFileKeyList(camry).length);
	}
}
