/*
 * Runs the launcher screen. On creation it registers one local receiver for playlist and cache
 * broadcasts, starts and binds the audio cache service, and asks the playlist manager to load the
 * saved playlist. A not-loaded answer builds and expands the default playlist, and a loaded or
 * expanded answer refills the list from the manager's current playlist. A tap sends the item
 * through the track loader and the bound cache service, and the loaded track goes on to
 * AudioService. A long press shows a progress dialog, then an info dialog built from the shared
 * info fields that the nested callbacks fill, with a timeout that ends in a toast.
 */
package com.gallevik.gaza.Ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the current playlist's tones, plays one on a tap and shows its info on a
 * long press.
 */
public class Audio271328 extends Activity {
    /**
     * Used both to load the saved playlist and as the file the expanded default playlist is saved
     * to.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String DEFAULT_PLAYLIST_ID = "default";
    /**
     * After this many milliseconds the ShowInfoFailure posted by showTrackInfo closes the progress
     * dialog and shows a toast, unless an info callback removed it first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;
    /**
     * onCreate appends DOWNLOADING, DOWNLOADED, STATUS_CHANGE or ERROR to this prefix to get the
     * cache actions the receiver listens for.
     */
    private static final String CACHE_BROADCAST = "com.gallevik.gaza.Ringtones.AudioCache.broadcast.";

    /**
     * Set by TrackLoadCallback.onError and cleared at the start of every loadTrack; while it is
     * non-null, showStatus shows it instead of statusText.
     */
    String trackErrorMessage;
    /**
     * The info fields are filled by TrackInfoCallback or ShowItemInfo just before dialog 2 is
     * rebuilt; buildTrackInfoText joins them, and onCreateDialog uses infoTitle as the dialog
     * title.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set to true when the info dialog is shown and back to false by that dialog's dismiss
     * listener.
     */
    boolean showingTrackInfo;

