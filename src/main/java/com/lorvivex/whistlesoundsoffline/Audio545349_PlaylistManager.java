/*
 * Background worker that loads, expands and saves the playlist, one request at a time on the
 * IntentService thread. Callers send intents whose actions are the action prefix plus LOAD,
 * EXPAND, SAVE or CANCEL. Each handled request records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can report progress from any component. Each
 * request ends with a local broadcast whose action is the prefix plus a broadcast name. The loaded
 * or expanded playlist is kept in a static field that EXPAND and SAVE read back. CANCEL is acted
 * on in onStartCommand on the main thread by marking the running loader or expander cancelled.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545349_PlaylistManager extends IntentService {

    /**
     * Latest status set by setStatus; it is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile, like the loader and expander references that CANCEL and onDestroy reach
     * into.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances and callers; replaced on every successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is; an intent
     * without this extra would default to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
                Audio545349_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader opened it without cancel or failure and its
     * timestamp is within maxAge. Otherwise it returns null with the status saying why, except
     * that a cancelled or failed open leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long time = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a maxAge of one day, a file written two days ago gives an age
                    // above maxAge, so the status becomes STALE and null is returned. A timestamp
                    // ahead of the clock gives a negative age, also STALE unless maxAge is 0 or
                    // less.
                    final long age = time - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the LOADED broadcast goes out, since
                        // onHandleIntent broadcasts only after this returns.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the status last committed by setStatus, or UNKNOWN if none was stored; a stored name
     * must match a PlaylistStatus constant because valueOf rejects any other.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * True while a load or expand request is in progress, as seen through the stored status rather
     * than the instance field.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_CANCEL= "action.CANCEL";
    private static final String ACTION_SAVE = "action.SAVE";

    private static final String EXTRA_FILENAME = "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";

    /**
     * Extras use this prefix while actions and broadcasts use getActionPrefix, so receivers must
     * read extras with EXTRA_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.lorvivex.whistlesoundsoffline.PlaylistManager.";

    private static final String PREFS_NAME = "com.lorvivex.whistlesoundsoffline.Audio545349.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.lorvivex.whistlesoundsoffline.Audio545349.PlaylistManager.";
    }

    private static final String BROADCAST_PREFIX = "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the save
     * throws, the status becomes ERROR_SAVING and an error broadcast goes out with the filename.
     * Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is in preferences before any broadcast that
     * follows, and the static readers see it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must be called first; filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio545349_PlaylistManager() {
        super("Audio545349_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the save and error helpers send every broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not touched, so a save can finish; a running or
        // pending expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, ahead of the queue, so it can stop work that onHandleIntent
            // is doing.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                // Cancel in progress tasks
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super and queued; onHandleIntent
        // matches no branch for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                boolean found = false;
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, so a playlist read before the cancel
                    // arrived is not broadcast and the status becomes CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            found = true;
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix()
                                        + BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio545349_PlaylistManager.setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(EXTRA_PREFIX
                                        + EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PREFIX
                                                + EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE or
                            // NOT_FOUND, telling the receiver why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                // Reached only for a null or empty filename, giving ERROR_LOADING.
                if (!found) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied; 0 is not a valid resource id, and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                    // A null filename passes this check, so with the save flag set, savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the source playlist's description, artwork,
                                // author and category, then builds a new playlist from the four
                                // arrays.
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during expansion discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The order of steps is: status EXPANDED, then AudioService is told, the
                    // current playlist is replaced and the broadcast is sent. The optional save
                    // then writes the expanded playlist and moves the status on to SAVED or
                    // ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio545349_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PREFIX
                                    + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever getCurrentPlaylist holds; with no loaded or expanded playlist
                // this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

}
