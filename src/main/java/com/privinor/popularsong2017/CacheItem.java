package com.privinor.popularsong2017;

import java.io.Serializable;

/**
 * What the audio cache knows of one uri.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Download states, then the player's states for the item.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState status = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int priority;
    /**
     * The playback position in milliseconds, kept so a track can go on where it stopped.
     */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
