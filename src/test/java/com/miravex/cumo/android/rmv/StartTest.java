package com.miravex.cumo.android.rmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.database.Ticket;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactoryRegistry;
import app.net.ApiManager;
import app.res.ViewIdResources;
import app.support.BackendType;

import com.miravex.cumo.android.rmv.custom.RMVWebFragment;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.CordovaFragment;
import com.miravex.cumo.basislib.ticketview.TicketActivityFragment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityLoadsTheStartPageWithTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        CordovaFragment cordova = (CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment");
        WebView webView = (WebView) cordova.webView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(cordova.isVisible());
        assertEquals(activity.getString(R.string.menu_networkmaps), ((Button) activity.findViewById(R.id.menu_networkmaps)).getText().toString());
    }

    @Test
    public void theMapPageHandsItsStopToTheCordovaPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_map).performClick();
        ShadowLooper.idleMainLooper();

        RMVWebFragment page = (RMVWebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
        assertTrue(page.isVisible());
        assertEquals(ApiManager.instance.getUrl(BackendType.SURROUNDINGS), shadowOf(page.webView).getLastLoadedUrl());
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "rmvapp://app/function.do?getStation&name=Frankfurt Hauptwache&evaid=3000010&dest=1");

        CordovaFragment cordova = (CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment");
        assertTrue(shadowOf((WebView) cordova.webView.getView()).getLastLoadedUrl()
                .startsWith("javascript:setDestinationToService('3000010','Frankfurt Hauptwache'"));
    }

    @Test
    public void theSplashGoesAfterItsTimeoutEvenWhenItsActivityIsStoppedOrGone() {
        ActivityController<MainActivity> stopped = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> destroyed = Robolectric.buildActivity(MainActivity.class).setup();
        for (ActivityController<MainActivity> controller : Arrays.asList(stopped, destroyed)) {
            Bundle args = new Bundle();
            args.putLong("TIMEOUT", 1000);
            FragmentFactoryRegistry.getInstance().getFactory(FragmentFactoryRegistry.SPLASH_FRAGMENT_ID).createFragment("splash", args)
                    .show(controller.get().getSupportFragmentManager(), "splash");
            ShadowLooper.idleMainLooper();
        }
        stopped.pause().stop();
        destroyed.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(stopped.get().getSupportFragmentManager().findFragmentByTag("splash"));
    }

    @Test
    public void frameActivityShowsTheScreenAndHandsBackItsResult() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Ticket ticket = new Ticket();
        ticket.data.put("TI", "3000000001");
        Bundle extras = new Bundle();
        extras.putSerializable("DATA", ticket);
        FragmentFrameActivity.start(caller, extras, 2001, FragmentFactoryRegistry.TICKET_ACTIVITY_ID);

        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        FragmentFrameActivity frame = Robolectric.buildActivity(FragmentFrameActivity.class, started.intent).setup().get();
        assertEquals("3000000001", ((TicketActivityFragment) frame.fragment).ticketData.getTicketId());
        assertNotNull(frame.findViewById(ViewIdResources.container));

        frame.onBackPressed();
        assertTrue(frame.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(frame).getResultCode());
        assertNotNull(shadowOf(frame).getResultIntent());
    }

    @Test
    public void askDialogShowsItsMessageAndAnswersItsButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] answered = {false};
        DialogHelper.getInstance().showAskDialog(activity, "Delete this map?", "Yes", "No",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answered[0] = true;
                    }
                }, null);
        ShadowLooper.idleMainLooper();

        View dialog = activity.getSupportFragmentManager().findFragmentByTag("askUser").getView();
        assertNotNull(dialog);
        assertEquals("Delete this map?", ((TextView) dialog.findViewById(ViewIdResources.message_text)).getText().toString());
        dialog.findViewById(ViewIdResources.yesButton).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(answered[0]);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("askUser"));
    }
}
