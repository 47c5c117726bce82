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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class TrackInfoTest {

    private ServiceHost host;
    private void idle() { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); } // TEMP

    private ActivityController<Audio167247> open() throws Exception {
        MediaServer.ensureRunning();
        this.host = new ServiceHost();
        ActivityController<Audio167247> controller = Robolectric.buildActivity(Audio167247.class).setup();
        idle();
        if (ReflectionHelpers.getField(controller.get(), "playlist") == null) { // TEMP until the manager lands
            Playlist p = new Playlist();
            p.items.add(new AudioItem(AudioItem.Type.ASSET, "placeholder.wav", "Placeholder tune", "A short tone that ships with the app"));
            p.items.add(new AudioItem(AudioItem.Type.STREAM, "http://localhost:8765/stream", "Stand-in radio", "A live stream from the stand-in station"));
            ReflectionHelpers.setField(controller.get(), "playlist", p);
        }
        return controller;
    }

    /** Context item 6 on the track at this position, as the track's menu sends it. */
    private Dialog trackInfo(Audio167247 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void streamInfo() throws Exception {
        ActivityController<Audio167247> controller = this.open();
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        listener.read();

        Dialog progress = this.trackInfo(controller.get(), 1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle();
        listener.close();

        Dialog info = ShadowDialog.getLatestDialog();
        System.out.println("DBG " + (info == progress) + " " + controller.get().showingTrackInfo + " " + controller.get().trackInfoTask + " " + ShadowDialog.getShownDialogs());
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Stand-in radio\\s+Stand-in Band - \\w+ Tune"));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("The station is online\nListeners: 1 (1 unique)\nPeak listeners: "));
        assertTrue(station, station.endsWith("\nMaximum listeners: 32\nBitrate: 128 kbps"));
        assertEquals("A live stream from the stand-in station", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        // The dialog and its text survive a recreation.
        android.widget.ScrollView sv = (android.widget.ScrollView) info.findViewById(R.id.scrollview);
        sv.scrollTo(0, 30);
        System.out.println("DBG2 " + sv.getHeight() + " " + sv.getChildAt(0).getHeight() + " " + sv.getScrollY());
        controller.recreate();
        idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(station, text(info, R.id.shoutcast_text));
        sv = (android.widget.ScrollView) info.findViewById(R.id.scrollview);
        System.out.println("DBG3 " + sv.getHeight() + " " + sv.getChildAt(0).getHeight() + " " + sv.getScrollY());
    }

    @Test
    public void assetInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        ActivityController<Audio167247> controller = this.open();

        this.trackInfo(controller.get(), 0);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Placeholder tune\n\nTone in A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
        assertEquals("A short tone that ships with the app", text(info, R.id.description_text));
    }
}
