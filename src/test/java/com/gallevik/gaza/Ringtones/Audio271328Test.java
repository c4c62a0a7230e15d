/*
 * Drives the Audio271328 activity end to end against a local HTTP server. It checks the resource
 * tone list on first and second start, that tapping a row downloads a tone through the audio cache
 * and plays it, and that a long press shows tags, item details or a failure toast. The activity's
 * state is read from a single status line on screen. launchServed writes a two-track playlist file
 * before launch, so the app starts on the served URLs.
 */
package com.gallevik.gaza.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    /**
     * Bytes served for /chime.wav; the downloaded file is compared against them.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3};
    /**
     * Screen text of the three resource tones, with an empty status line.
     */
    private static final String LIST = "Chime\nBell\nBeep\nstatus: ";
    private RunApp host = new RunApp();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = RunApp.serve(x -> {
            // Only /chime.wav exists. Any other path gets 404 with length -1, which sends no body.
            boolean found = x.getRequestURI().getPath().equals("/chime.wav");
            x.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
            try (OutputStream out = x.getResponseBody()) {
                if (found) {
                    out.write(TONE);
                }
            }
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void end() {
        host.stop();
        server.stop(0);
    }

    /** Saves a playlist of the served chime and an unserved tone, and starts the app on it. */
    private Audio271328 launchServed() throws Exception {
        // Row 0 is served and row 1 gets 404; the list is written to the app's playlist file so
        // the launch loads it.
        Playlist p = new Playlist.Expander("t", "T").addTracks(
                new String[]{base + "chime.wav", base + "gone.wav"}, new String[]{"Chime", "Gone"},
                new String[]{"A chime", "Not served"}, new String[]{"ringtone", "ringtone"}).build();
        try (DataOutputStream out = new DataOutputStream(
                RunApp.app().openFileOutput(Audio271328.PLAYLIST_FILE, 0))) {
            new Playlist.Persister(p).write(out);
        }
        return host.launch();
    }

    private String status(Audio271328 a) {
        String s = RunApp.screen(a);
        // 8 is the length of "status: ", so this returns only the text after the marker.
        return s.substring(s.indexOf("status: ") + 8);
    }

    /** Taps row 0 (the chime) until it plays; returns the cached file's path. */
    private String playChime(Audio271328 a) throws Exception {
        // Recording starts before the tap so the chime's DOWNLOADED broadcast is caught; its
        // TO_PATH is the cached file.
        List<Intent> got = RunApp.record("com.gallevik.gaza.Ringtones.AudioCache.broadcast.DOWNLOADED");
        tap(a, 0, "Playing Chime");
        return got.get(0).getStringExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH");
    }

    private void tap(Audio271328 a, int row, String status) throws Exception {
        ((ListView) a.findViewById(R.id.tracks)).performItemClick(null, row, 0);
        // runUntil is given the expected text; the assert after it fails with the actual status if
        // that text never appeared.
        host.runUntil(() -> status(a).equals(status));
        assertEquals(status, status(a));
    }

    private void longPress(Audio271328 a, int row) {
        ListView list = a.findViewById(R.id.tracks);
        // Calls the listener directly with a null view; a long press must at once show a progress
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void firstStartListsAndSavesResourceTonesSecondStartLoadsThem() throws Exception {
        // With no playlist file yet, the first start lists the resource tones and saves them to
        // PLAYLIST_FILE.
        Audio271328 a = host.launch();
        assertEquals(LIST, RunApp.screen(a));
        assertTrue(a.getFileStreamPath(Audio271328.PLAYLIST_FILE).exists());
        host.stop();
        // A new host stands for a new process. Recording from here shows that the second start
        // loads the saved file, with exactly one PLAYLIST_LOADED broadcast.
        host = new RunApp();
        List<Intent> loaded = RunApp.record(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals(LIST, RunApp.screen(host.launch()));
        assertEquals(1, loaded.size());
    }

    @Test
    public void tapDownloadsAndPlaysToneOrShowsDownloadError() throws Exception {
        Audio271328 a = launchServed();
        String path = playChime(a);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        // The cache's own file exists once a download has happened.
        assertTrue(a.getFileStreamPath(Audio271328.CACHE_FILE).exists());
        // AudioService keeps its MediaPlayer in a static field named player, read here by
        // reflection.
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioService.class, "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The unserved URL ends in the download-failed status, which names the URL.
        tap(a, 1, "Unable to download " + base + "gone.wav");
        tap(a, 0, "Playing Chime");
        MediaPlayer again = ReflectionHelpers.getStaticField(AudioService.class, "player");
        // Playing again builds a new MediaPlayer but reuses the cached file, since the path is
        // unchanged.
        assertNotSame(player, again);
        assertEquals(DataSource.toDataSource(path), shadowOf(again).getDataSource());
    }

    @Test
    public void longPressShowsTagsOrItemDetailsOrFailureToast() throws Exception {
        Audio271328 a = launchServed();
        String path = playChime(a);
        // Tags are registered for the cached path, so only the downloaded chime has them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
        longPress(a, 0);
        host.runUntil(() -> a.showingTrackInfo);
        // The message lists title, artist, album, genre and description, one per line.
        assertDialog("Chime", "Chime\nAnn\nBells\nTone\nA chime");

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        longPress(a, 1);
        host.runUntil(() -> a.showingTrackInfo);
        // Gone was never downloaded, so its dialog shows only the item's title and description.
        assertDialog("Gone", "Gone\nNot served");

        // Now the retriever throws for the chime's file, which must end in the
        // unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longPress(a, 0);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void assertDialog(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
    }
}
