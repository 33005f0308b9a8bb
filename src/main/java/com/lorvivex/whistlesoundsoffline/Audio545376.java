/*
 * Drives a soundboard screen that lists audio tracks in a RecyclerView and controls playback
 * through a bound audio service. The playlist is either built straight from resource arrays or,
 * when those arrays are expandable, loaded, expanded and saved by a playlist manager service whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Row taps, toolbar buttons and
 * context-menu choices play, pause, skip, share, download or set tracks as ringtone, notification
 * or alarm sounds. Setting a sound passes through write-settings and storage permission steps that
 * remember the pending request in two fields until a callback answers. A track-info dialog is
 * filled by background metadata or tag tasks, and its text survives recreation through the saved
 * instance state; services are bound and receivers registered in onStart and released in onStop.
 */
package com.lorvivex.whistlesoundsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
 * The activity listens to its own view clicks and to the adapter's row-click and row context-menu
 * callbacks, which is why refreshAdapter hands this activity to PlaylistAdapter for both listener
 * roles.
 */
public class Audio545376 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFlagTrue = true;

    /**
     * Index into ChannelLabels, resolved once in onCreate while it is still -1. Both share actions
     * fall back to the text of that label when nothing describes the track.
     */
    int labelIndex = -1;

    /**
     * Maximum age handed to the playlist manager when loading the saved playlist; 86,400,000 ms is
     * 24 hours.
     */
    private final static long PLAYLIST_MAX_AGE_MILLISECS = 86400000;

    /**
     * These three codes double as runtime-permission request codes, so onRequestPermissionsResult
     * can map the user's answer back to the sound type that was asked for.
     */
    private final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private final static int CONFIRM_WRITE_SETTINGS = 50;
    /**
     * A sound type and playlist position waiting for a permission answer; -1 means nothing is
     * pending. The paths that end a request, whether by grant, denial, cancel or direct success,
     * reset both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * material theme is enabled.
     */
    private static AndromoActivity.ThemeHelper parentChecker =
            new AndromoActivity.ThemeHelper();

    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Kept and reused by setRepeatMode so a new message replaces the text of the toast already on
     * screen instead of stacking another one.
     */
    private Toast toast = null;

    private int stationTextColor = -536870913;
    private int songTextColor = -536870913;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resource arrays are expandable, meaning the playlist comes from the
     * playlist manager rather than being built in onCreate. It is saved in the instance state and
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the bound service exist;
     * onServiceConnected and refreshAdapter clear it once they have served it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    /**
     * Options-menu item whose expanded action view shows refresh progress; null until
     * onCreateOptionsMenu finds it, and null again when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it once the item is found.
     */
    private boolean startProgressWhenReady;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while serviceStarted records that bindService
     * was called. onStart binds only when both are false, and onStop unbinds only when
     * serviceStarted is set, which keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * onServiceConnected or refreshAdapter, whichever first finds both a playlist and the service
     * available.
     */
    private int autoPlayTrack = -1;

    // Audio cache service
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheConnection;
    /**
     * Background pass that reconciles cache records with files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Options menu and context menu

    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which entries onCreateItemMenu adds and which context groups
     * onContextItemSelected acts on; shareMenuEnabled separately decides whether the toolbar Share
     * item is pinned or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by each run of currentTimeBlinker after it is applied, so the time label alternates
     * between visible and invisible.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created on the thread that builds the activity; task callbacks post through it so dialog
     * calls happen on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it to
     * decide whether to stop playback.
     */
    private int lastRotation = -1;

    /**
     * Builds share text for one item. With a title, any non-empty album, artist and year follow in
     * parentheses separated by commas: title Whistle, no album, artist Ref and year 2010 give
     * Whistle (Ref, 2010). An item with a subtitle gets its uri appended after a space. Without a
     * title the uri alone is used. The text is wrapped in the listening_to string only when
     * non-empty, so an empty return tells callers that nothing describes the item.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (item.hasSubtitle()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                itemDescription = title;
            } else if (item.uri != null && item.uri.length() > 0)
                itemDescription = item.uri;
        }

        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : itemDescription;
    }

    /**
     * Storage step of setting a sound, reached once write-settings is allowed. It records the
     * request, then checks external-storage write permission. If that is missing it either
     * explains why in a dialog or asks directly, using requestType as the request code so
     * onRequestPermissionsResult can finish the job; if granted, it maps requestType to a
     * RingtoneManager type and calls setRingtone at once.
     */
    private void setRingtoneWithPermission(int requestType, int position) {

        // Stored before any dialog appears, because the answer arrives later in a callback that
        // has only these fields to go on.
        pendingRingtoneType = requestType;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears when the user has denied the permission before. Its OK
            // button issues the same request, while Cancel, any other button or backing out drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType serves as the request code here; it
                                        // holds the same value as requestType because the field
                                        // was set at the start of the method.
                                        ActivityCompat.requestPermissions(Audio545376.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {

            // Request types 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
            // other value sets nothing, but the pending fields are still cleared.
            if (requestType == PERMISSION_REQUEST_SET_RINGTONE)
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);

            else if (requestType == PERMISSION_REQUEST_SET_NOTIFICATION_SOUND)
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

            else if (requestType == PERMISSION_REQUEST_SET_ALARM_SOUND)
                setRingtone(position, RingtoneManager.TYPE_ALARM);

            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it may have. No result is returned here: the outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the not-loaded case starts an
     * expansion instead.
     */
    private void loadPlaylistIfStale(long stalenessCutoff) {

        Intent loadIntent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.action.LOAD", null,
                this, Audio545376_PlaylistManager.class);

        loadIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545376_playlist.json");
        loadIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", stalenessCutoff);

        startService(loadIntent);
    }

    /**
     * Text shown by the track-info dialog. showTrackInfo or the tag listener fills these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
     * to start the fetch, and it is saved in the bundle so the fetch can begin again after
     * recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. It is written from the fetch
     * callback and read on the activity's thread, hence volatile; hasNewBadHtml compares against
     * it so a failed fetch is not repeated for the same uri.
     */
    volatile String lastBadHtml;

    /**
     * Shows the info dialog for a live stream, posting the work to handler so dialog calls run on
     * the activity's thread. With real metadata the title gains the current song after two line
     * separators, and a five-line server summary is built: online or offline from serverStatus
     * (non-zero means online), current and unique listeners, peak, maximum and bitrate. With null
     * or empty metadata only the item title appears. Album, artist and year are blanked so values
     * from an earlier track are not shown.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {

        // Clearing these first marks the fetch as finished, so a later cancel of the progress
        // dialog finds no task to cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog discards the managed progress dialog entirely, so the next
                    // showDialog for it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastDescription = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += nl + nl + metadata.getSongTitle();

                        shoutcastDescription += getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcastDescription += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
                        shoutcastDescription += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });

    }

    /**
     * Applies a repeat mode to the service, the loaded playlist and the shared preferences file.
     * getRepeatMode reads that preference first, so the stored value, not the playlist field,
     * decides the mode shown in menus and given to new playlists. commit writes synchronously. A
     * non-empty message appears in the reused toast; options-menu choices pass null and show
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences preferences =
                getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            if (message != null && message.length() > 0) {

                // The toast is created once with empty text and then given the message, so later
                // calls only change its text.
                if (toast == null)
                    toast = Toast.makeText(Audio545376.this, "",
                            Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); backing out of the dialog goes to the separate cancel
     * listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: after a null fetch for
     * stream X, lastBadHtml is X, so asking again for X returns false and the dialog opens with
     * empty metadata instead of fetching.
     */
    private boolean hasNewBadHtml(String uri) {

        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Last text put in the title view; saved in the bundle and shown again in onCreate.
     */
    private String statusText;

    /**
     * The view is looked up lazily and looked up again after onStop or playTrack null the field,
     * so the text lands in whichever view the current layout holds.
     */
    private void showTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Connection for the audio service bound in onStart and playTrack. On connect it reconciles
     * playlists: if the service already holds a non-empty playlist that isSamePlaylist with ours,
     * the activity adopts the service's instance so both share one current index and the adapter
     * shows it; if the service holds none or an empty one, ours is handed over. A different
     * non-empty service playlist is left alone. Then any pending autoplay request is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // If there is a loaded playlist and it is not the current playlist, update it
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = Service.START_STICKY;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = Service.START_STICKY;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over autoPlayFirst; both requests
                // are cleared once used so refreshAdapter does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service connection. The context-menu download, delete and progress actions
     * call audioCacheService directly when it is set and otherwise send intents to
     * AudioCacheService.
     */
    private boolean cacheConnected;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the cache service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheConnected = true;

            // Use a separate shared preference file and database for this app's downloaded files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMerge("Audio545376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            // cacheConnection is dropped on disconnect, while audioCacheService keeps its last
            // reference.
            cacheConnection = null;
        }
    };

    /**
     * Each run applies currentTimeVisible and then flips it, so successive runs alternate the time
     * label between visible and invisible; runs do nothing before the label has been found.
     */
    private Blinker currentTimeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * on the seek bar every 1000 ms for as long as the service reports playing, so the loop ends
     * by itself when playback stops. A position of -1 shows 0:00. Nothing happens until both the
     * service and the seek bar exist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet,
     * startProgressWhenReady is set instead, and onCreateOptionsMenu calls back here once
     * refreshMenuItem exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears startProgressWhenReady, so a menu built later will not start the spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Saves the playlist to the JSON file through the playlist manager. The playlist itself is not
     * put in the intent; it is placed in the manager's static current-playlist slot before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.action.SAVE", null,
                this, Audio545376_PlaylistManager.class);

        saveIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545376_playlist.json");

        Audio545376_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service while keeping its playback place.
     * When the service's playlist differs from the activity's (sameAs) but is the same list
     * (isSamePlaylist) as the new one, the service's current index carries over. If it differs and
     * is not the same list, the method returns and leaves the service's playlist in place. The
     * start position is copied whenever the service had a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // If the carried index no longer points at the item the service is playing,
                    // that item is searched in the new list by item, then by uri. Example: the old
                    // list's index is 3 but the service now plays an item found at 5 in the new
                    // list, so 5 becomes current. When no valid index results, the new list keeps
                    // its own current index.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.startPosition = audioService.getStartPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = Service.START_STICKY;
        }
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {

            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row context menu. Each entry uses its action as group id (1 ringtone, 2
     * notification sound, 3 alarm, 4 share) and the playlist index as item id, which is how
     * onContextItemSelected recovers both. The ringtone entry additionally needs a device with
     * phone capability.
     */
    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled) {
                if (isPhoneCapable())
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Activity title string used as the analytics label.
     */
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio545376_activity_title);
    }

    protected String getActivityTypeForAnalytics() {

        return "Soundboard";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities come from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity counts as reachable only when the shared checker reports the material
     * theme enabled.
     */
    protected boolean isParentReachable() {

        return parentChecker.isThemeEnabled(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a request
     * is pending, the storage-permission step runs next; if not granted, the pending request is
     * dropped. Other request codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CONFIRM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Transport controls. Play starts the service at the playlist's current index, or 0 without a
     * playlist. Previous and next go to the service only while it is playing this playlist;
     * otherwise they just move the playlist's cursor and redraw the rows, so the next Play starts
     * from there. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces the service's playlist with this one even when the service
                    // held another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = Service.START_STICKY;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null for the rewind
                // and skip intents.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(Audio545376.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(Audio545376.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = newMode == Playlist.ShuffleMode.SHUFFLE ?
                        getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // The mode read from preferences decides the next one; an unexpected mode returns
                // without any change.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.RepeatMode newMode = null;
                String message = null;

                switch(mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(newMode, message);
            }
        }
    }

    boolean showingTrackInfo;
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;

    /**
     * Handles row context-menu choices: the item id is the playlist index and the group id the
     * action. Groups 1 to 3 check write-settings permission first; with it the storage step
     * starts, without it the user is asked to open the system screen with the request remembered.
     * A group whose conditions fail breaks out of the switch and still returns true; only unknown
     * groups and an id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {

                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                        return true;
                    }
                    break;

                case 4:
                    // Share text comes from describeItem, falling back to the channel label. A
                    // missing playlist or item shows an error toast and shares nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String itemDescription = "";
                        int errorMessage = R.string.error_could_not_get_selected_item;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                errorMessage = 0;

                                itemDescription = describeItem(audioItem);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to,
                                            ChannelLabels.getLabel(this, labelIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            }
                        } else
                            errorMessage = R.string.error_no_playlist;

                        if (errorMessage != 0)
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Opens the progress dialog; onPrepareDialog then starts the fetch for
                // gettingTrackInfoItem, so the field must be set before showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download, then play. Only downloadable items that are not live streams qualify.
                // A play intent for the track, carrying the playlist id, manager prefix, title and
                // a pending intent that reloads the saved playlist, is wrapped in a PendingIntent
                // that goes to the cache service with the download request.
                case 11:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents whose intents differ only in extras would otherwise
                            // resolve to the same one and share its extras.
                            int intentId = IdGenerator.next();

                            Intent downloadIntent;
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            // Set up an intent to play the file once it is downloaded
                            Intent playIntent = new Intent("com.lorvivex.whistlesoundsoffline.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);

                            if (playlistCopy != null)
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_ID",
                                        playlistCopy.id);

                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545376_PlaylistManager.getPrefix());

                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TITLE", title);
                            }

                            // Package that into a pending intent to add in the main intent
                            Intent loadIntent = Audio545376_PlaylistManager.createLoadIntent(this,
                                    "Audio545376_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            // Package that into a pending intent to play the file
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    intentId, playIntent, 0);

                            if (pendingIntent != null) {

                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carrying the same pending intent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Download without autoplay, with the same eligibility rule as the
                // download-and-play group.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice changes nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both play groups play the chosen index.
                case 14:
                case 15:
                    // Play the file by index
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = Service.START_STICKY;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = Service.START_STICKY;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                    break;

                // Restart from the beginning. For the current track of the service's list,
                // playback is reset and the saved progress set to 0; for any other row only the
                // saved progress is zeroed, which needs the cache service. Rows are redrawn so
                // progress displays update.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = Service.START_STICKY;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.uri);
                            else {
                                Intent deleteIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the track-info and refresh state from the bundle, and obtains a
     * playlist. When the manager is already loading or expanding, the activity waits for its
     * broadcast. Otherwise an expandable playlist is requested from the manager, and a plain one
     * is built at once from the four resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545376_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelIndex == -1)
            labelIndex = ChannelLabels.getLabelIndex(this);

        boolean restoringTrackInfo = false;

        // The keys read here mirror those written in onSaveInstanceState, so names in both places
        // must stay in step.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as restoring the dialog.
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the playlist manager is not handling a playlist, create one from the resource arrays
        if (!Audio545376_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545376_track_types,
                    R.array.Audio545376_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: after recreation with the info dialog open the cutoff is 0; on a normal
                // launch it is 86,400,000.
                long stalenessCutoff = showingTrackInfo || restoringTrackInfo ?
                        0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylistIfStale(stalenessCutoff);
            } else {
                // Non-expandable arrays give a playlist built straight from the files, titles,
                // descriptions and types arrays under the fixed asset folder, carrying the current
                // repeat and shuffle modes and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio545376/playlist_986902_856181_545376";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio545376_track_files,
                        R.array.Audio545376_track_titles,
                        R.array.Audio545376_track_descriptions,
                        R.array.Audio545376_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // refreshAdapter shows the new playlist and serves any pending autoplay if the
                // service is already bound.
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545376_track_types,
                        R.array.Audio545376_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio545376_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is the reference onPause compares against.
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Builds managed dialogs on their first showDialog. The info dialog keeps its inflated view in
     * trackInfoView, which onPrepareDialog fills on each show; OK or cancel clears
     * showingTrackInfo so it is not saved as open. The progress dialog's cancel stops the running
     * task and removes the dialog so the next request builds a new one.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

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

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the task already finished, trackInfoTask is null and the cancel
                        // leaves the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * True when the refresh item belongs in the options menu; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Pins the Share item with its icon when shareMenuEnabled is set and removes it otherwise,
     * then keeps or removes the refresh item according to needRefreshAction, starting the spinner
     * if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Toolbar: Make the Share menu item always show
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Show share icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when refresh is offered, so showRefreshAction and
        // hideRefreshAction have no item to act on otherwise.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Unless the instance is being retained across a configuration change, playing audio is
     * stopped by sending the stop action. Any info fetch is cancelled and the service reference
     * dropped before the superclass runs.
     */
    @Override
    protected void onDestroy() {

        if (audioService != null) {
            if (retainingInstance == false && audioService.isPlaying()) {
                // If we're not retaining the instance and it's playing, stop it

                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist is loaded, and they show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text while it is active, skipping the no_track
            // placeholder, and appends the uri of a current item with a subtitle; otherwise it
            // describes the playlist's current item. Example: with empty now-playing text and a
            // subtitled item, the share text is the bare uri without the listening_to wrapper.
            case R.id.share: {
                String itemDescription = "";

                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        itemDescription = getString(R.string.listening_to, track);
                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.hasSubtitle()) {
                        if (itemDescription.length() > 0)
                            itemDescription += " ";
                        itemDescription += streamingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemDescription = describeItem(playlist.getCurrentItem());
                }

                // When nothing describes the track, the channel label for labelIndex is
                // shared instead.
                if (itemDescription.length() == 0)
                    itemDescription = getString(R.string.listening_to, ChannelLabels.getLabel(this,
                            labelIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        } else
            return true;
    }

    /**
     * Stops playing audio when the display rotation equals the one recorded in onCreate, and lets
     * it play on when the rotation differs. The list position is saved, and retainingInstance is
     * reset so only a retain that follows this pause counts for onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null)
            if (audioService.isPlaying()) {

                Display display =
                        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int newRotation = display.getRotation();
                    if (newRotation == lastRotation) {

                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
            }

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it copies the cached text
     * into the views, hiding a section's heading, divider and text when its value is empty. For
     * the progress dialog it starts the fetch for gettingTrackInfoItem, or removes the dialog when
     * there is no item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Text is applied only when showingTrackInfo is set and the inflated view exists.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through a post, so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {

                // Live streams get server metadata through MetadataFetchTask, except when the
                // previous fetch for this uri returned null, in which case the dialog opens at
                // once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {

                        gettingTrackInfoItem = item;

                        TrackInfoCallback listener =
                                new TrackInfoCallback() {

                                    @Override
                                    public void onGotInfo(final TrackMetadata metadata) {

                                        trackInfoTask = null;

                                        // lastBadHtml changes only while the service is bound:
                                        // null metadata marks the uri as failed, non-empty
                                        // metadata clears the mark, and the empty value leaves it
                                        // as it was.
                                        if (audioService != null)
                                            if (metadata == null)
                                                lastBadHtml = item.uri;
                                            else if (metadata != TrackMetadata.empty())
                                                lastBadHtml = null;

                                        showTrackInfo(item, metadata);
                                    }

                                };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, TrackMetadata.empty());
                    return;
                } else {
                    gettingTrackInfoItem = item;

                    // For files, album, artist and year come from the asset or the stream; with no
                    // tags the dialog still opens with just title and description.
                    final TrackInfoListener tagListener =
                            new TrackInfoListener() {

                                @Override
                                public void onTrackInfo(final AudioTags tags) {

                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    // When no tags come back, the dialog shows just the item's
                                    // title and description.
                                    if (tags != null) {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";

                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    } else {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = trackInfoArtist = trackInfoYear =
                                                trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }

                                }
                            };

                    // Assets are opened from the playlist's folder, falling back to the fixed
                    // folder when there is no playlist; an empty folder means the uri is used as
                    // the path itself. Example: folder F and uri a.mp3 open F/a.mp3.
                    if (item.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(tagListener);
                        trackInfoTask = infoTask;

                        try {

                            String audioFolder = (playlist != null ? playlist.folder : "Audio545376/playlist_986902_856181_545376");
                            String filePath = item.uri;

                            // If we have a audioFolder defined in the playlist, use that
                            // Otherwise, just use the path directly
                            if (audioFolder != null && !"".equals(audioFolder))
                                filePath = audioFolder + "/" + filePath;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException exception) {
                            // An asset that cannot be opened skips the task and shows title and
                            // description through the handler instead.
                            exception.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Track doesn't have any metadata
                                        // Just show the title and description

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = trackInfoArtist = trackInfoYear =
                                                trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                        }
                    } else {
                        final StreamInfoTask infoTask = new StreamInfoTask(tagListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode; OFF and any unlisted
     * value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem option;

        option = menu.findItem(R.id.repeat_mode);
        if (option != null) {
            SubMenu repeatModeMenu = option.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }
                option = repeatModeMenu.findItem(optionId);
                if (option != null)
                    option.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. A grant for codes 1 to 3 sets the sound for
     * pendingItemPosition with the matching RingtoneManager type; a denial or an empty result
     * array, which means the request was interrupted, sets nothing. The pending fields are cleared
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * For a manager-backed playlist, resets ads and brings the playlist up to date: EXPANDED
     * status starts a fresh expansion, SAVED status reloads it if older than 24 hours, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio545376_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change after onStop and before onDestroy, so the flag set here
     * keeps onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. TrackInfoScrollY is captured from the live dialog view
     * and written only while the dialog is showing; onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written only during a fetch; its presence on restore makes onCreate treat the dialog as
        // being restored.
        if (gettingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the audio service, and registers three local
     * receivers for service state, ringtone results and playlist-manager results. Each receiver is
     * created only when its field is null, and onStop unregisters and nulls it, so each is
     * registered at most once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;

            Intent startIntent = new Intent("com.lorvivex.whistlesoundsoffline.soundboard.action.START", null,
                    this, SoundboardService.class);
            startIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
            // Binding with BIND_AUTO_CREATE creates the service if needed and keeps it alive while
            // bound; binding alone does not deliver the START action as a start command.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Create the filter
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Create the filter
            IntentFilter filter = new IntentFilter(
                    "com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache pass, unbinds, unregisters the receivers, forgets views that are looked up again
     * later, and hides the refresh spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable)
            if (Audio545376_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A title colour of -1 leaves the previous toolbar colour in place.
     */
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        if (titleColor != -1)
            toolbarColor = titleColor;
    }

    /**
     * Runs when the user leaves the activity by choice, such as pressing Home; playing audio is
     * stopped unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {

        if (audioService != null) {
            if (retainingInstance == false && audioService.isPlaying()) {
                // If we're not retaining the instance and it's playing, stop it

                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the service holds a list that isSamePlaylist with ours; used to route previous and
     * next and to filter service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions allow it without asking.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        else
            hasPermission = true;

        return hasPermission;
    }

    /**
     * A phone type of NONE means the device cannot take a ringtone; when no TelephonyManager is
     * available the device is assumed to be a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            isPhone = true;

        return isPhone;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device is a phone, showing a toast
     * for the first failure. When all pass, it hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Names used in the error toasts; any type other than alarm, ringtone or notification throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Remembers the request, then asks to open the system write-settings screen for this package;
     * the result comes back to onActivityResult with CONFIRM_WRITE_SETTINGS. Declining or
     * cancelling the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemPosition = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorvivex.whistlesoundsoffline"));
                                startActivityForResult(intent, CONFIRM_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Sets the playlist's current index first, then fetches the item through the adapter, which
     * must already be set on the list. Without an item or a bound service nothing is sent.
     * Otherwise the service gets this playlist and a play intent for the index, and if the binding
     * is gone the same intent is used to bind again.
     */
    private void playTrack(int index) {

        // Advance the playlist to the selected item
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = Service.START_STICKY;
            audioService.setAutoPlay(false);

            // Start the service
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Look the title view up again on next use
            trackTitleView = null;

            if (serviceBound == false) {
                serviceStarted = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences under listIndex,
     * or 0 when no row is fully visible; refreshAdapter scrolls back to it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored REPEAT_MODE preference wins, defaulting to OFF when absent; the playlist and then
     * the service are consulted only when no preferences object came back. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity",
                        MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Starts from SEQUENTIAL, which is the mode that the playlists built in onCreate,
     * expandPlaylist and the manager receiver are given.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Produces soundboard_event, the lower-cased activity type followed by _event.
     */
    static String getAnalyticsEventName() {

        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. A playlist
     * built with folder, source, modes and owner class is placed in the manager's current-playlist
     * slot before the intent is sent, the four array ids go in the intent, and the manager is told
     * to save afterwards. The spinner shows until PLAYLIST_EXPANDED or an expanding error reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545376_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio545376/playlist_986902_856181_545376";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio545376_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545376_track_files);
        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545376_track_titles);
        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545376_track_descriptions);
        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545376_track_types);

        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545376_playlist.json");
        expandIntent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping the
     * playlist in, then scrolls to the saved listIndex. With a bound service it serves a pending
     * autoplay: the track plays when the service is stopped, or when it is paused on a different
     * playlist; && binds tighter than ||, so a stopped service always qualifies. Example:
     * autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the request is
     * cleared.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio545376));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // If we have a playlist, the service is bound, and a track was
        // requested to be autoplayed, do that now
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylistIsCurrentlyPlaying)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns without touching autoPlayFirst.
                if (!autoPlayFirst)
                    return;

                boolean thisPlaylistIsCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylistIsCurrentlyPlaying)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reacts to local broadcasts from the audio service, but only while the service holds this
     * playlist, so events for another list leave this screen alone. State changes redraw the rows,
     * position changes move the seek bar and time label, and errors replace the title text with
     * the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, reapply the repeat and shuffle modes read before the swap, sync the
     * service and redraw; LOADED also saves the list back. The service is handed the new list when
     * it had none or held the same list. NOT_LOADED starts an expansion, and an expanding error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean play = false;
            String action = intent.getAction();

            if ("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // play is decided before playlist is replaced, so the service's list is compared
                // with the old one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)))
                    play = true;

                // Save the repeat and shuffle modes from the previous version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist loaded by the playlist manager
                Playlist loadedPlaylist = Audio545376_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Service.START_STICKY;
                    }
                }

            } else if ("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)))
                    play = true;

                // Save the repeat and shuffle modes from the previous version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist expanded by the playlist manager
                Playlist expandedPlaylist = Audio545376_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Service.START_STICKY;
                    }
                }

                hideRefreshAction();

            } else if ("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status= PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records of each playlist item in line with the files
     * on disk and the service's state. It reads all state through the activity field, which must
     * be set before execute, and stops early when cancelled. The result says whether anything
     * changed, and onPostExecute redraws the rows if so.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio545376 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // When external storage is not ready no file counts as present, so every cached
                // entry is unflagged and every downloaded one is reset to NONE.
                boolean wantCache = NetworkState.isExternalStorageReady();
                // Queued downloads are started only while a connection is reported.
                boolean wantWifiCache = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, nowPlayingItem is the empty item, so no
                    // row matches as the current track.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(nowPlayingItem);
                            boolean modifiedCacheInfo = false;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone loses its cached flag.
                                if (cacheItem.cached) {

                                    boolean fileExists = false;

                                    if (wantCache)
                                        fileExists = activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists == false) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modifiedCacheInfo = true;
                                    }

                                } else if (cacheItem.status == CacheItem.
                                        CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached when its file exists;
                                    // otherwise its status goes back to NONE. Either way the
                                    // record changed.
                                    boolean fileExists = false;

                                    if (wantCache)
                                        fileExists = activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);

                                    modifiedCacheInfo = true;
                                }

                                // The status comes from cacheItem as fetched before the updates
                                // above.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (wantWifiCache && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {

                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.STOPPED);

                                        modifiedCacheInfo = true;
                                    }
                                }

                                if (modifiedCacheInfo)
                                    modified = true;
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingThisPlaylist && currentTrack) {
                                CacheItem.CacheItemStatus newStatus = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;

                                if (newStatus != null) {
                                    activity.audioCacheService.setItemStatus(uri, newStatus);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (wantCache)
                                        fileExists = activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists == false) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }

                                } else if (cacheItem.status == CacheItem.
                                        CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (wantCache)
                                        fileExists = activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.
                                                        getCachePath(cacheItem.fileName)).exists();

                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so it can pass through the raw AsyncTask result type to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean modified = (Boolean)o;

            // A cancelled pass never redraws, even if it changed records before it stopped.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
