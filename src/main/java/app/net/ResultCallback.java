package app.net;

import app.error.EmailError;

public interface ResultCallback {
    /**
     * Returning false stops a chained task before its next step.
     */
    boolean onResult(int requestCode, boolean success, RequestParams response, String message, EmailError error);
}
