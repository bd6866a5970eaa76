/*
 * Activity-result handler that takes the serializable "DATA" extra from a returned intent and
 * passes it, as a NativeUIDto, to the main activity's sendStationToService; start does nothing.
 */
package app.rmv.controls.activity;

import android.content.Intent;

import app.plugin.action.ActivityHandler;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.NativeUIDto;

public class NativeUiActivityResult extends ActivityHandler {
    public NativeUiActivityResult(BasisFragmentActivity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void start() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns without action when data or its extras are missing;
        // every resultCode is handled the same way.
        if (data == null || data.getExtras() == null) {
            return;
        }
        // A missing DATA extra gives null, which is passed on unchanged.
        NativeUIDto ui = (NativeUIDto) data.getExtras().getSerializable("DATA");
        // The cast requires the handler to have been built with a MainActivity; any other activity
        // throws ClassCastException here.
        MainActivity main = (MainActivity) this.activity;
        main.sendStationToService(ui);
    }
}
