package com.pritefen.pos.offline;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pritefen.pos.offline.preview";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean DEMO_ONLY = false;
    public static final int VERSION_CODE = 1020;
    public static final String VERSION_NAME = "0.1.0-native-preview.20";
}
