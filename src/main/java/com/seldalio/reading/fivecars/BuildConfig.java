package com.seldalio.reading.fivecars;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldalio.reading.fivecars";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "relProduction";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "30.4.2";
  public static final boolean USE_STRIPE_PAYMENTS_SDK = false;
}
