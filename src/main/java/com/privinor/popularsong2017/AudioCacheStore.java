/*
 * Declares the per-uri cache queries and setters that AudioCacheMap implements over a HashMap. Its
 * listener lets a holder hear of status changes.
 */
package com.privinor.popularsong2017;

/**
 * The audio cache: per uri, its status, whether its file is downloaded, and where.
 */
public interface AudioCacheStore {

    /**
     * AudioCacheMap calls this only when setItemStatus stores a status that differs from the
     * item's current one, a newly added uri included.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getCacheItem(String uri);

    String getCacheDirectory();

    CacheItem.CacheState getItemStatus(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String generateItemPath(String uri);

    void setItemPriority(String uri, int priority);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemStatusAt(String uri, int position, CacheItem.CacheState status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);

    void setItemPosition(String uri, int position);

    void setListener(ItemStatusListener listener);
}
