/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a Playlist through
 * Playlist.Persister and checks its age, EXPAND builds a new Playlist from the current one plus
 * string-array resources through Playlist.Expander, and SAVE writes the current playlist to a
 * private file. Each outcome is announced with a local broadcast. Every status change is also
 * committed to shared preferences so the static readStatus helpers can query it from other
 * components. The loaded or expanded playlist sits in a static field that is set before the
 * success broadcast, and CANCEL is acted on in onStartCommand on the main thread.
 */
package com.gallevik.gaza.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves Playlist objects.
 *
 * Results are reported via local Intent broadcasts.
 */
public class Audio271328_PlaylistManager extends IntentService {
	public Audio271328_PlaylistManager() {
		super("Audio271328_PlaylistManager");
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Public static attributes and methods
	public static final String PKG_SLUG = "com.gallevik.gaza.Ringtones.Audio271328";
	public static final String EXTRA_SLUG = "com.gallevik.gaza.Ringtones.PlaylistManager.extra.";
	public static final String ACTION_SLUG = PKG_SLUG + ".PlaylistManager.action.";
	public static final String BROADCAST_SLUG = PKG_SLUG + ".PlaylistManager.broadcast.";

	public static final String ACTION_LOAD = ACTION_SLUG + "LOAD";
	public static final String ACTION_EXPAND = ACTION_SLUG + "EXPAND";
	public static final String ACTION_SAVE = ACTION_SLUG + "SAVE";
	public static final String ACTION_CANCEL = ACTION_SLUG + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_SLUG + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_SLUG + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_SLUG + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_SLUG + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_SLUG + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_SLUG + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_SLUG + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_SLUG + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_SLUG + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_SLUG + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_SLUG + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_SLUG + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_SLUG + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_SLUG + "MAX_AGE_MILLISECS";

	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	public static String getActionPrefix() {
		return PKG_SLUG + ".PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);     // treat first load as "fresh"
		return intent;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Private instance attributes and methods
	private volatile boolean cancelled;
	/**
	 * These are volatile because onStartCommand and onDestroy change them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.Persister loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance; later EXPAND and SAVE requests and
	 * other classes reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Service override methods
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel any load or expansion still in progress
	@Override
	public void onDestroy() {
		// While the service status is SAVING the persister state is left alone, so a save under
		// way is not marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.state == Playlist.Persister.State.LOADING)
						|| (loader.state == Playlist.Persister.State.SAVING)) {
					loader.state = Playlist.Persister.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING)) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Intent service override methods
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return; // nothing to do
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a file older than DEFAULT_MAX_AGE_MILLISECS counts as stale;
			// createLoadIntent passes 0 to skip the check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel can arrive from the main thread while loading, so it is checked after
			// loadPlaylist returns and overrides any result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save this as the current playlist *before* sending out the broadcasts
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				// The status name set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
				// why no playlist was produced.
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist loaded or expanded earlier in this process, because the
			// current playlist lives only in a static field.
			final Playlist defaultPlaylist = getCurrentPlaylist();
			if (defaultPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String defaultPlaylistId = defaultPlaylist.id;

			Playlist playlist = null;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check and is then rejected by savePlaylist with
			// ERROR_SAVING; an empty one disables saving.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, defaultPlaylist.id);
				return;
			} else if (defaultPlaylist != null) {
				final Resources r = getResources();
				if (r != null) {
					// The expander copies the current playlist's id, name and metadata, so the
					// expanded playlist is published under the same id.
					expander = new Playlist.Expander(defaultPlaylist.id, defaultPlaylist.name);
					if (expander != null) {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.title = defaultPlaylist.title;
						expander.description = defaultPlaylist.description;
						expander.category = defaultPlaylist.category;
						expander.flags = defaultPlaylist.flags;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrived during addTracks or build is detected here, before anything is
			// published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, defaultPlaylistId);
				return;
			} else if (playlist != null) {
				// AudioService is notified before the expanded broadcast is sent.
				setStatus(PlaylistStatus.EXPANDED);

				// Notify audio service that the playlist was expanded
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save this as the current playlist *before* sending out the broadcasts
					setCurrentPlaylist(playlist);
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistIntent);
				}

				// Now save expanded playlist, if requested
				if (saveAfterExpanding) {
					// The save runs on this same worker thread after the expanded broadcast and
					// reports through its own SAVED or ERROR broadcast.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, defaultPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist defaultPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Whatever playlist is current gets saved; a null playlist or an empty filename ends
			// with ERROR_SAVING.
			savePlaylist(defaultPlaylist, filename);    // sends out its own broadcasts
		} else if (ACTION_CANCEL.equals(action)) {
			// No-op; onStartCommand() sets the cancelled flag
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
		// see CANCEL only after earlier queued work, so the flags set here let a running task
		// notice.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Persister.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass call still queues the intent, so CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Instance methods
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.Persister();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or FAILED load returns null without changing the status, which stays
				// LOADING.
				if (!loader.isCancelled() && (loader.state != Playlist.Persister.State.FAILED)) {
					final long age = now - loader.savedAtMillis;
					// A negative age, meaning a save time later than now, also counts as stale.
					// Example: max age 86400000 and a file saved 90000000 ms ago give STALE and a
					// null playlist.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						if (playlist != null) {
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					return playlist;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		DataOutputStream dos = null;

		setStatus(PlaylistStatus.SAVING);
		// The persister goes into the shared field so onDestroy and CANCEL can see the save state.
		loader = new Playlist.Persister(playlist);
		if (loader == null) {
			return;
		}
		try {
			try {
				loader.state = Playlist.Persister.State.SAVING;
				// MODE_PRIVATE replaces any existing file of that name in app-private storage.
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(dos);
				loader.state = Playlist.Persister.State.DONE;
			} catch (IOException ioe) {
				loader.state = Playlist.Persister.State.FAILED;
				throw ioe;
			} finally {
				// An IOException from flush or close reaches the outer catch and reports
				// ERROR_SAVING, even though the state is already DONE. The stream is closed even
				// when flush fails.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			// Reached only when write, flush and close all succeed.
			setStatus(PlaylistStatus.SAVED);
			final Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistIntent);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached from the outer catch when writing, flushing or closing threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new status even
		// after this service stops.
		final SharedPreferences prefs = getSharedPreferences(PKG_SLUG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	// Errors can only be sent in response to LOAD, EXPAND and SAVE requests
	private void broadcastError(String filename, String playlistId) {
		final Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status in the extra is the one just set by the caller, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistIntent);
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PKG_SLUG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
}
