package com.zallevel.pdataport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.RemoteException;

import com.automatic.android.sdk.Automatic;
import com.automatic.android.sdk.AutomaticLoginCallbacks;
import com.automatic.android.sdk.ELMSocket;
import com.automatic.android.sdk.LogLevel;
import com.automatic.android.sdk.SdkError;
import com.automatic.android.sdk.events.AutomaticCoreAppQueryListener;
import com.automatic.net.Scope;
import com.automatic.net.events.BaseEvent;
import com.automatic.net.events.ConnectedAdapterInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * This is an implementation of a Bluetooth Dataport for the Automatic adapter.
 *
 */

@TargetApi(18)
public class AutomaticBluetooth extends  AndroidAccessoryDataport implements AutomaticLoginCallbacks {

    /**
     * Values for m_connectionStatus. OpenPort sets WAIT, and the ELM socket callbacks later move
     * it to SUCCESS or FAIL, which WaitForConnection polls for.
     */
    public static final int CONNECTION_STATUS_SUCCESS = 1;
    public static final int CONNECTION_STATUS_FAIL = 2;
    public static final int CONNECTION_STATUS_WAIT = 3;

    private volatile int m_connectionStatus;

    // Error Codes
    public static final int ERROR_INITIALIZATION_FAILED = 1;
    public static final int ERROR_NO_BLUETOOTH          = 2;
    public static final int ERROR_BLUETOOTH_DISABLED    = 3;
    public static final int DEVICE_NOT_PAIRED           = 4;
    public static final int ELM_SOCKET_CALLBACK_FAILURE = 5;

    private Context           m_context;
    private String            m_deviceAddress     = null;
    private BluetoothSocket   m_bluetoothSocket   = null;
    /**
     * Holds the most recent error code. Later errors overwrite earlier ones, and nothing here
     * resets it to 0.
     */
    private int               m_error             = 0;


    /**
     * The Automatic library is set up once per process through the static flag, and a failed
     * attempt is retried by the next instance. Initialize fails only for a null context.
     */
    public AutomaticBluetooth(Context context) {
        m_context = context;

        // Automatic Initialization
        if (!s_initialized) {
            s_initialized = Initialize();
        }

        if (!s_initialized) {
            m_error = ERROR_INITIALIZATION_FAILED;
        }
    }

    /**
     * Returns null when there is no Bluetooth service or the adapter is missing or turned off,
     * recording ERROR_NO_BLUETOOTH or ERROR_BLUETOOTH_DISABLED. Callers treat null as no device
     * access.
     */
    private BluetoothAdapter GetBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;

