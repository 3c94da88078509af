/*
 * Drives the vehicle manager from the hub's Vehicles row through the list, the add wizard, the
 * editor, the field editors and their dialogs, as a real back stack would. open() and settle()
 * keep a stack of ActivityControllers and a parallel deque of request codes. open() builds the
 * screen the front one started and pauses the front one; settle() pops finished screens, hands
 * back their results and resumes the screen below. Tests add vehicles through addVehicle() before
 * vehicles() starts the app. They then compare what rows and dialogs show with what MainActivity
 * stores for the vehicle.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The vehicle manager from the hub's Vehicles row. */
public class VehiclesTest extends AppTest {

	/** The open screens, the one in front on top, as the system keeps them. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Holds one request code per screen above the hub, pushed and popped together with stack. The
	 * hub has none, so this deque holds one entry fewer than stack.
	 */
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

	private Activity top() {
		return stack.peek().get();
	}

	/** The hub's Vehicles row opens the vehicle list. */
	private VehicleSelectedActivity vehicles() {
		// start() builds main, and the hub's controller goes to the bottom of the stack. settle()
		// never pops it, because that loop stops at one entry.
		start();
		stack.push(hub);
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), "Vehicles");
		return open(VehicleSelectedActivity.class);
	}

	/** Opens the screen the one in front started, pausing the one in front. */
	private <T extends Activity> T open(Class<T> screen) {
		// Takes the start recorded for a result. A start made without asking for a result carries
		// a negative request code, which settle() later uses to skip handing a result back.
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		// The same start also sits in the plain started-activity queue. Draining it there limits
		// later getNextStartedActivity() checks, such as the one in
		// selectingModeWantsAVehicleBeforeBack, to new starts.
		shadowOf(top()).getNextStartedActivity();
		// Fails when the front screen started a different screen than the test expects.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		stack.peek().pause();
		// A front screen that finished itself while starting the next one is gone from a real
		// stack as well. It is destroyed now together with its request code instead of waiting
		// under the new screen.
		if (top().isFinishing()) {
			stack.pop().stop().destroy();
			requestCodes.pop();
		}
		requestCodes.push(started.requestCode);
		// setup() takes the new screen through create, start and resume with the intent that was
		// started, so extras such as vehicleKey reach it.
		ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
		stack.push(controller);
		idle();
		return controller.get();
	}

	/** Closes the finished screens in front, handing their results back and resuming the one below. */
	private void settle() {
		// Idles first so that finish() calls made by posted work are seen before the loop tests
		// isFinishing().
		idle();
		// Several finished screens in a row unwind in one call. For example, confirming the
		// Vehicle Added dialog in firstVehicleAddedReturnsToTheHub goes straight back to the hub.
		while (stack.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			int requestCode = requestCodes.pop();
			// The finished screen is paused, then the result is delivered, then the screen below
			// is resumed. This follows the system's order of onPause, onActivityResult and
			// onResume.
			done.pause();
			if (requestCode >= 0)
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
						shadowOf(done.get()).getResultIntent());
			stack.peek().resume();
			done.stop().destroy();
			idle();
		}
	}

	private static void menu(Activity screen, String title) {
		// Builds the options menu into a RoboMenu as the screen would, then selects the first item
		// whose title matches exactly.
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
		// Uses the child at that index, which matches the adapter position only while the list is
		// scrolled to its top.
		rows.showContextMenuForChild(rows.getChildAt(position));
		idle();
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		// The context menu appears as a platform AlertDialog whose title is the row's header, for
		// example a vehicle's year, make and model.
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
		// Joins title and message with ": ". A dialog with an empty title gives strings such as ":
		// Save your changes?".
		return ((TextView)d.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": "
				+ ((TextView)d.findViewById(android.R.id.message)).getText();
	}

	private void answer(int button) {
		dialog().getButton(button).performClick();
		// settle() afterwards lets a button that finishes a screen unwind the stack and hand back
		// its result.
		settle();
	}

	/**
	 * Searches depth first and returns the first EditText found, or null when the tree holds none.
	 */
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

	/** In the wizard, picks a listed value, or types one through "not listed". */
	private void choose(VehicleDescriptionActivity wizard, int row, String value, boolean typed) {
		ListView rows = (ListView)wizard.findViewById(R.id.vehicle_desc_list);
		// Taps the wizard row for the field being chosen (0 year, 1 make, 2 model, 3 type, in
		// these tests). The wizard then starts the picker screen that open() takes.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		idle();
		VehicleDescEditActivity pick = open(VehicleDescEditActivity.class);
		if (typed) {
			// A typed value needs the not-listed row only when the picker has rows. With none, the
			// code goes straight to the latest dialog and expects it to be open already.
			if (list(pick).getAdapter().getCount() > 0)
				tapRow(pick, list(pick), "My " + pick.getTitle() + " is not listed");
			// Types into the first EditText in the dialog's window and confirms with the positive
			// button.
			editText(dialog().getWindow().getDecorView()).setText(value);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else
			tapRow(pick, list(pick), value);
		// Closes the finished picker and hands its result back to the wizard.
		settle();
	}

	private static List<String> descriptions(ListView rows) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			// Rows without a year_make view are skipped. Each kept row reads year_make, a space,
			// then model.
			if (row.findViewById(R.id.year_make) != null)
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
		// Returns the field editor so a caller can check whether it is still in front after
		// saving.
		return save(open(VehicleEditFieldActivity.class), text, units);
	}

	private VehicleEditFieldActivity save(VehicleEditFieldActivity field, String text, String units) {
		type(field, R.id.vehicle_edit_field_value, text);
		// The spinner is matched by equals() on its items, so units must be given exactly as
		// listed. Null leaves the spinner as it is.
		if (units != null) {
			Spinner spinner = (Spinner)field.findViewById(R.id.vehicle_edit_field_units_choice);
			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).equals(units))
					spinner.setSelection(i);
		}
		// Closes the field only if saving finished it. On a validation error the field stays in
		// front with an error dialog, as obdiiSettingsKeepTheirRanges checks.
		field.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		return field;
	}

	private static int addVehicle(String year, String make, String model, String type) {
		// Passes year, make, model and type to MainActivity.JniCall and returns the Integer
		// result, which the tests use as the new vehicle's key.
		return (Integer)MainActivity.JniCall(101, new Object[]{year, make, model, type});
	}

	/** The editor of the vehicle in that row of the list. */
	private VehicleEditActivity editor(VehicleSelectedActivity vehicles, int row) {
		// Clicks the visible child at that row, so it assumes the list is scrolled to its top.
		list(vehicles).performItemClick(list(vehicles).getChildAt(row), row, row);
		idle();
		return open(VehicleEditActivity.class);
	}

	@Test
	public void firstVehicleAddedReturnsToTheHub() {
		VehicleSelectedActivity vehicles = vehicles();
		// With no vehicles stored, opening the list puts main into vehicle-creation mode.
		assertTrue(main.m_isCreatingNewVehicle);
		menu(vehicles, "Add New Vehicle");
		VehicleDescriptionActivity wizard = open(VehicleDescriptionActivity.class);
		// Year and make are picked from the lists, and model and type are typed through the
		// not-listed row.
		choose(wizard, 0, "2014", false);
		choose(wizard, 1, "Ford", false);
		choose(wizard, 2, "Ranger", true);
		choose(wizard, 3, "2.3L I4", true);
		assertEquals(Arrays.asList("2014", "Ford", "Ranger", "2.3L I4"),
				rowLabels((ListView)wizard.findViewById(R.id.vehicle_desc_list)));
		wizard.findViewById(R.id.vehicle_desc_save).performClick();
		// The save button is expected to be disabled right after the tap, before idle() runs any
		// posted work.
		assertFalse(wizard.findViewById(R.id.vehicle_desc_save).isEnabled());
		idle();
		// Saving starts the displacement editor prefilled with 3.0, whose value is replaced with
		// 2.3.
		VehicleEditFieldActivity displacement = open(VehicleEditFieldActivity.class);
		assertEquals("3.0", ((EditText)displacement.findViewById(R.id.vehicle_edit_field_value)).getText().toString());
		type(displacement, R.id.vehicle_edit_field_value, "2.3");
		displacement.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		// Passing shown() as the assertion message prints the whole dialog text on failure.
		assertTrue(shown(), shown().startsWith("Vehicle Added: Congratulations!"));
		// Confirming unwinds every finished screen back to the hub and ends creation mode.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main, top());
		assertFalse(main.m_isCreatingNewVehicle);
		int key = MainActivity.GetVehicleKeyList()[0];
		assertEquals("2014 Ford Ranger 2.3L I4", MainActivity.GetVehicleYear(key) + " " + MainActivity.GetVehicleMake(key)
				+ " " + MainActivity.GetVehicleModel(key) + " " + MainActivity.GetVehicleType(key));
		// Displacement is stored with unit l, and fuel type is stored as Gasoline with empty
		// units.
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
		// Tapping row 1's radio button makes that vehicle current without showing the busy
		// indicator. Rows built afresh show only row 1 checked.
		rows.getChildAt(1).findViewById(R.id.radio).performClick();
		idle();
		assertEquals(f150, MainActivity.GetCurrentVehicleKey());
		assertNull(shadowOf(vehicles).getDialogById(PPE_Activity.DIALOG_BUSYINDICATOR));
		assertTrue(((RadioButton)rows.getAdapter().getView(1, null, rows).findViewById(R.id.radio)).isChecked());
		assertFalse(((RadioButton)rows.getAdapter().getView(0, null, rows).findViewById(R.id.radio)).isChecked());

		// Row 0's editor receives that vehicle's key as the vehicleKey extra. Finishing it and
		// settling returns to the list before the context menu is used.
		assertEquals(camry, editor(vehicles, 0).getIntent().getIntExtra("vehicleKey", -1));
		top().finish();
		settle();
		contextMenu(list(vehicles), 1, "2014 Ford F-150", "View details");
		// The context menu's View details opens the editor for the long-pressed row, not for the
		// current vehicle.
		assertEquals(f150, open(VehicleEditActivity.class).getIntent().getIntExtra("vehicleKey", -1));
	}

	private static void addLog(int vehicleKey) {
		// Stores a log for that vehicle under the next log key and advances the key, so each call
		// adds a separate log.
		NativeEngineLogging.Log log = new NativeEngineLogging.Log();
		log.vehicleKey = vehicleKey;
		NativeEngineLogging.logs.put(NativeEngineLogging.nextLogKey++, log);
	}

	/** Deletes with both confirmations; the second answers whether the logs go too. */
	private void confirmDelete(boolean withData) {
		// Both dialog texts are checked, so a change in the order of the two questions fails here.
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
		// Making the first vehicle current shows that deleting the current vehicle leaves none
		// current (-1).
		list(vehicles).getChildAt(0).findViewById(R.id.radio).performClick();
		idle();
		contextMenu(list(vehicles), 0, "2018 Toyota Camry", "Delete vehicle");
		// Yes to the second question also removes that vehicle's logs.
		confirmDelete(true);
		assertEquals(Arrays.asList("2014 Ford F-150", "2020 Honda Civic"), descriptions(list(vehicles)));
		assertEquals(-1, MainActivity.GetCurrentVehicleKey());
		assertEquals(0, MainActivity.GetVehicleLogFileKeyList(camry).length);

		contextMenu(list(vehicles), 0, "2014 Ford F-150", "Delete vehicle");
		// No at the first question cancels, and both remaining vehicles stay.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, descriptions(list(vehicles)).size());
		contextMenu(list(vehicles), 0, "2014 Ford F-150", "Delete vehicle");
		// Keeping the logs leaves that vehicle's one log stored, while only the third vehicle's
		// key remains.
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
		// footer_button1 deletes from the editor. After the confirmations the editor is closed and
		// the list in front no longer shows the vehicle.
		editor.findViewById(R.id.footer_button1).performClick();
		confirmDelete(false);
		assertEquals(vehicles, top());
		assertEquals(Arrays.asList("2014 Ford F-150"), descriptions(list(vehicles)));
		assertEquals(1, MainActivity.GetVehicleLogFileKeyList(camry).length);
	}

	@Test
	public void anotherVehicleOpensItsEditorAndJoinsTheList() {
		addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleSelectedActivity vehicles = vehicles();
		menu(vehicles, "Add New Vehicle");
		VehicleDescriptionActivity wizard = open(VehicleDescriptionActivity.class);
		choose(wizard, 0, "2020", false);
		choose(wizard, 1, "Honda", false);
		choose(wizard, 2, "Civic", false);
		choose(wizard, 3, "2.0L I4", false);
		wizard.findViewById(R.id.vehicle_desc_save).performClick();
		idle();
		// With a vehicle already stored, saving the displacement (1996 cc) leads to the new
		// vehicle's editor instead of back to the hub.
		save(open(VehicleEditFieldActivity.class), "1996", "cc");
		VehicleEditActivity editor = open(VehicleEditActivity.class);
		// The editor shows value and units joined by a space, and fuel type is Gasoline without
		// being chosen.
		assertEquals("1996 cc", value(list(editor), "Engine displacement"));
		assertEquals("Gasoline", value(list(editor), "Fuel type"));
		// Finishing the editor returns to the list, which now shows both vehicles in the order
		// they were added.
		editor.finish();
		settle();
		assertEquals(vehicles, top());
		assertEquals(Arrays.asList("2018 Toyota Camry", "2020 Honda Civic"), descriptions(list(vehicles)));
	}

	@Test
	public void editorChangesTheDescription() {
		int f150 = addVehicle("2014", "Ford", "F-150", "5.0L V8");
		VehicleEditActivity editor = editor(vehicles(), 0);
		// Row 0 of the editor is the vehicle header; tapping it opens the wizard filled with the
		// vehicle's four parts.
		list(editor).performItemClick(list(editor).getChildAt(0), 0, 0);
		idle();
		VehicleDescriptionActivity wizard = open(VehicleDescriptionActivity.class);
		assertEquals(Arrays.asList("2014", "Ford", "F-150", "5.0L V8"),
				rowLabels((ListView)wizard.findViewById(R.id.vehicle_desc_list)));
		// Only model and type change. Saving returns to the editor, whose header shows the new
		// model, and the stored model and type follow.
		choose(wizard, 2, "Focus", false);
		choose(wizard, 3, "2.0L I4", false);
		wizard.findViewById(R.id.vehicle_desc_save).performClick();
		settle();
		assertEquals(editor, top());
		assertEquals(Arrays.asList("2014 Ford Focus"), descriptions(list(editor)));
		assertEquals("Focus 2.0L I4", MainActivity.GetVehicleModel(f150) + " " + MainActivity.GetVehicleType(f150));
	}

	@Test
	public void editorSetsOwnerVinDisplacementAndFuel() {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleEditActivity editor = editor(vehicles(), 0);
		edit(editor, "Owner", "Dana Reyes", null);
		// The VIN row is matched by its full label, the text in parentheses included.
		edit(editor, "VIN (automatically filled if left blank)", "4T1B11HK5JU512345", null);
		edit(editor, "Engine displacement", "152", "in\u00b3");
		tapRow(editor, list(editor), "Fuel type");
		// Fuel type is chosen in a ListViewWithSelection screen, and settle() then returns to the
		// editor.
		ListViewWithSelection fuel = open(ListViewWithSelection.class);
		tapRow(fuel, list(fuel), "E85");
		settle();
		ListView rows = list(editor);
		// Displacement shows as value and units, 152 in³, and the chosen fuel is stored with empty
		// units.
		assertEquals(Arrays.asList("Dana Reyes", "4T1B11HK5JU512345", "152 in\u00b3", "E85"), Arrays.asList(value(rows, "Owner"),
				value(rows, "VIN (automatically filled if left blank)"), value(rows, "Engine displacement"), value(rows, "Fuel type")));
		assertEquals("Dana Reyes 4T1B11HK5JU512345", MainActivity.GetVehicleOwnerName(key) + " " + MainActivity.GetVehicleVIN(key));
		assertArrayEquals(new String[]{"E85", ""}, MainActivity.GetFirstVehicleSetting(key, "Fuel type"));

		// Back asks to save the change; an empty value clears the units too.
		tapRow(editor, rows, "Engine displacement");
		VehicleEditFieldActivity field = open(VehicleEditFieldActivity.class);
		type(field, R.id.vehicle_edit_field_value, "");
		field.onBackPressed();
		assertEquals(": Save your changes?", shown());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[]{"", ""}, MainActivity.GetFirstVehicleSetting(key, "Engine displacement"));
		assertEquals("", value(list(editor), "Engine displacement"));
	}

	/** Taps the editor's photo; what it opened, if anything. */
	private ShadowActivity.IntentForResult tapPhoto(VehicleEditActivity editor) {
		// Resets the toast and dialog shadows so that the latest toast or dialog read afterwards
		// comes from this tap. Returns null when nothing was started for a result.
		ShadowToast.reset();
		ShadowDialog.reset();
		list(editor).getChildAt(0).findViewById(R.id.vehicle_image).performClick();
		idle();
		return shadowOf(editor).getNextStartedActivityForResult();
	}

	/** The gallery returns a file with this content. */
	private void pickPhoto(VehicleEditActivity editor, ShadowActivity.IntentForResult gallery, byte[] content) throws Exception {
		// Writes the bytes to a temporary file and returns its file Uri as the gallery's result
		// data.
		java.io.File file = java.io.File.createTempFile("photo", ".png");
		java.nio.file.Files.write(file.toPath(), content);
		// Pausing before the result and resuming after it follows the system's order for
		// onActivityResult.
		stack.peek().pause();
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		stack.peek().resume();
		idle();
	}

	private static Bitmap photoShown(ListView rows) {
		Drawable photo = ((ImageView)rows.getAdapter().getView(0, null, rows).findViewById(R.id.vehicle_image)).getDrawable();
		// Returns the bitmap of the first row's vehicle_image, or null for any drawable that is
		// not a BitmapDrawable.
		return photo instanceof BitmapDrawable ? ((BitmapDrawable)photo).getBitmap() : null;
	}

	@Test
	public void photoFromTheGalleryIsSavedAndShownAgain() throws Exception {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleSelectedActivity vehicles = vehicles();
		VehicleEditActivity editor = editor(vehicles, 0);
		// Granting READ_MEDIA_IMAGES first makes the tap open the gallery rather than request the
		// permission.
		shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
		ShadowActivity.IntentForResult gallery = tapPhoto(editor);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// A 1280x960 RGB PNG encoded with ImageIO is the picked content.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1280, 960, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		pickPhoto(editor, gallery, png.toByteArray());
		Bitmap saved = MainActivity.GetVehiclePhoto(key);
		Bitmap shown = photoShown(list(editor));
		// The shown photo must match the saved one's size, compared as width x height.
		assertEquals(saved.getWidth() + "x" + saved.getHeight(), shown.getWidth() + "x" + shown.getHeight());

		editor.finish();
		settle();
		// assertSame requires the list row and a reopened editor to show the very Bitmap object
		// that GetVehiclePhoto returns.
		assertSame(saved, photoShown(list(vehicles)));
		assertSame(saved, photoShown(list(editor(vehicles, 0))));
	}

	@Test
	public void photoNeedsThePermissionAGalleryAndAnImage() throws Exception {
		addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleEditActivity editor = editor(vehicles(), 0);
		// Without the permission, the tap starts the system permission request and shows a toast
		// explaining why.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tapPhoto(editor).intent.getAction());
		assertEquals("Please allow photos and media permission to select image from gallery.", ShadowToast.getTextOfLatestToast());

		shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
		// With checkActivities(true), intents resolve only to registered activities. ACTION_PICK
		// then finds none, so nothing starts and an error dialog appears.
		shadowOf(editor.getApplication()).checkActivities(true);
		assertNull(tapPhoto(editor));
		assertEquals("Error!: Unable to find an app to choose an image. Is the Gallery app installed?", shown());
		dialog().dismiss();

		shadowOf(editor.getApplication()).checkActivities(false);
		// Turning checkActivities off lets the gallery start again. Disallowing invalid image data
		// makes bitmap decoding fail on these bytes, so the app reports an error and stores no
		// photo.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		pickPhoto(editor, tapPhoto(editor), "not an image".getBytes());
		assertEquals("Error!: Unable to select image", shown());
		assertNull(MainActivity.GetVehiclePhoto(MainActivity.GetVehicleKeyList()[0]));
	}

	@Test
	public void obdiiSettingsKeepTheirRanges() {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleEditActivity editor = editor(vehicles(), 0);
		tapRow(editor, list(editor), "OBD-II settings");
		VehicleManagerObdiiSettingsActivity obdii = open(VehicleManagerObdiiSettingsActivity.class);
		// Each entry holds the row label, a value just below and one just above the range, the
		// range as the error names it, and an accepted bound. For example, for keep-alive 999 and
		// 5001 are rejected and 5000 is kept.
		String[][] ranges = {{"ISO/KWP Keep Alive Interval (milliseconds)", "999", "5001", "1000 and 5000", "5000"},
				{"OBD-II Response Timeout (milliseconds)", "49", "1001", "50 and 1000", "50"},
				{"Minimum Bus Idle Time", "-1", "301", "0 and 300", "300"}};
		for (String[] range : ranges) {
			tapRow(obdii, list(obdii), range[0]);
			VehicleEditFieldActivity field = open(VehicleEditFieldActivity.class);
			// The empty value is rejected too. After each rejection the field stays in front until
			// the error is dismissed, then the next value is tried.
			for (String outside : new String[]{range[1], range[2], ""}) {
				save(field, outside, null);
				assertEquals("Error: Must be between " + range[3], shown());
				assertEquals(field, top());
				answer(DialogInterface.BUTTON_POSITIVE);
			}
			save(field, range[4], null);
			assertEquals(obdii, top());
			assertEquals(range[4], value(list(obdii), range[0]));
		}
		// The stored values are the accepted bounds 5000, 50 and 300.
		assertEquals("5000 50 300", MainActivity.GetVehicleIsoKwpKeepAliveInterval(key) + " "
				+ MainActivity.GetVehicleObdiiResponseTimeout(key) + " " + MainActivity.GetVehicleMinimumBusIdleTime(key));
		// Each tap on the Mode $09 row flips its stored flag.
		tapRow(obdii, list(obdii), "Disable OBD-II Mode $09 Support");
		assertTrue(MainActivity.GetVehicleDisableMode09Support(key));
		tapRow(obdii, list(obdii), "Disable OBD-II Mode $09 Support");
		assertFalse(MainActivity.GetVehicleDisableMode09Support(key));
	}

	private VehicleManagerAdvancedSettingsActivity advanced() {
		// Goes through the editor of the vehicle in the list's first row.
		VehicleEditActivity editor = editor(vehicles(), 0);
		tapRow(editor, list(editor), "Advanced settings");
		return open(VehicleManagerAdvancedSettingsActivity.class);
	}

	@Test
	public void advancedSettingsStoreValueAndUnits() {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleManagerAdvancedSettingsActivity advanced = advanced();
		// row, value typed, units chosen, setting name, units stored
		String[][] rows = {{"Fuel tank capacity", "60", "l", "Fuel tank capacity", "l"},
				{"Brake specific fuel consumption", "0.45", null, "Brake specific fuel consumption", "lb/(hp*h)"},
				{"Volumetric efficiency", "85", null, "Volumetric efficiency", "%"},
				{"MAF PID", "SAE.MAF", null, "MAF PID", ""}, {"MAP PID", "SAE.MAP", null, "MAP PID", ""},
				{"Lambda (actual) PID", "SAE.LAMBDA11", null, "Lambda (actual) PID", ""},
				{"Lambda (commanded) PID", "SAE.EQ_RAT", null, "Lambda (commanded) PID", ""},
				{"Curb weight", "1470", "kg", "Curb weight", "kg"}, {"Additional weight", "180", "lb", "Additional weight", "lb"},
				{"Drag coefficients", "0.28", null, "Drag coefficient", ""},
				{"Frontal area", "2.2", "m\u00b2", "Frontal area", "m\u00b2"},
				{"Maximum engine speed", "6500", null, "Maximum engine speed", "rpm"},
				{"Minimum engine speed", "700", null, "Minimum engine speed", "rpm"},
				{"Shift point", "6000", null, "Shift point", "rpm"},
				{"Speed correction", "1.03", null, "Vehicle speed correction factor", ""}};
		// The stored pair is the typed value plus the stored units, and the row shows them joined
		// and trimmed, such as 60 l, or the value alone when units are empty. Rows with no units
		// chosen expect a fixed unit such as rpm or %, or none. Two rows store under a setting
		// name that differs from their label.
		for (String[] row : rows) {
			edit(advanced, row[0], row[1], row[2]);
			assertEquals(advanced, top());
			assertArrayEquals(row[0], new String[]{row[1], row[4]}, MainActivity.GetFirstVehicleSetting(key, row[3]));
			assertEquals((row[1] + " " + row[4]).trim(), value(list(advanced), row[0]));
		}
	}

	@Test
	public void tireSizeNeedsAllThreeParts() {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleManagerAdvancedSettingsActivity advanced = advanced();
		tapRow(advanced, list(advanced), "Tire size specification");
		VehicleEditTireSizeActivity tire = open(VehicleEditTireSizeActivity.class);
		// Width 235, profile 45 and diameter 18 are shown as 235/45R18.
		type(tire, R.id.edit_width, "235");
		type(tire, R.id.edit_profile, "45");
		type(tire, R.id.edit_diameter, "18");
		tire.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		assertEquals("235/45R18", value(list(advanced), "Tire size specification"));

		tapRow(advanced, list(advanced), "Tire size specification");
		tire = open(VehicleEditTireSizeActivity.class);
		assertEquals("45", ((EditText)tire.findViewById(R.id.edit_profile)).getText().toString());
		// A blank profile leaves the size incomplete, and saving on back clears both the stored
		// value and its units.
		type(tire, R.id.edit_profile, " ");
		tire.onBackPressed();
		assertEquals(": Save your changes?", shown());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[]{"", ""}, MainActivity.GetFirstVehicleSetting(key, "Tire size specification"));
	}

	private VehicleEditFinalDriveRatiosActivity ratios(VehicleManagerAdvancedSettingsActivity advanced, String... axleAndGears) {
		// Types the axle and then the first three gears, leaving fields beyond the given values
		// empty, then saves and settles. Returns the screen so callers can check whether it stayed
		// in front.
		tapRow(advanced, list(advanced), "Final drive ratios");
		VehicleEditFinalDriveRatiosActivity ratios = open(VehicleEditFinalDriveRatiosActivity.class);
		int[] ids = {R.id.axle_edit, R.id.first_gear_edit, R.id.second_gear_edit, R.id.third_gear_edit};
		for (int i = 0; i < ids.length; i++)
			type(ratios, ids[i], i < axleAndGears.length ? axleAndGears[i] : "");
		ratios.findViewById(R.id.vehicle_edit_field_save).performClick();
		settle();
		return ratios;
	}

	@Test
	public void finalDriveRatiosAreGearTimesAxle() {
		int key = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleManagerAdvancedSettingsActivity advanced = advanced();
		ratios(advanced, "4.10", "3.00", "1.80", "1.80");
		// Each shown ratio is gear times axle with two decimals: 3.00 × 4.10 = 12.30 and 1.80 ×
		// 4.10 = 7.38. The axle itself is stored alone.
		assertEquals("12.30;7.38;7.38", value(list(advanced), "Final drive ratios"));
		assertArrayEquals(new String[]{"4.10", ""}, MainActivity.GetFirstVehicleSetting(key, "Axle ratio"));

		// Gear 2 at 2.60 above gear 1 at 2.50 is rejected. The screen stays in front, and
		// finishing it without saving keeps the earlier ratios.
		VehicleEditFinalDriveRatiosActivity ratios = ratios(advanced, "3.55", "2.50", "2.60");
		assertEquals("Error: Gear 2 should be smaller than gear 1", shown());
		assertEquals(ratios, top());
		answer(DialogInterface.BUTTON_POSITIVE);
		ratios.finish();
		settle();
		assertEquals("12.30;7.38;7.38", value(list(advanced), "Final drive ratios"));

		// A decimal-comma locale shows and stores the same ratios.
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally so that later code runs under it again. Within
		// the block, fields still show a decimal point (3.00), and saving again keeps 12.30.
		Locale.setDefault(Locale.GERMANY);
		try {
			tapRow(advanced, list(advanced), "Final drive ratios");
			ratios = open(VehicleEditFinalDriveRatiosActivity.class);
			assertEquals("3.00", text(ratios, R.id.first_gear_edit));
			ratios.findViewById(R.id.vehicle_edit_field_save).performClick();
			settle();
			assertEquals("12.30;7.38;7.38", value(list(advanced), "Final drive ratios"));
		} finally {
			Locale.setDefault(locale);
		}

		// An axle with no gears clears the axle setting and empties the row.
		ratios(advanced, "4.10");
		assertArrayEquals(new String[]{"", ""}, MainActivity.GetFirstVehicleSetting(key, "Axle ratio"));
		assertEquals("", value(list(advanced), "Final drive ratios"));
	}

	@Test
	public void validatePidsOnTheConnectedVehicle() {
		addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		VehicleEditActivity editor = editor(vehicles(), 0);
		View validate = editor.findViewById(R.id.footer_button2);
		// With no vehicle connected, validation logs a failure, and the PID entry keeps 0 in the
		// field after its description.
		validate.performClick();
		idle();
		assertTrue(MainActivity.GetConsoleOutputString().contains("PID validation failed: no vehicle connected"));
		assertTrue(MainActivity.GetPidString().contains("FORD.OIL_TEMP~Engine oil temperature~Engine~\u00b0F~\u00b0C~Engine oil temperature~0~"));

		// In demo mode a long click asks for aggressive validation. Confirming logs it for this
		// vehicle and sets that field to 1.
		NativeEngine.set("EnableDemoMode", true);
		validate.performLongClick();
		assertEquals("Aggressive PID validation: Do you wish to perform an aggressive PID validation on this vehicle?", shown());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(MainActivity.GetConsoleOutputString().contains("Validating PIDs (aggressive) for 2018 Toyota Camry\nPID validation finished"));
		assertTrue(MainActivity.GetPidString().contains("FORD.OIL_TEMP~Engine oil temperature~Engine~\u00b0F~\u00b0C~Engine oil temperature~1~"));
	}

	@Test
	public void holdingValidateOnlyOffersTheAggressiveValidation() {
		addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		View validate = editor(vehicles(), 0).findViewById(R.id.footer_button2);
		// A press held for one second, past the platform's long-press timeout, and then released
		// shows only the aggressive confirmation. The release does not also run ordinary
		// validation.
		long down = SystemClock.uptimeMillis();
		validate.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		validate.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertEquals("Aggressive PID validation: Do you wish to perform an aggressive PID validation on this vehicle?", shown());
		assertFalse(MainActivity.GetConsoleOutputString().contains("Validating PIDs"));
	}

	@Test
	public void selectingModeWantsAVehicleBeforeBack() {
		int camry = addVehicle("2018", "Toyota", "Camry", "2.5L I4");
		addVehicle("2014", "Ford", "F-150", "5.0L V8");
		// The list is closed back to the hub first. The bridge's connection callback then opens
		// the list again in selecting mode, titled Select Vehicle.
		vehicles().finish();
		settle();
		main.getInnovaAppBridge().onVehicleConnectionVerified();
		VehicleSelectedActivity select = open(VehicleSelectedActivity.class);
		assertEquals("Select Vehicle", select.getTitle().toString());
		// Back without a choice shows an error with an empty title and keeps the screen open.
		select.onBackPressed();
		assertEquals(": You must select a vehicle.", shown());
		assertFalse(select.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Choosing row 0 makes it current and starts no other screen, and back then finishes the
		// list.
		list(select).performItemClick(list(select).getChildAt(0), 0, 0);
		idle();
		assertEquals(camry, MainActivity.GetCurrentVehicleKey());
		assertNull(shadowOf(select).getNextStartedActivity());
		select.onBackPressed();
		assertTrue(select.isFinishing());
	}
}
