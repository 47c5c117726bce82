/*
 * Sends intents straight to the playlist manager service and checks the status it stores after
 * each job. The jobs cover saving and loading the file, the file-age rule, malformed files,
 * cancelling queued work and how the expander turns sources into items. send() starts the manager
 * with a file name and a maximum age, idles the ServiceHost so the job finishes, and returns
 * readStatus(). Tests set or clear the manager's static current playlist first, because saving
 * writes that playlist and loading replaces it.
 */
package com.privinor.popularsong2017;

import static com.privinor.popularsong2017.Audio167247_PlaylistManager.ACTION_LOAD;
import static com.privinor.popularsong2017.Audio167247_PlaylistManager.ACTION_SAVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.MediaServer;

/**
 * The playlist manager's and the expander's rules: file age, the stored fields, bad files and
 * feeds, cancelling, and saving nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Name of the file in the app's private files, read back later through getFileStreamPath.
     */
    private static final String FILE = "Audio167247_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own host.
     */
    private final ServiceHost host = new ServiceHost();

    private PlaylistStatus send(String action, String fileName, long maxAge) {
        this.app.startService(new Intent(action, null, this.app, Audio167247_PlaylistManager.class)
                .putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, fileName)
                .putExtra(Audio167247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        this.host.idle();
        return Audio167247_PlaylistManager.readStatus(this.app);
    }

    /**
     * Every stored field and the current index, in a fixed order, so that a single list comparison
     * checks the whole round trip; the items compare through AudioItem's equals.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.activityClassName, p.assetFolder, p.album, p.artist, p.genre, p.playMode,
                             p.repeatMode, p.expandMode, p.expandState, p.items, p.shuffleOrder, p.getCurrentIndex());
    }

    @Test
    public void storeKeepsEveryFieldAndAgeDecidesFreshOrStale() throws Exception {
        Playlist saved = new Playlist();
        saved.id = "list/1";
        // Quotes and an accented letter check that the text survives being written to JSON and
        // read back.
        saved.title = "Title \"quoted\" \u00e9";
        saved.assetFolder = "sounds";
        saved.album = "Album";
        saved.playMode = Playlist.PlayMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.expandMode = Playlist.ExpandMode.MANUAL;
        saved.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
        // A null description and a year set only on this item check that both missing and extra
        // tags survive.
        AudioItem item = new AudioItem(AudioItem.Type.URL, "http://h/1.mp3", "One", null);
        item.year = "2017";
        saved.items.add(item);
        saved.items.add(new AudioItem(AudioItem.Type.ASSET, "a.wav", "Two", "Second"));
        // shuffle() runs after the index is set, so a shuffle order exists and is stored as well.
        saved.setCurrentIndex(1);
        saved.shuffle();
        Audio167247_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, this.send(ACTION_SAVE, FILE, 0));
        Audio167247_PlaylistManager.setCurrentPlaylist(null);

        // A file written moments ago is younger than the one-hour limit of 3600000 ms, so it loads
        // as FRESH.
        assertEquals(PlaylistStatus.FRESH, this.send(ACTION_LOAD, FILE, 3600000));
        assertEquals(fields(saved), fields(Audio167247_PlaylistManager.getCurrentPlaylist()));

        File file = this.app.getFileStreamPath(FILE);
        long now = System.currentTimeMillis();
        // Backdating by one hour and one minute puts the file past the limit, giving STALE; the
        // same file with a max age of 0 is FRESH, so 0 turns the age check off.
        file.setLastModified(now - 3600000 - 60000);
        assertEquals(PlaylistStatus.STALE, this.send(ACTION_LOAD, FILE, 3600000));
        assertEquals(PlaylistStatus.FRESH, this.send(ACTION_LOAD, FILE, 0));
        // A time one hour in the future also counts as STALE under a one-hour limit.
        file.setLastModified(now + 3600000);
        assertEquals(PlaylistStatus.STALE, this.send(ACTION_LOAD, FILE, 3600000));
    }

    @Test
    public void badFilesNamesAndSavesAreErrors() throws Exception {
        // This test has written no file yet, so loading reports NOT_FOUND, while an empty name is
        // an error rather than a missing file.
        assertEquals(PlaylistStatus.NOT_FOUND, this.send(ACTION_LOAD, FILE, 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, this.send(ACTION_LOAD, "", 0));

        // A truncated document and an item with an unknown type must both fail to load; mode 0
        // overwrites the file on each pass.
        for (String text : new String[] {"{\"items\":[", "{\"items\":[{\"type\":\"TAPE\"}]}"}) {
            try (FileOutputStream out = this.app.openFileOutput(FILE, 0)) {
                out.write(text.getBytes("UTF-8"));
            }
            assertEquals(text, PlaylistStatus.ERROR_LOADING, this.send(ACTION_LOAD, FILE, 0));
        }

        Audio167247_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to write, so saving reports ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, this.send(ACTION_SAVE, FILE, 0));
    }

    @Test
    public void cancelStopsLoadsAndLaterExpands() throws Exception {
        // An empty playlist is saved first so that a file exists to load.
        Audio167247_PlaylistManager.setCurrentPlaylist(new Playlist());
        this.send(ACTION_SAVE, FILE, 0);
        // This load is only queued; no idle runs it before the cancel is sent.
        this.app.startService(new Intent(ACTION_LOAD, null, this.app, Audio167247_PlaylistManager.class)
                .putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, FILE));
        // The queued load and the cancel run in the same idle, and the load ends as
        // CANCELLED_LOADING; a later expand still ends as CANCELLED_EXPANDING, so the cancel stays
        // in force after the job it stopped.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, this.send(Audio167247_PlaylistManager.ACTION_CANCEL, null, 0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.send(Audio167247_PlaylistManager.ACTION_EXPAND, FILE, 0));

        List<String> errors = new ArrayList<>();
        // Each cancelled job sends one error broadcast that carries the status name in
        // EXTRA_STATUS, and they arrive in job order.
        for (Intent sent : shadowOf(this.app).getBroadcastIntents()) {
            if (Audio167247_PlaylistManager.BROADCAST_ERROR.equals(sent.getAction())) {
                errors.add(sent.getStringExtra(Audio167247_PlaylistManager.EXTRA_STATUS));
            }
        }
        assertEquals("[CANCELLED_LOADING, CANCELLED_EXPANDING]", errors.toString());
    }

    @Test
    public void expanderSkipsFeedsThatFailAndFetchesNothingFromResources() throws Exception {
        MediaServer.ensureRunning();
        // Six sources with matching titles and types: a feed that is not found, a page that is not
        // XML, an asset, a working podcast feed, a URL and a stream.
        String[] files = {"http://localhost:8765/missing.xml", "http://localhost:8765/7.html", "a.wav",
                          "http://localhost:8765/podcast.xml", "http://h/x.mp3", "http://h/s"};
        String[] titles = {"404", "Not XML", "A", "Feed", "X", "S"};
        // Type names are accepted as written here, with upper-case ASSET beside lower-case url and
        // stream.
        String[] types = {"podcast", "podcast", "ASSET", "podcast", "url", "stream"};

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // Both failing feeds are skipped, the podcast is replaced by its two episodes, the other
        // sources keep their order, and the state becomes EXPANDED.
        assertEquals("[A:ASSET, Episode 2:URL, Episode 1:URL, X:URL, S:STREAM]", titles(expander.setSources(files, titles, titles, types).build()));
        assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, expander.expandState);

        expander = new Playlist.PlaylistExpander("id", "t");
        // Starting from FROM_RESOURCES, every podcast source is left out, including the working
        // one, and only the asset, URL and stream remain.
        expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
        assertEquals("[A:ASSET, X:URL, S:STREAM]", titles(expander.setSources(files, titles, titles, types).build()));
    }

    private static String titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            // One "title:TYPE" entry per item, in list order, so a single string comparison checks
            // both the order and the types.
            titles.add(item.title + ":" + item.type);
        }
        return titles.toString();
    }
}
