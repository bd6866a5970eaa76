package app.calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one iCalendar (ICS) file.
 */
public class CalendarData {

    /** One VEVENT: times in ms since the epoch. */
    public static class Event {
        public String title;
        public String description;
        public String location;
        public long start;
        public long end;
        public boolean allDay;
    }

    public final List<Event> events = new ArrayList<Event>();

    /** True when there are events and each has a title, a start and an end not before it. */
    public boolean isValid() {
        if (events.isEmpty()) {
            return false;
        }
        for (Event event : events) {
            if (event.title == null || event.start <= 0 || event.end < event.start) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return events.size() + " event(s)";
    }
}
