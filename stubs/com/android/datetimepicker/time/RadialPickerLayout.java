/*
 * Stand-in for the AOSP time picker's dial view (com.android.datetimepicker); the platform dialog
 * the stand-in shows has none, so listeners get null for it.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
