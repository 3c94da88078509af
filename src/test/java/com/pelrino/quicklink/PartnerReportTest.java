/*
 * Robolectric tests of the diagnostic report flow against the partner test server: entering a VIN,
 * confirming vehicle details, giving the mileage, paging through a report, calling the page's
 * Javascript methods, and buying or subscribing. Several tests stop the server's HttpsServer
 * partway through, check that the screen shows a connection error, then start a new server on the
 * same port with the same handler and check that the same action now works. The history tests
 * first build eleven reports through the account client, and the last test stores a mileage and
 * grants a plan before opening vehicle details.
 */
package com.pelrino.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpsServer;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.PartnerServer;
import servers.Tls;

public class PartnerReportTest extends PartnerTest {

	/**
	 * Idles after the click so the next page has loaded before page(fix) reads it.
	 */
	static void click(InnovaDiagnosticFixActivity fix, int button) {
		fix.findViewById(button).performClick();
		idle();
	}

	@Test
	public void reportFromATypedVinIsReadSentAndShown() throws Exception {
		startSignedIn();
		ActivityController<InnovaDiagnosticHomeActivity> home = fromHub("Diagnostic report", InnovaDiagnosticHomeActivity.class);
		EnterVinActivity enterVin = following(home.get(), EnterVinActivity.class).get();
		// Dropping the first character leaves 16 characters, which is refused before any idle()
		// call.
		type(enterVin, R.id.edittext_vin, F150.substring(1));
		enterVin.findViewById(10).performClick();
		assertEquals("The VIN must have 17 digits.", lastMessage());
		type(enterVin, R.id.edittext_vin, F150);
		enterVin.findViewById(10).performClick();
		idle();
		// A valid VIN returns to the home screen, which then opens vehicle details.
		returnTo(home, enterVin);
		InnovaVehicleDetailsActivity details = following(home.get(), InnovaVehicleDetailsActivity.class).get();
		assertEquals(Arrays.asList("VIN", "Make", "Year", "Model", "Engine Type"), rowLabels((ListView)details.findViewById(R.id.list)));
		MainActivity.Settings_SetEnableDemoMode(true);
		idle();
		details.findViewById(R.id.footer_button1).performClick();
		// Confirming the details brings the home screen back with Done already enabled.
		returnTo(home, details);

		Button done = (Button)home.get().findViewById(R.id.button_done);
		assertTrue(done.isEnabled());
		done.performClick();
		// Done stays enabled without a mileage but refuses with a message instead.
		assertEquals("You must fill in your mileage.", lastMessage());
		type(home.get(), R.id.edit_mileage, "45000");
		done.performClick();
		idle();
		InnovaDiagnosticFixActivity fix = following(home.get(), InnovaDiagnosticFixActivity.class).get();
		assertEquals("Free Report", fix.getTitle().toString());
		assertTrue(page(fix).contains("$969.98"));
		// Viewing vehicle details from the report passes the typed mileage along as the "mileage"
		// extra.
		fix.JavascriptViewVehicleDetails();
		idle();
		assertEquals(45000, shadowOf(fix).getNextStartedActivity().getIntExtra("mileage", 0));
		// The clear-codes prompt is declined, and confirming a selection with nothing picked is
		// refused.
		fromBridge(fix::clearCodes);
		assertEquals(fix.getString(R.string.innova_clear_codes), lastMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		fromBridge(fix::JavascriptShowConfirmSelection);
		assertEquals("You must select a subscription to continue.", lastMessage());
		// Each left button moves on one page: first to the codes and live values, then to the
		// general page, then to the cost page.
		click(fix, R.id.button_left);
		String diagnostic = page(fix);
		assertTrue(diagnostic.contains("P0301") && diagnostic.contains("P0420") && diagnostic.contains("Pending: System Too Lean (Bank 1)"));
		assertTrue(diagnostic.contains("Engine coolant temperature"));
		// The load value must render as digits followed by " %", and the page must contain no
		// "%%".
		assertTrue(diagnostic.matches("(?s).*Calculated load value</td><td>\\d+ %<.*") && !diagnostic.contains("%%"));
		click(fix, R.id.button_left);
		String general = page(fix);
		// The general page shows the VIN, the mileage 45000 and report number 1 for this first
		// report.
		assertTrue(general.contains(F150) && general.contains("<td class=\"text-red\">45000</td>") && general.contains("Report &#35;:</th><td class=\"text-red\">1</td>"));
		// The report date must not appear as slash-separated numbers ending in a four-digit year
		// followed by a space.
		assertFalse(general.matches("(?s).*Date of Report:</th><td[^>]*>\\d+/\\d+/\\d{4} .*"));
		assertBridged(fix);
		click(fix, R.id.button_left);
		assertTrue(page(fix).contains("$2,210.00") && page(fix).contains("View Details"));
		fix.JavascriptViewVehicleDetails();
		idle();
		assertEquals(45000, shadowOf(fix).getNextStartedActivity().getIntExtra("mileage", 0));
		click(fix, R.id.button_right);

		// Purchase more information, once while the server is out of reach
		assertEquals(View.VISIBLE, fix.findViewById(R.id.button_center).getVisibility());
		// stop(0) shuts the server at once, so the next purchase request cannot connect.
		server.https.stop(0);
		click(fix, R.id.button_center);
		assertTrue(lastMessage().startsWith("ERROR: Failed to connect to the Innova server."));
		// Builds a new HttpsServer on the same port with the same handler. Assigning it to
		// server.https means later stop calls reach the running server.
		HttpsServer again = Tls.server(port);
		again.createContext("/v2/api", server);
		again.start();
		server.https = again;
		click(fix, R.id.button_center);
		assertTrue(page(fix).contains("PURCHASE VEHICLE REPAIR PLAN"));
		// The purchase page opens once the server answers, but buying the repair plan item reports
		// it as unavailable.
		fix.JavascriptBuyVR1();
		assertEquals("Unable to purchase item. This item is not available.", lastMessage());
	}

	@Test
	public void serverRefusalsReachTheScreens() throws Exception {
		startSignedIn();
		InnovaDiagnosticHomeActivity home = fromHub("Diagnostic report", InnovaDiagnosticHomeActivity.class).get();
		EnterVinActivity enterVin = following(home, EnterVinActivity.class).get();
		type(enterVin, R.id.edittext_vin, "JH4KA8260MC000000");
		enterVin.findViewById(10).performClick();
		idle();
		// An undecodable VIN is reported, and the entry screen stays open for another try.
		assertEquals("This VIN could not be decoded. Please check your VIN and try again.", lastMessage());
		assertFalse(enterVin.isFinishing());

		server.https.stop(0);
		// A freshly started partner server replaces the one that handled the sign-in. Opening
		// subscriptions then shows an expired-login message, and an invalid-response message is
		// the newest.
		server = PartnerServer.start(port);
		InnovaMyGarageActivity garage = fromHub("My Garage", InnovaMyGarageActivity.class).get();
		tap(garage, "Subscriptions");
		following(garage, InnovaSubscriptionActivity.class);
		assertTrue(messages().contains("Your login has expired. Please log in again."));
		assertEquals("The Innova server returned an invalid response. Please submit your report again.", lastMessage());
	}

	/** Signs in and gives the Camry eleven reports on the server; returns its local key. */
	int camryWithElevenReports() {
		startSignedIn();
		String id = serverVehicle(CAMRY, "2012", "Toyota", "Camry", "2.5L I4");
		int camry = localVehicle("2012", "Toyota", "Camry", "2.5L I4", CAMRY);
		MainActivity.SetVehicleSetting(camry, "InnovaVehicleId", "", id);
		InnovaAccountClient client = InnovaAccountClient.sharedInstance();
		for (int i = 0; i < 11; i++) { // the newest with no code stored, the catalyst monitor not complete
			InnovaAccountClient.Innova_ParamsPPEReport report = client.new Innova_ParamsPPEReport();
			report.vin = CAMRY;
			report.vehicleId = id;
			// Mileage rises by 100 per report, from 30000 at i = 0 to 31000 at i = 10, the newest
			// report.
			report.mileage = "" + (30000 + i * 100);
			report.storedDTCs = i < 10 ? "P0171" : "";
			report.setMonitors(new ArrayList<>(Arrays.asList("1:2", "4:3", i < 10 ? "0:0" : "0:1")));
			// Each request is idled before the next one, so the reports are created one at a time
			// and in order.
			client.callRequestPPEReport(report);
			idle();
		}
		return camry;
	}

	@Test
	public void historyPagesByTenAndOpensAReport() {
		int camry = camryWithElevenReports();

		InnovaVehicleActivity vehicle = vehicleHub(camry).get();
		tap(vehicle, "Diagnostic Report History");
		InnovaDiagnosticReportHistoryActivity history = following(vehicle, InnovaDiagnosticReportHistoryActivity.class).get();
		ListView list = (ListView)history.findViewById(R.id.list);
		View previous = history.findViewById(R.id.footer_button1), next = history.findViewById(R.id.footer_button2);
		// The first page holds ten reports, newest first, so #11 leads and #1 is left for the next
		// page.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("#11", rowLabel(list, 0));
		assertEquals(View.GONE, previous.getVisibility());
		next.performClick();
		idle();
		assertEquals(Arrays.asList("#1"), rowLabels(list));
		assertEquals(View.VISIBLE, previous.getVisibility());
		assertEquals(View.GONE, next.getVisibility());
		previous.performClick();
		idle();

		// Back on the first page, row 0 is report #11, so its general page shows the mileage 31000
		// and the two status texts checked below.
		list.performItemClick(null, 0, 0);
		idle();
		InnovaDiagnosticFixActivity fix = following(history, InnovaDiagnosticFixActivity.class).get();
		String general = page(fix);
		assertTrue(general.contains("<td class=\"text-red\">31000</td>"));
		int emissions = general.indexOf("Emissions</td>"), engine = general.indexOf("Engine / Transmission");
		assertTrue(general.substring(emissions, engine).contains("Proceed With Caution"));
		assertTrue(general.substring(engine).contains("No Problem Detected"));
		// A report opened from history hides the center button, while the new report in the first
		// test showed it.
		assertEquals(View.INVISIBLE, fix.findViewById(R.id.button_center).getVisibility());
	}

	/** The partner server, stopped by the test, answers again on the same port. */
	static void serverBack() throws Exception {
		// The same restart as in the purchase test. Reusing the server object lets the eleven
		// reports still page as before.
		HttpsServer again = Tls.server(port);
		again.createContext("/v2/api", server);
		again.start();
		server.https = again;
	}

	@Test
	public void doneAndNextWorkAgainOnceTheServerIsBack() throws Exception {
		int camry = camryWithElevenReports();
		InnovaVehicleActivity vehicle = vehicleHub(camry).get();
		tap(vehicle, "Diagnostic Report History");
		InnovaDiagnosticReportHistoryActivity history = following(vehicle, InnovaDiagnosticReportHistoryActivity.class).get();
		ListView list = (ListView)history.findViewById(R.id.list);
		server.https.stop(0);
		// Next fails while the server is down and succeeds once it is back, leaving only #1 in the
		// list.
		history.findViewById(R.id.footer_button2).performClick();
		idle();
		assertTrue(lastMessage().startsWith("ERROR: Failed to connect to the Innova server."));
		serverBack();
		history.findViewById(R.id.footer_button2).performClick();
		idle();
		assertEquals(Arrays.asList("#1"), rowLabels(list));

		ActivityController<InnovaDiagnosticHomeActivity> home = fromHub("Diagnostic report", InnovaDiagnosticHomeActivity.class);
		InnovaVehicleDetailsActivity details = following(home.get(), InnovaVehicleDetailsActivity.class).get();
		MainActivity.Settings_SetEnableDemoMode(true);
		idle();
		details.findViewById(R.id.footer_button1).performClick();
		returnTo(home, details);
		type(home.get(), R.id.edit_mileage, "45000");
		// The server is stopped only after the mileage is typed, so only the Done request meets
		// the outage.
		server.https.stop(0);
		home.get().findViewById(R.id.button_done).performClick();
		idle();
		assertTrue(lastMessage().startsWith("ERROR: Failed to connect to the Innova server."));
		serverBack();
		home.get().findViewById(R.id.button_done).performClick();
		idle();
		following(home.get(), InnovaDiagnosticFixActivity.class);
	}

	@Test
	public void vehicleDetailsCloseWhenTheMileagePromptIsDismissed() {
		startSignedIn();
		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		InnovaVehicleActivity vehicle = vehicleHub(f150).get();
		tap(vehicle, "Vehicle Details");
		InnovaStayingHealthyActivity details = following(vehicle, InnovaStayingHealthyActivity.class).get();
		// Cancelling the mileage prompt closes the details screen as well.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(details.isFinishing());
	}

	@Test
	public void vehicleDetailsAfterAHigherMileageThenSubscribeOrBuy() throws Exception {
		startSignedIn();
		String id = serverVehicle(F150, "2013", "Ford", "F-150", "3.5L V6 EcoBoost");
		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		MainActivity.SetVehicleSetting(f150, "InnovaVehicleId", "", id);
		MainActivity.SetVehicleSetting(f150, "Mileage", "", "45000");
		String plan = server.grantPlan(ANN, 2, 2);

		InnovaVehicleActivity vehicle = vehicleHub(f150).get();
		tap(vehicle, "Vehicle Details");
		InnovaStayingHealthyActivity details = following(vehicle, InnovaStayingHealthyActivity.class).get();
		// The prompt is prefilled with the stored 45000. 40000 is then refused as lower, and 46000
		// is saved to the vehicle's Mileage setting.
		EditText mileage = (EditText)ShadowDialog.getLatestDialog().findViewById(R.id.edittext);
		assertEquals("45000", mileage.getText().toString());
		mileage.setText("40000");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("You must enter a value that is higher than your previous mileage", lastMessage());
		((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("46000");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("46000", MainActivity.GetFirstVehicleSetting(f150, "Mileage")[0]);
		// Once the mileage is accepted, the page shows three maintenance items due and offers to
		// subscribe.
		assertTrue(page(details).contains("<td># Maintenance items due</td><td>3</td>"));
		assertTrue(page(details).contains("SUBSCRIBE THIS VEHICLE"));
		assertBridged(details);

		fromBridge(details::JavascriptSubscribe);
		assertTrue(page(details).contains("Subscribe to existing plan"));
		details.JavascriptChooseAPlan();
		idle();
		assertTrue(page(details).contains("<td>Management</td><td>NO</td><td>5 of 5</td><td>1 Year Once Active</td>"));
		// Confirming before a plan row is picked is refused; picking the granted plan then reaches
		// the confirmation page.
		fromBridge(details::JavascriptShowConfirmSelection);
		assertEquals("You must select a subscription to continue.", lastMessage());
		details.JavascriptRowPicked(plan);
		details.JavascriptShowConfirmSelection();
		idle();
		assertTrue(page(details).contains("Confirm Selection"));
		details.JavascriptConfirmSubscription();
		idle();
		// Subscribing shows a message naming the vehicle, reveals subview_bar1, and adds two
		// factory TSBs to the page.
		assertTrue(messages().contains("Your 2013 Ford F-150 was added to your plan."));
		assertEquals(View.VISIBLE, details.findViewById(R.id.subview_bar1).getVisibility());
		assertTrue(page(details).contains("<td># Available factory TSBs</td><td>2</td>"));

		details.JavascriptSubscriptionOptions();
		details.JavascriptVehicleManagementPlan();
		idle();
		// Buying the management plan item is refused as unavailable, like the repair item in the
		// first test.
		details.JavascriptBuyVM1();
		assertEquals("Unable to purchase item. This item is not available.", lastMessage());
	}
}
