package com.privinor.popularsong2017;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, the play and repeat modes, and, in SHUFFLE, the
 * order in which the tracks are played.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC lists are built from the track arrays without asking the user.
     */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a press of previous or next; COMPLETED is the end of the track that was playing.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String activityClassName;
    public String assetFolder;
    public String album;
    public String artist;
    public String genre;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE, the track indexes in playing order; null until shuffle() first runs.
     */
    public ArrayList<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < this.items.size());
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return this.isValidIndex(index) && (index == this.currentIndex);
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);

        return (item != null) ? item.uri : null;
    }

    /**
     * The same list: the same id, shown by the same activity.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && EqualityUtils.equal(this.id, other.id)
                && EqualityUtils.equal(this.activityClassName, other.activityClassName);
    }

    /**
     * A new random playing order of every track, the current one first, so each plays once
     * before the order repeats.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();

        for (int x = 0; x < this.items.size(); x++) {
            if (x != this.currentIndex) {
                order.add(x);
            }
        }

        Collections.shuffle(order);

        if (this.isValidIndex(this.currentIndex)) {
            order.add(0, this.currentIndex);
        }

        this.shuffleOrder = order;
    }

    /**
     * Moves to the track that follows in the play mode's order. A finished track is played again
     * in ONE_TRACK. Past the last track the list wraps round for a manual move or in ALL_TRACKS;
     * a finished last track in OFF returns false and leaves the index where it is.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }

        if ((reason == AdvanceReason.COMPLETED) && (this.repeatMode == RepeatMode.ONE_TRACK) && this.isValidIndex(this.currentIndex)) {
            return true;
        }

        boolean wrap = (reason == AdvanceReason.MANUAL) || (this.repeatMode == RepeatMode.ALL_TRACKS);

        if (this.playMode == PlayMode.SHUFFLE) {
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
                this.shuffle();
            }

            int position = this.shuffleOrder.indexOf(this.currentIndex) + 1;

            if (position >= this.shuffleOrder.size()) {
                if (!wrap) {
                    return false;
                }

                position = 0;
            }

            this.currentIndex = this.shuffleOrder.get(position);
        } else {
            int next = this.currentIndex + 1;

            if (next >= this.items.size()) {
                if (!wrap) {
                    return false;
                }

                next = 0;
            }

            this.currentIndex = next;
        }

        return true;
    }

    /**
     * Moves to the track before the current one in the play mode's order, wrapping round to the
     * last.
     */
    public boolean moveToPrevious() {
        if (this.items.isEmpty()) {
            return false;
        }

        if (this.playMode == PlayMode.SHUFFLE) {
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
                this.shuffle();
            }

            int position = this.shuffleOrder.indexOf(this.currentIndex) - 1;

            if (position < 0) {
                position = this.shuffleOrder.size() - 1;
            }

            this.currentIndex = this.shuffleOrder.get(position);
        } else {
            this.currentIndex = (this.currentIndex <= 0) ? this.items.size() - 1 : this.currentIndex - 1;
        }

        return true;
    }

    /**
     * There is no state shared between playlists to check.
     */
    static void checkConsistency() {
    }

    /**
     * True when the track types array named after the calling activity, for example
     * Audio167247_track_types, holds a podcast row; such a list is fetched by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                                                           "array", context.getPackageName());

        if (typesId != 0) {
            for (String type : context.getResources().getStringArray(typesId)) {
                if ("podcast".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // Stored playlists. TODO(playlists helper): implement.

    /**
     * Builds the list from the store's file contents.
     */
    Playlist(PlaylistStore store, Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistStore {

        public enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.IDLE;
        /**
         * The file's modification time, in milliseconds since the epoch.
         */
        public long lastModified;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
        }

        public boolean isFailed() {
            return this.state == StoreState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String fileName) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public void write(DataOutputStream outputStream) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    /**
     * Turns the rows of the four track arrays into a playlist.
     */
    public static class PlaylistExpander {

        public enum ExpandState { QUEUED, FROM_RESOURCES, RUNNING, EXPANDED, CANCELLED }

        public String playlistId;
        public String title;
        public String activityClassName;
        public String assetFolder;
        public String album;
        public String artist;
        public String genre;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpandState expandState = ExpandState.QUEUED;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            throw new UnsupportedOperationException("TODO");
        }

        public void cancel() {
            this.expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.expandState == ExpandState.CANCELLED;
        }
    }
}
