package app.util;

import android.util.Log;

/**
 * Builds log and exception messages in a StringBuilder and logs errors through android.util.Log.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /** A builder that starts with the given text. */
    public static StringBuilder startMessage(String start) {
        return new StringBuilder(start);
    }

    /** A builder holding start, value and text, e.g. "list[" + list + "] does not contain [". */
    public static StringBuilder startMessageWithList(String start, Object value, String text) {
        return new StringBuilder(start).append(value).append(text);
    }

    /** Appends value and end to the builder and returns the whole message. */
    public static String finishMessage(StringBuilder builder, Object value, String end) {
        return builder.append(value).append(end).toString();
    }

    /** The parts one after another. */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** Logs the message, the tag's source and the throwable as an error. */
    public static void logError(Throwable t, StringBuilder message, String tag) {
        Log.e(tag, message.append(t.getMessage()).toString(), t);
    }

    /** Logs the message with t's text, and cause as the logged throwable. */
    public static void logError(Throwable t, StringBuilder message, String tag, Throwable cause) {
        Log.e(tag, message.append(t.getMessage()).toString(), cause);
    }
}
