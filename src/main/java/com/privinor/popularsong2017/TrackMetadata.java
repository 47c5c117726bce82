package com.privinor.popularsong2017;

/**
 * What is known of a track beyond its playlist row: for a SHOUTcast station, its numbers and the title
 * it plays; for a file, its own title tag and bitrate.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for no metadata; callers compare against it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return (this.streamTitle != null) ? this.streamTitle : "";
    }
}
