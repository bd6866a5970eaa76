package com.miravex.cumo.basislib.keys;

/**
 * Keys of the app's configuration values, each with its production value.
 */
public enum ConfigKey {
    /** The S-Chip server's host name: a bare host, not a URL. */
    SCHIP_DOMAIN("backend.example");

    public final String defaultValue;

    ConfigKey(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
