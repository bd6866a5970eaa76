package com.miravex.cumo.basislib.util;

import android.app.Activity;

import app.device.AppLanguage;

/**
 * The common setup of an activity of the app.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Gives the activity the app's language.
     */
    public static void setup(Activity activity) {
        AppLanguage.initLanguage(activity);
        AppLanguage.applyLanguage(activity);
    }
}
