package com.elroro.video;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elroro.video";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "1.1";
    public static final String APP_SCHEME = "https";
    public static final String APP_HOST = "app.example";
}
