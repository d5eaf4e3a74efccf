package com.fenletor.goqueue_usher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenletor.goqueue_usher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "12.7";
  public static final Boolean betaFunctions = Boolean.parseBoolean("false");
  public static final long timestamp = 1516262974671L;
}
