package com.zallevel.pdataport;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * Base of the Java transports the engine opens for a dataport (androidble://, androidautomatic://,
 * ZalleVel BLE). OpenPort only starts the connection; WaitForConnection reports whether it came up.
 */
public abstract class AndroidAccessoryDataport
{
	public abstract String GetDisplayName();

	/** The last error of this port, 0 when there is none. */
	public abstract int GetErrorCode();

	/** Scans for devices; blocks the calling thread while the scan runs. */
	public abstract BluetoothDevice[] GetDeviceList();

	public abstract void OpenPort(String address);

	public abstract void ClosePort();

	/** Sends the first length bytes of buffer; true when they were written. */
	public abstract boolean WriteBuffer(ByteBuffer buffer, int length);

	/** Copies up to length received bytes into buffer within timeoutMs; returns the count copied. */
	public abstract int ReadBuffer(ByteBuffer buffer, int length, int timeoutMs);

	public abstract boolean WaitForConnection();
}
