package de.sydetra.s_chip.mobile.android;

import android.app.Activity;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import de.sydetra.s_chip.common.util.codec.HexCodec;
import de.sydetra.s_chip.mobile.apdu.AmountRecord;
import de.sydetra.s_chip.mobile.apdu.ApduParser;
import de.sydetra.s_chip.mobile.apdu.PurseException;

/**
 * Pays an amount from the purse card held to the phone: reads the purse application's balance
 * record and completes the payment (status 0x9000) when the balance covers the amount. A refused
 * command leaves its status word as the status, a balance below the amount STATE_BALANCE_LOW, a
 * read that broke off the error status of ApduReceiver (994 to 999).
 */
public final class VendingPurseProvider extends AbstractProvider.ProviderBase {
    /** The card's balance is below the amount to pay. */
    static final int STATE_BALANCE_LOW = 12;
    private static final short TAG_SELECT = 1;
    private static final int REQUEST_PURSE = 1;
    private static final ProtocolBridge parser = new ProtocolBridge();

    private final Activity activity;
    private final String domain;
    private int amount;
    /** The balance the Bluetooth card reader read, or -1. */
    private int readerBalance = -1;

    /**
     * The commands of one purse read: the card's identifier, the selection of the purse
     * application and the balance record.
     */
    static final class PurseRead extends AbstractProvider.RecordSource {
        @Override
        int getSequenceCount() {
            return 1;
        }

        @Override
        short[] getFileIds(int index) {
            return new short[] { ApduParser.IDENTIFIER_TAG, TAG_SELECT, ApduParser.AMOUNT_TAG };
        }

        @Override
        int getRequestType() {
            return REQUEST_PURSE;
        }

        @Override
        byte[][] getCommands(int index) {
            return new byte[][] { null, ApduReceiver.selectCommand, ApduReceiver.readRecordC4Command };
        }
    }

    public VendingPurseProvider(Activity activity, String domain) throws PurseException {
        if (activity == null) throw new PurseException("Activity missing.");
        this.activity = activity;
        this.domain = domain;
        UtilRoot.setup(activity, this);
    }

    /**
     * Arms the payment of amount cents; the context stays with the screen. The first call starts
     * the provider over the activity's content; later calls only change the amount.
     */
    public void startPayment(int amount, String payContext) {
        this.amount = amount;
        if (providerTag != null) return;
        try {
            start(getClass().getSimpleName() + " " + domain + " " + Integer.toHexString(hashCode()), activity, activity.findViewById(android.R.id.content));
        } catch (PurseException e) {
            Log.e(ApduHandler.tag + " " + getClass().getSimpleName(), "startPayment: " + e.getMessage());
        }
    }

    /** A provider that never started (its payment data was invalid) has nothing to stop. */
    @Override
    public void onStop() {
        if (providerTag != null) super.onStop();
    }

    /** An amount is armed and not yet paid. */
    public boolean hasPayment() {
        return amount > 0 && !isSuccess();
    }

    /**
     * Reads the card and pays, unless the payment is done already; then redraws. The session is
     * taken afresh, as a redraw closes it.
     */
    @Override
    void onTagRead() throws PurseException {
        if (!isSuccess() && connect(activity)) {
            PurseRead source = new PurseRead();
            boolean read;
            startBusy();
            try {
                read = processIntent(activity, activity.getIntent(), source, NfcTagSession.requestCode);
            } finally {
                endBusy();
            }
            if (read) pay(source);
        }
        render();
    }

    private void pay(PurseRead source) throws PurseException {
        status = parser.parseRecords(source.sequences.length, source.sequences, apdus);
        if (!isSuccess()) return;
        for (int i = 0; i < getRecordCount(); i++) {
            if (getRecord(i) instanceof AmountRecord) recordIndex = i;
        }
        checkBalance(getAmount());
    }

    /** Pays when the balance covers the amount, else leaves the balance-low state. */
    private void checkBalance(int balance) {
        if (balance < amount) {
            status = STATE_BALANCE_LOW;
            errorMessage = R.string.msg_purse_balance_low;
            return;
        }
        if (connection != null) connection.done = true;
    }

    /** Pays from the balance that the Bluetooth card reader read, as from a card read over NFC. */
    public void payFromReader(int balance) {
        readerBalance = balance;
        status = 0x9000;
        checkBalance(balance);
        refresh();
    }

