package com.privinor.popularsong2017;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TODO(cache helper): uri to CacheItem, Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheMap() {
    }

    @Override public CacheItem getCacheItem(String uri) { return CacheItem.empty(); }
    @Override public String getCacheDirectory() { return ""; }
    @Override public CacheItem.CacheState getItemStatus(String uri) { return CacheItem.CacheState.NONE; }
    @Override public boolean hasItem(String uri) { return false; }
    @Override public boolean isDownloaded(String uri) { return false; }
    @Override public String getItemPath(String uri) { return ""; }
    @Override public String getItemFileName(String uri) { return ""; }
    @Override public String generateItemPath(String uri) { return ""; }
    @Override public void setItemPriority(String uri, int priority) { }
    @Override public void setItemStatus(String uri, CacheItem.CacheState status) { }
    @Override public void setItemStatusAt(String uri, int position, CacheItem.CacheState status) { }
    @Override public void setItemPath(String uri, String path) { }
    @Override public void setItemDownloaded(String uri, boolean downloaded) { }
    @Override public void setItemPosition(String uri, int position) { }
    @Override public void setListener(ItemStatusListener listener) { }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        @Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
