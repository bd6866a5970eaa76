/*
 * Receives each task step's outcome; returning false stops a task's chain.
 */
package app.net;

import app.error.CommunicationError;

public interface ResultCallback {
    boolean onResult(int requestCode, boolean success, RequestParams response, String message, CommunicationError error);
}
