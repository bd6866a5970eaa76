/*
 * Drives a payment card read over NFC, with a Bluetooth LE path as a fallback, and draws the
 * result into a fragment placed under a host view. ProviderBase keeps the read state: a status
 * code, a statusCode override, parsed APDU records and a saved copy of them. Its methods update
 * that state from the NFC reader callback, from adapter broadcasts and from BLE events, and
 * render() turns it into colors, labels, icons and buttons. start() records each provider in the
 * ProviderRegistry under its tag, and onStop() takes it out again. A tag found by the reader
 * callback calls update() on every other registered provider before the current one connects and
 * reads. StateReceiver calls showUi only when an adapter's on/off state really changes, and
 * RecordSource supplies the command sequences that a read sends.
 */
package de.sydetra.s_chip.mobile.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import de.sydetra.s_chip.common.util.codec.HexCodec;
import de.sydetra.s_chip.mobile.android.ble.AbstractBleProvider;
import de.sydetra.s_chip.mobile.apdu.AmountRecord;
import de.sydetra.s_chip.mobile.apdu.ApduParser;
import de.sydetra.s_chip.mobile.apdu.ApduRecord;
import de.sydetra.s_chip.mobile.apdu.ApduResponse;
import de.sydetra.s_chip.mobile.apdu.CardData;
import de.sydetra.s_chip.mobile.apdu.PurseException;
import de.sydetra.s_chip.mobile.apdu.ResponseSequence;
import de.sydetra.ui.animation.Blink;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of every provider. It keeps the intent-flag result that resolveTagIntent and render share,
 * and it declares showUi, which the nested StateReceiver calls whenever an adapter state changes.
 */
public abstract class AbstractProvider extends UtilRoot.PermissionHelper
{
    /**
     * Holds the result of the last non-null checkIntentFlags call, so a later call with a null
     * intent still answers. render sets it back to false when it strips the same bits from the
     * activity intent.
     */
    protected boolean intentFlagged = false;

    /**
     * Handed out by getReaderCallback. createReaderCallback returns any callback it is given
     * unchanged, so a stored callback is reused instead of being built again.
     */
    Object readerCallback = null;

    /**
     * Set only by onStop. Once true, showUi and showContainer do nothing, render skips its body,
     * connect finishes the activity and update hides the container instead of showing it.
     */
    protected boolean finished = false;

    /**
     * Read-state code. checkNfcState writes 111 when the adapter reports it is off and 112 when it
     * reports no state, onBleEvent writes 215 or 216, and 0x9000 counts as success. reset clears
     * every value except 112.
     */
    protected int status = 0;

    protected AbstractProvider()
    {
    }

