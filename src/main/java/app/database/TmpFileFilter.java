/*
 * Accepts only files whose name ends in ".tmp", case-sensitive, as a FileFilter.
 */
package app.database;

import java.io.File;
import java.io.FileFilter;

public class TmpFileFilter implements FileFilter {
    public TmpFileFilter(MapDownloadManager downloader) {}

    public boolean accept(File name) {
        return name.getName().endsWith(".tmp");
    }
}
