/*
 * Mutable record for one URL; a new or empty item has an empty path, status READY, downloaded
 * false and priority 0, until load or the map's setters overwrite them.
 */
package com.gallevik.gaza.Ringtones;

/**
 * One cached URL: where its file goes, how far it got and how urgent it is.
 */
public class CacheItem {
    public enum Status { QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int priority;

    /**
     * The item for a URL the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
