/*
 * Robolectric tests of the My Garage area for a signed-in user: copying the server's vehicles into
 * the local list, the subscriptions page, the screens opened after leaving the dashboard with a
 * recording, and a vehicle's own hub, including deleting the vehicle. Vehicles are set up on the
 * test server through serverVehicle and locally through localVehicle, whose returned keys the
 * assertions compare against.
 */
package com.pelrino.quicklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.telnero.DashCommand.DataLogsVehicleLogsActivity;
import com.telnero.DashCommand.MainActivity;
import com.telnero.DashCommand.R;
import com.telnero.DashCommand.VehicleSelectedActivity;

import java.util.Arrays;

import org.junit.Test;

public class PartnerGarageTest extends PartnerTest {

	@Test
	public void myVehiclesTakesTheServersVehicles() {
		startSignedIn();
		// The server has two vehicles. Locally, one vehicle shares the F150 VIN and one has an
		// empty VIN, which lets the test tell kept, added and dropped vehicles apart.
		String f150Id = serverVehicle(F150, "2013", "Ford", "F-150", "3.5L V6 EcoBoost");
		serverVehicle(CAMRY, "2012", "Toyota", "Camry", "2.5L I4");
		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		localVehicle("2016", "Honda", "Civic", "2.0L I4", "");

		InnovaMyGarageActivity garage = fromHub("My Garage", InnovaMyGarageActivity.class).get();
		tap(garage, "My Vehicles");
		idle();
		following(garage, VehicleSelectedActivity.class);
		// After the sync exactly two vehicles remain. The matching local vehicle keeps its key in
		// first place and gains the server id, the CAMRY vehicle is added second, and the vehicle
		// with no VIN is gone.
		int[] keys = MainActivity.GetVehicleKeyList();
		assertEquals(2, keys.length);
		assertEquals(f150, keys[0]);
		assertEquals(f150Id, MainActivity.GetFirstVehicleSetting(f150, "InnovaVehicleId")[0]);
		assertEquals("Automatic", MainActivity.JniCall(121, new Object[]{f150}));
		assertEquals(CAMRY, MainActivity.GetVehicleVIN(keys[1]));
		// "2.5" matches the leading number of the server's engine text "2.5L I4".
		assertEquals("2.5", MainActivity.GetFirstVehicleSetting(keys[1], "Engine displacement")[0]);
	}

	@Test
	public void subscriptionsShowEachPlanWithItsSlots() {
		startSignedIn();
		serverVehicle(F150, "2013", "Ford", "F-150", "3.5L V6 EcoBoost");
		server.grantPlan(ANN, 1, 1);
		String plan = server.grantPlan(ANN, 2, 2);
		// Only the plan returned by the second grant receives the vehicle, so the vehicle must
		// appear in row 1 after the management heading. A blank fifth row must also appear on the
		// page.
		InnovaAccountClient.sharedInstance().callVehicleAddToSubscription(F150, plan);
		idle();

		InnovaMyGarageActivity garage = fromHub("My Garage", InnovaMyGarageActivity.class).get();
		tap(garage, "Subscriptions");
		String page = page(following(garage, InnovaSubscriptionActivity.class).get());
		int repair = page.indexOf("Vehicle Repair Plan"), management = page.indexOf("Vehicle Management Plan");
		assertTrue(repair > 0 && management > repair);
		assertTrue(page.substring(management).contains("<td>1</td><td>" + F150 + "</td><td>2013 Ford F-150 3.5L V6 EcoBoost</td>"));
		assertTrue(page.contains("<td>5</td><td>&nbsp;</td>"));
	}

	@Test
	public void leavingTheDashboardAfterARecordingOpensThatVehiclesRecordings() {
		startSignedIn();
		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		recordAndLeaveDashboard(f150);
		// the newest first: the recordings, on the vehicle's hub, on the vehicle list, on My Garage
		Class<?>[] stack = {DataLogsVehicleLogsActivity.class, InnovaVehicleActivity.class, VehicleSelectedActivity.class, InnovaMyGarageActivity.class};
		// Intents are read newest first. Only the first two, the recordings and the vehicle hub,
		// carry the vehicle key; the other two fall back to -1.
		for (int i = 0; i < stack.length; i++) {
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(stack[i].getName(), intent.getComponent().getClassName());
			assertEquals(i < 2 ? f150 : -1, intent.getIntExtra("vehicleKey", -1));
		}
		// Pausing and resuming the hub must not start the chain again.
		hub.pause().resume();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void vehicleHubOpensItsPagesAndDeletesTheVehicle() {
		startSignedIn();
		String id = serverVehicle(F150, "2013", "Ford", "F-150", "3.5L V6 EcoBoost");
		int f150 = localVehicle("2013", "Ford", "F-150", "3.5L V6", F150);
		// Links the local vehicle to its server record by storing the server id.
		MainActivity.SetVehicleSetting(f150, "InnovaVehicleId", "", id);
		int civic = localVehicle("2016", "Honda", "Civic", "2.0L I4", "");

		InnovaVehicleActivity noVin = vehicleHub(civic).get();
		assertTrue(rowLabels((ListView)noVin.findViewById(R.id.list)).containsAll(
				Arrays.asList("Vehicle Details", "Diagnostic Report History", "Command Center Recordings", "Vehicle Settings")));
		// The vehicle with no VIN still lists all four pages, but report history refuses to open.
		tap(noVin, "Diagnostic Report History");
		assertEquals("This vehicle does not have a VIN defined. Please recreate your vehicle.", lastMessage());

		InnovaVehicleActivity vehicle = vehicleHub(f150).get();
		tap(vehicle, "Command Center Recordings");
		assertEquals(f150, shadowOf(vehicle).getNextStartedActivity().getIntExtra("vehicleKey", -1));

		// Deleting goes through two dialogs, answered positive and then negative. Afterwards the
		// hub finishes and only the other vehicle's key is left.
		vehicle.findViewById(R.id.footer_button1).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(vehicle.isFinishing());
		assertArrayEquals(new int[]{civic}, MainActivity.GetVehicleKeyList());
	}
}
