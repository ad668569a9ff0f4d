package me.lordenia.virtualspace;

public final class BuildConfig {
    public static final String APPLICATION_ID = "me.lordenia.virtualspace";
    public static final String APP_ENV = "Production";
    public static final String BASE_URL = "https://api.service.example/";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String MMKV_INSTANCE = "virtuslspace.android";
    public static final String MMKV_KEY = "YOUR_MMKV_KEY";
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    public static final String PUBNUB_PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
    public static final String PUBNUB_SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    public static final int VERSION_CODE = 56;
    public static final String VERSION_NAME = "1.8.5";
}
