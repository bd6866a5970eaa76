package app.support;

import android.content.Context;

import java.io.File;

public class StorageDir
{
    public final Context context;
    public final File dir;

    public StorageDir(Context context)
    {
        this.context = context;

        File filesDir = context.getFilesDir();

        if(filesDir == null || !filesDir.exists())
        {
            filesDir = context.getFilesDir();
        }

        dir = new File(filesDir, "tt");
        dir.mkdirs();
    }
}
