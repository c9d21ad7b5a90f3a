package com.cynorio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tx.driver.sample.city";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Client";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "0.15.310.16062020";
}
