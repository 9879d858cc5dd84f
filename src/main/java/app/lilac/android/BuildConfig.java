package app.lilac.android;

/**
 * Build configuration constants for the app.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.lilac.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LILAC_RELAY_URL = "https://hub.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1";
}
