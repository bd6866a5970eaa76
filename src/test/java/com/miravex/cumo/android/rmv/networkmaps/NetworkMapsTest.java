package com.miravex.cumo.android.rmv.networkmaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.database.AppSession;
import app.res.ViewIdResources;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.networkmaps.NetworkMapFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The side menu's network maps: the catalogue of filelist.plist, downloads from the stand-in server
 * and the map screen (55).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMapsTest {
    private StandInServer server;
    private MainActivity main;
    private RMVNetworkMapListFragment list;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        AppSession.instance.applyTestServerConfig(server.urls());
        openList();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The menu's network maps page of a new main screen, once the thumbnails are in. */
    private void openList() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_networkmaps).performClick();
        ShadowLooper.idleMainLooper();
        list = (RMVNetworkMapListFragment) main.getSupportFragmentManager().findFragmentByTag("networkmaps_fragment");
        for (int i = 0; i < 200 && list.mapStorage.downloader.worker != null; i++) {
            Thread.sleep(20);
        }
    }

    private File downloaded(String name) {
        return new File(new File(main.getFilesDir(), "downloads"), name);
    }

    /** The rows' texts: folder names, or map name, status, description and validity. */
    private String rows() {
        ListView view = list.listView;
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            for (int id : new int[] {R.id.TextView01, R.id.NameTextView, R.id.StatusTextView, R.id.DescTextView, R.id.ValidTextView}) {
                TextView text = (TextView) row.findViewById(id);
                if (text != null) {
                    texts.append(text.getText()).append(id == R.id.ValidTextView || id == R.id.TextView01 ? "|" : "; ");
                }
            }
        }
        return texts.toString();
    }

    /** Answers the ask dialog: its text. */
    private String answerYes() {
        ShadowLooper.idleMainLooper();
        View ask = main.getSupportFragmentManager().findFragmentByTag("askUser").getView();
        String text = ((TextView) ask.findViewById(ViewIdResources.message_text)).getText().toString();
        ask.findViewById(ViewIdResources.yesButton).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** Waits until the download dialog has closed. */
    private void downloadEnds() throws InterruptedException {
        for (int i = 0; i < 200 && main.getSupportFragmentManager().findFragmentByTag("DownloadFileProgress") != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DownloadFileProgress"));
    }

    private static final String PLAN = "Rapid transit map; Not downloaded (1 MB); Suburban, underground and regional trains; Valid from 1.1.2024|";

    @Test
    public void theMenuShowsTheCataloguesFolders() {
        assertTrue(list.isVisible());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("cordova_fragment").isHidden());
        assertEquals("Network maps|", rows());

        list.listView.performItemClick(null, 0, 0);
        assertEquals("Fares|" + PLAN, rows());
        list.listView.performItemClick(null, 0, 0);
        assertEquals("Fare zones; Not downloaded (1 MB); Fare areas and zones; Valid from 1.1.2024|", rows());
        main.onBackPressed();
        assertEquals("Fares|" + PLAN, rows());
    }

    @Test
    public void aMapDownloadsWholeOpensZoomableAndIsDeleted() throws Exception {
        list.listView.performItemClick(null, 0, 0);
        list.listView.performItemClick(null, 1, 0);
        assertEquals("Download the network map Suburban, underground and regional trains (1 MB)?", answerYes());
        downloadEnds();
        assertArrayEquals(Files.readAllBytes(server.store.mapFile("schnellbahnplan_map.png").toPath()),
                Files.readAllBytes(downloaded("schnellbahnplan_map.png").toPath()));
        assertEquals("Fares|" + PLAN.replace("Not downloaded (1 MB)", "Downloaded"), rows());

        // the downloaded map opens in the map screen
        FragmentFrameActivity frame = Robolectric.buildActivity(FragmentFrameActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        NetworkMapFragment map = (NetworkMapFragment) frame.fragment;
        assertEquals(480, map.bitmap.getWidth());
        assertNotNull(map.imageView.getDrawable());
        assertEquals("Suburban, underground and regional trains", map.fileInfoView.getText().toString());

        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, 1, 0);
        assertEquals("Delete the network map Suburban, underground and regional trains (1 MB)?", answerYes());
        assertFalse(downloaded("schnellbahnplan_map.png").exists());
        assertEquals("Fares|" + PLAN, rows());
    }

    @Test
    public void aNewerVersionIsOfferedAndFetched() throws Exception {
        list.listView.performItemClick(null, 0, 0);
        list.listView.performItemClick(null, 1, 0);
        answerYes();
        downloadEnds();

        // a newer catalogue, as the sync stores it, and the app started again
        String catalogue = new String(Files.readAllBytes(new File("src/main/assets/filelist.plist").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(main.getFilesDir(), "filelist.plist").toPath(),
                catalogue.replaceFirst("<integer>1</integer>(\\s*<key>filename</key>)", "<integer>2</integer>$1").getBytes(StandardCharsets.UTF_8));
        AppSession.instance.fileList = null;
        openList();
        list.listView.performItemClick(null, 0, 0);
        assertEquals("Fares|" + PLAN.replace("Not downloaded", "Update available"), rows());

        list.headerView.performClick();
        assertEquals(main.getString(R.string.networkmaps_ask_update_all), answerYes());
        downloadEnds();
        assertEquals(2, Collections.frequency(server.log, "GET /gateway/maps/schnellbahnplan_map.png"));
        assertEquals("Fares|" + PLAN.replace("Not downloaded (1 MB)", "Downloaded"), rows());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("alert"));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        list.listView.performItemClick(null, 0, 0);
        synchronized (server.store) {
            // the server sends nothing while the test holds its store
            list.listView.performItemClick(null, 1, 0);
            answerYes();
            main.getSupportFragmentManager().findFragmentByTag("DownloadFileProgress").getView()
                    .findViewById(ViewIdResources.CancelButton).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DownloadFileProgress"));
        // the download thread ends once the server sends
        File downloads = downloaded("");
        for (int i = 0; i < 200 && Arrays.toString(downloads.list()).contains("schnellbahnplan_map"); i++) {
            Thread.sleep(20);
        }
        assertFalse(Arrays.toString(downloads.list()).contains("schnellbahnplan_map"));
        assertEquals("Fares|" + PLAN, rows());
    }
}
