/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist, and
 * reports each outcome by broadcast. Requests arrive as intents on a worker thread, and
 * onHandleIntent dispatches them by action. Load goes through loadPlaylist. Expand builds a new
 * playlist from the current one plus four resource string arrays. Save, whether asked for directly
 * or after an expand, goes through savePlaylist. Every status change passes through setStatus,
 * which updates the volatile field and persists the name to private preferences, so the static
 * helpers can read it from any context. Cancel requests are acted on in onStartCommand, which runs
 * on the main thread while a load or expand is still busy on the worker.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93054_PlaylistManager
extends IntentService {
    /**
     * Outcome broadcasts, all sent with CATEGORY_DEFAULT. An error broadcast carries the status
     * name under EXTRA_STATUS so a receiver can tell which step failed.
     */
    public static final String BROADCAST_PLAYLIST_SAVED="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.broadcast.ERROR";
    /**
     * Actions dispatched by onHandleIntent. CANCEL does nothing there and is acted on in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD_PLAYLIST="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_LOADING="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager.action.CANCEL";
    /**
     * Extra keys. The four resource-id extras name string-array resources and read as 0 when
     * absent.
     */
    public static final String EXTRA_FILENAME="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING="com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file and key holding the last status name, which getStatus reads back with
     * PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME="com.pritetix.aghaniafra7islamiya.Audio93054.PlaylistManager";
    private static final String PREFS_KEY_STATUS="STATUS";
    /**
     * Static, so a playlist loaded or expanded by one request stays visible to later requests and
     * to getCurrentPlaylist beyond the life of this service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status. broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio93054_PlaylistManager() {
        super("Audio93054_PlaylistManager");
    }

    /**
     * Returns null unless the file loads and is fresh enough. Status ends as FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING, except for a cancelled loader, which returns early and leaves the
     * status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now;
        Playlist result;
        result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
        
        try {
            // The clock is read before the load, so the age runs from the file's timestamp to the
            // start of this request.
            now = System.currentTimeMillis();
            long age;
            loader.load(this, filename);
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return null;
            age = now - loader.timestamp;
            // A maxAge of zero or less turns the freshness check off. Example: with maxAge
            // 86400000 (one day), a file stamped 90000000 ms ago gives STALE and a null result. A
            // timestamp in the future gives a negative age and is also stale.
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
               
            }
            else
            {
            	result = loader.toPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }

        return result;
    }

    /**
     * Reads what setStatus stored, so it reflects the service's last step even from another
     * component or after the service stopped. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it. A null playlist, or a null or
     * empty filename, ends with ERROR_SAVING and an error broadcast before the loader is touched.
     * Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the save's loader in the field lets onDestroy see it, and onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        };
    }

    /**
     * Writes with commit, which is synchronous, so the stored status is in place before the
     * broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers pass the filename for load and save errors and the playlist id for expand errors.
     * Either one is omitted from the intent when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }


    /**
     * These helpers read the stored status rather than the instance field, so any caller holding a
     * context can ask without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 86400000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the load result: even a successfully loaded playlist is
            // dropped, and CANCELLED_LOADING is broadcast as an error.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // The status here is the one loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING), so a receiver can tell a stale file from a missing or unreadable
                // one.
                Intent notloaded = new Intent();
                notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                notloaded.putExtra(EXTRA_STATUS, status.name());
                notloaded.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notloaded);
            } else {
            	if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the loaded one.
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loaded);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expansion builds on currentPlaylist. If there is none, the request ends with
            // ERROR_EXPANDING and a null playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a filename that is not empty. A null filename still
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // A new expander takes the current playlist's id, name and source fields.
                        // Tracks are then added from the four string arrays whose resource ids
                        // came in the extras, and build produces the expanded playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.sourceType = playlist.sourceType;
                            expander.sourceName = playlist.sourceName;
                            expander.sourceId = playlist.sourceId;
                            expander.sourceUrl = playlist.sourceUrl;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel sent through onStartCommand while tracks were being added shows up here
                // and discards the built playlist.
                if (expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers of the
                        // expanded broadcast see the new tracks.
                        currentPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expanded);
                    }
                    // Reuses savePlaylist, so the status moves from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING, and a second broadcast follows the expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // A null currentPlaylist becomes ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL_LOADING.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Sets the flag and marks the loader and expander, so a load or expand running on the
            // worker ends as cancelled. stopSelf then ends the service, and onDestroy repeats the
            // cancel for anything still pending.
            if (ACTION_CANCEL_LOADING.equals(action)) {
            	cancelled = true;
                if (loader != null)
                {
                	loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            	
                if (expander != null)
                {
                	expander.cancel();
                }
            	
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
