package de.sydetra.s_chip.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.DeadObjectException;

import java.io.IOException;

/**
 * The link to the card held to the phone: the IsoDep of the tag that the activity's intent
 * carries, while reader mode hands new cards to the provider. Only one session is current; a
 * closed session is no longer current and reads nothing.
 */
final class NfcTagSession {
    /** The request code of the NFC settings screen and of a card read. */
    static int requestCode = 0x53;

    private static NfcTagSession current;

    private final Tag tag;
    private final IsoDep isoDep;
    private boolean closed;
    private int mode;

    boolean suspended;
    boolean enabled = true;
    /** Set once the card's payment is done: the card then takes no further payment. */
    boolean done;
    /** Reads stop at the first command the card refuses, without a second try. */
    boolean direct;
    boolean hasExtraParam;
    int extraParam;
    /** The sequence of the record source that the next read fills. */
    int startIndex;

    private NfcTagSession(Tag tag) {
        this.tag = tag;
        this.isoDep = tag == null ? null : IsoDep.get(tag);
    }

    static NfcTagSession current() {
        return current;
    }

    /**
     * Closes the current session and opens one on the tag of the activity's intent (none when the
     * intent has no tag), with reader mode on for the provider.
     */
    static NfcTagSession open(Activity activity, AbstractProvider.ProviderBase provider) {
        NfcSupport.bindProvider(activity, provider);
        Intent intent = activity.getIntent();
        Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (current != null) current.close();
        current = new NfcTagSession(tag);
        return current;
    }

    boolean isReady() {
        return !closed && !suspended;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isTagPresent() {
        return isoDep != null && !closed;
    }

    boolean isConnected() {
        return isTagPresent() && isoDep.isConnected();
    }

    boolean isActive() {
        return isTagPresent() && !suspended;
    }

    boolean canRead() {
        return isTagPresent();
    }

    boolean canWrite() {
        return canRead() && !done;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 1 keeps the card connected when the activity lets the session go; mode 2 counts the
     * card as reachable while NFC is off.
     */
    boolean checkFlag(int flag) {
        return (mode & flag) != 0;
    }

    /**
     * Connects the card, if there is one and it is not connected; a failed connect leaves it
     * unconnected.
     */
    void prepare() {
        if (!isTagPresent() || isoDep.isConnected()) return;
        try {
            isoDep.connect();
        } catch (IOException e) {
        }
    }

    boolean reconnect() {
        if (!isTagPresent()) return false;
        try {
            isoDep.close();
            isoDep.connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    byte[] readIdentifier() {
        return tag.getId();
    }

    byte[] transceive(byte[] apdu) throws IOException {
        return isoDep.transceive(apdu);
    }

    void disconnect() {
        if (isoDep == null) return;
        try {
            isoDep.close();
        } catch (IOException e) {
        }
    }

    void close() {
        disconnect();
        closed = true;
        if (current == this) current = null;
    }

    /**
     * Ends reader mode for the activity. The card stays connected in mode 1, else the session
     * closes.
     */
    void release(Activity activity) throws DeadObjectException {
        NfcSupport.unbind(activity);
        if (!checkFlag(1)) close();
    }
}
