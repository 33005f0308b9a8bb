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
 * IntentService that loads, expands and saves the shared playlist one Intent at a time on a worker
 * thread. Each step records its status in the preferences so other components can query it after
 * the service has stopped.
 */
public class Audio545376_PlaylistManager extends IntentService
{
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFIX = "com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Extras use a different prefix from actions and broadcasts; senders and receivers must use
     * these same keys.
     */
    private static final String EXTRA_PREFIX = "com.lorvivex.whistlesoundsoffline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String PREFERENCES = "com.lorvivex.whistlesoundsoffline.Audio545376.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static so the playlist outlives this service instance; it is written from the worker thread
     * and read from other components without synchronization.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistExpander expander;

    public Audio545376_PlaylistManager()
    {
        super("Audio545376_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent that loads the playlist from the given file. The
     * maximum age is set to 0, so the stored file is used whatever its age.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio545376_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if( loader != null )
        {
            try
            {
                long dateTime = System.currentTimeMillis();
                loader.open( this, filename );

                if( loader.isCancelled() || loader.hasFailed() )
                    return result;

                // A negative age means the file's modification time lies in the future; that case
                // is treated as stale too.
                long ageMillisecs = dateTime - loader.timestamp;
                // A maxAgeMillisecs of zero or less turns off the age check, so any existing file
                // is read. For example, with a 86400000 ms limit, a file written 90000000 ms ago
                // is STALE and is not read.
                if( maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) )
                {
                    setStatus( PlaylistStatus.STALE );
                }
                else
                {
                    result = loader.read( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // as currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded( result );
                }
            }
            catch( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    /**
     * Gets the status of this PlaylistService as last stored in the
     * preferences.
     *
     * @return status of type PlaylistStatus
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences( PREFERENCES, MODE_PRIVATE );
        if( preferences != null && preferences.contains( PREFS_STATUS ) )
        {
            String savedStatus = preferences.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() );
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf( savedStatus );
        }

        return result;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist( Playlist value )
    {
        currentPlaylist = value;
    }

    /**
     * Saves the provided playlist to the specified file and broadcasts the
     * result.
     *
     * @param playlist playlist to be saved.
     * @param filename name of file to save the playlist to
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );

        // The loader field is reused for saving, so a CANCEL that arrives during a save marks this
        // loader cancelled as well.
        loader = new Playlist.PlaylistLoader( playlist );
        if( loader == null )
            return;

        try
        {
            loader.save( this, filename );

            setStatus( PlaylistStatus.SAVED );
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, filename );

            // Local broadcast, so only receivers inside this app process see the result.
            broadcastManager.sendBroadcast( intent );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Set the current status of this PlaylistService and store it in the
     * preferences.
     *
     * @param value PlaylistStatus to be set.
     */
    private void setStatus( PlaylistStatus value )
    {
        status = value;
        // commit() writes synchronously, so the status is persisted before the next step runs and
        // other components reading the preferences see it at once.
        SharedPreferences preferences = getSharedPreferences( PREFERENCES, MODE_PRIVATE );
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( PREFS_STATUS, value.name() );
                editor.commit();
            }
        }
    }

    /**
     * True if cancellation came from a CANCEL Intent or from the loader or expander themselves.
     */
    private boolean cancelLoading()
    {
        boolean result = cancelled;
        if( !result && loader != null )
        {
            result = loader.isCancelled();
        }
        if( !result && expander != null )
        {
            result = expander.isCancelled();
        }
        return result;
    }

    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is taken from the field, so setStatus must be called before this method for
        // the broadcast to carry the right status.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Getter for the current Playlist, as last loaded, expanded or set.
     *
     * @return current Playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus currentStatus = getStatus( context );
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus currentStatus = getStatus( context );
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus currentStatus = getStatus( context );
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        //
        // Cancel any loading or expanding that is still in progress.
        //
        if( status != PlaylistStatus.SAVING )
        {
            if( loader != null )
            {
                if( loader.isLoading() || loader.isSaving() )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if( expander != null )
        {
            if( expander.isPending() || expander.isRunning() )
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles an Intent sent to this Service. Determines the action from the Intent and executes the
     * appropriate tasks. The action can be any of ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL.
     *
     * @param intent Intent holding the action and its extras
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        //
        // Nothing to do without an Intent.
        //
        if( intent == null )
            return;

        //
        // If an Intent was provided then start performing the requested
        // action. First determine which one it is.
        //
        String action = intent.getAction();
        if( ACTION_LOAD.equals( action ) )
        {
            //
            // Load Playlist: Sets the status to loading, retrieves the filename from
            // the Intent and loads the playlist currently saved in the file to the
            // local variable playlist.
            //
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // When the extra is missing, the default limit is one day (86400000 ms);
            // createLoadIntent sends 0, which turns the age limit off.
            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
            if( filename == null || "".equals( filename ) )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }

            //
            // If a playlist was retrieved with the load operation then broadcast it
            // to all subscribed service listeners. Otherwise broadcast a failure
            // message.
            //
            Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
            // Cancellation is checked before the result is used, so a playlist loaded just before
            // a CANCEL is dropped rather than broadcast.
            if( cancelLoading() )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
            }
            else if( playlist != null )
            {
                Intent result = new Intent();
                result.setAction( BROADCAST_PLAYLIST_LOADED );
                result.addCategory( Intent.CATEGORY_DEFAULT );
                currentPlaylist = playlist;
                if( currentPlaylist != null )
                {
                    result.putExtra( EXTRA_FILENAME, filename );
                    result.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
                }
                broadcastManager.sendBroadcast( result );
            }
            else
            {
                Intent result = new Intent();
                result.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                result.addCategory( Intent.CATEGORY_DEFAULT );
                result.putExtra( EXTRA_STATUS, status.name() );
                result.putExtra( EXTRA_FILENAME, filename );

                broadcastManager.sendBroadcast( result );
            }
        }
        else if( ACTION_EXPAND.equals( action ) )
        {
            //
            // Expand Playlist: Sets the status to expanding, gets the current playlist
            // from this service, creates a new PlaylistExpander, reads the source array
            // resources whose ids the Intent provides, expands the playlist, checks if
            // it should be saved afterwards, and broadcasts the new playlist to all
            // subscribed service listeners.
            //
            setStatus( PlaylistStatus.EXPANDING );

            //
            // Get the current playlist and expand it.
            //
            Playlist currentPlaylist = getCurrentPlaylist();
            if( currentPlaylist == null )
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            Playlist finalPlaylist = null;
            // The id is captured now so the error broadcasts below can name the playlist even when
            // expansion fails.
            String playlistId = currentPlaylist.id;
            // A resource id of 0 is never valid, so a missing extra makes getStringArray throw
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !( "".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

            //
            // First check if the service was cancelled since this action was started.
            //
            if( cancelled )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, currentPlaylist.id );
                return;
            }
            else
            {
                //
                // Now attempt to expand the playlist.
                //
                if( currentPlaylist != null )
                {
                    Resources resources = getResources();
                    if( resources != null )
                    {
                        expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
                        if( expander != null )
                        {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descriptionsResId );
                            String[] trackTypes = resources.getStringArray( trackTypesResId );

                            expander.source = currentPlaylist.source;
                            expander.version = currentPlaylist.version;
                            expander.category = currentPlaylist.category;
                            expander.language = currentPlaylist.language;

                            finalPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }
            }

            //
            // Make sure the expansion was not cancelled before broadcasting and saving the playlist.
            //
            if( expander != null && expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistId );
            }
            else if( finalPlaylist != null )
            {
                setStatus( PlaylistStatus.EXPANDED );

                AudioService.onPlaylistExpanded( finalPlaylist );

                //
                // Set the newly expanded playlist as the current playlist into this PlaylistService and broadcast the new playlist to
                // all subscribed application components.
                //
                if( finalPlaylist != null )
                {
                    Intent result = new Intent();
                    result.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    result.addCategory( Intent.CATEGORY_DEFAULT );
                    // Replaces the shared playlist only after a successful expand, so a failed
                    // expand keeps the previous one.
                    Audio545376_PlaylistManager.currentPlaylist = finalPlaylist;
                    result.putExtra( EXTRA_PLAYLIST_ID, finalPlaylist.id );
                    broadcastManager.sendBroadcast( result );
                }

                //
                // Save the expanded playlist under the given filename if that was requested.
                //
                if( saveAfterExpanding )
                {
                    savePlaylist( finalPlaylist, filename );
                }
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, playlistId );
            }
        }
        else if( ACTION_SAVE.equals( action ) )
        {
            //
            // Save Playlist: Sets the status to saving, gets the filename from the
            // Intent and saves the current playlist to that file.
            //
            setStatus( PlaylistStatus.SAVING );

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            savePlaylist( playlist, filename );
        }
        else if( ACTION_CANCEL.equals( action ) )
        {
            //
            // Cancel: handled in onStartCommand( Intent, int, int ).
            //
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        String action = null;
        if( intent != null )
            action = intent.getAction();

        // CANCEL is handled here on the main thread because onHandleIntent runs queued Intents one
        // at a time and would only reach it after the running task finished.
        if( intent != null && ACTION_CANCEL.equals( action ) )
        {
            cancelled = true;
            if( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( expander != null )
                expander.cancel();
            stopSelf();
        }

        // The CANCEL Intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand( intent, flags, startId );
    }
}
