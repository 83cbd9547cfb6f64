package com.alnolix.pclservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.pclservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final String VERSION_NAME = "2.21.01";
  // Fields from the variant
  public static final String LibraryTag = "PCLSERVICELIB";
  public static final String VersionAddon = "1.31.1";
  public static final Long LimitTimeUsed = 1703003590863L;
  public static final Integer VERSION_CODE = 41;
  public static final Boolean isTestVersion = false;
}
