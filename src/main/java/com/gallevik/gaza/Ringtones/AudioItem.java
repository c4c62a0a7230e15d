/*
 * Immutable value for one playlist entry; the activity lists its titles, and the player and the
 * cache identify the entry by its file URL.
 */
package com.gallevik.gaza.Ringtones;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** The URL of the track's audio file. */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
