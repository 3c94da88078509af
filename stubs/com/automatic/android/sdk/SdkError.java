// Stand-in for the Automatic SDK's SdkError, which no registry serves: called members only.
package com.automatic.android.sdk;

public class SdkError {
}
