package com.velmerex.color.puzzle.sorting;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.velmerex.color.puzzle.sorting";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7809;
  public static final String VERSION_NAME = "0.95";
}
