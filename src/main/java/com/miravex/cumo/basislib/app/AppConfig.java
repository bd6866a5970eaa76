package com.miravex.cumo.basislib.app;

import android.util.Log;

/**
 * Switches of the running app.
 */
public final class AppConfig {
    private static final String TAG = "RMV";

    public static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    /**
     * Whether debug output is on: the log level of the tag "RMV" admits DEBUG, e.g. after
     * {@code adb shell setprop log.tag.RMV DEBUG}.
     */
    public boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
