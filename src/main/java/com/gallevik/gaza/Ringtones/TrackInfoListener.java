/*
 * Lets a caller receive a TrackInfo once one has been read.
 */
package com.gallevik.gaza.Ringtones;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
