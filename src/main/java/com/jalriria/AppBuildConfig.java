/*
 * Exposes one shared instance of the app's generated build configuration class.
 */
package com.jalriria;

public class AppBuildConfig {
    public static final com.jalriria.popslots.BuildConfig config = new com.jalriria.popslots.BuildConfig();
}
