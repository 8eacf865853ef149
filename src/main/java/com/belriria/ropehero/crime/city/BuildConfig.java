package com.belriria.ropehero.crime.city;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belriria.ropehero.crime.city";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10170100;
  public static final String VERSION_NAME = "1.17.0";
}
