package de.sydetra.s_chip.mobile.android;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * The device's NFC adapter.
 */
final class NfcAccess {

    private NfcAccess() {
    }

    /**
     * Null on a device without NFC, or before a provider has set up the app context.
     */
    static NfcAdapter getAdapter() {
        Context context = UtilRoot.PermissionHelper.getAppContext();
        return context == null ? null : NfcAdapter.getDefaultAdapter(context);
    }
}
