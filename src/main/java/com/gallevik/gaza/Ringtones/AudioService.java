/*
 * Plays tracks through one MediaPlayer kept in static fields, so this state is shared by every
 * caller and guarded by the class lock in the synchronized methods. play sends a PLAY intent to
 * this service, and onStartCommand releases any earlier player and prepares the new file. The
 * playlist manager's callbacks store the new playlist and stop playback when the playing URL is no
 * longer in it. Track completion and onDestroy also release the player.
 */
package com.gallevik.gaza.Ringtones;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player: plays one loaded track at a time, and stops it when the playlist it plays
 * from no longer holds its item.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.gallevik.gaza.Ringtones.AudioService.action.PLAY";
    private static final String EXTRA_URL = "com.gallevik.gaza.Ringtones.extra.URL";
    private static final String EXTRA_PATH = "com.gallevik.gaza.Ringtones.extra.PATH";

    private static Playlist playlist;
    private static MediaPlayer player;
    /**
     * Set only after start succeeds, and cleared by every stopPlayback.
     */
    private static String playingUrl;

    /**
     * Plays {@code track}, the loaded file of {@code item}.
     */
    static void play(Context context, AudioItem item, Track track) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_URL, item.file)
                .putExtra(EXTRA_PATH, track.path));
    }

    /** Called by the playlist manager, from its worker thread. */
    static void onPlaylistLoaded(Playlist p) {
        setPlaylist(p);
    }

    /** Called by the playlist manager, from its worker thread. */
    static void onPlaylistExpanded(Playlist p) {
        setPlaylist(p);
    }

    private static synchronized void setPlaylist(Playlist p) {
        playlist = p;
        // For example, a new playlist without the playing URL, or a null playlist, stops the
        // sound, while a playlist that still holds the URL lets it play on.
        if (playingUrl != null && !holds(p, playingUrl)) {
            stopPlayback();
        }
    }

    private static boolean holds(Playlist p, String url) {
        if (p != null) {
            for (AudioItem item : p.tracks) {
                if (url.equals(item.file)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static synchronized void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingUrl = null;
    }

    private static synchronized void startPlayback(String url, String path) throws IOException {
        // Any earlier player is released first, so at most one player exists.
        stopPlayback();
        player = new MediaPlayer();
        player.setDataSource(path);
        // When a track finishes, its player is released and playingUrl is cleared.
        player.setOnCompletionListener(mp -> stopPlayback());
        // prepare blocks the calling thread, here the main thread from onStartCommand, until the
        // file is ready.
        player.prepare();
        player.start();
        playingUrl = url;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            try {
                startPlayback(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_PATH));
            } catch (IOException e) {
                e.printStackTrace();
                // Releases the player that setDataSource or prepare failed on.
                stopPlayback();
            }
        }
        // A stopped process does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; callers go through play.
        return null;
    }
}
