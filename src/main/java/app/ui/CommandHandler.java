package app.ui;

/**
 * Handles the query of an app command that a web page sends (rmvapp:/rmvsmt: links).
 */
public interface CommandHandler {
    void handleCommand(String command);
}
