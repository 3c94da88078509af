/*
 * Checks what happens when a QuickLink tool connects while a partner account is signed in.
 * connect() makes the app see a fresh connection by switching demo mode off and on. The first test
 * signs in as Ann, registers the tool through its prompts, then logs in as Bob and gets the
 * wrong-account dialog with its login and transfer buttons. The second test registers the serial
 * ahead of time. With no local vehicle, a connect opens vehicle selection; with a stored F-150 it
 * starts nothing and selects that vehicle.
 */
package com.pelrino.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;
import com.telnero.DashCommand.VehicleSelectedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The QuickLink tool's check when the (simulated) vehicle connects. */
public class PartnerToolTest extends PartnerTest {

	/**
	 * Setting the flag to false first makes the true that follows a change, so each call runs the
	 * connect path again even when demo mode was already on.
	 */
	static void connect() {
		MainActivity.Settings_SetEnableDemoMode(false);
		MainActivity.Settings_SetEnableDemoMode(true);
		// Idling lets the dialogs and activity starts from the connect happen before the caller
		// asserts on them.
		idle();
	}

	/** The wrong-account dialog's button: message, Cancel, LOGIN AS DIFFERENT USER, REQUEST TOOL TRANSFER, BUY NEW TOOL. */
	static Button button(Dialog dialog, int i, String text) {
		// The dialog's buttons sit as children of the first view in its content frame, indexed in
		// the order the doc comment lists (0 is the message). Checking the text catches any change
		// in that order.
		Button button = (Button)((ViewGroup)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
		assertEquals(text, button.getText().toString());
		return button;
	}

	@Test
	public void newToolRegistersAndAnotherUsersToolOffersTransfer() {
		startSignedIn();
		connect();
		assertEquals("Congratulations on your purchase of QuickLink.", lastMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please tell us where you made your purchase", lastMessage());
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("Auto parts store");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your QuickLink device is now registered to your account.", lastMessage());
		assertTrue(MainActivity.IsConnected());

		InnovaAccountClient.sharedInstance().logout();
		InnovaAccountClient.sharedInstance().callLogin(BOB, "bob-pw");
		idle();
		connect();
		Dialog wrongAccount = ShadowDialog.getLatestDialog();
		// The wrong-account dialog is a plain Dialog with its own layout, so messages() and
		// press() can't see it, and its buttons are reached through button().
		assertFalse(wrongAccount instanceof android.app.AlertDialog);
		// The connect was refused, so the app stays disconnected until the tool's account is
		// sorted out.
		assertFalse(MainActivity.IsConnected());
		button(wrongAccount, 2, "LOGIN AS DIFFERENT USER").performClick();
		assertEquals(InnovaAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		button(wrongAccount, 3, "REQUEST TOOL TRANSFER").performClick();
		// The transfer button first asks for confirmation; the positive button sends the request.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Transfer request sent. You will receive an email within 5 days with the result.", lastMessage());
	}

	@Test
	public void verifiedToolSelectsTheConnectedVehicle() {
		startSignedIn();
		// Registering the serial under Ann before connecting makes the tool already known, so the
		// registration prompts from the first test don't appear.
		InnovaAccountClient.sharedInstance().callRegisterDeviceSerial((String)MainActivity.JniCall(107, null), "Auto parts store");
		idle();
		connect();
		// No local vehicle exists yet, so the connect opens the vehicle list in selecting mode.
		Intent select = shadowOf(main).getNextStartedActivity();
		assertEquals(VehicleSelectedActivity.class.getName(), select.getComponent().getClassName());
		assertTrue(select.getBooleanExtra("isSelectingVehicle", false));

		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		connect();
		// With a stored vehicle, nothing new starts and the new key becomes the current vehicle.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(f150, MainActivity.GetCurrentVehicleKey());
		assertTrue(MainActivity.IsConnected());
	}
}
