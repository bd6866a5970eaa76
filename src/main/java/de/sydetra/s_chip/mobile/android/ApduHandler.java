package de.sydetra.s_chip.mobile.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * The host app as the S-Chip screens name it: its name (also the log tag), icon and the label of
 * what it copies to the clipboard, taken from the activity that starts a provider.
 */
public class ApduHandler {
    protected static String appName = "S-Chip";
    static String tag = appName;
    private static String label = appName;
    private static int iconRes;

    ApduHandler() {
    }

    /**
     * An empty or null title makes the app's name the label.
     */
    static void setTitle(Activity activity, String title) {
        ApplicationInfo info = activity.getApplicationInfo();
        appName = String.valueOf(info.loadLabel(activity.getPackageManager()));
        tag = appName;
        iconRes = info.icon;
        label = title == null || title.isEmpty() ? appName : title;
    }

    static int getIconRes() {
        return iconRes;
    }

    static String getLabel() {
        return label;
    }

    /** The second part of a provider fragment's tag, after the provider's own tag. */
    static String getTagSuffix() {
        return "S-Chip";
    }

    static String getAppName() {
        return appName;
    }
}
