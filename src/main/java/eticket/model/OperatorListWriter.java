/*
 * HTTP response listener that passes a successful response body to OperatorStore.saveOperators,
 * which writes it to the private "operators" file. Redirects, failures and errors are ignored, and
 * no retry is ever requested.
 */
package eticket.model;

import app.error.CommunicationError;
import app.net.HttpManager.Request;
import app.net.HttpManager.ResponseListener;

/** Writes a received eTicket operator list to a file in the private storage directory.
 */
public class OperatorListWriter implements ResponseListener {

    public final OperatorStore.Callback listener;
    public final OperatorStore store;

    public OperatorListWriter(OperatorStore store, OperatorStore.Callback listener) {
        super();
        this.store = store;
        this.listener = listener;
    }


    @Override
    public boolean shouldRetry(Request request) { return false; }

    @Override
    public void onSuccess(int requestId, StringBuilder data) {
        // The save result is discarded and the body is written unvalidated; loadOperators later
        // parses it and deletes the file if it is not a JSON array.
        store.saveOperators(data.toString());
    }

    @Override
    public void onRedirect(int requestId, String uri) {}

    @Override
    public void onFailure(int requestId, int responseCode, String errorDescription, StringBuilder originalData) {}

    @Override
    public void onError(int requestId, CommunicationError e) {
    }

}
