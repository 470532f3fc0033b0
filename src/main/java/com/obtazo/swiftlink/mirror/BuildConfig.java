package com.obtazo.swiftlink.mirror;

@SuppressWarnings("ConstantName")
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obtazo.swiftlink.mirror";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nero";
  public static final int VERSION_CODE = 50002901;
  public static final String VERSION_NAME = "5.0.29.1";
  // Fields from product flavor: nero
  public static final String REMOTE_HTTP_HOST = "https://www.remote-host.example";
  public static final String REMOTE_SWIFTLINK_HTTP_HOST = "https://link-host.example";
  public static final boolean IS_BUILD_FOR_NERO = true;
  public static final boolean IS_BUILD_FOR_OPPO = false;
  public static final boolean IS_BUILD_FOR_VIVO = false;
  public static final boolean IS_BUILD_FOR_GOOGLE_PLAY = false;
  public static final boolean IS_BUILD_FOR_XIAOMI = false;
  public static final boolean IS_BUILD_FOR_HUAWEI = false;
  public static final boolean IS_DEBUG = false;
}
