package app.calendar;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the events of an iCalendar (ICS) file and hands them to the device's calendar app.
 */
public class CalendarImporter {

    public final Context context;

    public CalendarImporter(Context context) {
        this.context = context;
    }

    /** The VEVENTs of the stream: SUMMARY, DESCRIPTION, LOCATION, DTSTART and DTEND. */
    public CalendarData read(InputStream in) throws IOException {
        CalendarData data = new CalendarData();
        CalendarData.Event event = null;
        for (String line : unfold(in)) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            String name = nameAndParams[0].toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1);
            if ("BEGIN".equals(name) && "VEVENT".equalsIgnoreCase(value)) {
                event = new CalendarData.Event();
            } else if ("END".equals(name) && "VEVENT".equalsIgnoreCase(value) && event != null) {
                data.events.add(event);
                event = null;
            } else if (event != null) {
                if ("SUMMARY".equals(name)) {
                    event.title = unescape(value);
                } else if ("DESCRIPTION".equals(name)) {
                    event.description = unescape(value);
                } else if ("LOCATION".equals(name)) {
                    event.location = unescape(value);
                } else if ("DTSTART".equals(name)) {
                    event.allDay = value.length() == 8;
                    event.start = parseTime(value, nameAndParams);
                } else if ("DTEND".equals(name)) {
                    event.end = parseTime(value, nameAndParams);
                }
            }
        }
        return data;
    }

    /**
     * Hands each event to the calendar app, which asks where to add it; an insert intent needs no
     * calendar permission.
     */
    public void save(CalendarData data) {
        for (CalendarData.Event event : data.events) {
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end)
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.allDay);
            context.startActivity(intent);
        }
    }

    /** The content lines, with continuation lines (starting with a blank) joined. */
    private static List<String> unfold(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!lines.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == 'n' || next == 'N') {
                    out.append('\n');
                } else if (next == ',' || next == ';' || next == '\\') {
                    out.append(next);
                } else {
                    out.append(c).append(next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** 20261216T083000Z (UTC), 20261216T083000 (local or TZID) or 20261216 (a day, UTC). */
    private static long parseTime(String value, String[] params) throws IOException {
        try {
            SimpleDateFormat format;
            if (value.length() == 8) {
                format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (value.endsWith("Z")) {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
                for (String param : params) {
                    if (param.toUpperCase(Locale.ROOT).startsWith("TZID=")) {
                        format.setTimeZone(TimeZone.getTimeZone(param.substring(5)));
                    }
                }
            }
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new IOException("Invalid date " + value, e);
        }
    }
}
