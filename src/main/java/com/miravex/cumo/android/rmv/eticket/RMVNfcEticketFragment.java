/*
 * Hosts the NFC eTicket screen: card reads run on a background daemon thread through
 * ReadApplicationDirectoryWorker, and their results come back as EticketHandler messages that show
 * the ticket, an alert or a progress dialog. A map from ticket id to last successful write time is
 * loaded from eticket.bin in the app files directory when the view is created, and saved again in
 * onPause. A read starts from onEvent only when MainActivity holds an NFC tag, and readTask lets
 * only one read run until a read callback clears it. Card write outcomes arrive in onCardResult,
 * which re-reads the card after a successful write so the display shows what was written.
 */
package com.miravex.cumo.android.rmv.eticket;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.AppSession;
import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.net.HttpManager;
import app.net.PiwikTracker;
import eticket.model.CardCallback;
import eticket.model.CardErrorCode;
import eticket.model.ConnectionStatus;
import eticket.model.OperatorListWriter;
import eticket.model.OperatorStore;
import eticket.model.ReadApplicationDirectoryWorker;
import eticket.model.Ticket;
import eticket.model.TicketData;
import eticket.model.TicketStatus;
import eticket.model.CancellableListener;
import eticket.model.TransportAssociation;
import rmv.eticket.ticketing.EticketRefreshTask;
import rmv.eticket.ticketing.ProgressDialogManager;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.custom.AlertDialogFragment;
import com.miravex.cumo.android.rmv.custom.ProgressDialogFragment;
import com.miravex.cumo.basislib.fragments.BasisFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as title bar click listener, card reader callback, ticket fragment callback and card write
 * callback at once, so the worker, the dialog manager and the writer all report straight back to
 * this fragment.
 */
public class RMVNfcEticketFragment extends BasisFragment implements View.OnClickListener, ReadApplicationDirectoryWorker.ReaderCallback, ProgressDialogManager.TicketFragmentCallback, CardCallback {
    public View menuButton;
    public TextView titleText;
    public ImageButton backButton;
    public ImageButton closeButton;
    public ReadApplicationDirectoryWorker readTask;
    public CancellableListener writeTask;
    /**
     * Ticket id to the time of the last successful card write; loadCache replaces the whole map,
     * and onPause serializes it to eticket.bin.
     */
    public HashMap<String, Date> writtenDates = new HashMap<>();
    /**
     * Last ticket data shown; showEticket compares against it to mark changed records, and
     * onCardResult reads its ticketId, so it must be set before a write result arrives.
     */
    public TicketData eticket;
    public Fragment contentFragment;
    public UserMediaFragment userMediaFragment;
    /**
     * Created in onViewCreated; any callback that posts a message before then would hit a null
     * handler.
     */
    public EticketHandler eticketHandler;
    public OperatorStore operatorCheck;
    public View titleBarLayout1;
    public View titleBarLayout2;
    public String statusText;
    /**
     * Resource id behind statusText, starting at 0, so onCardProgress calls getString only when
     * the connection status changes.
     */
    public int lastStatusRes = 0;
    /**
     * Builds the fragment for the navigation layer and passes the given arguments through
     * unchanged.
     */
    public static class EticketFragmentFactory extends FragmentFactory {
        @Override
        public BasisFragment createFragment(String s, Bundle argument) {
            RMVNfcEticketFragment f = new RMVNfcEticketFragment();
            f.setArguments(argument);
            return  f;
        }
    }

    /**
     * Moves reader and writer results onto the thread that created it (onViewCreated, the main
     * thread) using message codes: 1 shows a ticket, 2 shows an alert, 3 closes the progress
     * dialog, 4 opens or updates it with a percentage, 5 only updates the percentage.
     */
    public static class EticketHandler extends Handler {
        public final FragmentActivity activity;
        public final RMVNfcEticketFragment fragment;
        /**
         * Loaded lazily on the first progress-only message and kept after that.
         */
        public String processingText;

