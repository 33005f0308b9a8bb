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

/**
 * An {@link IntentService} subclass that loads, expands and saves the current playlist.
 *
 * Upon requests to LOAD, EXPAND or SAVE a playlist file, this will broadcast
 * the result via {@link LocalBroadcastManager} so that other components
 * can react appropriately.
 *
 * Upon requests to CANCEL, any running loader or expander is stopped and
 * the service stops itself.
 *
 */
public class Audio545386_PlaylistManager extends IntentService {
    // Prefix of the actions, broadcasts and preferences of the playlist manager
    //
    public static String getPrefix() {
        // The trailing dot lets actions and broadcasts be built by appending. It is stripped to
        // get the preference file name.
        return "com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.";
    }

    // The current playlist, only one of which can be managed at any one time
    static private Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The current status of the playlist manager and the sharedpreference that caches it
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Preference file name is the prefix without its trailing dot, and it must match the name
        // used in setStatus(). A STATUS value that is not a PlaylistStatus name makes valueOf()
        // throw IllegalArgumentException.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getPrefix().substring(0,getPrefix().length()-1),Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    // Boolean methods to check fairly quickly for status of the "expanding" process
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // Loading and saving both count as busy while a playlist is expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An EXPANDING status makes both isLoadingOrExpanding() and isSavingOrExpanding() report busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field keeps the last status for broadcastError() and onDestroy(). The preference
        // copy is what the static is...() checks read, since they have no service instance.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(getPrefix().substring(0,getPrefix().length()-1),Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus() call from another thread made
                // after this returns sees the new status. apply() would not guarantee that.
                editor.commit();  // Making sure that UI thread loop can access this without asynch uncertainty
            }
        }
    }

    // actions accepted by the playlist manager

    public static final String ACTION_LOAD = getPrefix()+"action.LOAD";
    public static final String ACTION_SAVE = getPrefix()+"action.SAVE";
    public static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
    public static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

    // extras accepted by the playlist manager

    public static final String EXTRA_FILENAME = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILES_RES_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Local broadcast manager and other helpful internal elements

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Max age 0 disables the staleness check for loads started through this helper.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio545386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    public Audio545386_PlaylistManager() {
        super("Audio545386_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cleanly end thread loop running loader if it is running and destroy IntentService
        if (status!=PlaylistStatus.SAVING && loader!=null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cleanly end expander if it is running and destroy IntentService
        if (expander!=null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a request to CANCEL then ...
        if (intent!=null) {
            // CANCEL is acted on here, on the main thread, because onHandleIntent() runs requests
            // one after another on a worker thread. A cancel queued there would only be seen after
            // the running load or expand had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Never reset, so every request still queued in this service instance also reports
                // as cancelled until the service is recreated.
                cancelled = true;
                // Cleanly end thread loop running loader if it is running
                if (loader!=null) {
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cleanly end expander if it is running
                if (expander!=null) {
                    expander.cancel();
                }
                // Stops the service once the current request returns. Requests still queued are
                // dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests have been posted for this IntentService to do some work.
     *
     * @param intent Request to do work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age for a stale playlist is 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000L);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // Checked before the null result, so a cancelled load is reported as
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader!=null && loader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null) {
                        // Let other listeners know that something has happened to the Playlist's state
                        if (playlist!=null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist() get the newly loaded playlist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME,filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                    else {
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist() left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if it was cancelled inside the loader.
                        intentBroadcast.putExtra(EXTRA_STATUS,status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    // Let other listeners know we have a status!  ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one playlist, even if currentPlaylist
                // is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist!=null) {
                    final String playlistId = playlist.id;
                    // Zero is not a valid resource id, so a missing extra makes getStringArray()
                    // throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename gives true for the first test and is only rejected later, in
                    // savePlaylist(), which then broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry the playlist settings over to the expander
                                expander.random = playlist.random;
                                expander.delay = playlist.delay;
                                expander.repeat = playlist.repeat;
                                expander.lastModified = playlist.lastModified;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand() takes precedence over any
                    // partially built playlist.
                    if (expander!=null && expander.isCancelled()) {
                        // User said stop, so broadcast message saying why.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (newPlaylist != null) {
                        // Let other listeners know that something has happened to the Playlist's state
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist!=null) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // Save the playlist if user requested it.
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is broadcast, so receivers get PLAYLIST_EXPANDED
                            // first and then PLAYLIST_SAVED or an ERROR.
                            savePlaylist(newPlaylist,filename);
                        }
                    }
                    else {
                        // Let other listeners know we have a status!  ERROR
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    // Let other listeners know we have a status!  ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a null or empty filename falls through to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand() method, just skipping over it ..
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the writer, which is why onDestroy() checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Let other listeners know that something has happened to the Playlist's state
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException. A successful write returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Either id is left out of the broadcast when it is null. The status sent is the one set just
     * before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        // Let other listeners know that something has happened to the Playlist's state
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(getPrefix() + "broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field must already be set by this point, so every caller calls setStatus()
        // first.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    // Loads a playlist file, rejecting it as stale when older than a positive maxAgeAcceptable
    private Playlist loadPlaylist(String filename, long maxAgeAcceptable) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before read() so time spent reading does not count towards the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled read returns null and leaves the status at LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                } else {
                    long age = now - loader.timestamp;
                    // Stale when older than maxAgeAcceptable or stamped in the future. With the 24
                    // hour default of 86400000 ms, a file modified 90000000 ms ago is stale and
                    // one modified 1000 ms ahead of now is stale too.
                    boolean stale = maxAgeAcceptable>0 && (age < 0 || age > maxAgeAcceptable);
                    // Check to see if this is a STALE request and enforce it
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    // Not reached for stale files, which return early.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. The caller
                // then broadcasts PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
