/*
 * Lists the states and outcomes of a card session, each tied to an Android string resource id. The
 * socket client reports them to a CardCallback as progress or as the final result.
 */
package eticket.model;

import com.miravex.cumo.android.rmv.R;

public enum ConnectionStatus {
    CONNECTED(R.string.eticket_status_connected, "Connected."),
    NOT_YET_CONNECTED(R.string.eticket_status_not_connected, "Not connected yet."),
    CANCELLED(R.string.eticket_status_cancelled, "Cancelled."),
    INTERRUPTED(R.string.eticket_status_interrupted, "Interrupted."),
    CARD_CONNECTION_ERROR(R.string.eticket_status_cardconnection_failed, "Error connecting smartcard."),
    FINISHED(R.string.eticket_status_finished, "Finished."),
    PROCESSING_APDU(R.string.eticket_status_processing, "Processing message."),
    /**
     * The socket client reports this only when the server closes the connection with a normal
     * close code.
     */
    SUCCESS(R.string.etickte_status_success, "Finished successful."),
    CARD_WRITE_ERROR(R.string.eticket_status_cardwrite_failed, "Error writing on smartcard."),
    NETWORK_ERROR(R.string.eticket_status_network_error, "Network error."),
    CONN_CLOSED_REMOTE(R.string.eticket_status_conn_closed_remote, "Connection closed by peer."),
    CONN_CLOSED(R.string.eticket_status_conn_closed, "Connection closed."),
    SSL_ERROR(R.string.eticket_status_ssl_error, "SSL Error"),
    ILLEGAL_URL(R.string.eticket_status_illegal_url, "Illegal URL.");

    /**
     * Resource id of the text to show for this status.
     */
    public final int resourceId;

    /**
     * Only the resource id is kept; the English text argument is not stored.
     */
    ConnectionStatus(int resourceId, String comment) {
        this.resourceId = resourceId;
    }

}
