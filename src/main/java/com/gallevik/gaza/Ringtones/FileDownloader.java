/*
 * Handles each request on the IntentService worker thread. It opens an HTTP connection, turns
 * error codes and refused MIME types into an ERROR broadcast, then streams the body into TO_PATH
 * with a progress broadcast after every chunk. Every result broadcast copies all of the request's
 * extras, so a receiver can match a result to the URL and path it asked for.
 */
package com.gallevik.gaza.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED or ERROR) that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.gallevik.gaza.Ringtones.FileDownloader.broadcast.";
    private static final String EXTRA = "com.gallevik.gaza.Ringtones.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // Optional; compared with the Content-Type after its parameters are stripped.
        final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code below 400 counts as success.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            final String type = connection.getContentType();
            // Drops everything after the first ';', so "audio/mpeg; charset=x" becomes
            // "audio/mpeg"; a missing header gives the empty string.
            final String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(intent, "Unacceptable type " + mimeType + ": " + from);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            send(result(intent, "DOWNLOADING"));
            long done = 0;
            // FileOutputStream creates or truncates the target, so a failure mid-copy leaves a
            // partial file there and ends with an ERROR broadcast.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[16384];
                // read returns -1 at the end and at most 16384 bytes per call, so a 40000-byte
                // body gives at least three PROGRESS broadcasts, the last one with 40000.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(result(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            broadcastError(intent, e.toString());
        } finally {
            // Also runs after the early returns for HTTP errors and refused types.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * A result broadcast carrying the request's extras, as the cache's receiver reads them.
     */
    private static Intent result(Intent request, String what) {
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
