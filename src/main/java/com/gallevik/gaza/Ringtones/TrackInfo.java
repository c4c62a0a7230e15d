/*
 * Reads the artist, album and genre tags of a local audio file once, at construction, through
 * MediaMetadataRetriever.
 */
package com.gallevik.gaza.Ringtones;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file on the device.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    /**
     * Reads the file's tags; throws when the file cannot be read.
     */
    public TrackInfo(String path) throws java.io.IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // For a path it cannot use, setDataSource throws IllegalArgumentException, which
            // passes out unchanged.
            retriever.setDataSource(path);
            // extractMetadata returns null for a tag the file lacks, so any of the three fields
            // may be null.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } finally {
            // Runs even when reading fails, so the retriever's native resources are always freed.
            retriever.release();
        }
    }
}
