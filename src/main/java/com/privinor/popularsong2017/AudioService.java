/*
 * A play request goes through play to playCurrent, which releases any old player, builds a new one
 * and prepares it asynchronously; onPrepared then seeks to the stored place and resume takes audio
 * focus and starts. At creation the service binds AudioCacheService to find downloaded files and
 * stored places, and it listens to that service's broadcasts to play a finished download. The
 * state field changes only through setState, which copies it into the playlist and broadcasts it.
 * A playlist must be given through setPlaylist before play does anything.
 */
package com.privinor.popularsong2017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist's tracks with one MediaPlayer. It is driven by start intents (play with
 * TRACK_INDEX, pause, stop, previous, next) and reports through broadcasts that Audio167247
 * receives: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; Playing and Paused mean that a prepared
     * track is loaded (isPrepared); Stopped is the starting state and follows stop.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes of the extra keys and broadcast actions; a receiver must match the full strings
     * built from them.
     */
    private static final String EXTRA = "com.privinor.popularsong2017.extra.";
    private static final String BROADCAST = "com.privinor.popularsong2017.broadcast.";

    /**
     * 0 when the last request came from the list's screen.
     */
    public int requestSource;

    /**
     * Null until setPlaylist; play, previous and next do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * A new instance per track; null before the first track and after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * The item the player was last given; it stays after a stop.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The current item's title; it stays after a stop, so fail can still name the track.
     */
    private String nowPlayingText = "";
    /**
     * Set when a transient loss of audio focus paused the track; regaining focus then resumes it.
     * Clearing it (the screen does on each request, and pause and stop do) keeps the track paused.
     */
    private boolean autoResume;
    /**
     * Null until the binding connects and after a disconnect; every use checks for null and falls
     * back to no cached file and a start at 0.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    /**
     * Plays a finished download whose broadcast carries AUTOPLAY, when its uri is in the playlist.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String uri = AudioItem.normalizeUri(intent.getStringExtra(EXTRA + "FROM_URI"));

            // Broadcasts without AUTOPLAY, from either action, are ignored.
            if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && (AudioService.this.playlist != null)) {
                for (int x = 0; x < AudioService.this.playlist.size(); x++) {
                    if (uri.equalsIgnoreCase(AudioItem.normalizeUri(AudioService.this.playlist.getItemUri(x)))) {
                        AudioService.this.playlist.setCurrentIndex(x);
                        // The first matching index wins; TO_PATH is played directly, and when it
                        // is missing, null makes playCurrent do its usual cache lookup.
                        AudioService.this.playCurrent(intent.getStringExtra(EXTRA + "TO_PATH"));
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes this
        // binding.
        this.bindService(new Intent("com.privinor.popularsong2017.AudioCache.action.START", null, this, AudioCacheService.class),
                         this.cacheConnection, Context.BIND_AUTO_CREATE);

        // A broadcast matches only if each of its categories is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it be received.
        IntentFilter filter = new IntentFilter("com.privinor.popularsong2017.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.privinor.popularsong2017.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(this.cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // The player goes first, then focus, then the receiver and binding from onCreate.
        this.releasePlayer();
        this.getAudioManager().abandonAudioFocus(this);
        this.unregisterReceiver(this.cacheReceiver);
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, wrapping this service so a client can call setPlaylist,
        // getState and the others directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Calling equals on the action string means a null action matches nothing instead of
        // throwing; unknown actions are ignored.
        if (this.getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play turns into the first track.
            this.play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (this.getPauseAction().equals(action)) {
            // A deliberate pause or stop clears autoResume, so regaining focus later does not
            // restart the track.
            this.autoResume = false;
            this.pause();
        } else if (this.getStopAction().equals(action)) {
            this.autoResume = false;
            this.stop();
        } else if (this.getPreviousAction().equals(action)) {
            // The track changes only when the playlist reports that it moved.
            if ((this.playlist != null) && this.playlist.moveToPrevious()) {
                this.playCurrent(null);
            }
        } else if (this.getNextAction().equals(action)) {
            if ((this.playlist != null) && this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                this.playCurrent(null);
            }
        }

        // If the process is killed, the system does not restart the service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, the first one when index is outside the list. The track that the
     * player holds already is not restarted: paused, it resumes.
     */
    private void play(int index) {
        if ((this.playlist == null) || (this.playlist.size() == 0)) {
            return;
        }

        // With 5 tracks, index 7 or -1 selects track 0.
        this.playlist.setCurrentIndex(this.playlist.isValidIndex(index) ? index : 0);

        // Preparing counts as not stopped, so a repeated request for the track being prepared does
        // nothing and onPrepared starts it; the same track already playing also does nothing.
        if ((this.state != PlaybackState.Stopped) && AudioItem.isSameItem(this.playlist.getCurrentItem(), this.currentItem)) {
            if (this.state == PlaybackState.Paused) {
                this.resume();
            }
        } else {
            this.playCurrent(null);
        }
    }

    /**
     * Starts preparing the playlist's current item: the given file, else its downloaded file in
     * the cache, else the asset (in the playlist's asset folder) or the uri itself.
     */
    private void playCurrent(String path) {
        AudioItem item = this.playlist.getCurrentItem();

        // This must come before releasePlayer, which nulls the player storePosition reads, and
        // before currentItem is replaced; a track still preparing stores nothing.
        this.storePosition(CacheItem.CacheState.STOPPED);
        this.releasePlayer();
        this.currentItem = item;
        this.nowPlayingText = item.title;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        // STATE_CHANGED is sent before the title and index broadcasts.
        this.setState(PlaybackState.Preparing);
        this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", this.nowPlayingText));
        this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", this.playlist.getCurrentIndex()));

        // A given path skips this lookup. The cached file is used only when it is marked
        // downloaded and still exists on disk; otherwise the uri is played.
        if ((path == null) && (this.cacheService != null) && this.cacheService.isDownloaded(item.uri)
                && new File(this.cacheService.getItemPath(item.uri)).exists()) {
            path = this.cacheService.getItemPath(item.uri);
        }

        try {
            if (path != null) {
                this.player.setDataSource(path);
            } else if (item.isAsset()) {
                String folder = this.playlist.assetFolder;
                // A folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
                // the uri alone.
                AssetFileDescriptor descriptor = this.getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);

                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed once setDataSource has returned.
                descriptor.close();
            } else {
                this.player.setDataSource(item.uri);
            }

            // Returns at once; onPrepared or onError follows on the player's callback.
            this.player.prepareAsync();
        } catch (IOException e) {
            this.fail();
        }
    }

    private void pause() {
        // A pause while preparing, paused or stopped is ignored. The place is stored after
        // pausing, so it is where the track stopped.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.storePosition(CacheItem.CacheState.PAUSED);
            this.setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Shared by onPrepared, play on a paused track, and a focus regain.
        this.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        this.setState(PlaybackState.Playing);
    }

    private void stop() {
        // The place is stored before releasePlayer, because it reads the player's position.
        if (this.state != PlaybackState.Stopped) {
            this.storePosition(CacheItem.CacheState.STOPPED);
            this.releasePlayer();
            this.getAudioManager().abandonAudioFocus(this);
            this.setState(PlaybackState.Stopped);
        }
    }

    /**
     * Stops, then reports the failed track; the screen shows the message as the title.
     */
    private void fail() {
        // Stopping first sends STATE_CHANGED Stopped before the error, and nowPlayingText still
        // holds the failed track's title.
        this.stop();
        this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                                                                this.getString(R.string.audio_error_playing, this.nowPlayingText)));
    }

    /**
     * Keeps the place of the track that the player has ready in its cache item, so that it goes on
     * from there the next time: 0 once it has played to its end and the player is released. A
     * stream has no place.
     */
    private void storePosition(CacheItem.CacheState status) {
        // After onCompletion, the state is still Playing while the player is null, so 0 is stored
        // for the finished track.
        if (this.isPrepared() && (this.cacheService != null) && !this.currentItem.type.isStream()) {
            this.cacheService.setItemStatusAt(this.currentItem.uri, (this.player != null) ? this.player.getCurrentPosition() : 0, status);
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;

        if (this.playlist != null) {
            // The playlist carries the state too, so whoever holds the playlist can read it.
            this.playlist.playerState = state;
        }

        // The state goes as its enum name string.
        this.broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(intent);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A stored place of 0 or less plays from the start; the seek's completion is reported by
        // onSeekComplete.
        int position = (this.cacheService != null) ? this.cacheService.getCacheItem(this.currentItem.uri).position : 0;

        if (position > 0) {
            mediaPlayer.seekTo(position);
        }

        this.resume();
    }

    /**
     * Goes on by the playlist's repeat and play modes, or stops after the last track. The finished
     * track's player is released first, so that its place is kept as 0.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.releasePlayer();

        if (this.playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            this.playCurrent(null);
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Sends the actual position in milliseconds after a seek, whether from onPrepared or
        // seekTo.
        this.broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain clears autoResume in every case, so only the first gain after a loss can resume.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (this.autoResume && (this.state == PlaybackState.Paused)) {
                this.resume();
            }

            this.autoResume = false;
        } else if (this.state == PlaybackState.Playing) {
            this.pause();
            // A transient loss, ducking included, pauses with autoResume set, so the next gain
            // resumes; a permanent loss leaves the track paused.
            this.autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replacing the playlist does not stop playback; the new one gets the state at the next
     * setState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    /**
     * Playing or paused: the player has a track ready.
     */
    public boolean isPrepared() {
        return this.isPlaying() || this.isPaused();
    }

    public boolean isStreaming() {
        // currentItem is null before the first track, but isPlaying is false then, so it is never
        // read.
        return this.isPlaying() && this.currentItem.type.isStream();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getPlayMode() {
        return (this.playlist != null) ? this.playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    /**
     * The actions that start intents must carry; onStartCommand compares against these strings.
     */
    public String getPlayAction() {
        return "com.privinor.popularsong2017.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.privinor.popularsong2017.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.privinor.popularsong2017.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.privinor.popularsong2017.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.privinor.popularsong2017.audio.action.NEXT";
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * In milliseconds; -1 when no track is ready.
     */
    public int getCurrentPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped.
        if (this.isPrepared()) {
            this.player.seekTo(position);
        }
    }
}
