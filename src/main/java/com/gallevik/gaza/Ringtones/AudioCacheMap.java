/*
 * Keeps the cache entries in a ConcurrentHashMap keyed by URL. Its reads never return a null item,
 * and its setters create an entry on first use. setStatus notifies the status listener, and
 * mergeFrom reports the files it deletes to the delete listener. save and load share one binary
 * layout: a magic int, an entry count, then for each entry the URL, path, status name, downloaded
 * flag and priority. Each listener is read once into a local before it is called, so another
 * thread can swap it at any time.
 */
package com.gallevik.gaza.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: URL to {@link CacheItem}. Written to and read from an app-private file by
 * {@link AudioCacheSaver}, {@link AudioCacheLoader} and {@link AudioCacheUpdater}.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    /** Stands for "no map"; nobody listens to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects any file whose first int differs from this value.
     */
    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    public volatile CacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys and values, so the setters need a non-null URL.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Null-safe: a null URL is never contained.
     */
    public boolean contains(String url) {
        return null != url && items.containsKey(url);
    }

    public boolean isCached(String url) {
        // No method removes entries, so the get that follows a successful contains always finds
        // the item.
        return contains(url) && items.get(url).downloaded;
    }

    /**
     * Unknown or null URLs get a fresh default item (empty path, READY, not downloaded, priority
     * 0) that is not stored, so changing it leaves the map as it was; a known URL returns the
     * stored item itself.
     */
    public CacheItem getItem(String url) {
        CacheItem item = null == url ? null : items.get(url);
        return null == item ? CacheItem.empty() : item;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * Creates and stores a default item for a new URL, so the setters below always change the
     * stored entry.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (null == item) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setPath(String url, String path) {
        itemFor(url).path = path;
    }

    /**
     * The listener runs on the caller's thread, after the new status is stored.
     */
    public void setStatus(String url, CacheItem.Status status) {
        itemFor(url).status = status;
        CacheApi.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    public void setPriority(String url, int priority) {
        itemFor(url).priority = priority;
    }

    /**
     * The public ringtones folder, where downloads go.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * The file name is the URL's last path segment; for example a URL whose path ends in bell.mp3
     * gives bell.mp3 in the ringtones folder. A URL with no path segment yields a null child name,
     * and File throws NullPointerException.
     */
    public String makePath(String url) {
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Takes the other map's items that this one lacks. Where both hold a downloaded file for one
     * URL at different paths, this map's file is kept and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(url);
            // The other map's item object is adopted as it is, so later changes through either map
            // show in both.
            if (null == ours) {
                items.put(url, theirs);
            } else if (ours.downloaded && theirs.downloaded && !ours.path.equals(theirs.path)) {
                // delete returns false when the file is already gone, and the listener receives
                // that as success=false.
                boolean deleted = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onDeleted(url, theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Writes the map to the app-private file {@code filename}.
     */
    public void save(Context context, String filename) throws IOException {
        // openFileOutput in private mode truncates an existing file, and try-with-resources closes
        // the stream even when a write fails.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_MAGIC);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException for a string whose encoding exceeds 65535
                // bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                // The status is stored by enum name, so renaming a Status constant makes earlier
                // files fail to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.priority);
            }
        }
    }

    /**
     * Reads a map that {@link #save} wrote; FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which callers handle
        // separately from other IOExceptions.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException(filename + " is not an audio cache");
            }
            // A loaded map starts with no listeners.
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less yields an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String url = in.readUTF();
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.priority = in.readInt();
                map.items.put(url, item);
            }
            return map;
        }
    }
}
