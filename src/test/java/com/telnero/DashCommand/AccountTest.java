/*
 * Drives the Account row's screens against a local account server that post() fills with form
 * requests. Each test starts with two accounts: alice's holds another phone only, and bob's
 * already holds this device. Screens are built with following() from the screen that launched
 * them. The hub's controller is kept in accountHub, which openAccount() sets and logIn() and
 * back() reuse, so a hub must be open before either runs. restart() simulates the app's next
 * start, so tests can check the silent login and the dialogs shown then.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Account row's jobs against the account server stand-in, started on a free port. */
public class AccountTest extends AppTest {

	/**
	 * The Account hub opened last. restart() sets it to null, and back() resumes it so the hub
	 * reloads its rows after a child screen closes.
	 */
	private ActivityController<AccountActivity> accountHub;
	/**
	 * The server's device id for this phone in bob's account, kept so a test can remove it as
	 * another client would.
	 */
	private String bobsPhone;

	@Before
	public void startServer() throws Exception {
		startAccountServer();
		// Two accounts: alice's holds another phone, bob's this one.
		post("function=createaccount&username=alice&password=alice-pw&email=alice@example.com&name=Alice%20Archer&optin=1");
		post("function=createaccount&username=bob&password=bob-pw&email=bob@example.com&name=Bob%20Baker&optin=0");
		// Alice's account gets a different uuid, so logging in as alice finds this phone missing
		// and offers to add it.
		post("function=adddevice&username=alice&password=alice-pw&device_uuid=phone-a&description=Phone%20A");
		// Bob's account already holds this phone's uuid, so a bob login shows no add-device
		// prompt.
		bobsPhone = addThisDevice("bob", "bob-pw");
	}

	// ---- the jobs

	@Test
	public void loggedOutHubListsTheGenericFeaturesAndAsksToLogInToBuy() throws Exception {
		AccountActivity account = openAccount().get();
		assertTrue(text(account, R.id.message).startsWith(account.getString(R.string.account_not_logged_in)));
		ExpandableListView list = (ExpandableListView)account.findViewById(R.id.list);
		PriceListAdapter prices = (PriceListAdapter)list.getExpandableListAdapter();
		assertEquals(1, prices.getGroupCount());
		assertEquals("DashLink", prices.getGroup(0));
		assertEquals(Arrays.asList("DashLink full version", "$9.99"), texts(prices.getChildView(0, 0, true, null, list)));

		// While logged out, a click on a price row only asks the user to log in.
		list.performItemClick(null, 1, 0);
		assertEquals("Please log in to purchase", message(dialog()));
	}

