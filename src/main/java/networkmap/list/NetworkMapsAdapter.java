/*
 * Builds the list rows for a network-map screen from a mixed item list, caching one row view per
 * position in the inherited views array. Each row's layout is inflated only once, and later calls
 * just refresh its contents. Settings items become a single text row. Map-file items become a
 * richer row with name, status, description, validity date and thumbnail. For both, the layout
 * variant depends on whether the row is the only, first, last or a middle one.
 */
package networkmap.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.AppLanguage;
import app.database.AppSettings;
import app.database.MapDownloadManager;
import app.database.MapFileInfo;
import app.database.Placeholder;
import app.ui.adapter.TouchListAdapter;

import com.miravex.cumo.android.rmv.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class NetworkMapsAdapter extends TouchListAdapter {

    public NetworkMapsAdapter(Context context, MapDownloadManager downloads,
                              AppSettings appSettings)
    {
        super(context, downloads, appSettings);
    }



    /**
     * Returns the cached row for the position when one exists and ignores convertView, so rows
     * persist across scrolling. Otherwise it inflates into a fresh LinearLayout wrapper. The
     * result is whatever the matching branch left in view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cache is allocated once, sized from count at the first call, and never resized, so
        // positions must stay below that size. A count below 1 still gets a one-slot array.
        if (this.views == null) {
            this.views = new View[(this.count < 1 ? 1 : this.count)];
        }

        // The language is read once per call and drives both the displayed translations and the
        // description lookup below.
        final String language = AppLanguage.getLanguageOrDefault();
        Object item = this.items.get(position);

        LinearLayout view = null;

        if (item instanceof AppSettings) {
            final AppSettings appSettingsItem = (AppSettings) item;
            view = (LinearLayout) this.views[position];

            if (view == null) {
                view = new LinearLayout(this.context);

                // With count 3, position 0 gets the first variant, 1 the middle and 2 the last.
                // With count 1 the single row gets the only variant.
                int technicalLayout = this.count == 1 ? R.layout.litem_only :
                        position == 0 ? R.layout.litem_first :
                                position == this.count - 1 ? R.layout.litem_last :
                                        R.layout.litem_middle;

                // Inflating with attachToRoot true places the layout inside the wrapper, which is
                // the view findViewById searches afterwards.
                this.inflater.inflate(technicalLayout, view, true);
            }

            ((TextView) view.findViewById(R.id.TextView01)).setText(appSettingsItem.getTranslation(language));
            this.views[position] = view;
        }

        if (item instanceof Placeholder) {
            this.views[position] = view;
        }

        if (item instanceof MapFileInfo) {
            final MapFileInfo networkMapItem = (MapFileInfo) item;
            view = (LinearLayout) this.views[position];

            if (view == null) {
                view = new LinearLayout(this.context);

                int networkMapLayout = this.count == 1 ? R.layout.titemmap_only :
                        position == 0 ? R.layout.titemmap_first :
                                position == this.count - 1 ? R.layout.titemmap_last :
                                        R.layout.titemmap_middle;

                this.inflater.inflate(networkMapLayout, view, true);
            }

            // Each field is looked up and null-checked, so a layout variant without that field is
            // skipped rather than failing.
            TextView name = (TextView) view.findViewById(R.id.NameTextView);
            if (name != null) {
                name.setText(networkMapItem.getDisplayName(language));
            }

            TextView status = (TextView) view.findViewById(R.id.StatusTextView);
            if (status != null) {
                // There are three states: available with no update, available with an update, and
                // not available. The last two format the size into their text.
                status.setText(
                        networkMapItem.isAvailable() && !networkMapItem.isUpdateAvailable() ?
                                this.context.getResources().getString(R.string.networkmaps_status_available) :
                                networkMapItem.isAvailable() && networkMapItem.isUpdateAvailable() ?
                                        String.format(
                                                this.context.getResources().getString(R.string.networkmaps_status_update),
                                                networkMapItem.size
                                        ) :
                                        String.format(
                                                this.context.getResources().getString(R.string.networkmaps_status_notavailable),
                                                networkMapItem.size
                                        ));
            }

            TextView desc = (TextView) view.findViewById(R.id.DescTextView);
            if (desc != null) {
                // Descriptions are keyed by lower-case language code, so DE looks up de. If that
                // key is absent the en entry is used, which may itself be null.
                String finalDesc = networkMapItem.descriptions.get(language.toLowerCase());
                finalDesc = finalDesc == null ? networkMapItem.descriptions.get("en") : finalDesc;

                desc.setText(finalDesc);
            }

            TextView expires = (TextView) view.findViewById(R.id.ValidTextView);
            if (expires != null) {
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based, hence the +1: month index 0 prints as 1. The
                // date shown is validFrom, not an end date.
                cal.setTime(networkMapItem.validFrom);

                expires.setText(String.format(
                        this.context.getResources().getString(R.string.networkmaps_valid),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
            }

            ImageView thumbnail = (ImageView) view.findViewById(R.id.ThumbnailImageView);

            if (thumbnail != null) {
                // The thumbnail is decoded from the auxiliary file the callbacks resolve for this
                // map. A file that cannot be opened falls back to the template drawable.
                File file = this.callbacks.getAuxFile(networkMapItem);
                FileInputStream fis = null;
                Bitmap imageBitmap = null;

                try {
                    fis = new FileInputStream(file);
                    imageBitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    thumbnail.setImageBitmap(imageBitmap);

                    // Unavailable maps are dimmed to alpha 70 out of 255.
                    thumbnail.setImageAlpha(networkMapItem.isAvailable() ? 255 : 70);
                } catch (FileNotFoundException ex) {
                    thumbnail.setImageResource(R.drawable.thumbnail_template);
                } catch (IOException ex) { }
            }

            this.views[position] = view;
        }

        return view;
    }
}
