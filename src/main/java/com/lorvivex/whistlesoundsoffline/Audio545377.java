package com.lorvivex.whistlesoundsoffline;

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

public class Audio545377 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless this screen's playlist is the one the service is
            // playing, so a second playlist screen never overwrites this one's seek bar or status
            // text.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state and player-type extras are read and discarded; only the list refresh
                // below acts on a state change.
                intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // A full refresh is used because a state change can move the highlighted item
                    // anywhere in the list.
                    adapter.notifyDataSetChanged(); // Force the list to update the current item's view
                }
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    // With no seek bar yet, position updates are skipped and only the controls
                    // check runs; nothing is queued for later.
                    hasPlayerControls();
                }
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    // A missing error message leaves the current status text as it is.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced below, since it
                // compares against the old playlist. A bound service with no playlist counts as
                // playing this one, so the freshly loaded list is handed to it.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read before the swap so the user's current modes carry
                // over onto the newly loaded playlist object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio545377_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio545377.this.playlist = loadedPlaylist;
                    Audio545377.this.playlist.repeatMode = repeatMode;
                    Audio545377.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio545377.this.playlist);
                    refreshAdapter();

                    // The loaded playlist may have changed, so save it again
                    savePlaylist();

                    // The service gets the new playlist object only when it was already on this
                    // one; otherwise another screen's playback is left alone.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio545377.this.playlist);
                        audioService.playerType = 1;
                    }
                    hasHeader();
                    hasPlayerControls();
                    isCachingEnabled();
                }
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was stored, the playlist is expanded from its source instead, which
                // later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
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
                // The refresh spinner is hidden even when the expanded playlist is null, so a
                // failed expansion never leaves it spinning.
                hideProgressState();
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.lorvivex.whistlesoundsoffline.Audio545377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a visible spinner to stop; load and save
                            // errors are deliberately ignored here.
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
     * Reconciles each playlist item's cache entry with the file system, network state and the
     * player, on a background thread. It returns Boolean true when any entry changed, so the list
     * is redrawn only when needed.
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
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean networkAvailable = NetworkState.isExternalStorageReady();
                boolean backgroundDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Argument order is reversed from the receivers, so a null service playlist
                    // here yields whatever isSamePlaylist returns for null, not an automatic
                    // match.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used so isSameItem never
                    // matches and no entry here is treated as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        // Cancellation is checked once per track; the partial result is returned
                        // so earlier changes are not lost.
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Pinned file: clear the flag unless the network is available and the cached file exists
                                    if ((!networkAvailable || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Not pinned: pin it if the cached file is usable, otherwise reset its status
                                    if ((networkAvailable && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the entry fetched before the updates
                                // above, so a reset to NONE in this pass does not affect the
                                // checks below.
                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                                // Requeueing happens only when background downloads are allowed,
                                // and never for live streams or non-downloadable items.
                                if (backgroundDownload && (itemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                    // Item appears to be queued, try to queue it again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                        itemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // Check if this item is still being played/streamed
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(filePath, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even when the cache has no entry for the item, so the
                            // current track always gets a status mirroring the player.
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
                    // Without the audio service, only the pinning and DOWNLOADED rules apply;
                    // player-linked statuses are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        if (isCancelled()) {
                            return new Boolean(changed);
                        }
                        AudioItem item = activity.playlist.getItem(trackNumber);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Pinned file: clear the flag unless the network is available and the cached file exists
                                    if ((!networkAvailable || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Not pinned: pin it if the cached file is usable, otherwise reset its status
                                    if ((networkAvailable && activity.isCachedFile(cacheItem.fileName))) {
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
            // A cancelled task never touches the adapter, which may belong to a screen that is
            // going away.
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

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    int accentColor = -1;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private int toolbarSwatch;
    private boolean titleVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private final Handler handler = new Handler();

    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the time text blinks at the Blinker's interval.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }

    });

    private Toast toast = null;

    /**
     * Both markers hold the same sentinel value.
     */
    private int unsetMarker = 0xDFFFFFFF;
    private int unsetMarkerAlt = 0xDFFFFFFF;

    private AudioService audioService;
    private Playlist playlist;
    LinearLayoutManager layoutManager;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private String statusText;
    // Progress action view
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheApi cacheCallback;

    void syncPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the audio service, keeping the service's current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The track is matched first by item, then by uri; if neither is found, the new
                // list keeps its own index.
                Playlist.prepare();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.startPosition = audioService.getStartPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; a cleared reference leaves
            // audioService null, and the playlist block below is skipped.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            hasPlayerControls();

            if ((playlist != null) && (audioService != null)) {
                Playlist playlistCurrent = audioService.getPlaylist();
                // A service playlist with items wins when it is the same playlist, so the playback
                // position and order kept by the service are preserved.
                if ((playlistCurrent != null) && (playlistCurrent.size() != 0)) {
                    if (playlist.isSamePlaylist(playlistCurrent)) {
                        // Take the service's playlist
                        playlist = playlistCurrent;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCurrent);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                isCachingEnabled();

                // An explicit track request takes precedence over autoplay-on-start. Both are
                // cleared once used so a rebind does not restart playback.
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
            // The current cache file is set before the merge request, so the merge targets
            // audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMerge("Audio545377_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The callback is dropped on disconnect because it belongs to the lost service
            // connection.
            cacheCallback = null;
            isCachingEnabled();
        }

    };

    private int autoPlayTrack = -1;

    private final void syncPlaylistWithService(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // getAdapter is called without a null check on recyclerView, so this must not run before
        // the list view exists.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Caching is turned off for playback started from here, whatever isCachingEnabled
            // reports.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", trackIndex);
            // The service is started as well as bound so playback outlives this activity's
            // binding.
            startService(playIntent);
            trackTitleView = null;
            // A bind is issued only when none exists yet; the connection callback then takes the
            // playlist and autoplay fields.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }
}
