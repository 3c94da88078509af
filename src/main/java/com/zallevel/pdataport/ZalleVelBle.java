package com.zallevel.pdataport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ZalleVelBle extends AndroidAccessoryDataport {
	public static final String BLE_ZALLEVEL_SERVICE_UUID = "ceeadadd-9ad8-4fda-8611-e930b7234a00";
	public static final String BLE_ZALLEVEL_SERVICE_UUID16 = "0000FD33-0000-1000-8000-00805F9B34FB";

	private Context m_context;
	private volatile int m_bWriteBufferResult;
	private Handler m_mainHandler;
	private static ArrayList<BluetoothDevice> s_deviceList;
	private BluetoothAdapter mBluetoothAdapter;	
	private ArrayList<Byte> m_readBuffer;
	private String requiredDeviceAddress;
	private ReentrantLock m_lock;
	private boolean m_isScanning;
	private volatile boolean m_bWriteBufferPending;

	public static final int CONNECTION_STATUS_SUCCESS = 1;
	public static final int CONNECTION_STATUS_FAIL = 2;
	public static final int CONNECTION_STATUS_WAIT = 3;
	private volatile int m_connectionStatus;

	public ZalleVelBle(Context ctx)
	{
		m_context = ctx;

		m_mainHandler = new MainThreadHandler(Looper.getMainLooper());
		m_lock = new ReentrantLock();
		m_isScanning = false;
		m_bWriteBufferPending = false;
		m_bWriteBufferResult = 0;

		final BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	public interface LoggingInterface {
		public abstract void LoggingFunc(String inString);
	}

	public void LogString(String sStr) {
		if (LogCallback != null) {
			LogCallback.LoggingFunc(sStr);
		}
	}

	/**
	 * This is a logging callback function to display the strings given to the logger.
	 */
	public LoggingInterface LogCallback = new LoggingInterface() {
		@Override
		public void LoggingFunc(String inString) {
			Log.i("DLBLE", inString);

		}
	};

	private static final int SCAN_TIME_MS = 4000;

	private ScanCallback mDiscoveryCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);

			BluetoothDevice foundDevice = result.getDevice();
			// The same device is reported many times during a scan; only its first report adds it.
			synchronized (ZalleVelBle.class) {
				if (!s_deviceList.contains(foundDevice)) {
					s_deviceList.add(foundDevice);
				}
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mDiscoveryCallbackApi18 = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The same device is reported many times during a scan; only its first report adds it.
			if (!s_deviceList.contains(device)) {
				s_deviceList.add(device);
			}
		}
	};

	//this looks for all BLE devices
	private void ScanForDevices(final int iTimeMs) {
		boolean bSuccess = false;

		if (Build.VERSION.SDK_INT >= 18) { //requires Api 18 or higher

			if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
				// The list is replaced on every scan, so results from an earlier scan are not
				// kept.
				s_deviceList = new ArrayList<BluetoothDevice>();

				// The scan is stopped on the main thread after iTimeMs.
				m_mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (m_isScanning) {
							mBluetoothAdapter.getBluetoothLeScanner().stopScan(mDiscoveryCallback);
						}
					}
				}, iTimeMs);

				//filter to scan for my devices...
				//we want to scan for any device advertising my service id
				ParcelUuid zallevelBleServiceId = ParcelUuid.fromString(BLE_ZALLEVEL_SERVICE_UUID);
				ParcelUuid zallevelBleServiceId16 = ParcelUuid.fromString(BLE_ZALLEVEL_SERVICE_UUID16);

				ParcelUuid[] services = {
						zallevelBleServiceId,
						zallevelBleServiceId16
					};
				// One filter per UUID; Android reports a result that matches any of the filters,
				// so devices advertising either form are found.
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				for(int nServiceIndex = 0; nServiceIndex < services.length; ++nServiceIndex){
					ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(services[nServiceIndex]).build();
					filters.add(scanFilter);
				}

				try {
					mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), mDiscoveryCallback);
					bSuccess = true;
				} catch (Exception exc) {
					//a failed scan start is only reported in the log below
				}
				LogString("ScanForDevices() Scanning for DLBLE devices: " + bSuccess);
				m_isScanning = true;
			}
		}
	}

	private String getHexString(ArrayList<Byte> bytes)
	{
		StringBuilder sb = new StringBuilder();

		for (Byte b : bytes) 
		{
			// & 0xFF turns the signed byte into 0 to 255, so -1 prints as "FF".
			sb.append(String.format("%02X", b & 0xFF));
		}

		return sb.toString();
	}

	private String getHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();

		for (byte b : bytes) 
		{
			sb.append(String.format("%02X", b & 0xFF));
		}

		return sb.toString();
	}

	private void parseAdvertisementPacket(byte[] bytes) {
		byte[] advData = Arrays.copyOf(bytes, bytes.length);

		int i = 0;
		// Each advertising record is a length byte followed by that many bytes, the first of which
		// is the type; the loop needs a length byte and at least one more byte left.
		while (i + 1 < advData.length) {
			// The length counts the type byte too, so a record "07 FF ..." spans seven bytes after
			// the length byte.
			int length = advData[i++] & 0xFF;
			if (length == 0)
				break;

			//the record field starts with the type byte
			byte[] advDataRecordField = null;

			// A record that runs past the end of the data stops parsing instead of being read
			// partially.
			if (i + length <= advData.length)
				advDataRecordField = Arrays.copyOfRange(advData, i, i + length);
			else
				break;

			if (advDataRecordField == null || length == 0 || advDataRecordField.length == 0)
				break;

			int type = advDataRecordField[0] & 0xFF;

			switch (type) {
			case 0x01: //Flags
				//Do nothing
				break;
			case 0x02: //Incomplete list of 16-bit Service Class UUIDs
			case 0x03: //Complete list of 16-bit Service Class UUIDs
			case 0x06: //Incomplete list of 128-bit Service Class UUIDs
			case 0x07: //Complete list of 128-bit Service Class UUIDs
			case 0x09: //Complete local name
				//do nothing, the service IDs are required for scanning filters (scanning for specific types of devices), not needed for connect
				break;
			case 0xFF: { // Manufacturer Specific data

				// Skip the type byte and the two-byte company identifier that opens manufacturer
				// data; j < 32 caps the copy at 29 bytes. Example: length 7 copies indices 3 to 6,
				// four payload bytes.
				for (int j = 3; (j < length) && (j < 32); j++) {
					byte b = advDataRecordField[j];
					// m_readBuffer must already exist, which OpenPortImpl ensures before starting
					// the scan whose callbacks call this; those callers hold m_lock.
					m_readBuffer.add(b);
				}
			}
			break;
			default:
				// a device could have any/all other types of tags not in the list above, so remain vigilant to unknown tags from different devices.
				break;
			}

			// i points at the type byte, so adding length lands on the next length byte.
			i += length;
		}
	}

	private void parseAdvertisementPacketOld(byte[] bytes) {
		byte[] advData = Arrays.copyOf(bytes, bytes.length);

		int currentPos = 0;
		while (currentPos < advData.length - 2) 
		{
			int fieldLength = advData[currentPos++] & 0xFF;

			if (fieldLength == 0)
			{
				break;
			}
			byte fieldName = advData[currentPos++];

			switch (fieldName & 0xFF) 
			{
			case 0x02:
			case 0x03:
			case 0x06:
			case 0x07:
				//position is not advanced for these fields
				break;
			case 0xFF: // Manufacturer Specific data
			{
				int nSerialNumberIndex = 0;
				while (fieldLength > 1) 
				{
					if ((nSerialNumberIndex < 32) && (currentPos < advData.length))
					{
						m_readBuffer.add(advData[currentPos]);
						currentPos++;
					}
					fieldLength--;
					++nSerialNumberIndex;
				}
			}
				break;
			default:
				currentPos += fieldLength - 1;	// Skip the field data.
				break;
			}
		}
	}

	@Override
	public BluetoothDevice[] GetDeviceList() {
		// Blocks the calling thread for SCAN_TIME_MS while scan results collect.
		ScanForDevices(SCAN_TIME_MS);

		try {
			Thread.sleep(SCAN_TIME_MS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} //wait to set scan results
		synchronized (ZalleVelBle.class) {
			if (s_deviceList == null) {
				return new BluetoothDevice[0];
			}
			return s_deviceList.toArray(new BluetoothDevice[s_deviceList.size()]);
		}
	}

	@Override
	public String GetDisplayName() {
		return "ZalleVel Bluetooth Low Energy";
	}

	@Override
	public int GetErrorCode() {
		return 0;
	}

	@Override
	public void OpenPort(String deviceAddress) {
		// The status is reset before posting so a following WaitForConnection cannot see the
		// result of an earlier open.
		m_connectionStatus = CONNECTION_STATUS_WAIT;
		// Opening runs on the main looper through MainThreadHandler, not on the calling thread.
		Message message = m_mainHandler.obtainMessage(MainThreadHandler.MESSAGE_OPEN_PORT);
		message.obj = deviceAddress;
		m_mainHandler.sendMessage(message);
	}

	//returns the actual number of bytes read
	@Override
	public int ReadBuffer(ByteBuffer buff, int nLength, int iTimeOut) {
		// Polls until nLength bytes are taken or iTimeOut ms pass; the body runs at least once, so
		// a zero timeout still drains what is buffered.
		int nRet = 0;
		long lEndTimeMillis = System.currentTimeMillis() + iTimeOut;

		do {
			// m_lock guards m_readBuffer against the scan and GATT callbacks that refill it.
			m_lock.lock();
			try {
				int size = m_readBuffer.size();
				for (int i = 0; (i < size) && (nRet < nLength); ++i) {
					// Absolute put: bytes land at indices 0 to nRet-1 and the buffer position does not
					// move. Taking from the front keeps arrival order. Example: nLength 10 with 4
					// queued fills indices 0 to 3 and keeps polling for 6 more.
					buff.put(nRet, m_readBuffer.get(0).byteValue());
					m_readBuffer.remove(0);
					++nRet;
				}
			} finally {
				m_lock.unlock();
			}

			Thread.yield();
		} while ((nRet != nLength) && (System.currentTimeMillis() < lEndTimeMillis));

		return nRet;
	}

	@Override
	public boolean WriteBuffer(ByteBuffer buffer, int nLenTosend) {
		return false;
	}

	@Override
	public boolean WaitForConnection() {
		// Waits at most SCAN_TIME_MS (4000 ms), checking every 50 ms; running out of time returns
		// false while the status is still WAIT.
		long lEndTimeMillis = System.currentTimeMillis() + SCAN_TIME_MS;
		while (System.currentTimeMillis() < lEndTimeMillis) {
			if (m_connectionStatus == CONNECTION_STATUS_SUCCESS) {
				return true;
			} else if (m_connectionStatus == CONNECTION_STATUS_FAIL) {
				return false;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public void ClosePort() {
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
			// Stops only the advertisement scan started by OpenPortImpl.
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeAdvertisingDataCallback);
		}
	}

	private class MainThreadHandler extends Handler {
		public static final int MESSAGE_OPEN_PORT = 1;

		public MainThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_OPEN_PORT:
				OpenPortImpl((String) message.obj);
				break;
			}
		}
	}

	private void OpenPortImpl(String deviceAddress) {

		//get the target device by Address...
		BluetoothDevice zalleVelBleDevice = null; // the target device

		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
			zalleVelBleDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
		}

		//if the device is not returned successfully, then open port is unsuccessful
		if (zalleVelBleDevice == null) {
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			return;
		}

		m_readBuffer = new ArrayList<Byte>();
		m_bWriteBufferPending = false;

		requiredDeviceAddress = deviceAddress;

		//set up filter to find our device...
		ParcelUuid zallevelBleServiceId = ParcelUuid.fromString(BLE_ZALLEVEL_SERVICE_UUID);
		ParcelUuid zallevelBleServiceId16 = ParcelUuid.fromString(BLE_ZALLEVEL_SERVICE_UUID16);
		ParcelUuid[] services = {
				zallevelBleServiceId,
				zallevelBleServiceId16
			};
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		for(int nServiceIndex = 0; nServiceIndex < services.length; ++nServiceIndex){
			ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(services[nServiceIndex]).build();
			filters.add(scanFilter);
		}

		try{
			//this scan receives the advertisement data of the required device
			mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder()
					.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build(), mLeAdvertisingDataCallback);
			// Success is set once the scan has started, before any advertisement has arrived;
			// data comes later through the scan.
			m_connectionStatus = CONNECTION_STATUS_SUCCESS;
		}catch(Exception exc){
			//a failed scan start marks the open as failed
			m_connectionStatus = CONNECTION_STATUS_FAIL;
		}
	}

	private ScanCallback mLeAdvertisingDataCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			// Exact, case-sensitive match against the address passed to OpenPort.
			if(result.getDevice().getAddress().compareTo(requiredDeviceAddress) == 0){
				LogString("mLeAdvertisingDataCallback() - Required device match! Bytes: " + getHexString(result.getScanRecord().getBytes()));

				m_lock.lock();
				// Each matching advertisement replaces the buffer contents, so bytes not yet read
				// from the previous advertisement are dropped.
				m_readBuffer.clear();
				parseAdvertisementPacket(result.getScanRecord().getBytes());
				m_lock.unlock();
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeAdvertisingDataCallbackApi18 = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			if(device.getAddress().compareTo(requiredDeviceAddress) == 0){
				m_lock.lock();
				m_readBuffer.clear();
				parseAdvertisementPacket(scanRecord);
				m_lock.unlock();
			}
		}
	};

	//this callback is where our device sends back a notification when values change that are being read from some characteristic
	private class BluetoothLowEnergyGattCallback extends BluetoothGattCallback
	{
		//Called when Characteristic values are asynchronously sent to our app
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Notifications feed the same buffer that ReadBuffer drains, under the same lock.
			m_lock.lock();
			//append the bytes of the characteristic to our read buffer
			for (int i = 0; i < characteristic.getValue().length; i++)
			{
				m_readBuffer.add(characteristic.getValue()[i]);
			}
			m_lock.unlock();
		}

		//Called when a Characteristic has been read
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{

		}

		//called when a characteristic write is complete
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{

		}

		//called when a device changes connection states (connected, disconnected, etc)
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{

		}

		//called when a descriptor is read
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{

		}

		//called when a descriptor is written
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{

		}

		//called when the mtu is changed
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{

		}

		//called when an rssi value has been read
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{

		}

		//called on the completion of a reliable write
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{

		}

		//called when available services on a device have been discovered
		@Override
		public void onServicesDiscovered (BluetoothGatt gatt, int status)
		{
		}
	}
}
