/*
 * Shows a list of audio tracks, plays them through a bound audio service and lets each row become
 * a ringtone, notification or alarm sound, be shared, downloaded or inspected. The playlist is
 * either built at once from four resource arrays or, when expandable, loaded or expanded by a
 * separate playlist manager service that reports back through local broadcasts to
 * PlaylistManagerReceiver, which installs the list, hands it to the audio service and refreshes
 * the adapter. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so broadcasts are handled only between those calls. Ringtone requests
 * carry their type and row in pendingRequestCode and pendingItemIndex across dialogs, permission
 * results and the write-settings screen. Track info is fetched from the progress dialog and shown
 * in a second dialog.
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

/**
 * The activity passes itself three times to PlaylistAdapter in refreshAdapter: as the click
 * listener for rows, as the context-menu listener, and as the context. It is also the
 * OnClickListener for the player buttons handled in onClick.
 */
public class Audio545377 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the audio service's local broadcasts, registered in onStart with five actions.
     * Every action is ignored unless the service is playing the same playlist this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With no bound service, no playlist, or the service on another list, the broadcast
            // does nothing, so updates from other screens never touch this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);
                // The adapter is still null until refreshAdapter first runs, for example while an
                // expandable playlist is being loaded, so the redraw is skipped then.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // Force the list to update the current item's view
                }
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to both the seek bar and formatTime, which takes
                    // milliseconds, so the bar's range has to be in milliseconds too. A missing
                    // extra gives 0.
                    int position = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals(action)) {
                // The error text replaces the now-playing title, and setTrackTitle also keeps it
                // in statusText, so it is saved and shown again after a recreate. A missing
                // message leaves the title as it was.
                String error = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on errors
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded file is installed and saved again. A
     * missing file leads to an expansion from the resource arrays. An expanded list is installed
     * and ends the progress state. Among the errors, only a failed expansion ends the progress
     * state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, because it compares the
                // service's list with the old one. A service that has no playlist yet counts as
                // playing this one, so it receives the loaded list.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap and put on the new list. Repeat comes from
                // the stored preference and shuffle from getShuffleMode, so the modes inside the
                // loaded file are overridden.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static slot rather than the intent. If
                // the slot is null, the current list, adapter and service stay unchanged.
                Playlist loadedPlaylist = Audio545377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio545377.this.playlist = loadedPlaylist;
                    Audio545377.this.playlist.repeatMode = repeatMode;
                    Audio545377.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over to the new list before
                    // the adapter redraws, so the playing row stays marked.
                    syncPlaylist(Audio545377.this.playlist);
                    refreshAdapter();

                    // The loaded playlist may have changed, so save it again
                    savePlaylist();

                    // playerType 1 is the same value the play intents send as PLAYER_TYPE. It is
                    // written wherever this screen hands the service a playlist.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio545377.this.playlist);
                        audioService.playerType = 1;
                    }
                    hasHeader();
                    hasPlayerControls();
                    isCachingEnabled();
                }
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED starts a rebuild from the resource arrays. That result comes back as
                // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the LOADED branch, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio545377_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio545377.this.playlist = expandedPlaylist;
                    Audio545377.this.playlist.repeatMode = repeatMode;
                    Audio545377.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio545377.this.playlist);
                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio545377.this.playlist);
                        audioService.playerType = 1;
                    }
                    isCachingEnabled();
                }
                // The progress state is cleared even when no playlist came back, which ends what
                // expandPlaylist started with showProgressState.
                hideProgressState();
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The extra must hold a PlaylistStatus constant name, because valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expandPlaylist shows the progress state, so only an expansion
                            // error has to clear it.
                            hideProgressState();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for every track of the activity's playlist with the
     * files on disk and with the player's state, off the main thread. It then redraws the list if
     * any record changed. The activity field must be set before execute, because doInBackground
     * reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio545377 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist and a bound cache service nothing is checked, and the result is
            // false, so onPostExecute does no redraw.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Storage and network state are read once per run and then applied to every track.
                boolean storageReady = NetworkState.isExternalStorageReady();
                boolean backgroundDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is compared only when the service plays this list.
                    // Otherwise an empty item stands in for it.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        // Cancellation is checked once per track, and the result so far is
                        // returned. onStop cancels the task this way.
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                // cached is the pin flag. It is cleared when storage is not ready
                                // or the cached file no longer exists under the cache path.
                                if (cacheItem.cached) {
                                    // Pinned file: clear the flag unless storage is ready and the cached file exists
                                    if ((!storageReady || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Not pinned: pin it if the cached file is usable, otherwise reset its status
                                    if ((storageReady && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.NONE);
                                    }
                                    // Either pinning or resetting to NONE counts as a change, so
                                    // the list is redrawn.
                                    changed = true;
                                }

                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                                // Queued items are queued again only while connected, and only if
                                // they are downloadable and not live streams.
                                if (backgroundDownload && (itemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                    // Item appears to be queued, try to queue it again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                        itemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // Check if this item is still being played/streamed
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        // An item still marked PLAYING or STREAMING that is no
                                        // longer the current item of the playing list is marked
                                        // STOPPED. For example, track 2 stays PLAYING after the
                                        // service moved to track 3.
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache already held a record for the
                            // item, so the player's state is written for the current track either
                            // way.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // Mirror the player's state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no player state to mirror, so only the pin
                    // flag and DOWNLOADED checks run.
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Pinned file: clear the flag unless storage is ready and the cached file exists
                                    if ((!storageReady || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Not pinned: pin it if the cached file is usable, otherwise reset its status
                                    if ((storageReady && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task never touches the views, and an unchanged cache causes no redraw.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    private static boolean enabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the "material" theme is enabled.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    int accentColor = -1;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Title colour from onToolbarSwatchReady. -1 there leaves the previous value.
     */
    private int toolbarSwatch;
    private boolean currentTimeVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private final Handler handler = new Handler();

    /**
     * Each run applies the flag and then flips it. Since the flag starts false, the first run
     * hides the time label, the second shows it, and so on. Nothing happens while the label has
     * not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }

    });

    private Toast toast = null;

    private int unsetMarker = 0xDFFFFFFF;
    private int unsetMarkerAlt = 0xDFFFFFFF;

    private AudioService audioService;
    private Playlist playlist;
    LinearLayoutManager layoutManager;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceStarted is
     * true as soon as bindService was called, and it is what onStop checks before unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These menu switches are all true here. onCreateItemMenu and onContextItemSelected both check
     * them, so turning one off removes the entry and ignores its group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the list comes from the playlist manager rather than straight from the resource
     * arrays. It decides whether onStop saves, whether onRestart reloads, and it is kept in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate, and cleared once the auto-play check in onServiceConnected or
     * refreshAdapter has run.
     */
    private boolean autoPlayOnStart;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause. onDestroy and
     * onUserLeaveHint then keep playback running.
     */
    private boolean retainingConfig;
    /**
     * The track-info dialog fields. Each is written by showTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate, so the dialog survives a recreate.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched, and the task fetching it. Both are cleared by
     * showTrackInfo, by cancelling the progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the badHtml marker from the last fetch that reported one. isNewBadHtml compares it
     * with a live stream's uri.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone type 1 to 3 and row index for a request that waits on a dialog, a permission or the
     * settings screen. -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The last text given to setTrackTitle, kept so it can be restored after a recreate.
     */
    private String statusText;
    // Progress action view
    private MenuItem refreshItem;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. progressWhenReady
     * records a progress state requested while that item did not yet exist.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheApi cacheCallback;

    void syncPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the audio service, keeping the service's current track.
        if (audioService != null && newPlaylist != null) {
            // If the service has no playlist, the new one is handed over as is, and neither the
            // index nor the start position is copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The track is matched first by item, then by uri; if neither is found, the new
                // list keeps its own index.
                Playlist.prepare();
                // When the service's list differs from the shown one by sameAs, it must still be
                // the same playlist by isSamePlaylist. Otherwise the method returns without
                // touching the service.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually being
                    // played. For example, index 3 with the playing item sitting at 5 in the new
                    // list leads to a search that finds 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's resume position moves to the new list, so the hand-over does not
                // restart the track from zero.
                newPlaylist.startPosition = audioService.getStartPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder holding a reference to the service. This
            // connection fills audioService for whichever service bound it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            hasPlayerControls();

            if ((playlist != null) && (audioService != null)) {
                Playlist playlistCurrent = audioService.getPlaylist();
                // A service with a non-empty list of the same playlist keeps its list, and this
                // screen adopts it together with its index. A non-empty list of another playlist
                // is left alone. An empty or missing list is replaced with this screen's list.
                if ((playlistCurrent != null) && (playlistCurrent.size() != 0)) {
                    if (playlist.isSamePlaylist(playlistCurrent)) {
                        // Take the service's playlist
                        playlist = playlistCurrent;
                        audioService.playerType = 1;
                        // Auto-play is turned off on every hand-over from this screen, as in
                        // playTrackAt.
                        audioService.setAutoPlay(false);
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCurrent);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                isCachingEnabled();

                // A track requested through the AutoPlayTrack extra wins over autoPlayOnStart.
                // Both flags are cleared so the request plays once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at one data file, then asks it to merge in this screen's
            // own file. After that it is reported as enabled.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio545377_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // After a disconnect cacheService still holds the old reference. cacheBound false is
            // what makes isCachingEnabled return false.
            cacheCallback = null;
            isCachingEnabled();
        }

    };

    /**
     * Row to play once the service is ready. -1 means none. onCreate reads it from the
     * AutoPlayTrack extra only on a fresh start, not after a restore.
     */
    private int autoPlayTrack = -1;

    private final void syncPlaylistWithService(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    /**
     * The list's index is moved even when nothing can be played, for example with no service bound
     * yet. The item is taken from the adapter, so with no adapter nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Playback started from here does not go on to the next track by itself.
            audioService.setAutoPlay(false);

            // The play intent targets whichever service class is bound and carries the row as
            // TRACK_INDEX.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // Without a bound service, the same play intent is used to bind. onServiceConnected
            // then adopts or hands over the playlist.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Display rotation when the activity was created
    private int rotation;

    // Index of the selected label
    int labelIndex = -1;

    /**
     * True only when a service is bound, a playlist exists and the service's list is the same
     * playlist. The receivers and the pause, stop, prev and next controls depend on it.
     */
    boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached. onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A null or empty file name counts as not cached. Otherwise the file must exist at the path
     * the cache service builds for that name.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean hasPlayerControls() {
        return findViewById(R.id.play) != null;
    }

    private boolean hasNowPlayingText() {
        return findViewById(R.id.track_title) != null;
    }

    private boolean hasHeader() {
        return getActionBar() != null;
    }

    private boolean isCachingEnabled() {
        return cacheBound && cacheService != null;
    }

    // Description of what is playing
    private String describeItem(AudioItem item) {
        // The result stays empty for a null item or for an item with neither title nor uri, and
        // then empty text is returned, without the listening_to format.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Title "A", artist "B", year "C" gives "A (B, C)"; the parentheses appear only
                // when at least one of the fields is present.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.hasSubtitle()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                // Missing title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // listening_to wraps the result. For example, title "A" with artist "B" gives the
        // listening_to text around "A (B)".
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    // ======================================================
    // SetRingtone
    // ======================================================

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 (API 23) writing system settings needs no separate grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasTelephony = true;
        // If there is no telephony manager, the device is assumed to have a phone. PHONE_TYPE_NONE
        // marks devices without a voice radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
     * code; onRequestPermissionsResult switches on the same values.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The type and row are stored before anything is asked, so the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can finish the request later.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write the file
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545377.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            } else {
                // The request code is the ringtone type 1, 2 or 3, matched again in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We have the permission
            switch (pendingRequestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The manager loads the saved JSON file and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. The age limit travels as an extra: onCreate passes 0 when restoring
     * track info, and 24 × 3600 × 1000 = 86,400,000 ms, one day, otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.action.LOAD", null, this, Audio545377_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545377_playlist.json");
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when this uri is not the last one that returned unexpected HTML; live-stream info is
     * fetched only then.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, and the which argument tells them apart. A back-press or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings access is granted on a system screen; the result comes back to
     * onActivityResult with request code 50.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings screen for this app only.
                        intent.setData(Uri.parse("package:com.lorvivex.whistlesoundsoffline"));
                        // 50 is the request code onActivityResult checks. Any other code goes
                        // straight to the base class.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives a recreate even when
        // the layout has no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The ringtone is set only with external storage mounted, a valid non-live item and, for
     * TYPE_RINGTONE, a phone radio; each failure ends in its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, then a phone radio for TYPE_RINGTONE. The first that fails shows its toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a voice
                        // radio. Only the ringtone needs one.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService gets the item, the playlist's asset folder and
                            // the RingtoneManager type. Its result comes back as the broadcasts
                            // SetRingtoneReceiver listens for.
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int msgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    static String getEventName() {
        String category = "Soundboard";
        // "Soundboard" lower-cased plus "_event" gives "soundboard_event".
        return category.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // menu listener. Later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545377));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position that saveListIndex stored; row 0 by default.
        int listIndex = 0;
        // getPreferences is this activity's private preference file. saveListIndex writes
        // "listIndex" there in onPause and before a refresh.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when playback was skipped because the service was
                // busy with this list, so it never fires later.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private void expandPlaylist() {
        // The manager fills the list from the four resource arrays and answers with
        // PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. Both clear the progress state shown
        // below.
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545377_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same folder string is used in onCreate and as the asset fallback in onPrepareDialog.
        // Changing one without the others breaks asset lookups.
        builder.folder = "Audio545377/playlist_986902_856181_545377";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist is handed to the manager, which fills it from the four arrays and
        // saves it afterwards.
        Audio545377_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545377_track_files);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545377_track_titles);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545377_track_descriptions);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545377_track_types);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545377_playlist.json");
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressState();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw. Without a
            // stored value the default is OFF, so the fallbacks below apply only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle has no stored preference here, and the mode starts as SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // ======================================================
    // List selected
    // ======================================================

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return; // invalid index
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // ======================================================
    // Context menu
    // ======================================================

    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position) {
        // No entries are added for a missing playlist or an out-of-range row, and then no menu
        // content is built.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without a voice radio, matching
            // setRingtone's own check.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu entries carry the track position as the item id and the action as the
        // group id (see onCreateItemMenu).
        int menuId = item.getItemId();
        // An item id of -1 is not a row and goes to the base activity.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        int position = menuId;
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later without write-settings access, the user is sent to
                    // the system screen first. onActivityResult resumes with the stored type and
                    // row.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            // A track with no title and no uri describes as empty, so the channel
                            // label is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ChannelLabels.getLabel(this, labelIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        // showDialog(3) opens the progress dialog. onPrepareDialog then starts the
                        // fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Android matches PendingIntents by intent and request code but not by
                        // extras, so fresh codes keep each play request and load request from
                        // replacing an earlier one.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent("com.lorvivex.whistlesoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                        playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio545377_PlaylistManager.getActionPrefix());
                        if (trackItem.title != null && !trackItem.title.isEmpty()) {
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TITLE", trackItem.title);
                        }
                        // The load intent lets the service reload this playlist by itself when it
                        // starts from the pending intent.
                        Intent loadIntent = Audio545377_PlaylistManager.createLoadIntent(this, "Audio545377_playlist.json");
                        playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same pending intent starts the
                            // cache service.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Plain download without auto-play. The unbound fallback sends AUTOPLAY
                        // false and no pending intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Reset (saved resume time = 0); playback too when the service is on this row
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            // The saved resume position for this row's uri is set to 0, so the
                            // next play starts from the beginning.
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // When no adapter exists, the reset still happened, and the method ends in the
                    // final return true.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent with the uri starts the service.
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                // Other groups belong to the base activity.
                return super.onContextItemSelected(item);
        }
        // An enabled case that found nothing to act on still consumes the event.
        return true;
    }

    // ======================================================
    // Activity methods
    // ======================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545377_activity_title);

        // The layout must contain R.id.recycler, because the calls below use it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
        // can skip relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelIndex == -1) {
            // -1 marks an unset label. ChannelLabels supplies the index, which is later used for
            // the fallback share text.
            labelIndex = ChannelLabels.getLabelIndex(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored pending fetch counts as showing info, which forces a fresh load.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayOnStart = false;

        // No second load or expand is started while the manager is busy; then only the refresh
        // and progress flags are restored.
        if (!Audio545377_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545377_track_types, R.array.Audio545377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when restoring track info, and one day (86,400,000 ms) otherwise.
                // The answer arrives in PlaylistManagerReceiver.
                loadPlaylistFile(restoringTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                // A non-expandable list is built at once from the four arrays and shown. It is
                // never saved or reloaded through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio545377/playlist_986902_856181_545377";
                builder = builder.fromResources(this,
                        R.array.Audio545377_track_files,
                        R.array.Audio545377_track_titles,
                        R.array.Audio545377_track_descriptions,
                        R.array.Audio545377_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here. After a
            // restore, the saved flags from above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545377_track_types, R.array.Audio545377_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio545377_PlaylistManager.isExpanding(this)) {
                showProgressState();
            }
        }

        // Volume keys control the music/media volume for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept so onPause can tell a rotation from leaving the screen.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service first, so the button plays this screen's list even
        // if the service was on another one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service skips only while it plays this list; otherwise the list cursor moves
            // locally and the rows redraw.
            if (isPlayingPlaylist()) {
                // prev maps to the service's rewind action and next to its skip action.
                String action = id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle mode is only reported, never changed.
            getString(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF. Each step saves the mode and shows a toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first makes a later cancel of the progress dialog do nothing, because its
        // listener checks pendingTask.
        pendingTask = null;
        pendingItem = null;

        // The handler was created with the activity, so the dialogs change on the main thread
        // whichever thread ran the callback.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Close the progress dialog
                removeDialog(3);
                String title;
                String description;
                // The shared empty metadata, and null, show only the title and description.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");
                    String summary = metadata.getSongTitle();
                    // With a song title "S", the shown title becomes item title, two line
                    // separators and "S". Without one, only the item title is shown.
                    if (summary.length() > 0) {
                        title = item.title + newLine + newLine + summary;
                    } else {
                        title = item.title;
                    }
                    // A non-zero serverStatus reads as online. Listener counts and bitrate follow,
                    // one per line.
                    description = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
                            + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                } else {
                    title = item.title;
                    description = "";
                }
                trackTitle = title;
                trackShoutcast = description;
                // Artist, album and year are blanked, so showInfoField hides their rows in the
                // info dialog.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is filled from these fields in onPrepareDialog.
                showDialog(2);
            }

        });
    }

    private void showProgressState() {
        if (refreshItem != null) {
            // The refresh item's expanded action view serves as the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // Before the refresh item is inflated the request is kept, and onCreateOptionsMenu
        // replays it.
        progressWhenReady = refreshItem == null;
    }

    void hideProgressState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops onCreateOptionsMenu from showing progress again.
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.action.SAVE", null, this, Audio545377_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545377_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // service starts.
        Audio545377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The mode goes to the service, the list and the preference. getRepeatMode reads only
            // the preference when it exists.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Kept where getRepeatMode reads it, so the choice survives a restart.
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMessage);
            toast.show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545377_activity_title);
    }

    // ---------------------------------------------
    // Start and stop
    // ---------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard service so it can be controlled; the bind in playTrackAt uses
        // the same connection, so whichever service connects first fills audioService.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The soundboard service is only bound, with BIND_AUTO_CREATE. It is created for the
            // binding and is not started here.
            Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so there is never a double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is still saving or expanding.
        if (playlistExpandable && !Audio545377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync task is cancelled with interrupt. Its onPostExecute then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets serviceStarted, so the next onStart binds again.
        if (serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are looked up again next time
        trackTitleView = null;
        seekBar = null;

        hideProgressState();
    }

    @Override
    protected void onDestroy() {
        // retainingConfig is set while the configuration changes, so a rotation keeps playing.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // Cancelling the fetch keeps a late callback from opening dialogs on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The reference is dropped before the base class finishes destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // The manager's last recorded status decides what to resume. Other statuses leave the
            // list as it is.
            PlaylistStatus status = Audio545377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expanded but not saved
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Saved but not loaded: load it if it is under a day old
                loadPlaylistFile(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause while playing stops the sound, unless the display was rotated.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // For example, an activity created at ROTATION_0 and paused at ROTATION_90 keeps
            // playing. The recreated activity then records the new rotation in onCreate.
            if (display != null && display.getRotation() == rotation) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // The first fully visible row is stored on every pause, so refreshAdapter scrolls back to
        // it.
        saveListIndex();

        // In a configuration change, onRetainCustomNonConfigurationInstance runs after this and
        // before onDestroy, so the flag set there is still true when onDestroy reads it.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A configuration change is in progress
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only while a fetch is running. onCreate treats its presence as a
        // track-info restore and reloads the playlist with a 0 age limit.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or recents stops playback unless the configuration changes.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // Back from the write-settings screen
            if (canWriteSettings()) {
                // The request resumes only with both values still set. setRingtoneWithPermission
                // may still ask for the storage permission.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which is given when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (granted) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared in every case, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // ======================================================
    // Options menu
    // ======================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon, or removed when sharing is
        // off.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the item is removed and refreshItem stays null, so
        // showProgressState only records the request.
        if (!needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // Replays a progress state requested before the menu existed or restored from a save.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showProgressState();
            }
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only ever shows a toast and reports the item as handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        } else if (id == R.id.share) {
            String shareText = "";
            // A service that is active takes precedence. Its now-playing text is used unless it
            // equals the no_track string, and a subtitle item adds its uri after a space.
            if (audioService != null && audioService.isActive()) {
                // Describe what the service is playing
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasSubtitle()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ChannelLabels.getLabel(this, labelIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            result = true;
        } else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        // The shuffle entries are left to the base activity.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                // OFF keeps the default id. ONE_TRACK and ALL_TRACKS check their own entries.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION: no row is fully visible, for example an empty list; row 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // commit writes the value synchronously before onPause returns.
                preferences.edit().putInt("listIndex", listIndex).commit();
            }
        }
    }

    // ======================================================
    // Dialogs
    // ======================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids match the showDialog calls: 2 is the track-info dialog and 3 is the progress
        // dialog.
        if (id == 2) {
            // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear the flag, so a later recreate does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
        } else if (id == 3) {
            // Progress dialog while the info is fetched; cancelling it cancels the fetch
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // pendingTask is null once showTrackInfo ran, so cancelling after the result
                    // has arrived does nothing.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows one heading, line and text of the info dialog, or hides all three when empty. */
    private void showInfoField(int headingId, int lineId, int textId, String value) {
        // For example, a null or "" artist hides the artist heading, line and text. A non-empty
        // one shows all three and sets the text.
        boolean shown = value != null && value.length() > 0;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        if (heading != null) {
            heading.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (line != null) {
            line.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (textView != null) {
            if (shown) {
                textView.setText(value);
            }
            textView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is true. A missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
                showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The saved offset is restored only when a description is shown.
                if (scrollView != null && trackDescription != null && trackDescription.length() > 0) {
                    // Posted so the scroll runs after layout; it restores the saved offset.
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }

                    });
                }
            }
        } else if (id == 3) {
            if (pendingItem == null) {
                // Nothing to fetch, for example after a restore that lost the item
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }

                });
                return;
            }
            // The item is copied to a final local, because the callback may run after pendingItem
            // has been cleared.
            final AudioItem item = pendingItem;
            TrackInfoCallback callback = new TrackInfoCallback() {

                @Override
                public void onGotInfo(TrackMetadata result) {
                    // The HTML marker keeps the same uri from being queried again.
                    if (result != null && result.badHtml != null) {
                        // A result with a badHtml marker stores it. isNewBadHtml then compares a
                        // live stream's uri against it before querying.
                        lastBadHtml = result.badHtml;
                    }
                    showTrackInfo(item, result);
                }

                @Override
                public void onError(Exception e) {
                    // On any error, the dialog still opens, with the title and description only.
                    showTrackInfo(item, TrackMetadata.empty());
                }

            };
            // Live streams query the stream server, assets open the file from the playlist
            // folder, other items are read as a stream.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    // No second query after an unexpected HTML answer for this uri
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                pendingTask = task;
                try {
                    String uri = item.uri;
                    // The playlist's folder is preferred. A null or empty folder leaves the uri as
                    // a bare asset path.
                    String folder = (playlist != null ? playlist.folder : "Audio545377/playlist_986902_856181_545377");
                    if (folder != null && !"".equals(folder)) {
                        // For example, an item uri "track.mp3" with the default folder opens
                        // "Audio545377/playlist_986902_856181_545377/track.mp3" in the assets.
                        uri = folder + "/" + item.uri;
                    }
                    // openFd throws an IOException for an asset that cannot be opened as a file
                    // descriptor, such as a missing one. The catch below then shows basic info.
                    AssetFileDescriptor descriptor = getAssets().openFd(uri);
                    task.execute(descriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                StreamInfoTask task = new StreamInfoTask(callback);
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    // ======================================================
    // Base activity hooks
    // ======================================================

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource and are handed to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        // -1 means no colour was given, and the previous one is kept.
        if (titleColor != -1) {
            toolbarSwatch = titleColor;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout as in onCreate once the base class has
        // run its delayed ad load.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
