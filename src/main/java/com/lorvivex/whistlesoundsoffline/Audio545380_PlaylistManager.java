/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action and reporting each outcome through local broadcasts.
 * Each step records a PlaylistStatus both in the instance field and in a private SharedPreferences
 * file, so the static helpers such as readStatus can answer from any component without a service
 * instance. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read, so an EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call.
 * CANCEL is intercepted in onStartCommand, which sets a flag and marks the active loader and
 * expander cancelled so work already running on the worker thread can notice it.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio545380_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carried by the loaded and expanded broadcasts, and by error broadcasts when a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_ERROR = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.ERROR";
    /**
     * The four resource-id extras name string-array resources that ACTION_EXPAND reads; an absent
     * extra becomes 0, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; a null filename still passes this test and
     * then ends in ERROR_SAVING inside savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.CANCEL";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before widening to long.
     */
    public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * setStatus writes the enum name under SHARED_PREF_STATUS in this file, and readStatus maps it
     * back.
     */
    private static final String SHARED_PREFERENCES_FILE = "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these references to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and can be reached from getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError reads it, so setStatus must be called
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared within this instance, so any later LOAD or
     * EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Audio545380_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio545380_PlaylistManager");
    }


    /**
     * Creates an intent for action Load.
     * The extra 'EXTRA_FILENAME' holds the filename of the file to load the playlist from.
     * The extra 'EXTRA_MAX_AGE_MILLISECS' is set to 0, which means the playlist file is loaded
     * whether it was saved recently or not.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio545380_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }


    /**
     * Opens the file, compares its saved timestamp with maxAgeMillisecs and reads it only when it
     * is fresh enough. For example, with maxAge 86,400,000 and a file saved 90,000,000 ms ago, age
     * exceeds the limit, so status becomes STALE and null is returned. A timestamp in the future
     * gives a negative age, which is also STALE unless maxAge is 0 or below.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new loader replaces the field on each call, so cancellation from onStartCommand or
        // onDestroy reaches the current load.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before open so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                // If open leaves the loader failed, neither branch runs and null is returned with
                // status still LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = now - playlistStorage.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = playlistStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // When the loader reports cancelled, this returns null without changing status,
                // which stays LOADING.
                return result;
            } catch (FileNotFoundException eNotFound) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the catch blocks.
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written, which can
     * outlive the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREF_STATUS)) {
                String statusString = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so only receivers in the same
        // process get it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so the write is not flagged cancelled;
        // otherwise an active load or save is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports true from
                // the start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here; the one-day default applies only to intents
                // built without the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename produces an error broadcast with no filename extra.
                    broadcastError(filename, null);
                }else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // After loading, cancellation is taken from three sources: the flag, the
                    // loader, and any expander left by an earlier EXPAND.
                    boolean loadCancelled = cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled());
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio545380_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }else {
                            // A null result without cancellation means STALE, NOT_FOUND,
                            // ERROR_LOADING or a failed open; EXTRA_STATUS carries which of these
                            // it was.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio545380_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist and fails at once with ERROR_EXPANDING when it
                // is null.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so the later error broadcasts can still name the
                // playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field so a CANCEL or onDestroy can reach
                        // it while addTracks runs; the playlist's metadata is copied onto it
                        // before building.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.artist = playlist.artist;
                            expander.cover = playlist.cover;
                            // The four arrays are handed over as they are; addTracks decides how
                            // mismatched lengths are handled.
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes priority over any playlist it may have built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio545380_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpand) {
                        // The save runs right away on the same worker thread, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else {
                    // A null result here means getResources returned null or the builder produced
                    // nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            }else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
     * work is still running on the worker thread; the CANCEL intent is still passed to super and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // active.
                stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or if save throws
     * IOException, status becomes ERROR_SAVING and an error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy and CANCEL see the save in progress.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Audio545380_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit writes the preferences synchronously, so a
     * readStatus that follows sees the new value; every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always included, while the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio545380_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio545380_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.";
    }


}
