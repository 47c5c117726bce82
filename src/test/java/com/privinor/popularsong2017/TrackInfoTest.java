/*
 * Checks the track-info dialog that the context menu opens. For the live station, a progress
 * dialog shows first, then an info dialog with the numbers from /7.html, the title and the
 * description, and that dialog keeps its text and scroll position across a recreation. For the
 * asset and a remote episode, the dialog shows tags read through MediaMetadataRetriever. rules
 * also exercises RemoteInfoTask.parse directly, a station that can't be reached, and a cancel
 * while the task waits. Each step is followed by idle, so the task's posted result has landed
 * before the assertions run.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new instance for each test, so this field gives each test a fresh host, with
     * binders registered and AsyncTasks run inline before the activity exists.
     */
    private final ServiceHost host = new ServiceHost();

    private ActivityController<Audio167247> open() throws Exception {
        MediaServer.ensureRunning();
        ActivityController<Audio167247> controller = Robolectric.buildActivity(Audio167247.class).setup();
        this.host.idle();
        return controller;
    }

    /** Context item 6 on the track at this position, as the track's menu sends it. */
    private static Dialog trackInfo(Audio167247 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // When the task's result is still queued on the main looper, this returns the progress
        // dialog, and otherwise the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when the dialog hides it. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // null stands for a hidden section, which is what assertNull checks; an id the dialog
        // lacks would throw here.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void streamInfo() throws Exception {
        ActivityController<Audio167247> controller = this.open();
        // Reading one byte keeps this connection counted as a listener, so /7.html reports 1
        // current and 1 unique listener; it is closed only after the info has been fetched.
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        listener.read();

        Dialog progress = trackInfo(controller.get(), 1);
        // The task runs inline, but its result is posted to the main looper, so until idle only
        // the progress dialog shows.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        this.host.idle();
        listener.close();

        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        String title = text(info, R.id.title_text);
        // \w+ accepts either song, because which one plays depends on how long the server has run,
        // switching every 180 seconds.
        assertTrue(title, title.matches("Stand-in radio\\s+Stand-in Band - \\w+ Tune"));
        String station = text(info, R.id.shoutcast_text);
        // The peak is left open because earlier tests in the same process may have connected
        // listeners; 32 and 128 are the server's MAX_LISTENERS and BITRATE.
        assertTrue(station, station.startsWith("The station is online\nListeners: 1 (1 unique)\nPeak listeners: "));
        assertTrue(station, station.endsWith("\nMaximum listeners: 32\nBitrate: 128 kbps"));
        assertEquals("A live stream from the stand-in station", text(info, R.id.description_text));

        // The dialog, its text and its scroll position survive a recreation.
        info.findViewById(R.id.scrollview).scrollTo(0, 30);
        // The dialog is looked up again after idle, because recreation replaces the activity and
        // its dialog.
        controller.recreate();
        this.host.idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(station, text(info, R.id.shoutcast_text));
        assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void assetInfo() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the metadata added under that
        // key is returned for whatever descriptor the asset opens with; this must happen before
        // open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        // 705600 / 1000 = 705.6, and the dialog is expected to show 705, so the fraction is
        // dropped.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        ActivityController<Audio167247> controller = this.open();

        trackInfo(controller.get(), 0);
        this.host.idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Placeholder tune\n\nTone in A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
        assertEquals("A short tone that ships with the app", text(info, R.id.description_text));
    }

    @Test
    public void rules() throws Exception {
        // /7.html: seven fields, the title may hold commas; anything else is no metadata.
        TrackMetadata station = RemoteInfoTask.parse("<HTML><BODY>3,1,5,32,2,64,Band, the - Song</BODY></HTML>");
        assertEquals(3, station.currentListeners);
        assertEquals(1, station.status);
        assertEquals(5, station.peakListeners);
        assertEquals(32, station.maxListeners);
        assertEquals(2, station.uniqueListeners);
        assertEquals(64, station.bitrate);
        assertEquals("Band, the - Song", station.getStreamTitle());
        // Not found, a non-numeric field such as the x here, and a body without the HTML wrapper
        // all return the very same empty instance.
        assertSame(TrackMetadata.empty(), RemoteInfoTask.parse("<html><body>Not found</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoTask.parse("<html><body>3,1,5,32,x,64,Song</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoTask.parse("3,1,5,32,2,64,Song"));

        // A remote file's tags are read by its URL.
        String episode = "http://localhost:8765/episodes/2.mp3";
        // The key is built from the URL with empty headers, which matches how the retriever looks
        // up a source set by URL alone.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(episode, new HashMap<String, String>()),
                                                 MediaMetadataRetriever.METADATA_KEY_TITLE, "Second episode tag");
        ActivityController<Audio167247> controller = this.open();
        // The playlist is read by reflection so that the station's URI can be pointed elsewhere.
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        trackInfo(controller.get(), 2);
        this.host.idle();
        assertEquals("Episode 2\n\nSecond episode tag", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // A station that can't be reached: the title and the description only.
        playlist.getItem(1).uri = "http://localhost:1/stream";
        trackInfo(controller.get(), 1);
        this.host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Stand-in radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the stand-in station", text(info, R.id.description_text));
        info.cancel();

        // Cancelling the progress dialog cancels the task still at work: no info dialog follows.
        List<Runnable> working = new ArrayList<>();
        // The task's work is queued instead of run inline, so the cancel below happens before it
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(working::add);
        Dialog progress = trackInfo(controller.get(), 2);
        progress.cancel();
        this.host.idle();
        // The queued work runs after the cancel, and the second idle delivers anything it posted;
        // the progress dialog staying the latest one shows that no info dialog followed.
        working.forEach(Runnable::run);
        this.host.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(controller.get().showingTrackInfo);
    }
}
