package com.miravex.cumo.basislib.util.config;

import com.miravex.cumo.basislib.keys.ConfigKey;

/**
 * The app's configuration values by key: the production value each key carries.
 */
public final class ConfigStore {

    private ConfigStore() {
    }

    public static String getString(ConfigKey key) {
        return key.defaultValue;
    }
}
