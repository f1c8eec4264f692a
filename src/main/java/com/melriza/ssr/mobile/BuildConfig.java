package com.melriza.ssr.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.melriza.ssr.mobile.debug";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.1.28";
  public static final boolean PUSH_PROVIDER_APPROVED = true;
}
