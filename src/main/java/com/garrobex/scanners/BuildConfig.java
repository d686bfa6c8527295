package com.garrobex.scanners;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.garrobex.scanners";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "mgabuild";
  public static final String VERSION_NAME_SCANNER = "2.33";
}
