/*
 * Checks the screen's menu and indicator controls for shuffle, repeat, sharing and going to the
 * current track, and that the modes chosen there reach the service's playlist and carry over to a
 * new screen. open() keeps one ServiceHost for the whole test, so a second screen talks to the
 * same services as the first one. servicePlaylist() reads the playlist from that host's
 * AudioService. Toasts, started intents and the options menu are read through Robolectric shadows.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerModesTest {

    private ServiceHost host;

    private ActivityController<Audio167247> open() throws Exception {
        MediaServer.ensureRunning();
        // Reusing the host keeps the services, and the playlist they hold, alive between screens
        // within one test; each test instance starts with no host.
        this.host = (this.host != null) ? this.host : new ServiceHost();
        ActivityController<Audio167247> controller = Robolectric.buildActivity(Audio167247.class).setup();
        this.host.idle();
        return controller;
    }

    private Playlist servicePlaylist() {
        return this.host.service(AudioService.class).getPlaylist();
    }

    private static boolean checked(Audio167247 activity, int id) {
        // Running onPrepareOptionsMenu first makes the check marks reflect modes that changed
        // after the menu was created.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    private String sharedText(Audio167247 activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each share is read
        // once and in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleToggleIsKeptAcrossARestart() throws Exception {
        ActivityController<Audio167247> first = this.open();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        Playlist playlist = this.servicePlaylist();
        // The copy is sorted so the check ignores the random order: the shuffle order must hold
        // each of the four indexes exactly once.
        ArrayList<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist.playMode);
        assertEquals("every track once", Arrays.asList(0, 1, 2, 3), order);
        first.pause().stop().destroy();

        // The second screen, on the same host, must show shuffle as checked without any click.
        Audio167247 activity = this.open().get();
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertEquals(Playlist.PlayMode.SHUFFLE, this.servicePlaylist().playMode);

        // The reset clears the count, so the zero below covers only the menu click; turning
        // shuffle off from the menu shows no toast, unlike the indicator.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, this.servicePlaylist().playMode);
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracks() throws Exception {
        Audio167247 activity = this.open().get();
        ImageView button = (ImageView) activity.findViewById(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };

        // Starting from OFF, each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
        // the arrays follow that order; only ONE_TRACK uses the repeat-one icon.
        for (int x = 0; x < modes.length; x++) {
            button.performClick();
            assertEquals(toasts[x], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[x], this.host.service(AudioService.class).getRepeatMode());
            assertEquals((x == 0) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                         shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheScreensLabel() throws Exception {
        MediaServer.ensureRunning();
        // The host is built here rather than through open(), so sharing can be tried before
        // host.idle() delivers the playlist.
        this.host = new ServiceHost();
        Audio167247 activity = Robolectric.buildActivity(Audio167247.class).setup().get();

        // Before the playlist arrives there is no track to tell of.
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track yet, the text after "Listening to" falls back to the screen's label.
        assertEquals("Listening to Popular Songs 2017", this.sharedText(activity));

        this.host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Row 0 shares only its title with no address after it, while the stream in row 1 adds its
        // address.
        assertEquals("Listening to Placeholder tune", this.sharedText(activity));

        activity.onTrackSelected(1);
        this.host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Stand-in radio http://localhost:8765/stream", this.sharedText(activity));

        // A context menu item with id 3 shares the row at position 3, Episode 1, together with its
        // URL.
        RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Episode 1 http://localhost:8765/episodes/1.mp3", this.sharedText(activity));
    }

    @Test
    public void nowPlayingTextJoinsTheTagsThatArePresent() throws Exception {
        Audio167247 activity = this.open().get();
        AudioItem song = new AudioItem(AudioItem.Type.URL, "http://host/a.mp3", "Song", "");
        // Each case gives the artist, album and year and then the expected text: the tags that are
        // present are joined by ", " in parentheses after the title, null and empty tags are
        // dropped, and the URI follows after a space.
        String[][] cases = {
            { "Band", null, null, "Song (Band) http://host/a.mp3" },
            { "Band", "LP", "1999", "Song (Band, LP, 1999) http://host/a.mp3" },
            { "", "LP", "1999", "Song (LP, 1999) http://host/a.mp3" },
            { null, null, "1999", "Song (1999) http://host/a.mp3" },
        };

        for (String[] c : cases) {
            song.artist = c[0];
            song.album = c[1];
            song.year = c[2];
            assertEquals("Listening to " + c[3], build(activity, song));
        }

        // With an empty title and no tags only the URI remains; a null item gives an empty string.
        assertEquals("Listening to http://host/b.mp3", build(activity, new AudioItem(AudioItem.Type.URL, "http://host/b.mp3", "", "")));
        assertEquals("", build(activity, null));
    }

    @Test
    public void theRepeatModeIsReadFromTheAudioActivityPreferencesAndOverridesTheList() throws Exception {
        // The file and key are the ones the screen reads; commit() writes them before the screen
        // is built, so onCreate already sees ALL_TRACKS.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                                                    .getSharedPreferences("com.privinor.popularsong2017.AudioActivity", Context.MODE_PRIVATE);
        prefs.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio167247 activity = this.open().get();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.servicePlaylist().repeatMode);
        assertTrue(checked(activity, R.id.repeat_mode_all));

    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() throws Exception {
        Audio167247 activity = this.open().get();
        // Right after the screen opens, no track has been played, and the menu item answers with
        // the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static String build(Audio167247 activity, AudioItem item) {
        // Calls buildNowPlayingText by reflection; from() names the parameter type, so the method
        // is found even when the item is null.
        return ReflectionHelpers.callInstanceMethod(activity, "buildNowPlayingText", from(AudioItem.class, item));
    }
}
