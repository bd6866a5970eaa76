/*
 * Adapts Cordova's interface implementation to a fragment. Each message sent through Cordova is
 * forwarded to the owning CordovaFragment, and the fragment's return value is passed back to
 * Cordova.
 */
package app.navigation;

import android.app.Activity;

import com.miravex.cumo.basislib.fragments.CordovaFragment;

import org.apache.cordova.CordovaInterfaceImpl;

public class CordovaFragmentInterface extends CordovaInterfaceImpl {
    public final CordovaFragment fragment;

    public CordovaFragmentInterface(CordovaFragment fragment, Activity activity) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public Object onMessage(String id, Object data) {
        return fragment.onMessage(id , data);
    }
}
