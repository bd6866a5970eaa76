/*
 * Extracts every entry of a zip stream into a target folder, creating directories as needed. Each
 * entry path is resolved through resolveEntry, which rejects any entry that would land outside the
 * folder. Any failure, including a null stream, surfaces as an UnzipException.
 */
package app.support;

import app.error.UnzipException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper
{
    public InputStream input;

    public Unzipper(InputStream input)
    {
        this.input = input;
    }

    @SuppressWarnings("resource")
    public void unzip(String outputFolder)
    {
        try
        {
            if(input != null)
            {
                // Closing zipIn in the finally block also closes the wrapped input, so an Unzipper
                // can unzip only once.
                ZipInputStream zipIn = new ZipInputStream(input);
                try
                {
                byte[] buffer = new byte[1024];
    
                ZipEntry entry = null;
    
                while((entry = zipIn.getNextEntry()) != null)
                {
    
                    if(entry.isDirectory())
                    {
                        // entry is directory, create it on disk
                        File dir = resolveEntry(outputFolder, entry.getName());
                        dir.mkdirs();
                    }
                    else
                    {
                        File f = resolveEntry(outputFolder, entry.getName());
    
                        // entry is file, extract it from ZIP
                        f.getParentFile().mkdirs();
                        FileOutputStream fileOut = new FileOutputStream(f);
                        try
                        {
    
                        int count;
    
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // the loop copies exactly one file.
                        while((count = zipIn.read(buffer)) != -1)
                        {
                            fileOut.write(buffer, 0, count);
                        }
    
                        fileOut.flush();
                        }
                        finally
                        {
                            fileOut.close();
                        }
                    }
                }
    
                }
                finally
                {
                    zipIn.close();
                }
            }
            else
            {
                // Thrown inside the try block, so the catch below wraps this UnzipException in
                // another one.
                throw new UnzipException("No file or input stream to UNZIP");
            }
        }
        catch(Exception e)
        {
            // Catches everything, including the outside-folder UnzipException from resolveEntry;
            // files extracted before the failure stay on disk.
            throw new UnzipException(e);
        }
    }

    private static File resolveEntry(String outputFolder, String name) throws IOException
    {
        // Canonical paths resolve ".." and symlinks: with folder /data/out, entry "../x" resolves
        // to /data/x and is rejected.
        String basePath = new File(outputFolder + File.separator).getCanonicalPath();
        File target = new File(outputFolder + File.separator + name);
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from passing the prefix
        // test for /data/out; equality still lets an entry name the folder itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        if(!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
        {
            throw new UnzipException("Entry is outside of the target folder: " + name);
        }

        return target;
    }
}
