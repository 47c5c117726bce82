/*
 * Loads, expands and saves one shared playlist on a background worker, reporting each outcome by
 * broadcast and recording a status string in private shared preferences that other components read
 * through the static status helpers. LOAD reads a stored playlist through a PlaylistStore and
 * accepts it only if it is young enough; EXPAND builds a new playlist from the current one plus
 * four string-array resources, optionally saving it; SAVE writes the current playlist to a private
 * file. The static current playlist is the hand-off point: a successful load or expand replaces it
 * before broadcasting, and expand and save read it. CANCEL is handled at once on the main thread
 * by flagging the store and expander held in fields, which the worker checks when its operation
 * returns.
 */
package com.privinor.popularsong2017;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, LOAD, EXPAND and SAVE intents run one at a time on a single worker thread
 * in arrival order, so a save queued after a load sees the playlist that load produced.
 */
public class Audio167247_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD
    static final String ACTION_LOAD = "com.privinor.popularsong2017.Audio167247.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.privinor.popularsong2017.Audio167247.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.privinor.popularsong2017.Audio167247.PlaylistManager.action.EXPAND";
    /**
     * CANCEL takes effect in onStartCommand; when the queued copy reaches onHandleIntent no branch
     * matches it, so it does nothing there.
     */
    static final String ACTION_CANCEL  = "com.privinor.popularsong2017.Audio167247.PlaylistManager.action.CANCEL";

    // Defines extras used with the action Intents.
    static final String EXTRA_FILENAME = "com.privinor.popularsong2017.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent the age limit is one day, and zero or a negative value turns the
     * age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.privinor.popularsong2017.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the name of a PlaylistStatus constant, taken from the status field when the broadcast
     * is built.
     */
    static final String EXTRA_STATUS = "com.privinor.popularsong2017.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.privinor.popularsong2017.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ids of string-array resources that EXPAND reads to give the expander its sources; each
     * defaults to 0 when the extra is missing.
     */
    static final String EXTRA_FILES_RES_ID = "com.privinor.popularsong2017.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.privinor.popularsong2017.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privinor.popularsong2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.privinor.popularsong2017.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only together with a filename extra other than the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privinor.popularsong2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Prefix that each broadcast action below appends its own suffix to.
     */
    static final String BROADCAST_ACTION = "com.privinor.popularsong2017.Audio167247.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION + "ERROR";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.privinor.popularsong2017.Audio167247.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so a cancel only reaches the store of the most recent
     * operation.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so once set every later intent handled by this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    // NOTE, single, current Playlist
    private static Playlist currentPlaylist;

    /**
     * The name given to the superclass names the worker thread.
     */
    public Audio167247_PlaylistManager() {
        super("Audio167247_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper reads the preference afresh, so it sees the status committed by the latest
     * setStatus even from another component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null && status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end by writing a file.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
    }

    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone; otherwise a store still loading or
        // saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.state == Playlist.PlaylistStore.StoreState.LOADING || store.state == Playlist.PlaylistStore.StoreState.SAVING)) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Only a running or queued expander is cancelled; one already finished is left untouched.
        if (expander != null && (expander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING || expander.expandState == Playlist.PlaylistExpander.ExpandState.QUEUED)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Checked here rather than in onHandleIntent because the worker is busy with the
            // current intent; setting the flags from the main thread lets that operation see the
            // cancel when it returns, and stopSelf then ends the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass call still queues every intent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing filename sends the error broadcast without a filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // and returns a playlist only in the FRESH case.
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // A failed store is reported as CANCELLED_LOADING here, and so is an expander
                    // cancelled during an earlier expand, because that field is not cleared.
                    if (cancelled || (store != null && store.isFailed()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist sees the new one; the
                                // status stays FRESH.
                                setCurrentPlaylist(playlist);

                                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedBroadcast);
                            }
                        } else {
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why there is no playlist.
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedBroadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once so the rest of the expand works on one playlist even
                // if the field is replaced meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;

                    final int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string counts as no file: with the extra missing, filename is
                    // null and isSave is true, so savePlaylist later rejects the null name and
                    // reports ERROR_SAVING.
                    boolean isSave = !"".equals(filename);
                    final boolean save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && isSave;

                    Playlist playlist = null;
                    if (!cancelled && source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL arriving during
                            // build can reach this expander; metadata from the source is copied
                            // over.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_resid);
                                String[] titles = resources.getStringArray(titles_resid);
                                String[] descriptions = resources.getStringArray(descriptions_resid);
                                String[] track_types = resources.getStringArray(track_types_resid);

                                expander.assetFolder = source.assetFolder;
                                expander.album = source.album;
                                expander.artist = source.artist;
                                expander.genre = source.genre;

                                playlist = expander.setSources(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist built just before a
                    // cancel is dropped and the current playlist stays as it was.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // notify expanded playlist...
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedBroadcast);
                        }

                        if (save_after_expanding) {
                            // Runs after the expanded broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, typically because no load has succeeded yet, so
                    // there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist checks the playlist and filename itself and reports ERROR_SAVING
                // when either is unusable.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the store loads without failing and its contents are young
     * enough; every path records its outcome with setStatus.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        boolean storeFailed = false;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before load starts, so the age is measured from the moment of
                // the request.
                final long timeNow = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isFailed() || store.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    storeFailed = true;
                }

                if (!storeFailed) {
                    // Example: with the one-day limit of 86400000 ms and a file modified two hours
                    // earlier, age is 7200000, within the limit, so the result is FRESH; a
                    // lastModified in the future gives a negative age and STALE unless the limit
                    // is off.
                    long age = (timeNow - store.lastModified);
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            } catch (FileNotFoundException fnfException) {
                // Listed before IOException because it is a subclass and would otherwise never be
                // reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so the status is readable by readStatus as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { error.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(error);
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to the error tail at
     * the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy and CANCEL act on this save's store.
            store = new Playlist.PlaylistStore(playlist);
            try {
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.SAVING;
                    DataOutputStream outputStream = null;
                    try {
                        outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        store.write(outputStream);
                        store.state = Playlist.PlaylistStore.StoreState.SAVED;
                    } catch (IOException ioException) {
                        store.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown after marking the store FAILED so the outer catch reports
                        // ERROR_SAVING.
                        throw ioException;
                    } finally {
                        if (outputStream != null) {
                            try {
                                // flush and close run even after a write failure, and close even
                                // after a failed flush. An exception from either leads to
                                // ERROR_SAVING.
                                outputStream.flush();
                            } catch (IOException ioException) {
                                throw ioException;
                            } finally {
                                outputStream.close();
                            }
                        }
                    }

                    // Reached only when the write, flush and close all succeed.
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedBroadcast);
                }

                // Leaving here on success keeps the error tail below from running.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // reached on invalid arguments or when writing the file failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
