package com.miravex.cumo.android.rmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.navigation.DialogHelper;
import app.res.ViewIdResources;

import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.fragments.CordovaFragment;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    public void frameActivityShowsTheScreenAndHandsBackItsResult() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        StationSelectorDto request = new StationSelectorDto();
        request.setRequestType(StationSelectorDto.RequestType.REQUEST_START);
        Bundle extras = new Bundle();
        extras.putSerializable("DATA", request);
        FragmentFrameActivity.start(caller, extras, 2000, 51);

        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2000, started.requestCode);
        FragmentFrameActivity frame = Robolectric.buildActivity(FragmentFrameActivity.class, started.intent).setup().get();
        frame.findViewById(ViewIdResources.OkButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(frame).getResultCode());
        StationSelectorDto result = (StationSelectorDto) shadowOf(frame).getResultIntent().getSerializableExtra("DATA");
        assertEquals(AbstractDto.ResponseStatus.OK, result.getResponseStatus());
        assertEquals("Frankfurt (Main) Hbf", result.getName());
        assertTrue(frame.isFinishing());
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