	@Test
	public void logInShowsTheServersMessageOnAWrongPasswordThenLogsIn() throws Exception {
		AccountActivity account = openAccount().get();
		account.findViewById(R.id.footer_button1).performClick();
		ActivityController<AccountLoginActivity> login = following(account, AccountLoginActivity.class);
		type(login.get(), R.id.edittext_username, "alice");
		type(login.get(), R.id.edittext_password, "wrong");
		login.get().findViewById(R.id.button_login).performClick();
		idle();
		assertEquals("Invalid username or password.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// A failed login leaves the login screen open, so the user can correct the password and
		// try again.
		assertFalse(login.get().isFinishing());

		type(login.get(), R.id.edittext_password, "alice-pw");
		login.get().findViewById(R.id.button_login).performClick();
		idle();
		back(login);
		assertEquals("alice", MainActivity.JniCall(62, null));
		assertEquals(Arrays.asList("DashLink is running in evaluation mode. Please purchase DashLink to unlock the features."
				+ " Or you can redeem a coupon if you have a code.", "Logged in as: alice", "Purchase", "Redeem coupon",
				"Manage account", "Done"), rowLabels(list(account)));
		// Alice's account doesn't hold this phone, so the hub offers to add it after the login.
		assertEquals("This device has not been added to your account. Would you like to add it now?", message(dialog()));
	}

	@Test
	public void reconnectLogsInTheSavedAccountAfterTheServerWasUnreachable() throws Exception {
		logIn("bob", "bob-pw");
		// This address can't be reached, so the saved login fails at the next start and the hub
		// offers the reconnect button.
		System.setProperty("account.server", "https://127.0.0.1:1/");
		restart();
		AccountActivity account = openAccount().get();
		assertNotNull(account.findViewById(R.id.button_reconnect));

		account.findViewById(R.id.button_reconnect).performClick();
		idle();
		assertTrue(message(dialog()).startsWith("Failed to connect to the Telnero server."));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		// With the real address back, the same reconnect button logs bob in without asking for the
		// password again.
		System.setProperty("account.server", accountUrl);
		account.findViewById(R.id.button_reconnect).performClick();
		idle();
		assertTrue(rowLabels(list(account)).contains("Logged in as: bob"));
	}

	@Test
	public void silentLoginAtTheNextStartKeepsTheAccountUntilItChanges() throws Exception {
		logIn("bob", "bob-pw");
		restart();
		// When the silent login succeeds, no dialog is shown at start.
		assertNull(dialog());
		assertTrue(rowLabels(list(openAccount().get())).contains("Logged in as: bob"));

		// Another phone removes this one from the account.
		post("function=removedevice&username=bob&password=bob-pw&device_id=" + bobsPhone);
		// This phone is no longer in the account, so the silent login fails: the evaluation notice
		// appears and the engine value checked next is emptied.
		restart();
		assertEquals("Evaluation Mode", title(dialog()));
		assertEquals("", MainActivity.JniCall(63, null));

		// Or changes the password: no server message, only the evaluation notice.
		addThisDevice("bob", "bob-pw");
		logIn("bob", "bob-pw");
		post("function=changepassword&username=bob&password=bob-pw&new_password=changed");
		restart();
		assertEquals("Evaluation Mode", title(dialog()));
		// The login footer button is present again, so the hub is back in its logged-out layout.
		assertNotNull(openAccount().get().findViewById(R.id.footer_button1));
	}

	@Test
	public void createAccountCatchesBadInputBeforeSending() {
		AccountActivity account = openAccount().get();
		account.findViewById(R.id.footer_button2).performClick();
		AccountCreateActivity create = following(account, AccountCreateActivity.class).get();
		// Each row gives username, password, verify, email and the expected message. The rows
		// cover a blank username, a blank password, mismatched passwords, an email with no @, a
		// domain with no dot, and a one-letter ending.
		String[][] cases = {
			{"", "pw", "pw", "carol@example.com", "The username and password cannot be blank."},
			{"carol", "", "", "carol@example.com", "The username and password cannot be blank."},
			{"carol", "pw", "pq", "carol@example.com", "The passwords do not match."},
			{"carol", "pw", "pw", "carol.example.com", "The email is not formatted correctly."},
			{"carol", "pw", "pw", "carol@example", "The email is not formatted correctly."},
			{"carol", "pw", "pw", "carol@example.c", "The email is not formatted correctly."},
		};
		for (String[] c : cases) {
			fill(create, c[0], c[1], c[2], c[3]);
			create.findViewById(R.id.button_create_account).performClick();
			idle();
			assertEquals(c[4], message(dialog()));
			dialog().dismiss();
			// No busy indicator was ever shown, so each case was rejected on the phone without a
			// request to the server.
			assertNull(shadowOf(create).getDialogById(PPE_Activity.DIALOG_CANCELABLE_BUSYINDICATOR));
		}
	}

	@Test
	public void createAccountRefusesATakenUsernameThenCreatesAndLogsIn() throws Exception {
		AccountActivity account = openAccount().get();
		account.findViewById(R.id.footer_button2).performClick();
		ActivityController<AccountCreateActivity> create = following(account, AccountCreateActivity.class);
		fill(create.get(), "bob", "pw", "pw", "carol@example.com");
		create.get().findViewById(R.id.button_create_account).performClick();
		idle();
		// A taken username is caught by the server, not by the local checks above.
		assertEquals("The username bob is already taken.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		fill(create.get(), "carol", "carol-pw", "carol-pw", "carol@example.com");
		create.get().findViewById(R.id.button_create_account).performClick();
		idle();
		assertEquals("Account Created!", title(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		back(create);
		// Creating the account also logs in as carol, which the hub shows once it is resumed.
		assertTrue(rowLabels(list(account)).contains("Logged in as: carol"));
		assertEquals("carol-pw", MainActivity.JniCall(63, null));
	}

	@Test
	public void forgotPasswordOpensTheServersPageInTheBrowser() {
		AccountActivity account = openAccount().get();
		account.findViewById(R.id.footer_button3).performClick();
		Intent browse = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The link is built from the configured account server URL, so it follows that setting.
		assertEquals(accountUrl + "forgot-password.php", browse.getDataString());
	}

	@Test
	public void logOutClearsTheLicencesAndReturnsToEvaluationMode() throws Exception {
		AccountActivity account = logIn("bob", "bob-pw");
		MainActivity.JniCall(64, new Object[]{"Generic", "", 0L});
		// Marking the app as purchased removes the evaluation notice, which makes the login row
		// the first row, as the next assertion checks.
		main.SetIsDashCommandPurchased();
		accountHub.pause().resume();
		assertEquals("Logged in as: bob", rowLabel(list(account), 0));

		tapRow(account, list(account), "Logged in as: bob");
		assertEquals("You are about to log out.", message(dialog()));
		// On this prompt the negative button is the one that logs out.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Logging out empties the engine's licences and clears the purchased flag, the saved
		// password and the logged-in layout.
		assertTrue(NativeEngine.licences.isEmpty());
		assertFalse(main.m_isDashCommandPurchased);
		assertEquals("", MainActivity.JniCall(63, null));
		assertNotNull(account.findViewById(R.id.footer_button1));
	}

	@Test
	public void addThisDeviceWithItsDefaultName() throws Exception {
		AccountActivity account = logIn("alice", "alice-pw");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		ActivityController<AccountAddDeviceActivity> add = following(account, AccountAddDeviceActivity.class);
		// The suggested name is built from the build's model and product, for example "Pixel
		// [sdk]".
		assertEquals(Build.MODEL + " [" + Build.PRODUCT + "]", text(add.get(), R.id.edittext_device_name));
		add.get().findViewById(R.id.button_add_device).performClick();
		idle();
		back(add);
		assertNull(dialog());
		assertEquals(Arrays.asList("Phone A", Build.MODEL + " [" + Build.PRODUCT + "]"), devices());
	}

	@Test
	public void addThisDeviceToAFullAccountRemovesAnotherFirst() throws Exception {
		// With phone-b added, alice has two devices, so adding a third makes the app ask which one
		// to remove first.
		post("function=adddevice&username=alice&password=alice-pw&device_uuid=phone-b&description=Phone%20B");
		AccountActivity account = logIn("alice", "alice-pw");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		ActivityController<AccountAddDeviceActivity> add = following(account, AccountAddDeviceActivity.class);
		type(add.get(), R.id.edittext_device_name, "My tablet");
		add.get().findViewById(R.id.button_add_device).performClick();
		idle();
		AlertDialog remove = (AlertDialog)dialog();
		ListView rows = picker(remove);
		assertEquals(Arrays.asList("Phone A", "Phone B"), rowLabels(rows));
		// OK stays disabled until a device is picked, so the dialog can't be confirmed with
		// nothing chosen.
		assertFalse(remove.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		press(remove, DialogInterface.BUTTON_POSITIVE);
		assertTrue(add.get().isFinishing());
		// Phone A was removed and the new device was added after the rest, with the name that was
		// typed.
		assertEquals(Arrays.asList("Phone B", "My tablet"), devices());
	}

	@Test
	public void manageDevicesRemovesAnotherDeviceThenThisOneLogsOut() throws Exception {
		post("function=adddevice&username=bob&password=bob-pw&device_uuid=phone-c&description=Phone%20C");
		AccountActivity account = logIn("bob", "bob-pw");
		ActivityController<AccountDevicesActivity> devices = manage(account, "Manage Devices", AccountDevicesActivity.class);
		ListView list = list(devices.get());
		// This phone comes first and its row carries the note that marks the current device.
		assertEquals(Arrays.asList("This phone", "Phone C"), rowLabels(list));
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("This is your device."));

		removeRow(devices.get(), 1);
		assertEquals(Arrays.asList("This phone"), rowLabels(list));
		// Removing this phone's own entry logs out and closes the devices screen, which the next
		// checks confirm.
		removeRow(devices.get(), 0);
		assertTrue(devices.get().isFinishing());
		back(devices);
		assertNotNull(account.findViewById(R.id.footer_button1));
	}

	@Test
	public void editDetailsStickOnTheServer() throws Exception {
		AccountActivity account = logIn("bob", "bob-pw");
		AccountEditDetailsActivity edit = manage(account, "Edit Account Info", AccountEditDetailsActivity.class).get();
		assertEquals("Bob Baker", text(edit, R.id.edittext_name));
		type(edit, R.id.edittext_name, "Bob Smith");
		type(edit, R.id.edittext_company, "Smith & Sons");
		((CheckBox)edit.findViewById(R.id.checkbox_optin)).setChecked(true);
		edit.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("Your information has been updated", message(dialog()));

		// At the next start a new Account screen asks for the password before managing the account.
		restart();
		account = openAccount().get();
		tapRow(account, list(account), "Manage account");
		ActivityController<AccountLoginActivity> login = following(account, AccountLoginActivity.class);
		assertEquals("bob", text(login.get(), R.id.edittext_username));
		type(login.get(), R.id.edittext_password, "bob-pw");
		login.get().findViewById(R.id.button_login).performClick();
		idle();
		// The login screen closes itself and opens the management page directly, so the test
		// follows from the login screen and not from the hub.
		assertTrue(login.get().isFinishing());
		AccountManageActivity manage = following(login.get(), AccountManageActivity.class).get();
		tapRow(manage, list(manage), "Edit Account Info");
		edit = following(manage, AccountEditDetailsActivity.class).get();
		assertEquals("Bob Smith", text(edit, R.id.edittext_name));
		assertEquals("Smith & Sons", text(edit, R.id.edittext_company));
		assertTrue(((CheckBox)edit.findViewById(R.id.checkbox_optin)).isChecked());
	}

	@Test
	public void changePasswordCatchesAMismatchAndTheNewOneLogsIn() throws Exception {
		AccountActivity account = logIn("bob", "bob-pw");
		AccountEditDetailsActivity edit = manage(account, "Edit Account Info", AccountEditDetailsActivity.class).get();
		edit.findViewById(R.id.button_change_password).performClick();
		AccountChangePasswordActivity change = following(edit, AccountChangePasswordActivity.class).get();
		type(change, R.id.edittext_password, "new-pw");
		type(change, R.id.edittext_confirm_password, "new-pq");
		change.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("The passwords do not match", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		type(change, R.id.edittext_confirm_password, "new-pw");
		change.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("Your password has been changed.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The engine's saved value follows the new password, so the silent login after restart
		// uses it and succeeds.
		assertEquals("new-pw", MainActivity.JniCall(63, null));
		restart();
		assertTrue(rowLabels(list(openAccount().get())).contains("Logged in as: bob"));
	}

	@Test
	public void changeEmailRefusesAnotherAccountsAddressThenChangesIt() throws Exception {
		AccountActivity account = logIn("bob", "bob-pw");
		ActivityController<AccountEditDetailsActivity> edit = manage(account, "Edit Account Info", AccountEditDetailsActivity.class);
		edit.get().findViewById(R.id.button_change_email).performClick();
		AccountChangeEmailActivity change = following(edit.get(), AccountChangeEmailActivity.class).get();
		assertEquals("bob@example.com", text(change, R.id.edittext_email));
		type(change, R.id.edittext_email, "alice@example.com");
		change.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("The email alice@example.com is already used by another account.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		type(change, R.id.edittext_email, "bob@new.example");
		change.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("Your email has been changed to bob@new.example.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Pausing and resuming the details screen makes it reload, so it shows the changed
		// address.
		edit.pause().resume();
		assertEquals("bob@new.example", text(edit.get(), R.id.text_email));
	}

	@Test
	public void redeemACouponShowsTheRefusal() throws Exception {
		AccountActivity account = logIn("bob", "bob-pw");
		tapRow(account, list(account), "Redeem coupon");
		AccountRedeemActivity redeem = following(account, AccountRedeemActivity.class).get();
		type(redeem, R.id.edit_field, "FREE-2024");
		redeem.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("The coupon FREE-2024 can't be redeemed.", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// A refused coupon keeps the redeem screen open and leaves the app unpurchased.
		assertFalse(redeem.isFinishing());
		assertFalse(main.m_isDashCommandPurchased);
	}

	// ---- helpers

	/** Adds this phone to the account as another client would; returns its device id. */
	private String addThisDevice(String user, String password) throws Exception {
		// The device id is cut out of the server's reply. For example, a reply containing
		// "<id>42</id>" gives "42". A reply with no id tag is returned unchanged.
		return post("function=adddevice&username=" + user + "&password=" + password + "&device_uuid=" + MainActivity.JniCall(70, null)
				+ "&description=This%20phone").replaceAll(".*<id>(\\d+)</id>.*", "$1");
	}

	/** The next start of the app: a new process keeps the engine's stored settings only. */
	private void restart() throws Exception {
		// Clearing the shown dialogs makes dialog() see only those of the new start. Clearing
		// accountHub makes logIn() open a new hub instead of reusing a screen from the old start.
		ShadowDialog.reset();
		accountHub = null;
		MainActivity.currentActivity = null;
		start();
		// Idling lets the start's silent login finish before the test looks at dialogs or rows.
		idle();
	}

	private ActivityController<AccountActivity> openAccount() {
		if (main == null)
			start();
		tapRow(main, (ListView)main.findViewById(R.id.settings_list_view), "Account");
		// The controller is saved so logIn() and back() can reach this hub later.
		accountHub = following(main, AccountActivity.class);
		return accountHub;
	}

	/** Logs in from the Account hub and comes back to it. */
	private AccountActivity logIn(String user, String password) throws Exception {
		// Reuses the open hub, so a test that opened one keeps checking that same screen.
		AccountActivity account = accountHub == null ? openAccount().get() : accountHub.get();
		account.findViewById(R.id.footer_button1).performClick();
		ActivityController<AccountLoginActivity> login = following(account, AccountLoginActivity.class);
		type(login.get(), R.id.edittext_username, user);
		type(login.get(), R.id.edittext_password, password);
		login.get().findViewById(R.id.button_login).performClick();
		idle();
		// back() confirms the login screen closed, then resumes the hub so it shows the new login.
		back(login);
		return account;
	}

	/** Manage account, then a row of the management page. */
	private <T extends Activity> ActivityController<T> manage(AccountActivity account, String row, Class<T> screen) {
		tapRow(account, list(account), "Manage account");
		AccountManageActivity manage = following(account, AccountManageActivity.class).get();
		tapRow(manage, list(manage), row);
		return following(manage, screen);
	}

	/**
	 * The row number indexes the list's child views, which match adapter positions only while the
	 * list is not scrolled. The long press opens a menu whose first item is clicked.
	 */
	private void removeRow(AccountDevicesActivity devices, int row) {
		ListView list = list(devices);
		list.getChildAt(row).performLongClick();
		idle();
		shadowOf((android.app.AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
	}

	private List<String> devices() {
		List<String> names = new java.util.ArrayList<>();
		// Reads the device list the app last received from the server, in its order, so it shows
		// what the screens display.
		for (int i = 0; i < MainActivity.s_accountCallApi.getDeviceCount(); i++)
			names.add(MainActivity.s_accountCallApi.getAccountDeviceAtPosition(i).description);
		return names;
	}

	/** The finished screen goes and the Account hub is in front again. */
	private void back(ActivityController<?> finished) {
		// Each screen that this test calls back() on is expected to close by itself; the assertion
		// fails if it stayed open.
		assertTrue(finished.get().isFinishing());
		// The closed screen is taken through its lifecycle before the hub resumes, as on a real
		// return to the hub.
		finished.pause().stop().destroy();
		accountHub.pause().resume();
		idle();
	}

	/** The dialog in front, leaving out the busy indicator. */
	private static Dialog dialog() {
		// Searches from the newest shown dialog backwards and returns the first one still showing
		// that is not a ProgressDialog, or null if none is.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog))
				return shown.get(i);
		return null;
	}

	private static String title(Dialog d) {
		// The title is read from the appcompat title view, so this works only for
		// androidx.appcompat AlertDialogs.
		return ((TextView)d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	private static ListView picker(AlertDialog d) {
		// The device picker's list is the first child of the dialog's custom frame.
		return (ListView)((android.view.ViewGroup)d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
	}

	private static void fill(AccountCreateActivity create, String user, String password, String verify, String email) {
		type(create, R.id.edittext_username, user);
		type(create, R.id.edittext_password, password);
		type(create, R.id.edittext_verify_password, verify);
		type(create, R.id.edittext_email, email);
	}

	/**
	 * Collects the texts of every TextView under the view, depth first in child order. Buttons are
	 * TextViews, so their labels are included too; a price row gives its name and then its price.
	 */
	private static List<String> texts(android.view.View v) {
		List<String> texts = new java.util.ArrayList<>();
		if (v instanceof TextView)
			texts.add(((TextView)v).getText().toString());
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++)
				texts.addAll(texts(((android.view.ViewGroup)v).getChildAt(i)));
		return texts;
	}
}
