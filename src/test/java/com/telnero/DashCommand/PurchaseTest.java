/*
 * Tests the purchase screens against the account server the tests start, which turns every
 * purchase down, and through two billing paths: the Google Play billing client and the store app
 * used by label type 4. purchaseList or storeList walks from the hub's Account screen to the price
 * list, open taps an item there, buy presses its Buy button, and shown collects the dialog
 * messages that follow. buy and storeList reset Robolectric's dialog record first, so shown
 * reports only dialogs raised after that point. license and selectFord2015 start the app if it is
 * not running, so tests can call them before a list opens.
 */
package com.telnero.DashCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.welnerel.sam.manager.inapp.IInAppService;
import com.welnerel.sam.manager.inapp.InAppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The purchase jobs, logged in to the account server stand-in, which refuses every purchase. */
public class PurchaseTest extends SettingsScreens {

	/**
	 * Message the account server gives for any purchase handed to it; tests expect it after a
	 * signed Play purchase, an owned store item and a completed store buy.
	 */
	private static final String REFUSED = "This server can't validate or record purchases.";
	private static final String UNAVAILABLE = "Unable to purchase item. This item is not available.";
	private static final String NOT_STARTED = "Failed to initiate purchase, please try again.";

	/** Bob's account holds this phone, and the app keeps his login for its next start. */
	@Before
	public void startServer() throws Exception {
		startAccountServer();
		// The account is created first, and then this device is added to it under the device id
		// the native call 70 returns.
		post("function=createaccount&username=bob&password=bob-pw&email=bob@example.com");
		post("function=adddevice&username=bob&password=bob-pw&description=Phone&device_uuid=" + MainActivity.JniCall(70, null));
		// The native bridge is then given the same username and password the account was created
		// with.
		MainActivity.JniCall(60, new Object[]{"bob"});
		MainActivity.JniCall(61, new Object[]{"bob-pw"});
		// The store's tasks run at once; their results still come back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// ---- through Google Play

	@Test
	public void purchaseListOffersOnlyTheFullVersionAndRefreshFindsNothing() {
		// Unlicensed, the list holds one item, and a refresh shows no dialog and changes nothing.
		AccountPurchaseActivity list = purchaseList();
		assertEquals("Select an item to purchase.", text(list, R.id.text_message));
		assertEquals(Arrays.asList("DashLink full version $9.99"), prices(list));
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		assertEquals(0, shown().size());
		assertEquals(Arrays.asList("DashLink full version $9.99"), prices(list));
		assertFalse(main.m_isDashCommandPurchased);

		// Once the full version is licensed, the refreshed list offers every maker's packages too.
		license();
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		assertTrue(prices(list).containsAll(Arrays.asList("2015 Ford enhanced PIDs $4.99", "2008 GM enhanced PIDs $4.99")));
	}

	@Test
	public void buyingTheFullVersionEndsUnpaid() {
		// The item screen repeats the title and price from the list, and its description starts
		// with the logged-in account name.
		AccountPurchaseItemActivity item = open(purchaseList(), "DashLink full version");
		assertEquals("DashLink full version", text(item, R.id.text_item_title));
		assertEquals("$9.99", text(item, R.id.text_item_price));
		assertTrue(text(item, R.id.text_pids_supported).startsWith("Account: bob\n\nThis purchase unlocks the full version of DashLink."));
		// Buying ends in the not-available message, and the licence flag stays false.
		buy(item);
		assertEquals(Arrays.asList(UNAVAILABLE), shown());
		assertFalse(main.m_isDashCommandPurchased);
	}

	@Test
	public void aMakersPackageListsTheVehiclesPidsOnceValidated() {
		// The vehicle is selected and the full version licensed before the list opens, so the
		// maker packages are listed and the item screen has a vehicle to check.
		selectFord2015();
		license();
		AccountPurchaseItemActivity item = open(purchaseList(), "2015 Ford enhanced PIDs");
		assertEquals("None of these PIDs are supported by the selected vehicle:\n2015 Ford F-150 3.5L V6\n\n"
				+ "Connect to the vehicle and press Validate PIDs.", text(item, R.id.text_pids_supported));

		// With demo mode on, Validate PIDs reads the vehicle. The text turns positive, and the
		// package's single PID row shows its units.
		NativeEngine.setDemoMode(true);
		item.findViewById(R.id.button_validate_pids).performClick();
		idle();
		assertEquals("These PIDs are supported by the selected vehicle:\n2015 Ford F-150 3.5L V6", text(item, R.id.text_pids_supported));
		assertEquals(Arrays.asList("FORD.OIL_TEMP [\u00b0F, \u00b0C]"), rowLabels(list(item)));
		buy(item);
		assertEquals(Arrays.asList(UNAVAILABLE), shown());
	}

	@Test
	public void aMakersPackageWithoutAVehicleWarnsAndNeedsTheFullVersionFirst() {
		license();
		// No vehicle was selected in this test, so the item screen says so in place of a PID list.
		AccountPurchaseItemActivity item = open(purchaseList(), "2015 GM enhanced PIDs");
		assertEquals("No vehicle is selected.", text(item, R.id.text_pids_supported));

		// The licences go (as a logout would clear them) while the screen is open.
		MainActivity.JniCall(65, new Object[]{0});
		// Buying without a validated vehicle asks first, and only after Yes does the app report
		// that the full version is needed.
		buy(item);
		assertEquals(Arrays.asList("DashLink could not confirm that your vehicle supports these PIDs. Purchase anyway?"), shown());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("You must purchase DashCommand before you can purchase this item.", message());
	}

	/** Only this test's code sets the billing stand-in to paid. */
	@Test
	public void paidPlayPurchasesAreHandedToTheServerWhichRefusesThem() throws Exception {
		// The billing client is given details for the generic product before the list opens.
		BillingClient.skuDetails.add(new SkuDetails("{\"productId\":\"generic\",\"price\":\"$9.99\"}"));
		AccountPurchaseActivity list = purchaseList();
		AccountPurchaseItemActivity item = open(list, "DashLink full version");
		buy(item);
		assertEquals("a cancel shows nothing", 0, shown().size());

		// With a purchase but no signature, the app reports invalid information. With a signature,
		// it sends the purchase to the account server, whose refusal leaves the item screen open.
		String paid = "{\"productId\":\"generic\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}";
		BillingClient.purchases.add(new Purchase(paid, null));
		buy(item);
		assertEquals(Arrays.asList("Google Play sent back invalid information. Please try again. If the error persists, contact Northwind Gauges support."), shown());
		dialog().dismiss();

		BillingClient.purchases.set(0, new Purchase(paid, "signature-1"));
		buy(item);
		assertEquals(Arrays.asList(REFUSED), shown());
		assertFalse(item.isFinishing());
		back(list, item);

		// Clearing the dialog record before the refresh shows that the refresh itself sends the
		// held purchase again and gets the same refusal, while the list and the licence flag stay
		// unchanged.
		ShadowDialog.reset();
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		assertEquals(Arrays.asList(REFUSED), shown());
		assertEquals(Arrays.asList("DashLink full version $9.99"), prices(list));
		assertFalse(main.m_isDashCommandPurchased);
	}

	// ---- a locked PID offers its package

	@Test
	public void aLockedPidOffersItsPackageForTheVehiclesYear() {
		selectFord2015();
		// The picker is opened from settings, and its menu is told to show every PID so the locked
		// Ford PID can be picked.
		AddPidActivity picker = persistentPicker(settings());
		shadowOf(picker).clickMenuItem(R.id.menu_show_pids);
		pick(picker, "FORD.OIL_TEMP");
		assertEquals("FORD.OIL_TEMP is not licensed. Would you like to purchase this PID?", message());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Yes starts the price list from the main activity and passes the maker and the selected
		// vehicle's year as extras.
		AccountPurchaseActivity list = next(main, AccountPurchaseActivity.class);
		assertEquals("Ford", list.getIntent().getStringExtra("feature"));
		assertEquals("2015", list.getIntent().getStringExtra("year"));
		idle();
		// Unlicensed, only the full version is offered, so the package is not there.
		assertEquals("Error: The package requested is not available.", message());
		assertTrue(list.isFinishing());

		// Licensed, the same steps find the package, and the list opens its item screen by itself.
		license();
		pick(picker, "FORD.OIL_TEMP");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		list = next(main, AccountPurchaseActivity.class);
		idle();
		AccountPurchaseItemActivity item = next(list, AccountPurchaseItemActivity.class);
		assertEquals("2015 Ford enhanced PIDs", text(item, R.id.text_item_title));
	}

	// ---- label type 4 buys through the SAM store

	@Test
	public void theStoreVariantNeedsTheStoreAppAndEndsUnpaid() {
		// Buy on the getting-started screen finishes it and opens the store's price list for the
		// generic feature.
		RandMcNallyGettingStarted gettingStarted = startLabel4();
		gettingStarted.findViewById(R.id.button_buy).performClick();
		idle();
		assertTrue(gettingStarted.isFinishing());
		AccountPurchaseWelneRelActivity list = next(gettingStarted, AccountPurchaseWelneRelActivity.class);
		assertEquals(Arrays.asList("generic", ""), Arrays.asList(list.getIntent().getStringExtra("feature"), list.getIntent().getStringExtra("year")));
		idle();
		// With no store app installed, the list still shows its item but only warns, and it does
		// not yet open the preselected item.
		assertEquals(Arrays.asList("In-app purchases need the SAM store app. Please install it."), shown());
		assertEquals(Arrays.asList("DashCommand full version $9.99"), prices(list));
		assertNull("the preselected item waits for the store", shadowOf(list).getNextStartedActivity());

		// Version 6.0 is refused as too old and 7.0 is accepted; storeList resets the dialog
		// record so each check sees only its own messages.
		installStore("6.0");
		storeList();
		assertEquals(Arrays.asList("Your version of the SAM store app is too old for in-app purchases. Please update it."), shown());

		// Installed, the store answers unpaid: nothing owned, no buy intent.
		installStore("7.0");
		list = storeList();
		// The store is installed but this test binds no service, so loading and refresh show
		// nothing, and Buy fails to start a purchase.
		assertEquals(0, shown().size());
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		assertEquals(0, shown().size());
		AccountPurchaseItemWelneRelActivity item = open(list, "DashCommand full version");
		assertTrue(text(item, R.id.text_pids_supported).startsWith("Account: bob"));
		buy(item);
		assertEquals(Arrays.asList(NOT_STARTED), shown());
	}

	/** Only this test's code sets the store to paid, with a store service of its own. */
	@Test
	public void paidStorePurchasesAreHandedToTheServerWhichRefusesThem() {
		startLabel4();
		// The PaidStore binder is registered as the service behind the store's in-app component,
		// so binding to that component reaches this object.
		PaidStore store = new PaidStore();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.welnerel.sam.manager", "InAppService"), store);
		installStore("7.0");
		AccountPurchaseWelneRelActivity list = storeList();
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		// While owned is false, getPurchases answers null, which the app reports as failing to
		// gather purchases.
		assertEquals(Arrays.asList("Failed to gather your purchase information from the store. Please try again."), shown());
		dialog().dismiss();

		// Once owned is set, the refresh finds the full version and hands it to the account
		// server, which refuses it.
		store.owned = true;
		list.findViewById(R.id.refresh_button).performClick();
		idle();
		assertEquals(Arrays.asList(REFUSED), shown());
		dialog().dismiss();

		AccountPurchaseItemWelneRelActivity item = open(list, "DashCommand full version");
		buy(item);
		// Buy launches the store's buy intent with the helper's request code. Feeding back
		// RESULT_OK for that code makes the app send the purchase on, and the refusal keeps the
		// screen open and the app unpaid.
		assertEquals(InAppHelper.REQUEST_CODE_BUY, shadowOf(item).getLastIntentSenderRequest().requestCode);
		shadowOf(item).callOnActivityResult(InAppHelper.REQUEST_CODE_BUY, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList(REFUSED), shown());
		assertFalse(item.isFinishing());
		assertFalse(main.m_isDashCommandPurchased);
	}

	/** A store app that hands out a buy intent and, once the test says so, lists the full version as owned. */
	private static class PaidStore extends IInAppService.Stub {
		/**
		 * Prefix of every bundle key the app reads from the store's replies.
		 */
		private static final String KEY = "com.welnerel.sam.manager.inapp.";
		/**
		 * Set by the test between refreshes; while false, getPurchases answers null.
		 */
		boolean owned;

		public Bundle getBuyIntent(int version, String payload, String packageName, String productId) {
			Bundle b = new Bundle();
			// The buy intent is a PendingIntent for an empty intent; it only has to exist so the
			// app can start it for a result.
			b.putParcelable(KEY + "BUNDLE_BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle consume(int version, String token, String packageName) {
			// Both consume and getIapDetails answer null whatever they are asked.
			return null;
		}

		public Bundle getPurchases(int version, String type, String packageName) {
			if (!owned)
				return null;
			// The three lists run in parallel with one entry each: the product id, the signature,
			// and purchase data that echoes the caller's package name and carries the test
			// account's username as payload.
			Bundle b = new Bundle();
			b.putStringArrayList(KEY + "BUNDLE_IAP_PRODUCT_IDS", new ArrayList<>(Arrays.asList("generic")));
			b.putStringArrayList(KEY + "BUNDLE_SIGNATURES", new ArrayList<>(Arrays.asList("signature-1")));
			b.putStringArrayList(KEY + "BUNDLE_PURCHASE_DATA", new ArrayList<>(Arrays.asList("{\"tid\":\"t-1\",\"package_name\":\""
					+ packageName + "\",\"token\":\"token-1\",\"developer_payload\":\"bob\",\"product_id\":\"generic\",\"purchase_time\":1}")));
			return b;
		}

		public Bundle getIapDetails(int version, List<String> productIds, String packageName) {
			return null;
		}
	}

	// ---- helpers

	private void startLoggedIn() {
		// Starts the app and idles so its start-up work has run before a screen opens.
		start();
		idle();
	}

	/** Account, then its Purchase row. */
	private <T extends Activity> T purchaseList(Class<T> screen) {
		// Starts the app only if no earlier step has, so a test can license or select a vehicle
		// first.
		if (main == null)
			startLoggedIn();
		AccountActivity account = openFromHub("Account", AccountActivity.class);
		tapRow(account, list(account), "Purchase");
		T list = next(account, screen);
		// The idle lets the list finish loading its items and raising any messages before the test
		// reads them.
		idle();
		return list;
	}

	private AccountPurchaseActivity purchaseList() {
		return purchaseList(AccountPurchaseActivity.class);
	}

	private AccountPurchaseWelneRelActivity storeList() {
		// Clears the dialog record so shown() reports only messages raised while this list opens
		// and loads.
		ShadowDialog.reset();
		return purchaseList(AccountPurchaseWelneRelActivity.class);
	}

	/** The full version licensed, as only the account server's purchase list would do. */
	private void license() {
		if (main == null)
			startLoggedIn();
		// One native call followed by SetIsDashCommandPurchased, in that order, as the Diagnostics
		// tests do for a paid run.
		MainActivity.JniCall(64, new Object[]{"Generic", "", 0L});
		main.SetIsDashCommandPurchased();
	}

	private void selectFord2015() {
		// The value the native call returns for the year, make, model and engine is passed on to a
		// render-thread call. The first call can run before the app has started.
		int ford = (Integer)MainActivity.JniCall(101, new Object[]{"2015", "Ford", "F-150", "3.5L V6"});
		if (main == null)
			startLoggedIn();
		main.ScheduleRenderThreadJniCall(100, new Object[]{ford});
		idle();
	}

	private static void installStore(String version) {
		// Registers a package under the store's name with the given version; the tests use 6.0 and
		// 7.0 to get both answers of the app's version check.
		PackageInfo sam = new PackageInfo();
		sam.packageName = "com.welnerel.sam.manager";
		sam.versionName = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sam);
	}

	/** The list's items as "description price". */
	private static List<String> prices(Activity list) {
		// Builds each child view fresh and joins its first two texts, so "DashLink full version"
		// and "$9.99" give "DashLink full version $9.99"; a child with fewer than two texts
		// throws.
		ExpandableListView view = (ExpandableListView)list.findViewById(R.id.list);
		PriceListAdapter adapter = (PriceListAdapter)view.getExpandableListAdapter();
		List<String> items = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				List<String> t = new ArrayList<>();
				texts(adapter.getChildView(g, c, false, null, view), t);
				items.add(t.get(0) + " " + t.get(1));
			}
		return items;
	}

