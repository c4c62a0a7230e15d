/*
 * Holds the local file path of a track that is ready to play.
 */
package com.gallevik.gaza.Ringtones;

/**
 * A track whose audio file is on the device.
 */
public class Track {
    public final String path;

    public Track(String path) {
        this.path = path;
    }
}
