/*
 * Runs the screen with the playlist manager and the local media server and checks which jobs ran
 * from the names of the manager's broadcasts. Those jobs are expanding the sources on a first
 * start, loading the saved file on later starts, and expanding again on refresh. broadcasts()
 * reads everything sent since the last clearBroadcastIntents, so tests clear the record before the
 * step they check. shown() reads the playlist held by the screen's RecyclerView adapter.
 */
package com.privinor.popularsong2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.MediaServer;

/**
 * Jobs 1 (the screen and its expandable list), 10 and 11 as a user meets them: the screen with the playlist
 * manager and the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    /**
     * The playlist manager's broadcasts so far, by the part of the action after its last dot.
     */
    static List<String> broadcasts() {
        List<String> names = new ArrayList<>();

        // The record covers everything sent since the application started or was last cleared, in
        // send order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().contains("PlaylistManager.broadcast.")) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }

        return names;
    }

    static Playlist shown(Audio167247 activity) {
        // Reads the adapter's playlist field, the list the rows are drawn from.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void firstStartExpandsTheFeedAndSaves() throws Exception {
        MediaServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        Audio167247 activity = Robolectric.buildActivity(Audio167247.class).setup().get();
        host.idle();

        assertEquals(activity.getString(R.string.Audio167247_activity_title), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.findViewById(R.id.seekbar));
        // The load finds no file, then the sources are expanded and the result saved, in that
        // order, and SAVED remains as the stored status.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio167247_PlaylistManager.readStatus(activity));

        // The asset, the stream, and the podcast's two episodes, each a row with its title.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // All four rows fit on the default screen, so the child count equals the item count.
        assertEquals(4, rows.getChildCount());

        // Each title must match exactly one row; the podcast's episodes come in feed order,
        // Episode 2 before Episode 1.
        for (String title : new String[] { "Placeholder tune", "Stand-in radio", "Episode 2", "Episode 1" }) {
            ArrayList<View> found = new ArrayList<>();
            rows.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(title, 1, found.size());
        }

        // The episode at index 2 keeps its feed address and description, and a new list starts at
        // index 0.
        Playlist list = shown(activity);
        AudioItem episode = list.getItem(2);
        assertEquals(AudioItem.Type.URL, episode.type);
        assertEquals("http://localhost:8765/episodes/2.mp3", episode.uri);
        assertEquals("Episode 2 of the stand-in podcast", episode.description);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void nextStartLoadsTheSavedListWithItsCurrentTrack() throws Exception {
        MediaServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        ActivityController<Audio167247> first = Robolectric.buildActivity(Audio167247.class).setup();
        host.idle();
        // Index 3 is set so that the reload can show that the current index is stored.
        shown(first.get()).setCurrentIndex(3);
        first.pause().stop().destroy();    // onStop saves the list
        host.idle();
        // Destroying the services, clearing the manager's static playlist and clearing the
        // recorded broadcasts leaves the file as the only source for the second start.
        host.destroyAll();
        Audio167247_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        host = new ServiceHost();
        Audio167247 activity = Robolectric.buildActivity(Audio167247.class).setup().get();
        host.idle();

        // Loading the file skips expanding; the list is then saved again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
        Playlist list = shown(activity);
        assertEquals(4, list.size());
        // Index 3 comes back as Episode 1, and the id is the fixed one the screen gives its list.
        assertEquals("Episode 1", list.getCurrentItem().title);
        assertEquals("Audio167247/playlist_640274_652434_167247", list.id);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndRestartReloads() throws Exception {
        MediaServer.ensureRunning();
        ServiceHost host = new ServiceHost();
        ActivityController<Audio167247> controller = Robolectric.buildActivity(Audio167247.class).setup();
        Audio167247 activity = controller.get();
        host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view as a spinner; once the host
        // has idled, that view is removed.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.idle();

        assertNull(MenuItemCompat.getActionView(refresh));
        // A refresh expands and saves again without loading the file first.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(4, shown(activity).size());

        controller.pause().stop();
        host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Restarting the same activity after a stop loads the saved file rather than expanding, as
        // the LOADED then SAVED sequence shows.
        controller.restart().start().resume();
        host.idle();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(4, shown(activity).size());
    }
}
