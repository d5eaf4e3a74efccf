package com.fenletor.usher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenletor.goqueue_usher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "13.7.0-beta2";

	public static final Boolean betaFunctions = false;

  public static final long timestamp = 1582202038749L;
}
