package com.fenretia.anytime;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.fenretia.anytime";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "8.6.0";

  public static final int VERSION_CODE = 513;

  public static final boolean IS_HERMES_ENABLED = true;

  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
