/*
 * Holds a settings node with child nodes, start and end ranges, and per-language translations;
 * getTranslation lowercases the code and falls back to the "en" entry, else returns null.
 */
package app.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {
    public ArrayList<FileEntry> ranges;
    public ArrayList<AppSettings> children;
    public Map<String,String> translations = new HashMap<String,String>();


    public String getTranslation(String languageCode) {
        String trans = this.translations.get(languageCode.toLowerCase());
        if (trans == null)
            trans = this.translations.get("en");
        return trans;
    }

    public class FileEntry {
        public int start;
        public int end;
    }
}
