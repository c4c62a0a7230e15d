/*
 * Tests the Audio271328_PlaylistManager service through its intents: load, expand, save and
 * cancel. Each run on a host is checked through the broadcasts it sends, the status it persists
 * and the current playlist it sets. sent() flattens the recorded broadcasts into "ACTION STATUS
 * PLAYLIST_ID FILENAME" strings and clears them. newHost starts recording afresh on a new host, so
 * each assertion sees only the broadcasts since the one before.
 */
package com.gallevik.gaza.Ringtones;

import static com.gallevik.gaza.Ringtones.Audio271328_PlaylistManager.*;
import static com.gallevik.gaza.Ringtones.RunApp.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio271328_PlaylistManagerTest {
    private RunApp host = new RunApp();
    private List<Intent> sent;

    private static Intent intent(String action) {
        // Every intent names p.dat, so the tests share one playlist file.
        return new Intent(action, null, app(), Audio271328_PlaylistManager.class).putExtra(EXTRA_FILENAME, "p.dat");
    }

    private static Intent expand() {
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.tone_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.tone_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.tone_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.tone_track_types);
    }

    private static PlaylistStatus status() {
        return readStatus(app());
    }

    private static List<String> tracks(Playlist p) {
        List<String> out = new ArrayList<String>();
        for (AudioItem t : p.tracks) {
            out.add(t.file + "|" + t.title + "|" + t.description + "|" + t.trackType);
        }
        return out;
    }

    private String sent() {
        List<String> out = new ArrayList<String>();
        for (Intent i : sent) {
            // Strips BROADCAST_SLUG from the action and prints missing extras as null, for example
            // "PLAYLIST_LOADED null mine p.dat".
            out.add(i.getAction().substring(BROADCAST_SLUG.length()) + " " + i.getStringExtra(EXTRA_STATUS)
                    + " " + i.getStringExtra(EXTRA_PLAYLIST_ID) + " " + i.getStringExtra(EXTRA_FILENAME));
        }
        sent.clear();
        return String.join(", ", out);
    }

    private void newHost() {
        host = new RunApp();
        // Records the five broadcasts the manager sends.
        sent = RunApp.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    private Playlist save() {
        String[] files = {"http://h/a.wav", "http://h/b.wav"};
        // The URLs are never fetched here; only the fields are compared after a save and load
        // round trip.
        Playlist p = new Playlist.Expander("mine", "Mine").addTracks(files, new String[]{"A", "B"},
                new String[]{"da", "db"}, new String[]{"alarm", "ringtone"}).build();
        setCurrentPlaylist(p);
        host.start(intent(ACTION_SAVE));
        // Switching hosts here keeps this save's broadcasts out of sent().
        newHost();
        return p;
    }

    private static RandomAccessFile file() throws Exception {
        // Opened read-write so tests can patch the saved bytes in place.
        return new RandomAccessFile(app().getFileStreamPath("p.dat"), "rw");
    }

    @Test
    public void loadsSavedPlaylist() {
        Playlist saved = save();
        host.start(createLoadIntent(app(), "p.dat"));
        // A successful load carries the playlist id and no status.
        assertEquals("PLAYLIST_LOADED null mine p.dat", sent());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Mine", getCurrentPlaylist().name);
        assertEquals(tracks(saved), tracks(getCurrentPlaylist()));
    }

    @Test
    public void loadWithoutFileIsNotFound() {
        newHost();
        host.start(createLoadIntent(app(), "none.dat"));
        // With no file, the result is NOT_FOUND, with no id and no current playlist.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND null none.dat", sent());
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandsFromResourcesAndSaves() {
        newHost();
        setCurrentPlaylist(new Playlist.Expander("default", "Tones").build());
        // Expanding fills the current playlist. With SAVE_AFTER_EXPANDING the result is also
        // written to p.dat, giving two broadcasts in that order.
        host.start(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("PLAYLIST_EXPANDED null default null, PLAYLIST_SAVED null null p.dat", sent());
        assertEquals(PlaylistStatus.SAVED, status());
        List<String> want = tracks(getCurrentPlaylist());
        assertEquals(3, want.size());
        // The expanded playlist is also handed to AudioService as the same instance.
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // The third entry of the tone resource arrays, joined as file|title|description|type.
        assertEquals("http://127.0.0.1:8000/beep.wav|Beep|A short beep|alarm", want.get(2));
        newHost();
        host.start(createLoadIntent(app(), "p.dat"));
        // Loading p.dat afterwards gives the same tracks, so the save wrote the expanded list.
        assertEquals(want, tracks(getCurrentPlaylist()));
    }

    @Test
    public void savesCurrentPlaylistOrFails() {
        newHost();
        host.start(intent(ACTION_SAVE));
        // Saving with no current playlist sends ERROR with ERROR_SAVING and writes no file.
        assertEquals("ERROR ERROR_SAVING null p.dat", sent());
        assertFalse(app().getFileStreamPath("p.dat").exists());
        setCurrentPlaylist(new Playlist.Expander("x", "X").build());
        host.start(intent(ACTION_SAVE));
        assertEquals("PLAYLIST_SAVED null null p.dat", sent());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app().getFileStreamPath("p.dat").exists());
    }

    @Test
    public void cancelledManagerDiscardsLoadAndExpansion() {
        Playlist current = save();
        setCurrentPlaylist(current);
        Audio271328_PlaylistManager m = host.service(Audio271328_PlaylistManager.class);
        // Cancel is queued first, so the load and the expand queued behind it both end cancelled.
        m.onStartCommand(intent(ACTION_CANCEL), 0, 1);
        m.onStartCommand(createLoadIntent(app(), "p.dat"), 0, 2);
        m.onStartCommand(expand(), 0, 3);
        // Drains the service's worker looper, read from its mServiceLooper field, then runs the
        // host so the broadcasts are delivered.
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        host.run();
        assertEquals("ERROR CANCELLED_LOADING null p.dat, ERROR CANCELLED_EXPANDING mine null", sent());
        // Neither cancelled operation replaced the current playlist.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void oldCopyIsStaleUnlessMaxAgeIsZero() throws Exception {
        save();
        try (RandomAccessFile f = file()) {
            // Offset 4 skips the magic int; the long there is the save time, set to 25 hours ago.
            f.seek(4);
            f.writeLong(System.currentTimeMillis() - 25 * 3600 * 1000L);
        }
        host.start(intent(ACTION_LOAD));
        // ACTION_LOAD treats the 25-hour-old copy as STALE and does not load it; the
        // createLoadIntent load below accepts the same file as FRESH.
        assertEquals("PLAYLIST_NOT_LOADED STALE null p.dat", sent());
        assertNull(getCurrentPlaylist());
        host.start(createLoadIntent(app(), "p.dat"));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void fileThatIsNoPlaylistIsNotLoaded() throws Exception {
        save();
        try (RandomAccessFile f = file()) {
            // 20 bytes keep the magic (4), the time (8), the id "mine" (2 + 4) and the 2-byte
            // length of "Mine", but not its bytes. The read hits end of file, giving
            // ERROR_LOADING.
            f.setLength(20);
        }
        host.start(intent(ACTION_LOAD));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING null p.dat", sent());
        try (OutputStream out = app().openFileOutput("p.dat", 0)) {
            // Text whose first four bytes do not match the magic makes the Persister end FAILED
            // without throwing. The manager then reports LOADING, and that is the status the
            // queries below see.
            out.write("not a playlist".getBytes());
        }
        host.start(intent(ACTION_LOAD));
        assertEquals("PLAYLIST_NOT_LOADED LOADING null p.dat", sent());
        assertNull(getCurrentPlaylist());
        assertTrue(isLoadingOrExpanding(app()));
        assertFalse(isExpanding(app()) || isSavingOrExpanding(app()));
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        newHost();
        host.start(expand());
        assertEquals("ERROR ERROR_EXPANDING null null", sent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void statusQueriesReadLastPersistedStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertFalse(isLoadingOrExpanding(app()) || isSavingOrExpanding(app()));
        setCurrentPlaylist(new Playlist.Expander("default", "Tones").build());
        // Expanding without the resource ids throws, but the EXPANDING status is already
        // persisted. A new host still reads it, so all three query helpers report true.
        assertThrows(IllegalStateException.class, () -> host.start(intent(ACTION_EXPAND)));
        newHost();
        assertTrue(isExpanding(app()));
        assertTrue(isSavingOrExpanding(app()));
        assertTrue(isLoadingOrExpanding(app()));
    }
}
