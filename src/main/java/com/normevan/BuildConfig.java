package com.normevan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.normevan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "2.0.8";
  public static final String JB_API_BASE_URL = "https://vpn-api.provider.example";
  public static final boolean JB_MONETIZATION_PAUSED = true;
  public static final String JB_APP_OPEN_UNIT_ID = "YOUR_APP_OPEN_UNIT_ID";
  public static final boolean JB_APP_OPEN_TEST = false;
  public static final String JB_REWARDED_INTERSTITIAL_UNIT_ID = "YOUR_REWARDED_INTERSTITIAL_UNIT_ID";
}
