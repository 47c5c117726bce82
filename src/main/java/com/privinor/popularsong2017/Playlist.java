/*
 * Holds an ordered list of AudioItems with a current index that is -1 until a valid index is set,
 * and moves that index forward or back under the play and repeat modes. In SHUFFLE, moves follow
 * shuffleOrder, which is rebuilt whenever it is null or its size no longer matches the list.
 * PlaylistStore turns a playlist into JSON and back, and the constructor that takes a store copies
 * the fields of the list the store holds. PlaylistExpander builds a new playlist from parallel
 * arrays of files, titles, descriptions and track types, reading podcast feeds over HTTP, and can
 * be cancelled from another thread through its volatile state.
 */
package com.privinor.popularsong2017;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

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
    /**
     * The store constructor takes this list by reference from the loaded playlist.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE, the track indexes in playing order; null until shuffle() first runs.
     */
    public ArrayList<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState;
    /**
     * Not written to JSON and not taken by the store constructor, so it starts at Stopped after a
     * load.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; only setCurrentIndex, the two move methods and the store
     * constructor change it.
     */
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
        // A stale index, e.g. 5 on a three-track list, keeps the previous value rather than
        // clearing it.
        if (this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Checking validity first means -1 is never reported as current, even while currentIndex
        // is -1.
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
        // Titles and items are not compared, so a reloaded or rebuilt list with the same id and
        // activity counts as the same.
        return (other != null) && EqualityUtils.equal(this.id, other.id)
                && EqualityUtils.equal(this.activityClassName, other.activityClassName);
    }

    /**
     * A new random playing order of every track, the current one first, so each plays once
     * before the order repeats.
     */
    public void shuffle() {
        // With currentIndex at -1 every index goes into the pool and no track is put first.
        ArrayList<Integer> order = new ArrayList<>();

        for (int x = 0; x < this.items.size(); x++) {
            if (x != this.currentIndex) {
                order.add(x);
            }
        }

        // The current track is left out, the rest shuffled, then it is put at position 0; e.g.
        // current 2 of four tracks gives [2, a, b, c] with a, b, c a random order of 0, 1 and 3.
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

        // Replay happens only for a finished track with a valid index; a manual press under
        // ONE_TRACK still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (this.repeatMode == RepeatMode.ONE_TRACK) && this.isValidIndex(this.currentIndex)) {
            return true;
        }

        // A manual press always wraps; a finished track wraps only under ALL_TRACKS.
        boolean wrap = (reason == AdvanceReason.MANUAL) || (this.repeatMode == RepeatMode.ALL_TRACKS);

        if (this.playMode == PlayMode.SHUFFLE) {
            // A rebuild after tracks were added or removed puts the current track first, so this
            // move goes to the track at position 1.
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
                this.shuffle();
            }

            // indexOf gives -1 when the current index is not in the order, e.g. while it is -1, so
            // the move starts at position 0.
            int position = this.shuffleOrder.indexOf(this.currentIndex) + 1;

            if (position >= this.shuffleOrder.size()) {
                if (!wrap) {
                    return false;
                }

                position = 0;
            }

            this.currentIndex = this.shuffleOrder.get(position);
        } else {
            // From -1 this gives 0, so the first move on a list with no current track goes to the
            // first track.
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
        // An empty list leaves the index untouched and reports no move.
        if (this.items.isEmpty()) {
            return false;
        }

        if (this.playMode == PlayMode.SHUFFLE) {
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != this.items.size())) {
                this.shuffle();
            }

            // When the current track is first in the order, or absent from it (indexOf gives -1,
            // minus 1 is -2), the move wraps to the last entry.
            int position = this.shuffleOrder.indexOf(this.currentIndex) - 1;

            if (position < 0) {
                position = this.shuffleOrder.size() - 1;
            }

            this.currentIndex = this.shuffleOrder.get(position);
        } else {
            // From 0 or -1 the index wraps to the last track; e.g. with five tracks it becomes 4.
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
        // The name is built from the simple name of the context's runtime class, so the array
        // found depends on which class is passed.
        int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                                                           "array", context.getPackageName());

        // getIdentifier returns 0 when no array of that name exists, which reads as not
        // expandable.
        if (typesId != 0) {
            for (String type : context.getResources().getStringArray(typesId)) {
                // Case is ignored, so "Podcast" counts as well.
                if ("podcast".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // Stored playlists.

    /**
     * Takes the list the store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // The store must hold a list, from load or its one-argument constructor, or the first
        // field read throws NullPointerException.
        Playlist loaded = store.playlist;

        this.id = loaded.id;
        this.title = loaded.title;
        this.activityClassName = loaded.activityClassName;
        this.assetFolder = loaded.assetFolder;
        this.album = loaded.album;
        this.artist = loaded.artist;
        this.genre = loaded.genre;
        // items and shuffleOrder are the loaded list's own objects, so a change through one
        // playlist shows in the other.
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.playMode = loaded.playMode;
        this.repeatMode = loaded.repeatMode;
        this.expandMode = loaded.expandMode;
        this.expandState = loaded.expandState;
        // Assigned directly, not through setCurrentIndex, so the stored value is kept as it is.
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistStore {

        public enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile because it is read and written across threads; load checks it once more at its
         * end.
         */
        public volatile StoreState state = StoreState.IDLE;
        /**
         * The file's modification time, in milliseconds since the epoch.
         */
        public long lastModified;
        /**
         * Null after the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFailed() {
            return this.state == StoreState.FAILED;
        }

        /**
         * Reads the app's file. Throws FileNotFoundException when the file does not exist, and
         * IOException when it can't be read or is not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // Nothing in load sets FAILED; an exception leaves the state at LOADING.
            this.state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // openFileInput reads from the app's private files directory and throws
            // FileNotFoundException when the file is absent.
            try (InputStream inputStream = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }

            // File.lastModified gives 0 when the time can't be read.
            this.lastModified = context.getFileStreamPath(fileName).lastModified();

            try {
                // Decoded as UTF-8, the same encoding write uses.
                this.playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), "UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf with an unknown name, so a
                // bad type or mode counts as not a playlist too.
                throw new IOException("Not a playlist: " + fileName, e);
            }

            // LOADED is set only if no other thread changed the state during the read, e.g. to
            // CANCELLED, so that change is not overwritten.
            if (this.state == StoreState.LOADING) {
                this.state = StoreState.LOADED;
            }
        }

        /**
         * Writes the list as one UTF-8 JSON text with no length prefix; load reads a whole file
         * back as one JSON object.
         */
        public void write(DataOutputStream outputStream) throws IOException {
            try {
                outputStream.write(toJson(this.playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers deal with IOException alone.
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();

            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value leaves the key out, and optString on load reads
                // a missing key back as null.
                items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                                          .put("description", item.description).put("artist", item.artist)
                                          .put("album", item.album).put("year", item.year));
            }

            // currentIndex is written as it is, -1 included.
            JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("activityClassName", playlist.activityClassName).put("assetFolder", playlist.assetFolder)
                    .put("album", playlist.album).put("artist", playlist.artist).put("genre", playlist.genre)
                    .put("playMode", playlist.playMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("expandMode", playlist.expandMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("items", items);

            // Null optional fields are left out, so fromJson leaves them null.
            if (playlist.expandState != null) {
                json.put("expandState", playlist.expandState.name());
            }

            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }

            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // items, each item's type, the three modes and currentIndex are required: the get
            // methods throw JSONException when one is missing.
            JSONArray items = json.getJSONArray("items");

            for (int x = 0; x < items.length(); x++) {
                JSONObject row = items.getJSONObject(x);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(row.getString("type")), optString(row, "uri"),
                                               optString(row, "title"), optString(row, "description"));

                item.artist = optString(row, "artist");
                item.album = optString(row, "album");
                item.year = optString(row, "year");
                playlist.items.add(item);
            }

            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.activityClassName = optString(json, "activityClassName");
            playlist.assetFolder = optString(json, "assetFolder");
            playlist.album = optString(json, "album");
            playlist.artist = optString(json, "artist");
            playlist.genre = optString(json, "genre");
            // valueOf throws IllegalArgumentException for a name that is not a constant, which
            // load turns into IOException.
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));

            if (json.has("expandState")) {
                playlist.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            }

            JSONArray order = json.optJSONArray("shuffleOrder");

            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();

                for (int x = 0; x < order.length(); x++) {
                    // The saved order is not checked against the item count; the move methods
                    // rebuild it when the sizes differ.
                    playlist.shuffleOrder.add(order.getInt(x));
                }
            }

            // Items are added first so this check sees the real size; an out-of-range index, e.g.
            // 7 in a five-track list, leaves it at -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        /**
         * A missing or null value reads as null, not as the text "null".
         */
        private static String optString(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Turns the rows of the four track arrays into a playlist. A podcast row becomes one
     * downloadable item per episode of its feed, fetched in build() unless the expander is
     * FROM_RESOURCES.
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
        /**
         * volatile so a cancel made on one thread is seen by build running on another.
         */
        public volatile ExpandState expandState = ExpandState.QUEUED;
        /**
         * An empty default makes build return an empty list before setSources; once set, titles,
         * descriptions and trackTypes must be at least as long as files, as build reads them at
         * the same index.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The context is not used; every field keeps its default.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Builds the list row by row; a row that can't be read is skipped, and a cancel stops it
         * between rows and between a feed's items.
         */
        public Playlist build() {
            // FROM_RESOURCES is never moved to RUNNING or EXPANDED here, and podcast rows are
            // skipped under it.
            boolean fetch = (this.expandState != ExpandState.FROM_RESOURCES);

            // A cancel made before build starts is kept rather than overwritten with RUNNING.
            if (fetch && !this.isCancelled()) {
                this.expandState = ExpandState.RUNNING;
            }

            Playlist playlist = new Playlist();

            for (int x = 0; (x < this.files.length) && !this.isCancelled(); x++) {
                // Locale.US keeps the case mapping the same on every device, so e.g. a Turkish
                // default locale can't change how "STREAM" is lowered.
                String type = this.trackTypes[x].toLowerCase(Locale.US);

                // Rows of any other type, and podcast rows when not fetching, add nothing.
                if ("asset".equals(type) || "url".equals(type) || "stream".equals(type)) {
                    // The type goes back to upper case to name the enum constant, e.g. "url"
                    // becomes URL.
                    playlist.items.add(new AudioItem(AudioItem.Type.valueOf(type.toUpperCase(Locale.US)), this.files[x],
                                                     this.titles[x], this.descriptions[x]));
                } else if ("podcast".equals(type) && fetch) {
                    try {
                        playlist.items.addAll(this.readFeed(this.files[x]));
                    } catch (IOException | XmlPullParserException e) {
                        Log.w("PlaylistExpander", "Skipping " + this.files[x] + ": " + e);
                    }
                }
            }

            playlist.id = this.playlistId;
            playlist.title = this.title;
            playlist.activityClassName = this.activityClassName;
            playlist.assetFolder = this.assetFolder;
            playlist.album = this.album;
            playlist.artist = this.artist;
            playlist.genre = this.genre;
            playlist.playMode = this.playMode;
            playlist.repeatMode = this.repeatMode;
            playlist.expandMode = this.expandMode;
            // With no items this index is rejected and the list keeps -1.
            playlist.setCurrentIndex(0);

            // A cancelled build returns whatever rows were gathered, with its state left as
            // CANCELLED.
            if (fetch && !this.isCancelled()) {
                this.expandState = ExpandState.EXPANDED;
            }

            playlist.expandState = this.expandState;
            return playlist;
        }

        /**
         * One URL item for each of the feed's items that has an enclosure.
         */
        private ArrayList<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            ArrayList<AudioItem> episodes = new ArrayList<>();
            // A malformed URL throws MalformedURLException, an IOException, so build skips the
            // row.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }

                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);

                boolean inItem = false;
                String episodeTitle = null;
                String description = null;
                String uri = null;

                // The cancel check runs on every parser event, so a cancel returns the episodes
                // read so far.
                for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !this.isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        // Each new item clears the fields, so one episode's title or uri can't
                        // carry into the next.
                        if ("item".equals(name)) {
                            inItem = true;
                            episodeTitle = null;
                            description = null;
                            uri = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser at its end
                            // tag.
                            episodeTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // A later enclosure in the same item replaces the earlier url.
                            uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                        inItem = false;

                        if (uri != null) {
                            // Title and description may be null here when the item lacks those
                            // tags.
                            episodes.add(new AudioItem(AudioItem.Type.URL, uri, episodeTitle, description));
                        }
                    }
                }
            } finally {
                // Runs on success and on every exception alike.
                connection.disconnect();
            }

            return episodes;
        }

        public void cancel() {
            // Only sets the state; a running build stops at its next row or feed event.
            this.expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.expandState == ExpandState.CANCELLED;
        }
    }
}