	/** Taps the item (opening its group) and builds the purchase screen it starts. */
	@SuppressWarnings("unchecked")
	private static <T extends AccountPurchaseItemActivity> T open(AccountPurchaseActivity list, String description) {
		ExpandableListView view = (ExpandableListView)list.findViewById(R.id.list);
		PriceListAdapter adapter = (PriceListAdapter)view.getExpandableListAdapter();
		// Matches on the item's description, not its row text. The group is expanded first so that
		// the child has a flat list position to click.
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChildPriceInfo(g, c).getDescription().equals(description)) {
					view.expandGroup(g);
					view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					idle();
					// The store list starts its own item screen class, so the expected class
					// follows the list's type.
					Class<? extends AccountPurchaseItemActivity> screen = list instanceof AccountPurchaseWelneRelActivity
							? AccountPurchaseItemWelneRelActivity.class : AccountPurchaseItemActivity.class;
					T item = (T)next(list, screen);
					idle();
					return item;
				}
		// Reached only when no item matched; the error lists what the list held.
		throw new AssertionError("no item " + description + " in " + prices(list));
	}

	private static void buy(AccountPurchaseItemActivity item) {
		// Clears the dialog record so shown() sees only what this Buy raises.
		ShadowDialog.reset();
		item.findViewById(R.id.button_buy).performClick();
		idle();
	}

	/** The messages of the dialogs showing, leaving out the busy indicator. */
	private static List<String> shown() {
		List<String> messages = new ArrayList<>();
		// Reads every dialog shown since the last reset that is still showing, skipping progress
		// dialogs. Each of the others must have the standard message view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && !(d instanceof ProgressDialog))
				messages.add(((TextView)d.findViewById(android.R.id.message)).getText().toString());
		return messages;
	}
}
