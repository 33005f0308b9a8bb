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

import com.lorvivex.whistlesoundsoffline.CacheItem.CacheItemStatus;
import com.lorvivex.whistlesoundsoffline.Playlist.AdvanceReason;
import com.lorvivex.whistlesoundsoffline.Playlist.PlaylistBuilder;
import com.lorvivex.whistlesoundsoffline.Playlist.PlaylistSource;
import com.lorvivex.whistlesoundsoffline.Playlist.RepeatMode;
import com.lorvivex.whistlesoundsoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own item click listener and context menu listener for PlaylistAdapter, so
 * taps and long presses on rows come back here. It is also the click listener for the transport
 * buttons, which onClick tells apart by view id.
 */
public class Audio545386 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the label has not been looked up yet; onCreate fills it from ChannelLabels. Both
     * share paths use it to build fallback text when no track gives any.
     */
    int labelIndex = -1;

    /**
     * Set when playlistConnection connects and cleared in onDestroy. Binding is asynchronous, so
     * the UI can act before the service is connected, which is why almost every use is guarded by
     * a null check.
     */
    private AudioService audioService;

    /**
     * The playlist shown in the list. It is replaced wholesale by the manager's loaded or expanded
     * list, or by the service's copy when both are the same playlist, so code should read the
     * field again rather than hold an older reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;


    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set, and the value is carried across recreation in the saved state.
     */
    private boolean needRefresh;
    /**
     * Set by showRefreshing when the refresh item does not exist yet, so onCreateOptionsMenu can
     * start the progress view once it finds the item. It is cleared by hideRefreshing and saved in
     * the instance state.
     */
    private boolean progressWhenReady; // flag for refresh action progress

    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Updated by onToolbarSwatchReady, except when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Whether the track resources need the playlist manager to expand them. It chooses between
     * asking the manager and building locally in onCreate, gates saving in onStop and drives
     * reloading in onRestart.
     */
    private boolean playlistExpandable;


    // TRACK_INFO
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been created at least once.
     */
    private View trackInfoView;
    /**
     * Compared against a stream URI by isNewHtml. It is volatile and is saved and restored with
     * the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo fields hold the text dialog 2 shows. onTrackInfoReady fills them,
     * onPrepareDialog copies them into the views and hides any section whose value is null or
     * empty, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog, and it is reset to 0 for
     * each new result.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null means a fetch is in flight. onCreate treats a
     * restored value as pending and then passes a maximum age of 0 to loadPlaylist.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; onTrackInfoReady clears it when results arrive.
     */
    TrackInfoTask infoTask;
    // end TRACK_INFO


    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered: onStart registers it only when the field is null, and
     * onStop unregisters it and sets the field to null, so a second onStart cannot register it
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Handles local broadcasts from the audio service. Every broadcast is dropped unless the
     * service holds this screen's playlist, so events about another screen's list do not touch
     * these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingPlaylist()) {
                return;
            }
            // A state change can alter the status shown on any row, so the whole adapter is
            // redrawn rather than a single item.
            if("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, and onStop sets it to null.
                // SEEK_POSITION feeds both the seek bar and the formatted time, so both show the
                // same value.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvivex.whistlesoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // The time label is looked up on first use and then kept in currentTimeView.
                    if(currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            }
            else if("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if("com.lorvivex.whistlesoundsoffline.broadcast.ERROR".equals(action)) {
                // A message, when present, replaces the track title. Because setTrackTitle also
                // stores it in statusText, it is saved with the instance state and shown again
                // after recreation.
                String errorMessage = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }
    /**
     * Held so onStop can unregister it; it is non-null only between the registration in onStart
     * and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles replies from Audio545386_PlaylistManager, the service that loadPlaylist,
     * expandPlaylist and savePlaylist start. The playlist itself is taken from the manager's
     * static getCurrentPlaylist rather than from the intent, so each broadcast only signals which
     * step finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced. The service should take the new
                // list only if it has none, or if it holds the list this screen showed until now,
                // and that comparison needs the old playlist.
                boolean shouldSetOnService = (audioService != null ? (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(Audio545386.this.playlist))) : false);
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so the modes stored with the file do not replace the current ones.
                RepeatMode repeatMode = Audio545386.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio545386.this.getShuffleMode();
                Playlist loaded = Audio545386_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio545386.this.playlist = loaded;
                    Audio545386.this.playlist.repeatMode = (repeatMode);
                    Audio545386.this.playlist.shuffleMode = (shuffleMode);
                    // updateServicePlaylist carries the service's current track and start position
                    // over to the new list when the service was on the same playlist.
                    updateServicePlaylist(Audio545386.this.playlist);

                    // Tell the adapter about the new playlist

                    Audio545386.this.refreshAdapter();

                    // The loaded list is written back at once; savePlaylist publishes it through
                    // setCurrentPlaylist again before starting the SAVE action.
                    savePlaylist();

                    // shouldSetOnService is false when audioService was null at the start of
                    // onReceive, so the service is not touched in that case.
                    if(shouldSetOnService) {
                        audioService.setPlaylist(Audio545386.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored, the track resources are expanded from scratch; the manager
                // then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // set the playlist and update adapter
                boolean shouldSetOnService = (audioService != null ? (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(Audio545386.this.playlist))) : false);
                RepeatMode repeatMode = Audio545386.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio545386.this.getShuffleMode();
                Playlist expanded = Audio545386_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio545386.this.playlist = expanded;
                    Audio545386.this.playlist.repeatMode = (repeatMode);
                    Audio545386.this.playlist.shuffleMode = (shuffleMode);
                    updateServicePlaylist(Audio545386.this.playlist);

                    // Tell the adapter about the new playlist

                    Audio545386.this.refreshAdapter();

                    if(shouldSetOnService) {
                        audioService.setPlaylist(Audio545386.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh progress that expandPlaylist started is ended here, whether or not a
                // playlist came back.
                hideRefreshing();
            }
            else if("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name. valueOf throws IllegalArgumentException
                // for any other string, so the sender must use one of the enum's names.
                String status = intent.getStringExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expanding error stops the progress, as only expanding starts it;
                    // load and save errors leave the screen as it is.
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Created while the activity is constructed on the main thread, so Runnables that task
     * callbacks post to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Bound in onStart to SoundboardService and unbound in onStop. The binder's serviceRef is cast
     * to AudioService, so the bound service must be one.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playlistServiceBound = true;

            // Existing playlist?
            if(playlist != null && audioService != null) {
                // If the service already holds this same playlist with at least one track, its
                // copy is adopted so the current track shown matches what it plays; otherwise this
                // screen's list is handed to the service.
                Playlist currentPlaylist = (audioService.getPlaylist());
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Use the service's version if it is the same playlist
                    if(playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = (currentPlaylist);
                        audioService.playerType = 1;
                        // Auto-play is switched off so that binding does not start playback by
                        // itself; playback starts only through playTrack below.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // Missing or empty playlist: use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra and takes
                // precedence over autoPlayFirst. It is reset to -1 after use, so a later reconnect
                // does not play it again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            playlistServiceBound = false;
        }
    };
    /**
     * While audioCacheService is connected, the context menu calls the cache service directly;
     * while it is null, the menu falls back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The current file is set before requestMerge is called with this screen's own cache
            // file name.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestMerge("Audio545386_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    private boolean cacheServiceBound;
    private boolean playlistServiceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop after unbindService. onStop unbinds
     * only when it is set, and onStart does not bind again while it is set.
     */
    private boolean bindRequested = false;

    /**
     * Found in onCreate. refreshAdapter installs a PlaylistAdapter on it, and playTrack and
     * onServiceConnected cast the adapter back to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, saved and restored so an error message stays visible
     * after recreation.
     */
    private String statusText;
    private boolean autoPlayFirst;
    /**
     * -1 means no track was requested. Both auto-play fields are used by whichever of
     * refreshAdapter and onServiceConnected first runs with a playlist and a connected service.
     */
    private int autoPlayTrack = -1;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    private static boolean isFirstRun = true;

    /**
     * Set by cacheConnection. CacheUpdateTask also reads it from its worker thread through its
     * activity field.
     */
    private AudioCacheService audioCacheService;



    /**
     * The list row waiting on a permission or settings result, paired with requestCode. Both
     * return to -1 when the request ends: on completion, refusal, cancel, or when write-settings
     * access is still missing.
     */
    private int pendingItemPosition = -1;
    /**
     * The allow flags decide both which entries onCreateItemMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Cached title view. playTrack and onStop set it to null, so setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so quick taps on the repeat indicator replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Holds the visibility the blinker applies on its next run; it starts false, so the first run
     * hides the time label.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared at the end of onPause.
     * onUserLeaveHint and onDestroy skip stopping playback while it is true.
     */
    private boolean retainingInstance; // for configuration change (eg. rotation)
    /**
     * Display rotation when the activity was created; onPause compares against it to tell a
     * rotation from a real pause.
     */
    private int initialRotation = -1; // for rotation changes

    /**
     * Static and shared by every instance; here it only answers whether the material theme is
     * enabled.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Up navigation to the parent is offered only while the material theme is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeEnabled(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545386_activity_title);
    }
    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
 
    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int index) {
        // The track index is stored as every entry's item id and the action as its group id (1
        // ringtone, 2 notification sound, 3 alarm, 4 share); onContextItemSelected decodes the
        // choice from these two ids.
        if(playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if(item != null) {
            contextMenu.setHeaderTitle(item.title);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs the device to count as a phone, as decided by isCellular.
        if(ringtoneAllowed && isCellular()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores it under REPEAT_MODE in the
     * SoundBoardActivity preferences file, which getRepeatMode reads first. A null or empty
     * message shows no toast, so the options-menu choices are silent while the indicator button
     * announces each mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            if(message != null && message.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The stored preference comes first and defaults to OFF when absent. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name, so the value should
     * come only from setRepeatMode. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.lorvivex.whistlesoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if(audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }
    /**
     * True when the service is connected and isSamePlaylist accepts its list. The receivers and
     * the prev and next buttons use it to decide between commanding the service and moving the
     * local cursor.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Hands a newly loaded list to the service while keeping playback in place. When the service's
     * list is the same playlist, but does not pass sameAs against this screen's list, the
     * service's current item is looked up in the new list, first by item and then by URI, and made
     * current there. The service's start position is copied whenever it held any list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list passes sameAs against this.playlist, the index search is
                // skipped and only the start position is copied.
                if(!oldPlaylist.sameAs(playlist)) {
                    // A different playlist in the service is left alone: returning here skips
                    // setPlaylist, so the service keeps its own list.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old list's own index is used only if it points at the item the service
                    // is actually on. Example: the old list's index is 2 but the service is on the
                    // item at 5; the index is discarded and the item is searched for in the new
                    // list.
                    if(trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the service's current track in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if(trackIndex == -1) {
                                // Try by url
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // Set the current track
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        // A trackIndex of -1, or any index isValidIndex rejects, leaves the new
                        // list's current index as it was.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.startPosition = audioService.getStartPosition();
            }

            // Tell the audio service we have a new playlist
            audioService.setPlaylist(newPlaylist);
            // playerType 1 is written wherever this screen hands a playlist to the service, and
            // the same value goes into the PLAYER_TYPE extras.
            audioService.playerType = 1;
        }
    }
    /**
     * From API 23 (M), changing system sounds needs WRITE_SETTINGS granted by the user on a
     * settings screen; on older versions the manifest declaration is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null
     * TelephonyManager also counts as a phone, which keeps the ringtone entry available.
     */
    private boolean isCellular() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists the item is null, so the request is remembered in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshing() {
        boolean pending = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }
    /**
     * Also drops any deferred request, so a menu created afterwards does not start the progress
     * view.
     */
    void hideRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds an empty playlist with the folder, modes and owner class, publishes it through the
     * manager's static setCurrentPlaylist, and only then starts the EXPAND action with the ids of
     * the four track arrays. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.action.EXPAND",
            null, 
            getApplicationContext(), 
            Audio545386_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = ("Audio545386/playlist_986902_856181_545386"); 
        builder.source = (PlaylistSource.MANUAL);
        builder.shuffleMode = (getShuffleMode());
        builder.repeatMode = (getRepeatMode());

        // build a new playlist
        builder.ownerClassName = (getClass().getName());

        Playlist newPlaylist = builder.build();
        Audio545386_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // pass in intent parameters
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545386_track_files);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545386_track_titles);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545386_track_descriptions);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545386_track_types);

        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545386_playlist.json");
        // The same file name is given to loadPlaylist and savePlaylist, so all three actions work
        // on one stored playlist file.
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress starts after the request is sent; if the menu is not ready yet, showRefreshing
        // defers it.
        showRefreshing();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is set only on a phone; each failure shows a
     * toast and stops. The work itself is done by SetRingtoneService, which gets the item, the
     * playlist's folder and the RingtoneManager type.
     */
    private void setAsSound(int pos, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(pos)) {
                    audioItem = (playlist.getItem(pos));
                }
                if(audioItem != null) {
                    boolean isStream = audioItem.type.isLiveStream();
                    if(isStream) {
                        // show error: cannot use a stream as a ringtone/notification sound/alarm
                        String soundTypeLabel = getSoundTypeLabel(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone needs a device with telephony
                    if(!isCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // soundType is a RingtoneManager type here, not one of the 1 to 3 request
                    // codes; the callers translate between them.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // show error
            String soundTypeLabel = getSoundTypeLabel(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Moves the local playlist's current index to the position, then asks the service to play it
     * through TRACK_INDEX. Nothing is sent when the adapter has no item there or the service is
     * not connected, although the local index has already moved.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio545386.this, audioService.getClass());
            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // don't show stale info
            trackTitleView = null;
            // The play intent is reused to bind when onServiceDisconnected cleared the flag;
            // bindRequested is set so onStop unbinds it.
            if(!playlistServiceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three constants handled here.
     */
    private String getSoundTypeLabel(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it. When no row is
     * fully visible, as with an empty list or a row taller than the screen, NO_POSITION is
     * replaced by 0.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences opens a file private to this activity class, unlike the named file
            // used for the repeat mode.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to
     * expandPlaylist) or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.action.LOAD",
            null, 
            this, 
            Audio545386_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545386_playlist.json");
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving soundboard_event.
     */
    static String getEventName() {
        return new StringBuilder()
            .append("Soundboard".toLowerCase())
            .append("_event")
            .toString();
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * scrolls to the saved row and runs any pending auto-play. Auto-play needs both a playlist and
     * a connected service; if either is missing, both flags stay set for onServiceConnected.
     */
    void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545386));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending track plays only if the service is stopped, or paused on another
                // playlist; a service that is playing, or paused on this same list, is left alone.
                // autoPlayTrack is cleared either way.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } 
            else if(autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayFirst is cleared even when nothing was played, so the first-track request is
            // tried at most once here.
            autoPlayFirst = false;
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so
     * onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The storage step of the sound-setting chain. soundType is a request code (1 ringtone, 2
     * notification, 3 alarm), kept in requestCode with the row in pendingItemPosition so
     * onRequestPermissionsResult can finish the job later. If the permission is already granted,
     * setAsSound runs at once and both fields are cleared.
     */
    private void requestStoragePermissionThenSet(int soundType, int pos) {
        requestCode = soundType;
        pendingItemPosition = pos;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a rationale dialog comes first: OK requests the permission
            // and keeps the pending fields, while Cancel, any other button or dismissal clears
            // them.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // requestCode was set to soundType at the top, so the result
                                // returns to the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio545386.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                        requestCode = -1;
                        pendingItemPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        requestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
                return;
            }
            else {
                // Without a rationale the system dialog is requested directly, and the pending
                // fields stay set for the result callback.
                ActivityCompat.requestPermissions(Audio545386.this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
                return;
            }
        }
        else { //storage permissions are already granted
            switch(soundType) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            requestCode = -1;
            pendingItemPosition = -1;
            return;
        }
    }

    /**
     * Used on API 23 and later when WRITE_SETTINGS is not granted. OK opens the system page for
     * this package with request code 50, and onActivityResult rechecks access and, if granted,
     * continues with the storage step using the saved requestCode and pendingItemPosition.
     */
    private void requestWriteSettingsThenSet(int soundType, int pos) {
        requestCode = soundType;
        pendingItemPosition = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.lorvivex.whistlesoundsoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE); // 50
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                }
                requestCode = -1;
                pendingItemPosition = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                requestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from the metadata task callbacks, which may run off the UI thread, so the dialog work
     * is posted to uiHandler. The in-flight fields are cleared first; the posted code then closes
     * progress dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = null;
                    // Only the exact instance returned by TrackMetadata.empty() counts as no
                    // metadata, since it is compared by reference. In that case the title is the
                    // item's own title and the server section is empty, so onPrepareDialog hides
                    // it.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the metadata has a song title, the title becomes the item's title,
                        // a blank line and then the song; for example, item Station and song Tune
                        // give Station, an empty line, Tune.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 
                             ? new StringBuilder()
                                 .append(item.title)
                                 .append(lineSeparator)
                                 .append(lineSeparator)
                                 .append(metadata.getSongTitle())
                                 .toString() 
                             : item.title;

                        // A serverStatus of 0 shows offline and any other value online. The
                        // listener counts and bitrate fill the format arguments of their string
                        // resources, one value per line.
                        shoutcastInfo = new StringBuilder()
                             .append(getString(metadata.serverStatus != 0 
                                 ? R.string.metadata_status_online 
                                 : R.string.metadata_status_offline))
                             .append(lineSeparator)
                             .append(getString(R.string.metadata_current_listeners, 
                                 Integer.valueOf(metadata.currentListeners), 
                                 Integer.valueOf(metadata.uniqueListeners)))
                             .append(lineSeparator)
                             .append(getString(R.string.metadata_peak_listeners, 
                                 Integer.valueOf(metadata.peakListeners)))
                             .append(lineSeparator)
                             .append(getString(R.string.metadata_max_listeners, 
                                 Integer.valueOf(metadata.maxListeners)))
                             .append(lineSeparator)
                             .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                             .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum  = ""; 
                    trackInfoYear  = ""; 

                    trackInfoShoutcast  = shoutcastInfo; 
                    trackInfoDescription  = item.description; 
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog once it has been created and runs
                    // onPrepareDialog again, which is where the new field values reach the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissal with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code for the write-settings screen, kept apart from the 1 to 3 codes used for the
     * permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * The sound type (1 to 3) of a permission request in progress, otherwise -1.
     */
    private int requestCode = -1;

    /**
     * Stops playback when the user leaves with Home or a similar action, except while the activity
     * is being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if(audioService != null) {
            if(!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    /**
     * Items not marked handled fall through to the superclass; the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = Audio545386.getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text comes from the service while it is active, otherwise from the
            // playlist's current item, and falls back to the channel label when both give nothing.
            case R.id.share:
                String shareableText = "";
                if(audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareableText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For an item whose hasSubtitle returns true, its URI is appended after a
                    // space, following any listening_to text.
                    if(audioItem != null && audioItem.hasSubtitle()) {
                        if(shareableText.length() > 0) {
                            shareableText = shareableText + " ";
                        }
                        shareableText = shareableText + audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareableText = buildNowPlayingText(audioItem);
                }
                if(shareableText.length() == 0) {
                    shareableText = getString(R.string.listening_to, ChannelLabels.getLabel(this, labelIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareableText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, reads an auto-play request on a
     * fresh launch, and then either asks the manager for the playlist, builds it from the
     * resources, or waits for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545386_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(labelIndex == -1) {
            labelIndex = ChannelLabels.getLabelIndex(this);
        }

        boolean trackInfoPending = false;
        // Restored before the playlist is requested, because showingTrackInfo and the pending
        // fetch decide the maximum age passed to loadPlaylist.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreating the activity does not
        // start the requested track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is switched off on every creation, so only an AutoPlayTrack extra can
        // start playback from here.
        autoPlayFirst = false;
        // If the manager is already loading or expanding, for example after a rotation during a
        // refresh, no second request is made; the playlist comes from the manager's broadcast
        // instead.
        if(!Audio545386_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545386_track_types, R.array.Audio545386_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A maximum age of 86400000 ms (one day) is used normally; 0 is passed while the
                // track info is open or a fetch is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending 
                    ? 86400000L // 24 hours (1 day) 
                    : 0L);
            }
            else {
                // Resources that need no expansion are built straight into a playlist and shown at
                // once, with no round trip through the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = ("Audio545386/playlist_986902_856181_545386");

                builder = builder.fromResources(this, R.array.Audio545386_track_files, R.array.Audio545386_track_titles, 
                    R.array.Audio545386_track_descriptions, R.array.Audio545386_track_types);
                builder.source = (PlaylistSource.MANUAL);
                builder.shuffleMode = (getShuffleMode());
                builder.repeatMode = (getRepeatMode());
                builder.ownerClassName = (getClass().getName());

                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start works them out
            // again.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545386_track_types, R.array.Audio545386_track_files);
                // loading playlist or expanding
                needRefresh = playlistExpandable;
            }
            // Only expanding shows the refresh progress, which matches where hideRefreshing is
            // called: the PLAYLIST_EXPANDED and ERROR_EXPANDING handlers.
            if(Audio545386_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)Audio545386.this.findViewById(R.id.contentAdLayout));
        // The starting rotation is kept for the rotation test in onPause.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            initialRotation = display.getRotation();
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)Audio545386.this.findViewById(R.id.contentAdLayout));
    }

    private int unsetValue = -536870913;
    private int reservedValue = -536870913;

    /**
     * refreshMenuItem stays valid only until the menu is built again. It is set to null when the
     * refresh item is removed, which makes showRefreshing defer instead of expanding a stale item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if(progressWhenReady) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Each time the menu opens, the repeat submenu entry matching the stored mode is checked, so
     * it reflects changes made with the repeat indicator button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if(subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int rId = R.id.repeat_mode_off; // OFF
                switch(repeatMode) {
                    case OFF:
                        rId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(rId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The group id picks the action and the item id the track index. Groups 1 to 4 are the ones
     * onCreateItemMenu adds. A recognised group whose action cannot run breaks out of the switch
     * and still returns true at the end, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemMenu. -1 means the item does not
        // belong to this list.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                if(ringtoneAllowed) {
                    // Write-settings access is checked first; if it is missing,
                    // requestWriteSettingsThenSet continues into the storage step once it has been
                    // granted.
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(RINGTONE_REQUEST_CODE, index); // 1
                    }
                    else {
                         requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(NOTIFICATION_REQUEST_CODE, index); // 2
                    }
                    else {
                        requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;
            case 3: // 3 alarm sound
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(ALARM_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsThenSet(ALARM_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;
            case 4: // 4: Share
                if(shareAllowed) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                        // buildNowPlayingText already wraps its text in listening_to; an empty
                        // result falls back to the channel label.
                        String shareableText = buildNowPlayingText(audioItem);
                        if(shareableText.length() == 0) {
                        shareableText = getString(R.string.listening_to, ChannelLabels.getLabel(this, labelIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareableText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Starts a fetch through progress dialog 3: onPrepareDialog reads gettingTrackInfoItem
            // and launches the task that fits the item type.
            case 6: // track info
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The PLAY intent is not started here. It is wrapped in a PendingIntent and handed to
            // the cache service with the download request, directly or in the AUTOPLAY_INTENT
            // extra, and a live stream or non-downloadable item makes the case break.
            case 11: // download, then play
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        boolean downloadable = audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream();
                        if(downloadable) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras and share a
                            // request code are one token, so separate codes keep the play and load
                            // intents of different requests apart.
                            int requestCode = IdGenerator.next();

                            // This local playlist shadows the field only inside this case.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                           
                            final Intent playIntent = new Intent("com.lorvivex.whistlesoundsoffline.audio.action.PLAY", 
                                null, 
                                Audio545386.this, 
                                AudioService.class);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);

                            if(playlist != null) {
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio545386_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio545386_PlaylistManager.createLoadIntent(Audio545386.this, "Audio545386_playlist.json");
                            // A PendingIntent for the manager's LOAD action on the same JSON file
                            // travels inside the play intent under PLAYLIST_LOAD_INTENT.
                            playIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio545386.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent  playPendingIntent = PendingIntent.getService(Audio545386.this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // Without a connected cache service, the same request is sent
                                    // as a DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent attached.
                                    Intent downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", 
                                        null, Audio545386.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    Audio545386.this.startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(Audio545386.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String eventName = Audio545386.getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break; 
            // Download only: no play intent is built, and the fallback intent carries AUTOPLAY
            // false.
            case 12:
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        boolean downloadable = audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream();
                        if(downloadable) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                // there is no playAction intent (just download)
                                Intent downloadIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DOWNLOAD", 
                                    null, Audio545386.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; with no intent fallback, the case
            // breaks while it is disconnected.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the track and report the choice as handled.
            case 14:
            case 15:
                {
                    playTrack(index);
                    String eventName = Audio545386.getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            // Pause, and likewise stop and reset below, act on the service only for the track it
            // is on: the same playlist and the same current index. Otherwise the case breaks.
            case 16:
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(samePlaylist) {
                        samePlaylist = playlist.isCurrentIndex(index);
                    }
                    if(samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio545386.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(samePlaylist) {
                        samePlaylist = playlist.isCurrentIndex(index);
                    }
                    if(samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio545386.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                }
                break;
            // For the current track, reset also restarts the service's playback; for any other
            // track, only the cache's saved position is set to 0, which needs the cache service.
            // The rows are redrawn only when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean reset = false;
                    if(samePlaylist) {
                        samePlaylist = playlist.isCurrentIndex(index);
                    }
                    if(samePlaylist) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    if(reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete goes straight to the cache service when it is connected, otherwise through a
            // DELETE intent to AudioCacheService.
            case 19:
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lorvivex.whistlesoundsoffline.AudioCache.action.DELETE", 
                            null, Audio545386.this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvivex.whistlesoundsoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Builds "Title (Album, Artist, Year)", leaving out empty parts. For example, an album and
     * year only give "Title (Album, Year)". A web URL is appended after a space. Without a title
     * only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if(audioItem != null) {
            String trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearName = audioItem.year;
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveYear = (yearName != null && yearName.length() > 0);
                nowPlaying = trackTitle;
                if(haveAlbum || haveArtist || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if(haveAlbum) {
                        nowPlaying = nowPlaying + albumName;
                        if(haveArtist) {
                            nowPlaying = nowPlaying + ", " + artistName;
                        }
                        if(haveYear) {
                            nowPlaying = nowPlaying + ", " + yearName;
                        }
                    }
                    else if(haveArtist) {
                        nowPlaying = nowPlaying + artistName;
                        if(haveYear) {
                            nowPlaying = nowPlaying + ", " + yearName;
                        }
                    }
                    else if(haveYear) {
                        nowPlaying = nowPlaying + yearName;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // is it a stream URL?
                if(audioItem.hasSubtitle()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            }
            else {
                // Without a title, a non-empty URI is used; with neither, the result stays empty.
                String audioUrl = audioItem.uri;
                if(audioUrl != null && audioUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // An empty result is returned unformatted, so callers can test for length 0 and choose
        // their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on storage and with the player state. It returns true when any record changed, so
     * onPostExecute redraws the list. isCancelled is checked once per track, so the cancel in
     * onStop stops the loop between tracks.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio545386 activity;
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean repaint = false;
            // Nothing is checked unless both a playlist and a cache service exist.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isExternalStorageReady();
                boolean networkConnected = NetworkState.isConnected();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, samePlaylist is false, and that
                    // alone keeps the checks below from treating any row as current.
                    AudioItem currentTrack = samePlaylist 
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount; i++) {
                        if(isCancelled()) {
                            return repaint;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentTrack);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item marked cached stays cached only when external storage
                                // is ready and its cache file is still present. Otherwise it is
                                // marked uncached.
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(storageReady) {
                                        File cacheFile = null;
                                        if(activity.audioCacheService != null 
                                                && cacheItem.fileName != null 
                                                && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            cacheFile = new File(filepath);
                                        }
                                        if(cacheFile != null && cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        repaint = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged cached is settled either
                                    // way: flagged cached when its file exists, otherwise reset to
                                    // NONE. Both outcomes set repaint.
                                    boolean fileExists = false;
                                    if(storageReady) {
                                        File cacheFile = null;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            cacheFile = new File(filepath);
                                        }
                                        if(cacheFile != null && cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if(fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItemStatus.NONE);
                                    }
                                    repaint = true;
                                }

                                if(cacheItem.status == CacheItemStatus.QUEUED) {
                                    // Queued items are enqueued again only while the network is
                                    // connected, and only when they are downloadable and not streams.
                                    if(networkConnected) {
                                        boolean downloadable = trackItem.isDownloadable() 
                                            && !trackItem.type.isLiveStream();
                                        if(downloadable) {
                                            activity.audioCacheService.downloadFile(trackItem.uri);
                                        }
                                    }
                                }
                                else if(cacheItem.status == CacheItemStatus.PLAYING 
                                     || cacheItem.status == CacheItemStatus.STREAMING) {
                                    // If the audio service was playing a different item, update this item's status to "stopped"
                                    if(!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItemStatus.STOPPED);
                                        repaint = true;
                                    }
                                }
                            }     

                            // Handle live/current item status updates
                            if(samePlaylist && isCurrentTrack) {
                                // The current row's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left alone when
                                // stopped.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItemStatus.PLAYING);
                                    }
                                    repaint = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItemStatus.PAUSED);
                                    repaint = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Update the cache item status (no audio service)
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run, and QUEUED, PLAYING and
                    // STREAMING records are left as they are.
                    for(int i = 0; i < trackCount; i++) {
                        if(isCancelled()) {
                            return repaint;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(storageReady) {
                                        File cacheFile = null;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            cacheFile = new File(filepath);
                                        }
                                        if(cacheFile != null && cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        repaint = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(storageReady) {
                                        File cacheFile = null;
                                        if(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filepath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            cacheFile = new File(filepath);
                                        }
                                        if(cacheFile != null && cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if(fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItemStatus.NONE);
                                    }
                                    repaint = true;
                                }
                            }
                        }
                    }
                } 
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(repaint);
        }

        @Override
        protected void onPostExecute(Boolean repaint) {
            // No redraw after cancellation or when nothing changed.
            if(!isCancelled() && repaint && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each run flips currentTimeView between visible and invisible, using blinkVisible as the
     * state to apply next; with no label, nothing changes.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then posts itself on the seek
     * bar again after 1000 ms while the service is playing. Rescheduling stops once playback
     * stops, or when the seek bar or service is gone. A position of -1 shows 0:00 as the time.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * Binds to SoundboardService with the START action and PLAYER_TYPE 1 unless already bound or
     * requested, and registers the three local receivers. Each is created only while its field is
     * null, and onStop sets the fields to null, so every registration pairs with one
     * unregistration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!playlistServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.soundboard.action.START", 
                null, 
                this, 
                SoundboardService.class);
            intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.broadcast.ERROR");
            // An IntentFilter with categories still matches intents that carry none, so broadcasts
            // sent without CATEGORY_DEFAULT are delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.whistlesoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Stops playback when the screen goes to the background while playing, unless the display
     * rotation differs from the one at creation, which marks a rotation. The list position is
     * saved every time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(audioService != null) {
            if(audioService.isPlaying()) {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if(display != null) {
                    int rotation = display.getRotation();
                    // only stop the service if we're not rotating
                    if(initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent); 
                    }
                }
            }
        }

        saveListPosition();

        // Cleared here so that a later leave or destroy that is not a configuration change stops
        // playback again.
        retainingInstance = false;
    }
    /**
     * The framework calls this only when the activity is about to be recreated, after onStop and
     * before onDestroy, so the flag tells onDestroy not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the playlist service and unregisters the receivers. View references are
     * dropped and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio545386_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // unbindService runs only after this activity called bindService; the flags are reset so
        // the next onStart binds again.
        if(bindRequested) {
            unbindService(playlistConnection);
            playlistServiceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }
    /**
     * Stops playback unless recreating, cancels a running info task and drops the service
     * reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if(audioService != null) {
            if(!retainingInstance && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Saves the info dialog contents and scroll offset, the refresh flags and the status text
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the stopped state, an expandable playlist follows the manager's recorded
     * status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio545386_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours (1 day)
            }
        }
    }

    /**
     * Handles the return from the write-settings screen; access is read from canWriteSettings
     * rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean allowed = canWriteSettings();
                if(allowed) {
                    // Continues only if a request is still pending; the storage step then finishes
                    // it or asks for that permission.
                    if(this.requestCode != -1 && pendingItemPosition != -1) {
                        requestStoragePermissionThenSet(this.requestCode, pendingItemPosition);
                    }
                }
                else {
                    this.requestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands this screen's playlist to the service and asks for the playlist's
                // current index, or 0 when there is no playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio545386.this, audioService.getClass());
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.lorvivex.whistlesoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    String eventName = Audio545386.getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio545386.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio545386.this, audioService.getClass());
                    startService(intent);	
                }
            }
            else if(id == R.id.prev) {
                // Prev, like next below, goes to the service while it holds this playlist;
                // otherwise only the local cursor moves and the rows are redrawn to show it.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio545386.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio545386.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode newMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(id == R.id.indicator_repeat) {
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
                // new mode with a toast.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info from trackInfoView; dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch. Each id is created once, and the contents are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio545386.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio545386.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so onPrepareDialog and
                            // onSaveInstanceState no longer treat it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also clears infoTask and gettingTrackInfoItem, and
                        // removeDialog discards dialog 3 so the next request builds a new one.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For dialog 2, each trackInfo field is copied into its row, and heading, line and text are
     * hidden when the value is empty. For dialog 3, the fetch for gettingTrackInfoItem is started
     * with a task chosen by item type; with no item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2 
                && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                // An empty title shows the track_has_no_title text instead of a blank row.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View separatorView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Album
            labelView = trackInfoView.findViewById(R.id.album_heading);
            separatorView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Year
            labelView = trackInfoView.findViewById(R.id.year_heading);
            separatorView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Shoutcast
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Description 
            labelView = trackInfoView.findViewById(R.id.description_heading);
            separatorView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a post, after layout; a ScrollView clamps
                    // scrollTo to its content height, which is 0 before layout.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(separatorView != null) {
                    separatorView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                // A live stream is queried with MetadataFetchTask only when isNewHtml accepts its
                // URI; otherwise the empty metadata is shown straight away.
                if(item.type.isLiveStream()) {
                    final String streamUrl = item.uri; 

                    if(isNewHtml(streamUrl)) {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onGotInfo(final TrackMetadata trackMetadata) {
                                onTrackInfoReady(item, trackMetadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {streamUrl});
                    }
                    else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onGotInfo(final TrackMetadata trackMetadata) {
                            onTrackInfoReady(item, trackMetadata);
                        }
                    };
                    // Asset tracks are opened from the app's assets under the playlist folder, and
                    // other items are read by StreamInfoTask from their URI.
                    if(item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        infoTask = metadataTask;
                        try {
                            String trackFile = item.uri;
                            String parentFolder = (playlist != null ? playlist.folder : "Audio545386/playlist_986902_856181_545386");
                            // For example, folder F and file a.ogg give F/a.ogg; an empty folder
                            // leaves the bare file name as the path.
                            String assetPath = (parentFolder != null && !"".equals(parentFolder)
                                ? parentFolder + "/" + trackFile
                                : trackFile);
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(new AssetFileDescriptor[] {afd}); 
                        }
                        catch(IOException ioException) {
                            // If the asset cannot be opened, the request is dropped and dialog 2 shows
                            // the item's title and description, as for an asset without tags.
                            ioException.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            onTrackInfoReady(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed by a posted Runnable,
                // after this prepare step has returned.
                if(uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The cases are RINGTONE, NOTIFICATION and ALARM_REQUEST_CODE (1 to 3), which were passed
        // as the request code.
        switch(requestCode) {
            case RINGTONE_REQUEST_CODE: // Ringtone
                // Only a grant of the first entry counts; an empty grantResults array, which
                // arrives when the request is interrupted, is treated as a refusal.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE: // Notification
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE: // Alarm
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed on to the
        // superclass.
        this.requestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * A topColor of -1 leaves the previous toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int promoBackColor) {
        if(topColor != -1) {
            this.toolbarColor = topColor;
        }
    }
    /**
     * Publishes this.playlist through the manager's static slot, then starts the SAVE action for
     * the same JSON file that loading reads; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvivex.whistlesoundsoffline.Audio545386.PlaylistManager.action.SAVE",
            null, 
            this, 
            Audio545386_PlaylistManager.class);
        intent.putExtra("com.lorvivex.whistlesoundsoffline.PlaylistManager.extra.FILENAME", "Audio545386_playlist.json");
        Audio545386_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    /**
     * Request codes for the three sound types, used both as permission request codes and as the
     * stored requestCode. They are constant expressions, which lets them serve as switch labels.
     */
    private final int RINGTONE_REQUEST_CODE = 1;
    private final int NOTIFICATION_REQUEST_CODE = 2;
    private final int ALARM_REQUEST_CODE = 3;
}
