package com.zendaza.nativeapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zendaza.android.compose.huawei.pro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "huawei";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.1.4";
    public static final boolean HAS_DOWNLOADER = true;
}
