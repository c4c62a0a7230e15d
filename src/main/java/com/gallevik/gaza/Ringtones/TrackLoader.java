/*
 * Turns an AudioItem into a playable Track through a CacheApi. A cached file that still exists is
 * returned at once; otherwise the cache is asked to download it, and the callback is parked under
 * the URL. A local-broadcast receiver, registered in the constructor, completes the parked
 * callback on DOWNLOADED using the TO_PATH extra, or fails it on a STATUS_CHANGE whose status is
 * ERROR. release must be called to unregister that receiver.
 */
package com.gallevik.gaza.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets a playlist item's file through the audio cache, downloading it when it is not there.
 */
public class TrackLoader {
    public interface Callback {
        void onTrackLoaded(Track track);

        void onError(String message, int code);
    }

    private static final String BROADCAST_DOWNLOADED = "com.gallevik.gaza.Ringtones.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_STATUS_CHANGE = "com.gallevik.gaza.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA = "com.gallevik.gaza.Ringtones.extra.";

    private final Context context;
    /** The callbacks waiting for a download, by URL. */
    private final Map<String, Callback> waiting = new HashMap<String, Callback>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (BROADCAST_DOWNLOADED.equals(intent.getAction())) {
                // remove makes each callback fire at most once, and broadcasts for URLs nobody
                // asked for are ignored.
                final Callback callback = waiting.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
                if (callback != null) {
                    callback.onTrackLoaded(new Track(intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            } else if (CacheItem.Status.ERROR.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // STATUS_CHANGE carries the URL under FILE rather than FROM_URI; any status other
                // than ERROR is ignored.
                final String url = intent.getStringExtra(EXTRA + "FILE");
                final Callback callback = waiting.remove(url);
                if (callback != null) {
                    // -1 marks a failure the cache reported after the download began.
                    callback.onError(context.getString(R.string.unable_to_download_track, url), -1);
                }
            }
        }
    };

    public TrackLoader(Context context) {
        this.context = context;
        final IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Hands {@code callback} the item's track at once when it is cached, else once the cache has
     * downloaded it.
     */
    public void load(CacheApi cache, AudioItem item, Callback callback) {
        final String url = item.file;
        // Checks the file as well as the cache entry, so an entry whose file was deleted is
        // downloaded again.
        if (cache.isCached(url) && new File(cache.getPath(url)).exists()) {
            callback.onTrackLoaded(new Track(cache.getPath(url)));
            return;
        }
        // Parked before download is called so that a DOWNLOADED broadcast finds it. A second load
        // of a URL that is still waiting replaces the first callback.
        waiting.put(url, callback);
        if (!cache.download(url)) {
            waiting.remove(url);
            // -3 marks a download the cache refused to start; the callback is unparked first, so
            // no later broadcast calls it too.
            callback.onError(context.getString(R.string.unable_to_download_track, url), -3);
        }
    }

    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
