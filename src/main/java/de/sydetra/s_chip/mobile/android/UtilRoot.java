/*
 * Holds the shared static UI state for the provider-driven screen, and builds its message overlay,
 * toast and draggable content pane. setup stores the current activity and provider in statics that
 * nearly every other method reads, and reset clears the activity and toast when the owning
 * fragment's activity is destroyed. getButtonIds maps a status code to message string ids and, as
 * a side effect, sets the button and hint labels that showMessage then renders into the overlay.
 * Those buttons route clicks through buttonClickListener, which opens settings, enables Bluetooth
 * or calls back into the provider before passing the click to the caller's listener. UiFragment
 * inflates the themed body, lets the provider fill it, rebuilds it on configuration changes and
 * moves the pane by touch drags.
 */
package de.sydetra.s_chip.mobile.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miravex.cumo.android.rmv.R;

import de.sydetra.s_chip.common.util.codec.HexCodec;
import de.sydetra.s_chip.mobile.apdu.PurseException;
import de.sydetra.s_chip.mobile.android.ble.AbstractBleProvider;
import de.sydetra.view.widget.ObservableScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Every member is static, so only one activity, provider, toast and overlay state exist at a time.
 * setup must run before any code that dereferences provider without a null check, such as
 * buttonClickListener or getButtonIds.
 */
