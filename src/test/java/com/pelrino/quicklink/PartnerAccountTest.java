/*
 * Robolectric tests of the partner account screens reached from the hub: signing in, the Terms and
 * EULA prompts, signing out, creating an account and recovering a password. Each test clicks real
 * views, types with the inherited type helper and checks the newest message through lastMessage.
 * The addresses in ANN and BOB already have accounts on the test server, and the other addresses
 * used here do not.
 */
package com.pelrino.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PartnerAccountTest extends PartnerTest {

	/**
	 * Fills in both fields and submits. idle() runs after the click so that the sign-in reply is
	 * handled before the caller reads lastMessage().
	 */
	static void logIn(InnovaAccountLoginActivity login, String email, String password) {
		type(login, R.id.edittext_email, email);
		type(login, R.id.edittext_password, password);
		login.findViewById(R.id.button_login).performClick();
		idle();
	}

	@Test
	public void logInAcceptingTermsAndEulaThenLogOut() {
		ActivityController<InnovaAccountActivity> account = fromHub("Partner account", InnovaAccountActivity.class);
		account.get().findViewById(R.id.button_login).performClick();
		InnovaAccountLoginActivity login = following(account.get(), InnovaAccountLoginActivity.class).get();
		// Empty fields get their own message, separate from the one for a wrong password.
		logIn(login, "", "");
		assertEquals("Please enter your email and password.", lastMessage());
		logIn(login, ANN, "wrong");
		assertEquals("Invalid email or password.", lastMessage());

		// With the right password the Terms come first, and the EULA appears only after the Terms
		// are accepted. Declining the EULA leaves JniCall(602) returning an empty string and keeps
		// the login screen open.
		logIn(login, ANN, "ann-pw");
		assertTrue(lastMessage().startsWith("Terms and Conditions"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(lastMessage().startsWith("End User License Agreement"));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", MainActivity.JniCall(602, null));
		assertFalse(login.isFinishing());

		// Both prompts are accepted this time. JniCall(602) then returns ANN, and returning to the
		// account screen finishes it.
		logIn(login, ANN, "ann-pw");
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ANN, MainActivity.JniCall(602, null));
		returnTo(account, login);
		assertTrue(account.get().isFinishing());

		// A fresh account screen reports the signed-in address. Logging out brings back the login
		// button and the empty value from JniCall(602).
		InnovaAccountActivity again = fromHub("Partner account", InnovaAccountActivity.class).get();
		assertEquals("Logged in as " + ANN, ((TextView)again.findViewById(R.id.message1)).getText().toString());
		again.findViewById(R.id.button_logout).performClick();
		assertNotNull(again.findViewById(R.id.button_login));
		assertEquals("", MainActivity.JniCall(602, null));
	}

	@Test
	public void createAccountCheckingItsFields() {
		InnovaAccountActivity account = fromHub("Partner account", InnovaAccountActivity.class).get();
		account.findViewById(R.id.button_create).performClick();
		InnovaAccountCreateActivity create = following(account, InnovaAccountCreateActivity.class).get();
		// Submitting the blank form goes through two dialogs, each answered with the positive
		// button, before the empty-fields message is the newest one.
		create.findViewById(R.id.button_create_account).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please fill in all of the fields.", lastMessage());

		type(create, R.id.edittext_email, "cat@example");
		type(create, R.id.edittext_password, "cat-pw");
		type(create, R.id.edittext_verify_password, "cat-pv");
		type(create, R.id.edittext_firstname, "Cat");
		type(create, R.id.edittext_lastname, "Moe");
		type(create, R.id.edittext_zip, "60601");
		// The email is still malformed at this point, yet the password mismatch is what gets
		// reported, so the passwords are checked before the email format.
		create.findViewById(R.id.button_create_account).performClick();
		assertEquals("The passwords do not match.", lastMessage());
		type(create, R.id.edittext_verify_password, "cat-pw");
		create.findViewById(R.id.button_create_account).performClick();
		assertEquals("The email is not formatted correctly.", lastMessage());
		// An address that already has an account is refused once the server replies, and the form
		// stays open for another try.
		type(create, R.id.edittext_email, ANN);
		create.findViewById(R.id.button_create_account).performClick();
		idle();
		assertEquals("An account already exists for this email.", lastMessage());
		assertFalse(create.isFinishing());

		type(create, R.id.edittext_email, "cat@example.com");
		create.findViewById(R.id.button_create_account).performClick();
		idle();
		assertTrue(lastMessage().startsWith("You have been registered."));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(create.isFinishing());
	}

	@Test
	public void recoverPasswordNeedsAKnownEmail() {
		InnovaAccountActivity account = fromHub("Partner account", InnovaAccountActivity.class).get();
		account.findViewById(R.id.button_forgot_password).performClick();
		InnovaAccountForgotPasswordActivity forgot = following(account, InnovaAccountForgotPasswordActivity.class).get();
		// An empty address is refused with no idle() call. Unknown and known addresses are
		// answered only after idle() lets the request finish.
		forgot.findViewById(R.id.button_submit).performClick();
		assertEquals("You must provide your email address.", lastMessage());
		type(forgot, R.id.edittext_email, "nobody@example.com");
		forgot.findViewById(R.id.button_submit).performClick();
		idle();
		assertEquals("No account uses this email.", lastMessage());
		type(forgot, R.id.edittext_email, BOB);
		forgot.findViewById(R.id.button_submit).performClick();
		idle();
		assertEquals("Password reset instructions were sent to " + BOB + ".", lastMessage());
	}
}
