/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's PlaylistStatus in private shared preferences and announces results
 * through local broadcasts. LOAD reads a stored playlist, checks its age and publishes it as the
 * static current playlist. EXPAND builds a new playlist from the current one plus track arrays
 * read from resources, and can then save it; SAVE writes the current playlist to a file. CANCEL is
 * caught in onStartCommand, so it can flag cancellation and stop the loader or expander while
 * another request is still running.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545378_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline.";
	private static final String INTENT_EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * Incoming actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; outgoing broadcasts use
	 * BROADCAST_ACTION plus one of the PLAYLIST_ suffixes below, and getActionPrefix returns the
	 * part both share.
	 */
	private static final String INTENT_ACTION = PACKAGE + "Audio545378.PlaylistManager.action.";
	private static final String BROADCAST_ACTION = PACKAGE + "Audio545378.PlaylistManager.broadcast.";
	/**
	 * This preferences file holds one STATUS string, the name of a PlaylistStatus constant, which
	 * the static status queries read back.
	 */
	private static final String PREFERENCES_NAME = PACKAGE + "Audio545378.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_ERROR = "ERROR";

	// Extra keys for use in intents
	public static final String EXTRA_STATUS = INTENT_EXTRA + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = INTENT_EXTRA + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA + "MAX_AGE_MILLISECS";

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it within an instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in progress from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistExpander expander = null;


	public Audio545378_PlaylistManager() {
		super("Audio545378_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, while a LOAD intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION + "LOAD", null, context, Audio545378_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
  }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Assigned to the field before loading starts so a CANCEL arriving meanwhile can mark it
		// cancelled.
		store = new Playlist.PlaylistLoader();
		return (store != null ? loadPlaylist(store, filename, maxAgeMillis) : null);
	}

	// Returns null when the stored playlist is stale, cancelled or failed to load.
	private Playlist loadPlaylist(Playlist.PlaylistLoader loader, String filename, long maxAgeMillis) {
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before open, so age is measured from the start of this load.
				long loadTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If open leaves the loader cancelled or failed, nothing is read and the status
				// stays LOADING; onHandleIntent then reports either the cancellation or
				// NOT_LOADED.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loadTime - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// loadTime, age exceeds the limit, so the status becomes STALE and nothing is
					// read; a timestamp later than loadTime gives a negative age and is also
					// stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException exception) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException exception) {
				exception.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because the try block returns.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Lets other components read progress without a service instance; UNKNOWN when nothing was
	 * stored, and valueOf throws IllegalArgumentException if the stored text is no constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE + "Audio545378.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so CANCEL and onDestroy see the loader doing the save.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION + PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio545378_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * All callers run on the worker thread, so the blocking commit is acceptable and the value is
	 * written before the next step proceeds.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell, for example, ERROR_LOADING from CANCELLED_EXPANDING;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION + PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a loader still loading or
		// saving is marked CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isLoading() || store.isSaving()) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((INTENT_ACTION + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over the result, so even a playlist that was
					// read is reported as CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist here means stale, not found, load error or a
						// failed loader, and the status extra tells these apart.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION + PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION + PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ((INTENT_ACTION + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				Playlist newPlaylist = null;
				// Works on the current playlist as it stands now; when none exists the request
				// fails with ERROR_EXPANDING and an ERROR broadcast without an id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expanding only if the filename is not empty and saving was requested.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] types = resources.getStringArray(typeResourceId);
								// The expanded playlist keeps the source, folder and options of
								// the current one; only tracks are added from the arrays.
								expander.sourceName = playlist.sourceName;
								expander.source = playlist.source;
								expander.folder = playlist.folder;
								expander.options = playlist.options;
								newPlaylist =
										expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A CANCEL during addTracks or build is caught here, and the request returns
					// before any built playlist is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the current playlist is replaced and
						// PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION + PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// A null filename passes the emptiness check, so savePlaylist then reports
						// ERROR_SAVING; otherwise the status moves from EXPANDED to SAVING to
						// SAVED, all on this call.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((INTENT_ACTION + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((INTENT_ACTION + "CANCEL").equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a queued request is still running.
			if ((INTENT_ACTION + "CANCEL").equals(action)) {
				cancelled = true;
				if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
