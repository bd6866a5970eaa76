/*
 * Base for an action bound to a host activity. Subclasses begin work in start and report back
 * through onActivityResult, tagged with their fixed request code.
 */
package app.plugin.action;

import android.content.Intent;

import com.miravex.cumo.basislib.BasisFragmentActivity;

public abstract class ActivityHandler {
    public final BasisFragmentActivity activity;

    public final int requestCode;

    public boolean done;

    public ActivityHandler(BasisFragmentActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public abstract void start();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
