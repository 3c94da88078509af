/*
 * Checks the buttons of the getting-started screen that startLabel4 opens, and checks that the
 * start-up video screen closes at once. The tap helper clicks, idles and returns the next activity
 * intent Robolectric recorded, or null when the click started nothing.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The getting-started screen the partner-maps label (type 4) opens at start. */
public class GettingStartedTest extends AppTest {

	private static Intent tap(RandMcNallyGettingStarted screen, int button) {
		screen.findViewById(button).performClick();
		idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void linksOpenTheirPagesAndContinueCloses() {
		RandMcNallyGettingStarted screen = startLabel4();
		// Both link buttons start a view intent for a web page and leave the screen open.
		Intent page = tap(screen, R.id.button_learn_more);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.vendor.example/support", page.getDataString());
		assertEquals("http://www.vendor.example/buy-adapter", tap(screen, R.id.button_buy_dongle).getDataString());
		assertFalse(screen.isFinishing());

		// Continue starts no activity and only finishes the screen.
		assertNull(tap(screen, R.id.button_continue));
		assertTrue(screen.isFinishing());
	}

	/** Logged in, Buy opens the store purchase screen: PurchaseTest.theStoreVariantNeedsTheStoreAppAndEndsUnpaid. */
	@Test
	public void buyOpensTheAccountWhenLoggedOut() {
		RandMcNallyGettingStarted screen = startLabel4();
		// This test starts no account server and logs nobody in. Buy therefore finishes the screen
		// and leads to the account screen with its account-required message.
		screen.findViewById(R.id.button_buy).performClick();
		idle();
		assertTrue(screen.isFinishing());
		AccountActivity account = next(screen, AccountActivity.class);
		assertTrue(((TextView)account.findViewById(R.id.message)).getText().toString().contains("An account is required to purchase"));
	}

	/** Nothing starts the start-up video screen; this build bundles no video, so it closes. */
	@Test
	public void startupVideoClosesWithoutAVideo() {
		// setup() runs the create, start and resume steps and the screen finishes during them; the
		// controller then runs the remaining steps so the activity is torn down.
		ActivityController<DashCommandVideo> video = Robolectric.buildActivity(DashCommandVideo.class).setup();
		assertTrue(video.get().isFinishing());
		video.pause().stop().destroy();
	}
}
