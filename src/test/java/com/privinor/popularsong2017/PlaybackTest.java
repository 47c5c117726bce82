/*
 * Drives the player screen Audio167247 and AudioService together under Robolectric, checking
 * playback state, on-screen controls, playlist movement, repeat modes and audio focus. Each test
 * first calls host(), so that the create listener captures the service's MediaPlayer shadow, and
 * then usually calls open(), which starts the local media server, builds the screen and idles the
 * ServiceHost. Helpers that act on the screen or the service end with host.idle() or pass(). The
 * service's work and its broadcasts reach the screen only once queued tasks run, so every
 * assertion follows one of these calls.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.privinor.popularsong2017.AudioService.PlaybackState.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix shared by the intent extra keys; TRACK_INDEX, SEEK_POSITION and ERROR_MESSAGE are
     * appended to it.
     */
    private static final String X = "com.privinor.popularsong2017.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio167247 activity;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener registered in
     * host(); it stays null until a player is built.
     */
    private ShadowMediaPlayer player;

    /**
     * Builds a playlist of size URL items numbered from 0, each pointing at episodes/<x>.mp3 on
     * the local server and titled "Episode x"; a size of 0 gives an empty list.
     */
    private static Playlist list(String id, int size) {
        Playlist list = new Playlist();
        list.id = id;
        list.activityClassName = Audio167247.class.getName();

        for (int x = 0; x < size; x++) {
            list.items.add(new AudioItem(AudioItem.Type.URL, "http://localhost:8765/episodes/" + x + ".mp3", "Episode " + x, ""));
        }

        return list;
    }

    /**
     * Idling after startService makes sure the service has handled the intent before the caller
     * asserts on its state or broadcasts.
     */
    private void send(ServiceHost host, String action, int track) {
        this.app.startService(new Intent(action, null, this.app, AudioService.class)
                                      .putExtra(X + "TRACK_INDEX", track));
        host.idle();
    }

    /**
     * Keeps the application's broadcasts, in the order they were sent, whose action ends with
     * "broadcast." plus the name, so get(0) is the earliest match.
     */
    private List<Intent> broadcasts(String name) {
        return shadowOf(this.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("broadcast." + name)).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Advances the main looper's clock and runs each task posted to fire within that span, such as
     * the progress updates and the blinking of the time.
     */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The listener must be registered before the service builds its player, which is why tests
     * call this before open() or host.service().
     */
    private ServiceHost host() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> this.player = shadow);
        return new ServiceHost();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows lets the
     * services handle the work the screen started, such as delivering the playlist.
     */
    private ActivityController<Audio167247> open(ServiceHost host) throws Exception {
        MediaServer.ensureRunning();
        ActivityController<Audio167247> screen = Robolectric.buildActivity(Audio167247.class).setup();
        this.activity = screen.get();
        host.idle();
        return screen;
    }

    /**
     * The row, after laying the list out again so that it shows the last changes.
     */
    private TextView row(int position) {
        // The size is fixed at 720 by 1280 pixels; a position that does not fit in that area gets
        // no view holder, and findViewHolderForAdapterPosition then returns null.
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // The cast treats each row's item view as a single TextView, which the typeface and text
        // checks rely on.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    /**
     * The idle after the click lets the service act and its broadcasts reach the screen before
     * anything is read.
     */
    private void click(ServiceHost host, int id) {
        this.activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Long-presses the row and picks the context menu item with that title.
     */
    private void pick(ServiceHost host, int position, String title) {
        // The long press opens the context menu, which Robolectric records as the latest
        // AlertDialog.
        this.row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();

        // Each item whose text equals the title is clicked; if none matches, nothing is clicked
        // and only the idle runs.
        for (int x = 0; x < items.getAdapter().getCount(); x++) {
            if (title.equals(items.getAdapter().getItem(x).toString())) {
                shadowOf(menu).clickOnItem(x);
            }
        }

        host.idle();
    }

    private boolean bold(int position) {
        Typeface typeface = this.row(position).getTypeface();
        // A null typeface counts as not bold, and only the exact BOLD style passes, so BOLD_ITALIC
        // would fail.
        return (typeface != null) && (typeface.getStyle() == Typeface.BOLD);
    }

    /**
     * True only when the pause button is visible and the play button is gone, which is how the
     * screen shows playback.
     */
    private boolean showsPause() {
        return (this.activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE)
                && (this.activity.findViewById(R.id.play).getVisibility() == View.GONE);
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() throws Exception {
        ServiceHost host = this.host();
        this.open(host);
        AudioService service = host.service(AudioService.class);

        this.row(0).performClick();
        host.idle();
        assertEquals(Playing, service.getState());
        assertEquals("Placeholder tune", this.text(R.id.track_title));
        // The total reads 0:30, so track 0 lasts thirty seconds; after 2500 ms the current time
        // reads 0:02, which shows that part seconds are dropped.
        assertEquals("0:30", this.text(R.id.time_total));
        assertTrue(this.showsPause());
        assertTrue(this.bold(0));
        assertFalse(this.bold(1));
        this.pass(2500);
        assertEquals("0:02", this.text(R.id.time_current));

        // The seek bar seeks the track.
        SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // Calls the listener directly with progress 20000 and fromUser true, as a drag would; the
        // value is in milliseconds and shows as 0:20.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.idle();
        assertEquals(20000, this.broadcasts("POSITION_CHANGED").get(0).getIntExtra(X + "SEEK_POSITION", 0));
        assertEquals("0:20", this.text(R.id.time_current));

        // A player error shows as the title.
        this.player.invokeErrorListener(1, 0);
        host.idle();
        assertEquals("Unable to play Placeholder tune", this.text(R.id.track_title));
        assertFalse(this.showsPause());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        ServiceHost host = this.host();
        this.open(host);
        AudioService service = host.service(AudioService.class);
        View time = this.activity.findViewById(R.id.time_current);

        // Play is pressed with no row chosen, so it starts the playlist's current track.
        this.click(host, R.id.play);
        this.pass(2000);
        this.click(host, R.id.pause);
        assertEquals(Paused, service.getState());
        assertFalse(this.showsPause());
        // The position is taken at the pause; after 1500 ms paused and a resume it must differ by
        // less than 100 ms, so time spent paused does not move the track.
        int position = service.getCurrentPosition();

        // Paused, the time blinks.
        this.pass(500);
        // Every 500 ms the time switches between hidden and shown while paused; after the resume
        // it stays visible.
        assertEquals(View.INVISIBLE, time.getVisibility());
        this.pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        this.pass(500);
        this.click(host, R.id.play);
        assertEquals(Playing, service.getState());
        assertTrue(Math.abs(service.getCurrentPosition() - position) < 100);
        assertEquals(View.VISIBLE, time.getVisibility());

        this.pick(host, 0, "Pause");
        assertEquals(Paused, service.getState());
        this.pick(host, 0, "Stop");
        assertEquals(Stopped, service.getState());
        // Stopping resets the seek bar progress to 0 and the time to 0:00, not just the state.
        assertEquals(0, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", this.text(R.id.time_current));
        assertFalse(this.showsPause());

        // Choosing Play in row 1's menu switches to that track; the options menu's stop item then
        // stops it.
        this.pick(host, 1, "Play");
        assertEquals("Stand-in radio", this.text(R.id.track_title));
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void previousNextAndWhatFollowsTheLastTrack() throws Exception {
        ServiceHost host = this.host();
        this.open(host);
        AudioService service = host.service(AudioService.class);
        Playlist list = service.getPlaylist();

        // Without the service holding this list, only the list moves.
        service.setPlaylist(list("other", 2));
        // Worked numbers: with the current index at 0, two presses give (0 + 2) % 4 = 2; the
        // modulo covers a start near the end, such as 3 giving 1.
        int expected = (list.getCurrentIndex() + 2) % 4;
        this.click(host, R.id.next);
        this.click(host, R.id.next);
        assertTrue(this.bold(expected));
        assertEquals(Stopped, service.getState());
        // Putting the original object back makes the service hold the screen's list again.
        service.setPlaylist(list);

        // With it, the service moves and plays, round the ends of the list.
        this.row(3).performClick();
        host.idle();
        // Row 3 is the last of four rows; next wraps to row 0, whose title appears, and previous
        // from row 0 wraps back to row 3, titled Episode 1.
        this.click(host, R.id.next);
        assertEquals("Placeholder tune", this.text(R.id.track_title));
        this.click(host, R.id.prev);
        assertEquals("Episode 1", this.text(R.id.track_title));

        // A finished last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS plays the first.
        for (int mode : new int[] { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all }) {
            shadowOf(this.activity).clickMenuItem(mode);
            // Seeking to 29000 ms of the thirty-second track and letting 1500 ms pass runs it to
            // completion; the idles on either side let the service handle the seek and the
            // completion.
            service.seekTo(29000);
            host.idle();
            this.pass(1500);
            host.idle();
            // ALL_TRACKS moves the index to 0 and the other two modes leave it at 3; only OFF
            // leaves the player stopped.
            assertEquals((mode == R.id.repeat_mode_all) ? 0 : 3, list.getCurrentIndex());
            assertEquals(mode != R.id.repeat_mode_off, service.isPlaying());
            // After OFF has stopped playback, play is pressed so that the next mode again starts
            // from track 3 while it is playing.
            if (mode == R.id.repeat_mode_off) {
                this.click(host, R.id.play);
            }
        }
    }

    /**
     * The small 360 by 320 dp screen holds fewer than four rows, so the list can scroll and the
     * restored position can be measured.
     */
    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void titleAndListPlaceSurviveTheScreen() throws Exception {
        ServiceHost host = this.host();
        ActivityController<Audio167247> screen = this.open(host);
        this.row(0).performClick();
        host.idle();
        this.player.invokeErrorListener(1, 0);
        // The error title and a scroll that puts row 2 at the top give the screen two pieces of
        // state to keep.
        RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.idle();

        // A recreation shows the title again; a new screen goes back to the row that onPause saved.
        screen.recreate();
        host.idle();
        assertEquals("Unable to play Placeholder tune", ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());
        // A full teardown followed by a new activity; open() also replaces this.activity with the
        // new screen.
        screen.pause().stop().destroy();
        list = (RecyclerView) this.open(host).get().findViewById(R.id.recycler);
        assertTrue(list.getChildCount() < 4);
        // The first fully visible row is 2, where the list was scrolled before the old screen
        // paused.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void shuffleMovesByTheShuffleOrder() {
        // Here 1, 2, 0: a finished last track stops, a press wraps round, previous goes back.
        Playlist list = list("a", 3);
        // With the order 1, 2, 0 and a start at 1, COMPLETED steps 1 to 2 and then 2 to 0.
        list.playMode = Playlist.PlayMode.SHUFFLE;
        list.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(1, 2, 0));
        list.setCurrentIndex(1);
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        // Index 0 is last in the order, so COMPLETED returns false and the index stays at 0.
        assertFalse(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // MANUAL wraps to the first entry of the order, index 1.
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        // Previous from index 1, the first entry of the order, returns to 0, which is the last
        // entry.
        assertTrue(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void serviceReportsAnAssetItCantOpenAndFollowsFocus() throws Exception {
        ServiceHost host = this.host();
        // No screen is opened; the service is built by the host alone, and the player is still
        // captured through the listener.
        AudioService service = host.service(AudioService.class);
        Playlist list = list("a", 2);
        list.items.set(0, new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", ""));
        service.setPlaylist(list);

        // Track 0 is an asset that is not among the app's assets; the service stays Stopped and
        // reports the title in the first ERROR broadcast.
        this.send(host, service.getPlayAction(), 0);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Missing", this.broadcasts("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));

        // A transient loss of focus pauses; regaining it resumes unless autoResume was cleared.
        this.send(host, service.getPlayAction(), 1);
        // Playing track 1 requests audio focus; the listener from the latest request stands in for
        // the system when focus changes are sent.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) this.app.getSystemService(Application.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // autoResume is cleared while the player is paused by the loss, so the next gain leaves it
        // Paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, service.getState());
    }
}
