/*
 * Runs a soundboard screen that lists the tracks of a Playlist in a RecyclerView and turns taps,
 * toolbar buttons and context-menu choices into Intents started against a bound AudioService, a
 * playlist manager service, a cache service or a ringtone-setting service. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, it is loaded or expanded
 * by Audio545378_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two must stay paired. The fields
 * playlist and audioService are shared by most methods and may each be null, so most paths test
 * them first. Setting a track as ringtone, notification or alarm sound passes through a
 * write-settings check, a storage permission request and their callbacks, with pendingRequestCode
 * and pendingTrackIndex carrying the request between them.
 */
package com.lorvivex.whistlesoundsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Main soundboard activity for 545378 */
public class Audio545378 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /// Constants
    protected final static String EXTRA_TRACK_INDEX = "com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX";

    /**
     * Permission request codes. Each is passed to requestRingtoneSet and to requestPermissions,
     * and onRequestPermissionsResult switches on the same value to pick the RingtoneManager type:
     * 1 is ringtone, 2 is notification and 3 is alarm.
     */
    static protected final int AUDIO_RINGTONE_PERMISSION_REQUEST = 1;
    static protected final int AUDIO_NOTIFICATION_PERMISSION_REQUEST = 2;
    static protected final int AUDIO_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Context menu group ids. onCreateItemMenu adds each entry with one of these as its group id
     * and the track position as its item id, and onContextItemSelected switches on the group. They
     * share numbers with the permission codes above, but the two sets are never compared with each
     * other.
     */
    static protected final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    static protected final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static protected final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
    static protected final int AUDIO_CONTEXT_MENU_SHARE = 4;
    /**
     * Further group ids handled in onContextItemSelected. Each entry still carries the track
     * position as its item id.
     */
    static protected final int AUDIO_CONTEXT_MENU_GET_TRACK_INFO = 6;
    static protected final int AUDIO_CONTEXT_MENU_DOWNLOAD = 11;
    static protected final int AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    static protected final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static protected final int AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Dialog ids for the showDialog and removeDialog calls. onCreateDialog builds each dialog
     * once, and onPrepareDialog fills it or starts work each time it is shown.
     */
    static private final int TRACK_INFO_DIALOG_ID = 2;
    static private final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /// Variables
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and set back to null in onStop. A null field therefore means the receiver is
     * not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate, before onStart can register the receivers with it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Found in onCreate from R.id.recycler. playTrack and the receivers call recycler.getAdapter()
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recycler;
    /**
     * Also read by saveListPosition and refreshAdapter to save and restore the scroll position
     * under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Checked for null before every use. onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and toggled by the blinker.
     */
    private TextView currentTimeView;
    /**
     * Cached view for setStatusText. Clearing it to null forces a fresh findViewById on the next
     * update.
     */
    private TextView trackTitleView;
    /**
     * The last status line shown. It is saved in onSaveInstanceState and shown again in onCreate,
     * so an error message survives a restart.
     */
    private String statusText;

    /**
     * Set in onCreateOptionsMenu only when needRefresh is true, and null otherwise. While it is
     * null, startRefreshAction and stopRefreshAction only update progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across restarts so that a refresh which was running before a rotation still shows
     * progress once the new menu exists.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh menu item only while
     * this is set. It is saved in the instance state.
     */
    private boolean needRefresh;

    /**
     * The two pending fields hold a ringtone request across asynchronous dialogs, permission
     * prompts and the write-settings screen. A value of -1 means nothing is pending. Every
     * decline, cancel or completion path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    /**
     * The list this screen shows. It is replaced by a playlist loaded or expanded by the manager,
     * or by the service's own instance when onServiceConnected finds that the service already
     * holds the same list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Decided from the track type and file resource arrays in onCreate, and saved across restarts.
     * It controls saving in onStop and the reload check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point at which both the playlist and the service exist plays track 0,
     * but only if nothing else is playing. onServiceConnected and refreshAdapter reset it to false
     * after acting on it.
     */
    private boolean autoRefreshPending;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use checks it
     * for null, because the binding is asynchronous.
     */
    private AudioService audioService;
    private boolean serviceBound = false;			///< Are we currently bound to SoundboardService?
    private boolean serviceBindRequested = false;	///< Has a bind to SoundboardService been requested and not yet unbound?

    /**
     * Static, so every instance shares one helper. isParentReachable uses it.
     */
    private static AndromoActivity.ThemeHelper sParentChecker = new AndromoActivity.ThemeHelper();

    // App-specific ID (initialized on first create)
    int labelIndex = -1;

    /**
     * Each flag decides whether onCreateItemMenu adds its context entry and whether
     * onContextItemSelected acts on that entry. mShareActionEnabled instead decides whether the
     * toolbar share item is kept.
     */
    private static boolean sTrackInfoEnabled = true;
    private boolean mRingtoneMenuEnabled = true;
    private boolean mNotificationMenuEnabled = true;
    private boolean mAlarmMenuEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mShareActionEnabled = true;

    /**
     * Tells what the next blinker run applies. The run shows the view when this is true and hides
     * it when false, then flips the flag.
     */
    private boolean mBlinkVisible = false;

    /**
     * Keeps the last real toolbar colour. onToolbarSwatchReady ignores -1.
     */
    private int mToolbarColor;

    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it. It is saved across restarts so that onCreate can rebuild the dialog state.
     */
    boolean mShowingTrackInfo;
    /**
     * onRetainCustomNonConfigurationInstance sets this during a configuration change, after
     * onPause and before onDestroy. onPause clears it. onDestroy and onUserLeaveHint stop playback
     * only while it is false, so a rotation does not stop the sound.
     */
    private boolean mConfigurationRetained;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the view, and
     * onPrepareDialog applies it again.
     */
    int mTrackInfoScrollY;
    /**
     * The track info strings are filled by fillTrackInfo, read by onPrepareDialog and saved and
     * restored under matching bundle keys.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means the progress dialog should
     * start a fetch when it is prepared. It is saved as a Parcelable so that a fetch can restart
     * after a rotation.
     */
    AudioItem mPendingItem;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask loadTask;
    /**
     * Compared by isDifferentFrom and saved under the key "LastBad7Html". Declared volatile so
     * that a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast that setRepeatMode reuses, so each new text replaces the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    // Make sure handler is created on UI thread
    final private Handler mHandler = new Handler();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    // Auto-play track requested by the launching intent
    private int mAutoPlayTrack = -1;

    // Display rotation at create, used to tell a rotation apart from leaving the activity
    private int mRotationAtCreate = -1;

    /**
     * Cache service fields. They are set and cleared by cacheConnection, and each use checks
     * mCacheService for null first.
     */
    AudioCacheService mCacheService;
    private boolean mCacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask mCacheSyncTask;

    /**
     * Layout inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;

    /**
     * On connection, makes the activity and the service agree on one playlist, then handles any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Both service connections expect a ServiceBinder whose service reference resolves to
            // the bound service. Any other binder type fails here with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBound is set before the playlist checks, so playTrack calls made below do not
            // try to bind again.
            serviceBound = true;
            // Nothing is reconciled until both the playlist and the service exist. refreshAdapter
            // covers the case where the playlist arrives later.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that holds a non-empty list keeps it when it is the same list, and the
                // activity adopts the service's instance so both share one current index. A null
                // or empty service list is replaced by the activity's list. A different non-empty
                // list is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 1 is the same value sent as the PLAYER_TYPE extra in the
                        // play Intents.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching Intent takes priority over
                // autoRefreshPending. Both are reset here so that a later reconnect does not start
                // playback again.
                if(mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    autoRefreshPending = false;
                    return;
                }
                if(autoRefreshPending) {
                    playTrack(0);
                    autoRefreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true, so onStart does not bind a second time before
            // onStop unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, it points the service at its working file
     * and asks it to merge in this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set before the calls below, so code running from them already sees the service as
            // bound.
            mCacheBound = true;
            // The current file is set before the merge is requested, so the merge has a target.
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.requestMerge("Audio545378_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            // The cache API is dropped with the connection, because it belonged to the lost
            // service.
            cacheApi = null;
        }
    };

    // Toggles the visibility of the current time view
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                // mBlinkVisible starts false, so the first run hides the time view, the second
                // shows it, and so on.
                if(mBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the view exists. Runs without a view leave the phase
                // unchanged.
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    // Recurring playback position ticker
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int ms = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The bar still receives
                    // -1, but the text shows "0:00" instead of a formatted negative time.
                    if(ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(formatTime(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Posting to the seek bar's own queue keeps the ticker on the UI thread.
                        // The 1000 ms delay gives one update per second.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives "soundboard_event": the constant is lowercased and "_event" is appended.
     */
    static String buildEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string resource, also used as the toolbar title in onCreate.
        return getString(R.string.Audio545378_activity_title);
    }

    /**
     * With title "T", artist "A" and year "Y", this gives "T (A, Y)", followed by the URI when it
     * is shareable. An untitled item gives just its URI. A null item, or one with neither title
     * nor URI, gives empty text without the listening_to resource.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            boolean showingTitle = title != null && title.length() > 0;
            if (showingTitle) {
                // Each optional field counts only when it is non-null and non-empty.
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // The brackets are added only when at least one field is present, so a title with
                // no details stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // The order is album, artist, year, joined by ", ". For example, album "B" and
                    // year "Y" with no artist gives "T (B, Y)", and year alone gives "T (Y)".
                    if (hasAlbum) {
                        title += audioItem.album;
                        if (hasArtist) {
                            title += ", " + audioItem.artist;
                            if (hasYear) {
                                title += ", " + audioItem.year;
                            }
                        } else if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        title += audioItem.artist;
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        title += audioItem.year;
                    }
                    title += ")";
                }

                // When the item has a subtitle, its URI follows the title after a single space.
                if (audioItem.hasSubtitle()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                // An untitled item falls back to its raw URI, and it gets no bracketed details.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. Empty text is returned as
        // is, so callers can test its length and choose their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private static String formatTime(int ms) {
        // All time text on this screen goes through TimeFormatter, so both the ticker and the
        // position broadcast show the same format.
        return TimeFormatter.format(ms);
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily because onStop may have dropped view references. If the layout has no
        // R.id.time_current, the call does nothing.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean isCachedFileExisting(String fileName) {
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks whether the file exists at the path the service gives for that name.
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which ends the
     * refresh progress that this method starts.
     */
    void expandPlaylist() {
        // The application context is used, so the Intent does not hold a reference to this
        // activity.
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545378_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio545378/playlist_986902_856181_545378";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A new, empty playlist carrying the current shuffle and repeat modes is handed over
        // through a static setter before startService is called, so it is in place when the
        // manager handles the Intent.
        Audio545378_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids rather than the arrays themselves, together with the
        // JSON file name used by loadPlaylist and savePlaylist.
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545378_track_files);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545378_track_titles);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545378_track_descriptions);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545378_track_types);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545378_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress is shown at once, or deferred through progressWhenReady when the menu does not
        // exist yet.
        startRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist. Success arrives as PLAYLIST_LOADED, and
     * failure as PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.action.LOAD", null, this, Audio545378_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545378_playlist.json");
        // Callers pass 86400000 ms (24 hours). onCreate passes 0 instead when track info is being
        // restored.
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void refreshAdapter() {
        // Nothing can be shown before onCreate has found the recycler.
        if(recycler == null) {
            return;
        }
        if(recycler.getAdapter() == null) {
            // The first call creates the adapter with this activity as its context, click listener
            // and context-menu listener. Later calls only swap in the current playlist, which
            // keeps the adapter instance.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545378));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            // Restores the first fully visible row saved by saveListPosition. It defaults to row 0
            // when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only once both the playlist and the service are available
        if(playlist != null  && audioService != null) {
            // The track from the launching Intent plays only when the service is stopped, or is
            // paused on a different list, so it does not interrupt something already playing. It
            // is cleared either way, so a later refresh does not try again.
            if (mAutoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                // With no pending auto-play request, the method ends here without touching the
                // service.
                if(!autoRefreshPending) {
                    return;
                }
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    // Nothing is playing -- play first item
                    playTrack(0);
                }
            }
            // Reached after either branch, so an auto-play request is used at most once.
            autoRefreshPending = false;
        }
    }

    /** Get the (playlist) repeat mode */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Reads the same preference file and key that setRepeatMode writes, so the chosen mode
        // carries over between launches.
        SharedPreferences pref = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if(pref != null) {
            // A missing key gives "OFF". Enum.valueOf throws IllegalArgumentException for a stored
            // name that is not in the enum.
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            // Shared preferences not yet saved
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /** Get the (playlist) shuffle mode */
    Playlist.ShuffleMode getShuffleMode() {
        // Callers copy this result into every playlist they build or receive, and onClick uses it
        // as the current mode when toggling shuffle.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Tells if the passed key is non-null and different from the last bad one.
     * @param cacheKey
     * @return
     */
    private boolean isDifferentFrom(String cacheKey) {
        boolean result = true;
        if (cacheKey == null) {
            result = false;
        } else if (cacheKey.equals(lastBadHtml)) {
            result = false;
        }
       return result;
    }

    private void setStatusText( String string ) {
        // Stored before the view update, so the text is still saved in onSaveInstanceState even
        // when the view is missing.
        statusText = string;
        // playTrack and onStop set the cached view to null, which forces a fresh lookup here.
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if( trackTitleView != null ) {
            trackTitleView.setText( string );
        }
    }

    private void playTrack(int index) {
        // The index is set on the activity's list before the service receives that list, so the
        // service starts from this track.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter decides whether the index has an item. When there is no adapter item, or no
        // service, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if(item != null ) {
            if(audioService != null) {
                // Set playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                // Start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                trackTitleView = null;		// force update
                // When the service is not yet bound, the same Intent is used to bind.
                // serviceBindRequested is set so that onStop will unbind.
                if( serviceBound == false ) {
                    serviceBindRequested = true;
                    bindService( intent, playerConnection, BIND_AUTO_CREATE );
                }
            }
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Tested by reference: both null and the shared TrackMetadata.empty() instance mean there
        // is no metadata.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song title "S", the title becomes the item title, two line separators and then
            // "S". An empty song title keeps only the item title.
            mTrackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline (from serverStatus != 0), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            mTrackInfoTitle = item.title;
            // An empty string makes onPrepareDialog hide the whole metadata section.
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for info shown through this path.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks and from onPrepareDialog. The work is posted to mHandler,
     * which was created on the UI thread, so the dialog calls run on that thread whichever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, before the posted work runs, so the progress dialog's cancel handler
        // and onSaveInstanceState no longer treat the fetch as running.
        loadTask = null;
        mPendingItem = null;
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, metadata);
                    // Each new result opens scrolled to the top. Only a restart restores an older
                    // offset.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFrom(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service. When the service is playing an
     * equivalent list, the new list first takes over the track that is playing and the start
     * position.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service list is not sameAs the activity's current list, it must be the
                // same playlist as the new one, or the method returns without changing the
                // service.
                if(!servicePlaylist.sameAs(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first by item and then by URI, and the index is -1 when nothing is
                    // playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 (not found) leaves the new list's index
                    // as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The resume position is copied whenever the service holds a list, including when
                // its list is sameAs the current one.
                newPlaylist.startPosition = audioService.getStartPosition();
            }
            // Also reached when the service had no list, so the new list is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same container that onCreate fills.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Setting a sound requires the WRITE_EXTERNAL_STORAGE permission; asks for it if needed.
     * @param requestCode
     */
    private void requestRingtoneSet(int requestCode, int trackIndex) {
        // Stored before any branch, because the dialog button and the permission result run later
        // and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionResult = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if( permissionResult != PackageManager.PERMISSION_GRANTED ) {
            // Android reports that a rationale should be shown when the user has already denied
            // the permission once, so the explanation comes first and the system prompt follows
            // only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so
                                        // onRequestPermissionsResult gets the same code and can
                                        // tell which sound type was asked for.
                                        ActivityCompat.requestPermissions( Audio545378.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A decline clears the pending request, so a later
                                        // onActivityResult or permission result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Start permission request without explanation
                ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        } else {
            // The permission is already granted, so the sound is set at once. An unknown code sets
            // nothing but still clears the pending fields.
            switch( requestCode ) {
                case AUDIO_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_ALARM_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex,  RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    void savePlaylist() {
        // The manager writes the activity's current list to the same JSON file that loadPlaylist
        // reads, and reports back with a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.action.SAVE", null, this, Audio545378_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545378_playlist.json");
        // The list is handed over through the static setter before the service starts, as in
        // expandPlaylist.
        Audio545378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void saveListPosition() {
        if(layoutManager != null) {
            // NO_POSITION, returned for example when the list is empty or no row is fully visible,
            // is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // commit() writes synchronously, so the value is on disk before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    //******* Begin OnClickListener override
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                // Play needs a bound service. Before the service is bound, the button does
                // nothing.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    int trackNumber = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if(playlist != null) {
                        // Resumes from the playlist's current index. With no playlist it starts at
                        // index 0.
                        trackNumber = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
                    // The PLAYER_TYPE extra 1 matches the playerType set on the service above.
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventName = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    // Send pause to service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    // Send stop to service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service is playing this list, the rewind goes to the service. Otherwise
                // only the local current index moves back and the rows are redrawn, without
                // starting playback.
                if(isPlayingPlaylist() == true) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if(id == R.id.next) {
                // Same split as for previous: the service skips when it owns this list. Otherwise
                // the local index advances as a manual step.
                if(isPlayingPlaylist() == true) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastText;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF. Each
                // step goes through setRepeatMode, which applies the mode to the service and the
                // playlist, saves it and shows the toast.
                String toastText;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) { case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastText);
                    break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                }
            }
        }
    }

    //******* Begin PlaylistAdapter.ItemClickListener override
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);

        String eventName = buildEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }
    //******* End PlaylistAdapter.ItemClickListener override

    //******* Begin PlaylistAdapter.ContextMenuListener override
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, without a header.
        if(playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check in setAsRingtone.
            if(mRingtoneMenuEnabled == true && hasPhoneService()) {
                // The position is stored as the item id, which onContextItemSelected reads back as
                // the track index. Order 0 keeps the insertion order.
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(mNotificationMenuEnabled == true) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(mAlarmMenuEnabled == true) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(mShareMenuEnabled == true) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //******* End PlaylistAdapter.ContextMenuListener override

    //******* Begin Activity override
    @Override
    public void onCreate(	Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Obtained before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Audio545378_activity_title);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells the RecyclerView that adapter changes do not change its own
        // size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up once per instance. The share fallbacks pass it to ChannelLabels.getLabel.
        if(labelIndex == -1) {
            labelIndex = ChannelLabels.getLabelIndex( this );
        }

        boolean trackInfoPending;

        if(savedInstanceState != null) {
            // The restored flag is kept in a local as well, so that a saved pending item can also
            // count as track info to restore.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = trackInfoPending;
            // Bundle keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before the restart also counts as pending track info, which
            // affects the load age chosen below.
            if(mPendingItem != null) {
                trackInfoPending = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // showing.
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setStatusText( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a rotation does not start the
        // track again.
        if( intent != null && savedInstanceState == null ) {
            mAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        // Reset on every create. onServiceConnected and refreshAdapter act on it only when
        // something sets it to true.
        autoRefreshPending = false;

        // When the manager is idle, the playlist is either loaded from JSON (expandable case) or
        // built at once from the resource arrays. When the manager is busy, its result arrives by
        // broadcast.
        if( Audio545378_PlaylistManager.isLoadingOrExpanding( this ) == false ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio545378_track_types, R.array.Audio545378_track_files );
            if( playlistExpandable == true ) {
                needRefresh = true;
                long maxAgeMillis = 86400000L;		// reload if the saved playlist is older than 24 hours
                if( mShowingTrackInfo == true || trackInfoPending ) {
                    // When track info is being restored, 0 is passed instead of the 24-hour limit.
                    maxAgeMillis = 0L;
                }
                loadPlaylist( maxAgeMillis );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.folder = "Audio545378/playlist_986902_856181_545378";
                // fromResources reads the four parallel resource arrays. The repeat mode comes
                // from preferences through getRepeatMode.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources( this, R.array.Audio545378_track_files, R.array.Audio545378_track_titles, R.array.Audio545378_track_descriptions, R.array.Audio545378_track_types );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter at once, because no broadcast will follow for a list built
                // from resources.
                refreshAdapter();
            }
        } else {
            // On a restart the saved flags are kept. Only a fresh launch works out expandability
            // again.
            if( savedInstanceState == null ) {		// first launch (vs. restart for rotation, theme change, etc.)
                needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Audio545378_track_types, R.array.Audio545378_track_files );
            }
            // A running expansion will send PLAYLIST_EXPANDED later, so progress is shown until
            // then.
            if( Audio545378_PlaylistManager.isExpanding( this )  == true ) {
                startRefreshAction();
            }
        }

        // Media volume control
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // The ad banner is loaded at create time and again from onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Capture rotation at create so that onPause() can tell a rotation apart from leaving
        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Saved so that onPause can compare it with the rotation at pause time.
        if(display != null) {
            mRotationAtCreate = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;
        switch(id) {
            case GETTING_TRACK_INFO_DIALOG_ID:
                // An indeterminate progress dialog shown while track info is fetched.
                // onPrepareDialog, not this method, starts the fetch.
                ProgressDialog pd = new ProgressDialog( this );
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dlgInterface ) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds and prepares a new one. Nothing happens when no fetch is running.
                        if(loadTask != null) {
                            loadTask.cancel( true );
                            loadTask = null;
                            mPendingItem = null;
                            removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                        }
                    }
                });
                dialog = pd;
                break;
            case TRACK_INFO_DIALOG_ID:
                // Inflated without a parent, because the AlertDialog supplies its own container.
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // children.
                mTrackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( mTrackInfoView )
                        .setPositiveButton( android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int whichButton ) {
                                        // Both closing paths clear the flag, so a later restart
                                        // does not rebuild the dialog.
                                        mShowingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog( id, dialog );
        if(id == TRACK_INFO_DIALOG_ID) {
            // Fills the view only while the dialog should be showing. After a rotation, the fields
            // restored in onCreate are used.
            if (mShowingTrackInfo == true && mTrackInfoView != null) {
                String title = mTrackInfoTitle;
                String album = mTrackInfoAlbum;
                String artist = mTrackInfoArtist;
                String year = mTrackInfoYear;
                String shoutcast = mTrackInfoShoutcast;
                String description = mTrackInfoDescription;

                TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text, so the title
                    // line is never blank.
                    if (title == null || title.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(title);
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                // Each optional section is a heading, a divider line and a text view that are
                // shown or hidden together. An empty value hides all three.
                if (artist == null || artist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                // Same rule for the album section.
                if (album == null || album.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                // Same rule for the year section.
                if (year == null || year.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                // The metadata block from fillTrackInfo is empty for assets and for fetches with
                // no data, which hides this section.
                if (shoutcast == null || shoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                // Same rule for the description section.
                if (description == null || description.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted Runnable, after layout has measured
                        // the text, because scrollTo on an unmeasured view has no effect. The
                        // scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Preparing the progress dialog starts the fetch, so each time it is shown a new fetch
            // starts for mPendingItem. Live streams use MetadataFetchTask, assets use
            // AssetInfoTask and other items use StreamInfoTask, and each reports to showTrackInfo.
            final AudioItem pendingItem = mPendingItem;
            if(pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    String cacheKey = pendingItem.uri;
                    // A stream whose URI equals lastBadHtml is not fetched again and gets empty
                    // info straight away.
                    if (isDifferentFrom(cacheKey)) {
                        mPendingItem = pendingItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onGotInfo(TrackMetadata metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        // Kept so that the progress dialog's cancel handler and onDestroy can
                        // cancel the task.
                        loadTask = task;
                        task.execute(new String[]{cacheKey});
                    } else {
                        // Show empty track info
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                    return;
                }
                mPendingItem = pendingItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onGotInfo(TrackMetadata metadata) {
                        showTrackInfo(pendingItem, metadata);
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;
                    try {
                        String assetPath = pendingItem.uri;
                        // The asset path is the folder plus "/" plus the item URI, for example
                        // "Audio545378/playlist_986902_856181_545378/a.mp3" for the URI "a.mp3".
                        // An empty folder leaves the URI unchanged. With no playlist, the fixed
                        // folder is used.
                        String folder = (playlist != null ? playlist.folder : "Audio545378/playlist_986902_856181_545378");
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset. That case falls back to empty info below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Cleared before the fallback, so the dialog's cancel handler has nothing
                        // left to cancel.
                        loadTask = null;
                        mPendingItem = null;
                        if(mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show empty track info if we couldn't open the asset
                                    showTrackInfo(pendingItem, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                loadTask = task;
                task.execute(new String[]{pendingItem.uri});
            } else {
                // Without a pending item, for example after a restart that saved none, there is
                // nothing to fetch. The progress dialog is removed on a later loop pass, after the
                // show that is in progress has finished.
                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.soundboard_list_options_menu, menu );
        // When enabled, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the inflated menu.
        if( mShareActionEnabled == true ) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // The refresh item exists only for expandable playlists. A refresh that started before the
        // menu existed is shown now, through progressWhenReady.
        if( needRefresh == true ) {
            // Kept so that startRefreshAction and stopRefreshAction can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A refresh that began before the menu existed is shown now.
            if( progressWhenReady == true ) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // A playlist that is not expandable cannot be refreshed, so the item is removed.
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void onDestroy() {
        if(audioService != null) {
            // Playback stops when the activity is really finishing, but not when it is being
            // recreated for a configuration change.
            if(mConfigurationRetained == false) {
                if(audioService.isPlaying() == true) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // A running info fetch is cancelled so that its callback does not post dialog work to a
        // destroyed activity.
        if(loadTask != null) {
            loadTask.cancel( true );
            loadTask = null;
        }
        mPendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // The shuffle items are left unhandled here, so the superclass gets them below.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode pendingShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                pendingShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one they are passed to the superclass.
                if( playlist != null ) {
                    Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( pendingRepeatMode, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( pendingRepeatMode, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( pendingRepeatMode, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active, its now-playing text is shared unless it is the
                // no_track placeholder, and the current item's URI is added when the item has a
                // subtitle.
                if( audioService != null && audioService.isActive() ) {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0  && title.equals( getString( R.string.no_track ) ) != true ) {
                        shareText = getString( R.string.listening_to, title );
                    }
                    AudioItem itemToDescribe = audioService.getCurrentItem();
                    if( itemToDescribe != null && itemToDescribe.hasSubtitle() ) {
                        if( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += itemToDescribe.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareText = describeItem( playlist.getCurrentItem() );
                }
                // When every source gives empty text, the app label is shared instead.
                if( shareText.length() == 0 ) {
                    shareText = getString( R.string.listening_to, ChannelLabels.getLabel( this, labelIndex ) );
                }
                Intent sharingIntent = new Intent( Intent.ACTION_SEND );
                sharingIntent.setType( "text/plain" );
                sharingIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( sharingIntent );
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so that refreshAdapter can
                // restore it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if( handled == false ) {
            // The superclass gets every item this switch did not handle. The method returns true
            // when either side handled it.
            boolean isAppMenu = super.onOptionsItemSelected(item);
            if(isAppMenu == true) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        menuItem = menu.findItem( R.id.repeat_mode );
        if(menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if( repeatMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                menuItem = null;
                // Ticks the repeat submenu entry for the current mode. OFF and any other value
                // tick repeat_mode_off.
                int whichItem = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatMenu.findItem( whichItem );
                if( menuItem != null ) {
                    menuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id carries the track position, as set in onCreateItemMenu(). An id of -1 has
        // no track and goes to the superclass.
        if(id != -1) {
            int groupId = item.getGroupId();
            // Sets the pending item and shows the progress dialog, whose preparation starts the
            // fetch. It returns true even when no item was found.
            if(groupId == AUDIO_CONTEXT_MENU_GET_TRACK_INFO) {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        mPendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            switch(groupId) {
                // Setting a sound first needs permission to write system settings. Once that is
                // granted, requestRingtoneSet handles the storage permission.
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    if(mRingtoneMenuEnabled == true) {
                        if( canWriteSettings() ) {
                            requestRingtoneSet(AUDIO_RINGTONE_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettings( AUDIO_RINGTONE_PERMISSION_REQUEST, id );
                        }
                        // A disabled entry breaks out of the switch, which still ends in return
                        // true below.
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if(mNotificationMenuEnabled == true) {
                        if( canWriteSettings() ) {
                            requestRingtoneSet(AUDIO_NOTIFICATION_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettings( AUDIO_NOTIFICATION_PERMISSION_REQUEST, id );
                        }
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_ALARM_SOUND:
                    if(mAlarmMenuEnabled == true) {
                        if( canWriteSettings() ) {
                            requestRingtoneSet(AUDIO_ALARM_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettings( AUDIO_ALARM_PERMISSION_REQUEST, id );
                        }
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SHARE:
                    if(mShareMenuEnabled == true) {
                        Intent intent = null;
                        // Shares the item's description, or the app label when describeItem gives
                        // empty text. Errors show a toast and fall through to return true.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if(audioItem != null) {
                                String title = describeItem(audioItem);
                                // describeItem() gives empty text for an item with neither title
                                // nor URI, which falls back to the app name.
                                if(title.length() == 0) {
                                    title = getString(R.string.listening_to, ChannelLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD:
                    // Download, then start playback when done
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only items that can be downloaded and are not live streams qualify.
                        // Other items fall through to return true without a toast.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents use separate request codes from
                            // IdGenerator.next(). PendingIntents that differ only in extras are
                            // treated as equal, so separate codes keep them from replacing one
                            // another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play Intent carries the track index, player type, playlist id,
                            // manager action prefix and title. It also carries a PendingIntent
                            // that reloads the playlist JSON, so playback can start after the
                            // download even when this screen is gone.
                            Intent playIntent = new Intent("com.lorvivex.whistlesoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio545378_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio545378_PlaylistManager.createLoadIntent(this, "Audio545378_playlist.json");
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and an equal Intent is reused. The fresh request code from
                            // IdGenerator keeps this one separate.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // is requested by Intent, with the play PendingIntent passed as
                                // the autoplay target.
                                if(mCacheService != null) {
                                    mCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent audioIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                    audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", true);
                                    audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioIntent);
                                }
                                String eventName = buildEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the file without playback, either directly or through the
                            // cache service's DOWNLOAD action with AUTOPLAY set to false.
                            if(mCacheService != null) {
                                mCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent audioIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", false);
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. There is no Intent fallback.
                    if(playlist != null && mCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the selected track
                    playTrack(id);
                    String eventName = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause the selected track if it is the current one
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current one
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Reset the playback position of the selected track
                    if(audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the track that is playing, the service resets playback and the saved
                        // progress is set to 0. For any other row, only the cache progress is
                        // reset, and only when the cache service is bound.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if(mCacheService != null) {
                                mCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            reset = true;
                        } else if(mCacheService != null) {
                            mCacheService.setProgress(playlist.getUri(id), 0);
                            reset = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if(reset == true) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DELETE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            // Deletes directly through the bound cache service, or sends the cache
                            // service's DELETE action when it is not bound.
                            if(mCacheService != null) {
                                mCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent audioIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                            startService(audioIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass rather than being claimed here.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(audioService != null) {
            if(audioService.isPlaying() == true) {
                // Playback stops only when the rotation equals the one captured in onCreate. A
                // changed rotation points to a configuration change, and then the sound keeps
                // playing.
                Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
                if(display != null) {
                    int rotation = display.getRotation();
                    if(mRotationAtCreate == rotation) {
                        // Don't stop if rotating
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // The scroll position is saved on every pause, so refreshAdapter can restore it after any
        // return.
        saveListPosition();
        // Cleared here. If a configuration change follows, onRetainCustomNonConfigurationInstance
        // sets it again before onDestroy.
        mConfigurationRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again when the user comes back.
        if(playlistExpandable == true) {
            // check for newer playlist
            AdHelper.reset();
            // EXPANDED status leads to a new expansion, and SAVED reloads the JSON if it is no
            // older than 24 hours. Any other status does nothing.
            PlaylistStatus status = Audio545378_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                long maxAgeMillis = 86400000L;
                loadPlaylist( maxAgeMillis );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called between onStop and onDestroy during a configuration change, which lets onDestroy
        // tell a rotation apart from finishing.
        mConfigurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // Written only when a fetch is pending. onCreate reads null otherwise.
        if(mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The live scroll offset is read only while the dialog is shown. Otherwise the key is left
        // out and onCreate defaults to 0.
        if(mShowingTrackInfo == true && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        // The refresh and expandability flags are saved so that a restart can skip working out
        // expandability again while the manager is busy.
        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a preference change takes effect when the user returns.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. Both flags stay set until onStop unbinds, so repeated starts or a
        // playTrack call do not bind twice.
        if( serviceBound == false && serviceBindRequested == false ) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            // PLAYER_TYPE 1 is the same type used in the play Intents.
            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }

        // The player receiver listens for state, now-playing text, position, track changes and
        // errors from the service.
        if( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for the results that SetRingtoneService broadcasts.
        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // The playlist receiver listens for the load, not-loaded, saved, expanded and error
        // results from the manager.
        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes to the JSON file are not started.
        if( playlistExpandable && !Audio545378_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }
        if( mCacheSyncTask != null ) {
            mCacheSyncTask.cancel( true );
            mCacheSyncTask = null;
        }
        // The service is unbound only when this activity asked to bind, because unbindService
        // throws IllegalArgumentException for a connection that is not registered.
        if( serviceBindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // View references are dropped here, and the lazy lookups find them again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears progressWhenReady.
        stopRefreshAction();
    }

    /**
     * progressWhenReady records a request to show refresh progress. If the menu item does not exist
     * yet, onCreateOptionsMenu() acts on it later. Once the item is updated, the flag is cleared.
     */
    void startRefreshAction() {
        progressWhenReady = true;

        if( refreshMenuItem != null ) {
            // The refresh item's action view is expanded to show progress.
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressWhenReady = false;
        }
    }

    void stopRefreshAction() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not show stale
        // progress.
        progressWhenReady = false;
    }

    void setAsRingtone( int trackIndex, int type ) {
        // External storage must be mounted. Otherwise a toast names the requested sound type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem = null;
                // An index outside the list leaves the item null and shows the "could not get
                // item" toast.
                if(playlist.isValidIndex(trackIndex) == true) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioItem != null) {
                    // A live stream has no file to use as a sound, so it is refused.
                    if (audioItem.type.isLiveStream() == true) {
                        // Live stream, not file
                        String toastText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName( type ));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without a phone radio. Notification and
                    // alarm sounds are still allowed.
                    if( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work using the item, its folder and the
                    // RingtoneManager type. It reports back through the RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String toastText = getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( type ) );
        Toast.makeText( this, toastText, Toast.LENGTH_LONG ).show();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler, title and ad views found in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the helper reports the "material" theme as enabled.
        return sParentChecker.isThemeEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        // -1 means no colour, so the previous colour is kept.
        if( mainColor != -1 ) {
            mToolbarColor = mainColor;
        }
        return;
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean canWriteSettings() {
        boolean  result;
        // From Android 6.0 (API 23) writing system settings is a special permission that must be
        // checked at run time. Earlier versions grant it from the manifest.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite( this );
        } else {
            // Permission is in manifest for pre-M
            result = true;
        }
        return result;
    }

    private void requestWriteSettings( int requestCode, int trackIndex ) {
        // Stored for onActivityResult, which resumes the request after the user returns from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings permission.
                        // Request code 50 lets onActivityResult recognise the return.
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        intent.setData( Uri.parse( "package:com.lorvivex.whistlesoundsoffline" ));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString( R.string.write_settings_permission_request );
        showConfirmDialog( message, buttonListener, cancelListener );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case AUDIO_RINGTONE_PERMISSION_REQUEST:
                // Only the first result is checked. An empty array, which Android returns when the
                // prompt is interrupted, counts as not granted and sets nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_NOTIFICATION_PERMISSION_REQUEST:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_ALARM_PERMISSION_REQUEST:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes not used here go to the superclass.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Cleared after every result, whether granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50 is the request code used by requestWriteSettings.
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                // The pending request resumes through requestRingtoneSet, which may still ask for
                // the storage permission before the sound is set.
                if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    //******* End Activity override

    // Brings cache item states in line with cached files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field must be set before execute(). doInBackground reads the activity's
         * playlist and services from the background thread.
         */
        Audio545378 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            // Needs both a playlist and a bound cache service. Otherwise it returns false, and no
            // redraw follows.
            if(playlist != null && activity.mCacheService != null) {
                boolean cacheEnabled = NetworkState.isExternalStorageReady();
                boolean prefetchEnabled = NetworkState.isConnected();
                // While the service is bound, cache states are matched to the files on disk and to
                // the player state. Without the service, only the files are checked.
                if( activity.audioService != null ) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service is on a different list, the current item is compared with
                    // an empty item, so no row counts as current.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    result = false;
                    // Checks isCancelled on each pass, so onStop's cancel ends the loop early.
                    for( int i = 0; i < length && !isCancelled(); i++ ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if( audioItem != null ) {
                            String cacheKey = audioItem.uri;
                            boolean current = audioItem.matches( currentItem );
                            if( activity.mCacheService.hasItem( cacheKey ) ) {
                                CacheItem cacheItem = activity.mCacheService.getItem( cacheKey );
                                // A cached flag is cleared when storage is not ready or the file
                                // is gone.
                                if( cacheItem.cached ) {
                                    if( !( cacheEnabled && activity.isCachedFileExisting( cacheItem.fileName ) ) ) {
                                        activity.mCacheService.setItemFlag( cacheKey, false );
                                        result = true;
                                    }
                                } else if( cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED ) {
                                    if( cacheEnabled && activity.isCachedFileExisting( cacheItem.fileName ) ) {
                                        // File exists in cache, so mark it as cached
                                        activity.mCacheService.setItemFlag( cacheKey, true );
                                    } else {
                                        activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.NONE );
                                    }
                                    result = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // While connected, a queued item that can be downloaded starts
                                // downloading. Queued live streams are skipped.
                                if( prefetchEnabled && status == CacheItem.CacheItemStatus.QUEUED ) {
                                    // Download item if queued
                                    if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                        activity.mCacheService.downloadFile( audioItem.uri );
                                    }
                                } else if( ( status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING ) && ( !isPlaylist || !current ) ) {
                                    // Item should no longer be playing
                                    activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.STOPPED );
                                    result = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change when
                            // stopped.
                            if( isPlaylist && current ) {
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.STREAMING );
                                    } else {
                                        activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.PLAYING );
                                    }
                                    result = true;
                                } else if( activity.audioService.isPaused() ) {
                                    activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.PAUSED );
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int length = activity.playlist.size();
                    result = false;
                    for( int i = 0; i < length && !isCancelled(); i++ ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if( audioItem != null ) {
                            String cacheKey = audioItem.uri;
                            if( activity.mCacheService.hasItem( cacheKey ) ) {
                                CacheItem cacheItem = activity.mCacheService.getItem( cacheKey );
                                if( cacheItem.cached ) {
                                    // Without the service, only the cached flag and the DOWNLOADED
                                    // status are matched to the files. Rows with no change are
                                    // skipped by the continue statements.
                                    if( cacheEnabled && activity.isCachedFileExisting( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    activity.mCacheService.setItemFlag( cacheKey, false );
                                } else {
                                    if( cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( cacheEnabled && activity.isCachedFileExisting( cacheItem.fileName ) ) {
                                        activity.mCacheService.setItemFlag( cacheKey, true );
                                    } else {
                                        activity.mCacheService.setItemStatus( cacheKey, CacheItem.CacheItemStatus.NONE );
                                    }
                                }
                                // Any cache entry that reaches this point had its flag or status
                                // changed.
                                result = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService cacheService = activity.mCacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean( result );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result_obj ) {
            Boolean result = (Boolean)result_obj;
            // Rows are redrawn only for a task that was not cancelled and that changed something.
            if( !isCancelled() && result && activity.recycler != null ) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if( manager != null ) {
            // PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is
            // treated as having one.
            hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhoneService = true ;
        }
        return hasPhoneService;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( !"com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            boolean wasUsingPlaylist = false;
            if( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Worked out before the playlist is replaced. The service counts as using this
                // screen's list when it has no list or holds the same list as the old one.
                if( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) ) {
                    wasUsingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio545378_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    // The loaded list takes the current repeat and shuffle modes, so a mode chosen
                    // while loading is not lost.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter refresh, so the new list already carries the
                    // current index taken from the service.
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if( wasUsingPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // When no saved list could be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
                return;
            }
            if( "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                if( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) ) {
                    wasUsingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio545378_PlaylistManager.getCurrentPlaylist();
                if( expanded != null ) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    // The service is switched to the new list only when it was using this screen's
                    // list before the replacement.
                    if( wasUsingPlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 1;
                    }
                }
                // Progress ends even when the expanded list is null.
                stopRefreshAction();
                return;
            }
            if( !"com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.lorvivex.whistlesoundsoffline.Audio545378.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The status extra names a PlaylistStatus. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not in the enum.
                String statusName = intent.getStringExtra( "com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS" );
                if( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // A failed expansion ends the refresh progress. Save and load errors
                            // change nothing here.
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No cache broadcasts are handled here
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's events do not touch these rows.
            if (isPlayingPlaylist() == false) {
                return;
            }
            // A state change redraws the rows so that they show the new player state.
            if ("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action) == true) {
                intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if( "com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals( action ) == true ) {
                if( seekBar != null ) {
                    // The seek bar and time text follow the position from the broadcast. A missing
                    // extra counts as 0.
                    int ms = intent.getIntExtra( "com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( ms );
                    setCurrentTimeText( formatTime( ms ) );
                }
                return;
            }
            if ("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                return;
            }
            // Only ERROR broadcasts get past this test. Their message becomes the status text and
            // is saved with the instance state.
            if( !"com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals( action )
                    && "com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals( action ) ) {
                String error = intent.getStringExtra( "com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE" );
                if( error != null ) {
                    setStatusText( error );
                }
            }
        }
    }

    private String ringtoneTypeName( int type ) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;
            default:
                // Only the three RingtoneManager types used by this class are accepted. Any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home stops playback, unless a configuration change is in progress.
        if(audioService != null) {
            if(mConfigurationRetained == false) {
                if(audioService.isPlaying() == true) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    protected void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            // The mode is applied to the service, then the playlist, then saved under the key that
            // getRepeatMode reads.
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so an immediate getRepeatMode call already sees
                // the new mode.
                editor.commit();
            }
        }
        // Null or empty text gives no toast, which is how the options menu changes the mode
        // without one.
        if(toastText != null && toastText.length() > 0) {
            // One Toast is created on first use and then reused, so a fast series of taps replaces
            // its text instead of queuing messages.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

}
