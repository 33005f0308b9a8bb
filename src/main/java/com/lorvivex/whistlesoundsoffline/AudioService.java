package com.lorvivex.whistlesoundsoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the current track of the playlist it is given: an asset item from folder + "/" + uri in
 * the app's assets, other items by their uri. The pages bind to it, hand it their playlist and
 * drive it with the intent actions of its getters; it reports through local broadcasts.
 */
public class AudioService extends Service {

    private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** The services that run; only touched on the main thread. */
    private static final List<AudioService> running = new ArrayList<>();

    /** Kind of client that drives the service, sent back with each state change; the pages set 1. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /** Whether a finished track is followed by the next one with repeat OFF. */
    private boolean autoPlay = true;
    /** A PLAY for a playlist that the service lacks waits for it to be loaded. */
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    /** Called by the playlist managers on their worker thread with a list they loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker thread with the expansion that replaced the old list. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /** Each running service takes the list when it holds none, or plays it when a PLAY waits for it. */
    private static void handOver(final Playlist playlist) {
        // Posted to the main thread, since running and the services' fields are only touched
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A copy, so a service leaving running during the loop does not break the
                // iteration.
                for (final AudioService service : new ArrayList<>(running)) {
                    // A waiting PLAY comes first: its list replaces any the service holds, and the
                    // waited-for track starts. A list with a null id never ends a wait.
                    if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.waitingTrackIndex);
                    } else if (service.playlist == null) {
                        service.setPlaylist(playlist);
                    }
                }
            }
        });
    }

    /** Replaces the queue; the track that plays goes on. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_PREVIOUS;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the current track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // player is only asked while PLAYING or PAUSED, when it holds a started track.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Where the current track would resume, in ms. */
    public int getStartPosition() {
        // The -1 of an unknown position becomes 0, e.g. while PREPARING or STOPPED.
        return Math.max(getCurrentPosition(), 0);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored without a playlist; getRepeatMode then reports OFF.
     */
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** No track loaded. */
    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** A track loaded, playing or not. */
    public boolean isActive() {
        return !isStopped();
    }

    /** The track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Seeks the current track back to its start. */
    public void resetPlayback() {
        if (isPlaying() || isPaused()) {
            player.seekTo(0);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running.add(this);
    }

    @Override
    public void onDestroy() {
        // Removed first, so a later handOver no longer reaches this service.
        running.remove(this);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the last playerType.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 means no index was given: resume, or play the current track.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A list other than the one held makes the PLAY wait; the index is kept for when that
            // list arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (playlist != null) {
                // Paused on the asked track, the player resumes from where it paused instead of
                // restarting.
                if (isPaused() && (index == -1 || playlist.isCurrentIndex(index))) {
                    player.start();
                    setState(State.PLAYING);
                } else {
                    // Math.max turns a current index of -1 into 0, so the first track plays.
                    play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // Not recreated after the process is killed; playback needs a fresh PLAY.
        return START_NOT_STICKY;
    }

    /** Asks the playlist manager to load the list; onPlaylistLoaded then brings it here. */
    private void waitForPlaylist(final String playlistId, final int index, final PendingIntent loadIntent) {
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (final PendingIntent.CanceledException e) {
            // A cancelled intent drops the wait; a list with that id is then taken only if the
            // service holds none.
            waitingPlaylistId = null;
        }
    }

    /** Plays the track at the index; an index out of the list stops. */
    private void play(final int index) {
        // The old player is released before the index moves, so two tracks never play at once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // An index outside the list leaves no item; stop then also ends the service.
        if (currentItem == null) {
            stop();
            return;
        }
        // Sent before preparing, so the pages show the new track even if preparing fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Playback starts as soon as preparing ends.
                mp.start();
                setState(State.PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // With repeat OFF and autoPlay false the run ends after this track; otherwise the
                // playlist picks the next one, and an index past the end stops through play.
                if (playlist.repeatMode == Playlist.RepeatMode.OFF && !autoPlay) {
                    stop();
                } else {
                    playlist.advance(Playlist.AdvanceReason.COMPLETED);
                    play(playlist.getCurrentIndex());
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                fail();
                // true marks the error handled, so MediaPlayer does not call the completion
                // listener as well.
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // Asset tracks open at folder + "/" + uri, e.g. "whistles/a.mp3";
                // try-with-resources closes the descriptor once setDataSource has run.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // PREPARING is set before prepareAsync, whose listener then moves to PLAYING.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (final IOException e) {
            // A missing asset or a bad data source ends here, through the same path as a player
            // error.
            fail();
        }
    }

    /** Stops the track that cannot be played and reports it. */
    private void fail() {
        // The message is built before stop, which clears currentItem.
        final String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop() {
        release();
        // Cleared so getNowPlayingText reports no_track.
        currentItem = null;
        setState(State.STOPPED);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // stopSelf ends the started service; pages still bound keep it alive until they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every state change also sends a position: the current one, or 0 when none is known.
     */
    private void setState(final State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION,
                getStartPosition()));
    }

    private void broadcast(final Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
