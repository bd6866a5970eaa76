/*
 * Bundles an activity with the NFC adapter, pending intent, intent filters and tech lists used for
 * dispatch. Only the activity is fixed by the constructor; the other fields start null and are
 * public for callers to assign.
 */
package app.nfc.smartcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

@TargetApi(10)
public abstract class NfcDispatchConfig {

    public final Activity activity;

    public NfcAdapter adapter;
    public PendingIntent pendingIntent;
    public IntentFilter[] filters;
    public String[][] techLists;

    public NfcDispatchConfig(Activity activity) {
        this.activity = activity;
    }

}
