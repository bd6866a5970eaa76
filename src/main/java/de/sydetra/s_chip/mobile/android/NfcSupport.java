package de.sydetra.s_chip.mobile.android;

import android.app.Activity;
import android.nfc.NfcAdapter;

/**
 * The NFC adapter's state, and reader mode, in which the adapter hands each card it finds to the
 * provider's reader callback.
 */
final class NfcSupport {
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private NfcSupport() {
    }

    /**
     * Null without an adapter, else whether NFC is switched on.
     */
    static Boolean isNfcAdapterEnabled() {
        NfcAdapter adapter = NfcAccess.getAdapter();
        return adapter == null ? null : adapter.isEnabled();
    }

    /**
     * Puts the adapter into reader mode for the activity, with the provider's reader callback,
     * created once and kept in the provider. Without an adapter or callback nothing changes.
     */
    static void bindProvider(Activity activity, AbstractProvider.ProviderBase provider) {
        NfcAdapter adapter = NfcAccess.getAdapter();
        AbstractProvider holder = provider;
        holder.readerCallback = AbstractProvider.ProviderBase.createReaderCallback(activity, provider, holder.readerCallback);
        if (adapter == null || holder.readerCallback == null) return;
        adapter.enableReaderMode(activity, (NfcAdapter.ReaderCallback) holder.readerCallback, READER_FLAGS, null);
    }

    /**
     * Ends reader mode for the activity.
     */
    static void unbind(Activity activity) {
        NfcAdapter adapter = NfcAccess.getAdapter();
        if (adapter != null) adapter.disableReaderMode(activity);
    }
}
