package com.galtelio.jonasapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.mobile.sampleorg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SampleOrg";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "21.9.2";
}
