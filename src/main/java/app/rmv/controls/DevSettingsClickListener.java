/*
 * Click handler that opens the system developer-options settings screen and then closes the main
 * activity that created it.
 */
package app.rmv.controls;

import android.content.Intent;
import android.view.View;

import com.miravex.cumo.android.rmv.MainActivity;

public class DevSettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DevSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        intent.addFlags(268435456);
        this.activity.startActivity(intent);
        // finish runs right after startActivity, so the main activity is removed and pressing back
        // from settings does not return to it.
        this.activity.finish();
    }
}
