package com.privinor.popularsong2017;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: a CacheItem per uri. It travels in intents as a Parcelable; the
 * saver and the loader keep its items in the app's files in their serialized form.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<>();
    private ItemStatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        CacheItem item = this.items.get(uri);

        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The downloads lie on external storage, in a folder of this app.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.privinor.popularsong2017/cache").getPath();
    }

    @Override
    public CacheItem.CacheState getItemStatus(String uri) {
        return this.getCacheItem(uri).status;
    }

    @Override
    public boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return this.getCacheItem(uri).downloaded;
    }

    @Override
    public String getItemPath(String uri) {
        return this.getCacheItem(uri).path;
    }

    @Override
    public String getItemFileName(String uri) {
        return new File(this.getItemPath(uri)).getName();
    }

    /**
     * A file in the cache directory named from the uri, every run of other characters than
     * letters, digits and dots made one underscore.
     */
    @Override
    public String generateItemPath(String uri) {
        return new File(this.getCacheDirectory(), uri.replaceAll("[^A-Za-z0-9.]+", "_")).getPath();
    }

    /**
     * This and the other setters but the status ones change only items that the cache holds.
     */
    @Override
    public void setItemPriority(String uri, int priority) {
        if (this.hasItem(uri)) {
            this.items.get(uri).priority = priority;
        }
    }

    /**
     * Adds an unknown uri; the listener hears of every change of the status.
     */
    @Override
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = this.items.get(uri);

        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        if (item.status != status) {
            item.status = status;

            if (this.listener != null) {
                this.listener.onItemStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemStatusAt(String uri, int position, CacheItem.CacheState status) {
        this.setItemStatus(uri, status);
        this.items.get(uri).position = position;
    }

    @Override
    public void setItemPath(String uri, String path) {
        if (this.hasItem(uri)) {
            this.items.get(uri).path = path;
        }
    }

    @Override
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (this.hasItem(uri)) {
            this.items.get(uri).downloaded = downloaded;
        }
    }

    @Override
    public void setItemPosition(String uri, int position) {
        if (this.hasItem(uri)) {
            this.items.get(uri).position = position;
        }
    }

    @Override
    public void setListener(ItemStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.items.size());

        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();

            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.priority);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();

            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();

                map.items.put(in.readString(), item);
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.priority = in.readInt();
                item.position = in.readInt();
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
