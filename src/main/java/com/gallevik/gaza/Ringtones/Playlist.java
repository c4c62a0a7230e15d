/*
 * Holds a named, ordered list of audio tracks and two ways to produce one. Persister writes a
 * playlist to a binary stream and reads it back from an app-private file, keeping its progress in
 * a volatile state that another thread can set to CANCELLED. Expander fills a new playlist from
 * parallel string arrays and copies its own metadata into it on build. The read order is exactly
 * the write order: magic int, save time, five strings, flags, track count, then four strings per
 * track. A loaded playlist is handed out by passing the Persister to the Playlist constructor once
 * load has finished.
 */
package com.gallevik.gaza.Ringtones;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. A {@link Persister} saves and loads it; an {@link Expander} builds it
 * from resource arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String title;
    public String description;
    public String category;
    public int flags;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Private, so new playlists come from an Expander or from a Persister's read.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that {@code persister} has read.
     */
    public Playlist(Persister persister, Context context) {
        // Copies the fields that load read, or that the saving constructor was given. Fails with a
        // NullPointerException when the Persister holds none, as after a FAILED or CANCELLED load.
        // The track list is a new list, so later adds to either list do not show in the other.
        this(persister.playlist.id, persister.playlist.name);
        title = persister.playlist.title;
        description = persister.playlist.description;
        category = persister.playlist.category;
        flags = persister.playlist.flags;
        tracks.addAll(persister.playlist.tracks);
    }

    /**
     * Writes a playlist to a stream, and reads one back from an app-private file.
     */
    public static class Persister {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final int FILE_MAGIC = 0x504c5331; // "PLS1"

        /**
         * Volatile because another thread may set CANCELLED while load runs; load checks it
         * between tracks and never overwrites it with DONE or FAILED.
         */
        public volatile State state = State.IDLE;
        /**
         * Set by write to the current time and by load to the time stored in the file, so a caller
         * can judge how old a loaded copy is.
         */
        public long savedAtMillis;
        private Playlist playlist;

        /** For loading. */
        public Persister() {
        }

        /** For saving {@code playlist}. */
        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the playlist with the time of this save.
         */
        public void write(DataOutputStream out) throws IOException {
            // The save time sits right after the 4-byte magic, as a long, and load reads it back
            // from the same place.
            savedAtMillis = System.currentTimeMillis();
            out.writeInt(FILE_MAGIC);
            out.writeLong(savedAtMillis);
            // writeString turns null into an empty string, so a null field reads back as empty,
            // not null.
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.category);
            out.writeInt(playlist.flags);
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        /**
         * Reads what {@link #write} wrote to the app-private file {@code filename}. A file that
         * is no playlist ends FAILED; a state set to CANCELLED meanwhile stops the read.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException, an IOException, for a missing file; the
            // catch below then marks FAILED and rethrows.
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A wrong magic ends the load FAILED without an exception, so callers must check
                // state as well as catch.
                if (in.readInt() != FILE_MAGIC) {
                    state = State.FAILED;
                    return;
                }
                savedAtMillis = in.readLong();
                // Arguments evaluate left to right, so id is read before name, matching write.
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.title = in.readUTF();
                read.description = in.readUTF();
                read.category = in.readUTF();
                read.flags = in.readInt();
                // A count of zero or less reads no tracks.
                for (int n = in.readInt(); n > 0; n--) {
                    // On cancel, returns with playlist left unset and state still CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned only after every track is read, so a partial read is never exposed.
                playlist = read;
                // Keeps a cancel that came after the last check as CANCELLED instead of DONE.
                if (state == State.LOADING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                // A truncated file gives an EOFException here. The state becomes FAILED unless a
                // cancel already set it, and the exception still reaches the caller.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535
            // bytes.
            out.writeUTF(null == s ? "" : s);
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE }

        public String title;
        public String description;
        public String category;
        public int flags;
        /**
         * PENDING until addTracks runs; both addTracks and build end it at DONE.
         */
        public volatile State state = State.PENDING;
        /**
         * Volatile so that a cancel from another thread is seen by the running addTracks loop.
         */
        private volatile boolean cancelled;
        private final Playlist playlist;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or an
         * ArrayIndexOutOfBoundsException is thrown. Calls append, so tracks from several calls add
         * up in order. Returns this so build can be chained.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // A cancel stops the loop before the next item. Tracks already added stay, and state
            // still ends DONE, so isCancelled is what tells a partial list apart.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        /**
         * Metadata is copied only here, so set title, description, category and flags before
         * calling; every call returns the same Playlist instance.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.flags = flags;
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