    /** The balance the card reader read, else the one of the card read over NFC. */
    @Override
    public int getAmount() throws PurseException {
        return readerBalance < 0 ? super.getAmount() : readerBalance;
    }

    private static String formatAmount(int cents) {
        return String.format("%.2f €", cents / 100f);
    }

    /** The card's balance as text, or null before a balance was read. */
    private String balanceText() {
        try {
            return formatAmount(getAmount());
        } catch (PurseException e) {
            return null;
        }
    }

    @Override
    void onPrepare() {
        recordIndex = 0;
    }

    /**
     * The status of a card read; a completed payment and the BLE states 211 to 218 are no card
     * state.
     */
    @Override
    public int getCardState() {
        return isSuccess() || ( status > 210 && status < 219 ) ? 0 : status;
    }

    @Override
    Spanned buildMessage() {
        String balance = balanceText();
        if (isSuccess()) return HexCodec.fromHtml(resources.getString(R.string.msg_purse_balance, balance));
        if (status == STATE_BALANCE_LOW) return HexCodec.fromHtml(resources.getString(R.string.msg_purse_balance_short, balance, formatAmount(amount)));
        if (status >= 994 && status <= 999) return HexCodec.fromHtml(resources.getString(R.string.msg_nfca_access_error));
        if (status >= 0x6000 && status <= 0x6FFF) return HexCodec.fromHtml(resources.getString(R.string.msg_purse_card_status, String.format("%04X", status)));
        return null;
    }

    @Override
    void inflateLayout(LayoutInflater inflater, View container, int containerId) {
        inflater.inflate(getItemLayout(containerId), (ViewGroup) container, true);
    }

    /** Keeps this provider's state, so that its details can be shown again. */
    @Override
    void onAttach(ProviderBase caller) {
        saveState(new SavedState());
    }

    /**
     * Shows the amount to pay in the card bar and the card's balance, once read, in the panel;
     * after the payment the screen's options. A read that broke off asks the screen to start the
     * payment again.
     */
    @Override
    boolean bindElements(ShowElements elements, int displayCode) {
        if (elements.textLabel != null) elements.textLabel.setText(formatAmount(amount));
        TextView item = (TextView) elements.normalPanel.findViewById(R.id.item);
        String balance = balanceText();
        if (item != null && balance != null) {
            item.setText(HexCodec.fromHtml(resources.getString(R.string.msg_purse_balance, balance)));
            item.setVisibility(View.VISIBLE);
        }
        if (isSuccess()) showCustomPanel(elements, true, null);
        return isNfcPending();
    }

    /**
     * Shows the state's message, with the step to take below it.
     */
    @Override
    boolean applyState(boolean force, int itemId, Spanned titleHtml, Spanned detailsHtml, int title, View btnGroup, View contentItem, ViewGroup panel, View customPanel, View rawMessage, View message) {
        Spanned text = getMessage();
        showMessage(0, (ViewGroup) message, text, text, force ? null : detailsHtml, null);
        return text != null;
    }

    @Override
    int mapCode(int displayState) {
        return R.string.action_label_progress;
    }

    @Override
    boolean shouldShow(boolean canAccess) {
        return true;
    }

    @Override
    int getLabelFor(int cardState) {
        switch (cardState) {
            case 0:
                return 0;
            case 111:
                return R.string.msg_hint_nfc_card_enable;
            case STATE_BALANCE_LOW:
                return R.string.msg_purse_balance_low;
            case 994:
            case 995:
            case 996:
            case 997:
            case 998:
            case 999:
                return R.string.action_label_card_read_error;
            default:
                return R.string.msg_purse_card_error;
        }
    }

    /** No card prompt once the payment is done. */
    @Override
    int getMessageRes(boolean nfcOk, boolean canRead) {
        return isSuccess() ? 0 : super.getMessageRes(nfcOk, canRead);
    }

    @Override
    boolean allowRetry() {
        return !isSuccess();
    }

    @Override
    int getLabelRes() {
        return isSuccess() ? R.string.msg_purse_paid : R.string.s_chip_label_process;
    }

    @Override
    int getHintRes() {
        return R.string.msg_hint_ble_reader;
    }

    @Override
    String getTitle() {
        Spanned message = getMessage();
        return message == null ? null : message.toString();
    }
}
