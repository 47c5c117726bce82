package com.privinor.popularsong2017;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TODO(playback helper): plays the playlist with MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * 0 when the last request came from the list's screen.
     */
    public int requestSource;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public PlaybackState getState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoResume(boolean autoResume) { }
    public boolean isStopped() { return true; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.PlayMode getPlayMode() { return Playlist.PlayMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public String getPlayAction() { return "com.privinor.popularsong2017.audio.action.PLAY"; }
    public String getPauseAction() { return "com.privinor.popularsong2017.audio.action.PAUSE"; }
    public String getStopAction() { return "com.privinor.popularsong2017.audio.action.STOP"; }
    public String getPreviousAction() { return "com.privinor.popularsong2017.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.privinor.popularsong2017.audio.action.NEXT"; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
}
