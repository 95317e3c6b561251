package com.dradato;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.trellisys.papertrell.shelf00000000000000000000000000000002";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 811186;
  public static final String VERSION_NAME = "2.3";
  public static final String API_LIVE_URL = "https://api.shelfreader.example/";
}
