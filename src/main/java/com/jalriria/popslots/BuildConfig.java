package com.jalriria.popslots;

/**
 * Build constants of this variant (the Google Play release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalriria.popslots";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "google";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /** FMOD's native libraries, loaded after the engine; each is optional. */
    public static final String[] FMOD_LIBS = { "fmod", "fmodstudio" };
}
