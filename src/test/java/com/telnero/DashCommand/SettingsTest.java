/*
 * Drives the Settings screen and the screens it opens by tapping rows, picking items in dialogs
 * and typing into editors. Each test then checks both what the rows show and what the app stores
 * or applies. Most tests open Settings or a sub-screen again after a change, so the assertions
 * read values loaded afresh rather than views left over from the tap. Some tests set stored
 * settings or the label type property before opening Settings to choose which rows appear and what
 * they start from.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

public class SettingsTest extends SettingsScreens {

	@Test
	public void generalCheckRowsAreStoredAndShownAgain() {
		Settings s = settings();
		ListView list = list(s);
		// Four rows are toggled by tapping the row itself, and Fullscreen mode is toggled through
		// its box, which covers both ways a check row can change.
		for (String label : new String[]{"Start in dashboards", "Show status bar", "Enable demo mode", "Loop playback"})
			tapRow(s, list, label);
		// the box itself, as well as the row
		find(row(list, "Fullscreen mode"), android.widget.CheckBox.class).performClick();
		idle();
		// Fullscreen takes effect on the open Settings window at once, through the window flag.
		assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(MainActivity.IsConnected());

		// A new Settings instance reads the stored values. Show status bar is expected unchecked
		// after its tap, and the other four rows checked.
		ListView again = list(settings());
		assertEquals(Arrays.asList(true, false, true, true, true), Arrays.asList(checked(again, "Start in dashboards"),
				checked(again, "Show status bar"), checked(again, "Fullscreen mode"), checked(again, "Enable demo mode"),
				checked(again, "Loop playback")));
	}

	@Test
	public void gpsAndAccelerometerReadingsReachTheEngine() {
		// The permission is granted and the accelerometer is registered with the shadow sensor
		// manager before the rows are enabled. Enabling the rows can then subscribe to both
		// sources.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		LocationManager locations = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Settings s = settings();
		tapRow(s, list(s), "Enable GPS");
		tapRow(s, list(s), "Enable Accelerometer");
		// Checked in a newly opened Settings, so the GPS choice was stored and not only shown.
		assertTrue(checked(list(settings()), "Enable GPS"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.137);
		here.setLongitude(11.575);
		// The simulated fix and sensor event go to whatever listeners the enabled rows registered.
		// idle() runs the posted callbacks before NativeEngine is read.
		shadowOf(locations).simulateLocation(here);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, 0.2f, 9.8f}).build());
		idle();
		// A delta of 0 means the latitude and the three axes must arrive unchanged.
		assertEquals(48.137, NativeEngine.location.getLatitude(), 0);
		assertArrayEquals(new float[]{0.5f, 0.2f, 9.8f}, NativeEngine.acceleration, 0);

		// Tapping both rows again turns them off. The engine call is then expected to return
		// false, and neither manager has listeners left, so disabling unregisters both.
		tapRow(s, list(s), "Enable GPS");
		tapRow(s, list(s), "Enable Accelerometer");
		assertFalse((Boolean)MainActivity.JniCall(28, null));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void screenOrientationIsStoredAndRotatesTheScreens() {
		Settings s = settings();
		tapRow(s, list(s), "Screen orientation");
		SettingsScreenOrientationActivity o = next(s, SettingsScreenOrientationActivity.class);
		// Landscape applies at once to the picker itself and is stored in
		// MainActivity.s_appOrientation. Back on Settings, the row text, Settings' own requested
		// orientation and the value read from the settings all agree.
		tapRow(o, list(o), "Landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, MainActivity.s_appOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, o.getRequestedOrientation());
		back(s, o);
		assertRow(list(s), "Screen orientation", "Landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, SettingsScreenOrientationActivity.GetOrientationFromSettings());
	}

	@Test
	public void themeColorIsEnabledAndPickedAndACancelKeepsIt() {
		Settings s = settings();
		tapRow(s, list(s), "Theme Color");
		SettingsThemeColorActivity t = next(s, SettingsThemeColorActivity.class);
		tapRow(t, list(t), "Enable theme color");
		assertTrue(checked(list(t), "Enable theme color"));

		// Runs twice: first with red 17 and OK, then with red 16 and Cancel. 17, 32 and 48 are
		// 0x11, 0x20 and 0x30, so both passes expect 0xFF112030. OK stores that color, and Cancel
		// keeps it instead of 0xFF102030.
		for (int ok = 1; ok >= 0; ok--) {
			tapRow(t, list(t), "Color");
			ColorPickerActivity picker = next(t, ColorPickerActivity.class);
			((EditText)picker.findViewById(R.id.edittext_red)).setText("" + (16 + ok));
			((EditText)picker.findViewById(R.id.edittext_green)).setText("32");
			((EditText)picker.findViewById(R.id.edittext_blue)).setText("48");
			picker.findViewById(ok == 1 ? R.id.button_ok : R.id.button_cancel).performClick();
			back(t, picker);
			// The Color row shows the stored color as the ColorDrawable background of its image
			// view, with full alpha.
			android.graphics.drawable.ColorDrawable shown = (android.graphics.drawable.ColorDrawable)
					row(list(t), "Color").findViewById(R.id.image).getBackground();
			assertEquals(0xFF112030, shown.getColor());
		}
		// a typed component above 255 counts as 255 and leaves the others alone
		tapRow(t, list(t), "Color");
		ColorPickerActivity picker = next(t, ColorPickerActivity.class);
		type(picker, R.id.edittext_red, "300");
		picker.findViewById(R.id.button_ok).performClick();
		back(t, picker);
		assertEquals(0xFFFF2030, ((android.graphics.drawable.ColorDrawable)row(list(t), "Color").findViewById(R.id.image).getBackground()).getColor());
		// Opening Theme Color again from Settings shows the enable box still checked, so that
		// choice was stored.
		tapRow(s, list(s), "Theme Color");
		assertTrue(checked(list(next(s, SettingsThemeColorActivity.class)), "Enable theme color"));
	}

	@Test
	public void unitsAndDateTimeChoicesAreStoredAndShown() {
		Settings s = settings();
		tapRow(s, list(s), "Units");
		CategorySettingsActivity units = next(s, CategorySettingsActivity.class);
		// Units lists exactly these six categories in this order. Pressure opens a choice dialog,
		// and its bar item becomes the row's value.
		assertEquals(Arrays.asList("Distance", "Speed", "Temperature", "Pressure", "Volume", "Fuel economy"), rowLabels(list(units)));
		tapRow(units, list(units), "Pressure");
		choose("bar");
		assertRow(list(units), "Pressure", "bar");

		tapRow(s, list(s), "Date & time");
		CategorySettingsActivity time = next(s, CategorySettingsActivity.class);
		tapRow(time, list(time), "Start of day");
		// Start of day opens a TimePickerDialog. Setting 5:30 leaves the picker's minute at 0, and
		// OK shows 5:00 AM in 12-hour format.
		TimePickerDialog picker = (TimePickerDialog)ShadowDialog.getLatestDialog();
		picker.updateTime(5, 30);
		assertEquals(0, (int)find(picker.getWindow().getDecorView(), android.widget.TimePicker.class).getMinute()); // whole hours
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertRow(list(time), "Start of day", "5:00 AM");
		tapRow(time, list(time), "Time format");
		// Switching to 24 hour reformats the stored start to 5:00 without asking again. Picking
		// the format already in use leaves the row as it was.
		choose("24 hour");
		assertRow(list(time), "Start of day", "5:00");
		tapRow(time, list(time), "Time format");
		choose("24 hour"); // the format already in use
		assertRow(list(time), "Start of day", "5:00");

		// Opening Units again shows that the pressure choice survived the date and time changes.
		tapRow(s, list(s), "Units");
		assertRow(list(next(s, CategorySettingsActivity.class)), "Pressure", "bar");
	}

	/** Noon and midnight keep their hour through the picker and a change of time format. */
	@Test
	public void twelveOClockConvertsBothWays() {
		// Each case holds the stored 12-hour value, the hour the picker must open at, and the row
		// text after switching to 24 hour. 12:00 PM opens at hour 12 and reads 12:00; 12:00 AM
		// opens at hour 0 and reads 0:00.
		String[][] cases = {{"12:00 PM", "12", "12:00"}, {"12:00 AM", "0", "0:00"}};
		for (String[] c : cases) {
			// The settings are written before Settings opens. The format is reset to 12 hour on
			// each pass because the previous pass switched it to 24 hour.
			MainActivity.SetSettingCurrentValue("Start of day", c[0]);
			MainActivity.SetSettingCurrentValue("Time format", "12 hour");
			Settings s = settings();
			tapRow(s, list(s), "Date & time");
			CategorySettingsActivity time = next(s, CategorySettingsActivity.class);
			tapRow(time, list(time), "Start of day");
			assertEquals(Integer.parseInt(c[1]), shadowOf((TimePickerDialog)ShadowDialog.getLatestDialog()).getHourOfDay());
			// The picker is cancelled, so only the format change can alter the row.
			ShadowDialog.getLatestDialog().cancel();
			tapRow(time, list(time), "Time format");
			choose("24 hour");
			assertRow(list(time), "Start of day", c[2]);
		}
	}

	@Test
	public void currencySymbolListedOrTyped() {
		Settings s = settings();
		tapRow(s, list(s), "Currency symbol");
		CurrencyActivity c = next(s, CurrencyActivity.class);
		// Tapping a listed symbol selects it, and back on Settings the row shows the euro sign.
		tapRow(c, list(c), "\u20ac");
		back(s, c);
		assertRow(list(s), "Currency symbol", "\u20ac");

		tapRow(s, list(s), "Currency symbol");
		c = next(s, CurrencyActivity.class);
		((EditText)c.findViewById(R.id.edittext)).setText("CHF");
		// Typing a symbol checks the screen's radio button. The typed text is what Settings shows
		// after back.
		assertTrue(((android.widget.RadioButton)c.findViewById(R.id.radio)).isChecked());
		back(s, c);
		assertRow(list(s), "Currency symbol", "CHF");
	}

	@Test
	public void contactRowMailsTheSupportAddress() {
		Settings s = settings();
		tapRow(s, list(s), "Contact support@vendor.example");
		ContactActivity c = next(s, ContactActivity.class);
		// The contact screen's email row starts an activity whose EXTRA_INTENT extra is an
		// ACTION_SEND. That send has the one address named in the Settings row as its only
		// recipient.
		tapRow(c, list(c), "Email support");
		Intent mail = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void userManualIsCopiedAndOpened() throws Exception {
		// Sets the label type before Settings opens. rowsFollowTheLabelType shows that types other
		// than "3" list the User manual row.
		System.setProperty("privatelabel.type", "1");
		Settings s = settings();
		tapRow(s, list(s), "User manual");
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		// The manual is copied to a file whose path is the intent's data. Its header is read as
		// ISO-8859-1 so each byte maps to one char before the PDF signature is checked.
		File copy = new File(view.getData().getPath());
		assertTrue(new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1").startsWith("%PDF-"));

		// With checkActivities on, no installed activity resolves the PDF view intent. The row
		// must then show a dialog asking for a PDF reader.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapRow(s, list(s), "User manual");
		assertTrue(((android.widget.TextView)dialog().findViewById(android.R.id.message)).getText().toString()
				.startsWith("You must install a PDF reader"));
	}

	@Test
	public void linksAndVersionRow() {
		startLabel4();
		Settings s = settings();
		String[][] links = {{"FAQ", "http://www.partner-maps.example/dashcommand-support"},
			{"Privacy Policy", "http://www.partner-gauges.example/privacy-policy-cookie-restriction-mode"},
			{"Rate this application", "market://details?id=com.lormerix.DashLink"}};
		// Each link row starts a view intent whose data string equals the listed one exactly.
		for (String[] link : links) {
			tapRow(s, list(s), link[0]);
			assertEquals(link[1], shadowOf(s).getNextStartedActivity().getDataString());
		}
		// The product row shows the version as its value, and tapping it starts nothing.
		assertRow(list(s), "DashCommand\u2122", "2.3.11");
		tapRow(s, list(s), "DashCommand\u2122");
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void rowsFollowTheLabelType() {
		// Aux input only is set once, before any start, so every label type's Settings must show
		// it checked.
		MainActivity.Obdii_SetAuxInputOnly(true);
		String[] types = {"3", "1", "4"};
		for (String type : types) {
			System.setProperty("privatelabel.type", type);
			// Each type restarts the app under that label. The activity main starts at launch is
			// taken off the queue so it is not mistaken for one started later.
			start();
			shadowOf(main).getNextStartedActivity();
			ListView list = list(settings());
			// Rows per type: Theme Color only for "3"; User manual and OBD-II interface type for
			// every type but "3"; FAQ only for "4". The type string is the failure message.
			assertEquals(type, type.equals("3"), rowLabels(list).contains("Theme Color"));
			assertEquals(type, !type.equals("3"), rowLabels(list).contains("User manual"));
			assertEquals(type, !type.equals("3"), rowLabels(list).contains("OBD-II interface type"));
			assertEquals(type, type.equals("4"), rowLabels(list).contains("FAQ"));
			assertRow(list, "Aux input type", "None");
			assertTrue(type, checked(list, "Aux input only"));
			// Only types that list the OBD-II interface row can be checked for its default.
			if (!type.equals("3"))
				assertRow(list, "OBD-II interface type", "ELM327 compatible");
		}
	}
}
