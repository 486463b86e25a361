package com.jalvinex.app;

/**
 * BuildConfig — تنظیمات زمان بیلد.
 */
public final class BuildConfig {

    /** آدرس وبسایت */
    public static final String WEB_URL = "https://webapp.example";

    /** آدرس API اعلان‌ها؛ تنظیمی که هر درخواست از نو می‌خواند */
    public static String API_BASE = "https://events.example";

    /** آدرس WebSocket اعلان‌های لحظه‌ای؛ هر اتصال از نو می‌خواند */
    public static String PUSH_BASE = "https://app.example";

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.jalvinex.app";
    public static final String VERSION_NAME = "1.0.8";
    public static final int VERSION_CODE = 11;
    public static final String BUILD_TYPE = "release";
}
