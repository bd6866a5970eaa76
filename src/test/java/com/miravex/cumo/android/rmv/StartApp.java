package com.miravex.cumo.android.rmv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import app.database.AppSession;

import com.miravex.cumo.basislib.fragments.CordovaFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start (README): not a test. Starts the stand-in server, points the app at it through its own
 * test-server setting, launches MainActivity as Android does, prints the screen's visible texts and
 * writes target/start.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/standin/data"));
        try {
            AppSession.instance.applyTestServerConfig(server.urls());
            System.out.println("Stand-in server: " + server.urls());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CordovaFragment cordova = (CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment");
            System.out.println("Cordova page: " + Shadows.shadowOf((WebView) cordova.webView.getView()).getLastLoadedUrl());
            View root = activity.getWindow().getDecorView();
            layout(root);
            // The web page is not rendered here; the side menu is opened so that the screen shows it.
            activity.drawer.openDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper();
            layout(root);
            System.out.println("Screen texts:");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
