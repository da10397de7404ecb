package com.evvovia.thermotrackMobileEdition;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evvovia.thermotrackMobileEdition";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "20230130";
  public static final int VERSION_CODE = 20;
}
