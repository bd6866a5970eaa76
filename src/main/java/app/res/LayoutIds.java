package app.res;

import com.miravex.cumo.android.rmv.R;

/**
 * Layout resource ids of the base screens and dialogs. The tree gives no numbers for layouts, so
 * these are R's.
 */
public final class LayoutIds {
    public static final int activity_fragment_frame = R.layout.activity_fragment_frame;
    public static final int fragment_alert_dialog = R.layout.fragment_alert_dialog;
    public static final int fragment_alert_two_button_dialog = R.layout.fragment_alert_two_button_dialog;
    public static final int fragment_alert_three_button_dialog = R.layout.fragment_alert_three_button_dialog;
    public static final int fragment_progress_dialog = R.layout.fragment_progress_dialog;
    public static final int fragment_success_dialog = R.layout.fragment_success_dialog;
    public static final int fragment_downloadfile_dialog = R.layout.fragment_downloadfile_dialog;
    public static final int fragment_network_map = R.layout.fragment_network_map;
    public static final int fragment_some = R.layout.fragment_some;
    public static final int fragment_splashscreen = R.layout.fragment_splashscreen;
    public static final int fragment_station_selection = R.layout.fragment_station_selection;
    public static final int fragment_ticket = R.layout.fragment_ticket;
    public static final int loginpassword_dialog = R.layout.loginpassword_dialog;
    public static final int ticket_content_scroll_fragment = R.layout.ticket_content_scroll_fragment;
    public static final int webcontent_fragment = R.layout.webcontent_fragment;
}
