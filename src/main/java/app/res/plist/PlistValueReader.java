package app.res.plist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns a plist element into its Java value: dict a Map (keys in file order), array a List,
 * string a String, integer an Integer, date a Date (UTC, e.g. 2024-01-31T12:00:00Z), true and
 * false a Boolean.
 */
public class PlistValueReader {
    public static final PlistValueReader instance = new PlistValueReader();

    public Object parse(PlistElement element) {
        String name = element.name;
        if ("dict".equals(name)) {
            Map<String, Object> dict = new LinkedHashMap<String, Object>();
            List<PlistElement> children = element.children;
            for (int i = 0; i + 1 < children.size(); i += 2) {
                PlistElement key = children.get(i);
                if (!"key".equals(key.name)) {
                    throw new PlistException("Expected key, was: " + key.describe());
                }
                dict.put(key.text, parse(children.get(i + 1)));
            }
            return dict;
        }
        if ("array".equals(name)) {
            List<Object> array = new ArrayList<Object>(element.size());
            for (PlistElement child : element.children) {
                array.add(parse(child));
            }
            return array;
        }
        if ("string".equals(name)) {
            return element.text;
        }
        if ("integer".equals(name)) {
            return Integer.valueOf(element.text.trim());
        }
        if ("date".equals(name)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(element.text.trim());
            } catch (ParseException e) {
                throw new PlistException("Bad date: " + element.text, e);
            }
        }
        if ("true".equals(name)) {
            return Boolean.TRUE;
        }
        if ("false".equals(name)) {
            return Boolean.FALSE;
        }
        throw new PlistException("Unsupported element: " + element.describe());
    }
}
