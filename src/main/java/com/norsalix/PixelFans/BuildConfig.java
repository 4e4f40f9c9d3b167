package com.norsalix.PixelFans;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norsalix.PixelFans";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String BASE_URL = "https://backend.example/";
  // Placeholder for the instant messaging SDK app id.
  public static final int TIM_SDK_APP_ID = 0;
}
