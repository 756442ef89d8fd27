package jp.solrevel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "jp.solrevel.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.44";
    public static final int VERSION_CODE = 81;
    public static final String MAMAMAPURL = "https://solrevel.jp/";
}
