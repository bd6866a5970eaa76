/*
 * Concrete NfcDispatchConfig that only passes its activity up to the superclass and adds no state.
 */
package app.nfc.smartcard;

import android.annotation.TargetApi;
import android.app.Activity;

@TargetApi(10)
public class ForegroundDispatchConfig extends NfcDispatchConfig {
    public ForegroundDispatchConfig(Activity activity) {
        super(activity);
    }
}
