package com.prisavex.lilicard;

/**
 * BuildConfig class - Build configuration constants
 * کلاس BuildConfig - ثابت‌های پیکربندی ساخت
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prisavex.lilicard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
