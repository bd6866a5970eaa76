package app.support;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.database.AppSession;
import app.database.Ticket;
import app.shared.core.base.html.HtmlTicket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** The template of the ticket's layout in this folder, e.g. tt/RMV.2.html. */
    public final File templateFile(Ticket ticket)
    {
        return new File(dir, ticket.getLayout() + ".html");
    }

    /**
     * Makes sure the template of the ticket's layout is in this folder: the first time it is copied
     * from the app's assets (tt/<layout>.html). False when the layout has no template.
     */
    public boolean setupTemplate(Ticket ticket)
    {
        File template = templateFile(ticket);
        if (!template.exists())
        {
            try
            {
                AppSession.instance.copyAssetToFile("tt/" + template.getName(), template);
            }
            catch (IOException e)
            {
                Log.e(StorageDir.class.getName(), "No template " + template.getName() + ": " + e.getMessage());
            }
        }
        return template.exists();
    }

    /**
     * The ticket filled into its layout's template: each !key! becomes the ticket's value of key,
     * HTML-escaped (a key the ticket lacks stays !key!, as Ticket.getValue gives it). Relative
     * resources of the page resolve against this folder. Null when the template can't be read.
     */
    public HtmlTicket createTemplate(Ticket ticket)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            InputStream in = new FileInputStream(templateFile(ticket));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
            in.close();
        }
        catch (IOException e)
        {
            Log.e(StorageDir.class.getName(), "Could not read the template: " + e.getMessage());
            return null;
        }
        Matcher placeholder = Pattern.compile("!(\\w+)!").matcher(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        StringBuffer html = new StringBuffer();
        while (placeholder.find())
        {
            placeholder.appendReplacement(html, Matcher.quoteReplacement(TextUtils.htmlEncode(ticket.getValue(placeholder.group(1)))));
        }
        placeholder.appendTail(html);
        return new HtmlTicket(html.toString(), Uri.fromFile(dir) + "/");
    }
}
