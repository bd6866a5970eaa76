/*
 * Displays one stored ticket. onCreateView inflates the screen and wires the back button, the
 * options button and a two-button list/map toggle. It also starts a one-second timer whose task
 * hops to the UI thread to show how many seconds old the ticket is. onViewCreated reads the Ticket
 * from the "DATA" argument, renders its HTML template into a child fragment, and derives a
 * connection from the ticket's "route" JSON, preferring a matching stored favorite. onDestroyView
 * stops the timer so no updates follow the view's removal.
 */
package com.miravex.cumo.android.rmv.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.Ticket;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactory;
import app.navigation.ResultListener;
import app.shared.core.base.html.HtmlTicket;
import ticket.ui.MultiButtonToggle;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.ticketview.AbstractTicketActivityFragment;
import com.miravex.cumo.basislib.ticketview.TicketContentScrollFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RMVTicketActivityFragment extends AbstractTicketActivityFragment implements MultiButtonToggle.ToggleListener, ResultListener {

    /**
     * Ignores fragmentType and always builds this fragment with the given arguments.
     */
    public static class TicketFragmentFactory extends FragmentFactory {
        @Override
        public BasisFragment createFragment(String fragmentType, Bundle arguments) {
            RMVTicketActivityFragment fragment = new RMVTicketActivityFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * These four static accessors return the same ticketData field; the inner classes reach the
     * ticket through them.
     */
    public static Ticket getTicketForCounter(RMVTicketActivityFragment ref) {
        return ref.ticketData;
    }

    public static Ticket getTicketForOptions(RMVTicketActivityFragment ref) {
        return ref.ticketData;
    }

    public static Ticket getTicketForListener(RMVTicketActivityFragment ref) {
        return ref.ticketData;
    }

	public static Ticket getTicketFromFragment(RMVTicketActivityFragment fragment) {
		return fragment.ticketData;
	}

    /**
     * Replaced in onCreateView, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    public Timer refreshTimer = new Timer();
    public TicketCounterUpdater counterTask = new TicketCounterUpdater();
    /**
     * Runs on the timer's background thread, so it posts the counter update to the UI thread,
     * where views may be changed.
     */
    public class CounterTimerTask extends TimerTask {
        @Override
        public void run() {
            Activity thatActivity = getActivity();
            thatActivity.runOnUiThread(counterTask);
        }
    }
    
    public View timetableModeView;
    public View ticketModeView;
    public ConnectionInfo connection;
    public View backButton;
    public MultiButtonToggle modeToggle;
    public View ticketCounterLayout;
    public TextView ticketCounterText;
    public ImageButton optionsButton;
    
    public class TicketCounterUpdater implements Runnable {
        @Override
        public void run() {
            long ticketTimestamp = getTicketForCounter(RMVTicketActivityFragment.this).timestamp;
            // The ticket timestamp is in seconds, so milliseconds are divided down. Example: a
            // ticket 115 s old shows "115" and gets alpha (120−115)×25 = 125. At 111 s the alpha
            // is 225 and at 119 s it is 25. At 120 s or more the counter is removed with GONE.
            long elapsedSeconds = (System.currentTimeMillis() / 1000) - ticketTimestamp;
            if (elapsedSeconds < 120) {
                ticketCounterLayout.setVisibility(View.VISIBLE);
                ticketCounterText.setText(String.valueOf(elapsedSeconds));
                if (elapsedSeconds > 110) {
                    ticketCounterText.getBackground().setAlpha((int) ((120 - elapsedSeconds) * 25));
                }
            } else {
                ticketCounterLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Opens the options screen over R.id.container, passing the ticket as "DATA" and itself as the
     * options listener.
     */
    public class OptionsClickListener implements View.OnClickListener, RMVTicketOptionsFragment.OptionsListener {

        public RMVTicketOptionsFragment optionsFragment;
        public final RMVTicketActivityFragment ticketFragment = RMVTicketActivityFragment.this;
        
        @Override
        public void onClick(View v) {

            Bundle arguments = new Bundle();
            arguments.putSerializable("DATA", getTicketFromFragment(RMVTicketActivityFragment.this));

            // Every click builds and adds a new options fragment; the field only keeps the latest
            // one.
            optionsFragment = new RMVTicketOptionsFragment(arguments, this);
            
            FragmentManager supportFragmentManager = getFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.add(R.id.container, optionsFragment, null);
            transaction.commit();
            
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_rmv_ticket, container, false);
        
        Button listButton = (Button) view.findViewById(R.id.mode_toggle_list);
        Button mapButton = (Button) view.findViewById(R.id.mode_toggle_map);
        Button[] buttons = new Button[] { listButton, mapButton };

        Drawable unselectedDrawable = this.getActivity().getResources().getDrawable(R.drawable.toggle_not_selected);
        Drawable selectedDrawable = this.getActivity().getResources().getDrawable(R.drawable.toggle_selected);

        int unselectedFontColor = this.getActivity().getResources().getColor(R.color.toggleTextNotSelected);
        int selectedFontColor = this.getActivity().getResources().getColor(R.color.toggleTextSelected);
        
        ticketModeView = view.findViewById(R.id.mode_ticket);
        timetableModeView = view.findViewById(R.id.mode_timetable);

        backButton = view.findViewById(R.id.titlebar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean result of handleBackPress is ignored here.
                handleBackPress();
            }
        });
        
        modeToggle = new MultiButtonToggle(buttons, unselectedDrawable, unselectedFontColor, selectedDrawable,
                selectedFontColor, this);
        modeToggle.select(0, false);
        
        // Cancels any timer left from an earlier view before a fresh one is started with no delay
        // and a 1000 ms period.
        refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new CounterTimerTask(), 0, 1000);
        
        ticketCounterLayout = view.findViewById(R.id.ticket_counter_layout);
        ticketCounterText = (TextView) view.findViewById(R.id.ticket_counter_text);
        
        optionsButton = (ImageButton) view.findViewById(R.id.titlebar_options);
        optionsButton.setOnClickListener(new OptionsClickListener());
        
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The "DATA" argument must hold a serialized Ticket.
        Ticket ticket = (Ticket) getArguments().getSerializable("DATA");
        this.ticketData = ticket;

        boolean templateAvailable = ticketHelper.setupTemplate(ticketData);
        if (!templateAvailable) {
            Log.e(RMVTicketActivityFragment.class.getName(), "Template for layout [" + this.ticketData.getLayout() + "] does not exist");
        }

        // Without a template the fragment alerts and stops here, so no content fragment,
        // connection, result message or refresh banner is set up.
        if (!templateAvailable) {

            Log.e(RMVTicketActivityFragment.class.getName(), "No template for this ticket available");
            DialogHelper.getInstance().showAlert(getActivity(), getString(R.string.cannot_display_ticket));
            return;
        }

        ConnectionInfo connection = null;
        try {
            String routeJS = (String) ticketData.getValueOrDefault("route", null);
            if (routeJS != null) {
                JSONObject routeJSO = new JSONObject(routeJS);
                
                JSONObject originJSO = routeJSO.getJSONObject("origin");
                JSONObject destJSO = routeJSO.getJSONObject("dest");
                
                ConnectionInfo ci = new ConnectionInfo();

                // A missing id defaults to "0", which marks an unusable station. Both ids must be
                // real for the parsed names and types to be used; otherwise placeholder values are
                // filled in and the check below discards the object.
                String fromId = originJSO.optString("id", "0");
                String toId = destJSO.optString("id", "0");
                if (!fromId.equals("0") && !toId.equals("0")) {
                    ci.originId = fromId;
                    ci.originName = originJSO.optString("name", "Frankfurt Hbf (X)");
                    ci.originType = originJSO.optInt("type", 0);
                    ci.destId = toId;
                    ci.destName = destJSO.optString("name", "Frankfurt Anne-Frank-Siedlung (X)");
                    ci.destType = destJSO.optInt("type", 0);
                } else {
                    // Without valid station ids no connection is used
                    ci.originId = "0";
                    ci.originName = "Frankfurt Hbf (X)";
                    ci.originType = 0;
                    ci.destId = "0";
                    ci.destName = "Frankfurt Anne-Frank-Siedlung (X)";
                    ci.destType = 0;
                }

                // Example: origin id present but destination id missing makes toId "0", so
                // connection stays null and the mode toggle is hidden further down.
                if (!ci.originId.equals("0") && !ci.destId.equals("0")) {
                    connection = ci;
                }
            }
        } catch (JSONException jex) {
            // Reached when "route" is not valid JSON or lacks an "origin" or "dest" object, since
            // getJSONObject throws; connection then stays null.
            Log.e(RMVTicketActivityFragment.class.getName(), "Could not extract connection from ticket: " + jex.getMessage(), jex);
        }
        this.connection = connection;
        
        if (this.connection != null) {
            // Favorites are looked up by the parsed origin; the first match replaces the parsed
            // connection, so its stored fields are used from here on.
            ArrayList<ConnectionInfo> connections = (ArrayList<ConnectionInfo>) AppSession.instance.getFavoriteConnections().queryByOrigin(this.connection);
            if (connections.size() > 0) {
                this.connection = connections.get(0);
            }

        } else {
            // With no connection the list/map toggle layout is hidden if the layout contains it.
            View modeToggleLayout = getView().findViewById(R.id.mode_toggle);
            if (modeToggleLayout != null)
                modeToggleLayout.setVisibility(View.GONE);
        }

        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

        HtmlTicket template = ticketHelper.createTemplate(this.ticketData);
        // A null template or content fragment shows an alert, and the transaction is left
        // uncommitted.
        TicketContentScrollFragment ticketContentFragment = template != null ? TicketContentScrollFragment.newInstance(template) : null;
        if (ticketContentFragment == null) {
            DialogHelper.getInstance().showAlert(getActivity(), getString(R.string.cannot_display_ticket));
        } else {
            fragmentTransaction.replace(R.id.ticket_container, ticketContentFragment, null);
            fragmentTransaction.commit();
        }

        // The session message is one-shot: it is shown once and cleared so it does not reappear
        // when the view is created again.
        final String msg = AppSession.instance.resultMessage;
        if (msg != null) {
            DialogHelper.getInstance().showAlert(getActivity(), msg);
            AppSession.instance.resultMessage = null;
        }

        // Tickets that report needing a refresh get the update banner made visible.
        if (ticket != null && ticket.needsRefresh()) {
            View viewById = view.findViewById(R.id.needs_update_layout);
            viewById.setVisibility(View.VISIBLE);
        }
        
        // The "refunded" value is compared case-insensitively; a missing value counts as "false".
        if ("true".equalsIgnoreCase((String) ticketData.getValueOrDefault("refunded", "false"))) {
            WebViewClient webViewClient = new WebViewClient();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops further runs, so the task no longer posts updates for views that are
        // gone. purge drops the cancelled tasks from the timer's queue.
        refreshTimer.cancel();
        refreshTimer.purge();
        
    }
    @Override
    public void onResult(int requestId, Bundle values) {
    }

}