        final BluetoothManager bluetoothManager = (BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            m_error = ERROR_NO_BLUETOOTH;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                m_error = ERROR_BLUETOOTH_DISABLED;
                bluetoothAdapter = null;
            }
        }

        return bluetoothAdapter;
    }


    /** Initializes automatic library
     *
     * @return false if automatic library initialization failed
     */
    private boolean Initialize() {
        boolean result = false;

        // These are the scopes requested from Automatic. autoLogIn(false) leaves login to
        // LoginWithAutomatic.
        Scope [] selectedScopes = {
                Scope.Public,
                Scope.Trips,
                Scope.VehicleEvents,
                Scope.VehicleProfile,
                Scope.UserProfile,
                Scope.Behavior,
                Scope.AdapterBasic
        };

        if (m_context != null) {
            Automatic.initialize(new Automatic.Builder(m_context)
                            .addScopes(selectedScopes)
                            .useServiceBinding()
                            .logLevel(LogLevel.None)
                            .autoLogIn(false)
            );

            result = true;
        }

        return result;
    }

    /**
     * Static, so the login in progress and the one-time setup are shared by every instance. Only
     * the login callbacks clear s_isLoggingIn.
     */
    private static volatile boolean s_isLoggingIn = false;
    private static  boolean s_initialized = false;

    /**
     * Launches login, which is a dialog activity
     *
     * @return  true if currently logged in
     */
    private boolean LoginWithAutomatic() {
        boolean result = false;

        if (s_initialized) {
            if (Automatic.get().isLoggedIn()) {
                result = true;
            } else {
                // Only one login runs at a time. A caller arriving while a login is underway gets
                // false at once instead of waiting.
                if (!s_isLoggingIn) {
                    s_isLoggingIn = true;

                    // Trigger Automatic login. This will launch a dialog activity
                    Automatic.get().loginWithAutomatic((Activity) m_context);
                    // m_context must be an Activity here, or the cast above throws. This listener
                    // is what clears s_isLoggingIn, and the loop below spins until onLoginSuccess
                    // or onLoginFailure runs.
                    Automatic.get().setLoginCallbackListener(this);

                    // Wait for login to complete
                    while (s_isLoggingIn) {
                        // There is no timeout on this wait.
                        Thread.yield();       // Wait
                    }

                    // Check if we're logged in
                    result = Automatic.get().isLoggedIn();
                }
            }
        }

        return result;
    }

    /**
     *
     * @return  List of paired bluetooth devices
     */
    @Override
    public BluetoothDevice[] GetDeviceList() {
        // Waits up to 4 seconds for Automatic to report the connected adapter's MAC. If it
        // arrives, the result holds only that paired device; otherwise it holds all paired
        // devices.
        BluetoothDevice[] deviceList = null;

        m_connectedAdapterMac = null;

        // Login to automatic
        if (LoginWithAutomatic()) {

            // Start querying for connected bluetooth MAC
            Automatic.get().bindService();

            final long msTimeout = 4000;                                  // Timeout after 4 seconds and use what we have
            final long endTime = System.currentTimeMillis() + msTimeout;
            // Cleared so a MAC from an earlier call is not reused. The query listener sets it.
            m_connectedAdapterMac = null;
            boolean m_awaitingResponse = false;

            while (System.currentTimeMillis() < endTime) {
                if (m_connectedAdapterMac != null) {
                    break;
                }

                // The query is sent once, after the service is bound. Later passes only wait for
                // the listener.
                if (!m_awaitingResponse) {

                    // Check to see if service is bound
                    if (Automatic.get().isServiceBound()) {
                        m_awaitingResponse = true;

                        try {
                            Thread.sleep(200);     // Short delay before querying
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Create listener to handle query response
                        Automatic.get().setAutomaticCoreAppQueryListener(mAutomaticCoreAppQueryListener);

                        // Execute query
                        try {
                            Automatic.get().queryConnectedAdapterInfo();
                        } catch (RemoteException e) {
                            // A failed query ends the wait early, and the bonded list is then
                            // returned unfiltered.
                            break;
                        }
                    }
                }

                Thread.yield();     // Wait
            }
        }

        // Get bluetooth devices
        final BluetoothAdapter bluetoothAdapter = GetBluetoothAdapter();

        // Reached even when login failed or timed out. In that case m_connectedAdapterMac is null
        // and every paired device is listed. With Bluetooth off the result is an empty array,
        // never null.
        if (bluetoothAdapter != null) {
            final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // Sized for all paired devices, and replaced by a one-element array when the connected
            // adapter is found.
            deviceList = new BluetoothDevice[pairedDevices.size()];

            int i = 0;
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (m_connectedAdapterMac != null && m_connectedAdapterMac.equals(bluetoothDevice.getAddress())) {

                    // If we found a connected adapter, just put it in the list
                    deviceList = new BluetoothDevice[1];
                    deviceList[0] = bluetoothDevice;
                    break;
                }

                deviceList[i] = bluetoothDevice;
                i++;
            }
        } else {
            deviceList = new BluetoothDevice[0];
        }

        return deviceList;
    }



    /**
     *
     * @return  Display name for ELM interface
     */
    @Override
    public String GetDisplayName() {
        return "Automatic Adapter";
    }



    /** Open the bluetooth connection for device specified by address
     *
     * @param DataportName  Represents address of device to open
     */
    @Override
    public void OpenPort(String DataportName) {
        // Set before login so WaitForConnection sees WAIT. If login fails, the status stays WAIT
        // and WaitForConnection returns false after its 4 seconds.
        m_connectionStatus = CONNECTION_STATUS_WAIT;

        // Login to automatic
        if (LoginWithAutomatic()) {
            m_deviceAddress = DataportName;
            OpenPortImpl();
        }
    }

    /**
     * Write buffer to port
     *
     * @param DataBuffer  Data to write
     * @param DataCount   Number of bytes to write
     * @return  true if the write succeeded
     */
    @Override
    public boolean WriteBuffer(final ByteBuffer DataBuffer, int DataCount) {
        boolean result = true;

        // Bytes are copied by absolute index from 0, so the buffer's position is neither used nor
        // moved. DataCount must not exceed the buffer's limit, since get(i) would throw outside
        // the try block.
        byte[] outBuffer = new byte [DataCount];

        // Unpack the buffer
        for (int i=0; i < DataCount; i++) {
            outBuffer[i] = DataBuffer.get(i);
        }

        // Write the buffer
        try {
            // Before a socket is authenticated, m_bluetoothSocket is null. The resulting exception
            // is caught and reported as false.
            m_bluetoothSocket.getOutputStream().write(outBuffer);
        }
        catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Read buffer from port
     *
     * @param DataBuffer    Buffer that receives the data
     * @param expectedSize  Number of bytes to read
     * @param TimeoutMs     Time to wait for the data
     * @return  Bytes read, 0 if there was a read error
     */
    @Override
    public int ReadBuffer(final ByteBuffer DataBuffer, final int expectedSize, final int TimeoutMs) {
        // Polls until expectedSize bytes arrive or TimeoutMs passes. On timeout the count so far
        // may be less than expectedSize.
        int bytesRead = 0;

        byte[] elmBuffer = new byte[expectedSize];

        long msStart = System.currentTimeMillis();

        try {
            long endTime = msStart + TimeoutMs;

            while (System.currentTimeMillis() < endTime) {
                if (bytesRead >= expectedSize) {
                    break;
                }

                // If there is data to be read
                if (m_bluetoothSocket.getInputStream().available() != 0) {
                    // Reads only when data is available, at most the bytes still missing,
                    // appending after what was already read.
                    bytesRead += m_bluetoothSocket.getInputStream().read(elmBuffer, bytesRead, expectedSize - bytesRead);
                }

                // Put data in buffer
                for (int i=0; i< bytesRead; i++) {
                    // The whole received prefix is copied by absolute index each pass, so
                    // DataBuffer holds bytes 0 to bytesRead-1 without its position moving.
                    DataBuffer.put(i, elmBuffer[i]);
                }

                Thread.yield();   // Wait
            }
        } catch (IOException e) {
            // An I/O error discards the partial count, and the caller sees 0.
            bytesRead = 0;
        }

        return bytesRead;
    }

    @Override
    public boolean WaitForConnection() {
        // Polls for up to 4 seconds for a socket callback to set SUCCESS or FAIL. A status still
        // at WAIT at the deadline counts as failure.
        final long timeoutMs = 4000;
        final long endTime = System.currentTimeMillis() + timeoutMs;

        while (System.currentTimeMillis() < endTime) {
            if (m_connectionStatus == CONNECTION_STATUS_SUCCESS) {
                return true;
            }
            else if (m_connectionStatus == CONNECTION_STATUS_FAIL) {
                return false;
            }

            Thread.yield();     // Wait
        }

        return false;
    }


    @Override
    public int GetErrorCode() {
        return m_error;
    }

    @Override
    public void ClosePort() {
        // The socket is closed only when ELM streaming is connected, and only after the SDK
        // disconnect.
        if (s_initialized) {
            if (Automatic.get().isElmStreamingConnected()) {
                Automatic.get().disconnectElm();
                try {
                    m_bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The outcome arrives later through mElmSocketCallback, not by return value.
     */
    private void OpenPortImpl() {
        //Connect to ELM Streaming
        final BluetoothAdapter bluetoothAdapter = GetBluetoothAdapter();
        BluetoothDevice device = null;

        if (bluetoothAdapter != null) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, so
            // m_deviceAddress must be a valid MAC string.
            device = bluetoothAdapter.getRemoteDevice(m_deviceAddress);
        }

        // device is null here only when no adapter was obtained. DEVICE_NOT_PAIRED then replaces
        // the error GetBluetoothAdapter recorded.
        if (device == null) {
            m_error = DEVICE_NOT_PAIRED;
            m_connectionStatus = CONNECTION_STATUS_FAIL;
        }
        else {
            String deviceMacAddress = device.getAddress();

            Automatic.get().connectElmStreaming(deviceMacAddress, mElmSocketCallback, true);
        }
    }

    /************************************************************************/
    /** Connection Callbacks                                               **/
    /************************************************************************/

    private volatile String m_connectedAdapterMac = null;

    //Callback for query of connected adapter
    private AutomaticCoreAppQueryListener mAutomaticCoreAppQueryListener = new AutomaticCoreAppQueryListener() {
        @Override
        public void onResponse(BaseEvent baseEvent) {

            if (baseEvent instanceof ConnectedAdapterInfo) {
                ConnectedAdapterInfo connectedAdapterInfo = (ConnectedAdapterInfo) baseEvent;

                // Only a connected adapter with a non-empty MAC is kept. Any other response leaves
                // the field null, so GetDeviceList waits out its timeout.
                if (connectedAdapterInfo.connected && connectedAdapterInfo.mac != null && !connectedAdapterInfo.mac.isEmpty()) {
                    m_connectedAdapterMac = connectedAdapterInfo.mac;
                }
            }
        }
    };


    //Callback triggered when Socket is ready for use on connect to ELM Streaming
    private ELMSocket.ElmSocketCallback mElmSocketCallback = new ELMSocket.ElmSocketCallback() {

        @Override
        public void onSocketAuthenticated(ELMSocket elmSocket) {
            // The socket is stored before the status changes, so a caller released by
            // WaitForConnection finds it already set.
            m_bluetoothSocket = elmSocket.getSocket();
            m_connectionStatus = CONNECTION_STATUS_SUCCESS;
        }

        @Override
        public void onFailure(SdkError sdkError) {
            m_connectionStatus = CONNECTION_STATUS_FAIL;
            m_error = ELM_SOCKET_CALLBACK_FAILURE;
        }

        @Override
        public void onDisconnected(SdkError sdkError) {
            // Do nothing
        }
    };


    /************************************************************************/
    /** Login Callbacks                                                    **/
    /************************************************************************/

    /**
     * Login to automatic failed
     *
     * @param sdkError  Error reported by the SDK
     */
    @Override
    public void onLoginFailure(SdkError sdkError) {
        // Clearing the flag releases the wait loop in LoginWithAutomatic, which then reads the
        // result from isLoggedIn.
        s_isLoggingIn = false;
    }

    /**
     * Login to automatic succeeded
     */
    @Override
    public void onLoginSuccess() {
        s_isLoggingIn = false;
    }

}
