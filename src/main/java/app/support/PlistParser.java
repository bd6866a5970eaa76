/*
 * Reads an XML property-list file and turns its root dictionary into the app's download model.
 * parsePlist builds a generic map through PlistValueReader and records version and url. load()
 * then maps the "files" array to MapFileInfo objects and the "groups" array to a tree of
 * AppSettings through the recursive parseGroup. Callers must call load() before reading files or
 * groups; getFiles() hides a missing list behind an empty one.
 */
package app.support;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.database.AppSettings;
import app.database.MapFileInfo;
import app.res.plist.PlistElement;
import app.res.plist.PlistException;
import app.res.plist.PlistValueReader;

public class PlistParser
{
    public final File file; 
    public AppSettings groups;
    public ArrayList<MapFileInfo> files;
    /**
     * Set as a side effect of parsing; null if the plist lacks the key, and a ClassCastException
     * if it holds another type.
     */
    public Integer version;
    public String url;

    public PlistParser(File file)
    {
        this.file = file;
    }

    private Map<String, Object> parsePlist()
    {
        PlistValueReader plistReader = PlistValueReader.instance;
        Document document;

        try
        {
            // External general and parameter entities are switched off and external DTDs are not
            // fetched, so parsing reads only the local file; a parser rejecting a feature just
            // skips it.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);

            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch(ParserConfigurationException ignored)
            {
                // parser does not support these features
            }

            document = factory.newDocumentBuilder().parse(file);
        }
        catch(IOException e)
        {
            // IOException is rethrown as the original checked exception rather than wrapped, while
            // every other failure becomes a PlistException; the leading throw lets the compiler
            // treat the branch as ending.
            throw sneakyThrow(e);
        }
        catch(Exception e)
        {
            throw new PlistException(e);
        }

        Element documentElement = document.getDocumentElement();
        PlistElement root = new PlistElement(documentElement);

        // The root tag is compared ignoring case, so "PLIST" is accepted as well.
        if(!"plist".equalsIgnoreCase(root.name))
        {
            throw new PlistException("Expected plist top element, was: " + root.name);
        }

        // Exactly one child is required; an empty plist or one with extra top-level elements is
        // rejected before the dict lookup.
        if(root.size() != 1)
        {
            throw new PlistException("Expected single 'dict' child element.");
        }

        root.child("dict");
        PlistElement dictElement = root.child("dict");
        Object value;

        try
        {
            value = plistReader.parse(dictElement);
        }
        catch(Exception e)
        {
            throw new PlistException("Failed to parse: " + dictElement.describe(), e);
        }

        // Unchecked cast: the dict element is expected to yield a Map, and any other result fails
        // here with ClassCastException.
        Map<String, Object> rootDict = (Map<String, Object>) value;
        version = (Integer) rootDict.get("version");
        Date expires = (Date) rootDict.get("expires");
        url = (String) rootDict.get("url");

        return rootDict;
    }

