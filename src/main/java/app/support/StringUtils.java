package app.support;

import android.text.TextUtils;
import android.util.Base64;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers and the app's date formats.
 */
public final class StringUtils {

    /** The date formats the app parses and prints, each with its pattern. */
    public enum DateFormatType {
        /** Server times without zone, e.g. a DB ticket's validity. */
        LONG("yyyy-MM-dd'T'HH:mm:ss"),
        /** A message's date in the message center. */
        MESSAGE_BOX("dd.MM.yyyy HH:mm"),
        /** The time stamp in a saved DB ticket's file name. */
        DB_TICKET("yyyyMMdd_HHmmss"),
        /** A ticket's validityStart and validityEnd. */
        TICKET_VALIDITY_END("yyyy-MM-dd'T'HH:mm:ssXXX"),
        /** The day a connection was saved. */
        CONNECTION("dd.MM.yyyy"),
        /** Server times with a zone offset, e.g. a ticket's refreshAfter or a message's insertDate. */
        CALENDAR_DATETIME_ZONE2("yyyy-MM-dd'T'HH:mm:ssXXX");

        private final String pattern;

        DateFormatType(String pattern) {
            this.pattern = pattern;
        }

        /** A new format of this type (formats are not thread-safe, so each caller gets its own). */
        public DateFormat getFormat() {
            return new SimpleDateFormat(pattern, Locale.GERMANY);
        }
    }

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when both are null or equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String format(Date date, DateFormatType type) {
        return type.getFormat().format(date);
    }

    /** The date the text gives in that format, or null when it does not parse. */
    public static Date parseDate(String text, DateFormatType type) {
        if (text == null) {
            return null;
        }
        try {
            return type.getFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Removes a leading byte-order mark and the surrounding white space, in place. */
    public static void normalize(StringBuffer text) {
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text.deleteCharAt(0);
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.setLength(end);
        int start = 0;
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        text.delete(0, start);
    }

    /** The bytes of a Base64 text, such as a signature. */
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /** The text with HTML's special characters escaped. */
    public static String toHtml(String text) {
        return TextUtils.htmlEncode(text == null ? "" : text);
    }
}
