package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A frontend for {@linkplain Playlist} to indicate various playlist operations,
 * such as loading, expanding and saving.</p>
 * <br />
 */
public class Audio93053_PlaylistManager extends IntentService {
    /**
     * <p>The in-memory {@linkplain Playlist} currently in use. {@code null} if none is loaded.</p>
     */
    private static Playlist currentPlaylist;
    /**
     * <p>The current status of the PlaylistManager. {@linkplain PlaylistStatus#UNKNOWN} as default.</p>
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * <p>A {@code boolean} flag to indicate it has been requested to cancel any operations
     * currently in progress.</p>
     */
    private volatile boolean cancelled;
    /**
     * <p>The object for loading and saving a Playlist.</p>
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * <p>The object for completing a Playlist if required.</p>
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService runs onHandleIntent for one intent at a time on a single worker thread; this
     * name labels that thread.
     */
    public Audio93053_PlaylistManager() {
        super("Audio93053_PlaylistManager");
    } // end constructor

    /**
     * currentPlaylist is static, so it outlives this service, which IntentService stops once its
     * queue is empty.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // end getCurrentPlaylist

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // end setCurrentPlaylist

    /**
     * <p>Loads a Playlist from a file.</p>
     *
     * @param fileName       the file to load from
     * @param maxAgeInMillis the maximum age of the file; zero or less accepts any age
     * @return the loaded Playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        // This stays null on every path except a fresh read, so callers tell the outcomes apart
        // only by status.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the request rather than
                // from after a slow load.
                long currentTimeInMillis = System.currentTimeMillis();

                loader.load(this, fileName);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    // For example, now 1,000,000 and timestamp 400,000 give an age of 600,000
                    // ms, within the 86,400,000 default.
                    long lastModifiedInElapsedTime = currentTimeInMillis - loader.timestamp;

                    // A negative age, a file dated in the future, counts as stale unless
                    // maxAgeInMillis is zero or less.
                    if ((maxAgeInMillis <= 0) || ((lastModifiedInElapsedTime >= 0) && (lastModifiedInElapsedTime <= maxAgeInMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    } // end if else non-fresh
                } // end if !failed
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other I/O failures; no
                // broadcast is sent here, onHandleIntent reports it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // end try catch
        } // end if loader not null

        return playlist;
    } // end loadPlaylist

    /**
     * <p>Saves a Playlist in memory to a file.</p>
     *
     * @param playlist the Playlist to save
     * @param fileName the file to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Invalid input is reported as ERROR_SAVING with the filename, possibly null, and no write
        // is attempted.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        } // end if playlist invalid

        // While status is SAVING, onDestroy leaves this loader running instead of flagging it
        // cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The new loader replaces any loader from an earlier load, so a later cancel reaches the
        // save.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, fileName);

                // SAVED is set only after save returns, so an IOException never leaves SAVED
                // behind.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            } // end try catch
        } // end if loader not null
    } // end savePlaylist

    /**
     * <p>Sets the PlaylistStatus for this class and stores it in the shared preferences.</p>
     *
     * @param playlistStatus the new status
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds broadcasts from this instance; the stored copy lets other components
        // read status through getStatus.
        status = playlistStatus;

        SharedPreferences mPreferences = getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager", MODE_PRIVATE);

        if (mPreferences != null) {
            SharedPreferences.Editor mEditor = mPreferences.edit();

            if (mEditor != null) {
                mEditor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so receivers of the broadcast that follows a
                // setStatus call already read the new value.
                mEditor.commit();
            } // end if editor not null
        } // end if preferences not null
    } // end setStatus

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences mPreferences = null;
        mPreferences = contextWrapper.getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager", MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. Renaming a PlaylistStatus constant makes
        // valueOf throw on a value stored under the old name.
        if ((mPreferences != null) && mPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    mPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        } // end if prefs not null and contains status

        return playlistStatus;
    } // end getStatus

    /**
     * <p>Checks if the stored status is {@linkplain PlaylistStatus#EXPANDING}.</p>
     *
     * @return true if the current status is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    } // end isExpanding

    /**
     * <p>Checks if the stored status is {@linkplain PlaylistStatus#EXPANDING} or {@linkplain PlaylistStatus#LOADING}.</p>
     *
     * @return true if the current status is loading or expanding, otherwise false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        // EXPANDING counts as loading too, since an expand replaces the loaded playlist.
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    } // end isLoading

    /**
     * <p>Checks if the stored status is {@linkplain PlaylistStatus#SAVING} or {@linkplain PlaylistStatus#EXPANDING}.</p>
     *
     * @return true if the current status is saving or expanding, otherwise false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        // EXPANDING also counts as saving, because an expand may end with a save.
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    } // end isSaving

    /**
     * <p>A method to simplify the code for the purpose of sending one of the ERROR_* statuses via broadcast.</p>
     *
     * @param fileName   the filename of the Playlist if one is involved in the operation, otherwise null.
     * @param playlistId the playlistID of the Playlist if one is involved in the operation, otherwise null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the field as it is now, so every caller sets the status first.
        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
        // optional.
        if (fileName != null) {
            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", fileName);
        } // end if filename not null
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } // end if playlistId not null
        sendBroadcast(broadcastIntent);
    } // end broadcastError

    @Override
    public void onCreate() {
        super.onCreate();
    } // end onCreate

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running load is flagged, through its
        // cancelReason.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        } // end if loader not null

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        } // end if expander not null

        super.onDestroy();
    } // end onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when the service is restarted after its process has gone
        // away; there is nothing to do then.
        if (intent == null) {
            return;
        } // end if invalid intent

        String action = intent.getAction();

        if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename check, so isLoading reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
            // 86400000 = 24 hours in msecs.
            long maxAgeInMilliSecs = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty name is broadcast as ERROR, with FILENAME left out when the name
            // is null.
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } // end if filename invalid

            Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

            // A cancel wins over any result; even a loaded playlist is discarded and
            // currentPlaylist stays unchanged.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                } // end if playlist not null
            } else {
                // Stale and not-found results are not errors here; they arrive as
                // PLAYLIST_NOT_LOADED, with STATUS saying why.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastIntent);
            } // end if else playlist not null
        } else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the whole expand on one playlist even if the static field is
            // replaced meanwhile.
            Playlist currentPlaylist = Audio93053_PlaylistManager.currentPlaylist;

            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                // All four resource ids must be supplied; the default 0 is not a valid id for
                // getStringArray.
                int filesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename forces saveAfterExpanding to false; a null one still allows
                // it, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } // end if filename not empty

                Playlist playlist = null;
                // When a cancel is seen before expanding, no arrays are read and playlist stays
                // null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            String[] fileIds =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // These are copied so the expanded playlist keeps the current one's
                            // lastModified, author, version and tag.
                            expander.lastModified = currentPlaylist.lastModified;
                            expander.author = currentPlaylist.author;
                            expander.version = currentPlaylist.version;
                            expander.tag = currentPlaylist.tag;

                            playlist = expander
                                    .addTracks(fileIds, titles, descriptions, trackTypes)
                                    .build();
                        } // end if expander not null
                    } // end if resources not null
                } // end if else cancelled

                // The expander's cancel flag is checked before the result, so a cancel during
                // build discards the built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers see
                        // the expanded one.
                        Audio93053_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    } // end if playlist not null

                    // The save runs after the EXPANDED broadcast on the same worker thread; status
                    // then moves to SAVING and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFileName);
                    } // end if must save
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } // end if else playlist invalid
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } // end if else current playlist not null
        } else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE always writes the static currentPlaylist; with none loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        } // end if else action
    } // end onHandleIntent

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Cancel is handled here because onStartCommand runs on the main thread right away, while
        // onHandleIntent would see CANCEL only after queued work finishes.
        if ((intent != null) && "com.pritetix.aghaniafra7islamiya.Audio93053.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The fields are volatile, so the worker thread sees these writes.
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            } // end if loader not null
            if (expander != null) {
                expander.cancel();
            } // end if expander not null
            // stopSelf leads to onDestroy, which again flags any loader or expander still running.
            stopSelf();
        } // end if cancel intent

        // The intent is still passed on, so CANCEL is also queued and reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand
} // end Audio93053_PlaylistManager
