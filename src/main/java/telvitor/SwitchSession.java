/*
 * Groups a browser session, a switch callback, a request store and a callback scheme in final
 * fields set once by the constructor; it has no behaviour of its own.
 */
package telvitor;

public class SwitchSession {

    public final BrowserSession session;
    public final SwitchCallback listener;
    public final RequestStore store;
    public final String callbackScheme;

    public SwitchSession(
            BrowserSession session, SwitchCallback listener, RequestStore store, String callbackScheme) {
        this.session = session;
        this.listener = listener;
        this.store = store;
        this.callbackScheme = callbackScheme;
    }
}
