package com.galnorix.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.galnorix.player";
    public static final String VERSION_NAME = "0.1.2";

    public static final int VERSION_CODE = 2000000002;
}
