package com.telnero.DashCommand;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lormerix.DashLink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dashlink";
  public static final int VERSION_CODE = 7139;
  public static final String VERSION_NAME = "2.3.11";
}
