package com.lanralin.snapmobileandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.govoip1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GoVoip";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "1.2.2";
  public static final String SNAPServerName = "corp";
  public static final String APP_NAME = "GoVoip";
  public static final boolean CLIENT = false;
  public static final boolean HIDE_PASS_RESET = false;
  public static final boolean ForceLicenseCheck = false;
  public static final boolean DEFAULT_ECHO_CANCEL = false;
}
