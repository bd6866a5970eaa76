/*
 * Wraps an activity as a Context and parses the Cordova config XML when constructed, keeping the
 * resulting preferences and plugin entries in public fields.
 */
package app.navigation;

import android.app.Activity;
import android.content.ContextWrapper;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

public class CordovaConfigContext extends ContextWrapper {
    public CordovaPreferences preferences;
    public ArrayList<PluginEntry> pluginEntries;
    public final Activity activity;

    public CordovaConfigContext(Activity contextBase) {
        super(contextBase);
        this.activity = contextBase;

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
         preferences = parser.getPreferences();
        // Attaches the launch intent's extras to the parsed preferences, so the activity's intent
        // must already be set when this object is built.
        preferences.setPreferencesBundle(activity.getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
    }
}
