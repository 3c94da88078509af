/*
 * Robolectric tests that drive the Quick gauges screen the way a user would: opening it from the
 * hub, entering edit mode, adding, editing, copying, moving and removing gauges, managing pages,
 * exporting and importing a page and setting a background. Helpers open each child screen through
 * open(), which stores its controller in screens, and returnTo later looks that controller up to
 * deliver the child's result, so a parent must have come from open() before anything returns to
 * it. Gauges are identified by their native handle, and results are read back through engine calls
 * and the NativeEngineGauges maps.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnero.QuickGaugeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class QuickGaugesTest extends AppTest {

	static final int EDIT = QuickGaugesActivity.ID_BUTTON_EDIT, DONE = QuickGaugesActivity.ID_BUTTON_DONE,
		ADD = QuickGaugesActivity.ID_BUTTON_ADD, OPTIONS = QuickGaugesActivity.ID_BUTTON_OPTIONS;

	/**
	 * Runs the looper after the click so that handlers and dialogs the click posts have finished
	 * before the caller asserts.
	 */
	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Hands the result the screen finished with back to the screen that started it. */
	void returnTo(Activity parent, Activity child) {
		// Only screens started through open() are in screens, so a parent from anywhere else would
		// pass a null controller here.
		returnTo(screens.get(parent), child);
	}

	/**
	 * Maps each screen opened by open() to its controller, letting returnTo resume the exact
	 * parent instance later.
	 */
	final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** Opens the screen the last tap started, keeping its controller to resume it on return. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		ActivityController<T> controller = following(from, type);
		screens.put(controller.get(), controller);
		return controller.get();
	}

	static ListView listIn(View v) {
		return find(v, ListView.class);
	}

	/** Taps the row of the dialog in front. */
	static void tapDialog(Activity screen, String row) {
		// Uses the first ListView under the latest dialog's decor view, so the row must belong to
		// a list dialog that is still the newest one.
		tapRow(screen, listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), row);
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are the same instant and meta state is 0, so each event stands
		// alone, with no gesture history.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Taps a point of the page (edit mode). */
	static void tap(QuickGaugesView page, float x, float y) {
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	static void tap(QuickGaugeView gauge) {
		// Taps the gauge's centre in the page's coordinates, e.g. left 100 and width 80 give x
		// 140.
		tap((QuickGaugesView)gauge.getParent(), gauge.getLeft() + gauge.getWidth() / 2f, gauge.getTop() + gauge.getHeight() / 2f);
	}

	/**
	 * Controller of the latest Quick gauges screen, kept so close() can finish its lifecycle.
	 */
	ActivityController<?> screen;

	/** Opens Quick gauges from the hub, keeping the screen's controller to close it with Back. */
	QuickGaugesActivity gauges() {
		// Starts the hub lazily, so a test may open Quick gauges with no setup of its own.
		if (main == null)
			start();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), "Quick gauges");
		QuickGaugesActivity q = open(main, QuickGaugesActivity.class);
		screen = screens.get(q);
		return q;
	}

	void close(QuickGaugesActivity q) {
		q.onBackPressed();
		// Back alone does not destroy the activity under Robolectric; driving pause, stop and
		// destroy makes the screen release its gauges as on a real exit.
		screen.pause().stop().destroy();
		idle();
	}

	/** Adds a gauge to the current page in edit mode, saves it, places it at the page's top left and gives it the PID. */
	QuickGaugeView addGauge(QuickGaugesActivity q, String pid) {
		click(q, ADD);
		QuickGaugesEditorActivity editor = open(q, QuickGaugesEditorActivity.class);
		click(editor, R.id.footer_button1);
		returnTo(q, editor);
		QuickGaugesView page = q.getCurrentQuickGaugesView();
		// While the new gauge is still moving, the tap at (5, 5) drops it at the page's top left.
		tap(page, 5, 5);
		// The gauge just saved is the newest, at the last index.
		QuickGaugeView gauge = page.getGaugeByIndex(page.getGaugeCount() - 1);
		MainActivity.JniCall(480, new Object[]{gauge.getQuickObjectHandle(), 0, pid});
		return gauge;
	}

	String shown(QuickGaugeView gauge) {
		// Returns the text NativeEngineGauges last recorded as shown for this handle.
		return NativeEngineGauges.shown.get(gauge.getQuickObjectHandle());
	}

	/** The rows of a list, each as its texts joined by "=" (e.g. "Label=Boost"). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/**
	 * Walks the view tree depth first: a TextView, EditText or Button included, gives its text; a
	 * group joins its children's non-null texts with "="; any other view gives null.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView)v).getText().toString();
		String s = null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			String t = texts(((ViewGroup)v).getChildAt(i));
			// An empty text is not null, so a label TextView next to an empty value TextView gives
			// "Value 2=", and a group with no texts stays null.
			s = t == null ? s : s == null ? t : s + "=" + t;
		}
		return s;
	}

	/** Taps the row showing the label and a value (past a header of the same name), else the row with that label. */
	static void tapItem(Activity screen, String label) {
		ListView list = list(screen);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (String.valueOf(rows.get(i)).startsWith(label + "=")) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		// Rows that hold one text, such as "mph" in a PID slot, never match the "=" form and are
		// tapped here by label.
		tapRow(screen, list, label);
	}

	/** Taps the row, types the text in the field it opens and saves. */
	void type(Activity from, String row, String text) {
		tapItem(from, row);
		SingleTextFieldActivity field = open(from, SingleTextFieldActivity.class);
		((EditText)field.findViewById(R.id.edit_field)).setText(text);
		click(field, R.id.button_save);
		returnTo(from, field);
	}

	/** Taps the row and picks the value in the list it opens. */
	void choose(Activity from, String row, String value) {
		tapItem(from, row);
		ListViewWithSelection choice = open(from, ListViewWithSelection.class);
		tapRow(choice, list(choice), value);
		returnTo(from, choice);
	}

	/** Edit mode: taps the gauge and picks an option. */
	static void option(QuickGaugeView gauge, String option) {
		tap(gauge);
		tapDialog((Activity)gauge.getContext(), option);
	}

	/**
	 * Passes the id and the arguments straight to the native call and returns what it gives back.
	 */
	static Object engine(int id, Object... args) {
		return MainActivity.JniCall(id, args);
	}

	static AlertDialog alert() {
		// The cast holds only while the newest dialog is an androidx AlertDialog.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** A quick horizontal stroke across the pages. */
	static void swipe(QuickGaugesActivity q, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Presses at y = 200 and lifts 40 ms later after a midway move, a short horizontal stroke;
		// going from 50 to 250 moves the finger right.
		q.m_scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		q.m_scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		q.m_scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		idle();
	}

	QuickGaugesEditorActivity editGauge(QuickGaugesActivity q) {
		click(q, EDIT);
		// Needs edit mode before the gauge is added, and opens the editor through the gauge's
		// option dialog rather than the Add button.
		option(addGauge(q, "SAE.RPM"), "Edit gauge");
		return open(q, QuickGaugesEditorActivity.class);
	}

	@Test
	public void savedPagesComeBackSwipeAndShowLiveValues() {
		Settings settings = openFromHub("Settings", Settings.class);
		// Demo mode supplies the live values that the later regular expressions expect.
		tapRow(settings, list(settings), "Enable demo mode");
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		int first = addGauge(q, "SAE.RPM").getQuickObjectHandle();
		click(q, OPTIONS);
		tapDialog(q, "Add Page");
		addGauge(q, "SAE.VSS");
		click(q, DONE);
		close(q);
		// After a full close, the native gauge map is expected to be empty.
		assertTrue(NativeEngineGauges.gauges.isEmpty());

		q = gauges();
		assertEquals(2, q.m_quickGaugesViews.size());
		QuickGaugeView rpm = q.m_quickGaugesViews.get(0).getGaugeByIndex(0), speed = q.m_quickGaugesViews.get(1).getGaugeByIndex(0);
		// A different handle shows the reopened gauge was rebuilt from saved data, not kept from
		// the first session.
		assertNotEquals(first, rpm.getQuickObjectHandle());
		assertEquals("SAE.RPM", engine(461, rpm.getQuickObjectHandle(), 0));
		// On reopening, the second page, the last one used, is current.
		assertSame(speed.getParent(), q.getCurrentQuickGaugesView());
		assertTrue(shown(speed), shown(speed).matches("\n[0-9.]+ mph"));

		swipe(q, 50, 250);
		assertSame(rpm.getParent(), q.getCurrentQuickGaugesView());
		assertEquals(2, q.m_pageNumberView.getChildCount());
		String before = shown(rpm);
		// Running the looper again lets the demo feed post a new value, which changes the shown
		// text.
		idle();
		assertNotEquals(before, shown(rpm));
		assertTrue(shown(rpm), shown(rpm).matches("\n[0-9]+ rpm"));
	}

	@Test
	public void addGaugeSaveKeepsItMovingCancelRemovesIt() {
		QuickGaugesActivity q = gauges();
		long t = SystemClock.uptimeMillis();
		// A quick press and release on the scroll view, 50 ms apart, is expected to reveal the
		// navigation bar.
		q.m_scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		q.m_scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, q.m_navbar.getVisibility());
		click(q, EDIT);
		click(q, ADD);
		QuickGaugesEditorActivity editor = open(q, QuickGaugesEditorActivity.class);
		editor.onBackPressed();
		// Back does not close the editor for a new gauge, so only the footer buttons can end it.
		assertFalse(editor.isFinishing());
		click(editor, R.id.footer_button1);
		returnTo(q, editor);
		QuickGaugesView page = q.getCurrentQuickGaugesView();
		assertEquals(1, page.getGaugeCount());
		// A saved new gauge starts out moving, with the toolbar hidden until the tap below places
		// it.
		assertTrue(page.m_isGaugeMoving);
		assertEquals(View.GONE, q.m_toolbar.getVisibility());
		tap(page, 5, 5);
		assertEquals(View.VISIBLE, q.m_toolbar.getVisibility());

		click(q, ADD);
		editor = open(q, QuickGaugesEditorActivity.class);
		// The handle is read before cancelling, because the cancelled gauge is then gone from the
		// page.
		int handle = page.getGaugeByIndex(1).getQuickObjectHandle();
		click(editor, R.id.footer_button2);
		returnTo(q, editor);
		assertEquals(1, page.getGaugeCount());
		assertFalse(NativeEngineGauges.gauges.containsKey(handle));
	}

	@Test
	public void editGaugeStyleTypeSizeLabelLimitsWarningsColours() {
		QuickGaugesActivity q = gauges();
		QuickGaugesEditorActivity editor = editGauge(q);
		QuickGaugeView gauge = q.getCurrentQuickGaugesView().getGaugeByIndex(0);
		int handle = gauge.getQuickObjectHandle();
		// The footer is hidden when the editor opens on an existing gauge.
		assertEquals(View.GONE, editor.findViewById(R.id.footer).getVisibility());
		choose(editor, "Style", "Digital");
		choose(editor, "Type", "Two values");
		tapItem(editor, "Size");
		tapDialog(editor, "Large");
		type(editor, "Label", "Boost");
		type(editor, "High Limit", "8000");
		// "low" is not a number, so the row below expects Low Warning to stay 0.0.
		type(editor, "Low Warning", "low");
		type(editor, "High Warning", "6500");
		tapItem(editor, "Text");
		ColorPickerActivity picker = open(editor, ColorPickerActivity.class);
		((GridView)picker.findViewById(R.id.grid_colors)).performItemClick(null, 3, 3);
		click(picker, R.id.button_ok);
		returnTo(editor, picker);
		assertTrue(rows(list(editor)).toString(), rows(list(editor)).containsAll(Arrays.asList("Style=Digital", "Type=Two values",
				"Value=SAE.RPM (rpm)", "Value 2=", "Size=Large", "Label=Boost", "High Limit=8000.0", "Low Warning=0.0", "High Warning=6500.0")));
		// The assertion expects that engine call on the gauge to return the colour chosen in the
		// picker.
		assertEquals(picker.m_selectedColor, engine(472, handle, 1));

		editor.onBackPressed();
		returnTo(q, editor);
		// Back from an editor opened on an existing gauge carries the new size and label to the
		// gauge on the page.
		assertEquals("Large", gauge.getRelativeSize());
		assertTrue(shown(gauge), shown(gauge).startsWith("Boost\n"));

		// Closed without Save, as when the app closes, the existing gauge stays
		option(gauge, "Edit gauge");
		editor = open(q, QuickGaugesEditorActivity.class);
		editor.finish();
		returnTo(q, editor);
		assertSame(gauge, q.getCurrentQuickGaugesView().getGaugeByIndex(0));
		assertTrue(NativeEngineGauges.gauges.containsKey(handle));
	}

	@Test
	public void lormeRixGaugesOfferWarningAndAlertDisplaysAndFixedColours() {
		QuickGaugesActivity q = gauges();
		QuickGaugesEditorActivity editor = editGauge(q);
		int handle = q.getCurrentQuickGaugesView().getGaugeByIndex(0).getQuickObjectHandle();
		choose(editor, "Style", "LormeRix");
		// Right after the switch to LormeRix, no "Low Limit=0.0" row is shown; after Type is set
		// to Custom, it is.
		assertFalse(rows(list(editor)).contains("Low Limit=0.0"));
		choose(editor, "Warning Display", "Fast Flash");
		type(editor, "High Alert", "7000");
		choose(editor, "Type", "Custom");
		assertTrue(rows(list(editor)).toString(), rows(list(editor)).containsAll(Arrays.asList("Warning Display=Fast Flash",
				"High Alert=7000.0", "Alert Display=Solid", "Low Limit=0.0")));
		assertEquals(3, engine(500, handle));
		tapItem(editor, "Face");
		// The Face picker is started with seven allowed colours.
		assertEquals(7, open(editor, ColorPickerActivity.class).getIntent().getStringArrayExtra("allowedColors").length);
	}

	@Test
	public void customSizeMustBe1To100() {
		QuickGaugesActivity q = gauges();
		QuickGaugesEditorActivity editor = editGauge(q);
		// "", "0", "101" and "99999999999" are each expected to leave the prompt open, while "100"
		// and then "1" close it, so the last size entered is 1.
		for (String size : new String[]{"", "0", "101", "99999999999", "100", "1"}) {
			tapItem(editor, "Size");
			// Custom is tapped unless the dialog in front is a showing prompt that has no list.
			if (!alert().isShowing() || alert().getListView() != null)
				tapDialog(editor, "Custom");
			AlertDialog custom = alert();
			find(custom.getWindow().getDecorView(), EditText.class).setText(size);
			press(custom, AlertDialog.BUTTON_POSITIVE);
			// The expected value is true exactly for the rejected inputs: empty, "0", "101", or
			// anything longer than three characters.
			assertEquals(size, size.length() == 0 || size.equals("0") || size.equals("101") || size.length() > 3, custom.isShowing());
			if (custom.isShowing())
				custom.dismiss();
		}
		assertTrue(rows(list(editor)).contains("Size=1%"));
		editor.onBackPressed();
		returnTo(q, editor);
		// A custom size of 1% becomes a size width of 0.01.
		assertEquals(0.01, q.getCurrentQuickGaugesView().getGaugeByIndex(0).getSizeWidth(), 1e-9);
	}

	@Test
	public void customSizeShowsAndOffersTheEnteredPercent() {
		QuickGaugesEditorActivity editor = editGauge(gauges());
		tapItem(editor, "Size");
		tapDialog(editor, "Custom");
		enter("29", AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows(list(editor)).toString(), rows(list(editor)).contains("Size=29%"));
		tapItem(editor, "Size");
		tapDialog(editor, "Custom");
		// Reopening Custom fills the prompt with the percent last entered, 29.
		assertEquals("29", find(alert().getWindow().getDecorView(), EditText.class).getText().toString());
	}

	/** Picks the PID from the picker the slot's name row opens. */
	void pickPid(QuickGaugesEditPidActivity slot, String row, String search) {
		tapItem(slot, row);
		AddPidActivity picker = open(slot, AddPidActivity.class);
		((EditText)picker.findViewById(R.id.search_text)).setText(search);
		ListView pids = list(picker);
		// Taps the second row, index 1, of the list left by the search.
		pids.performItemClick(pids.getAdapter().getView(1, null, pids), 1, pids.getAdapter().getItemId(1));
		returnTo(slot, picker);
	}

	@Test
	public void pidSlotTakesAPidUnitsAndValueTypeAndOnlyLaterSlotsTurnOff() {
		QuickGaugesActivity q = gauges();
		QuickGaugesEditorActivity editor = editGauge(q);
		int handle = q.getCurrentQuickGaugesView().getGaugeByIndex(0).getQuickObjectHandle();
		choose(editor, "Type", "Dual needle");
		tapItem(editor, "Needle");
		QuickGaugesEditPidActivity slot = open(editor, QuickGaugesEditPidActivity.class);
		// The first slot has no "Enable display" row; the later slot below has one.
		assertFalse(rows(list(slot)).contains("Enable display"));
		pickPid(slot, "SAE.RPM", "vehicle speed");
		tapItem(slot, "mph");
		tapDialog(slot, "km/h");
		tapItem(slot, "Current Value");
		tapDialog(slot, "Maximum Value");
		assertEquals(Arrays.asList("Name", "SAE.VSS", "Unit System", "km/h", "Value Type", "Maximum Value"), rows(list(slot)));
		assertEquals(6, engine(465, handle, 0));
		slot.onBackPressed();
		returnTo(editor, slot);
		// Back from the slot writes the chosen PID and unit into the Needle row.
		assertTrue(rows(list(editor)).contains("Needle=SAE.VSS (km/h)"));

		tapItem(editor, "Needle 2");
		slot = open(editor, QuickGaugesEditPidActivity.class);
		pickPid(slot, "", "coolant");
		assertEquals("SAE.ECT", engine(461, handle, 1));
		// Turning the later slot off is expected to empty both its PID and its unit.
		tapItem(slot, "Enable display");
		assertEquals(Arrays.asList("", ""), Arrays.asList(engine(461, handle, 1), engine(463, handle, 1)));
		slot.onBackPressed();
		returnTo(editor, slot);
		assertTrue(rows(list(editor)).contains("Needle 2="));
	}

	@Test
	public void copyRemoveWithConfirmationAndDragToTheNextPage() throws Exception {
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		click(q, OPTIONS);
		tapDialog(q, "Add Page");
		click(q, DONE);
		// Moving the finger right from 50 to 250 goes back to the first page, which is where the
		// gauge is added.
		swipe(q, 50, 250);
		click(q, EDIT);
		QuickGaugesView page = q.getCurrentQuickGaugesView();
		QuickGaugeView gauge = addGauge(q, "SAE.MAP");
		engine(484, gauge.getQuickObjectHandle(), "Boost");
		option(gauge, "Copy gauge");
		QuickGaugeView copy = page.getGaugeByIndex(1);
		assertNotEquals(gauge.getQuickObjectHandle(), copy.getQuickObjectHandle());
		// The copy gets its own handle but returns the value set on the original with call 484.
		assertEquals("Boost", engine(466, copy.getQuickObjectHandle()));
		// A copy starts selected and moving, like a new gauge, so the tap that follows places it.
		assertTrue(copy.getIsSelected() && page.m_isGaugeMoving);
		tap(page, 5, 5);

		option(copy, "Remove gauge");
		assertEquals("Do you want to remove this gauge?", message(alert()));
		// Declining the confirmation keeps both gauges on the page.
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, page.getGaugeCount());
		option(copy, "Remove gauge");
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, page.getGaugeCount());
		assertFalse(NativeEngineGauges.gauges.containsKey(copy.getQuickObjectHandle()));

		option(gauge, "Move gauge");
		float x = gauge.getLeft() + gauge.getWidth() / 2f, y = gauge.getTop() + gauge.getHeight() / 2f;
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 0; i < 2; i++) {
			// Holds the dragged gauge past the page's right edge over two moves, after which the
			// gauge is expected on the second page, now current.
			touch(page, MotionEvent.ACTION_MOVE, page.getWidth() + 10, y);
			Thread.sleep(5);
		}
		touch(page, MotionEvent.ACTION_UP, page.getWidth() + 10, y);
		idle();
		assertEquals(0, page.getGaugeCount());
		assertSame(gauge.getParent(), q.getCurrentQuickGaugesView());
		assertSame(q.m_quickGaugesViews.get(1), q.getCurrentQuickGaugesView());
		assertTrue(gauge.getIsSelected() && q.getCurrentQuickGaugesView().m_isGaugeMoving);
	}

	@Test
	public void addAPageAndRemoveTheCurrentOneWithConfirmation() {
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		click(q, OPTIONS);
		// With one page only, Remove Current Page is not offered.
		assertFalse(rows(listIn(alert().getWindow().getDecorView())).contains("Remove Current Page"));
		tapDialog(q, "Add Page");
		assertEquals(2, q.m_quickGaugesViews.size());
		assertSame(q.m_quickGaugesViews.get(1), q.getCurrentQuickGaugesView());
		click(q, OPTIONS);
		tapDialog(q, "Remove Current Page");
		assertEquals("You are about to delete this entire page", message(alert()));
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, q.m_quickGaugesViews.size());
		click(q, OPTIONS);
		tapDialog(q, "Remove Current Page");
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, q.m_quickGaugesViews.size());
		// After the second page is removed, the first page becomes current.
		assertSame(q.m_quickGaugesViews.get(0), q.getCurrentQuickGaugesView());
	}

	/** Options, Export Page or Import Page, with this file name. */
	static AlertDialog exportOrImport(QuickGaugesActivity q, String option, String filename) {
		click(q, OPTIONS);
		tapDialog(q, option);
		AlertDialog prompt = alert();
		EditText name = prompt.findViewById(R.id.edittext);
		// The prompt is filled with gauges.xml in the config directory.
		assertEquals(MainActivity.GetConfigDirPath() + "/gauges.xml", name.getText().toString());
		name.setText(filename);
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		// Returns whatever dialog is newest after confirming, such as an overwrite warning or an
		// error message.
		return alert();
	}

	@Test
	public void exportAPageAskingBeforeOverwritingAndImportItAsANewPage() throws Exception {
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		QuickGaugeView gauge = addGauge(q, "SAE.ECT");
		int handle = gauge.getQuickObjectHandle();
		engine(484, handle, "Coolant");
		engine(490, handle, 0, 0xFF0000FF);
		String file = MainActivity.GetConfigDirPath() + "/gauges.xml";
		exportOrImport(q, "Export Page", file);
		// Export writes the gauge's label as element text in the file.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(file).toPath())).contains(">Coolant<"));
		engine(484, handle, "Oil & coolant");
		AlertDialog warning = exportOrImport(q, "Export Page", file);
		assertEquals(file + " exists. Do you want to overwrite this file?", message(warning));
		// Overwriting puts the changed label in the file, which is why the import below expects
		// "Oil & coolant".
		press(warning, AlertDialog.BUTTON_POSITIVE);

		exportOrImport(q, "Import Page", file);
		assertEquals(2, q.m_quickGaugesViews.size());
		assertSame(q.m_quickGaugesViews.get(1), q.getCurrentQuickGaugesView());
		QuickGaugeView imported = q.getCurrentQuickGaugesView().getGaugeByIndex(0);
		int copy = imported.getQuickObjectHandle();
		// An imported page gets new gauges with their own handles, placed at the same centre and
		// size as the exported gauge.
		assertNotEquals(handle, copy);
		assertEquals(Arrays.asList("Oil & coolant", "SAE.ECT", "\u00b0F", 0xFF0000FF),
				Arrays.asList(engine(466, copy), engine(461, copy, 0), engine(463, copy, 0), engine(472, copy, 0)));
		assertEquals(Arrays.asList(gauge.getCenterX(), gauge.getCenterY(), gauge.getSizeWidth(), gauge.getRelativeSize()),
				Arrays.asList(imported.getCenterX(), imported.getCenterY(), imported.getSizeWidth(), imported.getRelativeSize()));

		exportOrImport(q, "Import Page", file + ".missing");
		// A file that cannot be read adds no page and shows an error.
		assertEquals(2, q.m_quickGaugesViews.size());
		assertEquals("Unable to read a page from " + file + ".missing", message(alert()));
	}

	/** The gallery pick the options' worker thread started. */
	static org.robolectric.shadows.ShadowActivity.IntentForResult galleryPick(Activity q) {
		// Takes the next activity started for a result, which must be the gallery pick.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(q).getNextStartedActivityForResult();
		assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		return pick;
	}

	@Test
	public void backgroundFromTheGalleryAndResetToDefault() throws Exception {
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		click(q, OPTIONS);
		tapDialog(q, "Set Background");
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = galleryPick(q);
		File image = new File(q.getFilesDir(), "photo.png");
		// Writes a real 960 x 480 PNG so the screen has an image to decode.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(960, 480, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		String uri = android.net.Uri.fromFile(image).toString();
		shadowOf(q).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse(uri)));
		idle();
		assertEquals(uri, engine(494));
		android.graphics.Bitmap bg = ((android.graphics.drawable.BitmapDrawable)q.m_backgroundImg.getDrawable()).getBitmap();
		// The bitmap description shows that the 960 x 480 image was decoded with a sample size of
		// 3.
		assertTrue(shadowOf(bg).getDescription(), shadowOf(bg).getDescription().endsWith("inSampleSize=3"));

		click(q, OPTIONS);
		tapDialog(q, "Set Background");
		tapDialog(q, "Reset To Default");
		// Reset To Default empties the background value stored in the engine.
		assertEquals("", engine(494));
		click(q, OPTIONS);
		tapDialog(q, "Set Background");
		pick = galleryPick(q);
		// A URI whose file does not exist gives an error and the background stays empty.
		shadowOf(q).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse(uri + ".gone")));
		idle();
		assertEquals("Unable to select image as background.", message(alert()));
		assertEquals("", engine(494));

		// With activity checks on, Robolectric throws when no app resolves the intent, so no
		// gallery is found.
		shadowOf(q.getApplication()).checkActivities(true);
		click(q, OPTIONS);
		tapDialog(q, "Set Background");
		assertEquals("Unable to find an app to choose an image. Is the Gallery app installed?", message(alert()));
	}

	@Test
	public void pagesSaveCopiesOfEachGaugesConfigurationAndPlacement() {
		QuickGaugesActivity q = gauges();
		click(q, EDIT);
		QuickGaugeView gauge = addGauge(q, "SAE.IAT");
		engine(484, gauge.getQuickObjectHandle(), "Intake");
		option(gauge, "Move gauge");
		QuickGaugesView page = q.getCurrentQuickGaugesView();
		float x = gauge.getLeft() + gauge.getWidth() / 2f, y = gauge.getTop() + gauge.getHeight() / 2f;
		touch(page, MotionEvent.ACTION_DOWN, x, y);
		touch(page, MotionEvent.ACTION_MOVE, x, y + 60);
		touch(page, MotionEvent.ACTION_UP, x, y + 60);
		tap(page, 5, 5);
		double centerY = gauge.getCenterY();
		// Centre Y is a fraction of page height, starting at 0.5 and moved by 60 px; on a page 600
		// px high it would be 0.6.
		assertEquals(0.5 + 60.0 / page.getHeight(), centerY, 0.01);
		click(q, DONE);
		// The value set after Done is not expected after reopening, so pages keep what was saved
		// when Done was tapped.
		engine(484, gauge.getQuickObjectHandle(), "Changed after saving");
		close(q);

		q = gauges();
		QuickGaugeView saved = q.getCurrentQuickGaugesView().getGaugeByIndex(0);
		assertEquals(Arrays.asList("Intake", "SAE.IAT", centerY, gauge.getSizeWidth()), Arrays.asList(engine(466, saved.getQuickObjectHandle()),
				engine(461, saved.getQuickObjectHandle(), 0), saved.getCenterY(), saved.getSizeWidth()));
	}
}
