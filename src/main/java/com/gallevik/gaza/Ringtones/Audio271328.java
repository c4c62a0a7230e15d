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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the current playlist's tones, plays one on a tap and shows its info on a
 * long press.
 */
public class Audio271328 extends Activity {
    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String DEFAULT_PLAYLIST_ID = "default";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;
    private static final String CACHE_BROADCAST = "com.gallevik.gaza.Ringtones.AudioCache.broadcast.";

    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    private String statusText = "";
    private String infoText = "";
    private Runnable trackInfoTimeout;
    private TrackLoader trackLoader;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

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
        list.setOnItemClickListener((parent, view, position, id) -> loadTrack(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        // The loader registers first, so its callbacks have run when this activity's receiver
        // shows the status.
        trackLoader = new TrackLoader(this);
        final IntentFilter filter = new IntentFilter(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio271328_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        for (String cacheResult : new String[]{"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST + cacheResult);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(new Intent("com.gallevik.gaza.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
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

    private void showStatus() {
        statusView.setText(trackErrorMessage != null ? trackErrorMessage : statusText);
    }

    private void loadTrack(AudioItem item) {
        trackErrorMessage = null;
        if (cacheService != null) {
            trackLoader.load(cacheService, item, new Audio271328$16(this, item));
        }
        showStatus();
    }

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
        showDialog(3);
        trackInfoTimeout = new Audio271328$19(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        final String path = cacheService == null ? "" : cacheService.getPath(item.file);
        if (cacheService == null || !cacheService.isCached(item.file) || !new File(path).exists()) {
            handler.post(new Audio271328$18(this, item));
            return;
        }
        final TrackInfoListener listener = new Audio271328$17(this, item);
        final Runnable failed = trackInfoTimeout;
        AsyncTask.execute(() -> {
            try {
                final TrackInfo info = new TrackInfo(path);
                handler.post(() -> listener.onTrackInfo(info));
            } catch (Exception e) {
                handler.removeCallbacks(failed);
                handler.post(failed);
            }
        });
    }

    private void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    private void buildTrackInfoText() {
        final StringBuilder text = new StringBuilder();
        for (String part : new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription}) {
            if (part != null && part.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        infoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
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

    static void access$3300(Audio271328 a, AudioItem item, Track track) {
        a.playTrack(item, track);
    }

    static void access$5100(Audio271328 a) {
        a.buildTrackInfoText();
    }

    static void access$5300(Audio271328 a) {
        a.cancelTrackInfoTimeout();
    }

    static void access$5500(Audio271328 a) {
        a.removeDialog(2);
    }
}
