/*
 * Robolectric tests drive the hub's console screen through its options menu, checking the console
 * text, the debugging item's title, a sequential log file and the tech-log mail. Each test opens
 * the console with openFromHub and switches debugging on with menu. It then calls reproduce to
 * leave, visit Settings and come back. Engine output such as "Engine call 40" is expected only
 * after that Settings visit, made while debugging is on. menu idles the looper after each click,
 * so dialogs and file writes finish before any assertion reads them.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The console from the hub: debug output, clear, sequential writing, and the tech log sent by mail. */
public class ConsoleTest extends AppTest {

	private static String text(ConsoleActivity console) {
		return ((TextView)console.findViewById(R.id.console_text)).getText().toString();
	}

	private static void menu(ConsoleActivity console, int item) {
		shadowOf(console).clickMenuItem(item);
		idle();
	}

	/** The title the options menu shows for the debugging item. */
	private static String debugTitle(ConsoleActivity console) {
		// Builds a fresh menu and runs both the create and prepare callbacks, so the title
		// reflects the state that onPrepareOptionsMenu sets rather than whatever menu the activity
		// last displayed.
		Menu options = new PopupMenu(console, null).getMenu();
		console.onCreateOptionsMenu(options);
		console.onPrepareOptionsMenu(options);
		return options.findItem(R.id.menu_console_debug).getTitle().toString();
	}

	private static AlertDialog dialog() {
		// Cast to the AppCompat AlertDialog because callers use its findViewById and getButton on
		// the dialog opened by the previous menu click.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** Leaves the console, opens Settings (which asks the engine for its rows) and comes back. */
	private ConsoleActivity reproduce(ConsoleActivity console) {
		// Finishing first and reopening from the hub yields a new ConsoleActivity, so callers must
		// keep working with the returned instance.
		console.finish();
		openFromHub("Settings", Settings.class).finish();
		return openFromHub("Console", ConsoleActivity.class);
	}

	@Test
	public void consoleShowsEngineCallsWhileDebuggingClearsAndWritesToAFile() throws Exception {
		ConsoleActivity console = openFromHub("Console", ConsoleActivity.class);
		assertEquals("", text(console));
		assertEquals("Enable debugging", debugTitle(console));
		menu(console, R.id.menu_console_debug);
		assertEquals("Disable debugging", debugTitle(console));

		// The file sits in the app's files directory so the test can read it back; the dialog's
		// suggested path is then replaced with this one.
		File file = new File(console.getFilesDir(), "debug.tr");
		menu(console, R.id.menu_console_sequential_logging);
		EditText path = (EditText)dialog().findViewById(R.id.edittext);
		assertTrue(path.getText().toString().endsWith("/DashCommand_debug.tr"));
		path.setText(file.getPath());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Both the on-screen console and the chosen file must hold the line, showing that
		// sequential logging copies what the console captures.
		console = reproduce(console);
		assertTrue(text(console), text(console).contains("Engine call 40\n"));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Engine call 40\n"));

		menu(console, R.id.menu_console_clear);
		assertEquals("", text(console));

		// With debugging off, a second Settings visit must leave the cleared console empty, so
		// output is captured only while debugging is on.
		menu(console, R.id.menu_console_debug);
		assertEquals("Enable debugging", debugTitle(console));
		console = reproduce(console);
		assertEquals("", text(console));
	}

	@Test
	public void sendMailsTheTechLogToSupport() throws Exception {
		ConsoleActivity console = openFromHub("Console", ConsoleActivity.class);
		menu(console, R.id.menu_console_debug);
		console = reproduce(console);
		menu(console, R.id.menu_console_send);
		// The started intent wraps the mail intent in EXTRA_INTENT, so the action, recipients and
		// attachment are read from the inner intent.
		Intent mail = shadowOf(console).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.lormerix.DashLink.FileProvider/files/techlog.tr", uri.toString());
		// The attachment URI maps to techlog.tr in the config directory, which must contain the
		// output captured during the Settings visit.
		String log = new String(Files.readAllBytes(new File(MainActivity.GetConfigDirPath(), "techlog.tr").toPath()));
		assertTrue(log, log.contains("Engine call 40\n"));
	}

	@Test
	public void sendNeedsDebuggingOnBeforeTheConsoleOpened() {
		ConsoleActivity console = openFromHub("Console", ConsoleActivity.class);
		// Send refuses while debugging is off. Enabling debugging from inside this console still
		// gives only the reproduce message and starts no activity, because debugging must already
		// be on when the console opens.
		menu(console, R.id.menu_console_send);
		assertTrue(message(dialog()).startsWith("Debugging must be enabled before generating a tech log!"));

		menu(console, R.id.menu_console_debug);
		menu(console, R.id.menu_console_send);
		assertEquals("Please reproduce your concern and then return the the Console to generate a tech log.", message(dialog()));
		assertNull(shadowOf(console).getNextStartedActivity());
	}
}
