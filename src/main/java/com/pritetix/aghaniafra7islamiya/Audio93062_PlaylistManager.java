/*
 * An IntentService that loads a stored playlist, expands the current playlist with tracks taken
 * from string-array resources, and saves it, handling one queued intent at a time on its worker
 * thread. Each step records its progress with setStatus, both in a volatile field and in
 * SharedPreferences, so other components can poll it through the static readStatus helpers.
 * Outcomes go out as broadcasts carrying filename, status or playlist id extras. The loaded or
 * expanded playlist lives in a static field shared across the process. A CANCEL intent is caught
 * in onStartCommand on the main thread, before queueing, and flags the running loader or expander
 * so the worker's current request ends as cancelled.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93062_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver for the request in progress, replaced on every load and save; onStartCommand
     * and onDestroy set its cancelReason from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
     * LOAD and EXPAND request ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; set by a successful LOAD or EXPAND or by
     * setPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio93062_PlaylistManager() {
        super("Audio93062_PlaylistManager");
    }


    static Playlist getPlaylist() {
        return currentPlaylist;
    }



    /**
     * Returns null when the read is cancelled, failed, stale, missing or hits an I/O error. A
     * cancelled read sets no status, so it stays at the caller's LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long refreshIntervalMillis) {
        Playlist p = null;

        storage = new Playlist.PlaylistLoader();
        if (storage == null) return p;

        try {

            // The time is taken before the read, so the age is measured from when the request
            // began rather than after a slow load.
            long currentTimeMillis = System.currentTimeMillis();
            storage.load(this, filename);
            // A failed read sets ERROR_LOADING before returning null; a cancelled one returns
            // without touching the status.
            if (storage.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);

            if (storage.isCancelled() || storage.isFailed()) {
                return p;
            }

            // A stored playlist older than the allowed interval is reported as stale and not returned
            long lastSaveInterval = currentTimeMillis - storage.timestamp;
            // A refresh interval of zero or less turns the check off; otherwise a negative age
            // (timestamp in the future) also counts as stale. Example: interval 86400000, saved
            // 90000000 ms ago, so the age exceeds the interval, status becomes STALE and null is
            // returned.
            if (refreshIntervalMillis > 0 && (lastSaveInterval < 0 || lastSaveInterval > refreshIntervalMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                p = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; the stored string is parsed with valueOf,
     * so it must be a constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.
                getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Empty input sends an error broadcast whose filename may be null; a successful save ends with
     * PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }


        // SAVING is what onDestroy checks, so from here on a destroy does not cancel the write.
        setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }


        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is committed synchronously, so a receiver of the broadcast sent right after can
     * read the new value through readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        SharedPreferences prefs = getSharedPreferences("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }


    /**
     * Sends the current status name, so callers must call setStatus with the failure first; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * query it without reaching this instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a loader that is still running or pending is
        // marked cancelled, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first; when a load is cancelled or its read fails,
                // loadPlaylist may leave this value in place.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day (86400000 ms); passing zero or less disables
                // the staleness check in loadPlaylist.
                long freshnessInterval = intent.getLongExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && ! "".equals(filename)) {

                    Playlist result = loadPlaylist(filename, freshnessInterval);

                    // Cancellation is checked before the null test because a cancelled load also
                    // returns null. An expander cancelled in an earlier request also counts here.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (result != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getPlaylist see the new one. The status stays FRESH as set
                            // by loadPlaylist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }

            else if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);


                Playlist p = null;

                // A local copy keeps this request working on one playlist even if setPlaylist
                // replaces the static field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                String currentId = null;
                boolean saveAfterExpanding = false;

                if (sourcePlaylist != null) {

                    currentId = sourcePlaylist.id;
                    int trackFilenamesResourceId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResourceId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResourceId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameToSave = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a missing (null)
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = ! "".equals(filenameToSave) && intent.getBooleanExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander copies the source's id, name and metadata, so the built
                            // playlist keeps the same id that error broadcasts report.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                String[] filenames = resources.getStringArray(trackFilenamesResourceId);
                                String[] titles = resources.getStringArray(trackTitlesResourceId);
                                String[] descriptions = resources.getStringArray(trackDescriptionsResourceId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.artworkUrl = sourcePlaylist.artworkUrl;
                                expander.artist = sourcePlaylist.artist;
                                expander.genre = sourcePlaylist.genre;
                                p = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Cancellation wins over a null result, so a cancelled build is reported as
                    // CANCELLED_EXPANDING, not as an error.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else if (p == null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, which carries
                            // only the id; receivers fetch the playlist itself through
                            // getPlaylist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after EXPANDED and its broadcast, so the stored status
                        // then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filenameToSave);
                        }
                    }

                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }

            else if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.SAVE".equals(action)){
                // savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or no
                // filename was given.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pritetix.aghaniafra7islamiya.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy with an earlier request. The CANCEL intent is still passed to
        // super and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && "com.pritetix.aghaniafra7islamiya.Audio93062.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancellation for anything still
            // running or pending.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
