/*
 * An unchecked error that carries a message, an optional cause, and a flag saying whether its
 * details should be shown.
 */
package app.error;

public class CommunicationError extends RuntimeException {
	/**
	 * Defaults to true. Only the text-and-flag constructor can set it to false.
	 */
	public boolean showDetails = true;
	public CommunicationError(String message) {
		super(message);
	}
	public CommunicationError(String message, Throwable cause) {
		super(message, cause);
	}
	public CommunicationError(String text, boolean showDetails) {
		super(text);
		 this.showDetails  = showDetails;
	}
}
