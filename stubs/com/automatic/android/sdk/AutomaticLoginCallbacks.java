// Stand-in for the Automatic SDK's AutomaticLoginCallbacks, which no registry serves: called members only.
package com.automatic.android.sdk;

public interface AutomaticLoginCallbacks {
    void onLoginSuccess();

    void onLoginFailure(SdkError error);
}
