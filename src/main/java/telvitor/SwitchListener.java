package telvitor;

import android.net.Uri;

/**
 * Callback interface for the result of a web browser switch.
 */
public interface SwitchListener {

    /**
     * Invoked with the result of the web browser switch.
     *
     * @param requestCode the request code of the switch.
     * @param switchResult the result of the web browser switch.
     * @param deepLinkUrl the deep link URL received from the web browser.
     */
    void onResult(int requestCode, SwitchResult switchResult, Uri deepLinkUrl);
}
