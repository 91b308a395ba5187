package com.cyrolor.chat;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cyrolor.chat";
  public static final String APP_UPDATE_ORIGIN = "https://app-updates.example";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.1.60";
  public static final int VERSION_CODE = 71;
}
