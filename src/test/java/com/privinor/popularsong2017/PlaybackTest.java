package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, int size) {
        Playlist list = new Playlist();
        list.id = id;
        list.activityClassName = Audio167247.class.getName();

        for (int x = 0; x < size; x++) {
            list.items.add(new AudioItem(AudioItem.Type.URL, "http://localhost:8765/episodes/" + x + ".mp3", "Episode " + x, ""));
        }

        return list;
    }

    private void send(ServiceHost host, String action, int track) {
        this.app.startService(new Intent(action, null, this.app, AudioService.class)
                                      .putExtra("com.privinor.popularsong2017.extra.TRACK_INDEX", track));
        host.idle();
    }

    private List<Intent> broadcasts(String name) {
        return shadowOf(this.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("broadcast." + name)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void playlistMovesByModeAndShuffleOrder() {
        Playlist list = list("a", 3);
        list.setCurrentIndex(2);
        list.setCurrentIndex(3);
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.isValidIndex(-1));

        // The end of the list: OFF stops a finished track, a press wraps round, ALL_TRACKS wraps.
        assertFalse(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // SHUFFLE follows the order, here 1, 2, 0.
        list.playMode = Playlist.PlayMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(1, 2, 0));
        list.setCurrentIndex(1);
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertFalse(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertTrue(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.shuffle();
        assertEquals(Integer.valueOf(1), list.shuffleOrder.get(0));
        assertEquals(3, new java.util.HashSet<>(list.shuffleOrder).size());

        Playlist other = list("a", 1);
        assertTrue(list.isSameAs(other));
        other.activityClassName = "Other";
        assertFalse(list.isSameAs(other));
        assertFalse(list.isSameAs(list("b", 3)));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void serviceStopsOnErrorsFollowsFocusAndPlaysFinishedDownloads() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioService service = host.service(AudioService.class);
        Playlist list = list("a", 3);
        list.items.set(2, new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", ""));
        service.setPlaylist(list);

        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        // A player error, or an asset that can't be opened, stops and reports the track.
        this.send(host, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        player[0].invokeErrorListener(1, 0);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Unable to play Episode 0", this.broadcasts("ERROR").get(0).getStringExtra("com.privinor.popularsong2017.extra.ERROR_MESSAGE"));
        this.send(host, service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, this.broadcasts("ERROR").size());

        // A transient loss of focus pauses; regaining it resumes unless autoResume was cleared.
        this.send(host, service.getPlayAction(), 1);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) this.app.getSystemService(Application.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // A finished download with AUTOPLAY plays its file; one without it changes nothing.
        File file = File.createTempFile("episode", ".mp3");
        for (boolean autoplay : new boolean[] { false, true }) {
            this.app.sendBroadcast(new Intent("com.privinor.popularsong2017.AudioCache.broadcast.DOWNLOADED")
                    .putExtra("com.privinor.popularsong2017.extra.FROM_URI", list.getItemUri(0) + "/")
                    .putExtra("com.privinor.popularsong2017.extra.TO_PATH", file.getPath())
                    .putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", autoplay));
            host.idle();
            assertEquals(autoplay ? AudioService.PlaybackState.Playing : AudioService.PlaybackState.Paused, service.getState());
        }
        assertEquals(0, list.getCurrentIndex());
        assertEquals(DataSource.toDataSource(file.getPath()), player[0].getDataSource());
    }
}
