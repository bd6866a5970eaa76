package app.shared.core.base.html;

import java.io.Serializable;

/**
 * A ticket filled into its HTML template, as the ticket page shows it: the page and the base URL
 * that its relative resources resolve against.
 */
public class HtmlTicket implements Serializable {
    public final String html;
    public final String baseUrl;

    public HtmlTicket(String html, String baseUrl) {
        this.html = html;
        this.baseUrl = baseUrl;
    }
}
