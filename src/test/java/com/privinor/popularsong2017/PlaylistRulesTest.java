package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.MediaServer;

/**
 * The playlist manager's and the expander's rules: file age, the stored fields, bad files and
 * feeds, cancelling and saving nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static final String FILE = "Audio167247_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    private PlaylistStatus send(ServiceHost host, String action, String fileName, long maxAge) {
        Intent intent = new Intent(action, null, this.app, Audio167247_PlaylistManager.class);
        intent.putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio167247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        this.app.startService(intent);
        host.idle();
        return Audio167247_PlaylistManager.readStatus(this.app);
    }

    private static Playlist full() {
        Playlist playlist = new Playlist();
        playlist.id = "list/1";
        playlist.title = "Title \"quoted\" \u00e9";
        playlist.activityClassName = "com.privinor.popularsong2017.Audio167247";
        playlist.assetFolder = "sounds";
        playlist.album = "Album";
        playlist.artist = "Artist";
        playlist.genre = null;
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.expandMode = Playlist.ExpandMode.MANUAL;
        playlist.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
        AudioItem item = new AudioItem(AudioItem.Type.URL, "http://h/1.mp3", "One", null);
        item.artist = "A";
        item.album = "B";
        item.year = "2017";
        playlist.items.add(item);
        playlist.items.add(new AudioItem(AudioItem.Type.ASSET, "a.wav", "Two", "Second"));
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        return playlist;
    }

    @Test
    public void storeKeepsEveryFieldAndAgeDecidesFreshOrStale() throws Exception {
        ServiceHost host = new ServiceHost();
        Playlist saved = full();
        Audio167247_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, this.send(host, Audio167247_PlaylistManager.ACTION_SAVE, FILE, 0));
        Audio167247_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 3600000));
        Playlist loaded = Audio167247_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(saved.id, saved.title, saved.activityClassName, saved.assetFolder, saved.album,
                                   saved.artist, null, saved.playMode, saved.repeatMode, saved.expandMode,
                                   saved.expandState, saved.items, saved.shuffleOrder, 1),
                     Arrays.asList(loaded.id, loaded.title, loaded.activityClassName, loaded.assetFolder, loaded.album,
                                   loaded.artist, loaded.genre, loaded.playMode, loaded.repeatMode, loaded.expandMode,
                                   loaded.expandState, loaded.items, loaded.shuffleOrder, loaded.getCurrentIndex()));

        File file = this.app.getFileStreamPath(FILE);
        long now = System.currentTimeMillis();
        file.setLastModified(now - 3600000 + 60000);
        assertEquals(PlaylistStatus.FRESH, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 3600000));
        file.setLastModified(now - 3600000 - 60000);
        assertEquals(PlaylistStatus.STALE, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 3600000));
        assertEquals(PlaylistStatus.FRESH, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 0));
        file.setLastModified(now + 3600000);
        assertEquals(PlaylistStatus.STALE, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 3600000));
    }

    @Test
    public void badFilesNamesAndSavesAreErrors() throws Exception {
        ServiceHost host = new ServiceHost();
        assertEquals(PlaylistStatus.NOT_FOUND, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, "", 0));

        for (String text : new String[] {"{\"id\":\"x\",\"items\":[", "{\"id\":\"x\"}", "{\"items\":[{\"type\":\"TAPE\"}]}"}) {
            try (FileOutputStream out = this.app.openFileOutput(FILE, 0)) {
                out.write(text.getBytes("UTF-8"));
            }
            assertEquals(text, PlaylistStatus.ERROR_LOADING, this.send(host, Audio167247_PlaylistManager.ACTION_LOAD, FILE, 0));
        }

        Audio167247_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, this.send(host, Audio167247_PlaylistManager.ACTION_SAVE, FILE, 0));
    }

    @Test
    public void cancelStopsLoadsAndExpands() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio167247_PlaylistManager.setCurrentPlaylist(full());
        this.send(host, Audio167247_PlaylistManager.ACTION_SAVE, FILE, 0);

        Intent load = new Intent(Audio167247_PlaylistManager.ACTION_LOAD, null, this.app, Audio167247_PlaylistManager.class);
        this.app.startService(load.putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, this.send(host, Audio167247_PlaylistManager.ACTION_CANCEL, null, 0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.send(host, Audio167247_PlaylistManager.ACTION_EXPAND, FILE, 0));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        expander.cancel();
        assertEquals(0, expander.setSources(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"a"},
                                            new String[] {"asset"}).build().size());
    }

    @Test
    public void expanderSkipsFeedsThatFailAndFetchesNothingFromResources() throws Exception {
        MediaServer.ensureRunning();
        String[] files = {"http://localhost:8765/missing.xml", "http://localhost:8765/7.html", "a.wav",
                          "http://localhost:8765/podcast.xml", "http://h/x.mp3", "http://h/s"};
        String[] titles = {"404", "Not XML", "A", "Feed", "X", "S"};
        String[] types = {"podcast", "podcast", "ASSET", "podcast", "url", "stream"};

        Playlist playlist = new Playlist.PlaylistExpander("id", "t").setSources(files, titles, titles, types).build();
        assertEquals(Arrays.asList("A", "Episode 2", "Episode 1", "X", "S"), titlesOf(playlist));
        assertEquals(AudioItem.Type.URL, playlist.getItem(3).type);
        assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, playlist.expandState);

        Playlist.PlaylistExpander fromResources = new Playlist.PlaylistExpander("id", "t");
        fromResources.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
        assertEquals(Arrays.asList("A", "X", "S"), titlesOf(fromResources.setSources(files, titles, titles, types).build()));
        assertNull(new Playlist.PlaylistExpander("id", "t").build().getCurrentItem());
    }

    private static java.util.List<String> titlesOf(Playlist playlist) {
        java.util.List<String> titles = new java.util.ArrayList<>();

        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }

        return titles;
    }
}
