/*
 * Runs each load request on the IntentService's single worker thread, so requests are handled one
 * at a time in arrival order. The map is built by AudioCacheMap.load and registered with
 * AudioCacheService before the result broadcast goes out, so a receiver can fetch it from the
 * service by filename.
 */
package com.gallevik.gaza.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map and registers it with
 * {@link AudioCacheService#putCacheMap}; answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.gallevik.gaza.Ringtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.gallevik.gaza.Ringtones.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // A broadcast is sent in every case, and MERGE_AND_DELETE is echoed as false when the
        // request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.gallevik.gaza.Ringtones.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
