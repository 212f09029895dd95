/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, records each
 * step as a PlaylistStatus in shared preferences, and reports outcomes through
 * LocalBroadcastManager. onHandleIntent dispatches on the intent action. Load reads a file through
 * PlaylistLoader and checks its age. Expand builds a new Playlist from four string-array resources
 * on top of the static currentPlaylist. Save writes currentPlaylist to a file. Cancel is
 * intercepted in onStartCommand on the main thread, which is why the loader, expander and flags
 * are volatile. The static status helpers let other components query progress from the persisted
 * value without reaching this instance.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597827316_80903c6dac_PlaylistManager extends IntentService
{
    /**
     * Prefix for action names and broadcast actions; unlike EXTRA_PREFIX it includes the
     * class-specific segment.
     */
    static final String PREFIX = "com.melnolia.robotsounds.robotvoice.robotaudiosound.Audioplayer_1597827316_80903c6dac.PlaylistManager.";

    /** Intent extras use a shorter prefix than the actions and broadcasts. */
    static final String EXTRA_PREFIX = "com.melnolia.robotsounds.robotvoice.robotaudiosound.PlaylistManager.";

    /**
     * Used only when a load intent has no max-age extra; 86,400,000 ms is 24 × 60 × 60 × 1000, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    //  - - - - -  A N D R O I D   B E H A V I O U R   - - - - -  //

    protected static final String ACTION_LOAD       = PREFIX + "action.LOAD";
    protected static final String ACTION_CANCEL     = PREFIX + "action.CANCEL";
    protected static final String ACTION_SAVE       = PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND     = PREFIX + "action.EXPAND";

    //  - - - - -  A N D R O I D   I N T E N T   E X T R A S  - - - - -  //
    static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of string arrays handed to the expander; each is read with a default of 0.
     */
    static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string, so an empty filename never
     * triggers a save after expanding.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Extra carrying the id of a Playlist in broadcasts. */
    static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS".
     */
    static final String STATUS_FILENAME             = "com.melnolia.robotsounds.robotvoice.robotaudiosound.Audioplayer_1597827316_80903c6dac.PlaylistManager";

    //  - - - - -  A N D R O I D   B R O A D C A S T   A C T I O N S  - - - - -  //
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED    = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    static final String BROADCAST_ACTION_ERROR                  = PREFIX + "broadcast.ERROR";


    /**
     * Written on the worker thread by load and save, and written by onStartCommand and onDestroy
     * on the main thread to cancel, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared in this class, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
     * field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1597827316_80903c6dac_PlaylistManager()
    {
        super("Audioplayer_1597827316_80903c6dac_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, so a file of any age is
     * accepted.
     */
    static Intent buildLoadIntent( Context androidContext, String playlistFilename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, androidContext, Audioplayer_1597827316_80903c6dac_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFilename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. With a limit of 86,400,000 and a file modified two days earlier, age is
     * 172,800,000, which is over the limit, so the status becomes STALE and null is returned. A
     * negative age, meaning a modification time in the future, is also treated as stale unless the
     * limit is 0 or less. A cancelled loader changes no status here.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        try{
            // The time is taken before loading, so the load's own duration does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load( this, filename );
            if( !loader.isCancelled() && !loader.hasFailed() )
            {
                long age = now - loader.lastModified;
                if( maxAgeMillisecs <= 0 || (age >=0 && age <= maxAgeMillisecs) )
                {
                    playlist = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService learns of the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded( playlist );
                }
                else
                {
                    setStatus( PlaylistStatus.STALE );
                }
            }
            else if( loader.hasFailed() )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch(FileNotFoundException fnfe){
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper androidContext )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = androidContext.getSharedPreferences( STATUS_FILENAME, Context.MODE_PRIVATE );
        if( sp != null && sp.contains("STATUS") )
        {
            status = PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a new loader stored in the shared field, so onDestroy's
     * SAVING check decides whether that loader may be cancelled.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist == null || filename == null || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        
        setStatus( PlaylistStatus.SAVING );
        loader = new Playlist.PlaylistLoader( playlist );
        
        try{
            loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    
    /**
     * The field is updated before persisting, so a broadcast sent right after this call already
     * carries the new status.
     */
    private void setStatus( PlaylistStatus status )
    {
        // the status is kept in the field and persisted in the shared preferences
        this.status = status;
        persistStatus( "STATUS", status );
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent b = new Intent();
        b.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
        b.addCategory( Intent.CATEGORY_DEFAULT );
        b.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast(b);
    }

    private void persistStatus( String keyName, PlaylistStatus status )
    {
        SharedPreferences sp = getSharedPreferences( STATUS_FILENAME, Context.MODE_PRIVATE );
        if( sp != null )
        {
            SharedPreferences.Editor ed = sp.edit();
            if( ed != null)
            {
                ed.putString( keyName, status.name() );
                // commit writes synchronously, so readStatus called from elsewhere sees the value
                // once setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Every failure and cancellation path uses this broadcast; receivers tell the cases apart by
     * the status extra, and either id extra may be absent.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent b = new Intent();
        b.setAction( BROADCAST_ACTION_ERROR );
        b.addCategory( Intent.CATEGORY_DEFAULT );
        b.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            b.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            b.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(b);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * and reflect the last step recorded even when no service instance exists.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
        Returns true if the passed Context reports its Playlist as currently saving or expanding.
        
    @returns  If true, the Playlist in question is in the process of being saved or expanded.
**/
    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while a save is in progress, so an ongoing write is not
        // marked cancelled. A pending or running expander is always cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if( expander != null && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent does nothing and leaves the persisted status untouched.
        if( intent == null )
        {
            return;
        }
        
        String action = intent.getAction();
        if( ACTION_LOAD.equals( action ) )
        {
            // LOADING is persisted before validation, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
            
            if( filename == null || "".equals(filename) )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }

            Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

            // a cancel request or a cancelled loader or expander ends the loading
            if( cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }
            
            if( playlist != null )
            {
                Intent b = new Intent();
                b.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
                b.addCategory( Intent.CATEGORY_DEFAULT );
                // currentPlaylist is replaced only on a successful, uncancelled load; expand and
                // save both depend on it.
                currentPlaylist = playlist;
                b.putExtra( EXTRA_FILENAME, filename );
                b.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                broadcastManager.sendBroadcast(b);
            }
            else
            {
                Intent b = new Intent();
                b.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
                b.addCategory( Intent.CATEGORY_DEFAULT );
                // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                b.putExtra( EXTRA_STATUS, status.name() );
                b.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast(b);
            }
        }
        else if( ACTION_EXPAND.equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );
            Playlist playlist = null;
            // Expanding needs a playlist already loaded or expanded in this process, because
            // currentPlaylist is static and nothing here restores it from disk.
            Playlist origPlaylist = currentPlaylist;
            if( origPlaylist == null )
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            String origPlaylistId = origPlaylist.id;
            // Each resource id defaults to 0 when its extra is missing, and getStringArray throws
            // Resources.NotFoundException for 0.
            int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            boolean saveAfterExpanding = false;
            if( !"".equals(filename) )
            {
                saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
            }

            if( cancelRequested )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, origPlaylist.id );
            }
            else
            {
                Resources resources = getResources();
                if( resources != null )
                {
                    // The expander receives only id and name in its constructor; the remaining
                    // metadata is copied next, so the expanded playlist keeps the original's
                    // description, author, category and artwork.
                    expander = new Playlist.PlaylistExpander( origPlaylist.id, origPlaylist.name );
                    String[] files = resources.getStringArray( files_res_id );
                    String[] titles = resources.getStringArray( titles_res_id );
                    String[] descriptions = resources.getStringArray( descriptions_res_id );
                    String[] track_types = resources.getStringArray( track_types_res_id );

                    expander.description = origPlaylist.description;
                    expander.author = origPlaylist.author;
                    expander.category = origPlaylist.category;
                    expander.artwork = origPlaylist.artwork;

                    playlist = expander.addTracks( files, titles, descriptions, track_types ).build();
                }
            }

            // The expander can be cancelled from the main thread while tracks are added or built,
            // so this check comes before the result is used.
            if( expander != null && expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, origPlaylistId );
                return;
            }

            if( playlist != null )
            {
                setStatus( PlaylistStatus.EXPANDED );
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and before the expanded broadcast.
                AudioService.onPlaylistExpanded(playlist);
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, origPlaylistId );
                return;
            }

            if( playlist != null )
            {
                Intent b = new Intent();
                b.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
                b.addCategory( Intent.CATEGORY_DEFAULT );
                currentPlaylist = playlist;
                b.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                broadcastManager.sendBroadcast(b);
            }
            
            // The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and the
            // saved broadcast follows the expanded one.
            if( saveAfterExpanding )
            {
                savePlaylist( playlist, filename );
            }

        }
        else if( ACTION_SAVE.equals( action ) )
        {
            // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the filename
            // is missing.
            setStatus( PlaylistStatus.SAVING );
            savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
        }
        else if( ACTION_CANCEL.equals( action ) )
        {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may still be busy on the worker, so a
        // cancel takes effect at once instead of waiting in the queue. The intent is still passed
        // to super, so onHandleIntent receives it later and does nothing with it.
        if( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
        {
            // tell any current loader or expander to cancel, then stop the service
            cancelRequested = true;
            if( loader != null )
            {
                // The loader is cancelled by setting its state field directly; the expander is
                // cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if( expander != null )
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
