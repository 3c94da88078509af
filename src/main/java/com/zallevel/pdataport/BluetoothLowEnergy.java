/*
 * Bridges a byte-stream dataport onto a Bluetooth Low Energy GATT link. It scans for peripherals
 * advertising one of the listed services, connects on the main looper, picks the first listed
 * service that has its transmit and receive characteristics (and its mode characteristic, when one
 * is listed), and enables notifications on the receive characteristic. Connection progress lives
 * in the volatile m_connectionStatus: OpenPort sets it to wait, GATT callbacks move it to success
 * or fail, and WaitForConnection polls it. Writes go out in chunks of at most 20 bytes, each one
 * waiting for onCharacteristicWrite to clear m_bWriteBufferPending. Notifications append to
 * m_readBuffer under m_lock, and ReadBuffer drains it one byte at a time.
 */
package com.zallevel.pdataport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothLowEnergy extends AndroidAccessoryDataport
{
	/**
	 * Holds the UUID strings for one supported service: the service itself, the characteristic
	 * written to (Tx), the one notifications arrive on (Rx), and a mode characteristic, which is
	 * null when no mode write is needed.
	 */
	private static class ServiceDescription
	{
		ServiceDescription(String a_name, String a_ServiceUUID, String a_TxCharUUID, String a_RxCharUUID, String a_ModeCharUUID)
		{
			Name = a_name;
			ServiceUUID = a_ServiceUUID;
			TxCharUUID = a_TxCharUUID;
			RxCharUUID = a_RxCharUUID;
			ModeCharUUID = a_ModeCharUUID;
		}

		public final String Name;
		public final String ServiceUUID;
		public final String TxCharUUID;
		public final String RxCharUUID;
		public final String ModeCharUUID;
	}

	public static final String CARISTA_SERVICE_UUID = "0000FFF0-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_TX_CHAR_UUID = "0000FFF2-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_RX_CHAR_UUID = "0000FFF1-0000-1000-8000-00805f9b34fb";
	public static final String CARISTA_MODE_CHAR_UUID = null;

	public static final String KIWI3_SERVICE_UUID = "e47c8027-cca1-4e3b-981f-bdc47abeb5b5";
	public static final String KIWI3_TX_CHAR_UUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
	public static final String KIWI3_RX_CHAR_UUID = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";
	public static final String KIWI3_MODE_CHAR_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

	public static final String GENERIC_SERVICE_UUID = "000018F0-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_TX_CHAR_UUID = "00002AF1-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_RX_CHAR_UUID = "00002AF0-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_MODE_CHAR_UUID = null;

	/**
	 * Order matters: onServicesDiscovered tries the entries in this order and takes the first
	 * complete match, whose index becomes DeviceType. ScanForDevicesOld filters only on the entry
	 * at index 1.
	 */
	public static final ServiceDescription[] DeviceServices = new ServiceDescription[]
	{
		new ServiceDescription("Generic 1",CARISTA_SERVICE_UUID, CARISTA_TX_CHAR_UUID, CARISTA_RX_CHAR_UUID, CARISTA_MODE_CHAR_UUID),
		new ServiceDescription("Kiwi", KIWI3_SERVICE_UUID, KIWI3_TX_CHAR_UUID, KIWI3_RX_CHAR_UUID, KIWI3_MODE_CHAR_UUID),
		new ServiceDescription("Generic 2", GENERIC_SERVICE_UUID, GENERIC_TX_CHAR_UUID, GENERIC_RX_CHAR_UUID, GENERIC_MODE_CHAR_UUID)
	};

	/**
	 * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it on
	 * the Rx characteristic turns on notifications, and the completion of that write in
	 * onDescriptorWrite sets the final connection status.
	 */
	public static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Of these, only KIWI3_STREAM_MODE is sent, as a single byte written to the mode
	 * characteristic during service discovery.
	 */
	public static final int KIWI3_STREAM_MODE = 1;
	public static final int KIWI3_LOCAL_COMMAND_MODE = 2;
	public static final int KIWI3_REMOTE_COMMAND_MODE = 3;

	/**
	 * Values of m_connectionStatus: OpenPort sets WAIT, and the GATT callbacks set SUCCESS or
	 * FAIL.
	 */
	public static final int CONNECTION_STATUS_SUCCESS = 1;
	public static final int CONNECTION_STATUS_FAIL = 2;
	public static final int CONNECTION_STATUS_WAIT = 3;

	/**
	 * The scan time grows with the number of services. With three entries it is 3 * 1200 + 2400 =
	 * 6000 ms, and GetDeviceList sleeps for that long plus 5 ms.
	 */
	private static final int SCAN_TIME_MS = DeviceServices.length * 1200+ 2400;

	private boolean m_isScanning;

	/**
	 * Index into DeviceServices of the matched service; onServicesDiscovered sets it.
	 */
	private int DeviceType = 0;

	private final boolean LoggingEnabled;

	private Context m_context;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt m_bluetoothGatt;
	private Handler m_mainHandler;
	/**
	 * Guards m_readBuffer between onCharacteristicChanged on the GATT callback thread and the
	 * thread calling ReadBuffer.
	 */
	private ReentrantLock m_lock;
	private BluetoothLowEnergyGattCallback m_gattCallback;

	private ArrayList<Byte> m_readBuffer;

	private BluetoothGattService m_gattService;
	private BluetoothGattCharacteristic m_txChar;
	private BluetoothGattCharacteristic m_rxChar;
	private BluetoothGattCharacteristic m_modeChar;

	/**
	 * Volatile because GATT callbacks and main-thread messages write it while WaitForConnection
	 * polls it from another thread.
	 */
	private volatile int m_connectionStatus;

	/**
	 * Handshake for WriteBuffer: it sets the flag before each chunk, and onCharacteristicWrite
	 * clears it and stores the write status in m_bWriteBufferResult.
	 */
	private volatile boolean m_bWriteBufferPending;
	private volatile int m_bWriteBufferResult;

	public BluetoothLowEnergy(Context a_context)
	{
		LoggingEnabled = false;
		
		m_context = a_context;
		// Posting to the main looper makes OpenPortImpl and the scan-stop runnables run on the
		// main thread, whatever thread the caller is on.
		m_mainHandler = new MainThreadHandler(Looper.getMainLooper());
		
		m_lock = new ReentrantLock();

		m_isScanning = false;

		m_bWriteBufferPending = false;
		m_bWriteBufferResult = 0;

		BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a Bluetooth manager, mBluetoothAdapter stays null. The scan methods then return
		// early, and OpenPortImpl reports fail.
		if(null != bluetoothManager)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	@Override
	public String GetDisplayName()
	{
		return "Android Bluetooth Low Energy";
	}

	@Override
	public int GetErrorCode()
	{
		//TODO: Fix this
		return 0;
	}

	/**
	 * Legacy scan callback: it records a reported device and stops the scan straight away rather
	 * than collecting further results.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallbackOld =
	new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			s_deviceList.add(device);
			mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
		}
	};
	/**
	 * Static, so all instances share it; each scan method replaces it with a new list before
	 * scanning.
	 */
	private static ArrayList<BluetoothDevice> s_deviceList;

	private void ScanForDevicesOld(final int scanTimeMs)
	{
		//Check if the device is on Jelly Bean or later
		if(Build.VERSION.SDK_INT < 18)
		{
			return;
		}
		else if((null == mBluetoothAdapter) || (!mBluetoothAdapter.isEnabled()))
		{
			return;
		}

		s_deviceList = new ArrayList<BluetoothDevice>();

		// Scheduled before the scan starts; when it fires, it stops the scan only if m_isScanning
		// is still true.
		m_mainHandler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				if(m_isScanning)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
				}
			}
		}, scanTimeMs);

		// This legacy path filters on the single entry at index 1 of DeviceServices.
		final int DEFAULT_DEVICE_ID = 1;
		
		final UUID [] discoveryUUIDs = new UUID[]
		{
			UUID.fromString(DeviceServices[DEFAULT_DEVICE_ID].ServiceUUID)
		};

		mBluetoothAdapter.startLeScan(discoveryUUIDs, mLeScanCallbackOld);
		m_isScanning = true;
	}

	private void ScanForDevicesSplit(final int scanTimeMs)
	{
		//Check if the device is on Jelly Bean or later
		if(Build.VERSION.SDK_INT < 18)
		{
			return;
		}
		else if((null == mBluetoothAdapter) || (!mBluetoothAdapter.isEnabled()))
		{
			return;
		}

		s_deviceList = new ArrayList<BluetoothDevice>();

		// Splits the total time into one slot per service. With 6000 ms and three services,
		// ScanPeriod = 6000 / 3 - 50 = 1950. Slots start at 0, 2000 and 4000 ms, each stop fires
		// 1900 ms after its slot starts, and the final stop fires at 6150 ms.
		final int ScanPeriod = Math.max((scanTimeMs / DeviceServices.length)-50, 0);
		int startDelay = 0;

		for(int i=0; i<DeviceServices.length; i++)
		{
			// A copy of i, because the anonymous Runnable can only capture an effectively final
			// local.
			final int type = i;

			m_mainHandler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					ScanForSingleDevice(type, ScanPeriod);
				}
			}, startDelay);

			m_mainHandler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					if(m_isScanning)
					{
						mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
					}
				}
			}, startDelay + ScanPeriod-50);

			startDelay += ScanPeriod + 50;
		}

		m_mainHandler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				if(m_isScanning)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
				}
			}
		}, scanTimeMs+ DeviceServices.length*50);
	}

	/**
	 * Callback for the newer scanner: it keeps scanning and adds each distinct device once, using
	 * contains to skip repeated reports.
	 */
	private ScanCallback mDiscoveryCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			BluetoothDevice device = result.getDevice();
			if(!s_deviceList.contains(device))
			{
				s_deviceList.add(device);
			}
		}	
	};

	private void ScanForDevices(final int scanTimeMs)
	{
		// Reset before the early returns, so GetDeviceList returns an empty array instead of a
		// stale or null list when the SDK is too old or Bluetooth is off.
		s_deviceList = new ArrayList<BluetoothDevice>();
		//Check if the device is on Jelly Bean or later
		if(Build.VERSION.SDK_INT < 18)
		{
			return;
		}
		else if((null == mBluetoothAdapter) || (!mBluetoothAdapter.isEnabled()))
		{
			return;
		}

		m_mainHandler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				if(m_isScanning)
				{
					mBluetoothAdapter.getBluetoothLeScanner().stopScan(mDiscoveryCallback);
				}
			}
		}, scanTimeMs);

		// One ScanFilter per listed service; the scanner reports a device that matches any of
		// them.
		List<ScanFilter> lter = new ArrayList<ScanFilter>();
		for(int i=0; i<DeviceServices.length; i++)
		{	
			lter.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(DeviceServices[i].ServiceUUID)).build());
		}

		// m_isScanning is still set to true after a failed start, so the posted stop is still
		// attempted.
		try
		{
			//Failures to start the scan are ignored
			mBluetoothAdapter.getBluetoothLeScanner().startScan(lter, new ScanSettings.Builder().build(), mDiscoveryCallback);
		}
		catch(Exception e)
		{

		}

		m_isScanning = true;
	}

	/**
	 * Legacy scan filtered on the one service at index deviceID of DeviceServices.
	 * ScanForDevicesSplit calls it from its per-slot runnables, and it also schedules its own stop
	 * after scanTimeMs.
	 */
	private void ScanForSingleDevice(int deviceID, final int scanTimeMs)
	{
		//Check if the device is on Jelly Bean or later
		if(Build.VERSION.SDK_INT < 18)
		{
			return;
		}
		else if((null == mBluetoothAdapter) || (!mBluetoothAdapter.isEnabled()))
		{
			return;
		}

		m_mainHandler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				if(m_isScanning)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallbackOld);
				}
			}
		}, scanTimeMs);

		final UUID [] discoveryUUIDs = new UUID[]
		{
			UUID.fromString(DeviceServices[deviceID].ServiceUUID)
		};

		mBluetoothAdapter.startLeScan(discoveryUUIDs, mLeScanCallbackOld);

		m_isScanning = true;
	}

	/**
	 * Blocks the calling thread for the whole scan. The extra 5 ms lets the stop posted for
	 * SCAN_TIME_MS run before the list is copied into an array.
	 */
	@Override
	public BluetoothDevice[] GetDeviceList()
	{
		ScanForDevices(SCAN_TIME_MS);

		try
		{
			Thread.sleep(SCAN_TIME_MS+5);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}

		return s_deviceList.toArray(new BluetoothDevice[s_deviceList.size()]);
	}

	/**
	 * Returns at once: it sets the status to wait and posts the real connect to the main thread
	 * 125 ms later, so callers then use WaitForConnection to learn the outcome.
	 */
	@Override
	public void OpenPort(String address)
	{
		m_connectionStatus = CONNECTION_STATUS_WAIT;

		Message msg = m_mainHandler.obtainMessage(MainThreadHandler.MESSAGE_OPEN_PORT);
		msg.obj = address;
		m_mainHandler.sendMessageDelayed(msg, 125l);
	}

	/**
	 * Runs on the main thread through MainThreadHandler. It fails at once if the adapter is
	 * missing or off, or if no device comes back for the address. Otherwise it makes a fresh
	 * callback, read buffer and write flag for this connection.
	 */
	private void OpenPortImpl(final String address)
	{
		BluetoothDevice device = null;
		if((null != mBluetoothAdapter) && (mBluetoothAdapter.isEnabled()))
		{
			device = mBluetoothAdapter.getRemoteDevice(address);
		}

		if(device == null)
		{
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			return;
		}

		m_gattCallback = new BluetoothLowEnergyGattCallback();
		m_readBuffer = new ArrayList<Byte>();
		// autoConnect is false, so this is a direct connection attempt; setup continues in
		// onConnectionStateChange.
		m_bluetoothGatt = device.connectGatt(m_context, false, m_gattCallback);
		m_bWriteBufferPending = false;
	}

	@Override
	public void ClosePort()
	{
		// Also called from the GATT callback on disconnect or on a failed discovery; the null
		// check means a second call does nothing.
		if(m_bluetoothGatt != null)
		{
			m_bluetoothGatt.disconnect();
			m_bluetoothGatt.close();
			m_gattCallback = null;
			m_bluetoothGatt = null;
		}
	}

	/**
	 * Sends a_bufferLen bytes, read by absolute index from 0 of a_buffer (the buffer position is
	 * ignored), as chunks of at most 20 bytes. Each chunk waits up to about 100 ms to be
	 * acknowledged. For example, 45 bytes go out as 20, 20 and 5. It returns false at the first
	 * failing chunk, which may be after earlier chunks were already sent.
	 */
	@Override
	public boolean WriteBuffer(ByteBuffer a_buffer, int a_bufferLen)
	{
		int charsLeft = a_bufferLen;
		int charsRead = 0;

		// Gives an earlier write that has not been acknowledged up to 100 one-millisecond sleeps
		// to finish, then goes on whether or not it did.
		if(m_bWriteBufferPending)
		{
			for(int i = 0; i < 100; i++)
			{
				if(m_bWriteBufferPending)
				{
					try
					{
						Thread.sleep(1);
					}
					catch(Exception e)
					{
					}
				}
			}
		}

		for(int i = 0; i < a_bufferLen; i++)
		{
			final byte tempByte = a_buffer.get(i);
		}

		if(m_bluetoothGatt == null)
		{
			return false;
		}

		while(charsLeft > 0)
		{
			int bytesToWriteThisTime = charsLeft;
			if(bytesToWriteThisTime > 20)
			{
				//Bluetooth has a write limit of 20
				bytesToWriteThisTime = 20;
			}

			// Gettin' the bytes.
			byte tempData[] = new byte[bytesToWriteThisTime];
			for(int i = 0; i < bytesToWriteThisTime; i++)
			{
				//The buffer contains every byte to write, so multiple reads will be needed for more data than the bluetooth packet limit
				tempData[i] = a_buffer.get(charsRead+i);
			}

			// m_txChar is set only by onServicesDiscovered, so this needs a connection whose
			// services have been found.
			if(!m_txChar.setValue(tempData))
			{
				return false;
			}

			// Set before writeCharacteristic so that a fast onCharacteristicWrite on the callback
			// thread cannot clear it before it is set.
			m_bWriteBufferPending = true;

			if(!m_bluetoothGatt.writeCharacteristic(m_txChar))
			{
				m_bWriteBufferPending = false;
				return false;
			}

			// Up to 100 passes; once the flag clears, the remaining passes skip the sleep, so the
			// wait is at most about 100 ms.
			for(int i = 0; i < 100; i++)
			{
				if(m_bWriteBufferPending)
				{
					try
					{
						Thread.sleep(1);
					}
					catch(Exception e)
					{
					}
				}
			}

			// Still pending means no acknowledgement came in time, so the chunk counts as failed.
			if(m_bWriteBufferPending)
			{
				return false;
			}

			if(m_bWriteBufferResult != BluetoothGatt.GATT_SUCCESS)
			{
				return false;
			}

			charsRead += bytesToWriteThisTime;
			charsLeft -= bytesToWriteThisTime;
		}

		return true;
	}

	/**
	 * Spins until a_bufferLen bytes have arrived or a_timeoutms has passed, moving one byte per
	 * lock into a_buffer at absolute indexes counted from 0. It returns the byte count, which is 0
	 * when nothing arrived or the timeout is 0 or less. It needs m_readBuffer, which OpenPortImpl
	 * creates.
	 */
	@Override
	public int ReadBuffer(ByteBuffer a_buffer, int a_bufferLen, int a_timeoutms)
	{
		int bytesRead = 0;

		long previousTime = System.currentTimeMillis();

		//Spin while the timeout or buffer length is not exceeded
		while((System.currentTimeMillis() < previousTime + a_timeoutms) && (bytesRead < a_bufferLen))
		{
			m_lock.lock();

			try
			{
				if(m_readBuffer.size() > 0)
				{
					// Taking index 0 each time keeps the bytes in the order they were received.
					a_buffer.put(bytesRead, m_readBuffer.get(0));
					m_readBuffer.remove(0);
					bytesRead += 1;
				}
			}
			finally
			{
				m_lock.unlock();
			}

			Thread.yield();
		}

		return bytesRead;
	}

	/**
	 * Polls every 50 ms for up to 4000 ms. It returns false on fail, and also on timeout, in which
	 * case the status stays at wait.
	 */
	@Override
	public boolean WaitForConnection()
	{
		long previousTime = System.currentTimeMillis();
		final int connectionTimeoutMs = 4000;

		int lastStatus;
		while(System.currentTimeMillis() < (previousTime + connectionTimeoutMs))
		{
			lastStatus = m_connectionStatus;

			if(lastStatus == CONNECTION_STATUS_SUCCESS)
			{
				return true;
			}
			else if(lastStatus == CONNECTION_STATUS_FAIL)
			{
				return false;
			}

			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Runs messages on the looper it is given; the constructor passes the main looper, so a queued
	 * open runs OpenPortImpl on the main thread.
	 */
	private class MainThreadHandler extends Handler
	{
		public static final int MESSAGE_OPEN_PORT = 1;

		public MainThreadHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MESSAGE_OPEN_PORT)
			{
				OpenPortImpl((String)msg.obj);
			}
		}
	}

	/**
	 * Setup runs as: connected, then discoverServices, then onServicesDiscovered, then the mode
	 * write and onCharacteristicWrite when a mode characteristic is used, then the descriptor
	 * write, then onDescriptorWrite sets success or fail.
	 */
	private class BluetoothLowEnergyGattCallback extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt,
											int status,
											int newState)
		{
			if(newState == BluetoothGatt.STATE_CONNECTED)
			{
				gatt.discoverServices();
			}
			else if(newState == BluetoothGatt.STATE_DISCONNECTED)
			{
				// A disconnect while still waiting counts as a failed connection, so
				// WaitForConnection returns false.
				if(m_connectionStatus == CONNECTION_STATUS_WAIT)
				{
					m_connectionStatus = CONNECTION_STATUS_FAIL;
				}
				ClosePort();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// The first listed service that is present and complete wins. A service that is found
			// but lacks its characteristics falls through to the next entry.
			for(int i=0; i<DeviceServices.length; i++)
			{
				BluetoothGattService service = gatt.getService(UUID.fromString(DeviceServices[i].ServiceUUID));

				if(service != null)
				{
					m_gattService = service;
					m_txChar = null;
					m_rxChar = null;
					m_modeChar = null;

					List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

					for(int j=0; j<characteristics.size(); j++)
					{
						BluetoothGattCharacteristic characteristic = characteristics.get(j);

						if(characteristic.getUuid().toString().equalsIgnoreCase(DeviceServices[i].TxCharUUID))
						{
							m_txChar = characteristic;
						}
						else if(characteristic.getUuid().toString().equalsIgnoreCase(DeviceServices[i].RxCharUUID))
						{
							m_rxChar = characteristic;
						}
						else if((DeviceServices[i].ModeCharUUID != null) &&
								(characteristic.getUuid().toString().equalsIgnoreCase(DeviceServices[i].ModeCharUUID)))
						{
							m_modeChar = characteristic;

							// Asks for stream mode; the connection stays at wait until this write
							// completes in onCharacteristicWrite.
							byte[] data = new byte[]{ (byte)KIWI3_STREAM_MODE };
							m_modeChar.setValue(data);
							m_modeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							// If the write cannot be queued, m_modeChar is cleared, so the
							// completeness check below rejects this service.
							if(!m_bluetoothGatt.writeCharacteristic(m_modeChar))
							{
								m_modeChar = null;
							}
						}
					}

					if((m_txChar != null) &&
						(m_rxChar != null) &&
						((m_modeChar != null) || (DeviceServices[i].ModeCharUUID == null)))
					{
						DeviceType = i;

						// Services without a mode characteristic stay at wait here; onDescriptorWrite
						// reports the result once notifications are enabled, and a failed enable
						// below changes the status to fail.
						if(DeviceServices[i].ModeCharUUID == null)
						{
							m_connectionStatus = CONNECTION_STATUS_WAIT;
						}
						else
						{
							// don't consider the connection valid yet for the Kiwi, we still have to send a character to get it into the mode you want

							//The connection continues in the onCharacteristicWrite callback
							return;
						}

						if(!m_bluetoothGatt.setCharacteristicNotification(m_rxChar, true))
						{
							m_connectionStatus = CONNECTION_STATUS_FAIL;
							return;
						}

						// Enables notifications on Rx; success is set only when onDescriptorWrite
						// reports this write done.
						BluetoothGattDescriptor descriptor = m_rxChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if(!m_bluetoothGatt.writeDescriptor(descriptor))
						{
							m_connectionStatus = CONNECTION_STATUS_FAIL;
						}

						return;
					}
				}
			}

			// Reached when no listed service was present with all its characteristics.
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			ClosePort();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if(characteristic == m_modeChar)
			{
				// Moves on to enabling notifications only while the status is still wait, so a
				// late or repeated mode acknowledgement does nothing.
				if((status == BluetoothGatt.GATT_SUCCESS) && (m_connectionStatus == CONNECTION_STATUS_WAIT) && (characteristic == m_modeChar))
				{
					if(!m_bluetoothGatt.setCharacteristicNotification(m_rxChar, true))
					{
						m_connectionStatus = CONNECTION_STATUS_FAIL;
					}
					else
					{
						BluetoothGattDescriptor descriptor = m_rxChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if(!m_bluetoothGatt.writeDescriptor(descriptor))
						{
							m_connectionStatus = CONNECTION_STATUS_FAIL;
						}
					}
				}
			}

			// Completes the WriteBuffer handshake by storing the status before it clears the
			// pending flag's waiter.
			if(characteristic == m_txChar)
			{
				m_bWriteBufferPending = false;
				m_bWriteBufferResult = status;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Adds every byte of each notified value to m_readBuffer in arrival order, whatever
			// characteristic sent it.
			m_lock.lock();

			//read the characteristic data
			for(int i = 0; i < characteristic.getValue().length; i++)
			{
				m_readBuffer.add(characteristic.getValue()[i]);
			}

			m_lock.unlock();
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Only the configuration descriptor's write result decides the final status; other
			// descriptors are ignored.
			if(descriptor.getUuid().equals(CLIENT_CHAR_CONFIG_UUID))
			{
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					m_connectionStatus = CONNECTION_STATUS_SUCCESS;
				}
				else
				{
					m_connectionStatus = CONNECTION_STATUS_FAIL;
				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
		}

		@Override
		public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
		{
		}
	}
	
	//Helper functions
	public void LogString(String a_str)
	{
	}	

}
