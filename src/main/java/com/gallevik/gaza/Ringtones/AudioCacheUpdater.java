/*
 * Handles one request at a time on the IntentService worker thread. It prefers the map registered
 * in AudioCacheService under the filename, falls back to reading that file, and starts from an
 * empty map when the file does not exist, so the first download recorded for a cache file creates
 * it. Only the path and the downloaded flag of KEY change; status and priority keep their values,
 * or the defaults for a new entry.
 */
package com.gallevik.gaza.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes it back; answers SAVED or
 * ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.gallevik.gaza.Ringtones.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no broadcast is sent.
        if (intent == null || !"com.gallevik.gaza.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // Using the registered map changes the live in-memory cache as well as the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // The file does not exist yet, so the save below creates it.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so the receiver gets the filename, KEY and
        // PATH back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.gallevik.gaza.Ringtones.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
