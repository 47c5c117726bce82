/*
 * Shows a playlist whose playback runs in a bound AudioService. Taps, menu picks and long-press
 * actions become start-service intents, and the service's broadcasts come back through
 * AudioServiceReceiver to update the seek bar, times, title and play/pause buttons. The list is
 * either built from resource arrays or obtained from Audio167247_PlaylistManager, which loads,
 * expands and saves it and answers through PlaylistManagerReceiver. A bound AudioCacheService
 * holds each row's download state, which CacheStateUpdateTask reconciles off the main thread.
 * Shuffle and repeat modes persist in shared preferences and are copied into both playlists, and
 * onStart binds both services and registers the receivers while onStop undoes both.
 */
package com.privinor.popularsong2017;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport and mode buttons. It also receives
 * PlaylistAdapter's row callbacks: onTrackSelected for a tap and onCreateTrackMenu for a long
 * press, both keyed by row position in the current playlist.
 */
public class Audio167247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable consults
     * it.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound, cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop. While it runs in the
     * background it reads the playlist and both service fields of this activity.
     */
    private Audio167247.CacheStateUpdateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's text. It is captured in
     * onSaveInstanceState while the dialog is open, restored in onCreate, applied by
     * onPrepareDialog after layout, and reset to 0 whenever showTrackInfo opens fresh info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings here and below are filled by fillTrackInfo, rendered by
     * onPrepareDialog for dialog 2 and round-tripped through the saved-state bundle, so the dialog
     * can be rebuilt after a configuration change without fetching again. An empty or null value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up; non-null means a
     * fetch is wanted or running. It is saved as a Parcelable so a recreated activity can start
     * the fetch again, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    AsyncLoader trackInfoTask;
    /**
     * URI of the last stream whose lookup produced empty metadata. isNewErrorHtml compares against
     * it so the same stream is not queried twice in a row. Volatile, so a write is seen at once by
     * any thread that reads it.
     */
    volatile String lastErrorHtml;
    /**
     * True when the list comes from the playlist manager rather than straight from resource
     * arrays. It enables the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that sees both a playlist
     * and a service starts track 0 and clears it; onCreate sets it false.
     */
    private boolean pendingRestore;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then shows the spinner. It is saved in the bundle so a spinner survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate; it
     * stays -1 until then or if the name is absent. It selects the activity label used as the
     * share-text fallback.
     */
    int parentIndex = -1;
    /**
     * Together with pendingTrackIndex, remembers the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the row across permission dialogs and the settings screen. A -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Reused by showToast, so a new mode message replaces the one on screen instead of queuing a
     * second toast.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyColorTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar text color. themeIconColor tints play, pause,
     * skip, the time labels and an active shuffle or repeat indicator; activeIconColor tints the
     * indicators when they are off.
     */
    private int themeIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in flight is also released, and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting. As initialized, only share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Toggled on every blink tick; the next tick shows the time label when this is true and hides
     * it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on that
     * thread's looper. showTrackInfo and onPrepareDialog use it to defer dialog work out of the
     * current call.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the AudioService connection started in onStart or playTrackAt and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, whose serviceReference yields the running
            // service object. Later calls on audioService are therefore direct method calls rather
            // than intents.
            Audio167247.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio167247.this.serviceBound = true;

            // Run first so the seek bar, times and play/pause buttons reflect whatever the service
            // was already doing before the playlists are compared.
            Audio167247.this.updateSeekControls();

            // If the track is paused, start blinking the time played text again.
            if (Audio167247.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio167247.this.startBlinking();
            }

            // There are three outcomes. If the service holds an equivalent non-empty list, the
            // activity adopts that object so both share one current index. If it holds none or an
            // empty one, the activity's list replaces it. If it holds a different non-empty list,
            // that list is left alone.
            if ((Audio167247.this.playlist != null) && (Audio167247.this.audioService != null)) {

                Playlist servicePlaylist = Audio167247.this.audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio167247.this.playlist.isSameAs(servicePlaylist)) {
                        Audio167247.this.playlist = servicePlaylist;
                        // The same pair of settings, requestSource 0 and auto-resume off, precedes
                        // playTrackAt's play intent and the pause, stop and rewind context
                        // actions.
                        Audio167247.this.audioService.requestSource = 0;
                        Audio167247.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio167247.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            // Refreshes the rows so they show the service list's current track and
                            // state.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio167247.this.audioService.setPlaylist(Audio167247.this.playlist);
                    Audio167247.this.audioService.requestSource = 0;
                    Audio167247.this.audioService.setAutoResume(false);
                }

                // Only reached with both a playlist and a service present, so playTrackAt can
                // start playback at once.
                if (Audio167247.this.pendingRestore) {
                    Audio167247.this.playTrackAt(0);
                    Audio167247.this.pendingRestore = false;
                }
            }

            // Both icons read the saved preferences, so they show the stored modes even if the
            // service list carries others.
            Audio167247.this.updateShuffleIcon(Audio167247.this.getPlaylistMode());
            Audio167247.this.updateRepeatIcon(Audio167247.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy nulls it.
            Audio167247.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService connection, makes sure this activity's cache file is the one
     * open in the service, then starts a background pass over the rows.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio167247.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio167247.this.cacheServiceBound = true;

            AudioCacheService cacheService = Audio167247.this.audioCacheService;
            // Each activity keeps its own cache file, named after the class.
            String cacheFile = "Audio167247_cache.dat";

            if (cacheFile.length() > 0) {
                // If no file is open yet, this one is loaded directly. If another activity's file
                // is open, that file is saved and this name is recorded as pending. If this same
                // file is open, the pending name is cleared and nothing reloads.
                if ((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0)) {
                    if (!cacheFile.equals(cacheService.loadedFileName)) {
                        // Close the cache that is open now; the new one is opened afterwards.
                        cacheService.pendingFileName = cacheFile;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    cacheService.loadCache(cacheFile);
                }
            }

            // Brings the rows' cache states in line with the files and the player.
            Audio167247.this.cacheStateTask = new Audio167247.CacheStateUpdateTask();
            // Must be set before execute, because doInBackground reads the playlist and both
            // services through this field.
            Audio167247.this.cacheStateTask.activity = Audio167247.this;
            Audio167247.this.cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio167247.this.cacheServiceBound = false;
            Audio167247.this.cacheLoadTask = null;
        }
    };

    // Makes the current time text blink while playback is paused.
    private BlinkScheduler blinkController = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (Audio167247.this.currentTimeView != null) {
                // Shows the label when blinkVisible is true and hides it otherwise, then flips the
                // flag, so successive runs alternate. Without a time label a tick does nothing.
                if (Audio167247.this.blinkVisible) {
                    Audio167247.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio167247.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio167247.this.blinkVisible = !Audio167247.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service once a second. It reposts
     * itself only while the service reports playing, so after a pause or stop it ends, and
     * updateSeekControls must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentTime;

            if (Audio167247.this.audioService != null) {

                if (Audio167247.this.seekBar != null) {

                    currentTime = Audio167247.this.audioService.getCurrentPosition();

                    // -1 means the service has no position, so the label falls back to 0:00.
                    if (currentTime != -1) {
                        Audio167247.this.seekBar.setProgress(currentTime);
                        Audio167247.this.setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                    } else {
                        Audio167247.this.seekBar.setProgress(currentTime);
                        Audio167247.this.setCurrentTimeText("0:00");
                    }

                    if (Audio167247.this.audioService.isPlaying()) {
                        // Posting through the seek bar queues the next run on the view's UI
                        // thread.
                        Audio167247.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Writes the first fully visible row, the playlist's player state name and its current index
     * to this activity's private preferences. refreshPlaylistView reads listIndex back to scroll,
     * and both onPause and the refresh action call this.
     */
    private void savePlayerState() {
        // When restarting the activity, scroll back to this position.

        if (this.layoutManager != null) {
            int firstVisible;

            firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is fully visible, for example with an empty list; it is
            // stored as row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, so that call has to come before startService. The intent itself only names the file.
     */
    private void savePlaylist() {
        // Save the current playlist, including the currently playing track.

        Intent saveIntent = new Intent(Audio167247_PlaylistManager.ACTION_SAVE, null,
                                       this, Audio167247_PlaylistManager.class);

        saveIntent.putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, "Audio167247_playlist.json");
        Audio167247_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, and otherwise points the existing one at the current
     * playlist. It then scrolls to the row saved by savePlayerState and, if a restore is pending,
     * starts playback. It is called after each playlist build or load.
     */
    private void refreshPlaylistView() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int firstVisible;

                // 0 when nothing was saved yet, so a first launch starts at the top.
                firstVisible = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (this.pendingRestore && (this.playlist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                // Playback restarts at track 0 only when the service is stopped, or is paused on a
                // different list. If it is playing, or paused on this same list, nothing starts.
                // pendingRestore is cleared in either case.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }

                this.pendingRestore = false;
            }
        }
    }

    /**
     * Returns the repeat mode from the shared preferences file used for both modes, defaulting to
     * OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode takes precedence.

        Playlist.RepeatMode   mode = null;
        SharedPreferences     prefs;

        prefs = this.getSharedPreferences("com.privinor.popularsong2017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must be an enum constant name, because valueOf throws
            // IllegalArgumentException for anything else; an absent key yields OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // mode is still null only when no preferences object came back. The local playlist, then
        // the service, and finally OFF supply it, in that order.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, and stores
     * the mode for getRepeatMode and onPrepareOptionsMenu. It then shows the optional toast; a
     * null or empty toastText shows nothing, which the menu handlers rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.privinor.popularsong2017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * Picks a drawable and tint for each mode. OFF uses the plain repeat icon in activeIconColor,
     * ONE_TRACK the repeat-one icon in themeIconColor, and ALL_TRACKS the plain icon in
     * themeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = this.findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Counterpart of getRepeatMode for shuffle: it uses the same preferences file, the key
     * PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getPlaylistMode() {
        // The saved mode takes precedence.

        Playlist.PlayMode   mode = null;
        SharedPreferences   prefs;

        prefs = this.getSharedPreferences("com.privinor.popularsong2017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlayMode name;
            // an absent key gives SEQUENTIAL.
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses activeIconColor. SHUFFLE only changes the
     * tint to themeIconColor and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.PlayMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the play mode on the local playlist and, if present, on the service's list, reshuffling
     * both for SHUFFLE. It then redraws the button, persists the mode and shows the optional
     * toast. Switching to SEQUENTIAL leaves both shuffle orders as they are.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String toastText) {

        if (this.playlist != null) {
            this.playlist.playMode = mode;

            if (mode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playMode = mode;

            if (mode == Playlist.PlayMode.SHUFFLE) {
                // The local order is copied only when the service list has no items or has as many
                // items as the local order has entries. Otherwise the service list shuffles on its
                // own, so the two orders differ.
                boolean wasCopied = false;

                // Share the shuffle order with the service's playlist when the sizes match.
                if ((this.playlist != null) && (this.playlist.shuffleOrder != null)
                        && ((serviceList.items == null) || (serviceList.items.size() == 0)
                            || (this.playlist.shuffleOrder.size() == serviceList.items.size()))) {
                    // Example: a local order of 12 entries and a 12-item service list end up with
                    // equal orders. A new list is made, so later reshuffles of either playlist
                    // leave the other's order untouched.
                    serviceList.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    wasCopied = true;
                }

                if (!wasCopied) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.privinor.popularsong2017.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * Dispatches by view id. Play, pause and stop send service intents. Prev and next go to the
     * service only when it plays this playlist, and otherwise just move the local cursor. The two
     * indicators toggle or cycle the modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            String message = null;

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The activity's list is handed over first, so the play intent's index refers
                    // to it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.requestSource = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack;

                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    } else {
                        // Without a playlist, track 0 is requested.
                        currentTrack = 0;
                    }

                    intent.putExtra("com.privinor.popularsong2017.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.privinor.popularsong2017.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, the highlight moves locally and
                // nothing plays; the adapter then redraws every row.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    message = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click then turns it off.
                if (this.getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();

                // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the listeners and the list, finds parentIndex, and restores
     * dialog and menu state from the bundle. It then obtains the playlist: from the manager's load
     * when it is expandable, from resource arrays otherwise, or from a manager run that is already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio167247_activity_title);

        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups also cache the buttons for updatePlayPauseVisibility.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the RecyclerView and its layout manager.

        this.recyclerView = this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not alter its own size, so it
        // need not relayout itself on each change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Runs only while parentIndex is unset; if no entry matches, it stays -1.
        if (this.parentIndex == -1) {

            String[] classNames;
            String className;
            String packageName;

            classNames = this.getResources().getStringArray(R.array.activity_000_classes);

            className = this.getClass().getName();
            packageName = this.getPackageName() + ".";

            // Matches the full class name against the package prefix plus each entry. For example,
            // entry "Audio167247" matches "com.privinor.popularsong2017.Audio167247".
            for (int x = 0; x < classNames.length; x++) {
                if (className.equals(packageName + classNames[x])) {
                    this.parentIndex = x;
                    break;
                }
            }
        }

        // Restore state
        if (savedInstanceState != null) {

            // Track information dialog status
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names must match those written in onSaveInstanceState.
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True if a fetch was in progress or the info dialog was open; this changes the age
            // limit passed to the playlist load below.
            restoringTrackInfo = (this.pendingTrackInfoItem != null) || this.showingTrackInfo;

            // Track information settings
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when the key is absent, which leaves the description at its top.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Control settings
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the last title back on screen before any service broadcast arrives.
                this.setTrackTitle(this.statusText);
            }

            // Menu settings
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the playlist.
        // If the playlist manager is loading or expanding the playlist already, don't start it again.

        this.pendingRestore = false;

        // Skipped when the manager is already busy, so a second run is not started; the list then
        // comes through PlaylistManagerReceiver's LOADED or EXPANDED handling.
        if (!Audio167247_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A playlist up to one day old is taken, as in onRestart. 0 is passed while the
                // track info dialog is being restored.
                this.startPlaylistLoad((!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {                                // the playlist with tracks defined in arrays

                // Builds the list directly from the four track resource arrays, tagged with this
                // playlist id, the saved modes and this class name, and shows it at once without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio167247/playlist_640274_652434_167247";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;

                Resources resources = this.getResources();

                expander.setSources(resources.getStringArray(R.array.Audio167247_track_files), resources.getStringArray(R.array.Audio167247_track_titles),
                           resources.getStringArray(R.array.Audio167247_track_descriptions), resources.getStringArray(R.array.Audio167247_track_types));

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();

                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {

            // If this is the first creation, estimate whether the playlist is expandable.

            if (savedInstanceState == null) {
                // Only on a first creation, because on recreation both flags were already restored
                // from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio167247_PlaylistManager.isExpanding(this)) {
                // Shown at once when an expansion is running; if the menu does not exist yet,
                // progressPending defers it.
                this.showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colors from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track details laid out from audio_track_info,
     * and 3 is an indeterminate progress dialog shown while they are fetched. onPrepareDialog
     * fills 2 and starts the fetch for 3 each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {    // Show track information dialog box
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text and scroll views.
                this.trackInfoView = LayoutInflater.from(this)
                                       .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        // Cleared on OK or cancel, so a recreated activity does
                                        // not reopen the dialog.
                                        Audio167247.this.showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        Audio167247.this.showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            }

            case 3: {    // Display a dialog box indicating we're getting the track information

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Clearing the pending item means a later save records no fetch to
                        // restart. removeDialog drops the managed instance, so the next
                        // showDialog(3) builds a new one.
                        if (Audio167247.this.trackInfoTask != null) {
                            Audio167247.this.trackInfoTask.cancel(true);
                            Audio167247.this.trackInfoTask = null;
                            Audio167247.this.pendingTrackInfoItem = null;

                            Audio167247.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any metadata fetch still running and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Share builds its text from the service when it has a prepared track, from the local
     * playlist's current item otherwise, and from the activity label when both give nothing. Stop
     * and refresh act directly, and the mode items are handled further down.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                // Example: the now-playing text "Song" with a shareable URI gives
                // listening_to("Song") followed by a space and the URI. If the text equals
                // no_track, only the URI remains.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String trackName = this.audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();

                    if ((trackItem != null) && trackItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += trackItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = this.playlist.getCurrentItem();

                    nowPlaying = this.buildNowPlayingText(trackItem);
                }

                // Fallback text: the label of this activity, found through parentIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.parentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                this.savePlayerState();
                this.expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                // Returning false sends the item on to the base class too, after the mode has
                // already been applied.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the mode is left alone and the item goes to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu item that matches each saved mode, so the radio groups open on the
     * current choice. Repeat values other than the three known ones fall back to the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem sub = subMenu.findItem((this.getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode;
                int                 id;

                mode = this.getRepeatMode();

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem sub = subMenu.findItem(id);

                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialog 2 from the stored trackInfo strings, or starts the right metadata loader for
     * dialog 3. For artist, album, year, stream status and description, the heading, divider and
     * text are shown together when the value is non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView   textView;
        View       headerView;
        View       lineView;

        if (id == 2) {         // Show track information dialog box
            // Skipped when the dialog is not flagged as showing, which leaves its previous
            // contents.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {

                textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the position remembered in onSaveInstanceState,
                        // once the view has been laid out.

                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The offset is 0 after showTrackInfo, so only a restored
                                    // dialog opens scrolled.
                                    scrollView.scrollTo(0, Audio167247.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {                   // Display a dialog box indicating we're getting the track information
            // Picks a loader by item kind: streams use RemoteInfoTask on the URI, assets use
            // AssetFileLoadTask on an opened file descriptor, and anything else uses
            // LocalInfoTask. Each result reaches showTrackInfo through postHook.
            final AudioItem audioItem = this.pendingTrackInfoItem;

            if (audioItem != null) {

                // If the item is a stream that has already reported the same error,
                // skip the metadata request and show what we have.

                if (audioItem.type.isStream()) {
                    // A stream whose URI equals lastErrorHtml skips the request and shows empty
                    // metadata at once.
                    if (this.isNewErrorHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;

                        RemoteInfoTask task = new RemoteInfoTask(new LoaderWrapper() {
                            @Override
                            public void postHook(Object returnObject) {
                                Audio167247.this.showTrackInfo(audioItem, (TrackMetadata) returnObject);
                            }
                        });

                        this.trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;

                    LoaderWrapper wrapper = new LoaderWrapper() {
                        @Override
                        public void postHook(Object returnObject) {
                            Audio167247.this.showTrackInfo(audioItem, (TrackMetadata) returnObject);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetFileLoadTask task = new AssetFileLoadTask(wrapper);
                        this.trackInfoTask = task;

                        try {
                            String assetPath = audioItem.uri;
                            String assetFolder = this.playlist.assetFolder;

                            // Example: folder "music" and uri "song.mp3" open "music/song.mp3"; a
                            // null or empty folder opens "song.mp3" as given.
                            String path = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + assetPath : assetPath;

                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, execute is never reached. The fields
                            // are cleared and the dialog shows empty metadata on the next handler
                            // turn, outside this prepare call.
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio167247.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        LocalInfoTask task = new LocalInfoTask(wrapper);

                        this.trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the progress dialog is removed on the next handler turn
                // rather than from inside its own prepare call.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio167247.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts and followed by a space and the
     * URI when it is shareable. For example, title "Song", artist "Band" and no album or year give
     * "Song (Band)". With no title, the URI is used instead. A non-empty result is wrapped in
     * listening_to; with neither title nor URI it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";

                    // With artist, album and year this gives "Song (Band, LP, 1999)"; with album
                    // and year only, "Song (LP, 1999)"; with year only, "Song (1999)".
                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The URI is appended after the title whether or not details were added.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return (text.length() > 0) ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the fields that dialog 2 displays. With real metadata, the title gains two line
     * separators and the stream title, and a five-line status block is built. With null or the
     * empty metadata object, the title is the item title alone and the status is blank. Artist,
     * album and year are blanked in both cases, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Compared by reference with TrackMetadata.empty().
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online; the counts are
            // inserted through the string resources' format arguments.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once. Then, on the handler, it removes the progress
     * dialog, fills the fields, resets the scroll offset, marks the dialog as showing and opens
     * dialog 2. Because the clearing comes first, a save during the delay records no pending
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio167247.this.removeDialog(3);
                    Audio167247.this.fillTrackInfo(item, metadata);
                    Audio167247.this.trackInfoScrollY = 0;
                    Audio167247.this.showingTrackInfo = true;
                    Audio167247.this.showDialog(2);
                    // A stream with no metadata is not queried again.
                    if (item.type.isStream() && (metadata == TrackMetadata.empty())
                            && Audio167247.this.isNewErrorHtml(item.uri)) {
                        // Remembers a stream that returned nothing, so onPrepareDialog skips the
                        // next request for it.
                        Audio167247.this.lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null URL counts as not new, and so does the one recorded in lastErrorHtml; any other
     * string is new.
     */
    private boolean isNewErrorHtml(String url) {
        return (url != null) && !url.equals(this.lastErrorHtml);
    }

    /**
     * False unless the cache service is bound and the URI is non-empty; otherwise it checks that
     * the cache's path for that URI exists on disk.
     */
    private boolean isCachedFileExisting(String uri) {
        return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Asks the user to allow system settings writes. OK opens the system page for this package
     * with request code 50, which onActivityResult matches to resume the flow. Cancel, any other
     * button or a dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio167247.this.pendingRequestCode = -1;
                                Audio167247.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.privinor.popularsong2017"));
                                Audio167247.this.startActivityForResult(permissionIntent, 50);
                                break;

                            default:
                                Audio167247.this.pendingRequestCode = -1;
                                Audio167247.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio167247.this.pendingRequestCode = -1;
                        Audio167247.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then takes one of three paths. If the permission is held, the sound is
     * set at once. If a rationale is needed, an explanation dialog comes before the system
     * request. Otherwise the system request is made directly. The request code doubles as the
     * sound kind in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio167247.this.pendingRequestCode = -1;
                                        Audio167247.this.pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio167247.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio167247.this.pendingRequestCode);
                                        break;

                                    default:
                                        Audio167247.this.pendingRequestCode = -1;
                                        Audio167247.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio167247.this.pendingRequestCode = -1;
                                Audio167247.this.pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }

        } else {
            // 1 is ringtone, 2 notification and 3 alarm; any other code does nothing, and the
            // pending state is cleared afterwards.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons, and callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);

        // Negative button: cancel text with the same click listener.
        alertBuilder.setNegativeButton(android.R.string.cancel, onClickListener);

        alertBuilder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones, that there is a phone radio. Only then does
     * it start SetRingtoneService with the item, the asset folder and the sound type. Each failed
     * check shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;

                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, this.playlist.assetFolder);
                        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three ringtone types are named; any other value throws, so callers must pass one of
     * those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Ignores null or empty text; the single toast is created lazily and reused.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * With -1, themeIconColor becomes the text color of the toolbar theme, and is left unchanged
     * when no theme is set; any other value is used as given. activeIconColor is then the theme's
     * secondary text color derived from it, or equals themeIconColor when there is no theme. Both
     * are applied to the control views.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.themeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        } else {
            this.themeIconColor = color;
        }

        this.activeIconColor = this.themeIconColor;

        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), this.themeIconColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeIconColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeIconColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.themeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeIconColor);
        }
    }

    /**
     * Asks the manager to load the named saved playlist, no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles the result: LOADED adopts the list and NOT_LOADED calls
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent loadIntent = new Intent(Audio167247_PlaylistManager.ACTION_LOAD, null,
                                       this, Audio167247_PlaylistManager.class);

        loadIntent.putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, "Audio167247_playlist.json");
        loadIntent.putExtra(Audio167247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        this.startService(loadIntent);
    }

    /**
     * Publishes an empty expander-built playlist to the manager, passes the four resource array
     * ids and the file name, and asks for a save after expanding. The spinner stays until the
     * receiver sees EXPANDED or an ERROR with status ERROR_EXPANDING. The intent uses the
     * application context.
     */
    private void expandPlaylist() {
        // Start expanding the playlist freshly; it is saved after expanding.

        Intent expandIntent = new Intent(Audio167247_PlaylistManager.ACTION_EXPAND, null,
                                         this.getApplicationContext(), Audio167247_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio167247/playlist_640274_652434_167247";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Audio167247_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio167247_track_files);
        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio167247_track_titles);
        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio167247_track_descriptions);
        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio167247_track_types);
        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_FILENAME, "Audio167247_playlist.json");
        expandIntent.putExtra(Audio167247_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(expandIntent);
        this.showRefreshSpinner();
    }

    /**
     * If the menu item exists, the spinner is shown now; otherwise progressPending makes
     * onCreateOptionsMenu show it later.
     */
    private void showRefreshSpinner() {

        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshSpinner() {

        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    /**
     * The running flag prevents posting a second blink task while one is scheduled.
     */
    private void startBlinking() {
        if (this.blinkController != null) {
            BlinkScheduler scheduler = this.blinkController;

            if (!scheduler.running) {
                scheduler.handler.postDelayed(scheduler.blinkTask, scheduler.interval);
                scheduler.running = true;
            }
        }
    }

    /**
     * Requires the time label. It removes any scheduled tick and leaves the label visible, so a
     * blink does not end with the label hidden.
     */
    private void stopBlinking() {
        if ((this.blinkController != null) && (this.currentTimeView != null)) {
            BlinkScheduler scheduler = this.blinkController;

            scheduler.handler.removeCallbacks(scheduler.blinkTask);
            scheduler.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also looks the seek bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                Playlist current = this.playlist;
                boolean same;

                // same is true when the activity's list is the very service list or equal to it
                // field by field; no index is carried over then.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    same = EqualityUtils.equal(servicePlaylist.title, current.title)
                            && EqualityUtils.equal(servicePlaylist.id, current.id)
                            && EqualityUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                            && EqualityUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                            && EqualityUtils.equal(servicePlaylist.playMode, current.playMode)
                            && EqualityUtils.equal(servicePlaylist.expandMode, current.expandMode)
                            && EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualityUtils.equal(servicePlaylist.expandState, current.expandState)
                            && EqualityUtils.equal(servicePlaylist.items, current.items)
                            && EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }

                if (!same) {
                    // A different list from another source stays in the service untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's index is kept when it points at the item that is actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by equals and then by case-insensitive URI. Example: a playing "Song.MP3"
                    // matches a new entry "song.mp3" on the second pass.
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();

                        index = -1;

                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int x = 0; x < size; x++) {
                                    if (playingItem.equals(newPlaylist.items.get(x))) {
                                        index = x;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = playingItem.uri;

                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();

                                    for (int x = 0; x < size; x++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(x).uri)) {
                                            index = x;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When no match is found, index is -1 and the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list carries over the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.requestSource = 0;
        }
    }

    /**
     * Inflates the audio options menu, keeps the share action in the toolbar or removes it, and
     * keeps the refresh item only when needRefreshAction is set. A spinner requested earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInMenu) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 4 with the flags as initialized
     * adds track info (group 6) and share (group 4), both with id 4. The ringtone entry also needs
     * a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem   item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position, or -1 when there is none, and the group id selects the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean    itemHandled;

        int        currentTrack = item.getItemId();

        if (currentTrack != -1) {

            switch (item.getGroupId()) {

                case 1:         // Ringtone
                    if (this.ringtoneEnabled) {
                        // Sound actions need two grants in turn: system settings writes first,
                        // then storage. When settings writes are already allowed, it goes straight
                        // to the storage step.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, currentTrack);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, currentTrack);
                    }
                    break;

                case 2:         // Notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, currentTrack);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, currentTrack);
                    }
                    break;

                case 3:         // Alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, currentTrack);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, currentTrack);
                    }
                    break;

                case 4:         // Share
                    if (this.shareEnabled) {
                        Intent shareIntent = null;

                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(currentTrack);

                            if (trackItem != null) {
                                // Uses the same text builder as the toolbar share, falling back to
                                // the activity label when the item gives nothing.
                                String shareText = this.buildNowPlayingText(trackItem);

                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.parentIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                String message = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:         // Track information
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(currentTrack);

                        if (trackItem != null) {
                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to start the fetch.
                            this.pendingTrackInfoItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11:        // Download and play
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(currentTrack);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                            // Only downloadable, non-stream items qualify. A bound cache service
                            // is called directly and the break skips the intent; otherwise a
                            // DOWNLOAD intent starts the service. The last argument of
                            // downloadItem matches the AUTOPLAY extra of the intent path.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(trackItem.uri, false, true);
                                break;
                            }

                            Intent intent = new Intent("com.privinor.popularsong2017.AudioCache.action.DOWNLOAD", null,
                                                       this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                    break;

                case 12:        // Download without playing
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(currentTrack);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(trackItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.privinor.popularsong2017.AudioCache.action.DOWNLOAD", null,
                                                       this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;

                case 13:        // Cancel download
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem trackItem = this.playlist.getItem(currentTrack);

                        if (trackItem != null) {
                            AudioCacheService cacheService = this.audioCacheService;
                            String fromUri = trackItem.uri;

                            if ((cacheService.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                CacheItem.CacheState status = cacheService.cache.getItemStatus(fromUri);

                                // Only an item whose cache status is DOWNLOADING is cancelled,
                                // through FileDownloader's cancel action with the URI.
                                if ((status != CacheItem.CacheState.QUEUED) && (status == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null,
                                                               cacheService.getApplicationContext(), FileDownloader.class);

                                    intent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", fromUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                    this.playTrackAt(currentTrack);
                    break;

                case 15:
                    this.playTrackAt(currentTrack);
                    break;

                case 16:        // Pause the current track
                    // Acts only when this row is the current track of the playlist the service is
                    // playing.
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrack)) {
                        this.audioService.requestSource = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 17:        // Stop the current track
                    if ((this.audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrack)) {
                        this.audioService.requestSource = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 18:        // Rewind to the start
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean notify;

                        // On the playing row the service seeks to 0 and the cached resume position
                        // is reset. On any other row only the cached position is reset, which
                        // needs the cache service. The rows are redrawn after either.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrack)) {
                            this.audioService.requestSource = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemPosition(this.playlist.getItemUri(currentTrack), 0);
                            }

                            notify = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getItemUri(currentTrack), 0);
                            notify = true;
                        } else {
                            notify = false;
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:        // Delete from cache
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(currentTrack);

                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(trackItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.privinor.popularsong2017.AudioCache.action.DELETE", null,
                                                       this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.privinor.popularsong2017.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, and its answer is returned as is.
                    return super.onContextItemSelected(item);
            }

            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and name the sound type; a granted
     * first result sets that sound for the remembered row. An empty result array, as when the
     * request is interrupted, does nothing. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlayerState();
        this.retainingInstance = false;
    }

    /**
     * Applies only to manager-backed playlists. An EXPANDED status starts a fresh expansion, SAVED
     * reloads the saved file within the age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {

            AdManager.onActivityRestart();

            PlaylistStatus status = Audio167247_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // DAY_IN_MILLIS is 86,400,000 ms, passed as the maximum age of the saved file.
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores dialog, menu and title state under the keys onCreate reads. The dialog's scroll
     * offset is captured and written only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Track information dialog status

        if (this.pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedState.putString("LastBad7Html", this.lastErrorHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null)) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Track information settings
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Menu settings
        savedState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Control settings
        savedState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service.

        if (!this.serviceBound && !this.serviceBinding) {
            // The flag marks the bind as in flight, so a second onStart does not bind again and
            // onStop unbinds even before the connection arrives.
            this.serviceBinding = true;

            Intent intent = new Intent("com.privinor.popularsong2017.audio.action.START", null,
                                        this, AudioService.class);

            intent.putExtra("com.privinor.popularsong2017.extra.PLAYER_TYPE", 0);

            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which opens this activity's cache file once connected.

        if (!this.cacheServiceBound) {
            // Marks the cache bind as in flight, so onStop unbinds even if the connection has not
            // arrived.
            this.cacheServiceBinding = true;
            this.bindService(new Intent("com.privinor.popularsong2017.AudioCache.action.START", null, this, AudioCacheService.class),
                             this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for the AudioService broadcasts

        if (this.audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, and onStop unregisters and
            // nulls it, so each is registered once between a start and a stop.
            IntentFilter filter = new IntentFilter("com.privinor.popularsong2017.broadcast.STATE_CHANGED");
            filter.addAction("com.privinor.popularsong2017.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privinor.popularsong2017.broadcast.POSITION_CHANGED");
            filter.addAction("com.privinor.popularsong2017.broadcast.TRACK_CHANGED");
            filter.addAction("com.privinor.popularsong2017.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Audio167247.AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Receiver for the SetRingtoneService broadcasts

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneService.ACTION_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Audio167247.SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Receiver for the playlist manager service broadcasts

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio167247_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio167247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio167247_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio167247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio167247_PlaylistManager.BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Audio167247.PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date now; the service connection refreshes them again when it
        // arrives.
        this.updateSeekControls();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding, and cancels
     * the cache pass. It then unbinds both services, unregisters the three receivers, and drops
     * the cached title and seek bar views so later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio167247_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.audioCacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        this.hideRefreshSpinner();
    }

    /**
     * A color of -1 leaves the controls' background alone. textColor goes to applyColorTheme,
     * where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            LinearLayout musicControls;
            this.toolbarColor = color;

            musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code requestWriteSettingsPermission passes. Once settings writes are allowed,
        // the storage step continues with the remembered type and row; otherwise the request is
        // dropped.
        if (requestCode == 50) {     // Returned from the write settings screen
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that an instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int selectedTrack) {

        if (selectedTrack >= 0) {
            this.playTrackAt(selectedTrack);
        }
    }

    /**
     * Moves the local cursor, then starts the service on that index if the adapter's playlist has
     * an item there and the service is known. Dropping titleView makes the next updateSeekControls
     * fetch the title anew. If the service is not bound, the play intent itself is used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter's own playlist, so an adapter has to be attached
        // before this can start anything.
        AudioItem selectedItem = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null) : null;

        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.requestSource = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.privinor.popularsong2017.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            this.titleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekControls();
            }
        }
    }

    /**
     * statusText is saved in the bundle, so the title survives recreation.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;

        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Pause shows only while playing when the service's list is this activity's; in every other
     * case play shows and pause is hidden.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is known and its playlist is the same as this activity's by
     * isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void updateSeekControls() {
        // Called whenever the state may have changed, to bring the seek controls up to date.

        seekBar = this.findViewById(R.id.seekbar);

        // The bar was just looked up again, which also restores the field after onStop cleared it.
        if (seekBar != null) {
            // The controls stay enabled only for this activity's playlist; anything else disables
            // the bar.
            if ((this.audioService != null) && this.isPlayingPlaylist()) {
                int currentTime;
                int totalTime;

                seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    // Maximum and progress are both in the service's position units, so a dragged
                    // progress value can be passed straight to seekTo.
                    seekBar.setMax(this.audioService.getDuration());

                    // The title is set here only when titleView is null, as after playTrackAt or
                    // onStop.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    currentTime = this.audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        this.setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    totalTime = this.audioService.getDuration();

                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormatter.formatTime(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress updater while the service is playing.
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar sk, int progress, boolean fromUser) {
                        // setProgress also triggers this; only react to the user's changes.
                        if (fromUser && (Audio167247.this.audioService != null)) {
                            if (Audio167247.this.isPlayingPlaylist()) {
                                // Only this playlist's playback is moved; otherwise just the label
                                // follows the thumb.
                                Audio167247.this.audioService.seekTo(progress);
                            }

                            Audio167247.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sk) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sk) {
                    }
                });

                this.updatePlayPauseVisibility(this.audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!SetRingtoneService.ACTION_RINGTONE_SET.equals(action)) {
                SetRingtoneService.ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt its current playlist with the
     * saved modes, sync the service and redraw; LOADED also saves and refreshes the seek controls,
     * while EXPANDED hides the spinner. NOT_LOADED starts an expansion, and ERROR hides the
     * spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio167247_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean       updateService = false;
                Playlist.PlayMode playMode;
                Playlist.RepeatMode repeatMode;

                // Decided before the local list is replaced, so the comparison is against the list
                // the service was given earlier.
                if (Audio167247.this.audioService != null) {
                    if ((Audio167247.this.audioService.getPlaylist() == null) ||
                         Audio167247.this.audioService.getPlaylist().isSameAs(Audio167247.this.playlist)) {
                        updateService = true;
                    }
                }

                repeatMode = Audio167247.this.getRepeatMode();
                playMode = Audio167247.this.getPlaylistMode();

                Playlist playlist = Audio167247_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio167247.this.playlist = playlist;

                    // The saved modes override whatever the loaded file held.
                    Audio167247.this.playlist.repeatMode = repeatMode;
                    Audio167247.this.playlist.playMode = playMode;

                    Audio167247.this.syncServicePlaylist(Audio167247.this.playlist);
                    Audio167247.this.refreshPlaylistView();

                    Audio167247.this.updateShuffleIcon(Audio167247.this.getPlaylistMode());
                    Audio167247.this.updateRepeatIcon(Audio167247.this.getRepeatMode());

                    // Written back at once, so the file carries the saved modes.
                    Audio167247.this.savePlaylist();

                    if (updateService) {
                        Audio167247.this.audioService.setPlaylist(Audio167247.this.playlist);
                        Audio167247.this.audioService.requestSource = 0;
                    }

                    Audio167247.this.updateSeekControls();

                    // Resumes blinking when the service is paused on this list.
                    if ((Audio167247.this.audioService != null) && Audio167247.this.isPlayingPlaylist()
                            && (Audio167247.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Audio167247.this.startBlinking();
                    }
                }

            } else if (Audio167247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved file, a fresh expansion from resources takes its place.
                Audio167247.this.expandPlaylist();
            } else if (Audio167247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean       updateService = false;
                Playlist.RepeatMode repeatMode;
                Playlist.PlayMode playMode;

                if (Audio167247.this.audioService != null) {
                    if ((Audio167247.this.audioService.getPlaylist() == null) ||
                            Audio167247.this.audioService.getPlaylist().isSameAs(Audio167247.this.playlist)) {
                        updateService = true;
                    }
                }

                repeatMode = Audio167247.this.getRepeatMode();
                playMode = Audio167247.this.getPlaylistMode();

                Playlist playlist = Audio167247_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio167247.this.playlist = playlist;

                    Audio167247.this.playlist.repeatMode = repeatMode;
                    Audio167247.this.playlist.playMode = playMode;

                    Audio167247.this.syncServicePlaylist(Audio167247.this.playlist);
                    Audio167247.this.refreshPlaylistView();

                    Audio167247.this.updateShuffleIcon(Audio167247.this.getPlaylistMode());
                    Audio167247.this.updateRepeatIcon(Audio167247.this.getRepeatMode());

                    if (updateService) {
                        Audio167247.this.audioService.setPlaylist(Audio167247.this.playlist);
                        Audio167247.this.audioService.requestSource = 0;
                    }
                }

                // Hidden even when the manager had no playlist to give.
                Audio167247.this.hideRefreshSpinner();

            } else if (!Audio167247_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)
                    && Audio167247_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra(Audio167247_PlaylistManager.EXTRA_STATUS);

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio167247.this.hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into screen updates. STATE_CHANGED covers Preparing, Stopped,
     * Playing and Paused and then redraws the rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED retitles, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates unless this activity's playlist is the one playing.

            if (Audio167247.this.isPlayingPlaylist()) {
                if ("com.privinor.popularsong2017.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.privinor.popularsong2017.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(playerState)) {

                        // Preparing shows the new title and the pause button, stops blinking and
                        // sets the position back to 0:00.
                        case Preparing:
                            if (Audio167247.this.audioService != null) {
                                Audio167247.this.setTrackTitle(Audio167247.this.audioService.getNowPlayingText());
                            }

                            Audio167247.this.updatePlayPauseVisibility(true);
                            Audio167247.this.stopBlinking();

                            if (Audio167247.this.seekBar != null) {
                                Audio167247.this.seekBar.setProgress(0);
                            }

                            Audio167247.this.setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            Audio167247.this.resetSeekBar();
                            Audio167247.this.updatePlayPauseVisibility(false);
                            Audio167247.this.stopBlinking();

                            // A stop blanks the title unless it already reads no_track.
                            if ((Audio167247.this.statusText != null)
                                    && !Audio167247.this.statusText.equals(Audio167247.this.getString(R.string.no_track))) {
                                Audio167247.this.setTrackTitle("");
                            }
                            break;

                        case Playing:
                            Audio167247.this.updateSeekControls();
                            Audio167247.this.updatePlayPauseVisibility(true);
                            Audio167247.this.stopBlinking();
                            break;

                        case Paused:
                            // Paused shows the play button and starts blinking the time label.
                            Audio167247.this.updatePlayPauseVisibility(false);
                            Audio167247.this.startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio167247.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.privinor.popularsong2017.broadcast.POSITION_CHANGED".equals(action)) {

                    if (Audio167247.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.privinor.popularsong2017.extra.SEEK_POSITION", 0);

                        Audio167247.this.seekBar.setProgress(seekPosition);
                        Audio167247.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                } else if ("com.privinor.popularsong2017.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.privinor.popularsong2017.extra.NOW_PLAYING_TEXT");

                    // Empty text reads as no_track. Non-empty text that arrives while the service
                    // is stopped, and the title shows something other than no_track, is blanked,
                    // so a stopped player keeps an empty title.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = Audio167247.this.getString(R.string.no_track);
                    } else {
                        if ((Audio167247.this.audioService != null)
                                && (Audio167247.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (Audio167247.this.statusText != null)
                                && !Audio167247.this.statusText.equals(Audio167247.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    Audio167247.this.setTrackTitle(nowPlaying);

                } else if (!"com.privinor.popularsong2017.broadcast.TRACK_CHANGED".equals(action)
                        && "com.privinor.popularsong2017.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.privinor.popularsong2017.extra.ERROR_MESSAGE");

                    if (message != null) {
                        Audio167247.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheStateUpdateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The background pass reads this activity's
         * fields through it, and each loop checks isCancelled so onStop's cancel ends it early.
         */
        Audio167247 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateContent = false;

            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                String externalState = Environment.getExternalStorageState();
                // A read-only mount still lets existing files be found, so it counts as mounted.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(externalState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);
                boolean autoDownload = DownloadSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean sameSets = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingAudioItem;

                    // When the service plays another list, AudioItem.empty() takes the playing
                    // item's place. isPlayingItem then has no effect, because both checks below
                    // that use it also require sameSets.
                    if (sameSets) {
                        playingAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingAudioItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();

                    for (int x = 0; (x < count) && !this.isCancelled(); x++) {
                        AudioItem trackItem = this.activity.playlist.getItem(x);

                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem;

                            // URIs are normalized and compared ignoring case, so the playing item
                            // matches its row despite any differences normalizeUri removes.
                            if ((playingAudioItem != null) && (trackItem.uri != null) && (playingAudioItem.uri != null)) {
                                isPlayingItem = AudioItem.normalizeUri(trackItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playingAudioItem.uri));
                            } else {
                                isPlayingItem = false;
                            }

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // The file is marked downloaded but isn't there any more.
                                if (cacheItem.downloaded && !(isMounted && this.activity.isCachedFileExisting(uri))) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    updateContent = true;
                                }

                                CacheItem.CacheState status = cacheItem.status;

                                // With auto-download on, a queued downloadable non-stream item
                                // starts downloading. Otherwise a row still marked PLAYING or
                                // STREAMING that is not the service's current item is reset to
                                // STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                                        this.activity.audioCacheService.downloadItem(trackItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!sameSets || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateContent = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change while stopped.
                            if (sameSets && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateContent = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateContent = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateContent = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only stale downloaded flags are cleared.
                    int count = this.activity.playlist.size();

                    for (int x = 0; (x < count) && !this.isCancelled(); x++) {
                        AudioItem trackItem = this.activity.playlist.getItem(x);

                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            if (this.activity.audioCacheService.hasItem(uri)
                                    && this.activity.audioCacheService.getCacheItem(uri).downloaded
                                    && !(isMounted && this.activity.isCachedFileExisting(uri))) {
                                this.activity.audioCacheService.setItemDownloaded(uri, false);
                                updateContent = true;
                            }
                        }
                    }
                }
            }

            // True if any cache status or flag changed; it is autoboxed to a Boolean for
            // onPostExecute.
            return updateContent;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean updateContent = (Boolean) o;

            // The rows are redrawn only when something changed and onStop has not cancelled the
            // task.
            if (!this.isCancelled() && updateContent && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
