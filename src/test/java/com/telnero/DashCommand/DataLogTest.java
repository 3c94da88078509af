/*
 * Robolectric tests cover live PID values, starting and stopping logging, the PID picker, log
 * lists by vehicle, marking, playback, deletion, email, export and rename. The @Before method
 * enables demo mode, registers two vehicles and sets speed and RPM as the PID list, so every test
 * starts with those two rows. record selects a vehicle, sets the logging state to 2, advances the
 * main looper clock, sets the state back to 1 and returns the newest log key. Tests therefore
 * record before opening the recorder screen. openLogs pauses the recorder controller so playback
 * can later resume it. Results are checked against MainActivity's engine calls and
 * NativeEngineLogging's frames and CSV.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Data logging from the hub's Data logging row, with demo mode's simulated vehicle connected. */
public class DataLogTest extends AppTest {

	/**
	 * Vehicle keys returned by JniCall 101; record and the per-vehicle log lists take them.
	 */
	private int ford, camry;
	/**
	 * Kept so openLogs can pause the recorder and the playback test can resume it.
	 */
	private ActivityController<DataLogRecordActivity> recorder;

	@Before
	public void connect() {
		start();
		MainActivity.Settings_SetEnableDemoMode(true);
		// JniCall 101 takes year, make, model and engine strings and returns the vehicle's key as
		// an Integer.
		ford = (Integer)MainActivity.JniCall(101, new Object[]{"2015", "Ford", "F-150", "3.5L V6"});
		camry = (Integer)MainActivity.JniCall(101, new Object[]{"2018", "Toyota", "Camry", "2.5L I4"});
		// speed shown in English units, RPM in metric
		MainActivity.DataLogging_SetPidList(new String[]{"SAE.VSS", "SAE.RPM"}, new int[]{1, 0});
	}