    /**
     * Gives the provider panel its height. Take a portrait screen of 1080x1920 px at density 3:
     * 0.33*1920/3 rounds to 211 dp, and round(211*3*0.66) gives 418 px. In landscape 1920x1080 the
     * same math gives 180 dp, which becomes 356 px. Any result under 150 dp falls back to
     * WRAP_CONTENT.
     */
    public final ViewGroup.LayoutParams createLayoutParams( Fragment fragment )
    {
        WindowManager windowManager = (WindowManager) fragment.getActivity().getSystemService( Context.WINDOW_SERVICE );
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics( metrics );
        // height in dp: a third of the screen in portrait, half in landscape
        int heightDp = (int) Math.round( ( metrics.heightPixels > metrics.widthPixels ? 0.33 : 0.5 ) * metrics.heightPixels / metrics.density );
        return new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, heightDp < 150 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) Math.round( heightDp * metrics.density * 0.66 ) );
    }

    /**
     * Any bit of the mask that is set in the intent flags marks the intent as flagged, and the
     * result is stored in intentFlagged. A null intent does not change the stored value; it only
     * returns it.
     */
    protected final boolean checkIntentFlags( Intent intent )
    {
        if ( intent == null ) return intentFlagged;
        boolean re = ( intent.getFlags() & 0x400004 ) != 0;
        intentFlagged = re;
        return re;
    }

    protected Object getReaderCallback()
    {
        return readerCallback;
    }

    /**
     * ProviderBase implements this as a final method that posts render to the UI thread.
     * StateReceiver.onStateChanged calls it whenever an adapter's on/off state flips.
     */
    protected abstract void showUi();

    /**
     * Shared core of a provider. It opens and releases the NFC tag session, reacts to adapter and
     * BLE changes, keeps the parsed records and the state that can be saved, and renders all of it
     * through ShowElements. Subclasses supply the card state, the labels, the messages and the
     * handling of a tag that has been read.
     */
    public abstract static class ProviderBase extends AbstractBleProvider implements PaymentProvider
    {
        /**
         * Title used for the non-default message states. showMessage and showRawMessage hide the
         * label whenever a title is 0 or less.
         */
        private static int alternateMessage;

        /**
         * Sentinel title. createActionButton shows or creates its button only when the state code
         * passed in equals this value. render passes it when shouldShow is false and there is no
         * card error.
         */
        private static int defaultMessage = -1;

        private static int noMessage = -2;

        /**
         * Static, so every provider shares one busy flag. When one provider calls startBusy,
         * isBusy returns true for all of them, and update, onStop and the reader callback all
         * branch on it.
         */
        private static boolean inProgress;

        /**
         * Static resources, assigned in start(). Every string, color and dimension lookup in this
         * class goes through it, so start must run before rendering or building the clipboard
         * text.
         */
        static Resources resources;

        /**
         * Filter for the bleReceiver. register sends it to the activity because its action does
         * not start with the package name.
         */
        private final static IntentFilter btStateFilter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );

        private final static IntentFilter nfcStateFilter = new IntentFilter( NfcAdapter.ACTION_ADAPTER_STATE_CHANGED );

        /**
         * One parser instance shared by all providers. getAmount uses it to read record tags and
         * getRecordBytes uses it to encode records.
         */
        private static final ProtocolBridge apduParser = new ProtocolBridge();

        private static final Animation blinkAnimation = new AlphaAnimation( 1.0f, 0.0f );

        /**
         * Sets up an alpha fade from opaque to clear over 300 ms that reverses and repeats without
         * end.
         */
        static
        {
            blinkAnimation.setDuration( 300 );
            blinkAnimation.setInterpolator( new AccelerateInterpolator() );
            blinkAnimation.setRepeatCount( Animation.INFINITE );
            blinkAnimation.setRepeatMode( Animation.REVERSE );
        }

        /**
         * Host view group that start() picks: the parent of the view it is given, or that view
         * itself when it is the content root. render checks its visibility before calling
         * host.onShow, and update reattaches a parent provider through the parent's anchorView.
         */
        View anchorView;

        /**
         * Headless or visible fragment that carries the provider's views. start creates it after a
         * delay, and onStop removes it and sets it to null. update, render and getFragmentView all
         * test it first.
         */
        UtilRoot.UiFragment uiFragment;

        /**
         * Re-entry guard for the runnables that showUi posts. A render that is still running makes
         * a second posted render return at once. It is cleared in a finally block, so an exception
         * cannot leave it set.
         */
        private boolean updating;

        /**
         * Snapshot of the read state taken by saveState. restoreFromState brings it back,
         * hasPendingData reports whether it exists, and processIntent and update (when retry is
         * off) drop it.
         */
        SavedState savedState;

        /**
         * Current NFC tag session. It is opened or reused by connect, initialize and attachView.
         * The busy path of the reader callback replaces it, and onDetach2 releases it.
         */
        NfcTagSession connection;

        /**
         * Key under which start registers this provider in the ProviderRegistry. onStop removes
         * that same key.
         */
        String providerTag;

        /**
         * processIntent sets this back to 0 at the start of every intent it handles.
         */
        protected int pendingResult;

        protected String subtitle;

        /**
         * Card bar view, assigned by each ShowElements constructor. render reads its label and
         * hides its finish button, and showActionButton adds or reuses the last child as an icon
         * button.
         */
        ViewGroup buttonBar;

        private boolean firstRun = true;

        /**
         * Provider that update hands the UI back to. When it is set and the card state is 0,
         * update hides this container, resets or reattaches the parent, and update and onStop also
         * stop the parent.
         */
        private ProviderBase parentProvider = null;

        /**
         * When true, update calls onAttach after a BLE flow or a card state. When false, update
         * throws away savedState instead.
         */
        private boolean retryEnabled = true;

        /**
         * Blocks render from being entered again while one render runs. Without it, a showUi or
         * host.onShow call made during render would draw the panel twice at the same time.
         */
        private boolean rendering = false;

        /**
         * Reacts to NFC adapter broadcasts. It checks the adapter again through checkNfcState and
         * redraws only when the enabled/disabled result differs from the last value registered.
         */
        private final StateReceiver nfcReceiver = new StateReceiver( "NFC" )
        {
            @Override
            public final void onReceive( Context context, Intent intent )
            {
                onStateChanged( ProviderBase.this, checkNfcState( (Activity) context ) );
            }
        };

        /**
         * Reacts to Bluetooth adapter broadcasts. handleBluetoothState works out the new state
         * from the intent, and showUi runs only when that state changed.
         */
        private final StateReceiver bleReceiver = new StateReceiver( "BLE" )
        {
            @Override
            public final void onReceive( Context context, Intent intent )
            {
                onStateChanged( ProviderBase.this, handleBluetoothState( uiFragment, intent ) );
            }
        };

        /**
         * Trimmed user input. setInput turns null into an empty string, so getInput never returns
         * null.
         */
        private String input = "";

        /**
         * Hash of the activity that initialize set up. onDetach2 does nothing for any other
         * activity, so a different activity cannot unregister this provider's receivers.
         */
        int activityHash = 0;

        /**
         * The fragment last passed to attachFragment or attachSupportFragment. When it is null,
         * update reattaches the parent provider through anchorView. Otherwise update tries a
         * platform Fragment first and a support fragment when the cast fails.
         */
        Object fragmentRef = null;

        /**
         * Tells host.onShow whether a retry prompt is wanted. render works it out, and
         * bindElements has the last word; startBusy clears it.
         */
        boolean needsRefresh = false;

        /**
         * Records parsed from the card. getRecord and getRecordCount read them, reset clears them,
         * and saveState and restoreFromState copy them.
         */
        List<ApduRecord> apdus = new ArrayList<>();

        /**
         * Marks that this provider must not go on with a read. update sets it while busy or
         * without a fragment, processIntent sets it when there is no intent or no readable
         * session, and connect sets it when it finishes the activity.
         */
        boolean stopped = false;

        protected boolean keepAlive = true;

        /**
         * Display override. When it is neither 0 nor -1, getDisplayState returns it ahead of the
         * card state. The value -1 is a pending-render marker set by showContainer; render skips
         * drawing while it holds, and most state-changing calls turn it back to 0.
         */
        protected int statusCode = 0;

        /**
         * Numeric text that isBankCard reads. reset clears it, and it is also saved and restored.
         */
        protected String amountText = null;

        /**
         * Index of the record that getAmount reads. It is saved and restored together with apdus.
         */
        protected int recordIndex = 0;

        /**
         * Starts at 1 and is set to 0 by start. getMode returns it after clearing any
         * pending-render marker.
         */
        int mode = 1;

        /**
         * update sets this back to the general error message every time it runs.
         */
        int errorMessage = R.string.msg_general_error;

        /**
         * Extra code handed to UtilRoot.showMessage by showStatus.
         */
        int errorCode = 0;

        /**
         * Per-read value that reset clears and that saveState and restoreFromState carry over.
         */
        private Boolean cachedFlag = null;

        /**
         * Card profile for the current read. reset clears it, and it is saved and restored with
         * the records.
         */
        CardData cardData = null;

        final int longDelay = 1500;

        /**
         * Length of one blink cycle in startBlinking, in milliseconds.
         */
        final int shortDelay = 750;

        /**
         * Click handler for the icon that showActionButton adds. The button1 tag restores the
         * saved read and redraws it. Any other tag copies the title and status to the clipboard
         * and shows a toast.
         */
        private final View.OnClickListener buttonClickListener;
        {
            buttonClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick( View button )
                {
                    // The pending-render marker is cleared first, so the render below actually
                    // draws instead of skipping its body.
                    if ( -1 == statusCode )
                    {
                        statusCode = 0;
                    }
                    if ( android.R.id.button1 == (Integer) button.getTag() )
                    {
                        // Restores before rendering so the drawing shows the saved records. If
                        // nothing was saved, it renders the current state.
                        needsRefresh = false;
                        restoreFromState();
                        try
                        {
                            render();
                        }
                        catch ( PurseException e )
                        {
                        }
                        return;
                    }
                    // Copy path. A null or empty title shows the "copy empty" toast and leaves the
                    // clipboard untouched.
                    String content = getTitle();
                    String copy = null;
                    Activity currentActivity;
                    if ( content != null && !content.isEmpty() )
                    {
                        // With a card state, the status line is the provider label followed by the
                        // label for that card state. Without one, it is the hint resource.
                        String status = hasCardState() ? resources.getString( getLabelRes() ) + "<br />" + resources.getString( getLabelFor( getCardState() ) ) : resources.getString( getHintRes() );
                        copy = resources.getString( R.string.s_chip_label_process ) + ": " + status + "<br />";
                        String secondLine = ApduHandler.getLabel() + " " + resources.getString( R.string.s_chip_label_process );
                        ClipboardManager clipboard = (ClipboardManager) UtilRoot.PermissionHelper.getAppContext().getSystemService( Context.CLIPBOARD_SERVICE );
                        // The clip is labeled with the handler label and the process word. Its
                        // text is the process line, the status, the title and a trailing break,
                        // passed through HexCodec.fromHtml.
                        ClipData clip = ClipData.newPlainText( secondLine, HexCodec.fromHtml( copy + content + "<br /> " ) );
                        clipboard.setPrimaryClip( clip );
                        currentActivity = UtilRoot.getCurrentActivity();
                        String message = resources.getString( R.string.toast_copy_result );
                        UtilRoot.showToast( currentActivity, message, -1 );
                    }
                    else
                    {
                        currentActivity = UtilRoot.getCurrentActivity();
                        String message = resources.getString( R.string.toast_copy_empty );
                        UtilRoot.showToast( currentActivity, message, -1 );
                    }
                }
            };
        }

        protected ProviderBase()
        {
        }

        /**
         * Shows, hides or creates the action button in a message group. An existing button tagged
         * defaultBtnId is shown with the text only when stateCode equals defaultMessage; otherwise
         * it is hidden and null is returned. When there is no button and the codes match, a styled
         * one is built and added. If the codes don't match and there is no button, the result is
         * null.
         */
        @TargetApi( 21 )
        private Button createActionButton( int defaultBtnId, ViewGroup group, int stateCode, Spanned text )
        {
            Button button = (Button) group.findViewWithTag( defaultBtnId );
            int padding = 12;
            try
            {
                // A padding dimension missing from the resources keeps the fallback of 12 pixels.
                padding = resources.getDimensionPixelSize( R.dimen.padding_large );
            }
            catch ( Resources.NotFoundException ex )
            {
            }
            if ( button != null )
            {
                if ( defaultMessage == stateCode )
                {
                    button.setVisibility( View.VISIBLE );
                    button.setEnabled( true );
                    button.setText( text );
                    return button;
                }
                else
                {
                    button.setVisibility( View.GONE );
                    return null;
                }
            }
            else if ( defaultMessage == stateCode )
            {
                int s_Chip_Widget_Button_Small = R.style.S_Chip_Widget_Button_Small;
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper( getFragmentView().getContext(), s_Chip_Widget_Button_Small );
                button = new Button( contextThemeWrapper, null, 0 );
                // The left padding is half the right. With a padding of 24 px, the button gets 12
                // px on the left and 24 px on the right.
                button.setPadding( padding / 2, 0, padding, 0 );
                // The new button is tagged with the same id that showMessage passes as
                // defaultBtnId, so a later call finds and reuses it instead of adding another.
                button.setTag( R.string.msg_show_card_available );
                button.setOnClickListener( UtilRoot.buttonClickListener );
                button.setBackgroundResource( R.drawable.s_chip_btn_confirm );
                // Clears the elevation animator on Lollipop and later. The themed getColor
                // overload exists only from Marshmallow on, so older releases use the
                // single-argument form and get white.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) button.setStateListAnimator( null );
                int color;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    color = resources.getColor( R.color.lightgrey, null );
                else
                    color = resources.getColor( R.color.white );
                button.setTextColor( color );
                button.setText( text );
                group.addView( button );
            }
            return button;
        }

        /**
         * Returns a callback that was passed in unchanged. Otherwise it builds an
         * NfcAdapter.ReaderCallback for this provider and activity. Where the runtime lacks that
         * class, the NoClassDefFoundError is caught and null is returned.
         */
        @TargetApi( 19 )
        static Object createReaderCallback( final Activity context, final ProviderBase provider, Object callback )
        {
            if ( callback == null )
            {
                try
                {
                    return new NfcAdapter.ReaderCallback()
                    {
                        @Override
                        public void onTagDiscovered( Tag tag )
                        {
                            // A tag is handled only when the provider isn't finished and the
                            // display state is not 4, or when a read is already in progress.
                            int state = provider.getDisplayState();
                            Intent intent = context.getIntent();
                            if ( !provider.isFinished() && ( 4 != state || provider.isBusy() ) )
                            {
                                // Closes the previous tag session so that the new tag is not read
                                // through a stale connection.
                                if ( NfcTagSession.current() != null )
                                {
                                    NfcTagSession.current().close();
                                }
                                // The activity intent is rewritten as a tech-discovered intent
                                // that carries the new tag. Code that reads the activity intent
                                // then sees this tag and not an earlier one.
                                provider.onPrepare();
                                intent.removeExtra( NfcAdapter.EXTRA_TAG );
                                context.setIntent( intent.setAction( NfcAdapter.ACTION_TECH_DISCOVERED ).putExtra( NfcAdapter.EXTRA_TAG, tag ) );
                                // When the provider is idle, the rest runs on the UI thread and
                                // returns. When it is busy, the branch below opens a session right
                                // on the callback thread.
                                if ( !provider.isBusy() )
                                {
                                    String type = intent.getType();
                                    if ( type != null && type.startsWith( "nfcIsoDep/" ) ) context.setIntent( context.getIntent().setType( null ) );
                                    context.runOnUiThread( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ProviderBase current = provider;
                                            ProviderBase other;
                                            ProviderRegistry pr = ProviderRegistry.getInstance();
                                            // Set while the other providers update, so that update
                                            // does not reset a parent provider during this sweep.
                                            ProviderRegistry.notifying = true;
                                            // Every other registered provider is refreshed before
                                            // this one takes the tag.
                                            for ( String key : pr.providers.keySet() )
                                            {
                                                other = pr.providers.get( key );
                                                if ( !current.equals( other ) ) other.update();
                                            }
                                            ProviderRegistry.notifying = false;
                                            // Setup runs only when a current activity exists. If
                                            // setup fails, the tag is dropped without connecting.
                                            if ( UtilRoot.getCurrentActivity() != null ) try
                                            {
                                                UtilRoot.setup( context, provider );
                                            }
                                            catch ( PurseException e )
                                            {
                                                return;
                                            }
                                            try
                                            {
                                                NfcSupport.bindProvider( context, provider );
                                                // A connected, ready session shows and reads the
                                                // tag. Otherwise an idle provider just redraws its
                                                // current state.
                                                if ( provider.connect( context ) && provider.checkAndShow( context ) ) provider.onTagRead();
                                                else if ( !provider.isBusy() ) provider.render();
                                            }
                                            catch ( PurseException e )
                                            {
                                                return;
                                            }
                                        }
                                    } );
                                    return;
                                }
                                // While busy, only the two NFC-pending status codes lead to a
                                // fresh session and a read.
                                if ( provider.isNfcPending() ) try
                                {
                                    provider.connection = NfcTagSession.open( context, provider );
                                    provider.onTagRead();
                                }
                                catch ( PurseException e )
                                {
                                }
                            }
                        }
                    };
                }
                catch ( NoClassDefFoundError e )
                {
                    return null;
                }
            }
            return callback;
        }

        /**
         * Runs a Blink animation on cmp that repeats without end, with each cycle lasting
         * shortDelay (750 ms). render passes the same view for all three arguments.
         */
        private void startBlinking( View cmp, View parent, View child )
        {
            Blink anim = new Blink( parent, child );
            anim.setRepeatCount( Animation.INFINITE );
            anim.setDuration( shortDelay );
            cmp.startAnimation( anim );
        }

        /**
         * Moves the fragment's view into target and opens the tag session. A ViewlessProvider only
         * opens a session against the current activity. A missing target for a provider with a
         * view throws. If the fragment has no view yet, the method returns without opening
         * anything. A session that fails to open is ignored, and the view work then runs on the UI
         * thread and ends with a render.
         */
        private void attachView( final ViewGroup target ) throws PurseException
        {
            ViewGroup wrap = target;
            // The check compares simple class names, so any class with that simple name is treated
            // as having no view.
            if ( ViewlessProvider.class.getSimpleName().equals( getClass().getSimpleName() ) ) wrap = null;
            if ( target == null && wrap != null )
                throw new PurseException( "View container missing." );

            if ( wrap != null )
            {
                final View parent = uiFragment.getView();
                if ( parent == null )
                    return;
                UtilRoot.setup( uiFragment.getActivity(), this );
                try
                {
                    connection = NfcTagSession.open( uiFragment.getActivity(), this );
                }
                catch ( Exception ex )
                {
                }
                // A session that opened is marked not suspended before the view shows, so it can
                // read right away.
                if ( connection != null ) connection.suspended = false;
                final ProviderBase provider = this;
                uiFragment.getActivity().runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A view may have only one parent, so it is detached from its old
                        // container before it is added to target.
                        if ( parent.getParent() != null ) ( (ViewGroup) parent.getParent() ).removeView( parent );
                        target.addView( parent );
                        uiFragment.attachProvider( provider, target );
                        showContainer();
                        try
                        {
                            render();
                        }
                        catch ( PurseException e )
                        {
                        }
                    }
                } );
            }
            else try
            {
                connection = NfcTagSession.open( UtilRoot.getCurrentActivity(), this );
            }
            catch ( Exception ex )
            {
            }
        }

        /**
         * Inflates the custom panel stub and wires its buttons. On Jelly Bean and later, the stub
         * gets an inflater themed with the theme's s_chip_customTheme attribute, or Theme_S_Chip
         * when that attribute is not set. Each id that matches a view is enabled, labeled, given
         * the listener and tagged with its own id. Any exception, including a view that is not a
         * stub, makes the method return false.
         */
        private final boolean inflateCustomPanel( View extraPanel, View.OnClickListener clickListener, int[] ids )
        {
            try
            {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    // Index 1 of these attributes is the custom theme, read below with
                    // Theme_S_Chip as the default.
                    int[] attrs = new int[] { android.R.attr.listDivider, R.attr.s_chip_customTheme };
                    ContextThemeWrapper wrapper = new ContextThemeWrapper( getFragmentView().getContext(), R.style.Theme_S_Chip );
                    TypedArray styledAttributes = wrapper.getTheme().obtainStyledAttributes( attrs );
                    LayoutInflater inflater = UtilRoot.getCurrentActivity().getLayoutInflater().cloneInContext( new ContextThemeWrapper( getFragmentView().getContext(), styledAttributes.getResourceId( 1, R.style.Theme_S_Chip ) ) );
                    styledAttributes.recycle();
                    ( (ViewStub) extraPanel ).setLayoutInflater( inflater );
                }
                ( (ViewStub) extraPanel ).setLayoutResource( com.miravex.cumo.android.rmv.R.layout.schip_custom );
                View panel = ( (ViewStub) extraPanel ).inflate();
                panel.setVisibility( View.VISIBLE );
                View btn;
                for ( int i = 0; i < ids.length; ++i )
                {
                    btn = panel.findViewById( ids[i] );
                    if ( btn != null )
                    {
                        btn.setEnabled( true );
                        // Each id also serves as a string resource: setText(int) loads the string
                        // with that id. A view that is not a TextView just keeps its text.
                        try
                        {
                            ( (TextView) btn ).setText( ids[i] );
                        }
                        catch ( Exception ex )
                        {
                        }
                        btn.setOnClickListener( clickListener );
                        btn.setTag( btn.getId() );
                    }
                }
                return true;
            }
            catch ( Exception ex )
            {
                return false;
            }
        }

        /**
         * Parses amountText as a whole number. Null or non-numeric text becomes 0. Only values
         * from 251000 to 258999 count: "255000" gives true, while "259000" and "250999" give
         * false. render uses the result to show its hint line.
         */
        private boolean isBankCard()
        {
            boolean isBankCard = false;
            long prefix = 0;
            try
            {
                prefix = Long.parseLong( amountText );
            }
            catch ( NumberFormatException ex )
            {
            }
            if ( prefix > 250999 && prefix < 259000 )
            {
                isBankCard = true;
            }
            return isBankCard;
        }

        /**
         * Puts a copy or details icon at the end of the button bar. The last child is reused when
         * it is an ImageButton. Any other child, or an empty bar (where getChildAt returns null),
         * gets a new button. When hasDetails is false and getDisplayCode is null, no icon is set.
         * All failures are swallowed.
         */
        private void showActionButton( boolean hasDetails )
        {
            final ViewGroup buttonPanel = buttonBar;
            try
            {
                int count = buttonPanel.getChildCount();
                ContextThemeWrapper wrapper = new ContextThemeWrapper( getFragmentView().getContext(), R.style.Theme_S_Chip );
                TypedArray attributes = wrapper.getTheme().obtainStyledAttributes( new int[] { android.R.attr.actionModeCopyDrawable } );
                ImageButton icon = null;
                try
                {
                    icon = (ImageButton) buttonPanel.getChildAt( count > 0 ? count - 1 : count );
                }
                catch ( ClassCastException ex )
                {
                }
                if ( icon == null )
                {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT );
                    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    icon = new ImageButton( wrapper, null, android.R.attr.actionButtonStyle );
                    icon.setLayoutParams( params );
                    if ( hasDetails )
                    {
                        // The button1 tag sends the click to the restore-and-render path of
                        // buttonClickListener, and the button2 tag sends it to the clipboard copy.
                        icon.setTag( android.R.id.button1 );
                        icon.setImageResource( android.R.drawable.ic_menu_view );
                    }
                    else if ( getDisplayCode() != null )
                    {
                        icon.setImageDrawable( attributes.getDrawable( 0 ) );
                        icon.setTag( android.R.id.button2 );
                    }
                    else return;
                    icon.setOnClickListener( buttonClickListener );
                    icon.setId( R.id.button );
                    buttonPanel.addView( icon );
                }
                else
                {
                    if ( hasDetails )
                    {
                        icon.setTag( android.R.id.button1 );
                        icon.setImageResource( android.R.drawable.ic_menu_view );
                    }
                    else if ( getDisplayCode() != null )
                    {
                        icon.setImageDrawable( attributes.getDrawable( 0 ) );
                        icon.setTag( android.R.id.button2 );
                    }
                    else return;
                    icon.setVisibility( View.VISIBLE );
                }
                attributes.recycle();
            }
            catch ( Exception ex )
            {
            }
        }

        /**
         * Returns whether the NFC adapter is usable. A null adapter state sets status 112 and an
         * off adapter sets 111, unless a card's answer (as read through a card reader) stands, and
         * both register the BLE receiver. An enabled adapter clears only 111, so 112 is kept.
         */
        private boolean checkNfcState( Activity activity )
        {
            Boolean enabled = NfcSupport.isNfcAdapterEnabled();
            if ( enabled == null )
            {
                if ( !isSuccess() && !hasCardState() ) status = 112;
                enabled = false;
                bleReceiver.register( activity, isScanReady( uiFragment ), btStateFilter );
            }
            else if ( enabled )
            {
                if ( 111 == status ) status = 0;
                // An enabled adapter resets the BLE scan list before true is returned.
                resetScanList();
            }
            else
            {
                if ( !isSuccess() && !hasCardState() ) status = 111;
                bleReceiver.register( activity, isScanReady( uiFragment ), btStateFilter );
            }
            // An unknown adapter state comes back as false, so callers always get a plain boolean.
            return enabled;
        }

        /**
         * Clears the state of one read so that the next read starts fresh. Status 112 is kept so
         * that a missing adapter stays reported. savedState is left alone, so restoreFromState
         * still works afterwards.
         */
        void reset()
        {
            stopped = false;
            if ( status != 112 ) status = 0;
            apdus.clear();
            statusCode = 0;
            amountText = null;
            subtitle = null;
            cardData = null;
            cachedFlag = null;
        }

        /**
         * Brings this provider back to idle and decides where the UI goes next. While a read is
         * running, or when there is no fragment, it only marks itself stopped and returns.
         */
        public void update()
        {
            boolean hasCard = isBusy() || uiFragment == null;
            stopped = hasCard;
            if ( hasCard ) return;
            Activity activity = UtilRoot.getCurrentActivity();
            // The card state and statusCode are read before reset runs, because reset clears
            // statusCode. The value -1 must still be seen below to hold back showUi.
            final int status = getCardState();
            final int res = statusCode;
            errorMessage = R.string.msg_general_error;
            // Only an attached fragment gets its overlay hidden, its intent action set back to
            // view and its session disconnected.
            if ( uiFragment.isAttachedToProvider() )
            {
                resetUtil();
                if ( activity != null ) activity.setIntent( activity.getIntent().setAction( Intent.ACTION_VIEW ) );
                if ( connection != null ) connection.disconnect();
            }
            resetScanList();
            // After a BLE flow or a non-zero card state, onAttach runs with the parent provider
            // when retry is on. When retry is off, savedState is dropped instead.
            if ( bleFlow != null || status != 0 )
            {
                if ( retryEnabled ) onAttach( parentProvider );
                else savedState = null;
            }
            onPrepare();
            reset();
            if ( !finished )
            {
                // A parent provider with a clear card state takes over: this container is hidden,
                // and the parent is reset unless the reader callback is notifying every provider.
                if ( parentProvider != null && status == 0 )
                {
                    if ( uiFragment.isAttachedToProvider() )
                    {
                        hideContainer();
                        if ( parentProvider != null && !ProviderRegistry.notifying ) parentProvider.reset();
                    }
                }
                else if ( uiFragment.isAttachedToProvider() && -1 != res ) showUi();
            }
            else if ( uiFragment.isAttachedToProvider() ) hideContainer();
            Activity activityRef2 = uiFragment.getActivity();
            // Hands the attached UI back to the parent provider. This provider detaches from the
            // activity first, and then an unfinished parent is attached again through its
            // anchorView when no fragment was recorded, or through the recorded fragment. Attach
            // failures are ignored.
            if ( uiFragment.isAttachedToProvider() && parentProvider != null && status == 0 && activityRef2 != null )
            {
                onDetach2( activityRef2 );
                if ( !parentProvider.isFinished() )
                {
                    if ( fragmentRef == null )
                    {
                        try
                        {
                            ProviderBase parent = parentProvider;
                            if ( parent.anchorView == null ) throw new PurseException( "Activity container missing." );
                            parent.attachView( (ViewGroup) parent.anchorView );
                        }
                        catch ( PurseException e )
                        {
                        }
                        return;
                    }
                    try
                    {
                        try
                        {
                            // A platform Fragment is tried first. When the cast fails, the same
                            // object is attached as a support fragment.
                            Fragment f = (Fragment) fragmentRef;
                            parentProvider.attachFragment( f );
                            return;
                        }
                        catch ( ClassCastException ex )
                        {
                            parentProvider.attachSupportFragment( (androidx.fragment.app.Fragment) fragmentRef );
                            return;
                        }
                    }
                    catch ( PurseException e )
                    {
                    }
                }
            }
        }

        abstract void onPrepare();

        /**
         * Shuts the provider down fully, but only when it is neither busy nor already finished.
         * Otherwise it only marks itself stopped. Its parent is stopped first, and finished is set
         * before update runs, so update hides the container. Receivers are unregistered and the
         * fragment and the registry entry are removed.
         */
        @Override
        public void onStop()
        {
            Activity activity = UtilRoot.getCurrentActivity();
            stopped = false;
            if ( !isBusy() && !finished )
            {
                if ( parentProvider != null ) parentProvider.onStop();
                finished = true;
                update();
                removeScanFragment();
                if ( activity != null )
                {
                    try
                    {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // isn't registered, so each call is guarded by its own catch.
                        activity.unregisterReceiver( nfcReceiver );
                    }
                    catch ( IllegalArgumentException ex )
                    {
                    }
                    try
                    {
                        activity.unregisterReceiver( bleReceiver );
                    }
                    catch ( IllegalArgumentException ex )
                    {
                    }
                    onDetach2( activity );
                    if ( uiFragment != null )
                    {
                        FragmentManager fm = activity.getFragmentManager();
                        hideContainer();
                        fm.beginTransaction().remove( uiFragment ).commit();
                        uiFragment = null;
                    }
                }
                ProviderRegistry.getInstance().providers.remove( providerTag );
                return;
            }
            stopped = true;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * Reads the amount from the record at recordIndex. The record must be an AmountRecord with
         * tag 0 or one of the two listed tags, and an amount of Integer.MAX_VALUE counts as no
         * value. Any failure, such as a bad cast or a bad index, is rethrown as the same
         * PurseException.
         */
        public int getAmount() throws PurseException
        {
            try
            {
                ApduRecord record = getRecord( recordIndex );
                int re = ( (AmountRecord) record ).amount;
                int tag = apduParser.tagOfRecord( record );
                if ( ( 0 != tag && 992326 != tag && 992327 != tag ) || re == Integer.MAX_VALUE )
                    throw new PurseException( "Value unavailable on getAmount" );
                return re;
            }
            catch ( Exception ex )
            {
                throw new PurseException( "Value unavailable on getAmount" );
            }
        }

        /**
         * Picks the one code to show. A status from 111 to 119 comes first and is replaced by a
         * BLE state from 211 to 218 when there is one. Then comes a statusCode other than 0 or -1,
         * then the card state, then the status. For example, status 111 with BLE state 215 gives
         * 215, and status 0 with statusCode -1 and card state 13 gives 13.
         */
        @Override
        public int getDisplayState()
        {
            int status = getStatus();
            if ( status > 110 && status < 120 )
            {
                int bleState = getBleState();
                if ( 210 < bleState && 219 > bleState ) return bleState;
                return status;
            }
            if ( statusCode != 0 && -1 != statusCode ) return statusCode;
            if ( getCardState() != 0 ) return getCardState();
            return getStatus();
        }

        final int getBleStatus()
        {
            return getBleState();
        }

        public abstract int getCardState();

        abstract Spanned buildMessage();

        /**
         * Adapter-problem statuses from 111 to 119 carry no message. For any other status, the
         * subclass builds the text.
         */
        public Spanned getMessage()
        {
            int status = getStatus();
            if ( status > 110 && status < 120 ) return null;
            return buildMessage();
        }

        String getHint()
        {
            return null;
        }

        String getRemedy()
        {
            return null;
        }

        /**
         * Ready means a session exists and reports itself ready. Without a session the answer is
         * false.
         */
        public boolean isReady()
        {
            return connection != null && connection.isReady();
        }

        public boolean isConnected()
        {
            return connection != null && connection.isTagPresent();
        }

        /**
         * 0x9000 is the ISO 7816 status word for normal completion.
         */
        public final boolean isSuccess()
        {
            return 0x9000 == status;
        }

        /**
         * && binds tighter than ||, so this means success, or status 0 while a tag is present.
         */
        public final boolean hasResult()
        {
            return isSuccess() || status == 0 && isConnected();
        }

        /**
         * Only these two codes count as pending. While busy, the reader callback opens a session
         * and reads straight away in these cases.
         */
        public boolean isNfcPending()
        {
            return status == 996 || status == 995;
        }

        /**
         * Starts a read for every provider at once, since the flag is static. It also clears the
         * pending-render marker and the retry request.
         */
        final void startBusy()
        {
            if ( -1 == statusCode ) statusCode = 0;
            inProgress = true;
            needsRefresh = false;
        }

        final void endBusy()
        {
            if ( -1 == statusCode ) statusCode = 0;
            inProgress = false;
        }

        @Override
        public boolean isBusy()
        {
            return inProgress;
        }

        boolean allowRetry()
        {
            return true;
        }

        boolean hasFailure()
        {
            return false;
        }

        /**
         * Any non-zero card state counts. render paints the bar red for it, or yellow when the
         * card state has no label.
         */
        boolean hasCardState()
        {
            return getCardState() != 0;
        }

        /**
         * Returns the display state only when a reader is available, no read is running, and there
         * is either a BLE flow or no success. render closes the session when the result is not
         * null, and showActionButton offers the copy icon only then.
         */
        public Integer getDisplayCode()
        {
            int displayState = getDisplayState();
            if ( isAvailable() && !isBusy() && ( bleFlow != null || !isSuccess() ) ) return displayState;
            return null;
        }

        @Override
        public boolean isFinished()
        {
            return finished;
        }

        /**
         * A readable card gives the "available" text. A card that is merely present gives the
         * plain show-card text. Neither gives 0, which render treats as no text.
         */
        int getMessageRes( boolean nfcOk, boolean canRead )
        {
            if ( canRead ) return R.string.msg_show_card_available;
            if ( isCardPresent( nfcOk ) ) return R.string.msg_show_card;
            return 0;
        }

        /**
         * Returns the intent to process, or null. A session must exist and be enabled, and the
         * provider must be idle and not flagged. An unflagged intent is refused while the card
         * state is 13 or a BLE flow runs. forceTech turns the intent into a tech-discovered one.
         * Otherwise a session that is not ready refuses it. A null intent that passes these checks
         * is returned as null.
         */
        Intent resolveTagIntent( Intent intent, boolean forceTech, boolean ignoreFlags )
        {
            boolean flagged = !ignoreFlags && checkIntentFlags( intent );
            if ( connection != null && !flagged && !isBusy() && connection.isEnabled() )
            {
                // With ignoreFlags, the first check is skipped, but this second check still runs
                // on the intent. A flagged intent therefore skips the card-state and BLE refusals.
                if ( !checkIntentFlags( intent ) )
                {
                    if ( getCardState() == 13 ) return null;
                    if ( bleFlow != null ) return null;
                }
                if ( intent != null )
                {
                    if ( forceTech )
                    {
                        intent.setAction( NfcAdapter.ACTION_TECH_DISCOVERED );
                        return intent;
                    }
                    if ( !connection.isReady() ) return null;
                }
                return intent;
            }
            return null;
        }

        /**
         * Records a BLE event as status 215 or 216, and the second-scan event also hides the
         * overlay. An unfinished provider with a BLE flow drops its scan fragment, disconnects and
         * scans again. isScanReady always runs at the end.
         */
        final void onBleEvent( int event )
        {
            if ( -1 == statusCode ) statusCode = 0;
            if ( event == AbstractBleProvider.LABEL_BLE_OK )
            {
                status = 215;
            }
            else if ( event == AbstractBleProvider.LABEL_BLE_OK_SCAN_SECOND )
            {
                resetUtil();
                status = 216;
            }
            if ( !finished && bleFlow != null )
            {
                removeScanFragment();
                disconnect();
                startScan( uiFragment.getActivity(), this, uiFragment );
            }
            isScanReady( uiFragment );
        }

        /**
         * Fills a message group. A title of 0 or less hides the label. A title equal to
         * defaultMessage gets an action button with rawMessage as its text. Without a button,
         * rawMessage goes into the raw text view, and when both it and text are empty the whole
         * group is hidden. Hint and remedy show only when they are not null. Errors from missing
         * views are swallowed.
         */
        final void showMessage( int title, ViewGroup messageGroup, Spanned text, Spanned rawMessage, Spanned hint, Spanned remedy )
        {
            if ( messageGroup == null ) return;
            View container = messageGroup != null ? (View) messageGroup.getParent() : null;
            if ( container != null ) container.setVisibility( View.VISIBLE );
            View labelView = messageGroup.findViewById( R.id.label );
            if ( labelView != null )
            {
                if ( title <= 0 ) labelView.setVisibility( View.GONE );
                else
                {
                    // A label that is not a plain TextView by simple name is taken as a group
                    // whose first child holds the text.
                    labelView.setVisibility( View.VISIBLE );
                    ( (TextView) ( !labelView.getClass().getSimpleName().equals( TextView.class.getSimpleName() ) ? ( (ViewGroup) labelView ).getChildAt( 0 ) : labelView ) ).setText( title );
                }
            }
            try
            {
                messageGroup.setVisibility( View.VISIBLE );
                TextView rawView = (TextView) messageGroup.findViewById( R.id.raw_message );
                Button button = createActionButton( R.string.msg_show_card_available, messageGroup, title, rawMessage );
                if ( rawMessage != null && rawMessage.length() != 0 && button == null )
                {
                    if ( -1 == statusCode ) statusCode = 0;
                    rawView.setVisibility( View.VISIBLE );
                    rawView.setText( rawMessage );
                }
                else if ( button == null && ( text == null || text.toString().trim().isEmpty() ) )
                {
                    messageGroup.setVisibility( View.GONE );
                }
                else rawView.setVisibility( View.GONE );
                TextView hintView = (TextView) messageGroup.findViewById( R.id.raw_message_hint );
                if ( hintView != null && hint != null )
                {
                    hintView.setVisibility( View.VISIBLE );
                    hintView.setText( hint );
                }
                else hintView.setVisibility( View.GONE );
                TextView remedyView = (TextView) messageGroup.findViewById( R.id.raw_message_remedy );
                if ( remedyView != null && remedy != null )
                {
                    remedyView.setVisibility( View.VISIBLE );
                    remedyView.setText( remedy );
                    return;
                }
                remedyView.setVisibility( View.GONE );
            }
            catch ( Exception ex )
            {
            }
        }

        /**
         * Starts the activity through the fragment, so the result comes back to the fragment and
         * not to the activity.
         */
        final void startActivityForResult( Intent intent, int requestCode )
        {
            uiFragment.startActivityForResult( intent, requestCode );
        }

        /**
         * Attaches into the parent of the fragment's view. When that view is missing, attachView
         * gets null and throws for any provider that has a view.
         */
        public void attachSupportFragment( androidx.fragment.app.Fragment fragment ) throws PurseException
        {
            if ( fragment == null ) throw new PurseException( "Fragment container missing." );
            fragmentRef = fragment;
            View content = fragment.getView();
            View attached = content != null ? (View) content.getParent() : null;
            attachView( (ViewGroup) attached );
        }

        abstract void inflateLayout( LayoutInflater inflater, View container, int containerId );

        /**
         * Sets a label and HTML text on a raw-message view. A title of 0 hides the label. Errors
         * from missing or mismatched views are swallowed.
         */
        final void showRawMessage( View view, int title, String text )
        {
            if ( view == null ) return;
            view.setVisibility( View.VISIBLE );
            try
            {
                if ( title == 0 )
                {
                    view.findViewById( R.id.label ).setVisibility( View.GONE );
                }
                else
                {
                    View labelView = view.findViewById( R.id.label );
                    labelView.setVisibility( View.VISIBLE );
                    ( labelView.getClass().getSimpleName().equals( TextView.class.getSimpleName() ) ? (TextView) labelView : (TextView) ( (ViewGroup) labelView ).getChildAt( 0 ) ).setText( title );
                }
                ( (TextView) view.findViewById( R.id.raw_message ) ).setText( HexCodec.fromHtml( text ) );
            }
            catch ( Exception ex )
            {
            }
        }

        /**
         * Keeps a reference to the state object and copies every field of the current read into
         * it, so restoreFromState can bring the read back later.
         */
        @SuppressWarnings( "unchecked" )
        final void saveState( SavedState savedState )
        {
            this.savedState = savedState;
            savedState.status = status;
            // The list is shallow-cloned, so reset() clearing apdus leaves the saved copy intact.
            // The records themselves are shared. The cast needs apdus to be an ArrayList;
            // restoreFromState keeps that, because it assigns an ArrayList copy.
            savedState.apdus = (List<ApduRecord>) ( (ArrayList<ApduRecord>) apdus ).clone();
            savedState.recordIndex = recordIndex;
            savedState.subtitle = subtitle;
            savedState.amountText = amountText;
            savedState.cachedFlag = cachedFlag;
            savedState.cardData = cardData;
        }

        /**
         * While the BLE state is 216, only the overlay is hidden. Otherwise the overlay shows the
         * status with buttons chosen by the display state, except that display states 5 and 3 pick
         * buttons by the raw status.
         */
        protected void showStatus( ShowElements elements, View.OnClickListener listener )
        {
            int displayState = getDisplayState();
            int status = getStatus();
            if ( 216 == getBleState() )
            {
                resetUtil();
                return;
            }
            UtilRoot.showMessage( Integer.MAX_VALUE, listener, status, displayState, UtilRoot.getButtonIds( displayState != 5 && displayState != 3 ? displayState : status ), errorCode );
        }

        /**
         * Hiding only sets the custom panel to gone. Showing inflates the R.id.custom stub with
         * the host's option labels when it is present. When it is absent, the buttons already in
         * R.id.customPanel are wired. Without an extra panel, nothing happens.
         */
        final void showCustomPanel( ShowElements elements, boolean show, int[] ids )
        {
            if ( elements.extraPanel == null ) return;
            View custom = elements.container.findViewById( R.id.custom );
            if ( show )
            {
                try
                {
                    if ( custom == null )
                    {
                        View panel = elements.container.findViewById( R.id.customPanel );
                        if ( panel == null ) return;
                        int i = 0;
                        panel.setVisibility( View.VISIBLE );
                        try
                        {
                            // The host activity's option labels replace ids. When the activity is
                            // not a PaymentScreen, or the call fails, the ids passed in are kept.
                            ids = ( (PaymentScreen.OptionListener) ( (PaymentScreen) UtilRoot.getCurrentActivity() ).createOptionListener() ).getOptionLabels();
                        }
                        catch ( Exception ex )
                        {
                        }
                        for ( ; i < ids.length; i++ )
                        {
                            View btn = panel.findViewById( ids[i] );
                            if ( btn != null )
                            {
                                btn.setEnabled( true );
                                // Only untagged buttons are set up, so a repeated call does not
                                // stack listeners or reset labels.
                                if ( btn.getTag() == null )
                                {
                                    btn.setTag( btn.getId() );
                                    try
                                    {
                                        ( (TextView) btn ).setText( ids[i] );
                                    }
                                    catch ( Exception ex )
                                    {
                                    }
                                    btn.setOnClickListener( UtilRoot.wrapClickListener( ( (PaymentScreen) UtilRoot.getCurrentActivity() ).createOptionListener() ) );
                                }
                            }
                        }
                        return;
                    }
                    View.OnClickListener listener = UtilRoot.wrapClickListener( ( (PaymentScreen) UtilRoot.getCurrentActivity() ).createOptionListener() );
                    int[] buttonIds;
                    try
                    {
                        buttonIds = ( (PaymentScreen.OptionListener) ( (PaymentScreen) UtilRoot.getCurrentActivity() ).createOptionListener() ).getOptionLabels();
                    }
                    catch ( Exception ex )
                    {
                        buttonIds = ids;
                    }
                    inflateCustomPanel( custom, listener, buttonIds );
                }
                catch ( Exception ex )
                {
                }
                return;
            }
            View panel = elements.container.findViewById( R.id.customPanel );
            if ( panel != null ) panel.setVisibility( View.GONE );
        }

        abstract void onAttach( ProviderBase caller );

        /**
         * Stores the input trimmed. Null becomes an empty string.
         */
        public void setInput( String input2 )
        {
            this.input = input2 == null ? "" : input2.trim();
        }

        /**
         * Registers the provider under tag and schedules its fragment. A tag already in use is
         * allowed only when its fragment exists and was popped; otherwise it throws. A
         * ViewlessProvider gets no container, and any other provider without an anchor throws.
         * After 200 ms the fragment is created or reattached, the state is reset and a scan
         * starts.
         */
        final void start( final String tag, final Activity context, View anchor ) throws PurseException
        {
            View original = anchor;
            final FragmentManager fm = context.getFragmentManager();
            final View container = ViewlessProvider.class.getSimpleName().equals( getClass().getSimpleName() ) ? null : anchor;
            ApduHandler.setTitle( context, "" );
            if ( anchor == null )
            {
                if ( container != null )
                {
                    throw new PurseException( "View container missing." );
                }
            }
            else
            {
                // An anchor that is not the content root is replaced by its parent. For example, a
                // card slot inside a layout hosts the panel in that layout, while
                // android.R.id.content hosts it in itself.
                anchor = (ViewGroup) ( anchor.getId() != android.R.id.content ? anchor.getParent() : original );
            }
            anchorView = anchor;
            mode = 0;
            if ( ProviderRegistry.getInstance().providers.get( tag ) != null )
            {
                uiFragment = (UtilRoot.UiFragment) fm.findFragmentByTag( tag + " " + UtilRoot.PermissionHelper.getTagSuffix() );
                if ( uiFragment == null || !uiFragment.popped )
                {
                    throw new PurseException( "Provider already in use. " + tag );
                }
                ProviderRegistry.getInstance().providers.remove( tag );
            }
            providerTag = tag;
            ProviderRegistry.getInstance().providers.put( tag, this );
            UtilRoot.setup( context, this );
            resources = context.getResources();

            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( uiFragment == null )
                    {
                        uiFragment = new UtilRoot.UiFragment();
                        uiFragment.attachProvider( ProviderBase.this, anchorView );
                        // A provider without a container adds its fragment with container id 0, so
                        // the fragment has no visible host.
                        fm.beginTransaction().add( container == null ? 0 : anchorView.getId(), uiFragment, tag + " " + UtilRoot.PermissionHelper.getTagSuffix() ).commit();
                    }
                    else if ( container != null )
                    {
                        uiFragment.attachProvider( ProviderBase.this, anchorView );
                    }
                    reset();
                    startScan( context, ProviderBase.this, uiFragment );
                }
            }, 200 );
        }

        /**
         * Shows the read only when the provider is not stopped and the session is ready. It
         * refreshes only a fragment that is visible, but returns that readiness either way.
         */
        final boolean checkAndShow( Activity activity )
        {
            boolean showUi = !stopped && isReady();
            if ( showUi && uiFragment.isVisible() )
            {
                refresh();
            }
            return showUi;
        }

        /**
         * Starts the command exchange for an intent. A null intent, or a session that cannot read,
         * marks the provider stopped and returns false. Otherwise the read state is reset, the
         * current session gets requestCode and is prepared, and the commands from source are sent.
         */
        final boolean processIntent( Context context, Intent intent, RecordSource source, int requestCode )
        {
            savedState = null;
            pendingResult = 0;
            stopped = false;
            if ( intent == null )
            {
                stopped = true;
                return false;
            }
            if ( connection != null && connection.canRead() )
            {
                reset();
                pendingResult = 0;
                NfcTagSession current2 = NfcTagSession.current();
                if ( current2 != null )
                {
                    current2.requestCode = requestCode;
                    current2.prepare();
                }
                ApduReceiver.exchangeCommands( context, source );
                return true;
            }
            stopped = true;
            return false;
        }

        abstract boolean bindElements( ShowElements elements, int displayCode );

        /**
         * Treats the card as reachable when NFC works or when the BLE state is 0.
         */
        final boolean isCardPresent( boolean nfcOk )
        {
            return nfcOk || getBleState() == 0;
        }

        abstract boolean applyState( boolean force, int itemId, Spanned titleHtml, Spanned detailsHtml, int title, View btnGroup, View contentItem, ViewGroup panel, View customPanel, View rawMessage, View message );

        /**
         * The message and button group parents are hidden only when their id is R.id.anchor. A
         * non-forced msg_show_card returns false before applyState. A forced call shows the header
         * as details and always returns false.
         */
        boolean renderCard( boolean force, int itemId, ViewGroup panel, View customPanel )
        {
            View contentItem = panel.findViewById( R.id.item );
            View btnGroup = contentItem != null ? (View) contentItem.getParent() : null;
            View message = panel.findViewById( R.id.message );
            View rawMessage = null;
            if ( message != null )
            {
                rawMessage = (View) message.getParent();
                message.setVisibility( View.GONE );
            }
            if ( rawMessage != null && rawMessage.getId() != R.id.anchor ) rawMessage = null;
            if ( btnGroup != null && btnGroup.getId() != R.id.anchor ) btnGroup = null;
            if ( rawMessage != null ) rawMessage.setVisibility( View.GONE );
            if ( btnGroup != null ) btnGroup.setVisibility( View.GONE );
            if ( R.string.msg_show_card == itemId && !force ) return false;
            Spanned titleHtml = getHeaderText();
            Spanned detailsHtml;
            // With no header and no show-card item, the status takes on the card state and the
            // details offer to redo the process.
            if ( titleHtml == null && itemId != R.string.msg_show_card )
            {
                status = getCardState();
                detailsHtml = HexCodec.fromHtml( resources.getString( R.string.msg_option_redo_process ) );
            }
            else detailsHtml = getMessage();
            if ( titleHtml == null ) titleHtml = HexCodec.fromHtml( "" );
            if ( force )
            {
                detailsHtml = titleHtml;
                titleHtml = null;
            }
            // A forced call always ends in false, even when applyState succeeds. A non-forced call
            // returns what applyState returns.
            return applyState( force, itemId, titleHtml, detailsHtml, force ? alternateMessage : R.string.action_label_progress, btnGroup, contentItem, panel, customPanel, rawMessage, message ) && !force;
        }

        final int getRecordCount()
        {
            if ( apdus == null ) return 0;
            return apdus.size();
        }

        abstract void onTagRead() throws PurseException;

        /**
         * Clears the pending-render marker before returning the mode, which start sets to 0.
         */
        final int getMode()
        {
            if ( -1 == statusCode ) statusCode = 0;
            return mode;
        }

        abstract int mapCode( int displayState );

        public void attachFragment( Fragment fragment ) throws PurseException
        {
            if ( fragment == null ) throw new PurseException( "Fragment container missing." );
            fragmentRef = fragment;
            View content = fragment.getView();
            View attached = content != null ? (View) content.getParent() : null;
            attachView( (ViewGroup) attached );
        }

        /**
         * Opens a session or reuses the current one, and returns true while the provider is still
         * running. A finished or stopped provider is instead updated, its activity is finished and
         * it is marked stopped, and the method returns false.
         */
        boolean connect( Activity activity )
        {
            if ( !finished && !stopped )
            {
                if ( -1 == statusCode ) statusCode = 0;
                connection = NfcTagSession.current() == null ? NfcTagSession.open( activity, this ) : NfcTagSession.current();
                return !stopped;
            }
            keepAlive = false;
            update();
            activity.finish();
            stopped = true;
            return false;
        }

        abstract boolean shouldShow( boolean canAccess );

        abstract int getLabelFor( int cardState );

        /**
         * Binds the provider to an activity. Setup fails, or the lack of a fragment, marks it
         * stopped. A running provider then opens a session, registers the NFC receiver and
         * attaches to the activity. The connect step runs either way, and the display state is
         * returned.
         */
        int initialize( Activity activity )
        {
            try
            {
                UtilRoot.setup( activity, this );
                activityHash = activity.hashCode();
                // |= keeps an earlier stop in place, so a provider that was stopped stays stopped
                // even when a fragment exists.
                stopped |= uiFragment == null;
            }
            catch ( PurseException e )
            {
                stopped = true;
            }
            if ( !stopped && !finished )
            {
                try
                {
                    connection = NfcTagSession.open( activity, this );
                }
                catch ( Exception e )
                {
                }
                registerNfc( activity );
                attachActivity( activity );
            }
            if ( connect( activity ) ) checkAndShow( activity );
            return getDisplayState();
        }

        /**
         * Returns the record at index. An empty list or a negative index throws one error. An
         * index at or past the end, such as 2 in a list of size 2, throws an error that names the
         * index.
         */
        final ApduRecord getRecord( int index ) throws PurseException
        {
            if ( apdus == null || apdus.size() == 0 || index < 0 )
            {
                throw new PurseException( "APDU record parsing is null" );
            }
            try
            {
                return apdus.get( index );
            }
            catch ( Exception ex )
            {
                throw new PurseException( "APDU record parsing out of bounds at index " + index );
            }
        }

        /**
         * Checks the adapter, hides the overlay when NFC works, and listens for later changes
         * unless the provider is finished.
         */
        final void registerNfc( Activity activity )
        {
            boolean nfcOk = checkNfcState( activity );
            if ( nfcOk ) resetUtil();
            if ( !finished ) nfcReceiver.register( activity, nfcOk, nfcStateFilter );
        }

        /**
         * Releases this provider's hold on the activity it was set up with; other activities are
         * ignored. Receivers are unregistered, the scan fragment is removed and the NFC message
         * extra is taken out of the intent. The session is prepared (when it has flag 1, or for a
         * ViewlessProvider) and then released. A dead binder during release is ignored.
         */
        void onDetach2( Activity activity )
        {
            if ( -1 == statusCode ) statusCode = 0;
            if ( activity != null )
            {
                if ( activity.hashCode() != activityHash ) return;
                try
                {
                    activity.unregisterReceiver( nfcReceiver );
                }
                catch ( IllegalArgumentException ex )
                {
                }
                try
                {
                    activity.unregisterReceiver( bleReceiver );
                }
                catch ( IllegalArgumentException ex )
                {
                }
                removeScanFragment();
                Intent it = activity.getIntent();
                it.removeExtra( "de.sydetra.s_chip.mobile.data.NfcaMessage" );
                activity.setIntent( it );
                try
                {
                    if ( connection != null && ( uiFragment == null || uiFragment.isAttachedToProvider() ) )
                    {
                        if ( connection.checkFlag( 1 ) || ViewlessProvider.NAME.equals( getClass().getSimpleName() ) ) connection.prepare();
                        connection.release( activity );
                    }
                }
                catch ( DeadObjectException e )
                {
                }
                if ( !isFinished() ) UtilRoot.reset();
            }
        }

        final byte[] getRecordBytes( int recordIndex ) throws PurseException
        {
            return apduParser.encodeRecord( getRecord( recordIndex ) );
        }

        /**
         * Redraws the provider on the UI thread, and a finished provider is never redrawn. A busy
         * provider without an activity does nothing. An idle provider without an activity logs
         * this and starts the app's component from the application context instead.
         */
        @Override
        protected final void showUi()
        {
            Activity activity = UtilRoot.getCurrentActivity();
            if ( isFinished() ) return;
            if ( isBusy() )
            {
                if ( activity == null ) return;
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( updating ) return;
                        updating = true;
                        if ( -1 == statusCode ) statusCode = 0;
                        try
                        {
                            render();
                        }
                        catch ( PurseException e )
                        {
                        }
                        finally
                        {
                            updating = false;
                        }
                    }
                } );
                return;
            }
            if ( activity == null )
            {
                Log.w( ApduHandler.tag + " " + getClass().getSimpleName(), "showMeInThreadUI: null activity" );
                Intent errActivity = new Intent().setComponent( UtilRoot.getComponentName() == null ? null : UtilRoot.getComponentName() ).setAction( Intent.ACTION_VIEW ).addFlags( 805306372 );
                UtilRoot.PermissionHelper.appContext.startActivity( errActivity );
                return;
            }
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( updating ) return;
                    updating = true;
                    if ( -1 == statusCode ) statusCode = 0;
                    try
                    {
                        render();
                    }
                    catch ( PurseException e )
                    {
                    }
                    finally
                    {
                        updating = false;
                    }
                }
            } );
        }

        /**
         * Any result of 0 is final. So is any result while the status is success.
         */
        boolean isFinal( int result )
        {
            return result == 0 || isSuccess();
        }

        /**
         * Layout code 1 picks the vertical item layout. Every other code picks the default one.
         */
        final int getItemLayout( int layoutCode )
        {
            if ( 1 == layoutCode ) return R.layout.s_chip_item_v;
            return R.layout.s_chip_item;
        }

        /**
         * Hides the generated container. Integer.MIN_VALUE means no container was generated, and
         * in that case nothing happens.
         */
        final void hideContainer()
        {
            UtilRoot.UiFragment fragment = this.uiFragment;
            if ( fragment.getActivity() != null && Integer.MIN_VALUE != fragment.generatedId )
            {
                ViewGroup anchor = (ViewGroup) fragment.getActivity().findViewById( fragment.generatedId );
                if ( anchor == null ) return;
                anchor.setVisibility( View.GONE );
            }
        }

        /**
         * Shows the generated container of an unfinished provider. When there is no fragment yet,
         * the -1 marker in statusCode records that a render is owed. render then holds back
         * drawing until a later call clears the marker.
         */
        final void showContainer()
        {
            if ( !isFinished() )
            {
                if ( -1 == statusCode ) statusCode = 0;
                if ( uiFragment != null )
                {
                    UtilRoot.UiFragment fragment = this.uiFragment;
                    if ( Integer.MIN_VALUE != fragment.generatedId )
                    {
                        fragment.getActivity().findViewById( fragment.generatedId ).setVisibility( View.VISIBLE );
                    }
                    return;
                }
                // no fragment yet: mark the pending rendering
                if ( statusCode == 0 ) statusCode = -1;
            }
        }

        /**
         * True only when the generated container exists and is visible. A fragment that has left
         * its activity counts as not visible.
         */
        final boolean isContainerVisible()
        {
            UtilRoot.UiFragment fragment = this.uiFragment;
            if ( fragment.getActivity() != null && Integer.MIN_VALUE != fragment.generatedId )
            {
                ViewGroup anchor = (ViewGroup) fragment.getActivity().findViewById( fragment.generatedId );
                if ( anchor != null && View.VISIBLE == anchor.getVisibility() ) return true;
            }
            return false;
        }

        void onUpdate()
        {
        }

        public String getInput()
        {
            return input;
        }

        /**
         * Null when there is no fragment, or when the fragment has no view yet.
         */
        final View getFragmentView()
        {
            if ( uiFragment == null ) return null;
            return uiFragment.getView();
        }

        boolean canShowUi()
        {
            return true;
        }

        abstract int getLabelRes();

        abstract int getHintRes();

        Spanned getHeaderText()
        {
            return null;
        }

        abstract String getTitle();

        /**
         * Attached means that a fragment exists and that it reports being attached to this
         * provider.
         */
        final boolean isFragmentAttached()
        {
            return uiFragment != null && uiFragment.isAttachedToProvider();
        }

        /**
         * An enabled NFC adapter makes the provider available. An adapter that is off or has no
         * state falls back to asking whether the BLE state is 0.
         */
        public boolean isAvailable()
        {
            Boolean nfcOk = NfcSupport.isNfcAdapterEnabled();
            if ( nfcOk != null && nfcOk ) return true;
            return getBleState() == 0;
        }

        boolean shouldRefresh()
        {
            return false;
        }

        /**
         * Draws the full card panel and returns the display state. It runs only once at a time,
         * and only with an attached fragment. The body is skipped while the pending-render marker
         * is set or the provider is finished. The finally block clears the guard even when
         * building ShowElements throws.
         */
        int render() throws PurseException
        {
            int color = R.color.grey;
            int msg = R.string.msg_show_card;
            boolean aborted = isBusy();
            Activity activity = UtilRoot.getCurrentActivity();
            if ( !rendering && isFragmentAttached() )
            {
                rendering = true;
                try
                {
                // The adapter is checked again first, because checkNfcState may set status 111 or
                // 112, and every branch below reads that status.
                boolean nfcOk = checkNfcState( activity );
                if ( !nfcOk ) isScanReady( uiFragment );
                if ( -1 != statusCode && !finished )
                {
                    PaymentScreen host = (PaymentScreen) activity;
                    Intent intent = activity.getIntent();
                    // The flag bits are cleared from the activity intent and its action is set
                    // back to view, so the same intent is not taken for a new flagged tag later.
                    intentFlagged = false;
                    ( intent != null ? intent.setFlags( intent.getFlags() & ~0x400004 ) : intent ).setAction( Intent.ACTION_VIEW );
                    activity.setIntent( intent );
                    ShowElements showElements = new ShowElements( (ViewGroup) getFragmentView() );
                    if ( buttonBar != null )
                    {
                        View finishButton = buttonBar.findViewById( R.id.button );
                        if ( finishButton != null ) finishButton.setVisibility( View.GONE );
                    }
                    showStatus( showElements, host.createOptionListener() );
                    if ( anchorView.getVisibility() == View.VISIBLE )
                    {
                        getDisplayState();
                        host.onShow( this, needsRefresh );
                    }
                    int displayCode = getDisplayState();
                    if ( showElements.processLogo != null )
                    {
                        showElements.processLogo.setVisibility( View.VISIBLE );
                    }
                    int scanStatus = getBleState();
                    needsRefresh = false;
                    boolean cardError;
                    int progressVisibility;
                    int extraVisibility;
                    // Chooses the bar color, message, progress and extra-panel visibility, and
                    // whether there is a card error. A BLE flow gives green and the hint. A read
                    // in progress gives yellow with progress shown. An NFC adapter that is off
                    // gives yellow. A card state gives red, or yellow when it has no label. A
                    // failure gives red. Everything else stays grey.
                    states:
                    {
                        if ( bleFlow == null )
                        {
                            if ( aborted )
                            {
                                if ( buttonBar != null )
                                {
                                    View finishButton = buttonBar.findViewById( R.id.button );
                                    if ( finishButton != null ) finishButton.setVisibility( View.GONE );
                                }
                                needsRefresh = false;
                                if ( showElements.processLogo != null )
                                {
                                    showElements.processLogo.setVisibility( View.INVISIBLE );
                                }
                                color = R.color.yellow;
                                // The extra panel shows during a read only for display code 13
                                // with a reachable card.
                                extraVisibility = 13 == displayCode && isCardPresent( nfcOk ) ? View.VISIBLE : View.GONE;
                                msg = mapCode( displayCode );
                                progressVisibility = View.VISIBLE;
                                cardError = false;
                            }
                            else
                            {
                                Boolean nfcEnabled = NfcSupport.isNfcAdapterEnabled();
                                if ( nfcEnabled != null && !nfcEnabled )
                                {
                                    int showCard = R.string.msg_show_card;
                                    msg = getNfcOffMessage( msg );
                                    // The off-adapter branch is left only when the message is
                                    // still show-card and the BLE status is between 0 and 210,
                                    // outside 111 to 119. For example, scan status 0 falls through
                                    // to the card checks, while 215 stops here in yellow.
                                    if ( showCard != msg || scanStatus > 210 || scanStatus < 0 || 110 < scanStatus && 120 > scanStatus )
                                    {
                                        if ( buttonBar != null )
                                        {
                                            View finishButton = buttonBar.findViewById( R.id.button );
                                            if ( finishButton != null ) finishButton.setVisibility( View.GONE );
                                        }
                                        needsRefresh = false;
                                        color = R.color.yellow;
                                        if ( msg == R.string.action_label_ble_scan )
                                        {
                                            progressVisibility = View.GONE;
                                            cardError = false;
                                            extraVisibility = View.VISIBLE;
                                            break states;
                                        }
                                        progressVisibility = View.GONE;
                                        extraVisibility = View.GONE;
                                        cardError = false;
                                        break states;
                                    }
                                }
                                cardError = hasCardState();
                                if ( !cardError )
                                {
                                    cardError |= hasFailure();
                                    if ( cardError )
                                    {
                                        if ( buttonBar != null )
                                        {
                                            View finishButton = buttonBar.findViewById( R.id.button );
                                            if ( finishButton != null ) finishButton.setVisibility( View.GONE );
                                        }
                                        color = R.color.red;
                                        if ( !isCardPresent( nfcOk ) )
                                        {
                                            extraVisibility = View.GONE;
                                            progressVisibility = View.GONE;
                                        }
                                        else
                                        {
                                            extraVisibility = View.VISIBLE;
                                            progressVisibility = View.GONE;
                                        }
                                    }
                                    else
                                    {
                                        extraVisibility = isCardPresent( nfcOk ) ? View.VISIBLE : View.GONE;
                                        // A retry is offered only without a BLE flow, with a
                                        // reachable card and when the subclass allows it.
                                        needsRefresh |= bleFlow == null && isCardPresent( nfcOk ) && allowRetry();
                                        progressVisibility = View.GONE;
                                    }
                                }
                                else
                                {
                                    needsRefresh = false;
                                    if ( isButtonEnabled() ) showActionButton( false );
                                    if ( 216 == scanStatus )
                                    {
                                        msg = R.string.action_label_ble_scan;
                                    }
                                    else if ( 112 == getCardState() )
                                    {
                                        msg = R.string.msg_nfca_no_reader;
                                    }
                                    else
                                    {
                                        msg = getLabelFor( getCardState() );
                                    }
                                    // A card state that has a label paints the bar red. A card
                                    // state whose label is 0 paints it yellow.
                                    if ( msg != 0 ) color = R.color.red;
                                    else color = R.color.yellow;
                                    extraVisibility = View.GONE;
                                    progressVisibility = View.GONE;
                                }
                            }
                        }
                        else
                        {
                            needsRefresh = false;
                            if ( isButtonEnabled() ) showActionButton( false );
                            color = R.color.green;
                            msg = getHintRes();
                            progressVisibility = View.GONE;
                            extraVisibility = View.GONE;
                            cardError = false;
                        }
                    }
                    View contentSections = showElements.normalPanel.findViewById( R.id.item );
                    if ( contentSections != null ) contentSections.setVisibility( View.GONE );
                    boolean showCard;
                    boolean renderCardNeeded;
                    if ( msg != 0 )
                    {
                        int textRes;
                        if ( R.string.msg_show_card == msg )
                        {
                            // The show-card message is replaced by the no-reader text when the
                            // card state is 112 or the display code is 211.
                            textRes = 112 != getCardState() && 211 != displayCode ? getLabelRes() : R.string.msg_nfca_no_reader;
                        }
                        else
                        {
                            textRes = msg;
                        }
                        Spanned title = HexCodec.fromHtml( resources.getString( textRes ) );
                        View labelRef = buttonBar.findViewById( R.id.label );
                        ( (TextView) labelRef ).setText( title );
                        ViewGroup m = (ViewGroup) labelRef.getParent();
                        int index = m.indexOfChild( labelRef );
                        View hintView = m.getChildCount() > index + 1 ? m.getChildAt( index + 1 ) : null;
                        if ( hintView != null )
                        {
                            // The hint line shows only when amountText falls in the bank-card
                            // range.
                            if ( isBankCard() )
                            {
                                hintView.setVisibility( View.VISIBLE );
                                ( (TextView) hintView ).setText( "Example-Bankpass" );
                            }
                            else hintView.setVisibility( View.GONE );
                        }
                        if ( connection != null )
                        {
                            int bleState = getBleState();
                            // The show-card view needs a session, a BLE state of 0 or from 211 to
                            // 218, and the show-card message.
                            showCard = ( bleState == 0 || 210 < bleState && 219 > bleState ) && R.string.msg_show_card == msg;
                        }
                        else showCard = false;
                        // BLE scanning, or an unfinished BLE connection while the adapter status
                        // is in the 111–119 range, shows a progress message in place of the card.
                        if ( !showCard && ( R.string.action_label_ble_scan == msg || getBleState() != 0 && bleFlow == null && ( getCardState() == 0 || getStatus() == getCardState() ) && 110 < getStatus() && 120 > getStatus() ) )
                        {
                            Spanned connecting = 218 == getBleState() ? HexCodec.fromHtml( resources.getString( R.string.progress_ble_connecting ) ) : null;
                            // The progress title is used only when no retry is pending and neither
                            // scan nor connect is underway. Otherwise the alternate title is used.
                            int messageRef = !needsRefresh && R.string.action_label_ble_scan != msg && 218 != scanStatus && 111 != scanStatus ? R.string.action_label_progress : alternateMessage;
                            Spanned progress = scanFragment != null && isDeviceListEmpty() && 216 == getBleState() ? HexCodec.fromHtml( resources.getString( R.string.progress_ble_scanning ) ) : connecting;
                            showMessage( messageRef, (ViewGroup) showElements.normalPanel.findViewById( R.id.message ), progress, progress, null, null );
                            renderCardNeeded = false;
                        }
                        else renderCardNeeded = true;
                    }
                    else
                    {
                        ( (TextView) buttonBar.findViewById( R.id.label ) ).setText( "" );
                        showCard = false;
                        renderCardNeeded = true;
                    }
                    shouldRefresh();
                    if ( anchorView.getVisibility() == View.VISIBLE )
                    {
                        getDisplayState();
                        host.onShow( this, needsRefresh );
                    }
                    // bindElements decides the final retry request. host.onShow above has already
                    // received the earlier value.
                    needsRefresh = bindElements( showElements, displayCode );
                    if ( renderCardNeeded )
                    {
                        // renderCard is forced while a read runs, so it shows the header text as
                        // details.
                        renderCard( aborted, msg, showElements.normalPanel, showElements.container.findViewById( R.id.customPanel ) );
                    }
                    firstRun = false;
                    showElements.container.findViewById( R.id.progressBar ).setVisibility( progressVisibility );
                    int icon = R.drawable.ic_apply_card_nfc;
                    if ( showCard )
                    {
                        boolean write;
                        // A running read asks whether the card can be read. An idle provider asks
                        // whether it can be written.
                        if ( isBusy() ) write = connection.canRead();
                        else write = connection.canWrite();
                        int resId = getMessageRes( nfcOk || connection.checkFlag( 2 ), write );
                        Spanned replacementText = resId == 0 ? null : HexCodec.fromHtml( resources.getString( resId ) );
                        // The details icon is offered only on a grey bar that has a saved read to
                        // restore.
                        if ( replacementText != null && ( R.color.grey == color && hasPendingData() ) )
                        {
                            showActionButton( true );
                        }
                        showElements.setIcon( msg, icon, R.string.action_label_ble_scan, R.drawable.ic_connect_seco );
                        if ( showElements.animatedBg != null )
                        {
                            showElements.animatedBg.setVisibility( View.VISIBLE );
                            startBlinking( showElements.animatedBg, showElements.animatedBg, showElements.animatedBg );
                        }
                        Spanned extra = getHint() == null ? null : HexCodec.fromHtml( getHint() );
                        Spanned error = getRemedy() == null ? null : HexCodec.fromHtml( getRemedy() );
                        // The defaultMessage title makes showMessage add the action button with
                        // the replacement text.
                        showMessage( !shouldShow( write ) && !cardError ? defaultMessage : alternateMessage, (ViewGroup) showElements.normalPanel.findViewById( R.id.message ), null, replacementText, extra, error );
                    }
                    else
                    {
                        int errorCode = getCardState();
                        // Only non-green states with card state 0, 111 or 112 get their icon set
                        // here.
                        if ( R.color.green != color && ( errorCode == 0 || 111 == errorCode || 112 == errorCode ) )
                        {
                            showElements.setIcon( msg, icon, R.string.action_label_ble_scan, R.drawable.ic_connect_seco );
                        }
                        if ( showElements.animatedBg != null )
                        {
                            // The background blinks when no display code is due and there is a
                            // result, a BLE scan (216), or a running read with code 13. Blinking
                            // also makes the extra panel visible.
                            if ( getDisplayCode() == null && ( hasResult() || 216 == displayCode || aborted && 13 == displayCode ) )
                            {
                                showElements.animatedBg.setVisibility( View.VISIBLE );
                                startBlinking( showElements.animatedBg, showElements.animatedBg, showElements.animatedBg );
                                extraVisibility = View.VISIBLE;
                            }
                            else
                            {
                                showElements.animatedBg.clearAnimation();
                                showElements.animatedBg.setVisibility( View.INVISIBLE );
                            }
                        }
                    }
                    if ( showElements.extraPanel != null ) showElements.extraPanel.setVisibility( extraVisibility );
                    showElements.background.setColor( resources.getColor( color ) );
                    rendering = false;
                    // A display code means the read is over, so the tag session is closed.
                    if ( connection != null && getDisplayCode() != null )
                    {
                        connection.close();
                    }
                    return getDisplayState();
                }
                // Reached when rendering is held back by the pending-render marker or by a
                // finished provider.
                rendering = false;
                return getDisplayState();
                }
                finally
                {
                    rendering = false;
                }
            }
            return getDisplayState();
        }

        /**
         * True while saveState holds a read that restoreFromState can bring back.
         */
        boolean hasPendingData()
        {
            return savedState != null;
        }

        boolean isButtonEnabled()
        {
            return true;
        }

        protected void resetUtil()
        {
            UtilRoot.hideMessageOverlay();
        }

        /**
         * Disconnects first, so onStop runs on a provider with no live connection.
         */
        final void shutdown()
        {
            disconnect();
            onStop();
        }

        /**
         * Without a saved state, nothing changes. Otherwise every field saveState wrote is put
         * back, status included.
         */
        void restoreFromState()
        {
            if ( savedState == null ) return;
            status = savedState.status;
            // A copy of the saved list becomes apdus, so a later reset() leaves the saved
            // records intact for another restore.
            apdus = new ArrayList<>( savedState.apdus );
            recordIndex = savedState.recordIndex;
            subtitle = savedState.subtitle;
            amountText = savedState.amountText;
            cachedFlag = savedState.cachedFlag;
            cardData = savedState.cardData;
        }

        /**
         * Copy of one read, as written by saveState and read by restoreFromState.
         */
        static class SavedState
        {
            int status;

            List<ApduRecord> apdus;

            String subtitle;

            int recordIndex;

            String amountText;

            Boolean cachedFlag;

            CardData cardData;
        }

        /**
         * The layout must nest R.id.body three levels below the outer group. The button bar
         * background must be a LayerDrawable with a GradientDrawable at R.id.animated_bg. Building
         * this also assigns the provider's buttonBar.
         */
        final class ShowElements
        {
            ViewGroup container;
            ViewGroup outerGroup;
            View extraPanel;
            ViewGroup normalPanel;
            View applyIconGroup;
            View processLogo;
            ImageView applyIcon;
            TextView textLabel;
            GradientDrawable background;
            ImageView extraIcon;
            View animatedBg;

            ShowElements( ViewGroup content ) throws PurseException
            {
                if ( content == null )
                    throw new PurseException( "ShowElems has no container" );

                container = content;
                // Three steps up from R.id.body is the outer group, which is why the layout needs
                // that depth.
                outerGroup = (ViewGroup) container.findViewById( R.id.body ).getParent().getParent().getParent();
                extraPanel = container.findViewById( R.id.content_extra );
                normalPanel = (ViewGroup) container.findViewById( R.id.content_normal );
                buttonBar = (ViewGroup) container.findViewById( R.id.pane_cardbar );
                applyIconGroup = buttonBar.findViewById( R.id.img_apply_icon );
                View child;
                int id;
                // Sorts the children of the icon group by id into the logo, the apply icon and the
                // text label. Children with other ids are ignored.
                for ( int j = 0; j < ( (ViewGroup) applyIconGroup ).getChildCount(); j++ )
                {
                    child = ( (ViewGroup) applyIconGroup ).getChildAt( j );
                    id = child.getId();
                    if ( R.id.img_process_logo == id ) processLogo = child;
                    else if ( R.id.img_apply_icon == id ) applyIcon = (ImageView) child;
                    else if ( R.id.text == id ) textLabel = (TextView) child;
                }
                background = (GradientDrawable) ( (LayerDrawable) buttonBar.getBackground() ).findDrawableByLayerId( R.id.animated_bg );
                // The progress bar starts out invisible on every build. render then sets its final
                // visibility.
                container.findViewById( R.id.progressBar ).setVisibility( View.INVISIBLE );
                extraIcon = (ImageView) extraPanel.findViewById( R.id.img_apply_icon );
                // The blinking background starts cleared and invisible. render decides whether it
                // blinks.
                if ( extraPanel != null ) animatedBg = extraPanel.findViewById( R.id.animated_bg );
                if ( animatedBg != null )
                {
                    animatedBg.clearAnimation();
                    animatedBg.setVisibility( View.INVISIBLE );
                }
            }

            /**
             * Uses the focus icon only when it is non-zero, a blinking background exists and the
             * current id matches. render passes its message and the BLE-scan label, so the scan
             * message gets the connect icon and every other message gets the NFC icon.
             */
            final void setIcon( int currentViewId, int normalIconRes, int focusIc, int focusIconRes )
            {
                if ( focusIconRes != 0 && animatedBg != null && focusIc == currentViewId )
                {
                    extraIcon.setImageResource( focusIconRes );
                    return;
                }
                extraIcon.setImageResource( normalIconRes );
            }
        }

        /**
         * Every method only calls the ApduParser version. Because the overrides are declared here,
         * as protected members of a class in this package, ProviderBase can call them through
         * apduParser. The keys are exposed again under shorter names.
         */
        static final class ProtocolBridge extends ApduParser
        {
            protected static final String stateKey = ApduParser.STATE_KEY;
            protected static final String nameKey = ApduParser.NAME_KEY;
            protected static final String dataKey = ApduParser.DATA_KEY;
            protected static final String infoKey = ApduParser.INFO_KEY;
            protected static final String extraKey = ApduParser.EXTRA_KEY;

            protected ProtocolBridge()
            {
            }

            @Override
            protected final int parseRecords( int fileLength, ResponseSequence[] sequences, List<ApduRecord> result )
            {
                return super.parseRecords( fileLength, sequences, result );
            }

            @Override
            protected final ResponseSequence createSequence( int requestType, ApduResponse[] data )
            {
                return super.createSequence( requestType, data );
            }

            @Override
            protected final ApduResponse createResponse( int tag, byte[] data )
            {
                return super.createResponse( tag, data );
            }

            @Override
            protected final CardData buildProfile( String key, String value )
            {
                return super.buildProfile( key, value );
            }

            @Override
            protected final byte[] encodeRecord( ApduRecord record ) throws PurseException
            {
                return super.encodeRecord( record );
            }

            @Override
            protected final byte[] getData( ApduResponse file )
            {
                return super.getData( file );
            }

            @Override
            protected final ApduResponse[] getResponses( ResponseSequence sequence )
            {
                return super.getResponses( sequence );
            }

            @Override
            protected final int lengthOfRecord( ApduRecord record )
            {
                return super.lengthOfRecord( record );
            }

            @Override
            protected final int getStatusWord( ApduResponse file )
            {
                return super.getStatusWord( file );
            }

            @Override
            protected final int tagOfRecord( ApduRecord record )
            {
                return super.tagOfRecord( record );
            }

            @Override
            protected final int sizeOfRecord( ApduRecord record )
            {
                return super.sizeOfRecord( record );
            }

            @Override
            protected final String nameOfRecord( ApduRecord record )
            {
                return super.nameOfRecord( record );
            }

            @Override
            protected final byte[] readRecordBytes( ApduRecord record ) throws PurseException
            {
                return super.readRecordBytes( record );
            }
        }
    }

    /**
     * Broadcast receiver that remembers the last adapter state. Its subclasses call
     * onStateChanged, which redraws only on a real change.
     */
    protected abstract static class StateReceiver extends BroadcastReceiver
    {
        private boolean lastState;

        private boolean registered = false;

        private String name;

        public StateReceiver( String name )
        {
            this.name = name;
        }

        /**
         * The state given here becomes the baseline for change checks. An action that starts with
         * the package name is registered once on the application context. Any other action is
         * registered on the activity each time, and onStop and onDetach2 unregister it there.
         */
        final void register( Activity activity, boolean state, IntentFilter filter )
        {
            this.lastState = state;
            // app-internal actions are registered once on the application context
            if ( filter.getAction( 0 ).startsWith( activity.getPackageName() ) )
            {
                if ( !registered )
                {
                    registered = true;
                    activity.getApplicationContext().registerReceiver( this, filter );
                }
            }
            else
            {
                activity.registerReceiver( this, filter );
            }
        }

        /**
         * An unchanged state is ignored. A changed state is stored and the provider is redrawn.
         */
        final void onStateChanged( ProviderBase provider, boolean state )
        {
            if ( state != this.lastState )
            {
                this.lastState = state;
                provider.showUi();
            }
        }
    }

    /**
     * Supplies the commands that ApduReceiver.exchangeCommands sends during processIntent.
     */
    protected abstract static class RecordSource
    {
        ResponseSequence[] sequences = null;

        /**
         * getSequenceCount runs from the base constructor before subclass fields are set, so its
         * result must not depend on subclass instance fields.
         */
        RecordSource()
        {
            sequences = new ResponseSequence[getSequenceCount()];
        }

        /**
         * Passes an extra parameter to the current session, where Integer.MIN_VALUE means none. A
         * session must already be open when this constructor runs.
         */
        RecordSource( int extraParam )
        {
            NfcTagSession session = NfcTagSession.current();
            sequences = new ResponseSequence[getSequenceCount()];
            session.hasExtraParam = extraParam != Integer.MIN_VALUE;
            session.extraParam = extraParam;
        }

        abstract int getSequenceCount();

        abstract short[] getFileIds( int index );

        abstract int getRequestType();

        abstract byte[][] getCommands( int index );
    }

    /**
     * Process-wide map from tag to provider. start adds entries, onStop removes them, and the
     * reader callback goes through them to update other providers.
     */
    protected static final class ProviderRegistry
    {
        /**
         * True while the reader callback is updating every other provider. update checks it before
         * resetting a parent.
         */
        static boolean notifying;

        private static ProviderRegistry instance;

        Hashtable<String, ProviderBase> providers = new Hashtable<>();

        private ProviderRegistry()
        {
        }

        /**
         * Creates the single registry on first use and returns the same one afterwards.
         */
        static ProviderRegistry getInstance()
        {
            if ( instance == null )
                instance = new ProviderRegistry();
            return instance;
        }
    }
}
