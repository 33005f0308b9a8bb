/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it, one request at a time on its worker thread.
 * Each step writes a PlaylistStatus both to a field and to private SharedPreferences, so the
 * static helpers can read progress from any context. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The playlist that is loaded or expanded is
 * kept in a static field that expand and save work from, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand on the main thread by setting flags that the
 * worker checks.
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
public class Audio545383_PlaylistManager extends IntentService {

  // Actions handled by this service
  private static final String ACTION_LOAD =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.action.CANCEL";

  // Broadcast actions
  public static final String ACTION_PLAYLIST_LOADED =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager.broadcast.ERROR";

  // Intent parameters
  private static final String EXTRA_FILENAME =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS";

  private static final String EXTRA_FILES_RES_ID =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Persisted task status
  private static final String PREFS_NAME =
    "com.lorvivex.whistlesoundsoffline.Audio545383.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance, which IntentService stops once its queue is
   * empty; a successful load or expand writes it, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
   * writes it on the worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Only ever set to true, in onStartCommand; the load branch checks it after loading and the
   * expand branch checks it before reading resources.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;

  /**
   * The loader and expander of the running task are held in fields so onStartCommand and onDestroy
   * can cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio545383_PlaylistManager() {
    super("Audio545383_PlaylistManager");
    // Only the in-memory status starts as UNKNOWN; the stored preference keeps its old value until
    // the first setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds an intent that makes this service load the playlist from the
   * given file.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio545383_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
    // any age; an intent without this extra would get a one-day default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist read from the file, or null when it is too old (STALE), missing
   * (NOT_FOUND) or unreadable (ERROR_LOADING); if the loader reports cancelled or failed without
   * throwing, it returns null and leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    boolean loadingError = false;

    // Stored in the field before open so a cancel arriving during the read can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;

    try {
      // Taken before open, so the time spent opening does not count toward the file's age.
      long timeNow = System.currentTimeMillis();
      loader.open(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Example: with maxAgeMillis of 86,400,000 (one day) and a timestamp 90,000,000 ms old,
        // the age is over the limit and the status becomes STALE; a timestamp in the future gives
        // a negative age and is also STALE.
        long playlistAgeMillis = timeNow - loader.timestamp;
        // A non-positive maximum age disables the age check
        if (maxAgeMillis > 0) {
          if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException ex) {
      setStatus(PlaylistStatus.NOT_FOUND);
      loadingError = true;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      loadingError = true;
    }

    if (loadingError) {
      return null;
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
      wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        String savedStatus =
          preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlaylistStatus.
        readStatus = PlaylistStatus.valueOf(savedStatus);
      }
    }
    return readStatus;
  }

  /**
   * Expanding counts as loading here and also as saving in isSavingOrExpanding, because an expand may end in
   * a save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus savedStatus =
      Audio545383_PlaylistManager.readStatus(wrapper);
    return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus savedStatus =
      Audio545383_PlaylistManager.readStatus(wrapper);
    return savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus savedStatus =
      Audio545383_PlaylistManager.readStatus(wrapper);
    return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
  }

  public static String getPreferenceKeyPrefix() {
    return PREFS_NAME + ".";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * writing anything; otherwise a new loader wrapping the playlist writes it and the result is
   * SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right afterwards sees the new value; it
   * blocks, which this worker thread can afford.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferences =
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status field as it is now, so each caller sets the failure status before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get a broadcast sender
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Makes any task running
    // by the Loader or Expander to stop at the next possible step
    if (status != PlaylistStatus.SAVING) {
      // Skipped while the status is SAVING, so a save in progress is not marked cancelled when the
      // service is destroyed.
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
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before anything else so isLoadingOrExpanding reports it while the file
        // is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS /* default value */);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Success or failure is broadcast only when neither the cancel flag nor the loader or
          // expander reports a cancel; otherwise control falls through to CANCELLED_LOADING.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              // Inform that the loading is complete
              if (playlist != null) {
                Intent b_intent = new Intent();
                b_intent.setAction(ACTION_PLAYLIST_LOADED);
                b_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on success, so a failed load keeps the
                // previous one.
                currentPlaylist = playlist;
                b_intent.putExtra(EXTRA_FILENAME, filename);
                b_intent.putExtra(EXTRA_PLAYLIST_ID,
                  currentPlaylist.id);
                broadcaster.sendBroadcast(b_intent);
              }
              return;
            }

            // Something went wrong
            Intent b_intent = new Intent();
            b_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            b_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells the receiver why nothing was loaded: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING if the loader stopped without throwing.
            b_intent.putExtra(EXTRA_STATUS, status.name());
            b_intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(b_intent);
            return;
          }

          // We got cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;

        } else {
          // No filename to load from
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;

          // Without the extra, an id is 0, which getStringArray cannot resolve and answers with
          // Resources.NotFoundException.
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0 /* default value */);
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 /* default value */);
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 /* default value */);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 /* default value */);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs the flag and a filename that is not the empty string; a null filename
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false /* default value */);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander copies the current playlist's id, title and metadata and is stored in
              // the field before addTracks, so a cancel can stop it; the four arrays give each
              // track's file, title, description and type.
              expander = new Playlist.PlaylistExpander(
                playlist.id, playlist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.language = playlist.language;
                expander.category = playlist.category;
                expander.artwork = playlist.artwork;
                expandedPlaylist =
                  expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if build
          // returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the shared field is replaced and the
            // expanded broadcast is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent b_intent = new Intent();
              b_intent.setAction(ACTION_PLAYLIST_EXPANDED);
              b_intent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              b_intent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
              broadcaster.sendBroadcast(b_intent);
            }

            // The save runs on the same thread after the expanded broadcast, so the status goes
            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There is no current playlist, so there is no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever the shared field holds; if it is null, savePlaylist turns this status
        // into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while onHandleIntent is still working on an earlier intent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf without an id asks the service to stop even if other intents are still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
