/*
 * Lists what a bound client can ask of the audio cache: start or delete downloads, change per-URL
 * fields, and query an entry. StatusListener receives status changes as AudioCacheMap.setStatus
 * reports them.
 */
package com.gallevik.gaza.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheApi {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent playIntent);

    boolean download(String url);

    boolean delete(String url);

    void setDownloaded(String url, boolean downloaded);

    void setPriority(String url, int priority);

    boolean contains(String url);

    void setStatus(String url, CacheItem.Status status);

    boolean isCached(String url);

    CacheItem getItem(String url);

    String getPath(String url);
}
