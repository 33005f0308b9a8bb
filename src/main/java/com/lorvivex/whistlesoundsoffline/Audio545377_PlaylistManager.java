/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * outcome goes out as a local broadcast, and a status enum is written to private shared
 * preferences so other components can poll it through the static helpers. A successful load or
 * expand replaces the static currentPlaylist, and expand and save both work on that playlist, so a
 * load (or setCurrentPlaylist) must come first. Cancel requests are caught in onStartCommand on
 * the main thread, before queuing, and they set flags that the worker checks between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio545377_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter; the worker thread replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    private static final String SETTINGS_PATH = "com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager";

    public Audio545377_PlaylistManager() {
        super("Audio545377_PlaylistManager");
    }

    /**
     * Passing 0L as the maximum age makes loadPlaylist accept the file however old it is; a load
     * intent with no age extra would instead default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545377_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Loads a playlist from a file.  Ignores the file if it is older than maxAgeMillis (if maxAgeMillis > 0L)
     *
     * @param filename the file to read
     * @param maxAgeMillis the maximum age of the file, or 0L for any age
     * @return the loaded playlist, or null if the file did not exist, could not be read,
     * or its age was outside of maxAgeMillis (if that was > 0L)
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Stays null on every path except a fresh, successfully read file, which is how the caller
        // tells success from failure.
        Playlist playlist = null;

        // load the playlist from a file
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                final long loadTime = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // If the loader reports cancelled or failed after open, nothing is read and the
                // status is left as LOADING; the caller's cancel check then decides which
                // broadcast goes out.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long fileAge = loadTime - playlistLoader.timestamp;

                    // Because && binds tighter than ||, this reads "no limit, or age in [0, max]".
                    // For example, with max 86,400,000 ms and a timestamp two hours before
                    // loadTime, the age is 7,200,000 and the file is used; a timestamp later than
                    // loadTime gives a negative age and is treated as STALE.
                    if (maxAgeMillis <= 0L || fileAge >= 0L && fileAge <= maxAgeMillis) {

                        // we're good, so create the playlist from the file
                        playlist = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // this is too old, ignore it

                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {

                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that setStatus committed, so it reflects the latest job even from outside
     * the service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // the status is kept in the shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PATH,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {

            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist aPlaylist) {

        Audio545377_PlaylistManager.currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast that carries the filename, which may be null.
     */
    private void savePlaylist(final Playlist aPlaylist, final String filename) {

        if (aPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // create the writer for the playlist and save it
            playlistLoader = new Playlist.PlaylistLoader(aPlaylist);

            if (playlistLoader == null) {
                return;

            } else try {
                playlistLoader.save(this, filename);

                // SAVED is set before the broadcast, so receivers that call readStatus already see
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                // send a broadcast message to indicate the status has changed
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the volatile field for this instance and persists the name with commit, which writes
     * synchronously on the calling worker thread before returning.
     */
    private void setStatus(final PlaylistStatus aStatus) {

        status = aStatus;

        // the status is kept in the shared preferences
        final SharedPreferences prefs = getSharedPreferences(SETTINGS_PATH,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, aStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller sets the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        // send a broadcast message to indicate the status has changed
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onHandleIntent and the save and error helpers all send through this
        // manager and run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel this if it is running
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // make sure we actually have a file name string
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // create the playlist loader and load its data
                    final Playlist aPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // if one of the loaders was cancelled, don't create it
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (aPlaylist != null) {

                        // only send a broadcast if we have a new playlist
                        if (aPlaylist != null) {

                            // send a broadcast message to indicate the load is complete
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = aPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        // send a broadcast message to indicate that nothing was loaded
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status explains why nothing loaded, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist aPlaylist = currentPlaylist;

                if (aPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String aPlaylistId = aPlaylist.id;
                    // Absent resource ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set; a null
                    // filename with the flag set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } else if (aPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The new builder starts from the current playlist's id and title and
                            // copies its folder, prefix, extension and sort order, so the expanded
                            // playlist keeps the original settings and gains the added tracks.
                            playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy the settings of the current playlist into the builder
                                playlistExpander.folder = aPlaylist.folder;
                                playlistExpander.prefix = aPlaylist.prefix;
                                playlistExpander.extension = aPlaylist.extension;
                                playlistExpander.sortOrder = aPlaylist.sortOrder;

                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because a cancel from the main thread can land while
                    // tracks are being added; a cancelled expansion never replaces
                    // currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylistId);

                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The audio service gets the new playlist before currentPlaylist is
                            // swapped and the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // only send a broadcast if we have an expanded playlist
                            if (newPlaylist != null) {

                                // send a broadcast message to indicate the expansion is complete
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs on the same worker pass, so the saved file holds the
                            // playlist that was just expanded.
                            if(saveAfterExpanding) {

                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // failure

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, aPlaylistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // start saving
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment, so it needs an earlier load
                // or expand; with none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // stop what we were doing immediately

                cancelled = true;

                if (playlistLoader != null) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // Stopping the service also triggers onDestroy, which cancels the loader and
                // expander again if they are still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
