package com.tordedex.sjlm.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordedex.sjlm.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "boss209dangbei";
  public static final int VERSION_CODE = 404;
  public static final String VERSION_NAME = "4.0.4";
}
