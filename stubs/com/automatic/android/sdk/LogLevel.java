// Stand-in for the Automatic SDK's LogLevel, which no registry serves: called members only.
package com.automatic.android.sdk;

public enum LogLevel {
    None
}
