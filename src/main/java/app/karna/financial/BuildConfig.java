package app.karna.financial;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.karna.financial";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.0.127";
  public static final boolean STORE = Boolean.parseBoolean("false");
}