        public EticketHandler(FragmentActivity activity, RMVNfcEticketFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    // The reader puts the TicketData in obj; it is displayed before the progress
                    // dialog is dismissed.
                    TicketData td = (TicketData)msg.obj;
                    RMVNfcEticketFragment.showEticket(this.fragment, td);
                    ProgressDialogManager.getInstance().dismiss();
                    break;
                case 2: {
                    ProgressDialogManager.getInstance().dismiss();
                    String text = (String) msg.obj;
                    // An empty or null text closes the dialog without an alert, and no fragment
                    // transaction is attempted while the activity is finishing.
                    if (text != null && text.length() != 0 && this.activity != null && !this.activity.isFinishing()) {
                        String okText = this.activity.getString(R.string.ok);
                        AlertDialogFragment alert = new AlertDialogFragment();
                        alert.message = text;
                        alert.oneButtonText = okText;
                        alert.oneButtonListener = null;
                        FragmentManager manager = this.activity.getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(alert, "alert");
                        // commitAllowingStateLoss lets the alert be added even after the activity
                        // saved its state, which a plain commit would reject with an exception.
                        transaction.commitAllowingStateLoss();
                    }
                    break;
                }
                case 3: 
                    ProgressDialogManager.getInstance().dismiss();
                    break;
                case 4: {
                    // The dialog lives in the ProgressDialogManager singleton, so every message
                    // shares one dialog instead of stacking new ones.
                    ProgressDialogManager dialogManager = ProgressDialogManager.getInstance();
                    if (this.activity != null && !this.activity.isFinishing()) {
                        String title = this.activity.getResources().getString(R.string.please_wait);
                        String message = this.activity.getResources().getString(R.string.eticket_dont_remove_update);
                        if (!this.activity.isFinishing()) {
                            ProgressDialogFragment dialog = dialogManager.progressDialog;
                            if (dialog == null) {
                                // First progress message: create and show the dialog
                                ProgressDialogFragment newDialog = new ProgressDialogFragment();
                                dialogManager.progressDialog = newDialog;
                                newDialog.title = title;
                                newDialog.message = message;
                                TextView messageView = newDialog.messageTextView;
                                if (messageView != null) {
                                    messageView.setText(message);
                                }
                                // The cancel listener is bound to this fragment so that cancelling
                                // the dialog can reach the fragment.
                                dialogManager.progressDialog.cancelListener = dialogManager.new CancelListener(this.fragment);
                                FragmentManager manager = this.activity.getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.add(dialogManager.progressDialog, "progress");
                                transaction.commitAllowingStateLoss();
                            } else {
                                // Dialog already shown: only update its message and listener
                                synchronized (dialog) {
                                    ProgressDialogFragment current = dialogManager.progressDialog;
                                    current.message = message;
                                    TextView messageView = current.messageTextView;
                                    if (messageView != null) {
                                        messageView.setText(message);
                                    }
                                    dialogManager.progressDialog.cancelListener = dialogManager.new CancelListener(this.fragment);
                                }
                            }
                        }
                    }
                    // Runs even when the activity is finishing, so a dialog that already exists
                    // still gets its progress bar made visible.
                    ProgressDialogFragment dialog = dialogManager.progressDialog;
                    if (dialog != null) {
                        dialog.showProgress = true;
                        ProgressBar progressBar = dialog.percentProgressBar;
                        if (progressBar != null) {
                            progressBar.setVisibility(0);
                        }
                    }
                    // arg1 carries the percentage to display.
                    ProgressDialogManager.getInstance().setProgress(msg.arg1);
                    break;
                }
                case 5: 
                    // processingText is fetched through the fragment, which needs it to be
                    // attached to call getResources.
                    if (this.processingText == null) {
                        this.processingText = this.fragment.getResources().getString(R.string.eticket_status_processing);
                    }
                    ProgressDialogManager.getInstance().setProgress(msg.arg1);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters on the layout's root element are not
        // applied by a parent.
        return inflater.inflate(R.layout.nfceticket_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleBarLayout1 = view.findViewById(R.id.titlebarLayout1);
        titleBarLayout2 = view.findViewById(R.id.titlebarLayout2);
        // getView() returns the same view passed in here, because onCreateView has already
        // returned it.
        menuButton = (ImageButton) getView().findViewById(R.id.titlebar_button1);
        menuButton.setOnClickListener(this);
        backButton = (ImageButton) getView().findViewById(R.id.titlebar_back_button);
        backButton.setOnClickListener(this);
        closeButton = (ImageButton) getView().findViewById(R.id.titlebar_close_button);
        closeButton.setVisibility(View.INVISIBLE);
        titleText = (TextView) getView().findViewById(R.id.titlebar_text);
        eticketHandler = new EticketHandler(getActivity(), this);
        AppSession.instance.isEndpointOverrideEnabled();
        // A cache that cannot be read is deleted, so the next start begins with no file;
        // writtenDates keeps its initial empty map.
        try {
            this.loadCache();
        }
        catch (Exception e) {
            new File(this.getActivity().getFilesDir(), "eticket.bin").delete();
        }
        Fragment fragment;
        // The beta notice appears until its preference flag is set, and the target fragment lets
        // it report back to this fragment.
        if (!AppSession.instance.storage.prefs.getBoolean("ETICKET_BETAINFO_ACCEPTED", false)) {
            fragment = new BetaInfoFragment();
            fragment.setTargetFragment(RMVNfcEticketFragment.this, 0);
        } else {
            fragment = new EmptyFragment();
        }
        FragmentManager  manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Both cases use the tag "empty", so later replacements of the container treat them the
        // same way.
        transaction.replace(R.id.eticketContainer, fragment, "empty");
        transaction.commitAllowingStateLoss();
        PiwikTracker.getInstance(this.getActivity().getApplicationContext());
        Button buttonLogo = (Button)view.findViewById(R.id.buttonLogo);
        if (buttonLogo != null) {
            buttonLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) RMVNfcEticketFragment.this.getActivity()).navigator.selectItem(0);
                }
            });
        }
        this.operatorCheck = new OperatorStore(this.getActivity().getApplicationContext());
        // The operator list is downloaded only when the local store fails to load; the endpoint
        // override chooses the test host over the production host.
        if (!this.operatorCheck.loadOperators()) {
            String url;
            // Download list of new operators and update them
            OperatorStore.Callback callback = new OperatorStore.Callback() {};
            if (AppSession.instance.isEndpointOverrideEnabled()) {
                url = "http://test.transit.example/api/operators";
            } else {
                url = "https://transit.example/api/operators";
            }
            // OperatorListWriter receives the HTTP response and writes it into operatorCheck; the
            // callback is an empty anonymous implementation.
            new HttpManager(this.operatorCheck.context).get(url, new OperatorListWriter(this.operatorCheck, callback));
        }
    }

    @Override
    public void onClick(View view) {
        // The ClassCastException is swallowed, so the menu button does nothing when the host is
        // not MainActivity.
        if(view == menuButton) {
            try {
                ((MainActivity)getActivity()).onShowSideMenu();
            } catch (ClassCastException e) {
            }
        }
        if(view == backButton) {
            // Clearing contentFragment before popping keeps onBackPressed from trying to swap the
            // user media view back in later.
            if(contentFragment != null) {
                contentFragment = null;
            }
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * The tag belongs to MainActivity, and the cast throws if the fragment is hosted elsewhere.
     */
    public final Tag getNfcTag() {
        return ((MainActivity)getActivity()).nfcTag;
    }

    // Show the read eTicket
    public static void showEticket(RMVNfcEticketFragment context, TicketData result) {
        if (AppSession.instance.isEndpointOverrideEnabled()) {
            Toast.makeText(context.getActivity(), "Max Transceive Len: " + result.maxTransceiveLength, Toast.LENGTH_SHORT).show();
        }

        // Compare with the previous read of the same card and set status flags
        if(context.eticket != null && context.eticket.ticketId.equals(result.ticketId)) {
            TicketData oldTicket = context.eticket;
            for(Ticket newTicket : result.records) {
                long currentId = newTicket.ticketId;
                boolean ticketFound = false;
                for(Ticket old : oldTicket.records) {
                    if(currentId == old.ticketId) {
                        ticketFound = true;
                        if(newTicket.status != old.status) {
                            // Only the move out of BLOCKED is marked; any other status change
                            // keeps the status the card reported.
                            if(old.status == TicketStatus.BLOCKED && newTicket.status != TicketStatus.BLOCKED) {
                                newTicket.status = TicketStatus.UNBLOCKED;
                            }
                        }
                        break;
                    }
                }
                if(!ticketFound) {
                    newTicket.status = TicketStatus.NEW;
                }
            }

            for(Ticket oldTicket1 : oldTicket.records) {
                long currentId = oldTicket1.ticketId;
                boolean ticketFound = false;
                for(Ticket newTicket : result.records) {
                    if(currentId == newTicket.ticketId) {
                        ticketFound = true;
                        break;
                    }
                }
                if(!ticketFound) {
                    oldTicket1.status = TicketStatus.RETURNED;
                    // Returned records are appended only after the first loop has finished, so
                    // they are never checked as new records.
                    result.records.add(oldTicket1);
                }
            }
        }
        // Stored so the next read can be compared with it and so onCardResult can key writtenDates
        // by its ticketId.
        context.eticket = result;
        context.isSupportedEticket(result);

        FragmentManager fragManager = context.getActivity().getSupportFragmentManager();
        // Reuses a user media fragment already registered under "usermedia", so repeated reads
        // update one instance.
        UserMediaFragment fragment = (UserMediaFragment) fragManager.findFragmentByTag("usermedia");
        if (fragment == null) {
            fragment = new UserMediaFragment();
        }
        context.userMediaFragment = fragment;
        fragment.setTargetFragment(context, 0);
        fragment.userMedia = result;
        FragmentManager manager = context.getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.eticketContainer, fragment, "usermedia");
        // Add the transaction to the back stack under the name "usermedia"
        transaction.addToBackStack("usermedia");
        // A plain commit throws IllegalStateException if it runs after the activity saved its
        // state, unlike the commitAllowingStateLoss calls elsewhere.
        transaction.commit();
    }

    /**
     * Returns true only when the association decoded from the serial number is RMV or RMV_TEST;
     * any other association returns false.
     */
    public boolean isSupportedEticket(TicketData eticketContent) {

        Date now = new Date();
        Date writeDate = this.writtenDates.get(eticketContent.ticketId);

        TransportAssociation assoc = TransportAssociation.fromId(eticketContent.serialNumber);
        if(assoc == TransportAssociation.RMV || assoc == TransportAssociation.RMV_TEST) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        if(contentFragment != null) {
            contentFragment = null;
            FragmentManager  manager = getParentFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.eticketContainer, userMediaFragment, null);
            transaction.commit();
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(FragmentEvent event) {
        // Every event is cast to EticketRefreshTask, so any other event type throws
        // ClassCastException.
        EticketRefreshTask t = (EticketRefreshTask) event;
        // During a refresh the held tag is dropped, so getNfcTag below returns null and no read
        // starts.
        if(t.refreshing) {
            ((MainActivity) getActivity()).nfcTag = null;
        }

        boolean show = true;
        if (AppSession.instance.storage.prefs.getBoolean("ETICKET_BETAINFO_ACCEPTED", false)) {
            show = false;
        }

        Fragment betaFragment = null;
        if(show) {
            betaFragment = new BetaInfoFragment();
            betaFragment.setTargetFragment(RMVNfcEticketFragment.this, 0);
        } else {
            betaFragment = new EmptyFragment();
        }

        FragmentManager  manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Resets the container to the beta notice or an empty view before any new result arrives.
        transaction.replace(R.id.eticketContainer, betaFragment, "empty");
        transaction.commitAllowingStateLoss();

        Tag nfcTag = getNfcTag();
        if(nfcTag != null) {
            startReading(nfcTag, true);
        }
    }

    /**
     * Called from the reader; posting code 1 moves the display onto the handler's thread. Clearing
     * readTask lets startReading launch the next read.
     */
    public void onEticketRead(Tag tag, TicketData eticket) {
        eticketHandler.obtainMessage(1, eticket).sendToTarget();
        PiwikTracker.getInstance(getActivity().getApplicationContext());
        readTask = null;
    }

    public void onCardReadFailed(int errorCode) {
        // The error code rides in arg1, and the localized failure text in obj becomes the alert
        // body.
        Message msg = eticketHandler.obtainMessage(2, errorCode, 0, getString(R.string.eticket_status_cardread_failed));
        eticketHandler.sendMessage(msg);
        // The container swap is posted to the UI thread because this callback may run on the
        // reader thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager  manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Fragment empty = new EmptyFragment();
                transaction.replace(R.id.eticketContainer, empty, "empty");
                transaction.commitAllowingStateLoss();
            }
        });
        Context applicationContext = getActivity().getApplicationContext();
        Integer.toString(errorCode);
        PiwikTracker.getInstance(applicationContext);
        readTask = null;
        ((MainActivity) getActivity()).nfcTag = null;
    }

    /**
     * A missing file starts a fresh map with capacity 10. Any I/O or deserialization error is
     * rethrown unchecked through rethrow, so onViewCreated's catch can delete the file.
     */
    public final void loadCache() {
        File file = new File(this.getActivity().getFilesDir(), "eticket.bin");
        if(!file.exists())
        {
            this.writtenDates = new HashMap<String, Date>(10);
            return;
        }
        try {
            FileInputStream fStream = new FileInputStream(file);
            try {
                ObjectInputStream iStream = new ObjectInputStream(fStream);
                // The cast is unchecked; a file that holds another type would fail only when
                // entries are used.
                this.writtenDates = (HashMap<String, Date>) iStream.readObject();
                iStream.close();
            } finally {
                fStream.close();
            }
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    /**
     * Does nothing for a null tag or while a read is still running; readTask is cleared only by
     * the read callbacks.
     */
    public final void startReading(Tag tag, boolean needTagCallback) {
        if(tag == null) return;
        if(readTask == null) {
            ReadApplicationDirectoryWorker worker = new ReadApplicationDirectoryWorker(tag, this);
            readTask = worker;
            // Read the card on a background daemon thread
            worker.thread = new Thread(worker);
            worker.thread.setName("Read app dir");
            // A daemon thread does not keep the process alive if the app shuts down during a read.
            worker.thread.setDaemon(true);
            worker.thread.start();
        }
    }

    @Override
    public void onPause() {
        ObjectOutputStream oStream = null;
        FileOutputStream fStream = null;
        try {
            File file = new File(this.getActivity().getFilesDir(), "eticket.bin");
            fStream = new FileOutputStream(file);
            oStream = new ObjectOutputStream(fStream);
            oStream.writeObject(writtenDates);
            oStream.close();
        } catch (Exception e) {
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException ignored) {
                }
            }
            new File(this.getActivity().getFilesDir(), "eticket.bin").delete();
        }
        super.onPause();
    }

    @Override
    public void onCardResult(boolean success, int tryCount, ConnectionStatus status, CardErrorCode error) {
        if(success) {
            this.writtenDates.put(this.eticket.ticketId, new Date());
            startReading(getNfcTag(), false);
            Context applicationContext = getActivity().getApplicationContext();
            String ticketId = eticket.ticketId;
            PiwikTracker.getInstance(applicationContext);
        } else {
            StringBuilder builder = new StringBuilder();
            int fragmentStatus = 0;
            if(error != null && error != CardErrorCode.OK) {
                // A closed connection, local or remote, is reported as a failed write; other
                // statuses use their own string.
                if(status == ConnectionStatus.CONN_CLOSED || status == ConnectionStatus.CONN_CLOSED_REMOTE) {
                    fragmentStatus = R.string.eticket_status_cardwrite_failed;
                } else {
                    fragmentStatus = status.resourceId;
                }
                builder.append(getString(fragmentStatus));
                builder.append("\n(");
                builder.append(getString(error.messageRes));
                builder.append(")\n");
                if(!(error == CardErrorCode.OK || error == CardErrorCode.AUTHFAILED)) {
                    fragmentStatus = 0;
                }
                if(fragmentStatus != 0) {
                    fragmentStatus = R.string.eticket_try_again;
                    builder.append(getString(fragmentStatus));
                }
            } else {
                // With no error, or CardErrorCode.OK, the alert holds only the status text.
                fragmentStatus = status.resourceId;
                builder.append(getString(fragmentStatus));
            }
            Message msg = eticketHandler.obtainMessage(2, builder.toString());
            eticketHandler.sendMessage(msg);
            Context applicationContext = getActivity().getApplicationContext();
            String ticketId = eticket.ticketId;
            String cardError = "CardError=" + error;
            PiwikTracker.getInstance(applicationContext);
        }
        // Cleared on both paths, so another write can begin after any result.
        this.writeTask = null;
    }

    @Override
    public void onResume() {
        // Title bar layout 1 is shown each time the fragment resumes.
        showPanel(1);
        super.onResume();
    }

    @Override
    public void onCardProgress(ConnectionStatus status, int progress) {
        // Looks up the status string only when the resource id changes, not on every progress
        // tick.
        if(status.resourceId != this.lastStatusRes) {
            this.statusText = getString(status.resourceId);
            this.lastStatusRes = status.resourceId;
        }
        // Scales progress by 2.5 and truncates: 40 becomes 100 and 3 becomes 7; the handler shows
        // arg1 as the percentage.
        Message p = this.eticketHandler.obtainMessage(5, (int) ((double)progress * 2.5), 0, this.statusText);
        this.eticketHandler.sendMessage(p);
    }

    /**
     * Hides both title bars (8 is View.GONE) and then shows the chosen one (0 is View.VISIBLE);
     * any value other than 1 or 2 leaves both hidden.
     */
    public void showPanel(int layoutNumb)
    {
        this.titleBarLayout1.setVisibility(8);
        this.titleBarLayout2.setVisibility(8);
        switch(layoutNumb)
        {
            case 1:
                this.titleBarLayout1.setVisibility(0);
                    break;
            case 2:
                this.titleBarLayout2.setVisibility(0);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).nfcTag = null;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
