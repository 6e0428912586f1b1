package com.zalvevo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evnevo.uacinemaapps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ua_production";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "2.7.4";
  public static final String API_HOST = "www.cinema.example";
  public static final String UALC_HOST = "loyalty.cinema.example";
  public static final Boolean ENABLE_PRE_SET_CREDIT_CARD = false;
}
