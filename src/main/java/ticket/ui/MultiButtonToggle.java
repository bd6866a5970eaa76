/*
 * Implements a row of buttons with one highlighted at a time, by swapping background and text
 * colour between an unselected and a selected pair. Clicks reach onClick, which finds the clicked
 * button's index and calls select with notification on. Selecting with notification drives a
 * ticket screen. Index 0 shows the ticket view. Any other index shows a timetable view, first
 * building a web fragment whose URL is a timetable query for the screen's connection starting now.
 */
package ticket.ui;

import androidx.fragment.app.FragmentTransaction;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.UserSession;
import app.net.ApiManager;
import app.navigation.FragmentFactory;
import app.navigation.FragmentFactoryRegistry;
import app.support.BackendType;
import app.util.LogHelper;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.fragments.RMVTicketActivityFragment;
import com.miravex.cumo.basislib.fragments.AbstractWebFragment;
import com.miravex.cumo.basislib.fragments.BasisFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

/**
 * A segmented control (tab-like) made of buttons
 */
public class MultiButtonToggle implements View.OnClickListener {

    /** A listener interface */
    public interface ToggleListener { }

    /** Buttons in this toggle */
    public final Button buttons[];
    /** Backgrounds for selected and unselected states */
    public final Drawable backgrounds[] = new Drawable[2];
    /** Text colors for selected and unselected states */
    public final int textColors[] = new int[2];
    /** Number of buttons in this toggle */
    public final int count;
    /** Listener for button clicks */
    public ToggleListener listener;


    /**
     * Constructor. Accepts all necessary info and subscribes to button events.
     *
     * @param buttons Buttons in this toggle
     * @param backgroundUnselected Background for the unselected state
     * @param textColorUnselected Text color for the unselected state
     * @param backgroundSelected Background for the selected state
     * @param textColorSelected Text color for the selected state
     * @param listener Listener for button clicks (should be notified)
     */
    public MultiButtonToggle(Button buttons[],
                             Drawable backgroundUnselected, int textColorUnselected,
                             Drawable backgroundSelected, int textColorSelected,
                             ToggleListener listener) {
        this.buttons = buttons;
        this.count = buttons.length;

        // Registering this object on every button routes all their clicks through onClick.
        for (Button button : this.buttons) {
            button.setOnClickListener(this);
        }

        // Slot 0 holds the unselected style and slot 1 the selected one, matching the 0 or 1 index
        // that select computes.
        this.backgrounds[0] = backgroundUnselected;
        this.backgrounds[1] = backgroundSelected;
        this.textColors[0] = textColorUnselected;
        this.textColors[1] = textColorSelected;

        this.listener = listener;
    }

