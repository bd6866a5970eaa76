package app.error;

/**
 * An exception thrown by the App.
 */
public class AppException extends Exception {

	public AppException(String msg) {
		super(msg);

	}
	/**
	 * Keeps the cause, so its stack trace stays attached to this exception.
	 */
	public AppException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