	private DataLogRecordActivity openRecorder() {
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), "Data logging");
		// The recorder is built from the intent the hub started, so this test owns its lifecycle
		// through the controller.
		recorder = Robolectric.buildActivity(DataLogRecordActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return recorder.get();
	}

	private static void wait(int seconds) {
		// Advances the main looper's clock by that many seconds, running every task due in that
		// time; this is what produces samples and playback frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Records a log of about that many seconds on the vehicle and returns its key. */
	private int record(int vehicle, int seconds) {
		// Render-thread call 100 selects the vehicle before logging starts, so the new log belongs
		// to it.
		main.ScheduleRenderThreadJniCall(100, new Object[]{vehicle});
		idle();
		MainActivity.Logging_SetLoggingState(2);
		wait(seconds);
		MainActivity.Logging_SetLoggingState(1);
		idle();
		// -1 lists logs of every vehicle; record takes the last key as the log just made.
		int[] keys = MainActivity.GetVehicleLogFileKeyList(-1);
		return keys[keys.length - 1];
	}

	private static ListView dialogList() {
		// The first ListView in the latest dialog's window is the option list that a menu click
		// opened.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
	}

	private static <T extends View> List<T> findAll(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Includes the root when it matches, then recurses into children in order, so results
		// follow the view tree depth-first.
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup)v).getChildAt(i), type));
		return found;
	}

	private static String texts(Dialog d) {
		StringBuilder s = new StringBuilder();
		// Joins every TextView's text with a bar, so a title and message come out as, for example,
		// "ERROR|The export failed.|".
		for (TextView t : findAll(d.getWindow().getDecorView(), TextView.class))
			s.append(t.getText()).append('|');
		return s.toString();
	}

	/** The logging option of the overflow menu, or of the Add PIDs menu. */
	private void option(Activity rec, int menuItem, String row) {
		// In these tests, menu item 3 opens the logging options and item 1 the Add and Remove PIDs
		// list.
		shadowOf(rec).clickMenuItem(menuItem);
		idle();
		tapRow(rec, dialogList(), row);
	}

	private DataLogsVehicleLogsActivity openLogs(DataLogRecordActivity rec, String vehicleRow) {
		option(rec, 3, "Log File Management");
		// The recorder is paused as its screen is covered, which lets the playback test resume it
		// and see the controls appear.
		recorder.pause();
		DataLogsVehiclesActivity vehicles = next(rec, DataLogsVehiclesActivity.class);
		tapRow(vehicles, (ListView)vehicles.findViewById(R.id.list), vehicleRow);
		return next(vehicles, DataLogsVehicleLogsActivity.class);
	}

	private static void mark(DataLogsVehicleLogsActivity logs, int row) {
		ListView list = (ListView)logs.findViewById(R.id.list);
		// Clicks the row with a freshly built view; each click toggles that log's mark, and the
		// footer buttons count the marks.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
	}

	private static Button button(Activity a, int id) {
		return (Button)a.findViewById(id);
	}

	/** Value, units, min, avg, max of a data-record row. */
	private static List<String> row(DataLogRecordActivity rec, int i) {
		ListView list = (ListView)rec.findViewById(R.id.list);
		View v = list.getAdapter().getView(i, null, list);
		List<String> r = new ArrayList<>();
		// Reads six fields per row, so index 0 is the PID name, 1 the value, 2 the units and 3 to
		// 5 the min, average and max.
		for (int id : new int[]{R.id.pidname, R.id.value, R.id.units, R.id.value_min, R.id.value_average, R.id.value_max})
			r.add(((TextView)v.findViewById(id)).getText().toString());
		return r;
	}

	private static int loggingIconColor(Activity rec) {
		try {
			// The second action-bar item view is the logging toggle. Its icon tint is read by
			// reflection from the BitmapDrawable's state.
			ActionMenuItemView item = findAll(rec.getWindow().getDecorView(), ActionMenuItemView.class).get(1);
			Object state = field(item.getItemData().getIcon(), android.graphics.drawable.BitmapDrawable.class, "mBitmapState");
			return ((android.content.res.ColorStateList)field(state, state.getClass(), "mTint")).getDefaultColor();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only in class c, so callers pass the class that declares the
		// field.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void liveValuesShowMinAvgMaxInTheChosenUnitsAndPidsCanBeDeleted() {
		DataLogRecordActivity rec = openRecorder();
		wait(3); // samples a second apart differ
		List<String> speed = row(rec, 0), rpm = row(rec, 1);
		assertEquals(Arrays.asList("Vehicle speed", "mph"), Arrays.asList(speed.get(0), speed.get(2)));
		assertEquals(Arrays.asList("Engine RPM", "rpm"), Arrays.asList(rpm.get(0), rpm.get(2)));
		// Min strictly below max holds only if the RPM samples changed during the three seconds;
		// the average must lie between them.
		double min = Double.parseDouble(rpm.get(3)), avg = Double.parseDouble(rpm.get(4)), max = Double.parseDouble(rpm.get(5));
		assertTrue(rpm.toString(), min < max && min <= avg && avg <= max);

		ListView list = (ListView)rec.findViewById(R.id.list);
		list.getChildAt(0).performLongClick();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 switches the speed row's units. Afterwards both unit flags are 0, the same flag
		// that RPM was given in connect.
		assertEquals("Show Metric", menu.getListView().getAdapter().getItem(1).toString());
		menu.getListView().performItemClick(null, 1, 0);
		idle();
		assertEquals("km/h", row(rec, 0).get(2));
		assertArrayEquals(new int[]{0, 0}, (int[])MainActivity.DataLogging_GetPidList()[1]);

		// RPM has the same units in both systems: only Delete PID is offered
		list.getChildAt(1).performLongClick();
		menu = ShadowAlertDialog.getLatestAlertDialog();
		// With Delete PID the only item, position 0 removes RPM and leaves the speed PID alone.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		menu.getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertArrayEquals(new String[]{"SAE.VSS"}, (String[])MainActivity.DataLogging_GetPidList()[0]);
	}

	@Test
	public void startStopAndResetLoggingFollowedByTheIcon() {
		DataLogRecordActivity rec = openRecorder();
		main.ScheduleRenderThreadJniCall(100, new Object[]{ford});
		// 0xFFFFFFFF is opaque white while idle and 0xFFFF0000 opaque red once Start sets logging
		// state 2.
		assertEquals(0xFFFFFFFF, loggingIconColor(rec));
		option(rec, 3, "Start Data Logging");
		assertEquals(2, MainActivity.Logging_GetLoggingState());
		assertEquals(0xFFFF0000, loggingIconColor(rec));
		wait(3);

		shadowOf(rec).clickMenuItem(3);
		idle();
		// While logging, the options list offers Stop in place of Start, followed by Log File
		// Management.
		assertEquals(Arrays.asList("Stop Data Logging", "Log File Management"), rowLabels(dialogList()));
		tapRow(rec, dialogList(), "Stop Data Logging");
		assertEquals(0xFFFFFFFF, loggingIconColor(rec));
		int[] keys = MainActivity.GetVehicleLogFileKeyList(ford);
		assertEquals(1, keys.length);
		// Field 2 of the log information is a duration text; about three seconds gives a value
		// starting "0:00:0".
		assertTrue(MainActivity.GetLogFileInformation(keys[0])[2].startsWith("0:00:0"));

		// the toolbar toggle starts and stops too
		shadowOf(rec).clickMenuItem(2);
		idle();
		assertEquals(0xFFFF0000, loggingIconColor(rec));
		shadowOf(rec).clickMenuItem(2);
		idle();
		// Two toolbar clicks start and stop a second log for the same vehicle.
		assertEquals(2, MainActivity.GetVehicleLogFileKeyList(ford).length);

		// Reset starts the statistics again
		wait(3); // samples a second apart differ
		String[] before = MainActivity.GetPidRecordInfo("SAE.RPM");
		// Indexes 9 and 11 of the record info must differ before the reset; afterwards 9, 10 and
		// 11 all equal index 8, and the state is back to 1.
		assertFalse(Arrays.toString(before), before[9].equals(before[11]));
		shadowOf(rec).clickMenuItem(3);
		// Position 2 of the options list is Reset Logging, clicked without idling after the menu
		// click.
		dialogList().performItemClick(null, 2, 3); // Reset Logging
		String[] after = MainActivity.GetPidRecordInfo("SAE.RPM");
		assertEquals(Arrays.asList(after[8], after[8], after[8]), Arrays.asList(after[9], after[10], after[11]));
		assertEquals(1, MainActivity.Logging_GetLoggingState());
	}

	@Test
	public void addPidsWithThePickerRefusingLockedOnesThenRemovePids() {
		DataLogRecordActivity rec = openRecorder();
		option(rec, 1, "Add PIDs");
		AddPidActivity picker = next(rec, AddPidActivity.class);
		// The picker receives the current PIDs in the selectedPids extra.
		assertArrayEquals(new String[]{"SAE.VSS", "SAE.RPM"}, picker.getIntent().getStringArrayExtra("selectedPids"));
		shadowOf(picker).clickMenuItem(R.id.menu_show_pids); // unvalidated PIDs too
		// SAE.ECT is added, while FCA.TRANS_TEMP brings up a not-licensed dialog and stays out of
		// the list.
		pick(picker, "SAE.ECT");
		pick(picker, "FCA.TRANS_TEMP");
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("FCA.TRANS_TEMP is not licensed"));
		picker.onBackPressed();
		// Back sets the picker's result, which is delivered to the recorder by hand so it reloads
		// its rows; the new PID gets unit flag 0.
		shadowOf(rec).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals(Arrays.asList("Vehicle speed", "Engine RPM", "Engine coolant temperature"), rowLabels((ListView)rec.findViewById(R.id.list)));
		assertArrayEquals(new int[]{1, 0, 0}, (int[])MainActivity.DataLogging_GetPidList()[1]);

		option(rec, 1, "Remove PIDs");
		DataLogRecordEditActivity edit = next(rec, DataLogRecordEditActivity.class);
		ListView rows = (ListView)edit.findViewById(R.id.list);
		// Tapping rows marks them for deletion, and the footer button shows how many are marked.
		tapRow(edit, rows, "Vehicle speed");
		tapRow(edit, rows, "Engine coolant temperature");
		assertEquals("Delete PIDs (2)", button(edit, R.id.footer_button1).getText().toString());
		button(edit, R.id.footer_button1).performClick();
		idle();
		assertEquals(Arrays.asList("Engine RPM"), rowLabels(rows));
		assertArrayEquals(new String[]{"SAE.RPM"}, (String[])MainActivity.DataLogging_GetPidList()[0]);
	}

	@Test
	public void logsListedByVehicleAndForAllVehiclesNewestFirst() {
		// Three logs, the first and third on the first vehicle; the two logs on that vehicle get
		// names so they can be found by label.
		int first = record(ford, 2), second = record(camry, 3), third = record(ford, 4);
		MainActivity.RenameVehicleLogFile(first, "Morning");
		MainActivity.RenameVehicleLogFile(third, "Evening");
		DataLogRecordActivity rec = openRecorder();
		option(rec, 3, "Log File Management");
		DataLogsVehiclesActivity vehicles = next(rec, DataLogsVehiclesActivity.class);
		ListView list = (ListView)vehicles.findViewById(R.id.list);
		// An all-vehicles row comes first, and each label carries its log count.
		assertEquals(Arrays.asList("All vehicles (3)", "2015 Ford F-150 (2)", "2018 Toyota Camry (1)"), rowLabels(list));

		tapRow(vehicles, list, "2015 Ford F-150 (2)");
		DataLogsVehicleLogsActivity logs = next(vehicles, DataLogsVehicleLogsActivity.class);
		assertEquals("2015 Ford F-150", logs.getTitle().toString());
		assertEquals(Arrays.asList("Evening", "Morning"), rowLabels((ListView)logs.findViewById(R.id.list)));

		tapRow(vehicles, list, "All vehicles (3)");
		logs = next(vehicles, DataLogsVehicleLogsActivity.class);
		assertEquals("All Vehicles", logs.getTitle().toString());
		// Newest first across vehicles: Evening, then the second vehicle's log under its generated
		// name, then Morning.
		assertEquals(Arrays.asList("Evening", MainActivity.GetLogFileInformation(second)[0], "Morning"),
				rowLabels((ListView)logs.findViewById(R.id.list)));
	}

	@Test
	public void playAndMoreNeedExactlyOneMarkedLogWhileDeleteTakesAny() {
		record(ford, 2);
		record(ford, 2);
		DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2015 Ford F-150 (2)");
		Button play = button(logs, R.id.footer_button1), more = button(logs, R.id.footer_button2), delete = button(logs, R.id.footer_button3);
		// With nothing marked, all three buttons are disabled; one mark enables all three; two
		// marks leave only Delete enabled, whose label counts them.
		assertFalse(play.isEnabled() || more.isEnabled() || delete.isEnabled());
		mark(logs, 0);
		assertTrue(play.isEnabled() && more.isEnabled() && delete.isEnabled());
		assertEquals("Play(1)", play.getText().toString());
		mark(logs, 1);
		assertFalse(play.isEnabled() || more.isEnabled());
		assertTrue(delete.isEnabled());
		assertEquals("Delete(2)", delete.getText().toString());
		mark(logs, 0);
		assertTrue(play.isEnabled() && more.isEnabled());
	}

	@Test
	public void playBackOneLogWithControlsProgressAndLoop() {
		int key = record(ford, 4);
		NativeEngineLogging.Log log = NativeEngineLogging.log(key);
		// The log's frame count serves as the seek bar's maximum and as the time needed to play to
		// the end.
		int frames = log.frames.size();
		DataLogRecordActivity rec = openRecorder();
		DataLogsVehicleLogsActivity logs = openLogs(rec, "2015 Ford F-150 (1)");
		mark(logs, 0);
		button(logs, R.id.footer_button1).performClick();
		// Play finishes the logs screen; resuming the recorder then shows the playback controls.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs.isFinishing());
		recorder.resume();
		shadowOf(Looper.getMainLooper()).idle();

		PlaybackControls controls = rec.m_playbackControls;
		assertEquals(View.VISIBLE, controls.getVisibility());
		List<Button> buttons = findAll(controls, Button.class);
		SeekBar bar = find(controls, SeekBar.class);
		assertEquals("Pause", buttons.get(0).getText().toString());
		wait(2);
		assertEquals(frames, bar.getMax());
		assertEquals(2, bar.getProgress());
		assertEquals(NativeEngineLogging.csv(log).split("\n")[2].split(",")[2], row(rec, 1).get(1));

		// at the end playback pauses on the last frame
		wait(frames);
		// At the end, the test expects state 4, a Play label and the bar on the last frame.
		assertEquals(4, MainActivity.Logging_GetLoggingState());
		assertEquals("Play", buttons.get(0).getText().toString());
		assertEquals(frames, bar.getProgress());

		// Loop playback (Settings) starts again from the first frame
		MainActivity.Logging_SetLoopPlayback(true);
		// With loop playback on, running for frames plus one seconds wraps to the first frame,
		// leaving the bar at 1 and the state at 3.
		buttons.get(0).performClick();
		wait(frames + 1);
		assertEquals(3, MainActivity.Logging_GetLoggingState());
		assertEquals(1, bar.getProgress());
		buttons.get(0).performClick();
		assertEquals(4, MainActivity.Logging_GetLoggingState());
		// Setting the progress does not seek by itself; onStopTrackingTouch sends the position,
		// read back through JniCall 383.
		bar.setProgress(frames / 2);
		controls.onStopTrackingTouch(bar); // the user lets go of the seek bar halfway
		idle();
		assertEquals(frames / 2, ((Integer)MainActivity.JniCall(383, null)).intValue());

		// The second button stops playback: the controls hide and the logging state returns to 1.
		buttons.get(1).performClick();
		idle();
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(1, MainActivity.Logging_GetLoggingState());
	}

	@Test
	public void deleteMarkedLogsAfterConfirmation() {
		int keep = record(ford, 1);
		record(ford, 1);
		record(ford, 1);
		MainActivity.RenameVehicleLogFile(keep, "Keep");
		DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2015 Ford F-150 (3)");
		mark(logs, 0);
		mark(logs, 1);
		// Marks the two newest logs. On the confirmation, positive cancels and negative deletes,
		// leaving only the oldest log, named Keep.
		button(logs, R.id.footer_button3).performClick();
		AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm).contains(logs.getString(R.string.delete_log_warning)));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Cancel
		idle();
		assertEquals(3, MainActivity.GetVehicleLogFileKeyList(ford).length);
		button(logs, R.id.footer_button3).performClick();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK
		idle();
		assertArrayEquals(new int[]{keep}, MainActivity.GetVehicleLogFileKeyList(ford));
		assertEquals(Arrays.asList("Keep"), rowLabels((ListView)logs.findViewById(R.id.list)));
	}

	private File sentFile(DataLogsVehicleLogsActivity logs) {
		// Email goes through a chooser wrapping a send intent; the stream URI's last path segment
		// names a file in the config directory, which must exist.
		Intent chooser = shadowOf(logs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.lormerix.DashLink.FileProvider", uri.getAuthority());
		File file = new File(MainActivity.GetConfigDirPath(), uri.getLastPathSegment());
		assertTrue(file.getPath(), file.isFile());
		return file;
	}

	@Test
	public void emailLgfAndZippedCsvThroughTheFileProvider() throws Exception {
		int key = record(ford, 2);
		DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2015 Ford F-150 (1)");
		mark(logs, 0);
		button(logs, R.id.footer_button2).performClick();
		tapRow(logs, dialogList(), "Email .lgf (ScanXL file)");
		File lgf = sentFile(logs);
		assertTrue(lgf.getName().endsWith(".lgf"));
		// The .lgf attachment must be byte-for-byte the engine's data for the log.
		assertArrayEquals(MainActivity.GetVehicleLogFileData(key), Files.readAllBytes(lgf.toPath()));

		button(logs, R.id.footer_button2).performClick();
		tapRow(logs, dialogList(), "Email .csv (spreadsheet file)");
		File zip = sentFile(logs);
		assertTrue(zip.getName().startsWith("DataLogs-") && zip.getName().endsWith(".zip"));
		// The CSV option sends a zip whose first entry is the log's CSV.
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
			ZipEntry entry = in.getNextEntry();
			assertTrue(entry.getName().endsWith(".csv"));
			assertEquals(NativeEngineLogging.csv(NativeEngineLogging.log(key)), new String(in.readAllBytes()));
		}
	}

	@Test
	public void emailCsvWhereTheDateHoldsSlashes() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN); // dates as 2026/12/17
		try {
			// A zip must still be produced when dates hold slashes; the finally block restores the
			// default locale so later tests are unaffected.
			record(ford, 2);
			DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2015 Ford F-150 (1)");
			mark(logs, 0);
			button(logs, R.id.footer_button2).performClick();
			tapRow(logs, dialogList(), "Email .csv (spreadsheet file)");
			assertTrue(sentFile(logs).getName().endsWith(".zip"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void compressPutsAPathGivenTwiceInOnce() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile(), a = new File(dir, "a.csv"), b = new File(dir, "b.lgf");
		Files.write(a.toPath(), "1,2\n".getBytes());
		Files.write(b.toPath(), "LGF1\n".getBytes());
		// The path given twice produces one entry. Entries carry the bare file names, in the order
		// given.
		new Compress(new String[]{a.getPath(), a.getPath(), b.getPath()}, new File(dir, "out.zip").getPath()).zip();
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(new File(dir, "out.zip")))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				names.add(e.getName() + "=" + new String(in.readAllBytes()));
		}
		assertEquals(Arrays.asList("a.csv=1,2\n", "b.lgf=LGF1\n"), names);
	}

	private void export(DataLogsVehicleLogsActivity logs, String option, String path) {
		button(logs, R.id.footer_button2).performClick();
		tapRow(logs, dialogList(), option);
		AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
		EditText name = find(prompt.getWindow().getDecorView(), EditText.class);
		// Null keeps the prompt's suggested name.
		if (path != null)
			name.setText(path);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void exportLgfAndCsvOfTheRecordedFramesToANamedFile() throws Exception {
		int key = record(ford, 3);
		MainActivity.RenameVehicleLogFile(key, "Run");
		DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2015 Ford F-150 (1)");
		mark(logs, 0);
		// With the suggested name, the .lgf is written as Run.lgf in the config directory, named
		// after the renamed log.
		export(logs, "Export .lgf (ScanXL file)", null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(texts(alert), texts(alert).contains("Export Finished"));
		assertArrayEquals(MainActivity.GetVehicleLogFileData(key), Files.readAllBytes(new File(MainActivity.GetConfigDirPath(), "Run.lgf").toPath()));
		((AlertDialog)alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File csv = new File(MainActivity.GetConfigDirPath(), "run-export.csv");
		export(logs, "Export .csv (spreadsheet file)", csv.getPath());
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("The .csv file has been exported."));
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		List<String> lines = Files.readAllLines(csv.toPath());
		NativeEngineLogging.Log log = NativeEngineLogging.log(key);
		// The header shows speed in km/h even though the screen shows speed in English units. Each
		// following line is the frame index as the time, then that frame's rounded speed and RPM.
		assertEquals("Time (s),Vehicle speed (km/h),Engine RPM (rpm)", lines.get(0));
		assertEquals(log.frames.size() + 1, lines.size());
		assertTrue(log.frames.size() >= 3);
		for (int f = 0; f < log.frames.size(); f++)
			assertEquals(f + "," + Math.round(log.frames.get(f)[0][0]) + "," + Math.round(log.frames.get(f)[0][1]), lines.get(f + 1));

		for (String option : new String[]{"Export .lgf (ScanXL file)", "Export .csv (spreadsheet file)"}) {
			// A path into a missing directory makes both exports show the error dialog.
			export(logs, option, MainActivity.GetConfigDirPath() + "/no/such/dir/Run");
			assertTrue(texts(ShadowDialog.getLatestDialog()).contains("ERROR|The export failed."));
			((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void renameALogWhileAnEmptyNameIsIgnored() {
		int key = record(camry, 1);
		DataLogsVehicleLogsActivity logs = openLogs(openRecorder(), "2018 Toyota Camry (1)");
		mark(logs, 0);
		button(logs, R.id.footer_button2).performClick();
		tapRow(logs, dialogList(), "Rename");
		DataLogRenameActivity rename = next(logs, DataLogRenameActivity.class);
		EditText name = (EditText)rename.findViewById(R.id.file_name);
		// The field starts with the current name; the surrounding spaces are trimmed when saved.
		assertEquals(MainActivity.GetLogFileInformation(key)[0], name.getText().toString());
		name.setText("  Highway run ");
		button(rename, R.id.footer_button1).performClick();
		assertTrue(rename.isFinishing());
		assertEquals("Highway run", MainActivity.GetLogFileInformation(key)[0]);

		back(logs);
		assertEquals(Arrays.asList("Highway run"), rowLabels((ListView)logs.findViewById(R.id.list)));
		mark(logs, 0);
		button(logs, R.id.footer_button2).performClick();
		tapRow(logs, dialogList(), "Rename");
		rename = next(logs, DataLogRenameActivity.class);
		((EditText)rename.findViewById(R.id.file_name)).setText("   ");
		// A name of only spaces is ignored: the screen still closes and the earlier name stays.
		button(rename, R.id.footer_button1).performClick();
		assertTrue(rename.isFinishing());
		assertEquals("Highway run", MainActivity.GetLogFileInformation(key)[0]);
	}
}
