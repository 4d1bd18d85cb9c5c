package com.pridator.todo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridator.todo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "V1.8.46";
  public static final int VERSION_CODE = 46;
}