    /**
     * The background tag read posts its result and its failure here, so the info fields and the
     * dialogs are changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in the same order as the adapter, so list position n is tracks.get(n); showTracks
     * clears and refills both together.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    private String statusText = "";
    private String infoText = "";
    /**
     * The failure runnable of the latest info lookup; cancelTrackInfoTimeout removes exactly this
     * instance from the handler.
     */
    private Runnable trackInfoTimeout;
    private TrackLoader trackLoader;
    /**
     * Null until the binding connects and again after a disconnect; loadTrack and showTrackInfo
     * check it before use.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only if the cache service's onBind returns a ServiceBinder; the
            // unchecked warning for the generic cast is suppressed above.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Dispatches on the action: not loaded starts the default expansion, loaded or expanded
     * refills the list, and anything else the filter lets through (the four cache broadcasts)
     * redraws the status line.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandDefaultPlaylist();
            } else if (Audio271328_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio271328_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                showTracks(Audio271328_PlaylistManager.getCurrentPlaylist());
            } else {
                // Only DOWNLOADING changes statusText; the other cache actions just redraw it, so
                // a stored error message still wins.
                if ((CACHE_BROADCAST + "DOWNLOADING").equals(action)) {
                    statusText = getString(R.string.status_downloading);
                }
                showStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        statusView = findViewById(R.id.status);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        // The position indexes tracks, which showTracks keeps in step with the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> loadTrack(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            // Returning true marks the long press as handled, so no click is delivered for it.
            return true;
        });

        // The loader registers first, so its callbacks have run when this activity's receiver
        // shows the status.
        trackLoader = new TrackLoader(this);
        final IntentFilter filter = new IntentFilter(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Each cache result action is the prefix plus one of these suffixes.
        for (String cacheResult : new String[]{"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + cacheResult);
        }
        // Senders tag their broadcasts with CATEGORY_DEFAULT, and an intent matches a filter only
        // if the filter lists every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The service is started as well as bound, and Android keeps a started service running
        // after the unbindService in onDestroy.
        startService(new Intent("com.gallevik.gaza.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Sent last, after the receiver is registered, so the loaded or not-loaded answer cannot
        // arrive unheard.
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Drops any pending timeout or posted info result, which would otherwise touch the dialogs
        // of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        trackLoader.release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist was saved: the default one is made current and expanded from the tone arrays,
     * then saved.
     */
    private void expandDefaultPlaylist() {
        // The empty default playlist is made current first; the expand request then names the four
        // tone resource arrays and asks for the result to be saved to PLAYLIST_FILE.
        Audio271328_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander(DEFAULT_PLAYLIST_ID, getString(R.string.default_playlist_name)).build());
        startService(new Intent(Audio271328_PlaylistManager.ACTION_EXPAND, null, this, Audio271328_PlaylistManager.class)
                .putExtra(Audio271328_PlaylistManager.EXTRA_FILES_RES_ID, R.array.tone_files)
                .putExtra(Audio271328_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.tone_titles)
                .putExtra(Audio271328_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.tone_descriptions)
                .putExtra(Audio271328_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.tone_track_types)
                .putExtra(Audio271328_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio271328_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * A null playlist leaves both the list view and tracks empty.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : tracks) {
                adapter.add(item.title);
            }
        }
    }

    /**
     * An error from the last load attempt takes precedence over the status text.
     */
    private void showStatus() {
        statusView.setText(trackErrorMessage != null ? trackErrorMessage : statusText);
    }

    /**
     * The error is cleared before each attempt; with no bound cache service nothing is loaded and
     * the status line is only redrawn.
     */
    private void loadTrack(AudioItem item) {
        trackErrorMessage = null;
        if (cacheService != null) {
            trackLoader.load(cacheService, item, new TrackLoadCallback(this, item));
        }
        showStatus();
    }

    /**
     * Reached from TrackLoadCallback.onTrackLoaded; the new status shows only when no error
     * message is pending.
     */
    private void playTrack(AudioItem item, Track track) {
        AudioService.play(this, item, track);
        statusText = getString(R.string.status_playing, item.title);
        showStatus();
    }

    /**
     * Shows the progress dialog, then the item's info: its own details when it has no cached
     * file, else the file's tags, read off the main thread. The lookup times out with a toast.
     */
    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        trackInfoTimeout = new ShowInfoFailure(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Without a service the path stays empty, and the check below takes the item-only branch
        // before that path is used.
        final String path = cacheService == null ? "" : cacheService.getPath(item.file);
        // Any of three conditions selects the item-only dialog: no bound service, a URL not marked
        // as cached, or a cached file that is gone from disk.
        if (cacheService == null || !cacheService.isCached(item.file) || !new File(path).exists()) {
            // ShowItemInfo cancels the timeout and replaces the progress dialog with the info
            // dialog.
            handler.post(new ShowItemInfo(this, item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoCallback(this, item);
        // The lambda captures this runnable rather than the field, so a later lookup that replaces
        // trackInfoTimeout does not change which runnable a failure here removes and posts.
        final Runnable failed = trackInfoTimeout;
        AsyncTask.execute(() -> {
            try {
                // The tags are read on the AsyncTask pool; only the finished TrackInfo is posted
                // back to the main thread.
                final TrackInfo info = new TrackInfo(path);
                handler.post(() -> listener.onTrackInfo(info));
            } catch (Exception e) {
                // Removing the delayed copy before posting it again shows the failure toast at
                // once and only once.
                handler.removeCallbacks(failed);
                handler.post(failed);
            }
        });
    }

    /**
     * Removes only the runnable of the most recent lookup.
     */
    private void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * Joins the non-empty fields with newlines in a fixed order; for example title "A", an empty
     * artist, album "B" and description "C" give "A\nB\nC", and all-empty fields give an empty
     * message.
     */
    private void buildTrackInfoText() {
        final StringBuilder text = new StringBuilder();
        for (String part : new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription}) {
            if (part != null && part.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        infoText = text.toString();
    }

    /**
     * Android caches a dialog by id, so the callbacks call removeDialog(2) before showDialog(2) to
     * rebuild it from the current info fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Resets the flag that the callbacks set, whichever way the dialog is closed.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        } else if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called when the selected track has loaded or failed to load.
     */
    static final class TrackLoadCallback implements TrackLoader.Callback {
        final Audio271328 activity;
        final AudioItem item;

        TrackLoadCallback(Audio271328 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(Track track) {
            // Passes the loaded track on together with the item this callback was created for.
            this.activity.playTrack(this.item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep the message. Any other error code is dropped without effect.
            if (code == -3 || code == -1) {
                // The message is only stored here; the status line shows it the next time
                // showStatus runs, for example when the receiver handles a cache broadcast.
                this.activity.trackErrorMessage = message;
            }
        }
    }

    /**
     * Called after the track information finishes loading;
     * shows the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio271328 activity;
        final AudioItem item;

        TrackInfoCallback(Audio271328 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoTimeout();
            this.activity.infoTitle = this.item.title;
            // A null info still opens the dialog. Artist, album and genre are set to empty strings so
            // no earlier track's values remain.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }

            // The comment is always blank and the description comes from the item, so
            // buildTrackInfoText joins the title, the tags and the description.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.buildTrackInfoText();
            this.activity.showingTrackInfo = true;
            // This runs after the info fields are filled, while the version without info runs it
            // before.
            this.activity.removeDialog(2);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog using only the item's own details.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio271328 activity;
        final AudioItem item;

        ShowItemInfo(Audio271328 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same as the info listener with null info, except dialog 2 is removed before the info
            // fields are assigned.
            this.activity.removeDialog(3);
            this.activity.cancelTrackInfoTimeout();
            this.activity.removeDialog(2);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.buildTrackInfoText();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Called when the info for the selected track
     * could not be retrieved.
     */
    static final class ShowInfoFailure implements Runnable {
        /**
         * Runs either when the timeout expires or at once when the tag read throws; it leaves the
         * info fields unchanged.
         */
        final Audio271328 activity;

        ShowInfoFailure(Audio271328 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed first, so the failure shows only as a long toast.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
