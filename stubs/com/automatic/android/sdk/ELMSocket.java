// Stand-in for the Automatic SDK's ELMSocket, which no registry serves: called members only.
package com.automatic.android.sdk;

import android.bluetooth.BluetoothSocket;

/** The authenticated Bluetooth socket to an adapter streaming ELM traffic. */
public class ELMSocket {

    public interface ElmSocketCallback {
        void onSocketAuthenticated(ELMSocket socket);

        void onFailure(SdkError error);

        void onDisconnected(SdkError error);
    }

    private final BluetoothSocket socket;

    ELMSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }
}
