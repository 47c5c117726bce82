/*
 * Drives the Audio167247 screen's context menu and AudioCacheService's intents against a local
 * media server on port 8765, then checks cache state, files on disk and the broadcasts Robolectric
 * records on the application. Each test starts the server if needed, marks external storage
 * mounted and makes a new ServiceHost; idle() is called after every action so the work it starts
 * runs before the assertions. choose() sends a menu item whose group is the action code and whose
 * id is the row, in the same form PlaylistAdapter builds them.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.MediaServer;

/**
 * The audio cache's jobs from the screen, with the stand-in media server as the web: the rows are
 * the asset (0), the stream (1) and the podcast's episodes 2 and 1 (2, 3).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of every action and extra name built or matched here.
     */
    static final String X = "com.privinor.popularsong2017.";
    /**
     * The cache is keyed by these URI strings.
     */
    static final String STREAM = "http://localhost:8765/stream";
    static final String EPISODE = "http://localhost:8765/episodes/2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        MediaServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new host per test, so no service state carries over between tests.
        this.host = new ServiceHost();
        this.cache = this.host.service(AudioCacheService.class);
    }

    private ActivityController<Audio167247> open() {
        // setup() takes the activity through create, start and resume. idle() then lets the
        // services the screen started handle their intents.
        ActivityController<Audio167247> screen = Robolectric.buildActivity(Audio167247.class).setup();
        this.host.idle();
        return screen;
    }

    private void choose(ActivityController<Audio167247> screen, int action, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        // The menu itself is never built; the handler is called directly with the action and row.
        screen.get().onContextItemSelected(item);
        this.host.idle();
    }

    private void send(String action, String extra, String value) {
        // For example, send("DELETE", "FROM_URI", EPISODE) starts the cache with action X +
        // "AudioCache.action.DELETE" and extra X + "extra.FROM_URI" holding the episode URI.
        this.app.startService(new Intent(X + "AudioCache.action." + action, null, this.app, AudioCacheService.class)
                                      .putExtra(X + "extra." + extra, value));
        this.host.idle();
    }

    /**
     * The broadcasts sent so far whose actions match X + pattern: the action's last part, and ":"
     * and the FILENAME where there is one.
     */
    private List<String> sent(String pattern) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(this.app).getBroadcastIntents()) {
            // For example, "FileDownloader.broadcast.*" matches X +
            // "FileDownloader.broadcast.DOWNLOADED", which is recorded as "DOWNLOADED".
            if (i.getAction().matches(X + pattern)) {
                String file = i.getStringExtra(X + "extra.FILENAME");
                // The greedy pattern strips everything up to the last dot of the action. The file
                // name is appended afterwards, so its own dot is kept, giving for example
                // "LOADED:other.dat".
                actions.add(i.getAction().replaceAll(".*\\.", "") + ((file != null) ? ":" + file : ""));
            }
        }
        return actions;
    }

    @Test
    public void download() {
        ActivityController<Audio167247> screen = this.open();
        // Group 12 is download; row 2 is episode 2.
        this.choose(screen, 12, 2);

        File file = new File(this.cache.getItemPath(EPISODE));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), this.sent("FileDownloader.broadcast.*"));
        assertTrue(this.cache.isDownloaded(EPISODE));
        assertEquals(2 * 5 * 38 * 417, file.length());

        // A second download finds it in the cache and fetches nothing.
        this.choose(screen, 12, 2);
        // Still 2 means the repeat made no new downloader broadcast.
        assertEquals(2, this.sent("FileDownloader.broadcast.*").size());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), this.sent("AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void downloadAndPlay() {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player prepares and gives each one the test duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(ServiceHost.TRACK_MILLIS, 0);
        });
        ActivityController<Audio167247> screen = this.open();
        // Group 11 is download and play.
        this.choose(screen, 11, 2);

        AudioService audio = this.host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE, audio.getCurrentItem().uri);
        // Exactly one source, the cached file's path, so playback came from the cache and not the
        // URL.
        assertEquals(Arrays.asList(DataSource.toDataSource(this.cache.getItemPath(EPISODE))), played);
    }

    @Test
    public void cancelDownload() throws Exception {
        ActivityController<Audio167247> screen = this.open();
        this.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, this.app, AudioCacheService.class)
                                      .putExtra(X + "extra.FROM_URI", STREAM));

        // The stream never ends, so the download is handed over without waiting for its end.
        this.cache.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 1);
        // The next queued start is the cache's request to FileDownloader, which is passed on by
        // hand in the order it was queued.
        this.host.service(FileDownloader.class).onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 1);

        // Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper so that the
        // downloader's report can reach the cache; the loop stops as soon as the state is
        // DOWNLOADING.
        for (int x = 0; (x < 100) && (this.cache.getItemStatus(STREAM) != CacheItem.CacheState.DOWNLOADING); x++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File file = new File(this.cache.getItemPath(STREAM));
        // The partial file exists before the cancel, so the check after it shows the cancel
        // removed the file.
        assertTrue(file.exists());
        // Group 13 is cancel download; row 1 is the stream.
        this.choose(screen, 13, 1);

        assertEquals(CacheItem.CacheState.CANCELLED, this.cache.getItemStatus(STREAM));
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), this.sent("FileDownloader.broadcast.*"));
        assertFalse(this.cache.isDownloaded(STREAM));
        assertFalse(file.exists());
    }

    @Test
    public void deleteFromCache() {
        ActivityController<Audio167247> screen = this.open();
        this.choose(screen, 12, 2);
        File file = new File(this.cache.getItemPath(EPISODE));

        // Group 19 is delete.
        this.choose(screen, 19, 2);
        assertFalse(file.exists());
        assertFalse(this.cache.isDownloaded(EPISODE));
        assertEquals(Arrays.asList("DELETED"), this.sent("AudioCache.broadcast.DELETED"));

        // A deletion that ends after the service does is still reported.
        this.choose(screen, 12, 2);
        this.cache.deleteItem(EPISODE);
        this.cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // Two counts the first deletion and this late one.
        assertEquals(2, this.sent("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void rewind() {
        ActivityController<Audio167247> screen = this.open();
        AudioService audio = this.host.service(AudioService.class);

        // An episode paused 5 s in, left for another row, goes on from its place when played again.
        this.choose(screen, 14, 3);
        // Advances the main looper's clock 5 s while row 3 plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Pause (16) row 3, play row 2, then play row 3 again.
        this.choose(screen, 16, 3);
        this.choose(screen, 14, 2);
        this.choose(screen, 14, 3);
        // The place is at least 5000 ms, not 0.
        assertTrue(audio.getCurrentPosition() >= 5000);

        // The playing track rewinds at once; another track starts from 0 the next time it plays.
        this.choose(screen, 18, 3);
        // Group 18 on row 3 while it is playing.
        assertTrue(audio.getCurrentPosition() < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        this.choose(screen, 14, 2);
        // Rewinds row 3 while row 2 is playing; row 3 is only reset when it next plays.
        this.choose(screen, 18, 3);
        this.choose(screen, 14, 3);
        assertTrue(audio.getCurrentPosition() < 1000);
    }

    @Test
    public void cacheKeptAcrossRestart() {
        ActivityController<Audio167247> screen = this.open();
        this.choose(screen, 12, 2);
        String path = this.cache.getItemPath(EPISODE);

        // Tears down the screen and every service, then opens a new screen on a new host, which
        // must read the cache back from storage.
        screen.pause().stop().destroy();
        this.host.destroyAll();
        this.host = new ServiceHost();
        this.open();

        assertTrue(this.host.service(AudioCacheService.class).isDownloaded(EPISODE));
        assertEquals(path, this.host.service(AudioCacheService.class).getItemPath(EPISODE));
    }

    @Test
    public void cacheFileSwitchAndStaleReplies() {
        // Another cache file is open: opening the screen saves it, then opens the screen's own.
        this.send("LOAD_CACHE", "FILENAME", "other.dat");
        // Adds an entry to other.dat's contents only, so its absence after the switch shows that
        // the screen's own file replaced them.
        this.cache.setItemStatusAt(EPISODE, 1234, CacheItem.CacheState.PAUSED);
        this.open();
        assertEquals(Arrays.asList("LOADED:other.dat", "SAVED:other.dat", "LOADED:Audio167247_cache.dat"),
                     this.sent("AudioCache.broadcast.(SAVED|LOADED)"));
        assertFalse(this.cache.hasItem(EPISODE));

        // A loader's reply for another file than the one loading changes nothing.
        AudioCacheStore open = this.cache.cache;
        this.app.sendBroadcast(new Intent(X + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra(X + "extra.FILENAME", "stale.dat").putExtra(X + "extra.AUDIO_CACHE", new AudioCacheMap()));
        this.host.idle();
        assertSame(open, this.cache.cache);
        assertEquals("Audio167247_cache.dat", this.cache.loadedFileName);

        // A load of the file being saved waits for the saver's reply.
        this.cache.saveCache("Audio167247_cache.dat");
        this.cache.loadCache("Audio167247_cache.dat");
        assertEquals(1, shadowOf(this.app).getAllStartedServices().size());
        this.host.idle();
        // subList(3, 5) skips the three broadcasts from the switch above, leaving this save and
        // this load, with the save first.
        assertEquals(Arrays.asList("SAVED:Audio167247_cache.dat", "LOADED:Audio167247_cache.dat"),
                     this.sent("AudioCache.broadcast.(SAVED|LOADED)").subList(3, 5));
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() {
        // Loads a cache first, so the downloads below have one to record into.
        this.send("LOAD_CACHE", "FILENAME", "Audio167247_cache.dat");
        // 7.html is refused for its content type and missing.html gets a 404; the messages are
        // checked in the order the downloads were sent.
        this.send("DOWNLOAD", "FROM_URI", "http://localhost:8765/7.html");
        this.send("DOWNLOAD", "FROM_URI", "http://localhost:8765/missing.html");

        List<String> messages = new ArrayList<>();
        for (Intent i : shadowOf(this.app).getBroadcastIntents()) {
            if (i.getAction().equals(X + "FileDownloader.broadcast.ERROR")) {
                messages.add(i.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(Arrays.asList("Unacceptable content type text/html", "HTTP 404 Not Found"), messages);

        for (String uri : new String[] { "http://localhost:8765/7.html", "http://localhost:8765/missing.html" }) {
            assertEquals(CacheItem.CacheState.ERROR, this.cache.getItemStatus(uri));
            assertFalse(this.cache.isDownloaded(uri));
            assertFalse(new File(this.cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cacheStatesFollowFilesAndPlayer() {
        ActivityController<Audio167247> screen = this.open();
        this.choose(screen, 12, 2);
        // Group 14 plays row 3, episode 1, while episode 2 is in the cache.
        this.choose(screen, 14, 3);
        String playing = this.host.service(AudioService.class).getCurrentItem().uri;

        // The file goes behind the app's back; when the screen comes back, the flag goes too.
        new File(this.cache.getItemPath(EPISODE)).delete();
        // A full leave-and-return cycle; the playing track must stay PLAYING through it.
        screen.pause().stop().start().resume();
        this.host.idle();
        assertFalse(this.cache.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheState.PLAYING, this.cache.getItemStatus(playing));

        // Deleting a file that is gone only resets the flags.
        this.cache.setItemDownloaded(EPISODE, true);
        this.send("DELETE", "FROM_URI", EPISODE);
        assertFalse(this.cache.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheState.READY, this.cache.getItemStatus(EPISODE));
        // No DELETED broadcast, since no file was removed.
        assertEquals(0, this.sent("AudioCache.broadcast.DELETED").size());
    }
}
