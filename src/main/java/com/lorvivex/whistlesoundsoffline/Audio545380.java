/*
 * Soundboard page that lists the bundled sounds in a RecyclerView and plays them through a bound
 * audio service. Each item's context menu can set it as ringtone, notification or alarm sound,
 * share it, download it or show its track info. The playlist is either built straight from
 * resource arrays or loaded and expanded by Audio545380_PlaylistManager, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both. Ringtone requests pass through write-settings and
 * storage-permission steps kept in pendingRequest and pendingTrackIndex, and track info moves from
 * progress dialog 3 to result dialog 2.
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
 * PlaylistAdapter calls back into this activity for row clicks and for building each row's context
 * menu, and the activity itself handles clicks on the transport buttons.
 */
public class Audio545380 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Display rotation when the activity was created
    private int rotation;

    // Status text shown in the track title view
    private String statusText;

    // Index of selected label
    int labelIndex = -1;

    // Pending request and track
    private int pendingRequest = -1;
    /**
     * pendingRequest holds 1, 2 or 3 for ringtone, notification or alarm. These are the same codes
     * used as permission request codes and as context menu group ids. Both fields are -1 when
     * nothing is pending, and every outcome resets them together.
     */
    private int pendingTrackIndex = -1;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart, then
     * unregistered and nulled in onStop, so a non-null field means it is currently registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in playbackConnection and dropped in onDestroy. Most controls check it
     * for null, because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only in cacheConnection.onServiceConnected. When it is null, download and delete
     * requests are sent to AudioCacheService as startService intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState saves them
     * and onCreate restores them, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared on result, error
     * or cancel, and saved as "GettingTrackInfo", so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask activeTask;

    /**
     * Holds the badHtml text of the last metadata result that carried one. isNewBadHtml compares
     * an item's uri against it, and the value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Replaced by PlaylistManagerReceiver when the manager loads or expands a playlist, and by the
     * service's own instance in onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Looked up in onCreate after the base class has set the audio_main layout. playTrack and the
     * receivers read its adapter without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Pending file load
    private AudioCacheApi pendingLoad;

    /**
     * playlistExpandable is true when the resource arrays must be expanded by the playlist manager
     * rather than built directly. configChanging is set while the activity is being recreated for
     * a configuration change and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * These views are found lazily and cached, and onStop clears the title and seek bar so they
     * are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * A single Toast is reused by setRepeatMode, so quick taps replace the text rather than
     * queueing toasts.
     */
    private Toast toast = null;

    private int unsetPosition = -0x20000001;
    private int unsetDuration = -0x20000001;

    /**
     * serviceStarting marks that bindService has been called, and onStop unbinds only when it is
     * set. serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * Feature switches for the context menu and the share action. All of them start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh action item exists only when needRefresh is true. progressActive records that
     * the progress spinner must be shown once that item exists, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * Next visibility that timeBlinker applies; each tick flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread. Posting to it moves dialog work from info-task
     * callbacks onto the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
     * consumed exactly once, by whichever of refreshAdapter and onServiceConnected first has both
     * the playlist and the service.
     */
    private int autoPlayTrack = -1;

    // Toolbar color
    private int toolbarColor;

    /**
     * Shared theme check used by isParentReachable to decide whether Up navigation is offered.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    // Description of what is playing
    private String describeItem(AudioItem item)
    {
        // result stays empty for a null item or for an item with neither title nor uri, and then
        // empty text is returned, without the listening_to format.
        String result = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present go inside the parentheses, separated by ", ".
                // For example, title "Siren" with album "Sirens" and year "2001" but no artist
                // gives "Siren (Sirens, 2001)", and a title with no album, artist or year stays as
                // it is.
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackTitle);
                    sb.append(" (");
                    if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasArtist)
                        {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }
                    sb.append(")");
                    trackTitle = sb.toString();
                }
                if (item.hasSubtitle())
                {
                    // This item has a uri subtitle
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                result = trackTitle;
            }
            else
            {
                // Missing title
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        // Both share paths rely on the empty result to fall back to the channel label text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on external
     * storage and with the audio service's playback state. It returns a Boolean saying whether
     * anything changed, and onPostExecute refreshes the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] values)
        {
            boolean hasChanges = false;
            // Nothing is checked, and false is returned, unless both the playlist and the cache
            // service are present.
            if (playlist != null && audioCacheService != null)
            {
                // Storage and network state are read once, before the loop, so every item in a
                // pass is judged against the same snapshot.
                boolean isExternal = NetworkState.isExternalStorageReady();
                boolean needDownload = NetworkState.isConnected();
                if (audioService != null)
                {
                    // Sync with playlist and service
                    boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, the comparison item is
                    // AudioItem.empty(), so isServiceItem is false for every row.
                    AudioItem audioServiceItem = audioServiceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop tests isCancelled() on each item, so a cancel from onStop ends the
                    // pass at the next item.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isServiceItem = item.matches(audioServiceItem);

                            // Sync against status in cache
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // cached is the flag written by setItemFlag. It is cleared when
                                // external storage is not ready, the entry has no file name, or
                                // the file is missing under getCachePath.
                                if (cacheItem.cached)
                                {
                                    // If not external cache or item file not found in cache
                                    if (!isExternal || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // Clear keep offline flag in cache
                                        audioCacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry whose file is present gets the flag set,
                                    // and one whose file is missing is reset to NONE. Either way
                                    // it counts as a change.
                                    if (isExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // Item is downloaded to external cache, set keep offline flag in cache
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Item is not in external cache, clear status
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                                // QUEUED items are downloaded only when a network connection
                                // exists, and live streams are skipped. PLAYING or STREAMING
                                // entries that no longer match the service's current item are
                                // marked STOPPED.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (needDownload && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    // Download queued items, but not live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.downloadFile(item.uri);
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // If item status is playing or streaming
                                    if (!audioServiceHasPlaylist || !isServiceItem)
                                    {
                                        // And item does not match service item, set stopped
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // Sync against playing audio service and set status
                            if (audioServiceHasPlaylist && isServiceItem)
                            {
                                // If playing playlist, set service item to playing, streaming, or paused
                                if (audioService.isPlaying())
                                {
                                    // The service's current item takes STREAMING or PLAYING while
                                    // playing, or PAUSED while paused. A stopped service leaves
                                    // the entry untouched.
                                    if (audioService.isStreaming())
                                    {
                                        // Set service item to streaming
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        hasChanges = true;
                                    }
                                    else
                                    {
                                        // Set service item to playing
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        hasChanges = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    // Set service item to paused
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, just sync cache state
                    int count = playlist.size();
                    // Without a bound audio service only the offline flag and DOWNLOADED status
                    // are reconciled, and playback states are left as they are.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // Sync against status in cache
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (isExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // Item is downloaded to external cache, nothing to change
                                    }
                                    else
                                    {
                                        // Clear keep offline flag in cache
                                        audioCacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (isExternal && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // Item is downloaded to external cache, set keep offline flag in cache
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // Item is not in external cache, clear status
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can read it through the raw AsyncTask Object result.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean hasChanges = ((Boolean)result).booleanValue();
            // A whole-list notify is used because any number of rows may have changed in one pass.
            if (!isCancelled() && hasChanges)
            {
                // Notify adapter of changed dataset...
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled with interruption and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Blinker for the current time view
    private Blinker timeBlinker = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Each run toggles the current-time view between visible and invisible, so
                    // repeated runs make it blink.
                    TextView timeView = timeCurrentView;
                    if (timeView != null)
                    {
                        timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    // Seek updater
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Copies the field into a local because onDestroy can null it. Each run sets the seek
            // bar and the time text from the service position, and it re-posts itself one second
            // later only while the service is playing, so the updates stop on their own after a
            // pause or stop.
            AudioService audioService = Audio545380.this.audioService;
            if (audioService != null)
            {
                SeekBar seek = seekBar;
                if (seek != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        // A position of -1 takes the else branch, which passes -1 to the seek bar
                        // and shows "0:00".
                        seek.setProgress(position);
                        String text = TimeFormatter.format(position);
                        TextView timeCurrentView = Audio545380.this.timeCurrentView;
                        // The time view is found and cached on first use, and setText is skipped
                        // if the layout lacks it.
                        if (timeCurrentView == null)
                            timeCurrentView = Audio545380.this.timeCurrentView = (TextView)findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(text);
                    }
                    else
                    {
                        seek.setProgress(position);
                        String text = "0:00";
                        TextView timeCurrentView = Audio545380.this.timeCurrentView;
                        if (timeCurrentView == null)
                            timeCurrentView = Audio545380.this.timeCurrentView = (TextView)findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(text);
                    }
                    if (audioService.isPlaying())
                        seek.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when the bound service is playing this page's playlist. Transport buttons and
     * broadcasts use it to choose between driving the service and moving the local selection.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ======================================================
    // SetRingtone
    // ======================================================

    private boolean canWriteSettings()
    {
        // Before Android M no runtime write-settings grant exists, so the answer is true there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasPhoneService()
    {
        // Assumes telephony when the TelephonyManager is unavailable; only PHONE_TYPE_NONE counts
        // as no phone.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();
            hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. The type
     * and track are recorded first so the permission callbacks can finish the job. The type also
     * serves as the permission request code, which is how onRequestPermissionsResult maps 1, 2 and
     * 3 back to ringtone, notification and alarm.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        pendingRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without storage write permission, a rationale dialog is shown first if the system asks
        // for one; otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We do not have permission to write the file
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio545380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request, so a later grant from
                                    // elsewhere cannot act on a stale track.
                                    pendingRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // We have the permission
            switch (pendingRequest)
            {
            // pendingRequest was just set from ringtoneType, so this switch maps 1, 2 and 3 to the
            // RingtoneManager types.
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
            // The request is finished immediately when permission was already held, so it is
            // cleared here.
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAgeMillis is 0 when
     * track info is being restored and 24 hours (86,400,000 ms) otherwise. PlaylistManagerReceiver
     * adopts a loaded playlist and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Load playlist from file
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.LOAD", null, this, Audio545380_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545380_playlist.json");
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless a service is bound and a new playlist was given.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is not the one this page holds, the hand-over goes
                // ahead only if the service's playlist is the same playlist as the new one;
                // otherwise the method returns and the service keeps what it is playing.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept when it still points at the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first by identity and then by uri. For example, if the current
                    // item sits at index 4 in the new list while the old index says 2, index 4 is
                    // used.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or is out of range leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The start position is copied so that playback resumes at the same point in the
                // handed-over playlist.
                newPlaylist.startPosition = audioService.getStartPosition();
            }
            // Reached also when the service had no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * False for a null uri or for one equal to lastBadHtml; live-stream info is fetched from the
     * server only when this is true.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same listener is attached to both buttons, so callers tell OK from Cancel by the which
     * argument. Back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound when the app may not yet write system settings. It remembers
     * the request, then opens the system screen for this app with request code 50, and
     * onActivityResult re-checks the grant and continues.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:com.lorvivex.whistlesoundsoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * statusText is saved in the instance state and shown again from onCreate. The view is looked
     * up lazily and the text is skipped if it is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // Set status text to new text
        TextView titleView = this.trackTitleView;
        if (titleView == null)
            titleView = this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    // ======================================================
    // Service start and bind
    // ======================================================

    private void playTrack(int trackIndex)
    {
        // The current index is moved even when no service is bound, so the list still shows the
        // selection.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioService audioService = this.audioService;

        // The item is read through the adapter, so nothing plays until refreshAdapter has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        // The playlist is installed on the service before the play intent is sent, so TRACK_INDEX
        // refers to this list. Auto play is switched off for this request.
        if (item != null && audioService != null)
        {
            // Set the service playlist and state
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Send play intent to the service (will start the service)
            String playAction = audioService.getPlayAction();
            Intent serviceIntent = new Intent(playAction, null, this, audioService.getClass());
            serviceIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", trackIndex);

            // startService keeps the service running independently of the bind, so playback
            // survives onStop unbinding.
            startService(serviceIntent);

            // Reset the track title view so it gets updated
            trackTitleView = null;

            // Bind to the audio service
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks that external storage is mounted, a playlist and a valid item exist, the item is not
     * a live stream, and a ringtone is asked for only on a phone. Each failed check shows its own
     * toast. On success, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Devices without telephony can still set notification and alarm sounds.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneServiceIntent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneServiceIntent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneServiceIntent);
                        }
                        else
                        {
                            int msgId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int msgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int msgId = R.string.error_no_playlist;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int msgId;
        switch (ringtoneType)
        {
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

    static String getEventName()
    {
        // Gives "soundboard_event".
        String category = "Soundboard";
        return category.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Window colours are left to the theme.
        return false;
    }

    /**
     * Receives the audio service after bindService in onStart or playTrack. It reconciles the
     * service's playlist with this page's playlist and then runs any pending auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the audio service, get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync the playlist with the service playlist
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this page's playlist with
                // auto play off.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // Set the service playlist to the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Set the activity playlist to the service playlist
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // An explicit auto-play track wins over autoPlayPending, which plays track 0. Both
                // requests are cleared, so they run once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service and points it at the shared cache file, then asks it to
     * merge this page's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the cache service, get its instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio545380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // pendingLoad is dropped along with the connection.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // ======================================================
    // Broadcast receivers
    // ======================================================

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the bound service is playing this page's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isSame = isPlayingPlaylist();
            if (isSame)
            {
                // This is our playlist

                if ("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action))
                {
                    // Get playback state and player type
                    String state = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                    int playerType = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);

                    // A state change redraws every row so the play, pause and stop indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals(action))
                {
                    SeekBar seekBar = Audio545380.this.seekBar;
                    if (seekBar != null)
                    {
                        // The position extra drives both the seek bar and the formatted current
                        // time; 0 is used when the extra is missing.
                        int progress = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        String text = TimeFormatter.format(progress);
                        TextView timeCurrentView = Audio545380.this.timeCurrentView;
                        if (timeCurrentView == null)
                            timeCurrentView = Audio545380.this.timeCurrentView = (TextView)findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(text);
                    }
                }
                else if ("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the track title and are saved with it as statusText.
                    String message = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles replies from the playlist manager. A loaded or expanded playlist replaces this
     * page's playlist and keeps the current repeat and shuffle modes. A missing saved playlist
     * triggers expansion from resources, and an expansion error ends the progress state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or plays this one.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read while the old playlist is still in place and copied onto the
                // new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the field is set explicitly on the next lines.
                Playlist playlist = Audio545380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio545380.this.playlist = playlist;
                    Audio545380.this.playlist.repeatMode = repeatMode;
                    Audio545380.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service keeps its current track before the list is
                    // redrawn, and the loaded playlist is then saved back through the manager.
                    syncServicePlaylist(Audio545380.this.playlist);
                    refreshAdapter();
                    savePlaylist();
                    // A service that was on the old playlist, or on none, is moved to the new
                    // instance.
                    if (isSame)
                    {
                        audioService.setPlaylist(Audio545380.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built by expansion, which also
                // shows the progress state.
                expandPlaylist();
            }
            else if ("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio545380_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio545380.this.playlist = playlist;
                    Audio545380.this.playlist.repeatMode = repeatMode;
                    Audio545380.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio545380.this.playlist);
                    refreshAdapter();
                    if (isSame)
                    {
                        audioService.setPlaylist(Audio545380.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the progress started by expandPlaylist, even when no playlist came back.
                hideProgressState();
            }
            else if ("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideProgressState();
                        break;
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Installs or updates the PlaylistAdapter, then scrolls to the position saved by
     * saveListIndex. If a service is bound, it also carries out a pending auto play.
     */
    void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, and later calls only swap the playlist so the
        // adapter instance is kept.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545380);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;

        // Restore the saved scroll position of the list
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Defaults to 0 when nothing was saved; the saved position comes from the activity's
            // private preferences under "listIndex".
            listIndex = preferences.getInt("listIndex", listIndex);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                int trackIndex = autoPlayTrack;
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or when it is paused on
                // another playlist. A paused service on this same list is left where it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // autoPlayPending with no explicit track starts the first track under the same
                // stopped-or-paused-elsewhere rule.
                int trackIndex = 0;
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(trackIndex);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and to save
     * it afterwards. The playlist handed to the manager is built without fromResources, unlike the
     * direct path in onCreate. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545380_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same asset folder is used in onCreate and in the asset path for track info.
        builder.folder = "Audio545380/playlist_986902_856181_545380";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio545380_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545380_track_files);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545380_track_titles);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545380_track_descriptions);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545380_track_types);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545380_playlist.json");
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or defers it until the menu exists.
        showProgressState();
    }

    /**
     * Reads the repeat mode stored under "REPEAT_MODE" in the shared soundboard preferences,
     * defaulting to OFF. valueOf throws for an unknown stored name instead of returning null, so
     * the fallback chain below runs only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Shuffle mode is not read from preferences; the starting value SEQUENTIAL is what this
     * returns.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // ======================================================
    // List selected
    // ======================================================

    @Override
    public void onItemClick(int position)
    {
        // Negative positions from the adapter are dropped.
        if (position < 0)
            return; // invalid index

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // ======================================================
    // Context menu
    // ======================================================

    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position)
    {
        // Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share)
        // and its item id carries the list position, which onContextItemSelected decodes. Nothing
        // is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position. An id of -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int position = itemId;
            int groupId = item.getGroupId();
            // Groups 1 to 3 must match the codes setRingtoneWithPermission and
            // onRequestPermissionsResult use for ringtone, notification and alarm.
            switch (groupId)
            {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; without it the system settings
                        // screen is requested, and the storage permission step follows from
                        // onActivityResult.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                            return true;
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                            return true;
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                            return true;
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // Shares the same description as the toolbar share action; empty
                                // text falls back to the channel label.
                                String shareText = describeItem(selectedItem);
                                // describeItem gives empty text for an item with neither title
                                // nor uri, which falls back to the label.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            ChannelLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // Recording the item before showDialog(3) matters, because
                            // onPrepareDialog for dialog 3 reads it to start the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play builds a PendingIntent that starts AudioService's PLAY action
                // with the index, player type, playlist id, manager prefix and title. It also
                // nests a second PendingIntent that reloads the playlist file, then hands both to
                // the cache service so playback starts when the download is done.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Get a request code for the play intent
                            int requestCode = IdGenerator.next();
                            // Create an intent to start AudioService to play the item
                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.lorvivex.whistlesoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio545380_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio545380_PlaylistManager.createLoadIntent(this, "Audio545380_playlist.json");
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // Send download request, which will play the item using AudioService when done
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service the same download-then-play
                                    // request is sent as a DOWNLOAD intent with the autoplay
                                    // extras.
                                    Intent downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Downloads without playing; live streams and items that are not
                            // downloadable are skipped.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.uri);
                                return true;
                            }
                            else
                            {
                                String fromUri = selectedItem.uri;
                                Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", fromUri);
                                intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Reset (save resume time = 0)
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        // For the service's current track, playback is reset and the saved
                        // progress zeroed. For any other row, only the saved progress in the cache
                        // is zeroed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                                return true;
                            }
                            else
                            {
                                String fromUri = selectedItem.uri;
                                Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", fromUri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group that breaks out of the switch still reports the item as handled;
            // only unknown groups reach the base class.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // ======================================================
    // Activity methods
    // ======================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate calls setContentView(), which sets audio_main, so the views found
        // below exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545380_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRestored = false;

        // Get the index of the selected label
        if (labelIndex == -1)
        {
            labelIndex = ChannelLabels.getLabelIndex(this);
        }

        if (savedInstanceState != null)
        {
            // trackInfoRestored is true when the info dialog was showing or a fetch was pending,
            // and it later forces a fresh playlist load.
            this.showingTrackInfo = trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRestored = trackInfoRestored || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The last status text is put back into the title view.
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the broadcast
        // from that work updates this page.
        boolean isManagerLoading = Audio545380_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545380_track_types, R.array.Audio545380_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // With track info restored, the saved playlist is loaded whatever its age (0);
                // otherwise only a file younger than 24 hours (24 * 3600 * 1000 = 86,400,000 ms)
                // is accepted.
                if (this.showingTrackInfo || trackInfoRestored)
                    loadPlaylistFile(0);
                else
                    loadPlaylistFile(24 * 3600 * 1000);
            }
            else
            {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio545380/playlist_986902_856181_545380";
                builder = builder.fromResources(this,
                        R.array.Audio545380_track_files,
                        R.array.Audio545380_track_titles,
                        R.array.Audio545380_track_descriptions,
                        R.array.Audio545380_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Built straight from the resource arrays, so the list can be shown at once
                // without the manager.
                refreshAdapter();
            }
        }
        else
        {
            // Find out whether the refresh action is needed
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545380_track_types, R.array.Audio545380_track_files);
                needRefresh = playlistExpandable;
            }

            // Was manager busy expanding playlist?
            if (Audio545380_PlaylistManager.isExpanding(this))
            {
                showProgressState();
            }
        }

        // Volume keys control the music/media volume for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        // The rotation recorded here is compared in onPause to tell a rotation from a real
        // departure.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play installs this page's playlist on the service and starts its current index,
                // or 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is on this playlist, rewind is sent to it; otherwise only the
                // local selection moves and the list is redrawn.
                if (isPlayingPlaylist())
                {
                    String action = audioService.getRewindAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Skip mirrors the previous button; locally it uses advance with a MANUAL reason,
                // so the repeat and shuffle rules of the playlist decide the next index.
                if (isPlayingPlaylist())
                {
                    String action = audioService.getSkipAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step is stored and announced by setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata tinfo)
    {
        // The task fields are cleared at once, outside the post, so a cancel arriving later finds
        // no task to cancel.
        activeTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            // The dialog work is posted to uiHandler because this method is called from the info
            // tasks' callbacks.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the progress dialog
                    removeDialog(3);
                    String title;
                    String description;
                    // TrackMetadata.empty() is compared by reference and marks the no-info result
                    // that error paths pass in.
                    if (tinfo != null && tinfo != TrackMetadata.empty())
                    {
                        // Got track info
                        String details;
                        String newLine = System.getProperty("line.separator");
                        String summary = tinfo.getSongTitle();
                        // A song title from the server is added after a blank line, for example
                        // item "Siren" and song "Live" give "Siren", a blank line, then "Live".
                        if (summary.length() > 0)
                            title = item.title + newLine + newLine + tinfo.getSongTitle();
                        else
                            title = item.title;
                        // serverStatus 0 means offline and any other value online. The listener
                        // counts and bitrate follow, one per line.
                        details = getString(tinfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(tinfo.currentListeners), Integer.valueOf(tinfo.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(tinfo.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(tinfo.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(tinfo.bitrate));
                        description = details;
                    }
                    else
                    {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top; only a restored dialog keeps its scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With the refresh item present the spinner is shown at once. Otherwise progressActive stays
     * true and onCreateOptionsMenu shows it once the item exists.
     */
    private void showProgressState()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressActive = refreshMenuItem == null;
    }

    void hideProgressState()
    {
        // Clearing progressActive also keeps a later menu rebuild from showing the spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Hands the current playlist to the manager's static holder before starting the SAVE request
     * for the playlist JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.action.SAVE", null, this, Audio545380_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545380_playlist.json");
        Audio545380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under "REPEAT_MODE", where
     * getRepeatMode reads it. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Category name reported for this page.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545380_activity_title);
    }

    // ---------------------------------------------
    // Start methods
    // ---------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard service so we can control it
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent soundboardServiceIntent = new Intent("com.lorvivex.whistlesoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            soundboardServiceIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);

            bindService(soundboardServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only if onStop cleared them, which avoids double registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    // ---------------------------------------------
    // Stop methods
    // ---------------------------------------------

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the page stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio545380_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stops a running cache sync so it cannot touch the adapter after the page is hidden.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when a bind was issued, whether from onStart or playTrack, and resets both
        // flags so onStart binds again.
        if (serviceStarting)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached views so they are looked up again next time
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped because the menu may be rebuilt before the page returns.
        hideProgressState();
    }

    // ---------------------------------------------
    // Destroy method
    // ---------------------------------------------

    @Override
    protected void onDestroy()
    {
        // Playback is stopped when the activity is really finishing; during a configuration change
        // it keeps playing.
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            // Not a configuration change, stop the playback
            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            startService(intent);
        }

        // A running info fetch is cancelled so its callback cannot act on a destroyed activity.
        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar with its icon. The refresh action stays only
        // when needRefresh is true, and a deferred spinner is shown as soon as its item exists.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (!needRefresh)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showProgressState();
        }

        // The base class adds nothing and returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave result false fall through to the base class, which also handles Up to
        // the parent page.
        boolean result = false;
        switch (item.getItemId())
        {
        // The shuffle entries are not consumed here, so they pass to the base class.
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
        case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists, and the mode is set without a
            // toast.
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        // While the service is active, the share text is its now-playing text (unless it equals
        // the no_track string) plus the uri for items with a subtitle. Otherwise the current
        // playlist item is described, and empty text falls back to the channel label.
        case R.id.share:
            {
                String shareText = "";

                // Add description of current track to the share intent
                if (this.audioService != null && audioService.isActive())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, text);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasSubtitle())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Describe the current playlist item
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            ChannelLabels.getLabel(this, labelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
        case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }
        if (!result)
        {
            boolean superMenuItemSelected = super.onOptionsItemSelected(item);
            result = result || superMenuItemSelected;
        }
        return result;
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshAdapter. -1, meaning no row
     * is fully visible, is stored as 0.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = 0;

            // Get the current scroll index of the list
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // Save the scroll position in the activity preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        // After returning to an expandable page, unfinished manager work is resumed from its
        // persisted status: EXPANDED means the result was not yet loaded here, and SAVED means the
        // file can be loaded if it is less than 24 hours old.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio545380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expanded but not saved
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Saved but not loaded, load if not older than 24 hours
                long expireAge = 24 * 3600 * 1000;
                loadPlaylistFile(expireAge);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Playback stops when the page is paused with the same rotation it was created in. A
        // changed rotation means the page is being recreated, so it keeps playing; for example,
        // created at ROTATION_0 and paused at ROTATION_90 does not stop.
        if (audioService != null && audioService.isPlaying())
        {
            // Stop the playback unless the display was rotated
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (this.rotation == rotation)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();

        // The framework calls onRetainNonConfigurationInstance between onStop and onDestroy, so
        // clearing the flag here lets that call set it for the destroy that follows a
        // configuration change.
        configChanging = false;
    }

    // Restore the saved state of an Activity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // A configuration change is in progress
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the state of the Activity to return to after a configuration change
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys here match the ones onCreate reads back. The info scroll position is taken live
        // from the dialog view only while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState); // save standard views
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Playback stops when the user leaves the page, for example with Home, unless the page is
        // being recreated.
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            // User left the activity, stop the playback
            String action = audioService.getStopAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 comes from requestWriteSettings. The result code is ignored and the
        // grant is checked directly.
        if (requestCode == 50)
        {
            // Returned from the write settings screen
            boolean hasPermission = canWriteSettings();
            if (hasPermission)
            {
                // Got permission, now set the ringtone
                if (pendingRequest != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequest, pendingTrackIndex);
            }
            else
            {
                // Permission denied, don't set anything, clear the request
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and an
        // empty grant array means the request was cancelled. The pending request is cleared
        // afterwards in every case, including unknown codes.
        switch (requestCode)
        {
        case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    // ======================================================
    // Dialogs
    // ======================================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress while it is being fetched; other
        // ids go to the base class.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // Create track info dialog
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not saved and restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3:
            {
                // Create progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                pd.setIndeterminate(true);

                // Handle cancel
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // no result dialog follows.
                        if (activeTask != null)
                        {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                pd.setOnCancelListener(listener);

                dialog = pd;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields. Each section's heading, divider line and
        // text are shown when its value is non-empty and hidden otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Show track info in a dialog
                if (showingTrackInfo && trackInfoView != null)
                {
                    String text;
                    TextView tv;

                    // Title
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    View heading;
                    View line;

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The scroll is posted so that it runs after the text has been
                                // laid out; scrolling earlier would have no height to scroll into.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
                // Get track info, will handle dialog cancel
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    if (pendingTrackItem.type.isLiveStream())
                    {
                        // Get online stream info from the stream server
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback()
                            {
                                @Override
                                public void onGotInfo(TrackMetadata result)
                                {
                                    // A result carrying badHtml records it, which isNewBadHtml
                                    // checks on the next request.
                                    if ((result != null ? result.badHtml : null) != null)
                                        lastBadHtml = result.badHtml;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(Exception ex)
                                {
                                    // Errors clear the task state and show the dialog with empty
                                    // info after closing the progress dialog.
                                    activeTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null)
                                    {
                                        uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Close the progress dialog
                                                removeDialog(3);
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            activeTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Don't ask the server again after an unexpected HTML response for this uri
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Get info from the local file or stream
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onGotInfo(TrackMetadata result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(Exception ex)
                            {
                                activeTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Close the progress dialog
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            activeTask = task;
                            try
                            {
                                String trackFilename = item.uri;
                                String uri = trackFilename;
                                // The asset path is the playlist folder, then "/", then the track
                                // file name, for example folder "F" and file "a.mp3" give
                                // "F/a.mp3". An empty folder leaves the file name alone.
                                String folder = (playlist != null ? playlist.folder : "Audio545380/playlist_986902_856181_545380");
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + trackFilename;
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // A missing asset goes down the same path as a task error: state
                                // cleared, progress closed and empty info shown.
                                e.printStackTrace();
                                activeTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Close the progress dialog
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            activeTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // simply removed.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Close the progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches the stored mode; OFF is the default.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base Up handler starts the first class name in this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is enabled only when the app theme's resource name contains "material".
        return activityHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Called by the base onCreate before this class looks up its views.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor)
    {
        // The base passes -1, so toolbarColor keeps its default.
        if (titleColor != -1)
            toolbarColor = titleColor;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base posts this after the first layout, so the banner is loaded into the same layout
        // a second time, after the one in onCreate.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
}
