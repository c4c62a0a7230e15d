/*
 * Keeps a map from audio URLs to local cache files for one current cache file, and drives helper
 * services that download files, save maps, load maps and update other cache files. Callers use the
 * CacheApi methods or start-command actions, and the service answers them by starting helper
 * services with intents. Results come back through four local broadcast receivers registered in
 * onCreate. These update item statuses, the pending-URL set and the download counter, then send
 * the service's own local broadcasts. Maps are handed between services by filename through a
 * static registry, while currentFilename, savingFilename and loadingFilename track which file is
 * current and which save or load is in progress. Each download call raises activeDownloads and
 * enters the foreground, and each matching finishDownload lowers it; at zero the map is saved if
 * modified and the foreground state ends.
 */
package com.gallevik.gaza.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

    /**
     * Static registry of maps keyed by non-empty filename, shared by every instance and created
     * lazily by putCacheMap. requestSave publishes a map here under the same name it puts in the
     * saver intent, and the loader receiver reads maps from here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /* package */ LocalBroadcastManager localBroadcastManager;

    /**
     * Optional extra listener that statusCallback calls after the STATUS_CHANGE broadcast; while
     * it is null, only the broadcast is sent.
     */
    private CacheApi.StatusListener statusListener;
    /* package */ String currentFilename = "";
    /**
     * Name of the file whose save is in flight, or empty when none is. requestSave drops a new
     * request for this same name instead of queueing it. The saver receiver clears it on SAVED,
     * CANCELLED or ERROR for that name.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or empty. requestLoad skips a second request for
     * the same name, and the loader receiver clears it when the matching result arrives.
     */
    private String loadingFilename;
    /**
     * Load waiting for the current save to end. The saver receiver starts it after any save result
     * and then empties it, and requestLoad empties it when it starts a load for the same name.
     */
    private String queuedFilename = "";
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Wall-clock time at which requestSave started the save in flight. On SAVED it becomes
     * lastSavedTime, not the arrival time. Example: save started at 1000, status change at 1500,
     * SAVED arrives at 2000; lastSavedTime becomes 1000, which is below 1500, so needsSave stays
     * true.
     */
    private long savingTime;
    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so later setContentText and setProgress calls change the same builder
     * that download and the progress handler share.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download calls not yet matched by finishDownload. While it is above zero the
     * service stays in the foreground. finishDownload clamps it at zero.
     */
    private int activeDownloads;
    /*
     * This keeps track of all download requests which have not yet been returned.
     */
    private Set<String> pendingUrls;

    /**
     * Given to every map that this service creates or adopts. It turns a map's delete result into
     * a DELETED broadcast, or into an ERROR broadcast whose message names the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /* package */ AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Every status change stamps lastModifiedTime, which makes
     * needsSave true until a later save covers it. The STATUS_CHANGE broadcast is sent before the
     * optional listener is called.
     */
    private CacheApi.StatusListener statusCallback = new CacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String from, CacheItem.Status status) {
            // mark modified time
            lastModifiedTime = System.currentTimeMillis();
            // send callback
            broadcastStatusChanged(from, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name. The
     * registry is created on the first call that has a usable filename, even when that call only
     * removes.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cacheMaps) {
                if (null != cache) {
                    cacheMaps.put(filename, cache);
                } else
                    cacheMaps.remove(filename);
            }
        }
    }

    /* package */ static boolean wasNotFound(Context context, String filename) {
        // Reads the flag that markNotFound writes under "notfound_" plus the filename in the
        // private "AudioCacheService" preferences. An empty name returns false without reading. A
        // null name is dereferenced before any check, so callers must pass a non-null name.
        boolean result = false;
        int filenameLen = filename.length();
        if (filenameLen > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * If the cache map has been modified, save it
     */
    private void saveIfModified() {
        // Called when the download count reaches zero and from onDestroy. It saves the current map
        // under currentFilename only while a change is newer than the last completed save.
        if (needsSave()) {
            requestSave(currentFilename, cacheMap);
        }
    }

    /**
     * Ask {@link AudioCacheSaver} to save cache while instantiating it as a
     * foreground service.
     */
    private void requestSave(String filename, AudioCacheMap cache) {
        // The save is skipped when the name is empty, when the map is null, or when a save of this
        // same name is already in flight. A save of a different name can still start while another
        // is in flight, and then savingFilename follows the newer one.
        if (null != filename && filename.length() > 0
                && null != cache
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is published in the registry
            // under that name before the saver starts.
            putCacheMap(filename, cache);
            intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On API 26 and higher, ContextCompat starts the saver as a foreground service, and
            // the saver must then call startForeground soon. On older versions it uses a plain
            // startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /* package */ final void saveCache(String filename) {
        // Saves the current map under the given name, whether or not that name equals
        // currentFilename.
        requestSave(filename, cacheMap);
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when the
        // name has no entry.
        AudioCacheMap result = null;
        if (null != filename && filename.length() > 0
                && null != cacheMaps) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    private static void markNotFound(Context context, String filename) {
        // Sets the preference flag that wasNotFound reads. apply writes it in the background. Null
        // or empty names are ignored.
        if (null != filename && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds. lastModifiedTime is set by the status callback and
     * by the loader receiver. lastSavedTime is set only when the saver reports SAVED for
     * savingFilename, to the time that save was requested. Example: modified at 5000 and saved
     * at 4000 means true; saved at 6000 means false.
     */
    private boolean needsSave() {
        return lastModifiedTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            // The "audio_cache" channel is created in onCreate on API 26 and higher.
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again, and
            // setOngoing keeps the user from swiping the notification away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void finishDownload() {
        // Example: two downloads started makes 2. The first result brings it to 1, and the service
        // stays in the foreground. The second brings it to 0, so the map is saved if modified and
        // the foreground notification is removed. A value below zero is reset to 0 and treated the
        // same way.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    private void addPending(String url) {
        // The set is created on demand because receivers set it back to null when its last URL is
        // removed. Adding a URL that is already present changes nothing.
        if (null == pendingUrls) {
            pendingUrls = new ArraySet<>();

        }
        pendingUrls.add(url);
    }

    private void broadcastStatusChanged(String filename, CacheItem.Status status) {
        // The status goes out as the enum's name string, so a receiver has to convert it back with
        // valueOf. Every broadcast method uses localBroadcastManager, so none can run before
        // onCreate has set it.
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastError() {
        // Generic error with an empty FILE and no ERROR_MESSAGE extra, used when no file name or
        // message applies.
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastErrorFor(String filename, String error) {
        // Error tied to one file or URL, carrying a readable message.
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDeleted(String from, String to) {
        // Same extras as DOWNLOADED, so a listener can pair the source URL with the local path
        // that was removed.
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI", from);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI", from);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ask {@link AudioCacheLoader} to load {@code filename}
     */
    /* package */ final void requestLoad(String filename) {
        // Skips a null or empty name and a name that is already loading. The loader starts with
        // plain startService, not as a foreground service.
        if (null != filename
                && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing the queued name here stops the saver receiver from starting this same load
            // a second time after the save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /* package */ final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallevik.gaza.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current {@link AudioCacheMap} for the service so that it can be saved
     *
     * @param filename The name of the file to associate with the map
     * @param merge    If true, merge the current map into an already known map for the file
     */
    /* package */ final void setCurrentFile(String filename, boolean merge) {
        // When the registry has no map for the name, a new empty map becomes current, is
        // registered, and a load is requested; the old current map is not merged into it. When a
        // map exists, it is adopted, its listeners are rewired, and with merge true it absorbs the
        // old current map's entries. On LOADED, the loader receiver calls this with merge true, so
        // the registered map for the name takes in the entries gathered while the load was
        // running.
        AudioCacheMap newCache = getCacheMap(filename);
        if (null == newCache) {
            cacheMap = new AudioCacheMap(deleteListener);
            // Without this listener, status changes on the new map would not stamp
            // lastModifiedTime, and the map would not be saved.
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            requestLoad(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /* package */ final boolean isPending(String url) {
        // Returns false for a null URL and whenever the set is absent, which it is after its last
        // URL has been removed.
        boolean result = false;
        if (null != pendingUrls && null != url) {
            result = pendingUrls.contains(url);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // Returns true when the URL is already pending, when it is cached and its file exists, or
        // when a download was started. Returns false when the map is null, when the URL is empty,
        // or when there is no network.
        boolean result = false;

        // A repeated request for a URL still in flight returns early and does not touch the
        // counter or the foreground state.
        if (isPending(url)) {
            return true;
        }


        String message = "";
        Notification notification = getNotificationBuilder()
                .setContentText(message).build();

        // The counter is incremented and the foreground state entered before the cache and network
        // checks. A started download is matched by a finishDownload call from a receiver; any
        // other outcome is matched at the end of this method.
        activeDownloads++;

        // Every call reuses the same notification id, so the single foreground notification is
        // replaced rather than a new one being added.
        startForeground(R.id.audio_download_notification, notification);

        if (null != cacheMap
                && null != url && url.length() > 0) {
            // check if we already have the item
            if (overwrite || !cacheMap.isCached(url) || !new File(cacheMap.getPath(url)).exists()) {
                if (NetworkUtil.isNetworkAvailable()) {
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                    // The directory is created, and the path is stored in the map before the
                    // download starts, so getPath already returns the target while the download is
                    // running.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String localPath = cacheMap.makePath(url);
                    cacheMap.setPath(url, localPath);

                    // start the download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI", url);
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY", autoPlay);
                    // The downloader echoes this name back. The receiver compares it with
                    // currentFilename, and when the current file has changed in the meantime, it
                    // hands the result to AudioCacheUpdater instead.
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != playIntent) {
                        intent.putExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.gallevik.gaza.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> bad_mimetypes = new ArrayList<String>();
                    // Responses of this type are refused by the downloader rather than saved as
                    // audio.
                    bad_mimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.gallevik.gaza.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", bad_mimetypes);

                    startService(intent);

                    // Marking the URL pending is what makes the check below skip finishDownload.
                    // The counter then stays raised until a receiver reports this URL's result.
                    addPending(url);

                    result = true;
                }
            } else {
                // we've got it!
                cacheMap.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI", url);
                intent.putExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH", cacheMap.getPath(url));
                localBroadcastManager.sendBroadcast(intent);
                result = true;
            }
        }

        // Releases the counter raised above for every outcome that started no download, such as a
        // cache hit, no network, a null map or an empty URL. Example: a cache hit raises the count
        // from 0 to 1 and this call returns it to 0, which ends the foreground state.
        if (!isPending(url)) {
            finishDownload();
        }
        return result;
    }

    @Override
    public final boolean download(String url) {
        // Plain download that does not overwrite an existing file and does not autoplay.
        return download(url, false, false, null);
    }

    @Override
    public final boolean delete(final String url) {
        boolean result = false;

        // Returns false for a null map or an empty URL, when NetworkUtil reports no network, and
        // for URLs that are not cached.
        if (null != cacheMap && null != url && url.length() > 0 && NetworkUtil.isNetworkAvailable()) {
            // remove from cache
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if (null != path && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // the file still exists, try to delete it
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // mark as no longer downloaded
                                    cacheMap.setDownloaded(url, false);
                                    // set status
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    // send callback
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // file already gone, mark as no longer downloaded
                        cacheMap.setDownloaded(url, false);
                        // set status
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                // Also reached when a cached entry has an empty path, and nothing is changed in
                // that case.
                result = true;
            }
        }

        return result;
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (null != cacheMap) {
            // This and the following delegating methods do nothing, or return a default, once
            // onDestroy has set cacheMap to null.
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    @Override
    public final void setPriority(String url, int priority) {
        if (null != cacheMap) {
            cacheMap.setPriority(url, priority);
        }
    }

    @Override
    public final boolean contains(String url) {
        boolean result = false;

        if (null != cacheMap) {
            result = cacheMap.contains(url);
        }

        return result;
    }

    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (null != cacheMap) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final boolean isCached(String url) {
        boolean result = false;

        if (null != cacheMap) {
            result = cacheMap.isCached(url);
        }

        return result;
    }

    @Override
    public final CacheItem getItem(String url) {
        CacheItem result;

        if (null != cacheMap) {
            result = cacheMap.getItem(url);
        } else {
            // Callers get an empty item rather than null when no map exists.
            result = CacheItem.empty();
        }

        return result;
    }

    @Override
    public final String getPath(String url) {
        String result = "";

        if (null != cacheMap) {
            result = cacheMap.getPath(url);
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything else, because every broadcast and every receiver
        // registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and higher. The channel uses low importance,
        // hides content on the lock screen, and has no badge, lights or vibration, so download
        // progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY map is replaced by a new map before the status listener is
        // attached.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // create receiver for downloader
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.ERROR");
            // Each filter covers every action that its helper service reports, so one receiver per
            // helper handles all its results.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // create receiver for saver
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name when the receiver is registered means no stale save name
                // blocks the first save.
                savingFilename = "";
            }
        }

        // create receiver for loader
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so the first load request is not mistaken for a duplicate.
                loadingFilename = "";
            }
        }

        // create receiver for updater
        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it. Each start intent must carry an action, because getAction is dereferenced
        // without a check.
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.START")) {
            // nothing to do
        } else {
            if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                // An empty FILENAME falls back to currentFilename. When both are empty,
                // requestSave receives an empty name and does nothing.
                if ((null == filename || filename.length() == 0)
                        && null != currentFilename
                        && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED true, the save runs only when needsSave reports unsaved
                // changes. Without it, the save always goes through requestSave.
                if (!intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.ONLY_IF_CHANGED", false)
                        || needsSave()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                    if ((null == filename || filename.length() == 0)
                            && null != currentFilename
                            && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                    requestLoad(filename);
                } else {
                    // START and SET_ITEM only start the service, which runs onCreate on the first
                    // start and registers the receivers.
                    if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.SET_ITEM")) {
                        // nothing to do
                    } else {
                        if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.DOWNLOAD")) {
                            String url = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY", false);
                            PendingIntent intentToPlay = intent.getParcelableExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY_INTENT");
                            // The boolean result is not used here. download itself enters the
                            // foreground and balances the counter.
                            download(url, overwrite, autoplay, intentToPlay);
                        } else {
                            if (action.equals("com.gallevik.gaza.Ringtones.AudioCache.action.DELETE")) {
                                String url = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                                delete(url);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches a map that is being
        // detached.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfModified below go ahead even if a save
            // of the current file is still in flight.
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because requestSave needs the map.
        saveIfModified();
        if (null != cacheMap) {
            // The map can still be held in the static registry, so its listeners are removed to
            // stop it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Receives the broadcasts of {@link FileDownloader} (downloading, downloaded,
     * progress, cancelled, error).
     * <p>
     * Responsible for keeping track of pending downloads and leaving the foreground
     * state when all downloads are finished.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the file that is still current. Results for
            // other files are still applied when the current map happens to hold the URL.
            boolean isCurrentPlaylist = null != filename && filename.equals(currentFilename);
            if ("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                if (null != from && from.length() > 0
                        && (isCurrentPlaylist || cacheMap.contains(from))) {
                    String to = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // A URL reported as downloading is marked pending even when it was not started
                    // by download here, so a repeated download request returns early.
                    addPending(from);
                    Intent downloading = new Intent();
                    downloading.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI", from);
                    downloading.putExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                if (null != from && from.length() > 0) {
                    if (isCurrentPlaylist || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners reacting to
                        // DOWNLOADED already see the item marked as downloaded.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent given to download travelled through the
                            // downloader's extras. A cancelled one is ignored.
                            PendingIntent intentToPlay = intent.getParcelableExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY_INTENT");
                            if (null != intentToPlay) {
                                try {
                                    intentToPlay.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }
                        // Read before the URL is removed, because the removal changes what
                        // isPending returns.
                        boolean finishDownload = isCurrentPlaylist || isPending(from);
                        if (null != pendingUrls) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // The download belongs to a file that is no longer current. If the URL was
                    // pending and the current map does not hold it, the counter is released only
                    // when AudioCacheUpdater reports back.
                    if (!isCurrentPlaylist) {
                        // hand the item to AudioCacheUpdater for its own cache file
                        String to = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH");
                        if (null != filename && filename.length() > 0
                                && null != from && from.length() > 0
                                && null != to && to.length() > 0) {
                            Intent setItem = new Intent("com.gallevik.gaza.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // Every extra from the downloader, including AUTOPLAY and
                                // AUTOPLAY_INTENT, is copied, so the updater receiver can still
                                // autoplay later.
                                setItem.putExtras(intent.getExtras());
                            }
                            setItem.putExtra("com.gallevik.gaza.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            setItem.putExtra("com.gallevik.gaza.Ringtones.extra.KEY", from);
                            setItem.putExtra("com.gallevik.gaza.Ringtones.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, setItem);
                        }
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                if (null != from && from.length() > 0
                        && (isCurrentPlaylist || cacheMap.contains(from))) {
                    // Byte counts, cast to int for setProgress. Example: 1048576 of 4194304 bytes
                    // shows a bar a quarter full.
                    long progress = intent.getLongExtra("com.gallevik.gaza.Ringtones.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.gallevik.gaza.Ringtones.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.TO_PATH");
                    String message = "";
                    if (null != toPath) {
                        // Shows only the last path segment. Example: "/data/cache/song.mp3"
                        // becomes "song.mp3". A backslash is tried when there is no slash, and a
                        // path with neither separator is shown whole.
                        String name = toPath;
                        int lastSlash = name.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = name.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            lastSlash++;
                            name = name.substring(lastSlash);
                        }
                        message = name;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting with the startForeground id updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                if (null != from && from.length() > 0) {
                    if (isCurrentPlaylist || cacheMap.contains(from)) {
                        // The item is marked cancelled only when it belongs to the current file or
                        // the current map holds it.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                    // A pending URL is ended even when the current map no longer holds it.
                    boolean finishDownload = isCurrentPlaylist || isPending(from);
                    if (null != pendingUrls) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (finishDownload) {
                        finishDownload();
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FROM_URI");
                if (null != from && from.length() > 0) {
                    if (isCurrentPlaylist || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        // The downloader's error message is forwarded with the URL as FILE.
                        // Without a message, broadcastError sends an empty FILE and no message.
                        String message = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.ERROR_MESSAGE");
                        if (null != message && message.length() > 0) {
                            broadcastErrorFor(from, message);
                        } else {
                            broadcastError();
                        }
                    }
                    // A pending URL is ended even when the current map no longer holds it.
                    boolean finishDownload = isCurrentPlaylist || isPending(from);
                    if (null != pendingUrls) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (finishDownload) {
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Receives a broadcast each time {@link AudioCacheSaver} has finished saving
     * {@link AudioCacheMap} to disk or was cancelled or has returned an error.
     * <p>
     * Responsible for keeping track of the saving operation and then starting a
     * queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each result counts only for the name being saved, so a late result for an earlier
            // save of another name is ignored.
            if ("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // Changes made while the save was in flight still count as unsaved.
                    lastSavedTime = savingTime;
                    Intent saved = new Intent();
                    saved.setAction("com.gallevik.gaza.Ringtones.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.gallevik.gaza.Ringtones.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    // The queued load starts only once the save has ended, so it does not run
                    // alongside the save.
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime unchanged, so needsSave keeps the
                    // changes marked as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSavedTime unchanged, and only the generic
                    // error is sent.
                    broadcastError();
                    savingFilename = "";
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives a broadcast each time {@link AudioCacheLoader} has loaded an
     * {@link AudioCacheMap}, or was cancelled, did not find the file or has returned an error.
     * <p>
     * Responsible for keeping track of the loading operation and for merging maps
     * loaded for merge-and-delete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // Merge-and-delete folds another file's entries into the current file.
                    // Example: with current "a" and loaded "b", the map for "b" takes in the map
                    // for "a" and is registered under "a". The file "b" is then deleted and
                    // flagged as not found, and its registry entry is removed. A merge of the
                    // current file with itself is skipped.
                    boolean merge = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean mergeSuccessful = false;
                        if (null != filename && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (null != newCache) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusCallback;
                                if (newCache != cacheMap && null != cacheMap) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged-away cache file lives.
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // nothing to do after the delete attempt
                                        }
                                    });
                                    task.execute(fullPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (null != cacheMaps) {
                                    cacheMaps.remove(filename);
                                }
                                mergeSuccessful = true;
                            }
                        }
                        if (mergeSuccessful) {
                            // Stamping the modified time makes needsSave true, so the next save
                            // writes the merged map under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, entries added to the current map while the load was
                        // running are kept in the loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {
                    // Only the load in flight is reported as cancelled, and its name is cleared so
                    // it can be requested again.
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is flagged so wasNotFound returns true for
                // it. For a plain load of the name in flight, a generic error is sent instead.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are dropped silently. Only a plain load in flight
                // produces an error broadcast.
                if (!merge
                        && null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of {@link AudioCacheUpdater} for items that were
     * downloaded for another cache file.
     * <p>
     * Responsible for reacting to the {@link AudioCacheUpdater} service's activities.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater has stored an item that was downloaded for another cache file. Autoplay
            // happens here instead of in the downloader receiver, and DOWNLOADED is sent whether
            // or not the URL was pending.
            if ("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.KEY");
                if (null != url && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.PATH");
                    if (intent.getBooleanExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent intentToPlay = intent.getParcelableExtra("com.gallevik.gaza.Ringtones.extra.AUTOPLAY_INTENT");
                        if (null != intentToPlay) {
                            try {
                                intentToPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }
                    // Only a URL still marked pending releases the counter, which keeps a result
                    // from being counted twice.
                    boolean finishDownload = isPending(url);
                    if (finishDownload) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, toPath);
                        finishDownload();
                    } else {
                        // Without a pending entry, listeners are still told about the new file,
                        // but the counter is left as it is.
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.KEY");
                if (null != url && url.length() > 0) {
                    // A cancelled update frees the pending entry and the counter, and sends
                    // nothing.
                    boolean finishDownload = isPending(url);
                    if (finishDownload) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        finishDownload();
                    }
                }
            } else if ("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.gallevik.gaza.Ringtones.extra.KEY");
                if (null != url && url.length() > 0) {
                    // A failed update is handled like a cancelled one, and no error is broadcast.
                    boolean finishDownload = isPending(url);
                    if (finishDownload) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        finishDownload();
                    }
                }
            }
        }
    }
}
