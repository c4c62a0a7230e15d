/*
 * Handles save requests one at a time on the IntentService worker thread. The map is looked up by
 * filename in AudioCacheService's registry rather than carried in the intent, so it must be
 * registered before the request runs. The notification helper here is shared with
 * AudioCacheUpdater, and both go to the foreground in onCreate under the same notification id.
 */
package com.gallevik.gaza.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME with {@link AudioCacheService#putCacheMap} to
 * the app-private file of that name; answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.gallevik.gaza.Ringtones.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a foreground cache service, on the channel AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // The channel id must match the channel AudioCacheService creates, or the foreground
        // notification cannot be posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled, so the service is in the
        // foreground while it writes.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is also the result when no map is registered under the name, and nothing is
        // written then.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.gallevik.gaza.Ringtones.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}
