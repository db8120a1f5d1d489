/*
 * Eager singleton whose only call asks native engine code whether the game-server connection is
 * up.
 */
package com.jalriria.smartfox;

import android.app.Activity;

/**
 * The Java face of the engine's game-server (SmartFox) connection, which the engine itself holds.
 */
public class SmartFoxImpl {
    /** The game activity, set by its constructor. */
    public static Activity s_activity = null;

    private static final SmartFoxImpl instance = new SmartFoxImpl();

    /**
     * Calling isConnected needs the engine's native library loaded first, or the JVM throws
     * UnsatisfiedLinkError.
     */
    public static SmartFoxImpl getInstance() {
        return instance;
    }

    /** Asks the engine whether its game-server connection is up. */
    public native boolean isConnected();
}