    /**
     * Highlights the button at the given index and optionally switches the listener's mode.
     */
    public void select(int index, boolean notifyListener) {
        // The index is checked before any button is restyled, so a bad index changes nothing.
        if (index < 0 || index >= this.buttons.length) {
            throw new ArrayIndexOutOfBoundsException("Wrong multibutton toggle button index");
        }

        for (int i = 0; i < this.count; ++i) {
            // Only the button at index gets slot 1. All others are reset to slot 0, which clears
            // the previous selection.
            int temp = i == index ? 1 : 0;

            this.buttons[i].setTextColor(this.textColors[temp]);
            this.buttons[i].setBackground(this.backgrounds[temp]);
        }

        if (notifyListener && this.listener != null) {
            // The listener must be the ticket fragment; any other ToggleListener makes this cast
            // throw.
            RMVTicketActivityFragment fragment = ((RMVTicketActivityFragment) this.listener);

            if (index == 0) {
                fragment.ticketModeView.setVisibility(View.VISIBLE);
                fragment.timetableModeView.setVisibility(View.GONE);
            } else if (fragment.connection != null) {
                BasisFragment timetableFragment =
                        (BasisFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("timetable_mode_fragment");

                // The timetable fragment is built only once. Later selections find it by tag and
                // just switch visibility.
                if (timetableFragment == null) {
                    FragmentFactory factory = FragmentFactoryRegistry.getInstance().getFactory(52);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("SHOW_TITLEBAR", false);

                    RMVTicketActivityFragment ticketFragment = (RMVTicketActivityFragment) fragment;

                    ConnectionInfo connectionInfo = ticketFragment.connection;

                    String connFromId = connectionInfo.originId;
                    String connFromName = connectionInfo.originName;
                    int connFromType = connectionInfo.originType;
                    String connToId = connectionInfo.destId;
                    String connToName = connectionInfo.destName;
                    int connToType = connectionInfo.destType;
                    Date startDate = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);

                    String from = null;
                    StringBuilder fromBuilder = new StringBuilder();

                    // Types 0 and 6 are identified by id, every other type by name. Types 2 and 3
                    // then also get an address or point-of-interest flag.
                    if (connFromType == 0 || connFromType == 6) {
                        from = connFromId;
                    } else {
                        from = connFromName;
                    }
                    String type = "S";

                    try {
                        // UTF-8 is a charset every Java platform must support, so this exception
                        // is not expected. The value is form-encoded, so an origin of type 2 named
                        // Main St becomes S=Main+St!&SADR=1.
                        fromBuilder.append(type).append("=").append(URLEncoder.encode(from, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }

                    switch (connFromType) {
                        case 2:
                            fromBuilder.append("!&").append(type).append("ADR=1");
                            break;

                        case 3:
                            fromBuilder.append("!&").append(type).append("POI=1");
                            break;
                    }
                    from = fromBuilder.toString();

                    StringBuilder toBuilder = new StringBuilder();
                    String to = null;

                    if (connToType == 0 || connToType == 6) {
                        to = connToId;
                    } else {
                        to = connToName;
                    }
                    // The destination follows the same scheme with prefix Z.
                    type = "Z";

                    try {
                        toBuilder.append(type).append("=").append(URLEncoder.encode(to, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {

                    }
                    switch (connToType) {
                        case 2:
                            toBuilder.append("!&").append(type).append("ADR=1");
                            break;

                        case 3:
                            toBuilder.append("!&").append(type).append("POI=1");
                            break;
                    }
                    to = toBuilder.toString();

                    // Date and time come from the current moment, zero-padded. Day 5 of month
                    // index 2 at 9:07 gives 05.03 followed by the four-digit year, and 09:07.
                    String date = String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
                            cal.get(Calendar.YEAR));
                    String time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

                    // Generate and set URL
                    String base = ApiManager.instance.getUrl(BackendType.HAFAS);
                    String display = "d";
                    String startMode = "depart";
                    // With display d the path becomes query.exe/dn. The origin and destination
                    // parts go in as already-encoded parameters, and the query is a departure at
                    // the current time.
                    StringBuilder requestBuilder = new StringBuilder(String.format("%s/query.exe/%sn?&dh=2&L=vs_mobil_DB&%s&%s&date=%s&time=%s&start=yes&timesel=%s", base, display, from, to, date, time, startMode));

                    requestBuilder.append("&vrs=180");

                    // Person id and token are appended only when the session holds both; otherwise
                    // nothing is added.
                    UserSession session = AppSession.instance.getAccount(false);
                    String extraPart = (session.externalId != null && session.externalToken != null) ? LogHelper.startMessage("&persid=").append(session.externalId).append("&token=").append(session.externalToken).toString() : "";
                    requestBuilder.append(extraPart);
                    String urlPart = requestBuilder.toString();
                    bundle.putString("URL", urlPart);
                    BasisFragment createdFragment = factory.createFragment("timetable_mode_fragment", bundle);
                    if (createdFragment instanceof AbstractWebFragment) {
                        AbstractWebFragment webFragment = (AbstractWebFragment) createdFragment;
                        // Only a web fragment is given the ticket fragment as its callback.
                        webFragment.callback = fragment;
                    }
                    BasisFragment basisFragment = fragment;
                    FragmentManager manager = basisFragment.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    int containerId = R.id.timetable_container;
                    // Replacing with the same tag is what lets the lookup above find this fragment
                    // on later selections.
                    fragmentTransaction.replace(containerId, createdFragment, "timetable_mode_fragment");
                    fragmentTransaction.commit();


                }

                fragment.ticketModeView.setVisibility(View.GONE);
                fragment.timetableModeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.count; ++i) {
            if (this.buttons[i] == v) {
                // Buttons are matched by identity, so a click from a view not in the array is
                // ignored.
                this.select(i, true);
            }
        }
    }

}
