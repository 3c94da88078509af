package com.lormerix.DashLink;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
