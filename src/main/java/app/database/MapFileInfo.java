/*
 * Describes one downloadable map file: its id, version, localised names and descriptions, file
 * name, thumbnail, size text, start of validity, URL, category and status flags. The copy
 * constructor takes the source's map and Date references instead of copying them, so a change made
 * through either object shows in both. Name and description lookups lowercase the language code
 * and fall back to "en", and the Boolean flags read as false while null. Instances can be
 * serialised.
 */
package app.database;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapFileInfo implements Serializable {
    public Integer resourceId;
    public Integer version;
    public Map<String, String> displayNames = new HashMap<String, String>();
    public Map<String, String> descriptions = new HashMap<String, String>();
    public String filename;
    public String thumbnail;
    public String size;
    public Date validFrom;
    public String url;
    public Boolean optional;
    public Integer categoryId;
    public Boolean available;
    public Boolean updateAvailable;

    /**
     * Only references are copied, so both objects share displayNames, descriptions and validFrom.
     */
    public MapFileInfo(MapFileInfo mapfile) {
        this.resourceId = mapfile.resourceId;
        this.version = mapfile.version;
        this.displayNames = mapfile.displayNames;
        this.descriptions = mapfile.descriptions;
        this.filename = mapfile.filename;
        this.thumbnail = mapfile.thumbnail;
        this.size = mapfile.size;
        this.validFrom = mapfile.validFrom;
        this.url = mapfile.url;
        this.optional = mapfile.optional;
        this.categoryId = mapfile.categoryId;
        this.optional = mapfile.optional;
        this.available = mapfile.available;
        this.updateAvailable = mapfile.updateAvailable;
    }

    public MapFileInfo() {

    }

    /**
     * Example: "DE" looks up "de", then "en" if that is missing, and gives null if neither is
     * there; a null code throws a NullPointerException.
     */
    public String getDisplayName(String languageCode) {
        String s = this.displayNames.get(languageCode.toLowerCase());
        if (s == null)
            s = this.displayNames.get("en");
        return s;
    }

    public String getDescription(String languageCode) {
        String s = this.descriptions.get(languageCode.toLowerCase());
        if (s == null)
            s = this.descriptions.get("en");
        return s;
    }

    /**
     * A flag that was never set counts as not available.
     */
    public boolean isAvailable() {
        if (this.available == null)
            return false;
        return this.available.booleanValue();
    }

    public boolean isUpdateAvailable() {
        if (this.updateAvailable == null)
            return false;
        return this.updateAvailable.booleanValue();
    }

    /**
     * The output labels fields with the m-prefixed names under the heading DownloadFileInfo, so
     * logs show those labels, not the field names.
     */
    public String toString() {
        return "DownloadFileInfo [" + "mRessourceId=" + resourceId + ", mVersion=" + version + ", mDispMap=" + displayNames +
                ", mDescMap=" + descriptions + ", mFilename=" + filename + ", mThumbnail=" + thumbnail + ", mSize=" + size +
                ", mValidFrom=" + validFrom + ", mUrl=" + url + ", mOptional=" + optional + ", mCategoryId=" + categoryId +
                ", mAvailable=" + available + ", mUpdateAvailable=" + updateAvailable + "" + "]";
    }
}
