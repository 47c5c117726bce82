package com.privinor.popularsong2017;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's asset folder), a
 * local file path, or an http(s) address of a file or of a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.URL, "", "", "");

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        this.type = Type.valueOf(in.readString());
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
    }

    /**
     * The one item with no uri; callers compare against it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * Remote files can be downloaded into the cache; assets, local files and streams can't.
     */
    public boolean isDownloadable() {
        return this.type == Type.URL;
    }

    /**
     * Only a web address means something to the person the text is shared with.
     */
    public boolean hasShareableUri() {
        return ((this.type == Type.URL) || (this.type == Type.STREAM)) && (this.uri != null) && (this.uri.length() > 0);
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a/" and "http://host/a" match.
     */
    public static String normalizeUri(String uri) {
        String normalized = (uri != null) ? uri.trim() : "";

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Both null, or both present with the same normalized uri, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }

        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;

        return (this.type == other.type) && EqualityUtils.equal(this.uri, other.uri)
                && EqualityUtils.equal(this.title, other.title)
                && EqualityUtils.equal(this.description, other.description)
                && EqualityUtils.equal(this.artist, other.artist)
                && EqualityUtils.equal(this.album, other.album)
                && EqualityUtils.equal(this.year, other.year);
    }

    @Override
    public int hashCode() {
        return (this.uri != null) ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.name());
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
