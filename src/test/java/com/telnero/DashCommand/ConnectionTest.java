/*
 * Tests the connection settings by driving the app the way a user would, through Settings and the
 * screens it opens, using Robolectric's Bluetooth, BLE, GATT and USB shadows in place of real
 * hardware. The adapter field is set either by settings() or by the test itself, and device() and
 * advertise() depend on it. Each row is read as one "label|label2|*" string, so a single
 * assertEquals checks what the row shows and whether it is checked. When a chosen port makes the
 * engine open a connection on worker threads, the test polls NativeEnginePorts.opening until it is
 * back at zero before reading status text or the engine's alert.
 */
package com.telnero.DashCommand;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.zallevel.pdataport.BluetoothLowEnergy;

/** The Connection rows of Settings, the screens they open, the dataport drivers the engine opens, the worker service. */
public class ConnectionTest extends AppTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Set by settings() or directly by a test; device() and advertise() dereference it, so one of
	 * those must run first.
	 */
	private BluetoothAdapter adapter;

	/** Settings of the variant with the OBD-II rows, Bluetooth on and its permissions granted. */
	private Settings settings(boolean granted) {
		// Set before openFromHub, which starts the app only when main is still null. A test that
		// called start() earlier would keep the label type the run began with.
		System.setProperty("privatelabel.type", "1");
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Permissions are granted only on request, so a test can first see the rows that say a
		// permission is required.
		if (granted)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
		return openFromHub("Settings", Settings.class);
	}

	private BluetoothDevice device(String mac, String name, boolean paired) {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		// Replaces the bonded set with just this device, so pairing a second device here unpairs
		// the first.
		if (paired)
			shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
		return device;
	}

	/** The device advertises this 16-bit service, so a scan for it finds the device. */
	private void advertise(BluetoothDevice device, int service) {
		// The service number is written low byte first: 0xFFF0 gives 0xF0 then 0xFF.
		byte[] record = {3, 3, (byte)service, (byte)(service >> 8), 5, (byte)0xFF, 0x4C, 0x44, 0x12, 0x34};
		// RSSI -60 and timestamp 0. The result must be added before the scan screen opens, because
		// the tests open that screen and read its rows straight afterwards.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
	}

	/** Each row as "label|label2", with "|*" when it is checked. */
	private static List<String> rows(Activity screen) {
		List<String> rows = new ArrayList<>();
		// The list is looked up again on every pass. Items that are not PListItem are skipped, so
		// their rows never appear in the result.
		for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
			Object item = list(screen).getAdapter().getItem(i);
			if (item instanceof PListItem) {
				PListItem row = (PListItem)item;
				// An empty second label still adds the bar: "Custom IP" with label2 "" becomes
				// "Custom IP|". A checked row with no label2 becomes "AUTO|*".
				rows.add(row.labelText + (row.label2Text != null ? "|" + row.label2Text : "") + (row.checked ? "|*" : ""));
			}
		}
		return rows;
	}

	private static String row(Activity screen, String label) {
		// Matches the whole label or the label followed by "|", so "Auto" would not match "Auto
		// reconnect|Startup". The first matching row wins.
		for (String row : rows(screen))
			if (row.equals(label) || row.startsWith(label + "|"))
				return row;
		throw new AssertionError("no row " + label + " in " + rows(screen));
	}

	private static <T extends Activity> T open(Activity from, String label, Class<T> screen) {
		// The tap must start exactly this screen class; next() fails on any other started intent
		// or on none.
		tapRow(from, list(from), label);
		return next(from, screen);
	}

	/** Idles the main looper while worker threads work, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, each sleeping 50 ms of real time and advancing the main looper by
		// 100 ms, so about 20 s real and 40 s posted.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		// A final idle runs whatever the last worker posted. Only then is the condition asserted,
		// so a timeout fails here.
		idle();
		assertTrue(done.getAsBoolean());
	}

	private static void waitForEngine() throws InterruptedException {
		// resetEngine sets this counter to zero before every test, so waiting for zero means any
		// open the test started has finished, whether it succeeded or failed.
		waitFor(() -> NativeEnginePorts.opening.get() == 0);
	}

	private static AlertDialog dialog() {
		// Returns null when no dialog has been shown yet or the latest one is not an AlertDialog,
		// so callers can poll it inside waitFor.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog)ShadowDialog.getLatestDialog() : null;
	}

	/** The first row of the list in the dialog in front. */
	private static String dialogRow() {
		ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
		// Assumes the dialog's first list holds PListItem rows; any other dialog fails the cast.
		return ((PListItem)list.getAdapter().getItem(0)).labelText;
	}

	/**
	 * Walks the tree depth first. Each visible TextView with text adds its text and a "|", so a
	 * title, message and one button read as "Title|Message|OK|". Hidden or empty views add
	 * nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return v.isShown() && ((TextView)v).length() > 0 ? ((TextView)v).getText() + "|" : "";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
			s += texts(((ViewGroup)v).getChildAt(i));
		return s;
	}

	/** The engine's alert on the screen in front; dropped, so the next alert is built again. */
	private static String alert() {
		String text = texts(dialog().getWindow().getDecorView());
		// Without removeDialog, a later showDialog with the same id would reuse the old dialog and
		// its text. MainActivity.currentActivity must be non-null here.
		MainActivity.currentActivity.removeDialog(PPE_Activity.DIALOG_ALERT);
		return text;
	}

	@Test
	public void autoReconnectIntervalIsStoredAndShownInSettings() {
		// start() runs first, so openFromHub reuses main and the label type stays the run's own.
		start();
		Settings settings = openFromHub("Settings", Settings.class);
		assertEquals("Auto reconnect|Startup", row(settings, "Auto reconnect"));
		SettingsAutoReconnectActivity reconnect = open(settings, "Auto reconnect", SettingsAutoReconnectActivity.class);
		// Ten PListItem rows: the intervals plus "Startup", which is checked before this tap.
		assertEquals(10, rows(reconnect).size());
		tapRow(reconnect, list(reconnect), "30 seconds");
		assertEquals("30 seconds|*", row(reconnect, "30 seconds"));
		assertEquals("Startup", row(reconnect, "Startup"));
		// Settings goes through pause and resume before its row is read, and only then shows the
		// new interval.
		back(settings);
		assertEquals("Auto reconnect|30 seconds", row(settings, "Auto reconnect"));
	}

	@Test
	public void obdiiInterfaceTypeIsChosenFromTheEngineList() {
		Settings settings = settings(true);
		SettingsObdiiInterfaceActivity types = open(settings, "OBD-II interface type", SettingsObdiiInterfaceActivity.class);
		assertEquals(Arrays.asList("ELM327 compatible|Generic ELM327 Bluetooth, Wi-Fi and USB adapters|*",
				"OBDLink|OBDLink adapters with the STN chip", "DashLogic|DashLogic Bluetooth adapters",
				"Where to buy a compatible adapter"), rows(types));
		tapRow(types, list(types), "OBDLink");
		tapRow(types, list(types), "Where to buy a compatible adapter");
		// The link is an ACTION_VIEW intent whose data string must equal what engine call 44
		// returns.
		Intent web = shadowOf(types).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(MainActivity.JniCall(44, null), web.getDataString());

		// Opened again from Settings, the screen shows the stored choice: OBDLink is now checked
		// and ELM327 is not.
		types = open(settings, "OBD-II interface type", SettingsObdiiInterfaceActivity.class);
		assertEquals("OBDLink|OBDLink adapters with the STN chip|*", row(types, "OBDLink"));
		assertEquals("ELM327 compatible|Generic ELM327 Bluetooth, Wi-Fi and USB adapters", row(types, "ELM327 compatible"));
	}

	@Test
	public void obdiiDataportIsAPairedBluetoothDevice() {
		// Permissions are withheld, so both Bluetooth rows show the requirement as their second
		// label.
		Settings settings = settings(false);
		device(MAC, "OBDLink MX", true);
		SettingsObdiiDataportActivity ports = open(settings, "OBD-II dataport", SettingsObdiiDataportActivity.class);
		assertEquals(Arrays.asList("AUTO|*", "Bluetooth Device|Bluetooth Nearby Devices Permission required for BT",
				"Bluetooth Low Energy Device|Nearby Devices Permission required for BLE", "Custom IP|", "USB Device|"), rows(ports));
		// The permissions are granted, then ports passes through pause and resume before the
		// Bluetooth row is tapped.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
		back(ports);

		SettingsBluetoothActivity paired = open(ports, "Bluetooth Device", SettingsBluetoothActivity.class);
		assertEquals("OBDLink MX|paired", rows(paired).get(1));
		tapRow(paired, list(paired), "OBDLink MX");
		assertEquals("OBDLink MX|paired|*", rows(paired).get(1));
		back(ports);
		assertEquals("Bluetooth Device|OBDLink MX|*", row(ports, "Bluetooth Device"));
		assertEquals("AUTO", row(ports, "AUTO"));
		back(settings);
		assertEquals("OBD-II dataport|OBDLink MX", row(settings, "OBD-II dataport"));
		// The stored port is the scheme followed by the device address.
		assertEquals("androidbluetooth://" + MAC, MainActivity.GetObdiiDataPort());
	}

	@Test
	public void eachDataportChoiceStoresItsString() {
		SettingsObdiiDataportActivity ports = open(settings(true), "OBD-II dataport", SettingsObdiiDataportActivity.class);
		tapRow(ports, list(ports), "Custom IP");
		// The save button stays disabled until both the IP and the port fields hold text.
		EditText ip = dialog().findViewById(R.id.ip_edittext), port = dialog().findViewById(R.id.port_edittext);
		View save = dialog().findViewById(R.id.footer_button2);
		assertFalse(save.isEnabled());
		ip.setText("192.168.0.10");
		assertFalse(save.isEnabled());
		port.setText("35000");
		assertTrue(save.isEnabled());
		save.performClick();
		assertEquals("tcp://192.168.0.10:35000", MainActivity.GetObdiiDataPort());
		assertEquals("Custom IP|192.168.0.10:35000|*", row(ports, "Custom IP"));
		// checking the USB radio, then leaving its dialog, keeps the saved port checked
		int usbRow = rowLabels(list(ports)).indexOf("USB Device");
		// Clicks the radio button inside a freshly built row view rather than the row itself.
		// Dismissing the dialog this opens must leave Custom IP checked.
		find(list(ports).getAdapter().getView(usbRow, null, list(ports)), RadioButton.class).performClick();
		dialog().dismiss();
		assertEquals(Arrays.asList("AUTO", "Custom IP|192.168.0.10:35000|*"), Arrays.asList(row(ports, "AUTO"), row(ports, "Custom IP")));

		tapRow(ports, list(ports), "USB Device");
		// With no USB device attached, the dialog's first row is the notice, not an adapter.
		assertEquals("Please plug in a supported OBD-II adpater before selecting a USB dataport.", dialogRow());
		dialog().dismiss();
		// The vendor and product ids reappear in hex in the stored port: 0x067B as "067b" and
		// 0x2303 as "2303".
		UsbDevice prolific = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "PL2303",
				"1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
		shadowOf((UsbManager)ports.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(prolific, true);
		tapRow(ports, list(ports), "USB Device");
		assertEquals("Prolific USB serial adapter", dialogRow());
		View ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
		// OK stays disabled until a device row is picked.
		assertFalse(ok.isEnabled());
		ListView usb = find(dialog().getWindow().getDecorView(), ListView.class);
		usb.performItemClick(usb.getAdapter().getView(0, null, usb), 0, 0);
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Lets posted work run so the row can be read with the USB choice checked.
		idle();
		assertEquals("androidusbprolific://VID_067b&PID_2303&DevInst_0", MainActivity.GetObdiiDataPort());
		assertEquals("USB Device|Prolific USB serial adapter|*", row(ports, "USB Device"));

		tapRow(ports, list(ports), "AUTO");
		assertEquals("AUTO", MainActivity.GetObdiiDataPort());
		assertEquals("AUTO|*", row(ports, "AUTO"));
	}

	@Test
	public void bluetoothOffAsksToEnableItAndDecliningClosesTheList() {
		SettingsObdiiDataportActivity ports = open(settings(true), "OBD-II dataport", SettingsObdiiDataportActivity.class);
		// Bluetooth is switched off only after the dataport screen is open, so it is the device
		// list that sees it disabled.
		shadowOf(adapter).setEnabled(false);
		SettingsBluetoothActivity paired = open(ports, "Bluetooth Device", SettingsBluetoothActivity.class);
		Intent ask = shadowOf(paired).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertEquals("No devices have been paired", rows(paired).get(1));
		// A cancelled answer to the enable request must finish the list screen.
		shadowOf(paired).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(paired.isFinishing());
	}

	/** Picks the adapter from the BLE scan of the dataport screen; the engine then opens it. */
	private BluetoothDevice pickBleAdapter(boolean answers) {
		SettingsObdiiDataportActivity ports = open(settings(true), "OBD-II dataport", SettingsObdiiDataportActivity.class);
		// The device is not paired; it is found only through the advertised service.
		BluetoothDevice carista = device("C0:FF:EE:00:00:01", "Carista", false);
		advertise(carista, 0xFFF0);
		if (answers)
			shadowOf(carista).setGattConnectionInterceptor(gatt -> {
				BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothLowEnergy.CARISTA_SERVICE_UUID), 0);
				BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLowEnergy.CARISTA_TX_CHAR_UUID), 8, 16);
				BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLowEnergy.CARISTA_RX_CHAR_UUID), 16, 1);
				rx.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID, 16));
				service.addCharacteristic(tx);
				service.addCharacteristic(rx);
				shadowOf(gatt).addDiscoverableService(service);
				shadowOf(gatt).allowCharacteristicNotification(rx);
				new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(carista.getAddress()));
			});
		SettingsBluetoothActivity scan = open(ports, "Bluetooth Low Energy Device", SettingsBluetoothActivity.class);
		// The scan list starts with its status row, followed by each device found.
		assertEquals(Arrays.asList("Scanning for BLE devices...", "Carista"), rows(scan));
		tapRow(scan, list(scan), "Carista");
		// Tapping the device stores its BLE port string at once; the engine then starts opening
		// it.
		assertEquals("androidble://C0:FF:EE:00:00:01", MainActivity.GetObdiiDataPort());
		return carista;
	}

	@Test
	public void bleAdapterFromAScanIsOpenedByTheEngine() throws InterruptedException {
		pickBleAdapter(true);
		// Read right after the pick, while the open is still running; the same call reads
		// differently once waitForEngine returns.
		assertEquals("Connecting to Android Bluetooth Low Energy...", MainActivity.JniCall(9, null));
		waitForEngine();
		assertEquals("Connected to Android Bluetooth Low Energy", MainActivity.JniCall(9, null));
		assertFalse(MainActivity.IsConnected());
	}

	@Test
	public void bleAdapterThatDoesNotAnswerIsReportedAsAFailure() throws InterruptedException {
		BluetoothDevice carista = pickBleAdapter(false);
		waitForEngine();
		assertEquals("Connection failed|Could not connect to C0:FF:EE:00:00:01 through Android Bluetooth Low Energy.|OK|", alert());
		assertEquals("Not connected", MainActivity.JniCall(9, null));
		// The GATT the engine opened for this device must be closed after the failure.
		assertTrue(shadowOf(shadowOf(carista).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void automaticAdapterFailsToLogInAtChoiceAndAtStart() throws InterruptedException {
		start();
		// The adapter is set here because this test does not go through settings().
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Saving the port makes the engine try to open it. The device is not paired yet, so the
		// alert says it was not found.
		MainActivity.SaveObdiiDataPort("androidautomatic://" + MAC);
		waitForEngine();
		assertEquals("Connection failed|Automatic Adapter did not find " + MAC + ".|OK|", alert());

		device(MAC, "Automatic", true);
		// After pairing, a fresh start makes the engine try the stored port again, and this time
		// it fails to connect.
		start();
		waitForEngine();
		assertEquals("Connection failed|Could not connect to " + MAC + " through Automatic Adapter.|OK|", alert());
		MainActivity.JniCall(22, new Integer[]{0});
		start();
		// Checked without waitForEngine: after call 22 with 0, the counter must already read zero
		// straight after start().
		assertEquals(0, NativeEnginePorts.opening.get());
	}

	/** Chooses the aux input type in Settings; the screen it opens, or null. */
	private Activity auxInputType(Settings settings, String type, Class<? extends Activity> opens) {
		// Checks that the chooser lists exactly these three types.
		ListViewWithSelection chooser = open(settings, "Aux input type", ListViewWithSelection.class);
		assertEquals(Arrays.asList("None", "ZalleVel SensorTap", "PLX iMFD"), rowLabels(list(chooser)));
		tapRow(chooser, list(chooser), type);
		// The chooser's result is handed to Settings by hand. Settings must then have started the
		// expected screen, which is returned as a plain Activity.
		shadowOf(settings).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return next(settings, opens);
	}

	@Test
	public void auxInputTypeAndAuxOnlyAreStored() {
		Settings settings = settings(true);
		auxInputType(settings, "ZalleVel SensorTap", SettingsSensorTapSelectorActivity.class);
		tapRow(settings, list(settings), "Aux input only");
		// Settings goes through pause and resume so both rows can be read.
		back(settings);
		assertEquals("Aux input type|ZalleVel SensorTap", row(settings, "Aux input type"));
		assertEquals("Aux input only|*", row(settings, "Aux input only"));
		assertTrue(MainActivity.Obdii_GetAuxInputOnly());
	}

	@Test
	public void auxDataportIsOBDIIDataOrAPairedBluetoothDevice() {
		Settings settings = settings(true);
		device(MAC, "PLX Kiwi", true);
		Activity aux = auxInputType(settings, "PLX iMFD", SettingsAuxDataportActivity.class);
		// The aux dataport defaults to "With OBD-II Data". The two AUX Only rows have an empty
		// second label.
		assertEquals(Arrays.asList("With OBD-II Data|*", "AUX Only Bluetooth|", "AUX Only USB|"), rows(aux));
		SettingsBluetoothActivity paired = open(aux, "AUX Only Bluetooth", SettingsBluetoothActivity.class);
		tapRow(paired, list(paired), "PLX Kiwi");
		back(aux);
		// Call 25 returns the aux port string: the Bluetooth address here, "OBDII_HW" after the
		// first row is chosen again.
		assertEquals("androidbluetooth://" + MAC, MainActivity.JniCall(25, null));
		assertEquals(Arrays.asList("With OBD-II Data", "AUX Only Bluetooth|PLX Kiwi|*", "AUX Only USB|"), rows(aux));
		tapRow(aux, list(aux), "With OBD-II Data");
		assertEquals("OBDII_HW", MainActivity.JniCall(25, null));
		assertEquals("With OBD-II Data|*", row(aux, "With OBD-II Data"));
	}

	@Test
	public void sensorTapIsPickedFromAScanAndOpenedByTheEngine() throws InterruptedException {
		Settings settings = settings(true);
		// Advertises 0xFD33 so the SensorTap scan finds the device.
		advertise(device("AA:BB:CC:DD:EE:01", "SensorTap P4", false), 0xFD33);
		Activity sensorTap = auxInputType(settings, "ZalleVel SensorTap", SettingsSensorTapSelectorActivity.class);
		assertEquals("Device|SensorTap P4 ", row(sensorTap, "Device"));
		tapRow(sensorTap, list(sensorTap), "Device");
		// The chooser appears only after the scan, so the test polls until it is showing with its
		// list.
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
		ListView found = dialog().getListView();
		// Found devices are listed first, with Cancel as the last row.
		assertEquals(Arrays.asList("SensorTap P4 AABB", "Cancel"), rowLabels(found));
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		idle();
		assertEquals("dashlogicble://AA:BB:CC:DD:EE:01", MainActivity.JniCall(802, null));
		assertEquals("Device|SensorTap P4 AABB", row(sensorTap, "Device"));
		waitForEngine();
		assertEquals("Connected to ZalleVel Bluetooth Low Energy", MainActivity.JniCall(9, null));
	}

	@Test
	public void sensorTapChooserIsShownAgainAfterARotation() throws InterruptedException {
		Settings settings = settings(true);
		advertise(device("AA:BB:CC:DD:EE:01", "SensorTap P4", false), 0xFD33);
		ListViewWithSelection chooser = open(settings, "Aux input type", ListViewWithSelection.class);
		tapRow(chooser, list(chooser), "ZalleVel SensorTap");
		shadowOf(settings).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// Keeps the controller so the screen can be recreated later.
		ActivityController<SettingsSensorTapSelectorActivity> sensorTap = following(settings, SettingsSensorTapSelectorActivity.class);
		tapRow(sensorTap.get(), list(sensorTap.get()), "Device");
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
		// Destroys and rebuilds the screen the way a rotation does, and the shown dialog goes with
		// it.
		sensorTap.recreate();
		// The system shows the open chooser again in the new screen; Robolectric keeps no managed dialogs, so the test does.
		sensorTap.get().showDialog(1);
		idle();
		assertEquals(Arrays.asList("SensorTap P4 AABB", "Cancel"), rowLabels(dialog().getListView()));
	}

	/** The scaling editor of a SensorTap analog port, opened from Settings. */
	private SettingsSensorTapScalingEditorActivity scaling(String port) {
		Activity sensorTap = auxInputType(settings(true), "ZalleVel SensorTap", SettingsSensorTapSelectorActivity.class);
		return open(sensorTap, port, SettingsSensorTapScalingEditorActivity.class);
	}

	private static String footer(Activity editor) {
		// The last row is the formula or value-count footer.
		ListView list = list(editor);
		return rowLabel(list, list.getAdapter().getCount() - 1);
	}

	@Test
	public void linearScalingIsEditedPerPort() {
		SettingsSensorTapScalingEditorActivity editor = scaling("Analog Port 2");
		assertEquals("Analog 2 Scaling", editor.getTitle());
		// Defaults: unit V, multiplier 1, offset 0.
		assertEquals("(V) = (Volts * 1) + 0", footer(editor));
		tapRow(editor, list(editor), "Metric");
		// enter types into the latest dialog's field and presses its positive button.
		enter("kPa", DialogInterface.BUTTON_POSITIVE);
		tapRow(editor, list(editor), "Metric Multiplier");
		enter("25", DialogInterface.BUTTON_POSITIVE);
		// The metric multiplier is now 25 and the metric offset still 0; the footer shows the
		// metric formula.
		assertEquals("(kPa) = (Volts * 25) + 0", footer(editor));
		tapRow(editor, list(editor), "English Offset");
		enter("-14.7", DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Sensor Units", "Metric|kPa", "English|V", "Scaling Type", "Type|Linear formula",
				"Sensor Scaling", "Metric Multiplier|25", "Metric Offset|0", "English Multiplier|1", "English Offset|-14.7"), rows(editor));
		// After the English offset is edited, the footer shows the English formula with that
		// offset.
		assertEquals("(V) = (Volts * 1) + -14.7", footer(editor));
		// With argument 0, call 0x444C0002 still returns V, 1, 0 for both unit systems, not the
		// values entered on port 2.
		assertEquals(Arrays.asList("V", "1", "0", "V", "1", "0"), Arrays.asList((String[])MainActivity.JniCall(0x444C0002, new Object[]{0})));
	}

	@Test
	public void tableScalingRowsAreAddedEditedAndRemovedAfterConfirming() {
		SettingsSensorTapScalingEditorActivity editor = scaling("Analog Port 1");
		tapRow(editor, list(editor), "Type");
		ListView types = dialog().getListView();
		// Item 1 of the type list; the later asserts show it is the lookup table.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		idle();
		tapRow(editor, list(editor), "Units");
		enter("psi", DialogInterface.BUTTON_POSITIVE);
		// Each added voltage row starts with the value 0 until it is edited.
		for (String volts : new String[]{"0.5", "2.5", "4.5"}) {
			tapRow(editor, list(editor), "Add New Value");
			enter(volts, DialogInterface.BUTTON_POSITIVE);
		}
		tapRow(editor, list(editor), "2.5 Volts");
		enter("30", DialogInterface.BUTTON_POSITIVE);
		// Rows 6 to 8 are the value rows, sorted by voltage.
		assertEquals(Arrays.asList("0.5 Volts|0 psi", "2.5 Volts|30 psi", "4.5 Volts|0 psi"), rows(editor).subList(6, 9));
		assertEquals("3 values", footer(editor));

		int row = rowLabels(list(editor)).indexOf("0.5 Volts");
		// The long-click listener is called directly with no view; only the position and id are
		// passed.
		list(editor).getOnItemLongClickListener().onItemLongClick(list(editor), null, row, list(editor).getAdapter().getItemId(row));
		// Removing a row asks for confirmation first.
		assertEquals("Remove Row?|Are you sure you want to remove this row?|Yes|", texts(dialog().getWindow().getDecorView()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Units|psi", "Type|Lookup table", "Add New Value|+", "2.5 Volts|30 psi", "4.5 Volts|0 psi"),
				Arrays.asList(rows(editor).get(1), rows(editor).get(3), rows(editor).get(5), rows(editor).get(6), rows(editor).get(7)));
		// Call 0x444C0004 returns the unit, the row count, then each voltage and value pair left
		// after the removal.
		assertEquals(Arrays.asList("psi", "2", "2.5", "30", "4.5", "0"), Arrays.asList((String[])MainActivity.JniCall(0x444C0004, new Object[]{0})));
		assertEquals(1, MainActivity.JniCall(0x444C0001, new Object[]{1}));
	}

	@Test
	public void workerServicePublishesTheHandlerThatRunsWork() throws InterruptedException {
		start();
		// Robolectric only records a started service, so the test builds and starts WorkerService
		// itself from the recorded intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WorkerService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1);
		// The service hands its handler to main once its thread is running, so the test polls for
		// it.
		waitFor(() -> main.workerHandler != null);
		final Thread[] ran = new Thread[1];
		// The message's obj is a Runnable that records the thread it runs on, which must be the
		// handler's looper thread.
		main.workerHandler.sendMessage(main.workerHandler.obtainMessage(0, (Runnable)() -> ran[0] = Thread.currentThread()));
		waitFor(() -> ran[0] != null);
		assertEquals(main.workerHandler.getLooper().getThread(), ran[0]);
		// Quits the looper so the worker thread can end after the test.
		main.workerHandler.getLooper().quit();
	}
}
