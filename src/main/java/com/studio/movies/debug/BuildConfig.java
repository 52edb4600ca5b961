package com.studio.movies.debug;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.movieanytime.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com_movieanytime_app";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2.0.1";
}