class UtilRoot {
    private static final String TAG = "UtilRoot";
    /**
     * Built by setup from the activity and its class name; null when setup receives no activity.
     */
    static ComponentName componentName;
    /**
     * The shared provider set by setup. UiFragment compares its own provider with this one by
     * hashCode to decide whether it owns the screen.
     */
    static AbstractProvider.ProviderBase provider;
    /**
     * Set by setup, or by UiFragment.onCreate and onConfigurationChanged when still null, and
     * cleared by reset. Most UI methods do nothing while it is null.
     */
    private static Activity activity;
    /**
     * Cache for getLid; stays null until a read of the LID file succeeds.
     */
    private static String lid;
    /**
     * Single toast reused by showToast until reset clears it.
     */
    private static Toast toast;
    /**
     * Listener from the last showMessage call. buttonClickListener calls it with the same view
     * after running its own action.
     */
    private static View.OnClickListener clickListener = null;
    /**
     * When a hint string contains this placeholder, showMessage formats it with two arguments
     * instead of one.
     */
    private static final CharSequence messageFormat = "%2$s";
    /**
     * Button and hint string ids written by getButtonIds and read by showMessage, where 0 means
     * none. getButtonIds clears all three on every call, so they only describe the last code it
     * mapped.
     */
    static int primaryButtonLabel = 0;
    static int secondaryButtonLabel = 0;
    static int hintMessage = 0;
    /**
     * Marker result: any ids whose first entry equals -53113 make showMessage reset the provider's
     * util state and return without touching the overlay.
     */
    static final int[] ignoredErrors = {-53113};
    /**
     * Returned by getButtonIds for codes 0 and 36864; its single 0 entry is what showMessage
     * checks together with message 36864.
     */
    private static final int[] successCodes = {0};
    static final byte[] emptyBytes = new byte[0];
    /**
     * Dispatches on the string id that showMessage stores as each button's tag. Because it is
     * wrapped by wrapClickListener, the view arriving here is a fresh View that carries the
     * original tag and id.
     */
    static final View.OnClickListener buttonClickListener = wrapClickListener(new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            Intent dummyIntent;
            // The tag is always an Integer here, because wrapClickListener returns early for any
            // other tag.
            int buttId = ((Integer) view.getTag()).intValue();
            // A statusCode of -1 is turned into 0 before any action is dispatched.
            if (-1 == UtilRoot.provider.statusCode) {
                UtilRoot.provider.statusCode = 0;
            }
            // The nested checks select one action: network settings, NFC settings, BLE OK, BLE
            // second scan, hint acknowledge, or the card-available restart. Any other id runs no
            // action but still reaches clickListener.
            if (buttId != R.string.action_label_network) {
                if (buttId == R.string.action_label_nfc) {
                    if (UtilRoot.activity != null) {
                        // The NFC settings action is used only from API 16; older releases open
                        // the wireless settings screen instead.
                        String action = Build.VERSION.SDK_INT < 16 ? "android.settings.WIRELESS_SETTINGS" : "android.settings.NFC_SETTINGS";
                        dummyIntent = new Intent(action).setFlags(1082130432);
                        // The result returns through UiFragment.onActivityResult, which forwards
                        // only the request code to provider.onBleEvent.
                        UtilRoot.provider.startActivityForResult(dummyIntent, NfcTagSession.requestCode);
                    }
                } else if (buttId != R.string.action_label_ble_ok) {
                    if (buttId != R.string.action_label_ble__ok_scan_seco) {
                        if (buttId != R.string.msg_hint_ok) {
                            if (buttId == R.string.msg_show_card_available) {
                                // This branch requires the activity to be a PaymentScreen. The
                                // steps run in order: reset, session update, restartPayment,
                                // onTagRead. A PurseException skips the remaining steps, but the
                                // render below is still attempted.
                                if (UtilRoot.provider.connection.isActive()) {
                                    try {
                                        UtilRoot.provider.reset();
                                        NfcTagSession.current().setMode(1);
                                        NfcTagSession.current().enabled = false;
                                        NfcTagSession.current().done = true;
                                        ((PaymentScreen) UtilRoot.activity).restartPayment();
                                        UtilRoot.provider.onTagRead();
                                    } catch (PurseException e) {
                                    }
                                }
                                // Runs whether or not the connection was active, so the screen is
                                // redrawn unless the provider reports that it is busy.
                                if (!UtilRoot.provider.isBusy()) {
                                    try {
                                        UtilRoot.provider.render();
                                    } catch (PurseException e2) {
                                    }
                                }
                            }
                        } else if (UtilRoot.activity != null) {
                            // The hint acknowledge button re-initializes the provider with the
                            // current activity.
                            UtilRoot.provider.initialize(UtilRoot.activity);
                        }
                    } else if (UtilRoot.activity != null) {
                        // Tells the provider that the second BLE scan button was pressed.
                        UtilRoot.provider.onBleEvent(AbstractBleProvider.LABEL_BLE_OK_SCAN_SECOND);
                    }
                } else if (UtilRoot.activity != null) {
                    // enable() only requests the switch and is called only when the adapter is
                    // off. The provider may therefore get the event before the adapter reports
                    // that it is on.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (!adapter.isEnabled()) {
                        adapter.enable();
                    }
                    UtilRoot.provider.onBleEvent(AbstractBleProvider.LABEL_BLE_OK);
                }
            } else if (UtilRoot.activity != null) {
                // General settings are opened with request code 0, which onActivityResult later
                // forwards to provider.onBleEvent.
                String action2 = "android.settings.SETTINGS";
                dummyIntent = new Intent(action2).setFlags(1082130432);
                UtilRoot.provider.startActivityForResult(dummyIntent, 0);
            }
            // After the built-in action, the caller's listener receives the same view, provided an
            // activity is still set.
            if (!(UtilRoot.activity == null || UtilRoot.clickListener == null)) {
                UtilRoot.clickListener.onClick(view);
            }
        }
    });

    /**
     * Returns null for a null listener. Otherwise each click first disables an option button, then
     * forwards a new View with the clicked tag and id to l. A click whose tag is missing or not an
     * Integer is dropped.
     */
    static View.OnClickListener wrapClickListener(final View.OnClickListener l) {
        if (l == null) {
            return null;
        }
        return new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                Object tag;
                int bId;
                try {
                    tag = v.getTag();
                    bId = ((Integer) tag).intValue();
                    try {
                        // Disables the view whose id is the first option label of the
                        // PaymentScreen option listener, looked up inside the provider's
                        // customPanel. Any exception along this chain, such as a different
                        // activity type or a missing panel, falls back to disabling the clicked
                        // view itself.
                        View parent = UtilRoot.provider.getFragmentView().findViewById(R.id.customPanel);
                        int issueId = ((PaymentScreen.OptionListener) ((PaymentScreen) UtilRoot.getCurrentActivity()).createOptionListener()).getOptionLabels()[0];
                        View hideView = parent.findViewById(issueId);
                        if (hideView != null) {
                            hideView.setEnabled(false);
                        }
                    } catch (Exception e) {
                        v.setEnabled(false);
                    }
                } catch (Exception e2) {
                    // Reached only when the tag cast fails, and the wrapped listener is then not
                    // called.
                    return;
                }
                if (UtilRoot.activity != null && l != null) {
                    // The listener gets a detached View, not the clicked one, so it can read the
                    // tag and id but not the state of the clicked button.
                    View vv = new View(UtilRoot.activity);
                    vv.setTag(tag);
                    vv.setId(bId);
                    l.onClick(vv);
                }
            }
        };
    }

    /**
     * Shows message, parsed as HTML by HexCodec.fromHtml, in a short-duration toast and returns
     * that toast. The layout and icon are chosen only when the toast is first created. Later calls
     * keep that view and only replace its text, until reset drops the toast.
     */
    static Object showToast(Context context, String message, int toastLayout) {
        int drawableId;
        Resources res = context.getResources();
        int[] screenPos = {0, 0};
        if (!(provider == null || provider.getFragmentView() == null)) {
            View v = provider.getFragmentView().findViewById(R.id.body);
            if (v != null) {
                v.getLocationOnScreen(screenPos);
            }
        }
        if (toast == null) {
            toast = new Toast(context);
            LayoutInflater li = LayoutInflater.from(context);
            try {
                // getXml serves as an existence probe: if toastLayout is missing, the built-in
                // s_chip_toast layout is inflated instead.
                res.getXml(toastLayout);
            } catch (Resources.NotFoundException e) {
                toastLayout = R.layout.s_chip_toast;
            }
            View view = li.inflate(toastLayout, (ViewGroup) null);
            ImageView iv = (ImageView) view.findViewById(R.id.image);
            // The toast icon comes from ApduHandler.getIconRes, so it is fixed once the toast
            // exists.
            drawableId = ApduHandler.getIconRes();
            iv.setImageResource(drawableId);
            toast.setDuration(0);
            toast.setView(view);
        }
        TextView tv2 = (TextView) toast.getView().findViewById(R.id.text);
        Spanned spannedMsg = HexCodec.fromHtml(message);
        tv2.setText(spannedMsg);
        // The short duration is set again on each call because the cached toast is shown many
        // times.
        toast.setDuration(0);
        toast.show();
        return toast;
    }

    /**
     * Returns a per-install id kept in the file LID in the app's files directory, cached in lid
     * after the first successful read. A missing file is first created with the fixed prefix, "--"
     * and a random UUID. An IOException before the read completes leaves lid null, so the next
     * call tries again.
     */
    protected static synchronized String getLid(Context ctx) {
        String str;
        synchronized (UtilRoot.class) {
            if (lid == null) {
                File logFile = new File(ctx.getFilesDir(), "LID");
                try {
                    if (!logFile.exists()) {
                        FileOutputStream fos = new FileOutputStream(logFile);
                        UUID uuid = UUID.randomUUID();
                        try {
                            fos.write(("20170101-01--" + uuid.toString()).getBytes());
                        } finally {
                            fos.close();
                        }
                    }
                    RandomAccessFile raf = new RandomAccessFile(logFile, "r");
                    byte[] aBuf;
                    try {
                        // The whole file is read in one buffer sized from its length.
                        aBuf = new byte[(int) raf.length()];
                        raf.readFully(aBuf);
                    } finally {
                        raf.close();
                    }
                    lid = new String(aBuf);
                    // Content that lacks the prefix is rewritten as prefix, "|" and the old
                    // content, so an old "abc" becomes prefix|abc, both on disk and in lid.
                    if (!lid.startsWith("20170101-01")) {
                        String tmp = lid;
                        FileOutputStream fos2 = new FileOutputStream(logFile);
                        String prefixed = "20170101-01|" + tmp;
                        try {
                            fos2.write(prefixed.getBytes());
                        } finally {
                            fos2.close();
                        }
                        lid = prefixed;
                    }
                } catch (IOException e) {
                }
            }
            str = lid;
        }
        return str;
    }

    /**
     * Shows, fills or hides the message overlay in the provider's fragment view, depending on the
     * status message, the ids from getButtonIds and the label statics. Nothing happens while
     * activity or the fragment view is null. The listener is stored for the overlay buttons before
     * any filtering.
     */
    static void showMessage(int buttId, final View.OnClickListener listener, int compilationDate, int message, int[] ids, int suffixId) {
        View mTarget;
        // compilationDate values 111 to 119 set yearCode. This drops the provider's own message
        // and, in the filter below, admits the overlay only while the provider is not busy.
        boolean yearCode = compilationDate > 110 && compilationDate < 120;
        if (activity != null) {
            if (provider.getFragmentView() != null) {
                clickListener = listener;
                mTarget = provider.getFragmentView().findViewById(R.id.pane_message_overlay);
                int cardState = provider.getCardState();
                Spanned message2 = yearCode ? null : provider.getMessage();
                // First filter: ignored ids, a provider that cannot show UI, message 216 or 217,
                // or message 36864 with ids[0] of 0 (the successCodes result) only reset the
                // provider's util state.
                if (ignoredErrors[0] == ids[0] || !provider.canShowUi() || 216 == message || 217 == message || (36864 == message && ids[0] == 0)) {
                    provider.resetUtil();
                    return;
                } else if (!((message > 210 && message < 216) || 12 == message || 4 == message || (yearCode && !provider.isBusy()) || (message != -503 && -403 != message && -401 != message && message < -199 && message > -600))) {
                    provider.resetUtil();
                    return;
                } else {
                    Resources res = PermissionHelper.getAppContext().getResources();
                    // The overlay is lazy: the first time it is needed the ViewStub is inflated
                    // and the pane is looked up again.
                    if (mTarget == null) {
                        ViewStub stub = (ViewStub) provider.getFragmentView().findViewById(R.id.stub_message_overlay);
                        if (stub != null) {
                            stub.inflate();
                        }
                        mTarget = provider.getFragmentView().findViewById(R.id.pane_message_overlay);
                    } else if (message == 0 || (36864 == message && cardState == 0) || (1 == message && cardState == 0 && (compilationDate == 0 || 36864 == message))) {
                        mTarget.setVisibility(8);
                        mTarget = null;
                    }
                    if (mTarget != null) {
                        View view = mTarget.findViewById(R.id.raw_message);
                        if (view != null) {
                            mTarget.setVisibility(0);
                            // Text is built from string resources when ids[0] is set. The
                            // exception is a general error with a provider message and no hint,
                            // which falls through to showing the provider message directly.
                            if (ids[0] != 0 && (ids[0] != R.string.msg_general_error || message2 == null || hintMessage != 0)) {
                                try {
                                    int oldId = provider.errorMessage;
                                    String suffix = "";
                                    if (hintMessage != 0) {
                                        suffix = res.getString(hintMessage);
                                    }
                                    // oldId always ends up equal to ids[0]; provider.errorMessage
                                    // only serves as its starting value.
                                    if (ids[0] != oldId) {
                                        oldId = ids[0];
                                    }
                                    // A hint from the provider takes precedence over the resource
                                    // string.
                                    String s = provider.getHint() == null ? res.getString(oldId) : provider.getHint();
                                    if (!suffix.isEmpty()) {
                                        suffix = "<br /><br />" + suffix;
                                    }
                                    // With two ids, the second string is placed before the hint,
                                    // each part led by two HTML line breaks. Ids {A, B} with hint
                                    // H give the detail <br /><br />B<br /><br />H.
                                    if (2 == ids.length) {
                                        suffix = "<br /><br />" + res.getString(ids[1]) + suffix;
                                    }
                                    String detailStr = suffix;
                                    // If the template contains %2$s, argument 1 is the suffixId
                                    // string (empty for 0) and argument 2 is the detail; otherwise
                                    // the detail is the only argument.
                                    if (s.contains(messageFormat)) {
                                        String texti18n = suffixId == 0 ? "" : res.getString(suffixId);
                                        TextView textView = (TextView) view;
                                        String format = String.format(s, texti18n, detailStr);
                                        textView.setText(HexCodec.fromHtml(format));
                                    } else {
                                        TextView textView2 = (TextView) view;
                                        String format2 = String.format(s, detailStr);
                                        textView2.setText(HexCodec.fromHtml(format2));
                                    }
                                } catch (Resources.NotFoundException e) {
                                    // A missing resource replaces the whole text with a fixed
                                    // German fallback message.
                                    TextView textView3 = (TextView) view;
                                    textView3.setText("Vorgang abgebrochen! Bitte wiederholen oder App neu starten.");
                                }
                            } else {
                                ((TextView) view).setText(message2);
                            }
                            ViewGroup buttonPane = (ViewGroup) mTarget.findViewById(R.id.button);
                            if (buttonPane != null) {
                                // Falls back to 6 pixels when the padding_item dimension is
                                // missing.
                                int padding = 6;
                                try {
                                    padding = PermissionHelper.getAppContext().getResources().getDimensionPixelSize(R.dimen.padding_item);
                                } catch (Resources.NotFoundException e2) {
                                }
                                // Buttons are rebuilt on every call, so labels from an earlier
                                // message disappear.
                                buttonPane.removeAllViews();
                                if (primaryButtonLabel != 0) {
                                    // Inside this branch primaryButtonLabel is non-zero, so the
                                    // expression always picks it over the incoming buttId.
                                    buttId = R.string.action_label_ble__ok_scan_seco == secondaryButtonLabel || R.string.action_label_ble__ok_scan_seco == primaryButtonLabel || 0 != primaryButtonLabel ? primaryButtonLabel : buttId;
                                    // Nothing is added when a view with that tag already exists or
                                    // the id is 0 or Integer.MAX_VALUE.
                                    if (buttonPane.findViewWithTag(Integer.valueOf(buttId)) == null && buttId != 0 && Integer.MAX_VALUE != buttId) {
                                        // A primary label of -1 suppresses the primary button but
                                        // still lets the secondary one be added.
                                        if (-1 != primaryButtonLabel) {
                                            buttonPane.setPadding(padding, padding, padding, padding);
                                            Button button = new Button(new ContextThemeWrapper(provider.getFragmentView().getContext(), R.style.S_Chip_Widget_Button_Small), null, 0);
                                            // Both buttons get weight 0.5, so two buttons share
                                            // the row equally.
                                            button.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 0.5f));
                                            button.setText(buttId);
                                            button.setOnClickListener(buttonClickListener);
                                            // The string id tag is what buttonClickListener
                                            // switches on.
                                            button.setTag(Integer.valueOf(buttId));
                                            buttonPane.addView(button);
                                        }
                                        if (secondaryButtonLabel != 0) {
                                            Button button2 = new Button(new ContextThemeWrapper(provider.getFragmentView().getContext(), R.style.S_Chip_Widget_Button_Small), null, 0);
                                            button2.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 0.5f));
                                            button2.setText(secondaryButtonLabel);
                                            button2.setOnClickListener(buttonClickListener);
                                            button2.setTag(Integer.valueOf(secondaryButtonLabel));
                                            buttonPane.addView(button2);
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // A pane without a raw_message view is hidden.
                        mTarget.setVisibility(8);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Hides the overlay pane if it has already been inflated. Does nothing while activity or the
     * fragment view is missing.
     */
    protected static void hideMessageOverlay() {
        if (activity != null && provider.getFragmentView() != null) {
            View mTarget = provider.getFragmentView().findViewById(R.id.pane_message_overlay);
            if (mTarget != null) {
                mTarget.setVisibility(8);
            }
        }
    }

    /**
     * Maps a status code to the string ids that showMessage displays. It first clears the three
     * label statics, then sets the buttons and hint that fit the code. Codes 0 and 36864 return
     * successCodes, and 216 and 218 return ignoredErrors; both are shared arrays, so callers must
     * not modify them.
     */
    static int[] getButtonIds(int code) {
        hintMessage = 0;
        secondaryButtonLabel = 0;
        primaryButtonLabel = 0;
        switch (code) {
            case 0:
            case 36864:
                return successCodes;
            case 111:
            case 112:
            case 995:
                // Without BLE, code 111 offers the NFC settings button with a hint, while 112 and
                // 995 return a single message and no button.
                if (!provider.isBleAvailable()) {
                    if (111 == code) {
                        primaryButtonLabel = R.string.action_label_nfc;
                        hintMessage = R.string.msg_hint_nfc_card_enable;
                        return new int[]{R.string.msg_card_enable_error, R.string.msg_option_nfc_card_enable_error};
                    } else if (112 == code) {
                        return new int[]{R.string.msg_nfca_access_error};
                    } else {
                        return new int[]{R.string.action_label_card_read_error};
                    }
                } else if (provider.getBleStatus() == 0) {
                    return ignoredErrors;
                } else {
                    if (111 == code) {
                        // When NfcAccess reports no adapter, only the BLE scan button is offered;
                        // otherwise NFC settings come first and BLE scan second.
                        if (NfcAccess.getAdapter() == null) {
                            primaryButtonLabel = R.string.action_label_ble__ok_scan_seco;
                            hintMessage = R.string.msg_hint_ble_enabled_activate;
                        } else {
                            primaryButtonLabel = R.string.action_label_nfc;
                            secondaryButtonLabel = R.string.action_label_ble__ok_scan_seco;
                            hintMessage = R.string.msg_hint_ble_enabled_activate_nfc;
                        }
                        return new int[]{R.string.msg_card_enable_error, R.string.msg_option_ble_card_enable_error_nfc};
                    }
                    // Codes 112 and 995 with BLE active get only the scan button and a single
                    // message id.
                    primaryButtonLabel = R.string.action_label_ble__ok_scan_seco;
                    hintMessage = R.string.msg_hint_ble_enabled_activate;
                    return new int[]{R.string.msg_card_enable_error};
                }
            case 211:
                // Same NFC-or-not split as code 111, but with the plain BLE OK button.
                if (NfcAccess.getAdapter() == null) {
                    primaryButtonLabel = R.string.action_label_ble_ok;
                    hintMessage = R.string.msg_hint_ble_disabled_activate;
                } else {
                    primaryButtonLabel = R.string.action_label_nfc;
                    secondaryButtonLabel = R.string.action_label_ble_ok;
                    hintMessage = R.string.msg_hint_ble_disabled_activate_nfc;
                }
                return new int[]{R.string.msg_card_enable_error, R.string.msg_option_ble_card_enable_error};
            case 212:
                // Without an NFC adapter, code 212 gets a message pair and no button or hint.
                if (NfcAccess.getAdapter() == null) {
                    return new int[]{R.string.msg_card_enable_error, R.string.msg_option_reader_enable_error};
                }
                primaryButtonLabel = R.string.action_label_nfc;
                hintMessage = R.string.msg_hint_nfc_card_enable;
                return new int[]{R.string.msg_card_enable_error, R.string.msg_option_nfc_card_enable_error};
            case 215:
                hintMessage = R.string.msg_hint_ble_enabled_activating;
                return new int[]{R.string.msg_card_enable_error, R.string.msg_option_ble_card_enabling};
            case 216:
            case 218:
                return ignoredErrors;
            default:
                // Other codes from 211 to 218 get the general BLE message, and everything else
                // uses the provider's current errorMessage. So 213 maps to msg_ble_error_general
                // and 500 to provider.errorMessage.
                return new int[]{(code > 210 && code < 219) ? R.string.msg_ble_error_general : provider.errorMessage};
        }
    }

    /**
     * Hosts the provider's UI in a retained fragment. The inflated body sits in a RelativeLayout
     * whose child at index 2 is the draggable pane, tagged with generatedId so that later rebuilds
     * can find it.
     */
    public static class UiFragment extends Fragment implements View.OnTouchListener, ObservableScrollView.Callbacks {
        /**
         * Press feedback uses deceleration and release uses a bounce.
         */
        private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        private static final BounceInterpolator bounceInterpolator = new BounceInterpolator();
        /**
         * Set by attachProvider, which must run before onCreateView, because onCreateView calls
         * provider.inflateLayout.
         */
        private AbstractProvider.ProviderBase provider;
        private View contentView = null;
        /**
         * topMarginBase is the pane's base top margin, topMargin the last margin applied, and
         * lastTouchY the raw Y used for the last drag step.
         */
        private int topMarginBase = 0;
        private int topMargin = 0;
        private int lastTouchY = 0;
        /**
         * Cleared by onResume; while true, the first configuration rebuild shows the pane
         * unconditionally.
         */
        private boolean firstLaunch = true;
        ViewGroup contentGroup = null;
        private ObservableScrollView overlay = null;
        private ViewGroup parentGroup = null;
        private View headerView = null;
        /**
         * Captured once, at the first press made while the pane is near the top; it bounds
         * downward drags.
         */
        private int bottomLimit = 0;
        /**
         * A theme dimension plus 50 pixels, set in onCreateView; drags must keep more than this
         * many pixels from bottomLimit.
         */
        private int actionBarSize = 0;
        /**
         * Views moved under the acontent layout; onConfigurationChanged carries them into each
         * rebuilt tree.
         */
        ViewGroup extraGroup = null;
        /**
         * Integer.MIN_VALUE until onCreateView picks a free id for the pane.
         */
        int generatedId = Integer.MIN_VALUE;
        /**
         * Set when onCreate pops the back stack after a restore, and cleared by onResume.
         */
        boolean popped = false;
        Handler handler = new Handler();
        /**
         * Consumes no key events.
         */
        static View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override // android.view.View.OnKeyListener
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        };
        int nextId = 0;

        /**
         * Increments nextId until no view under group has that id. For example, with nextId 0 and
         * ids 1 and 2 taken it returns 3. nextId keeps counting, so later calls start above
         * earlier results.
         */
        private int nextViewId(ViewGroup group) {
            while (true) {
                this.nextId++;
                if (group.findViewById(this.nextId) == null) {
                    return this.nextId;
                }
            }
        }

        /**
         * Returns a RelativeLayout with rl as its params and two children: a 1-pixel-high divider
         * at index 0 and an empty RelativeLayout with id acontent at index 1. Inflating
         * s_chip_body into it with attachToRoot adds the body at index 2, the index the rest of
         * UiFragment relies on.
         */
        private ViewGroup createWrapperLayout(Context ctx, RelativeLayout.LayoutParams rl) {
            RelativeLayout screenHostLayout = new RelativeLayout(ctx, null);
            View divider = new View(getActivity(), null);
            RelativeLayout wrapperLayout = new RelativeLayout(ctx, null);
            ViewGroup.LayoutParams lpDemo = new ViewGroup.LayoutParams(-1, 1);
            screenHostLayout.setLayoutParams(rl);
            divider.setLayoutParams(lpDemo);
            screenHostLayout.addView(divider);
            wrapperLayout.setId(R.id.acontent);
            wrapperLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
            screenHostLayout.addView(wrapperLayout);
            return screenHostLayout;
        }

        @Override // ObservableScrollView.Callbacks
        public final void onOverlayScrolled(int y) {
            this.contentView.setTranslationY(Math.max(this.headerView.getTop(), y));
        }

        /**
         * Stores the provider and the container that onCreateView uses as parent. A container
         * without a positive id gets a free one from nextViewId, searched under a view the
         * activity finds by a fixed id. While no container is given, onCreateView returns null.
         */
        final void attachProvider(AbstractProvider.ProviderBase lp, View screenContainer) {
            this.provider = lp;
            if (screenContainer != null && screenContainer.getId() <= 0) {
                Activity activity = UtilRoot.getCurrentActivity();
                screenContainer.setId(nextViewId((ViewGroup) activity.findViewById(16908290)));
            }
            this.parentGroup = (ViewGroup) screenContainer;
        }

        final boolean isAttachedToProvider() {
            // Two providers count as the same when their hashCodes match.
            return this.provider != null && UtilRoot.provider != null && UtilRoot.provider.hashCode() == this.provider.hashCode();
        }

        @Override // android.app.Fragment
        public void onDetach() {
            super.onDetach();
        }

        @Override // android.app.Fragment
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override // android.app.Fragment
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the request code reaches the provider, as a BLE event; the result code and data
            // are not passed on.
            this.provider.onBleEvent(requestCode);
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override // android.app.Fragment, android.content.ComponentCallbacks
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            View view = getView();
            if (view != null) {
                if (getActivity().findViewById(this.generatedId) != null || isAttachedToProvider()) {
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    if (UtilRoot.activity == null) {
                        UtilRoot.activity = getActivity();
                    }
                    ViewGroup home = (ViewGroup) getView();
                    if (home == null) {
                        home = this.parentGroup;
                    }
                    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_S_Chip);
                    LayoutInflater contentInflater = inflater.cloneInContext(themeWrapper);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
                    ViewGroup wrapper = createWrapperLayout(themeWrapper, rl);
                    // layout is the wrapper itself, because inflate with attachToRoot returns the
                    // root; view2 is the body inside it that the provider fills.
                    ViewGroup layout = (ViewGroup) contentInflater.inflate(R.layout.s_chip_body, wrapper, true);
                    ViewGroup view2 = (ViewGroup) layout.findViewById(R.id.body);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
                    Fragment fragment = getFragmentManager().findFragmentByTag(getTag() + "list");
                    // The list fragment tagged with this tag plus "list" counts only if home holds
                    // a view whose id equals its view's hashCode.
                    boolean isListDialog = fragment != null && home.findViewById(fragment.getView().hashCode()) != null;
                    // The rebuilt pane keeps generatedId, so later lookups by that id find the new
                    // pane.
                    layout.getChildAt(2).setId(this.generatedId);
                    View view3 = layout.getChildAt(2);
                    ViewGroup parent = (ViewGroup) this.provider.getFragmentView();
                    if (parent != null) {
                        parent = (ViewGroup) parent.findViewById(this.generatedId);
                    }
                    // The new pane is visible on first launch, or when this fragment is visible
                    // and the old pane is visible and has children; otherwise it is hidden.
                    view3.setVisibility((this.firstLaunch || (isVisible() && parent != null && parent.getVisibility() == 0 && parent.getChildCount() != 0)) ? 0 : 8);
                    // Rule 3 is RelativeLayout.BELOW, which places the acontent layout under the
                    // pane.
                    lp.addRule(3, this.generatedId);
                    layout.getChildAt(1).setLayoutParams(lp);
                    if (isListDialog) {
                        ((ViewGroup) home.findViewById(R.id.message).getParent()).removeAllViewsInLayout();
                    }
                    if (this.overlay != null) {
                        // With an overlay, the pane and header are only recorded for
                        // onOverlayScrolled, and no touch dragging is set up.
                        this.contentView = layout.getChildAt(2);
                        this.headerView = layout.getChildAt(0);
                    } else {
                        View mTarget = layout.getChildAt(2);
                        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                        Rect r = new Rect();
                        Window window = UtilRoot.activity.getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(r);
                        int windowBorder = r.top;
                        int titleHeight = window.findViewById(16908290).getTop() - windowBorder;
                        ActionBar ab = UtilRoot.activity.getActionBar();
                        // An action bar's height plus the visible frame top is added only when the
                        // bar exists and the content view starts at most 1 pixel below that frame
                        // top. With frame top 24, content top 24 and bar height 56, the margin
                        // grows by 80.
                        this.topMarginBase = lp2.topMargin + (ab != null && 1 >= titleHeight ? ab.getHeight() + windowBorder : 0);
                        this.topMargin = this.topMarginBase;
                        lp2.topMargin = this.topMarginBase;
                        // Same fixed negative bottom margin as in onCreateView.
                        lp2.bottomMargin = -45;
                        mTarget.setLayoutParams(lp2);
                        mTarget.setOnTouchListener(this);
                        this.contentGroup = layout;
                    }
                    // Old views are removed without triggering a layout pass before the new tree
                    // is added.
                    home.removeAllViewsInLayout();
                    this.provider.inflateLayout(inflater, view2, this.provider.getMode());
                    if (isListDialog) {
                        View listView = fragment.getView();
                        ListFragment listFragment = (ListFragment) fragment;
                        // A list with more than two items gets the provider's layout params;
                        // shorter lists fill their parent.
                        listView.setLayoutParams(2 < listFragment.getListAdapter().getCount() ? this.provider.createLayoutParams(this) : new FrameLayout.LayoutParams(-1, -1));
                        // The list view must leave its old parent first, because addView throws
                        // IllegalStateException for a view that already has one.
                        if (listView.getParent() != null) {
                            ((ViewGroup) listView.getParent()).removeView(listView);
                        }
                        ((ViewGroup) view2.findViewById(R.id.message).getParent()).addView(listView);
                    }
                    // Carries the moved views from the old acontent layout into the new one, which
                    // then becomes extraGroup.
                    if (this.extraGroup != null) {
                        ViewGroup acontentGroup = (ViewGroup) layout.findViewById(R.id.acontent);
                        int i = 0;
                        while (true) {
                            View child = this.extraGroup.getChildAt(i);
                            if (child == null) {
                                break;
                            }
                            this.extraGroup.removeViewAt(i);
                            acontentGroup.addView(child);
                            i++;
                        }
                        this.extraGroup = acontentGroup;
                    }
                    home.addView(layout);
                    // Rendering is posted to the handler so it runs after this callback has
                    // attached the new tree; a PurseException is only logged.
                    this.handler.post(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            try {
                                UiFragment.this.provider.render();
                            } catch (PurseException e) {
                                Log.e(ApduHandler.getAppName() + " " + getClass().getSimpleName(), "onConfigurationChanged: showMe " + e.getMessage());
                            }
                        }
                    });
                }
            }
        }

        @Override // android.app.Fragment
        public void onCreate(Bundle savedInstanceState) {
            final Activity parentCtx = getActivity();
            if (UtilRoot.activity == null) {
                UtilRoot.activity = parentCtx;
            }
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (savedInstanceState != null) {
                this.popped = true;
                parentCtx.getFragmentManager().popBackStack();
            }
        }

        @Override // android.app.Fragment
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (container == null) {
                container = this.parentGroup;
            }
            if (this.parentGroup == null) {
                return null;
            }
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_S_Chip);
            LayoutInflater contentInflater = inflater.cloneInContext(themeWrapper);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(-1, -1);
            ViewGroup wrapper = createWrapperLayout(themeWrapper, rl);
            ViewGroup layout = (ViewGroup) contentInflater.inflate(R.layout.s_chip_body, wrapper, true);
            View mTarget = layout.findViewById(R.id.body);
            Resources.Theme theme = themeWrapper.getTheme();
            TypedArray styledAttributes = theme.obtainStyledAttributes(new int[]{16843499});
            this.actionBarSize = (int) styledAttributes.getDimension(0, 0.0f);
            this.actionBarSize += 50;
            styledAttributes.recycle();
            // The id must be free under container so that findViewById in onConfigurationChanged
            // and showMessage-related lookups reach this pane.
            this.generatedId = nextViewId(container);
            layout.getChildAt(2).setId(this.generatedId);
            this.provider.inflateLayout(contentInflater, mTarget, this.provider.getMode());
            ViewGroup acontentGroup = (ViewGroup) layout.findViewById(R.id.acontent);
            this.overlay = null;
            if (this.overlay != null) {
                ObservableScrollView scrollView = new ObservableScrollView(getActivity());
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
                int i = 0;
                while (true) {
                    View child = container.getChildAt(i);
                    if (child == null) {
                        break;
                    }
                    container.removeViewAt(i);
                    acontentGroup.addView(child);
                    i++;
                }
                this.extraGroup = acontentGroup;
                lp.addRule(3, this.generatedId);
                layout.getChildAt(1).setLayoutParams(lp);
                scrollView.addView(layout, new ViewGroup.LayoutParams(-1, -1));
                this.overlay.setCallbacks(this);
                this.contentView = layout.getChildAt(2);
                this.headerView = layout.getChildAt(0);
                this.overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
                    public final void onGlobalLayout() {
                        UiFragment.this.onOverlayScrolled(UiFragment.this.overlay.getScrollY());
                    }
                });
                return scrollView;
            }
            // The pane's top margin follows the same action bar rule as onConfigurationChanged,
            // and the pane receives its touch handling here.
            View mTarget2 = layout.getChildAt(2);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mTarget2.getLayoutParams();
            Rect r = new Rect();
            Window window = UtilRoot.activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            int windowBorder = r.top;
            int titleHeight = window.findViewById(16908290).getTop() - windowBorder;
            ActionBar ab = UtilRoot.activity.getActionBar();
            this.topMarginBase = lp2.topMargin + ((ab == null || 1 < titleHeight) ? 0 : ab.getHeight() + windowBorder);
            this.topMargin = this.topMarginBase;
            lp2.topMargin = this.topMarginBase;
            lp2.bottomMargin = -45;
            mTarget2.setLayoutParams(lp2);
            mTarget2.setOnTouchListener(this);
            this.contentGroup = layout;
            return layout;
        }

        @Override // android.app.Fragment
        public void onSaveInstanceState(Bundle outState) {
            String tag = getTag();
            super.onSaveInstanceState(outState);
            outState.putString("UITAG", tag);
        }

        @Override // android.app.Fragment
        public void onDestroy() {
            super.onDestroy();
            if (UtilRoot.getCurrentActivity() != null && getActivity().hashCode() == UtilRoot.getCurrentActivity().hashCode()) {
                UtilRoot.reset();
            }
            if (this.provider != null) {
                this.provider.update();
            }
        }

        @Override // android.app.Fragment
        public void onPause() {
            super.onPause();
            if (this.provider != null && UtilRoot.provider != null && this.provider.hashCode() == UtilRoot.provider.hashCode()) {
                this.provider.onDetach2(getActivity());
            }
        }

        @Override // android.app.Fragment
        public void onResume() {
            super.onResume();
            if (this.provider != null) {
                if (UtilRoot.provider == null || UtilRoot.activity == null || this.provider.hashCode() == UtilRoot.provider.hashCode()) {
                    this.provider.initialize(getActivity());
                }
                this.popped = false;
                this.firstLaunch = false;
            }
        }

        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View view, MotionEvent event) {
            if (this.overlay != null) {
                return false;
            }
            int y_cord = (int) event.getRawY();
            switch (event.getAction() & 0xff) {
                case 0:
                    this.lastTouchY = y_cord;
                    // bottomLimit is taken from the parent's bottom only on a press while the
                    // pane's top lies within actionBarSize.
                    if (this.bottomLimit == 0 && view.getTop() + 1 < this.actionBarSize) {
                        this.bottomLimit = ((View) view.getParent()).getBottom();
                    }
                    float touchedSize = 0.98f;
                    view.animate().scaleX(touchedSize).scaleY(touchedSize).setDuration(50L).setInterpolator(decelerateInterpolator);
                    this.provider.onUpdate();
                    return true;
                case 1:
                case 3:
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The new margin is taken when it is positive and, for a downward move, leaves
                    // more than actionBarSize pixels to bottomLimit; the topMarginBase clamp only
                    // stands when that check fails. With margin 100, lastTouchY 500, Y 540,
                    // bottomLimit 900 and actionBarSize 106, the new margin is 140 and the
                    // distance 760, so the margin becomes 140.
                    int newMargin = lp.topMargin + (y_cord - this.lastTouchY);
                    if (this.topMarginBase > newMargin) {
                        lp.topMargin = this.topMarginBase;
                    }
                    int end = y_cord > this.lastTouchY ? Math.abs(this.bottomLimit - newMargin) : Integer.MAX_VALUE;
                    if (this.actionBarSize < end && newMargin > 0) {
                        lp.topMargin = newMargin;
                    }
                    // Params are reapplied and lastTouchY advanced only when the margin actually
                    // changed.
                    boolean doAnimate = this.topMargin != lp.topMargin;
                    this.topMargin = lp.topMargin;
                    if (doAnimate) {
                        view.setLayoutParams(lp);
                        this.lastTouchY = y_cord;
                    }
                    float normalSize = 1.0f;
                    view.animate().scaleX(normalSize).scaleY(normalSize).setDuration(50L).setInterpolator(bounceInterpolator);
                    return true;
                case 2:
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // small moves are ignored
                    if (Math.abs(this.lastTouchY - y_cord) <= 5) {
                        return true;
                    }
                    // Uses the same margin rule as release, but the params and lastTouchY are
                    // always updated.
                    int newMargin2 = lp2.topMargin + (y_cord - this.lastTouchY);
                    if (this.topMarginBase > newMargin2) {
                        lp2.topMargin = this.topMarginBase;
                    }
                    int end2 = y_cord > this.lastTouchY ? Math.abs(this.bottomLimit - newMargin2) : Integer.MAX_VALUE;
                    if (this.actionBarSize < end2 && newMargin2 > 0) {
                        lp2.topMargin = newMargin2;
                    }
                    this.topMargin = lp2.topMargin;
                    view.setLayoutParams(lp2);
                    this.lastTouchY = y_cord;
                    return true;
                default:
                    return true;
            }
        }
    }

    static Activity getCurrentActivity() {
        return activity;
    }

    static ComponentName getComponentName() {
        return componentName;
    }

    /**
     * Holds the application context stored by setup; getAppContext returns null before setup has
     * run with an activity.
     */
    static class PermissionHelper extends ApduHandler {
        static Context appContext;

        protected static Context getAppContext() {
            return appContext;
        }

        /**
         * True only when the package manager reports the permission as granted (0). Any exception,
         * including a null context before setup, yields false.
         */
        protected static final boolean hasPermission(String permission) {
            try {
                if (appContext.getPackageManager().checkPermission(permission, appContext.getPackageName()) != 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Stores the activity and provider. The application context and component name are taken from
     * the activity only when it is non-null. Always returns true.
     */
    static boolean setup(Activity pid, AbstractProvider.ProviderBase lp) throws PurseException {
        activity = pid;
        provider = lp;
        if (pid != null) {
            PermissionHelper.appContext = pid.getApplicationContext();
            componentName = new ComponentName(pid, pid.getClass().getName());
        } else {
            componentName = null;
        }
        return true;
    }

    /**
     * Clears only the activity and toast, keeping the provider, component name and label statics;
     * the next showToast builds a new toast.
     */
    static void reset() {
        activity = null;
        toast = null;
    }
}
