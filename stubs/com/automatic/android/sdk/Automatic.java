// Stand-in for the Automatic SDK, which no registry serves: called members only; no adapter is found, so login fails.
package com.automatic.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.automatic.android.sdk.events.AutomaticCoreAppQueryListener;
import com.automatic.net.Scope;

/**
 * The Automatic adapter is a device, and its companion app and account go with it. None is found
 * here: a login ends in onLoginFailure, the companion app's service never binds, and ELM streaming
 * fails. Callbacks arrive on the main thread, so the caller must wait on another thread.
 */
public class Automatic {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addScopes(Scope[] scopes) {
            return this;
        }

        public Builder useServiceBinding() {
            return this;
        }

        public Builder logLevel(LogLevel level) {
            return this;
        }

        public Builder autoLogIn(boolean autoLogIn) {
            return this;
        }
    }

    private static Automatic instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AutomaticLoginCallbacks loginCallbacks;
    private boolean loginPending = false;

    public static void initialize(Builder builder) {
        instance = new Automatic();
    }

    public static Automatic get() {
        return instance;
    }

    public boolean isLoggedIn() {
        return false;
    }

    /** Starts a login; with no adapter or account found it fails once a listener is there to hear it. */
    public void loginWithAutomatic(Activity activity) {
        loginPending = true;
        mainHandler.post(this::reportLogin);
    }

    public void setLoginCallbackListener(AutomaticLoginCallbacks callbacks) {
        loginCallbacks = callbacks;
        mainHandler.post(this::reportLogin);
    }

    private void reportLogin() {
        if (loginPending && loginCallbacks != null) {
            loginPending = false;
            loginCallbacks.onLoginFailure(new SdkError());
        }
    }

    public void bindService() {
    }

    public boolean isServiceBound() {
        return false;
    }

    public void setAutomaticCoreAppQueryListener(AutomaticCoreAppQueryListener listener) {
    }

    public void queryConnectedAdapterInfo() throws RemoteException {
        throw new RemoteException("The Automatic app's service is not bound");
    }

    public boolean isElmStreamingConnected() {
        return false;
    }

    public void disconnectElm() {
    }

    public void connectElmStreaming(String mac, final ELMSocket.ElmSocketCallback callback, boolean clientHandlesBtSocket) {
        mainHandler.post(() -> callback.onFailure(new SdkError()));
    }
}
