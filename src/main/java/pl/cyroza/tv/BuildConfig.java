package pl.cyroza.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.cyroza.tv.alpha";
  public static final String BUILD_TYPE = "portal" + "Alpha";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "0.3.8-alpha";
}
