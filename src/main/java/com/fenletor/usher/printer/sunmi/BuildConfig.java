package com.fenletor.usher.printer.sunmi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenletor.usher.printer.sunmi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v1s";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
