package app.error;

/**
 * Unchecked; showDetails stays true unless the (String, boolean) constructor sets it.
 */
public class EmailError extends RuntimeException {
	public boolean showDetails = true;
	public EmailError(String message) {
		super(message);
	}
	public EmailError(String message, Throwable cause) {
		super(message, cause);
	}
	public EmailError(String text, boolean showDetails) {
		super(text);
		 this.showDetails  = showDetails;
	}
}