    @SuppressWarnings("unchecked")
    public void load()
    {
        Map<String, Object> rootDict = parsePlist();
        // Missing keys give null and leave the matching field untouched, so on a fresh parser
        // files and groups stay null.
        List<Object> filesList = (List<Object>) rootDict.get("files");

        // parse file list
        if(filesList != null)
        {
            // Presized to the entry count; the list replaces any earlier files value only when the
            // plist has a "files" array.
            files = new ArrayList<MapFileInfo>(filesList.size());

            for(Object o : filesList)
            {
                Map<String, ?> fileInfoDict = (Map<String, ?>) o;

                // parse file info from dict
                MapFileInfo mapFileInfo = new MapFileInfo();
                // Each cast yields null for an absent key and throws ClassCastException for a
                // value of the wrong plist type, aborting the whole load.
                mapFileInfo.resourceId = (Integer) fileInfoDict.get("res_id");
                mapFileInfo.categoryId = (Integer) fileInfoDict.get("cat_id");
                mapFileInfo.version = (Integer) fileInfoDict.get("version");
                mapFileInfo.filename = (String) fileInfoDict.get("filename");
                mapFileInfo.thumbnail = (String) fileInfoDict.get("thumbnail");
                mapFileInfo.size = (String) fileInfoDict.get("size");
                mapFileInfo.url = (String) fileInfoDict.get("url");
                mapFileInfo.optional = (Boolean) fileInfoDict.get("optional");
                mapFileInfo.validFrom = (Date) fileInfoDict.get("valid_from");

                // parse extra content: description_* (description) and disp_* (display name), keyed by the lowercased suffix
                for(String key : fileInfoDict.keySet())
                {
                    if(key.startsWith("description_"))
                    {
                        // 12 is the length of "description_", so "description_DE" is stored under
                        // "de"; keys that differ only by case collapse, and whichever comes last
                        // in map iteration wins.
                        String descriptionKey = key.substring(12).toLowerCase();
                        String descriptionValue = (String) fileInfoDict.get(key);
                        mapFileInfo.descriptions.put(descriptionKey, descriptionValue);
                    }
                    else if(key.startsWith("disp_"))
                    {
                        // 5 is the length of "disp_", so "disp_EN" becomes "en".
                        String descriptionKey = key.substring(5).toLowerCase();
                        String descriptionValue = (String) fileInfoDict.get(key);
                        mapFileInfo.displayNames.put(descriptionKey, descriptionValue);
                    }
                }

                files.add(mapFileInfo);
            }
        }

        // parse groups
        List<Object> groupsList = (List<Object>) rootDict.get("groups");

        if(groupsList != null)
        {
            // A synthetic root whose children are the top-level groups; with an empty array its
            // children stay null.
            groups = new AppSettings();

            for(Object o : groupsList)
            {
                Map<String, ?> group = (Map<String, ?>) o;

                AppSettings groupItem = parseGroup(group);

                if(groups.children == null)
                {
                    groups.children = new ArrayList<>();
                }

                groups.children.add(groupItem);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final AppSettings parseGroup(Map<String, ?> group)
    {
        AppSettings groupItem = new AppSettings();

        for(String key : group.keySet())
        {
            // Each key of the group dict is checked against all three prefixes independently, so
            // one key can trigger more than one branch.
            if(key.startsWith("disp_"))
            {
                String displayNameKey = key.substring(5).toLowerCase();
                String displayNameValue = (String) group.get(key);
                groupItem.translations.put(displayNameKey, displayNameValue);
            }

            // Any key beginning with "group" leads to reading the "groups" list, whose entries are
            // parsed by recursion with no depth limit.
            if(key.startsWith("group"))
            {
                List<Object> groups2 = (List<Object>) group.get("groups");

                if(groups2 != null)
                {
                    for(Object g : groups2)
                    {
                        Map<String, ?> group2 = (Map<String, ?>) g;

                        AppSettings item = parseGroup(group2);

                        if(groupItem.children == null)
                        {
                            groupItem.children = new ArrayList<>();
                        }

                        groupItem.children.add(item);
                    }
                }
            }

            if(key.startsWith("files"))
            {
                List<Object> files2 = (List<Object>) group.get("files");

                if(files2 != null)
                {
                    for(Object f : files2)
                    {
                        Map<String, ?> file2 = (Map<String, ?>) f;

                        Integer fileCatId = (Integer) file2.get("cat_id");
                        Integer resId = (Integer) file2.get("res_id");

                        if(groupItem.ranges == null)
                        {
                            groupItem.ranges = new ArrayList<>();
                        }

                        // FileEntry is an inner class, so it is created through groupItem; cat_id
                        // goes into start and res_id into end.
                        AppSettings.FileEntry entry = groupItem.new FileEntry();
                        entry.start = fileCatId;
                        entry.end = resId;
                        groupItem.ranges.add(entry);
                    }
                }
            }
        }

        return groupItem;
    }

    public ArrayList<MapFileInfo> getFiles()
    {
        // Lazily stores an empty list so callers never get null, and later additions through the
        // returned list stay in files.
        if(files == null)
        {
            files = new ArrayList<MapFileInfo>();
        }

        return files;
    }

    // rethrows a checked exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Generic erasure makes this cast a no-op at runtime, so the checked exception escapes
        // undeclared; the declared return type exists only so callers can write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
