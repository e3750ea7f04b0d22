/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the result in a static current playlist that callers read through the package-level
 * accessors. A load reads a file and keeps it only if it is recent enough. An expand rebuilds the
 * current playlist from four string-array resources, and a save writes the current playlist to a
 * file. Each step writes its progress as a PlaylistStatus name into private SharedPreferences,
 * where the static status checks can poll it, and ends by broadcasting a loaded, not-loaded,
 * expanded, saved or error action. A CANCEL intent is caught in onStartCommand on the calling
 * thread, which flags the running tasks so the worker notices them between steps.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93057_PlaylistManager extends IntentService
{

    /**
     * Shared by the service and its callers; it is set only after a successful load or expand, and
     * it is the playlist that expand and save work on.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Name of the private preferences file that holds the status, so the status outlives the
     * service and any component with a context can read it.
     */
    public static final String PROPERTIES_KEY = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.action.CANCEL";
	
    public static final String ACTION_PLAYLIST_LOADED = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.pritetix.aghaniafra7islamiya.Audio93057.PlaylistManager.broadcast.ERROR";
	
    public static final String EXTRA_FILENAME = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra; when absent, a load accepts files up to one day old, and a value of
     * zero or below accepts any age.
     */
    public static final String EXTRA_MAX_AGE = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both cancel paths read these fields to reach the task in
     * progress.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set here, used for the STATUS extra of broadcasts; the
     * static checks read the copy stored in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio93057_PlaylistManager()
    {
        // IntentService uses this name for its worker thread, on which queued intents are handled
        // one after another.
        super("Audio93057_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * These checks read the stored status rather than the instance field, so they need no
     * reference to the service and report the last state written even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = Audio93057_PlaylistManager.getStoredStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = Audio93057_PlaylistManager.getStoredStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Expand counts as saving here because an expand with saveAfterExpanding ends in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = Audio93057_PlaylistManager.getStoredStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Updates both copies of the status; commit writes synchronously, so a caller polling
     * getStoredStatus right after a broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PROPERTIES_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored value goes through valueOf, so it must
     * match a current PlaylistStatus constant name or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PROPERTIES_KEY, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a playlist only when it is FRESH. A STALE, missing or unreadable file returns null
     * and sets the matching status, as does a failed read. A cancelled read also returns null but
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        fileTask = new Playlist.PlaylistLoader();
        
        if (fileTask != null)
        {
            try
            {
                // now is taken before the read, so the time the read itself takes is not counted
                // in the file's age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled read skips both branches, and onHandleIntent then replaces the
                // LOADING status with CANCELLED_LOADING.
                if (!fileTask.isCancelled() && !fileTask.isFailed())
                {
                    // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000
                    // ms before now is STALE, and one stamped 3,600,000 ms before is FRESH. A
                    // negative age, from a timestamp after now, is STALE unless maxAgeMillis is
                    // zero or less, which turns the age check off.
                    final long age = now - fileTask.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        result = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or an empty or null name is reported as ERROR_SAVING without touching
        // any file; this is also where a null filename from an expand with saveAfterExpanding ends
        // up.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the write, so onDestroy, which checks it, leaves fileTask alone
        // while the file is being written.
        this.setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader type, built from the playlist, and replaces any earlier
        // loader held in fileTask.
        fileTask = new Playlist.PlaylistLoader(playlist);
        
        if (fileTask == null)
        {
            return;
        }
        
        try
        {
            fileTask.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            
            // The broadcast carries only the filename; in both callers the saved playlist is also
            // the current one, so receivers can get it through getCurrentPlaylist.
            final Intent intent = new Intent();
            intent.setAction(Audio93057_PlaylistManager.ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio93057_PlaylistManager.EXTRA_FILENAME, filename);
            this.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Receivers tell the kind of failure apart by EXTRA_STATUS, and the filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio93057_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // When the service stops, a pending or running load is flagged as cancelled, but not while
        // the status is SAVING, so a write in progress can finish; an expand is cancelled in
        // either case.
        if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isRunning() || fileTask.isPending()))
        {
            fileTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so this is the only place a CANCEL
        // can act while another intent is still being handled on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onHandleIntent checks this flag after a load and before an expand; nothing on
                // this instance clears it again.
                cancelled = true;
                if (fileTask != null)
                {
                    fileTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist result = null;
        
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without EXTRA_MAX_AGE the limit is DateUtils.DAY_IN_MILLIS, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename)))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAge);
                // Checked before the result, so a cancel that arrives during the read is reported
                // as CANCELLED_LOADING even if the read finished.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result != null)
                {
                    if (result != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio93057_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get it; the broadcast itself carries only the
                        // filename.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Sent for STALE, NOT_FOUND and ERROR_LOADING alike; EXTRA_STATUS tells these
                    // cases apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio93057_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Expand works on the current playlist, so a load or an earlier expand must have
                // set it; without one the request fails at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                
                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = playlist.id;
                // All four resource ids must be supplied: a missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for an id that names no array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when asked and the name is not empty; a null name passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING, after the EXPANDED
                // broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The new expander takes the id and name, and the next lines copy the
                        // other metadata, so only the track list comes from resources.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        
                        if (expandTask != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            expandTask.description = playlist.description;
                            expandTask.source = playlist.source;
                            expandTask.author = playlist.author;
                            expandTask.artworkUrl = playlist.artworkUrl;
                            
                            // The four arrays are passed in a fixed order; addTracks decides how
                            // they are paired into tracks.
                            result = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Checked first, so a cancel from onStartCommand or onDestroy during the build
                // wins over a built result.
                if ((expandTask != null) && expandTask.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (result != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio93057_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with a load, the new playlist replaces the current one before the
                        // broadcast, which carries the playlist id rather than a filename.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(Audio93057_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after EXPANDED is broadcast, so the
                    // stored status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        this.savePlaylist(result, filename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
