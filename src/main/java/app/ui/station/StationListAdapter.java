/*
 * Builds each row of a selection list from the inherited entries, choosing a row layout by the
 * entry's numeric code and filling in its text and icon. getView inflates that layout into a new
 * LinearLayout on every call and returns the wrapper with the layout as its child. Codes 0 to 4
 * and 7 have their own handling; any other code falls back to the headline layout with placeholder
 * text.
 */
package app.ui.station;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.stations.ListEntry;
import app.ui.stations.ListEntryAdapter;

import com.miravex.cumo.android.rmv.R;

import java.util.List;

public class StationListAdapter extends ListEntryAdapter {
    public android.graphics.drawable.Drawable stationIcon;
    public android.graphics.drawable.Drawable addressIcon;
    public android.graphics.drawable.Drawable poiIcon;

    /**
     * The three icons are loaded once per adapter, and the same Drawable instances are given to
     * every station or connection row.
     */
    public StationListAdapter( Context context, boolean showGPS, boolean showMap ) {
        super(context, showGPS, showMap);
        stationIcon = context.getResources().getDrawable(R.drawable.icn_haltestelle);
        addressIcon = context.getResources().getDrawable(R.drawable.icn_address);
        poiIcon = context.getResources().getDrawable(R.drawable.icn_poi);
    }

    @Override
    public View getView( int listposition, View convertView, ViewGroup parent) {
        List<ListEntry> myList = entries;
        LinearLayout myView;

        if( convertView != null ) {
            // use recycled view
            myView = (LinearLayout) convertView;
        } else {
            myView = new LinearLayout( this.context );
        }
        // a fresh layout is always used
        myView = new LinearLayout( this.context );

        // List.get throws IndexOutOfBoundsException when listposition is outside the entries list.
        ListEntry entry = myList.get(listposition);

        if ( (entry.code == 3) || (entry.code == 4) ) {
            // Passing true attaches the inflated layout to myView, so the returned wrapper already
            // contains it; rows for codes 3, 4 and 7 get no text or icon set here.
            inflater.inflate( R.layout.station_select_item_gpslocation , myView, true);
        } else if (entry.code == 7) {
            inflater.inflate( R.layout.station_select_item_karte , myView, true);

        } else if ( entry.code == 0 ) {
            inflater.inflate( R.layout.station_select_item_headline , myView, true);

            TextView txt01 = (TextView) myView.findViewById(R.id.StationTextView01);
            // Each findViewById result is null-checked, so a layout without that id leaves the
            // text unset instead of failing.
            if (txt01 != null) {
                txt01.setText(entry.name);
            }
        } else if ( (entry.code == 1) || (entry.code == 2) ){

            // Codes 1 and 2 share the filling below and differ only in layout: code 1 uses the
            // station layout, code 2 the connection layout.
            int id = R.layout.station_select_item_station;
            if (entry.code == 2) {
                id = R.layout.station_select_item_connection;
            }
            inflater.inflate(id, myView, true);

            TextView txt01 = (TextView) myView.findViewById(R.id.StationTextView01);
            if (txt01 != null) {
                txt01.setText(entry.name);
            }
            TextView txt02 = (TextView) myView.findViewById(R.id.StationTextView02);
            if (txt02 != null) {
                txt02.setText(entry.label);
            }

            ImageView imgView = (ImageView) myView.findViewById(R.id.StationItemImageView);
            if (imgView != null) {
                // With no source, the image view keeps whatever drawable the inflated layout gives
                // it; for example, source.type 2 shows addressIcon and type 5 shows stationIcon.
                if (entry.source != null) {
                    // 2 = address, 3 = poi, anything else = station
                    int type = entry.source.type;
                    imgView.setImageDrawable( type == 2 ? addressIcon : (type == 3 ? poiIcon : stationIcon));
                }
            }

        } else {
            // For example, code 5 or a negative code ends up here and shows the placeholder line
            // in the headline layout.
            inflater.inflate(R.layout.station_select_item_headline, myView, true);

            TextView txt01 = (TextView) myView.findViewById(R.id.StationTextView01);
            if (txt01 != null) {
                txt01.setText("-- SelectorItem unknown type --");
            }
        }
        return myView;
    }
}
